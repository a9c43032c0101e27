/*
 * Notification carrying an AuthStatus payload, where equality and hashing are both based on the
 * notification's name and payload.
 */
package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.core.AuthStatus;
import com.ge.predix.mobile.platform.NotificationBase;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AuthenticatedNotification extends NotificationBase<AuthStatus> {
	/**
	 * Notification carrying the authentication status.
	 * @param authStatus AuthStatus of the current client
	 */

	public AuthenticatedNotification(AuthStatus authStatus) {
		// The base class's no-argument constructor runs first; the status is then stored through
		// setPayload.
		super.setPayload(authStatus);
	}


	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof  AuthenticatedNotification))
			return false;
		if (obj == this)
			return true;

		AuthenticatedNotification that = (AuthenticatedNotification) obj;

		EqualsBuilder eb = new EqualsBuilder();
		// Two notifications are equal only when both name and payload match; a null argument fails
		// the instanceof test and returns false.
		eb.append(this.getName(), that.getName()).append(this.getPayload(), that.getPayload());
		return eb.isEquals();
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hcBuilder = new HashCodeBuilder(117, 311);
		hcBuilder.append(getPayload())
				.append(getName());
		return hcBuilder.toHashCode();
	}

}

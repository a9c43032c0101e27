/*
 * A notification named "OrientationChanged" whose equality and hash depend only on its name and
 * payload.
 */
package com.ge.predix.mobile.services;

import com.ge.predix.mobile.platform.NotificationBase;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONObject;

public class OrientationChangeNotification extends NotificationBase  {
    public OrientationChangeNotification(JSONObject payload) {
        super(payload);
    }

    @Override
    public boolean equals (final Object obj) {
        // A null argument fails instanceof and yields false, as does any other notification type,
        // even one with the same payload.
        if(!(obj instanceof OrientationChangeNotification)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        OrientationChangeNotification other = (OrientationChangeNotification) obj;
        EqualsBuilder build = new EqualsBuilder();

        return build.append(this.getName(), other.getName())
                    .append(this.getPayload(), other.getPayload())
                    .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals, so equal notifications hash alike. The two numbers
        // are the HashCodeBuilder seed and multiplier.
        return new HashCodeBuilder(117, 311)
                    .append(this.getPayload())
                    .append(this.getName())
                    .toHashCode();
    }

    @Override
    public String getName() {
        // Matches OrientationDetectionService.ORIENTATION_NOTIFICATION_NAME, the key that
        // subscribers register under.
        return "OrientationChanged";
    }
}

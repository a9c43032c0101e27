/*
 * A notification named "ProximityNotification" whose equality and hash depend only on its name and
 * payload.
 */
package com.ge.predix.mobile.services;

import com.ge.predix.mobile.platform.NotificationBase;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONObject;

public class ProximityNotification extends NotificationBase  {
    public ProximityNotification(JSONObject payload) {
        super(payload);
    }

    @Override
    public boolean equals (final Object obj) {
        // Null and other notification types fail instanceof and return false before the identity
        // check.
        if(!(obj instanceof ProximityNotification)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        ProximityNotification other = (ProximityNotification) obj;
        EqualsBuilder build = new EqualsBuilder();

        return build.append(this.getName(), other.getName())
            .append(this.getPayload(), other.getPayload())
            .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same name and payload that equals compares, keeping equal instances in the
        // same hash bucket.
        return new HashCodeBuilder(117, 311)
                    .append(this.getPayload())
                    .append(this.getName())
                    .toHashCode();
    }

    @Override
    public String getName() {
        // Equals ProximitySensorService.PROXIMITY_NOTIFICATION_NAME, the subscription key.
        return "ProximityNotification";
    }
}

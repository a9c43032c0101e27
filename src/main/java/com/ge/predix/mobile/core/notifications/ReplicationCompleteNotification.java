package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.platform.NotificationBase;

import java.util.Collections;
import java.util.Map;

/**
 * Posted when a replication, after the initial one, becomes idle or stops. The payload gives its
 * direction as {"type": "pull"} or {"type": "push"}.
 */
public class ReplicationCompleteNotification extends NotificationBase<Map<String, Object>> {

	public ReplicationCompleteNotification(String direction) {
		// singletonMap is immutable, so a subscriber must copy the payload before changing it.
		super(Collections.<String, Object>singletonMap("type", direction));
	}

	@Override
	public String getName() {
		return "ReplicationCompleteNotification";
	}
}

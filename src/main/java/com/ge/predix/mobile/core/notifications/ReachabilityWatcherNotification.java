/*
 * Notification whose payload is the current set of reachability statuses, published under a fixed
 * name.
 */
package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.enums.ReachabilityStatus;
import com.ge.predix.mobile.platform.NotificationBase;

import java.util.Set;

public class ReachabilityWatcherNotification extends NotificationBase<Set<ReachabilityStatus>> {
	public ReachabilityWatcherNotification(Set<ReachabilityStatus> currentStatus) {
		// No checks are made here, so an empty or null set reaches the base class unchanged.
		super(currentStatus);
	}

	@Override
	public String getName() {
		return "ReachabilityWatcherNotification";
	}
}

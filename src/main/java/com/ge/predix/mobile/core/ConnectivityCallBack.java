/*
 * Receives the set of reachability states reported by a connection status query.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.enums.ReachabilityStatus;

import java.util.Set;

public interface ConnectivityCallBack {
	public void connectivityStatus(Set<ReachabilityStatus> status);
}

package com.ge.predix.mobile.enums;

/**
 * What the device can reach: the network, the server, and whether the user is signed in.
 */
public enum ReachabilityStatus {
	Offline, Wifi, Cell, Internet, Online, Authenticated, OfflineAuthenticated
}

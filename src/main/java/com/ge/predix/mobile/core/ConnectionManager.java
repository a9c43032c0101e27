/*
 * Declares an asynchronous query whose connectivity result goes to the supplied callback.
 */
package com.ge.predix.mobile.core;

public interface ConnectionManager {
	public void getConnectionStatus(ConnectivityCallBack connectivityStatus);
}

/*
 * Polls the host's network interfaces on a daemon timer and reports the result to a single
 * registered listener. Polling begins when an authentication-complete notification arrives, or
 * when start is called, and then repeats every watch interval with no initial delay. Detection
 * only separates Offline from Undetermined. Any interface that is up, not loopback, not
 * point-to-point, not virtual and not awdl0, and that has an address, counts as connected.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.notifications.AuthenticatedNotification;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.google.common.eventbus.Subscribe;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

class JavaNetworkConnectivity extends ReachabilityManager implements ConnectionTypeProvider {
	
	/**
	 * A daemon timer, so polling does not keep the JVM alive.
	 */
	private Timer timer = new Timer(true);
	
	private long watchTimeInterval;
	private boolean started;
	
	JavaNetworkConnectivity(long watchInterval, TimeUnit watchUnit) {
		// For example, 30 SECONDS becomes 30000 ms; a zero period makes Timer.schedule throw
		// IllegalArgumentException when start runs.
		watchTimeInterval = watchUnit.toMillis(watchInterval);
	}
	
	@Subscribe
	public void authenticationComplete(AuthenticatedNotification notification) {
		this.start();
	}
	
	boolean isStarted() {
		return started;
	}
	
	void start() {
		// Guards against scheduling a second polling task on the same timer.
		if (started) {
			return;
		}
		started = true;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				queryConnectionState();
			}
		}, 0, watchTimeInterval);
	}
	
	void stop() {
		timer.cancel();
		timer.purge();
		// A cancelled timer takes no new task, so a later start schedules on a fresh one.
		timer = new Timer(true);
		started = false;
	}

	private void queryConnectionState() {
		PredixSDKLogger.trace(this, "Java network detection ping");
		// With no listener registered, a poll only logs.
		if (connectionTypeChanged != null) {
			connectionTypeChanged.typeChanged(getConnectionType());
		}
	}
	
	/**
	 * Holds one listener; registering again replaces the previous one.
	 */
	ConnectionTypeChanged connectionTypeChanged;
	
	@Override
	public void listenToConnectionType(final ConnectionTypeChanged connectionTypeListener) {
		connectionTypeChanged = connectionTypeListener;
	}
	
	@Override
	public ConnectionType getConnectionType() {
		Boolean hasInterfaceWithAddress = false;
		
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netint : Collections.list(nets)) {
				if (netint.isUp() && !netint.isLoopback() && !netint.isPointToPoint() && !netint.isVirtual() && !"awdl0".equals(netint.getName())) {
					// An up interface with no address leaves the flag false, so the search goes on
					// to the next interface.
					hasInterfaceWithAddress = netint.getInetAddresses().hasMoreElements();
					if (hasInterfaceWithAddress) {
						break;
					}
				}
			}
		} catch (SocketException e) {
			// After this exception the flag keeps its last value, so no qualifying interface found
			// so far means Offline.
			PredixSDKLogger.trace(this, "Encountered Socket exception during query of network interfaces", e);
		}
		
		if (hasInterfaceWithAddress) {
			// Undetermined rather than a concrete type, because only the presence of an address is
			// known.
			return ConnectionType.Undetermined;
		}
		return ConnectionType.Offline;
	}
}

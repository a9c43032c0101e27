/*
 * Checks the shared notification bus. A ViewQueryNotification posted while the listener is
 * registered reaches a subscriber declared on the base NotificationBase type. After unregistering,
 * the listener receives nothing, and unregistering twice must not throw.
 */
package com.ge.predix.mobile.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ge.predix.mobile.core.notifications.ViewQueryNotification;
import com.ge.predix.mobile.platform.NotificationBase;
import com.google.common.eventbus.Subscribe;

public class NotificationBusTest {

	public static class Listener {
		final List<String> names = new ArrayList<String>();

		@Subscribe
		public void listen(NotificationBase notification) {
			names.add(notification.getName());
		}
	}

	@Test
	public void deliversPostedNotificationsToBaseTypeSubscribersUntilUnregistered() {
		NotificationBus bus = NotificationBus.defaultInstance();
		Listener listener = new Listener();
		bus.registerListener(listener);
		bus.postNotification(new ViewQueryNotification("query1", null));
		bus.unRegisterListener(listener);
		// The second unregister is deliberate: it must return quietly, or the test errors here.
		bus.unRegisterListener(listener);
		bus.postNotification(new ViewQueryNotification("query2", null));
		assertEquals(1, listener.names.size());
		assertEquals("query1", listener.names.get(0));
	}
}

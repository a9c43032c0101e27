/*
 * Notification carrying a JSON result whose name is chosen by the caller for each instance.
 */
package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.platform.NotificationBase;

import org.json.JSONObject;

public class ViewQueryNotification extends NotificationBase<JSONObject> {

		private String notificationName;
		public ViewQueryNotification(String name, JSONObject result) {
			notificationName=name;
			setPayload(result);
		}

	@Override
	public String getName() {
		// Returns whatever name the constructor received, which is null if null was passed.
		return notificationName;
	}

}

/*
 * Notification whose payload is an app life-cycle state, passed straight to the base class and
 * published under a fixed name.
 */
package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.enums.AppLifeCycleEnum;
import com.ge.predix.mobile.platform.NotificationBase;

public class AppLifeCycleNotification extends NotificationBase<AppLifeCycleEnum> {

	/**
	 *
	 * @param status AppLifeCycleEnum
	 */
	public AppLifeCycleNotification(AppLifeCycleEnum status) {
		super(status);
	}

	@Override
	public String getName() {
		return "AppLifeCycleNotification";
	}
}

package com.ge.predix.mobile.platform;

import java.util.Map;

/**
 * The host's window that shows the web apps.
 */
public interface WindowView {

	/**
	 * postData is a raw Map; its key and value types are not fixed here.
	 */
	void loadURL(String url, Map postData);

	void showDialog(String message, String type, String title);

	CustomSchemeHandler customSchemeHandler();

	void updateWaitState(WaitStateModel waitStateModel);

	WaitStateModel waitState();

	/**
	 * Runs the given JavaScript of an app notification in the web app.
	 */
	void receiveAppNotification(String javascript);
}

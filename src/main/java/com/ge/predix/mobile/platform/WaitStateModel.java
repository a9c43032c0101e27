package com.ge.predix.mobile.platform;

import com.ge.predix.mobile.enums.WaitState;

/**
 * The wait state that the window shows, with its message.
 */
public class WaitStateModel {

	/**
	 * The fields are public and not final, so holders may change them in place.
	 */
	public WaitState waitState;
	public String message;

	public WaitStateModel(WaitState waitState, String message) {
		this.waitState = waitState;
		this.message = message;
	}
}

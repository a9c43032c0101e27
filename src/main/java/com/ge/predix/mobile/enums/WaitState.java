package com.ge.predix.mobile.enums;

/**
 * Whether the window shows that the app is waiting.
 */
public enum WaitState {
	/**
	 * Only two states; WaitStateModel pairs one of them with its message.
	 */
	Waiting, NotWaiting
}

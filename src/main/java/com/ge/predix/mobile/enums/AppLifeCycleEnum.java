package com.ge.predix.mobile.enums;

/**
 * It is pretty self-explanatory what each does on a mobile application.
 * 
 *
 */
public enum AppLifeCycleEnum {
	/**
	 * Corresponds to the "start" point in the life cycle of a Predix mobile application.
	 *
	 */
	Start("Start"), 
	/**
	 * Corresponds to the "stop" point in the life cycle of a Predix mobile application.
	 *
	 */
	Stop("Stop"), 
	/**
	 * Corresponds to the "pause" point in the life cycle of a Predix mobile application.
	 *
	 */	
	Pause("Pause"), 
	/**
	 * Corresponds to the "resume" point in the life cycle of a Predix mobile application.
	 *
	 */	
	Resume("Resume"), 
	/**
	 * Corresponds to the "destroy" point in the life cycle of a Predix mobile application.
	 *
	 */	
	Destroy("Destroy");

	private final String value;

	AppLifeCycleEnum(String value) {
		this.value = value;
	}

	/**
	 * Prints the label given to the constructor, which matches the constant name, e.g. Pause
	 * prints "Pause".
	 */
	public String toString() {
		return value;
	}
}

/*
 * Contract for choosing a locale and looking up localized message strings.
 */
package com.ge.predix.mobile.core;

public interface I18nHandler {
	public void setLocale(String country, String lang);

	public String getLocalizedString(String message);
}

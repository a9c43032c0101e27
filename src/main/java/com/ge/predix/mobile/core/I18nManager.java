/*
 * Resolves message keys against a ResourceBundle in a locale taken from the core configuration
 * when constructed, which setLocale can later replace.
 */
package com.ge.predix.mobile.core;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18nManager implements I18nHandler {
    Locale locale;
    String bundleName;
    private ResourceBundle labels;

    public I18nManager(final String bundleName) {
    	this.bundleName = bundleName;

		String countryCode = CoreConfigurationLoader.getLocaleCountry();
		String languageCode = CoreConfigurationLoader.getLocaleLanguage();

		// A country wins, even with no language, which gives an empty language code; a language
		// alone is used next; otherwise the JVM default locale applies.
		if (countryCode != null && !countryCode.isEmpty()) {
			locale = new Locale(languageCode == null ? "" : languageCode, countryCode);
		} else if (languageCode != null && !languageCode.isEmpty()) {
			locale = new Locale(languageCode);
		} else {
            locale = Locale.getDefault();
        }
	}

    @Override
    public void setLocale(String country, String lang) {
        // Locale takes the language first, then the country
        locale = new Locale(lang, country);
    }

    @Override
    public String getLocalizedString(String message) {
        // The bundle is loaded on every lookup, so a setLocale change takes effect on the next
        // call; an unknown key throws MissingResourceException.
        labels = ResourceBundle.getBundle(bundleName, locale);
        return labels.getString(message);
    }
}

/*
 * Maps the default locale's language to a supported tag: "zh" becomes "zh-Hant", seven other
 * listed codes pass unchanged, and any other language falls back to "en".
 */
package com.dalralor;

import java.util.Locale;

public class MyLocale {

	/**
	 * get the locale when it's called.
	 */
	private static String getLocale() {
		Locale locale = Locale.getDefault();
		// For example, both a Simplified and a Traditional Chinese locale report "zh" here, so
		// both end as "zh-Hant"; "pt" matches no branch and becomes "en".
		String langcode = locale.getLanguage();
		
		// add "zh-Hant" instead of "zh"
		if (langcode == null)
			langcode = "en";
		else if (langcode.equals("zh"))
			langcode += "-Hant";
		else if (langcode.equals("en"))
			langcode += "";
		else if (langcode.equals("ja"))
			langcode += "";
		else if (langcode.equals("ko"))
			langcode += "";
		else if (langcode.equals("de"))
			langcode += "";
		else if (langcode.equals("it"))
			langcode += "";
		else if (langcode.equals("fr"))
			langcode += "";
		else if (langcode.equals("es"))
			langcode += "";
		else
			langcode = "en";
		
		return langcode;
    }  
	
}

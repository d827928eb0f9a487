/*
 * Names the two resource bundle families and picks one for a message key from the key's leading
 * text. I18NResolver calls getResourceBundle and falls back to plain key text when this returns
 * null.
 */
package com.ralnoro.stress.nls;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public enum StressResourceBundle{
	REST("com/ralnoro/stress/nls/rest_resources", "rest"),
	SERVICES("com/ralnoro/stress/nls/services_resources", "services");
	
	private String bundleName;
	private String key;
	/**
	 * bundleName is the classpath base name passed to ResourceBundle.getBundle; key is the prefix
	 * matched against message keys.
	 */
	StressResourceBundle(String bundleName, String key){
		this.bundleName = bundleName;
		this.key = key;
	}
	
	String getBundleName(){
		return bundleName;
	}
	
	public String getKey(){
		return key;
	}
	
	@Override
	public String toString(){
		return bundleName;
	}
	
	/**
	 * Matching ignores case: "Services.saveFailed" selects SERVICES, while "rest.x", an unknown
	 * prefix, an empty key or a null key all select REST.
	 */
	static StressResourceBundle getBundle(String messageKey){
		StressResourceBundle bundle = REST;
		if (messageKey == null){
			messageKey = "";
		}
		String lowerKey = messageKey.toLowerCase();
		if (messageKey != null){
			if (lowerKey.startsWith(REST.getKey())){
				bundle = REST;
			} else if (lowerKey.startsWith(SERVICES.getKey())){
				bundle = SERVICES;
			}
		}
		return bundle;
	}
	
	static ResourceBundle getResourceBundle(String messageKey, Locale locale){
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle(getBundle(messageKey).getBundleName(), locale);
		} catch (MissingResourceException e){
			System.out.println("couldn't find the requested resource bundle! ");
		}
		return bundle;
	}
}

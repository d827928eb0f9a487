/*
 * Turns a message key and optional inserts into localized text. Each getText overload ends in the
 * three-argument form, which fills in the default locale, flattens collection inserts, and asks
 * StressResourceBundle for the bundle that matches the key's prefix. The bundle pattern is
 * formatted with MessageFormat. When the bundle or key cannot be found, or formatting fails, the
 * result is the key followed by the inserts in parentheses, so a lookup never fails and never
 * returns null.
 */
package com.ralnoro.stress.nls;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

public class I18NResolver {
	static Hashtable<String,ResourceBundle> bundleTable = new Hashtable<String,ResourceBundle>();

	public static String getText(String messageKey){ 
		return getText(messageKey, null, null);
	}
	

	public static String getText(String messageKey, Locale locale){ 
		return getText(messageKey, locale, null);
	}

	public static String getText(String messageKey, Object[] params){
		return getText(messageKey, null, params);
	}
	
	public static String getText(String messageKey, Object param){
		// A lone argument is wrapped in a one-element array, so a Collection passed here still
		// turns into one joined string.
		return getText(messageKey, null, new Object[]{param});
	}

	public static String getText(String messageKey, Locale locale, Object param){
		return getText(messageKey, locale, new Object[]{param});
	}
	
	public static String getText(String messageKey, Locale locale, Object[] params){
		String message = messageKey;
		
		if (locale == null){
			locale = Locale.getDefault();
		}
		
		Object[] inserts = getInserts(params);
		ResourceBundle bundle = StressResourceBundle.getResourceBundle(messageKey, locale);
		
		if (bundle != null) {
			message = formatMessageFromBundle(bundle, messageKey, inserts, locale);
		} else {
			// With no bundle, key "rest.a" and inserts {"x", 2} give "rest.a (x, 2)"; with no
			// inserts the result is "rest.a " with a trailing space.
			message = messageKey + " " +  prettyPrintInserts(inserts);
		}
		return message;
	}



	static String formatMessageFromBundle(ResourceBundle bundle, String messageKey, Object[] subs, Locale locale){
		String message = messageKey;

		// Inserts flattened by getText are already strings, so this second pass only copies them.
		Object[] inserts = getInserts(subs);
		
		// getString throws for a missing key and MessageFormat throws for a bad pattern; catching
		// Throwable sends both to the same fallback text.
		try {
			message = bundle.getString(messageKey);
			message = new MessageFormat(message, locale).format(inserts);
		} catch (Throwable t){
			message = messageKey + " " +  prettyPrintInserts(inserts);
		}
		return message;
	}
	
	/**
	 * Copies the inserts, turning each collection into a comma-separated string.
	 */
	private static Object[] getInserts(Object[] inputInserts){
		Object[] outputInserts = null;
		
		if (inputInserts != null){
			outputInserts = new Object[inputInserts.length];
			for (int i = 0; i < inputInserts.length; i++){
				Object inputInsert = inputInserts[i];
				// A null insert is not a Collection and is copied as null. Collection elements are
				// appended with their string form, so {"a", [1, 2]} becomes {"a", "1, 2"}.
				if (inputInsert instanceof Collection<?>){
					Collection<?> insertCollection = (Collection<?>)inputInsert;
					StringBuffer stringBuffer = new StringBuffer();
					boolean first = true;
					for (Object insertCollectionElement : insertCollection){
						if (first){
							first = false;
						} else {
							stringBuffer.append(", ");
						}
						stringBuffer.append(insertCollectionElement);
					}
					
					outputInserts[i] = stringBuffer.toString();
				} else {
					outputInserts[i] = inputInsert;
				}
			}
		}
		return outputInserts;
	}

	private static String prettyPrintInserts(Object[] inserts){
		StringBuilder stringBuilder = new StringBuilder();
		// Null inserts give an empty string, while an empty array gives "()".
		if (inserts != null){
			stringBuilder.append("(");
			for (int i = 0; i < inserts.length; i++){
				Object object = inserts[i];
				stringBuilder.append(object);
				if (i < inserts.length - 1){
					stringBuilder.append(", ");
				}
			}
			stringBuilder.append(")");
		}
		return stringBuilder.toString();
	}
}

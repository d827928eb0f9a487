package com.ralnoro.stress.nls;

import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * I18NResolver will take a message format string and optional inserts and
 * convert it into a localized message.
 * 
 */
public class I18NResolver
{
    // Table of resource bundles
    static Hashtable<String,ResourceBundle> bundleTable = new Hashtable<String, ResourceBundle>();
    
    /**
     * Get Localized Message. Use the key field to localize the message via the
     * resource bundle. Any further inserts will be
     * added to the localized message string, based on MessageFormat rules.
     * 
     * @param key MessageFormat compatible key to localized messages
     * @return returns the localized version of the message supplied by key
     */
    public static String getText(String key) // no substitution objects
    {
        return getText(key, null /*locale*/, (Object[]) null);
    }
    
    /**
     * Get Localized Message. Use the key field to localize the message via the
     * resource bundle. Any further inserts will be
     * added to the localized message string, based on MessageFormat rules.
     * 
     * @param key
     *            MessageFormat compatible key to localized messages
     * @param locale
     *            requested locale for message
     * @return returns the localized version of the message supplied by key
     */
    public static String getText(String key, Locale locale) // no substitutions
    {
        return getText(key, locale, (Object[]) null);
    }

    /**
     * Get Localized Message. Use the key field to localize the message via the
     * resource bundle. Any further inserts will be
     * added to the localized message string, based on MessageFormat rules.
     * 
     * @param key
     *            MessageFormat compatible key to localized messages
     * @param inserts
     *            additional inserts to use as part of the message
     * @return returns the localized version of the message supplied by key
     */
    public static String getText(String key, Object... inserts)
    {
        return getText(key, null /*locale*/, inserts);
    }
    
    /**
     * Get Localized Message. Use the key field to localize the message via the
     * resource bundle. Any further inserts will be
     * added to the localized message string, based on MessageFormat rules.
     * 
     * @param key
     *            MessageFormat compatible key to localized messages
     * @param substitution
     *            additional object to use as part of the message
     * @return returns the localized version of the message supplied by key
     */
    public static String getText(String key, Object substitution)
    {
        return getText(key, null /*locale*/, new Object[] { substitution });
    }

    /**
     * Get Localized Message. Use the key field to localize the message via the
     * resource bundle. Any further inserts will be
     * added to the localized message string, based on MessageFormat rules.
     * 
     * @param key
     *            MessageFormat compatible key to localized messages
     * @param locale
     *            the Locale of the bundle to use
     * @param inserts
     *            additional object to use as part of the message
     * @return returns the localized version of the message supplied by key
     */
    public static String getText(String key, Locale locale, Object inserts)
    {
        return getText(key, locale, new Object[] { inserts });
    }
    
    
    /**
     * Get Localized Message. Use the key field to localize the message via the
     * resource bundle. Any further inserts will be
     * added to the localized message string, based on MessageFormat rules.
     * 
     * @param key
     *            MessageFormat compatible key to localized messages
     * @param locale
     *            the Locale of the bundle to use
     * @param inserts
     *            additional inserts to use as part of the message
     * @return returns the localized version of the message supplied by key
     */
    public static String getText(String key, Locale locale, Object... inserts)
    {
        // The raw key is the fallback text, so a missing bundle or key still yields something
        // readable rather than null.
        String msg = key;
        if (null == locale)
        {
            // A null locale is taken from the current session, so calling without a locale outside
            // a session depends on what getSession() returns there.
            locale = RiskSessionHolder.getSession().getLocale();
        }
        // Collections are flattened here, before either the bundle path or the fallback path, so
        // both show the same rendering of each insert.
        Object[] substitutions = getInserts(inserts);
        ResourceBundle bundle = StressResourceBundle.getResourceBundle(key, locale);
        
        if (null != bundle)
        {
            msg = formatMessageFromBundle(bundle, key, substitutions, locale);
        }
        else
        {
            // With no bundle the caller gets the key plus its inserts, e.g. key "a.b" with inserts
            // {1, "x"} gives "a.b (1, x)"; with null inserts it gives "a.b " with a trailing
            // space.
            msg = key + " " + prettyPrintInserts(substitutions);
        }

        return msg;
    }

    /**
     * Package-private so it can be called with a bundle chosen elsewhere; it normalizes the
     * inserts again itself, so callers may pass raw inserts.
     */
    static String formatMessageFromBundle(ResourceBundle bundle, String key, Object[] inserts)
    {
        return formatMessageFromBundle(bundle, key, inserts, Locale.getDefault(Locale.Category.FORMAT));
    }

    /**
     * Formats the inserts with the given locale.
     */
    private static String formatMessageFromBundle(ResourceBundle bundle, String key, Object[] inserts, Locale locale)
    {
        String msg = key;
        Object[] substitutions = getInserts(inserts);
        // Throwable is caught so that a missing key, a non-string entry or a malformed pattern all
        // degrade to the key-plus-inserts text instead of propagating.
        try
        {
            msg = bundle.getString(key);
            // MessageFormat treats single quotes as escapes, so an apostrophe in bundle text must
            // be doubled or the placeholders after it are not substituted.
            msg = new MessageFormat(msg, locale).format(substitutions);
        }
        catch (Throwable t)
        {
            msg = key + " " + prettyPrintInserts(substitutions);
        }
        return msg;
    }

    /**
     * Returns null for null input, and otherwise a new array of the same length, so the caller's
     * array is never modified.
     */
    private static Object[] getInserts(Object[] inputInserts)
    {
        Object[] outputInserts = null;
        if (inputInserts != null)
        {
            outputInserts = new Object[inputInserts.length];
            for (int i = 0; i < inputInserts.length; i++)
            {
                Object inputInsert = inputInserts[i];
                // A Collection insert becomes one comma-separated string, e.g. a list [a, b, c]
                // fills a single placeholder as "a, b, c"; an empty collection becomes "".
                if (inputInsert instanceof Collection)
                {
                    Collection<?> insertCollection = (Collection<?>)inputInsert;
                    StringBuffer stringBuffer = new StringBuffer();
                    boolean first = true;
                    for (Object insertCollectionElement : insertCollection)
                    {
                        if (first)
                        {
                            first = false;
                        }
                        else
                        {
                            stringBuffer.append(", ");
                        }
                        stringBuffer.append(insertCollectionElement);
                    }
                    outputInserts[i] = stringBuffer.toString();
                }
                else
                {
                    outputInserts[i] = inputInsert;
                }
            }
        }

        return outputInserts;
    }
    
    /**
     * Formats inserts as "(a, b)"; null inserts give the empty string and an empty array gives
     * "()". Null elements print as "null".
     */
    private static String prettyPrintInserts(Object[] inserts)
    {
        StringBuilder stringBuilder = new StringBuilder();
        if (inserts != null)
        {
            stringBuilder.append("(");
            for (int i=0; i<inserts.length; i++)
            {
                Object object = inserts[i];
                stringBuilder.append(object);
                if (i<inserts.length-1)
                {
                    stringBuilder.append(", ");
                }
            }
            stringBuilder.append(")");
        }

        return stringBuilder.toString();

    }
}

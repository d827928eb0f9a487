/*
 * Turns message keys into localized text from one resource bundle, filling placeholders with
 * MessageFormat. Both convenience forms pick a locale (the user context's, or else the thread's
 * holder locale) and pass it to the locale-taking form. That form also falls back to the JVM
 * default locale, and returns readable placeholder text when the key or the bundle is missing.
 */
package com.ralnoro.risk.workgroups.nls;

import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.services.user.UserContextInterface;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class I18NResolver {

    private static final Log log =  LogFactory.getLog(I18NResolver.class);

    public static String RESOURCES = "com/ralnoro/risk/workgroups/nls/resources";
    
    public static String getText(UserContextInterface uci, String messageKey, Object... parms ){
        Locale locale = null;
        // Any failure while reading the user's locale is ignored, so the lookup still goes ahead
        // with the holder locale.
        try {
            if ( uci != null){
                locale = uci.getLocale();
            }
        }
        catch ( Exception w ){
            
        }
        if (  locale == null){
            locale = LocaleHolder.get();
        }

        return getText( messageKey, locale, parms);
    }
    
    public static String getText( String messageKey, Object... parms){
        return getText( messageKey,  LocaleHolder.get() , parms);
    }

    public static String getText( String messageKey, Locale locale, Object... parms ){
        
        if (  StringUtils.isEmpty( messageKey ) ){
            // The exception is created only so the debug log gets a stack trace; nothing is
            // thrown, and the caller gets an empty string.
            log.debug( "A null message key was passed to I18NResolver.getText" , new NullPointerException( "No message key provided for i18n text lookup." ) );
            return "";
        }
        if (  locale == null ){
            locale = LocaleHolder.get();
        }
        if ( locale == null ){
            locale = Locale.getDefault();
        }
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(RESOURCES, locale);

            return new MessageFormat(bundle.getString( messageKey ), locale).format( parms );
        }
        catch (MissingResourceException e){
            log.debug("Missing resource bundle or message.  bundle=" + RESOURCES + "  key=>" + messageKey + "<  locale=" + locale);
            // For key a.b with one argument x this returns "a.b [x]"; with no arguments it returns
            // "a.b []".
            return messageKey + " " + Arrays.deepToString(parms);
        }
    }


}

/*
 * Returns the thread's holder locale, or the JVM default when that lookup fails or yields null.
 */
package com.ralnoro.risk.workgroups.nls;

import com.ralnoro.framework.commons.holders.LocaleHolder;

import java.util.Locale;

public class LocaleResolver {

    public static Locale getLocale(){
        Locale locale = null;
        try {
            locale = LocaleHolder.get();
        }
        catch ( Throwable t){
            
        }
        if ( locale == null){
            locale = Locale.getDefault();
        }
        return locale;
    }
}

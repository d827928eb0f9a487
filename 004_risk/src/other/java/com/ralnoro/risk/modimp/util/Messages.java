package com.ralnoro.risk.modimp.util;

import com.ralnoro.risk.modimp.domain.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.Interval;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.domain.RunResultType;
import com.ralnoro.risk.modinv.common.SessionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Utilities to support internationalization of resource messages
 */
public class Messages {

   private static final String PROPERTIES_MESSAGES = "com.ralnoro.risk.modimp.properties.Messages"; //$NON-NLS-1$
   /**
    * When false, a missing key returns the key itself rather than throwing.
    */
   private static boolean throwMissingResourceException = false;
   
   // Singleton cache for db string class-to-identifier mappings.
    private static final Map<Class<?>, String> ENUM_TO_ID_MAP;

    static {
    	// Special identifier strings for classes
        Map<Class<?>, String> tempMap = new HashMap<Class<?>, String>();
        // Prefixes for database enum message keys. An enum not listed here gets the prefix "null".
        tempMap.put(Interval.class, "interval"); //$NON-NLS-1$
        tempMap.put(ExecutionStatus.class, "execution_status"); //$NON-NLS-1$ 
        tempMap.put(RunInstErrorType.class, "run_inst_error_type"); //$NON-NLS-1$
        tempMap.put(RunResultType.class, "run_result_type"); //$NON-NLS-1$
        
        ENUM_TO_ID_MAP = Collections.unmodifiableMap(tempMap);
    }    
   
   /**
    * @throws MissingResourceException
    */
   public static String getString (final String key) {
      // Uses the locale of the current session.
      return getString(key, SessionUtils.getSessionLocale());
   }
   
   public static String getString (final String key, final Locale locale) {
      try {
         return getRb(locale).getString(key);
      } catch (final MissingResourceException e) {
          // A missing key is always logged, whether or not it then throws.
          Logger.getLogger(Messages.class).error(String.format("Missing resource string: \"%s\"", key)); //$NON-NLS-1$
          if (throwMissingResourceException)
              throw e;
          return key;
      }
   }
   
   /**
    * Return the locale-dependent string descriptor from ResourceBundle properties,
    * for the specified enumerated value corresponding to the string stored in United States 
    * English in the Model Implementation DB.
    * 
    * @param <T> The enum type
    * @param value The enum value
    * @return The string for the given Enum value in the session locale
    */
   public static <T extends Enum<T>> String getDbString(final T value) {
       return getDbString(value, SessionUtils.getSessionLocale());
   }
   
   /**
    * Return the locale-dependent string descriptor from ResourceBundle properties,
    * for the specified enumerated value corresponding to the string stored in United States 
    * English in the Model Implementation DB.
    * 
    * @param <T> The enum type
    * @param value The enum value
    * @param locale The Locale
    * @return The string for the given Enum value in the requested Locale
    */ 
   public static <T extends Enum<T>> String getDbString(final T value, final Locale locale) {
       // For example, an Interval value named X gives the key "interval.X.txt".
       String prefix = ENUM_TO_ID_MAP.get(value.getClass());
       String key = String.format("%s.%s.txt", prefix, value.name());  //$NON-NLS-1$
       return getString(key, locale);
   }
   
   /**
    * Change whether missing resources throw MissingResourceExceptions.
    * @param throwException true to make getString(String) throw an exception
    */
   public static void setThrowMissingResourceException(final boolean throwException) {
       // This is a static flag, so the change applies to every caller in the JVM.
       throwMissingResourceException = throwException;
   }
   
   private static ResourceBundle getRb(final Locale locale) {
      return ResourceBundle.getBundle(PROPERTIES_MESSAGES, locale);
   }
   
}

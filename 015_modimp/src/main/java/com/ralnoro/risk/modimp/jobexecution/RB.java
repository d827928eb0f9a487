package com.ralnoro.risk.modimp.jobexecution;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Looks up localized messages for this package. Lookups fall back to the key itself, so a missing
 * bundle or key never makes a message lookup fail.
 */
public class RB {
   /**
    * The field shares the class name, so inside this class RB refers to the field and RB.getString
    * is the ResourceBundle call. RB.class still refers to the class.
    */
   private static ResourceBundle RB = null;

    static {
      try{
         // The bundle is loaded once, for the JVM default locale at class initialisation. Later
         // locale changes have no effect.
         RB = ResourceBundle.getBundle("com.ralnoro.risk.modimp.jobexecution.properties.Resources", Locale.getDefault());
      } catch (MissingResourceException mre){
         Logger.getLogger(RB.class).warn("Resource bundle: \"com.ralnoro.risk.modimp.jobexecution.properties.Resources\" could not be found");
      }
   }
   
   /**
    * Retrieves message associated with a message key from the internal resource bundle
    * @param key the message to retrieve
    * @return the message associated with the given key that is currently defined in the resource bundle
    */
   public static String getString(String key){
      // A null bundle means it failed to load, and the key is returned unchanged, for example
      // "Job.request.response.set.single.status.exception.txt".
      if (RB == null) {
         return key;
      } else {
         try{
            return RB.getString(key);
         } catch (MissingResourceException mre) {
            // A warning is logged on every lookup of a missing key, and the key is returned in
            // place of the text.
            Logger.getLogger(RB.class).warn(String.format("Message key %s could not be found in resource bundle com.ralnoro.risk.modimp.jobexecution.properties.Resources", key));
            return key;
         }
      }
   }
}

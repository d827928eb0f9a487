package com.ralnoro.risk.modimp.util;

import com.ralnoro.risk.codegen.types.CalcType;
import com.ralnoro.risk.codegen.types.DataType;
import com.ralnoro.risk.codegen.types.FuncType;
import com.ralnoro.risk.codegen.types.ModelFormType;
import com.ralnoro.risk.codegen.types.ModelResultVariableForm;
import com.ralnoro.risk.codegen.types.VarType;
import com.ralnoro.risk.modimp.common.SessionUtils;
import com.ralnoro.risk.modimp.domain.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.Interval;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.domain.RunInstanceType;
import com.ralnoro.risk.modimp.domain.RunResultType;
import com.ralnoro.risk.modimp.services.exportimport.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataStatusType;
import com.ralnoro.risk.modimp.services.model.reps.CompType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Get String messages for a given id in a given locale from Messages.properties.
 */
public class Messages {

    static final String PROPERTIES_MESSAGES = "com.ralnoro.risk.modimp.properties.Messages";

    /**
     * Off by default, so a missing key falls back to the key text itself.
     */
    private static boolean throwMissingResourceException = false;

    private static final Map<Class<?>, String> ENUM_TO_ID_MAP;
    private static final Locale MIDTIER_DEBUG_LOCALE = Locale.ENGLISH;

    /** When tracking used property keys, the reported content resides here. */
    private static MessageTracker messageTracker;

    static {
        Map<Class<?>, String> map = new HashMap<Class<?>, String>();
        map.put(ModelFormType.class, "model_form_type");
        map.put(OutVarRollUpType.class, "rollup_type");
        map.put(DataType.class, "data_type");
        map.put(ModelResultVariableForm.class, "result_variable_form_type");
        map.put(CalcType.class, "calc_type");
        map.put(VarType.class, "variable_type");
        map.put(FuncType.class, "func_type");
        map.put(Interval.class, "interval");
        map.put(ExecutionStatus.class, "execution_status");
        map.put(RunInstErrorType.class, "run_inst_error_type");
        // RunInstErrorType is put twice. The later put on line 595 replaces this one, so
        // "run_instance_error_type" wins.
        map.put(RunResultType.class, "run_result_type");
        map.put(RunInstanceType.class, "run_instance_type");
        map.put(RunInstErrorType.class, "run_instance_error_type");
        map.put(ImportDataStatusType.class, "import_data_status_type");
        map.put(ExportDataType.class, "export_data_type");
        map.put(DebugOptionsRep.Level.class, "debug_option_level");
        map.put(ModelGroupKind.class, "model_group_kind");
        map.put(CompType.class, "comp_type");
        map.put(RunTaskType.class, "run_task_type");
        map.put(MipProgramType.class, "mip_program_type");

        ENUM_TO_ID_MAP = Collections.unmodifiableMap(map);

        // The tracker is created only once, when the class loads, so the system property must be
        // set before Messages is first used.
        if( MessageTracker.isMessageTrackingOn() ) {
            messageTracker = new MessageTracker();
        }
    }

    /**
     * Returns the String in the predefined rules the rules file for the Locale of the user's session.
     * If the key doesn't exist and throwMissingResourceException is not true returns the key as supplied.
     * Note that this user of messages gets locale from the session.
     * @param key Key to lookup.
     * @return The message string as found in the rules file using the session Locale.
     */
    public static String getString(String key) {
        return getString(key, SessionUtils.getSessionLocale());
    }

    /**
     * Mid tiers only! Returns the String in the predefined rules the rules file for ENGLISH Locale.
     * <b>Note that this method returns English regardless of customer session. Use this only from mid tier where the original message is needed for logging.</b>
     * If the key doesn't exist and throwMissingResourceException is not true returns the key as supplied.
     * @param key Key to lookup.
     * @return The message string as found in the rules file using the ENGLISH Locale.
     */
    public static String getDebugString(String key) {
        return getString(key, MIDTIER_DEBUG_LOCALE);
    }


    /**
     * Returns the String in the predefined rules the rules file for the Locale supplied to identify the resource file.
     * If the key doesn't exist and throwMissingResourceException is not true returns the key as supplied.
     * @param key Key to lookup.
     * @param locale Locale used to select the resource file.
     * @return The message string as found in the rules file using the supplied Locale.
     */
    public static String getString(String key, Locale locale) {
        try {
            // The key counts as used even when the lookup then fails.
            if( messageTracker != null ) {
                messageTracker.touch(key);
            }
            return getRb(locale).getString(key);
        }
        catch (MissingResourceException e) {
            Logger.getLogger(Messages.class).error(String.format("Missing resource string: \"%s\"", key) );
            if( throwMissingResourceException ) {
                throw e;
            } else {
                return key;
            }
        }
    }

    /**
     * Get value of a database string, such as comptyp, for use on mid tiers or the UI
     * @param value enum value to look up, may be null
     * @return the localized string, or null if value is null
     */
    public static <T extends Enum<T>> String getDbString(T value) {
        return getDbString(value, SessionUtils.getSessionLocale() );
    }

    /**
     * Get value of a database string, such as comptyp, for use on mid tiers or the UI
     * @param value enum value to look up, may be null
     * @param locale Locale used to select the resource file.
     * @return the localized string, or null if value is null
     */
    public static <T extends Enum<T>> String getDbString(T value, Locale locale) {
        if( value == null ) {
            return null;
        }

        // An enum class missing from the map gives a null prefix, so the key becomes
        // "null.NAME.txt" and falls to the missing-key handling.
        String prefix = ENUM_TO_ID_MAP.get( value.getClass());
        // Key form prefix.NAME.txt. For example, ExecutionStatus value X gives
        // "execution_status.X.txt".
        String key = String.format("%s.%s.txt", prefix, value.name() );
        return getString(key, locale);
    }

    /**
     * Set to true to rethrow exception when a key is not found.
     * This is to help development: debugging a message rendering error is easier when we get an error.
     * Set to false simply renders the key. 
     */
    public static void setThrowMissingResourceException(boolean throwException) {
        throwMissingResourceException = throwException;
    }


    private static ResourceBundle getRb(Locale locale) {
        return ResourceBundle.getBundle(PROPERTIES_MESSAGES, locale);
    }

    /**
     * Get a string from the Messages properties file that corresponds to the given key,
     * formatted with the replacement parms specified.
     *
     * @param messageKey      The key for the string to retrieve.
     * It may have place holder variables like {0} which are replaced by the values supplied in parms array.
     * If it is missing, the key followed by the parms is returned.
     * @param parms           Replacement values inserted into the string from the properties file before it is returned.
     * @return                Returns the formatted string formated using the replacement values provided.
     * Note that this user of messages is assumed to be on a server and therefore takes the default locales.
     */
    public static String getText(String messageKey, Object... parms) {
        return getText(messageKey, Locale.getDefault(), parms);
    }

    /**
     * Get a string from the Messages properties file that corresponds to the given key,
     * formatted with the replacement parms specified.
     *
     * @param messageKey      The key for the string to retrieve.
     * It may have place holder variables like {0} which are replaced by the values supplied in parms array.
     * If it is missing, the key followed by the parms is returned.
     * @param parms           Replacement values inserted into the string from the properties file before it is returned.
     * @param locale          The locale to find the bundle; the default locale is used if null.
     * @return                Returns the formatted string formated using the replacement values provided.
     */
    public static String getText(String messageKey, Locale locale, Object... parms) {
        if( locale == null ) {
            locale = Locale.getDefault();
        }
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(PROPERTIES_MESSAGES, locale);
            // MessageFormat treats single quotes as escapes, so a literal apostrophe in the
            // properties file has to be written as ''.
            return MessageFormat.format(bundle.getString(messageKey), parms);
        }
        catch (MissingResourceException e) {
            // Caught for a missing bundle or a missing key alike. This goes to stdout, not the
            // logger, and it ignores throwMissingResourceException.
            System.out.println("couldn't find the requested resource bundle! ");
            // Fallback text, for example "some.key [a, 1]".
            return messageKey + " " + Arrays.deepToString(parms);
        }
    }
}

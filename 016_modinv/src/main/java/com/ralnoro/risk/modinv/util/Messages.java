/*
 * Looks up localized text in one properties bundle, using the session locale unless a locale is
 * passed. Enum values become keys from a per-class prefix in a fixed map plus the constant name,
 * then go through the same lookup. A missing key is logged and by default returned as is; a static
 * switch makes it throw instead, for every caller.
 */
package com.ralnoro.risk.modinv.util;

import com.ralnoro.risk.modinv.common.SessionUtils;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.modinv.rest.reps.types.OutVarRollUpType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class Messages
{

    private static final String PROPERTIES_MESSAGES = "com.ralnoro.risk.modinv.properties.Messages";

    private static final Map<Class<?>, String> ENUM_TO_ID_MAP;


    /**
     * Builds the enum-to-prefix table once at class load and wraps it read-only, so later reads
     * need no locking.
     */
    static
    {
        // currently all the db enum messages have keys which start with this id
        HashMap<Class<?>, String> map = new HashMap<>();
        map.put(ModelFormType.class, "model_form_type");
        map.put(OutVarRollUpType.class, "rollup_type");
        map.put(DataType.class, "data_type");
        map.put(ModelResultVariableForm.class, "result_variable_form_type");
        map.put(FuncType.class, "operation_type");
        map.put(CalcType.class, "calc_type");
        map.put(VarType.class, "variable_type");
        map.put(FuncType.class, "func_type");
        ENUM_TO_ID_MAP = Collections.unmodifiableMap(map);
    }


    public static String getString(String key)
    {
        return getString(key, SessionUtils.getSessionLocale());
    }


    public static String getString(String key, Locale locale)
    {
        try
        {
            return getRb(locale).getString(key);
        }
        catch (MissingResourceException e)
        {
            Logger.getLogger(Messages.class).error(String.format("Missing resource string: \"%s\"", key));
            // With the switch off, the raw key is returned, so callers keep working while the log
            // records the gap.
            if (throwMissingResourceException)
            {
                throw e;
            }
            return key;
        }
    }


    public static <T extends Enum<T>> String getDbString(T value)
    {
        return getDbString(value, SessionUtils.getSessionLocale());
    }


    public static <T extends Enum<T>> String getDbString(T value, Locale locale)
    {
        // An enum class absent from the map gives a null prefix, which String.format writes as
        // "null", so the key becomes null.<NAME>.txt; a DataType constant gives
        // data_type.<NAME>.txt.
        String prefix = ENUM_TO_ID_MAP.get(value.getClass());
        String key = String.format("%s.%s.txt", prefix, value.name());
        return getString(key, locale);
    }

    // when set, missing properties throw instead of returning the key
    private static boolean throwMissingResourceException = false;


    public static void setThrowMissingResourceException(boolean throwException)
    {
        throwMissingResourceException = throwException;
    }


    /**
     * Called inside the try in getString, so a bundle missing entirely for the locale takes the
     * same missing-resource path.
     */
    private static ResourceBundle getRb(Locale locale)
    {
        return ResourceBundle.getBundle(PROPERTIES_MESSAGES, locale);
    }

}

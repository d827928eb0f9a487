package com.ralnoro.risk.modimp.util;

import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.codegen.types.TmxType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.common.session.SessionUtils;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionItemType;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataStatusType;
import com.ralnoro.risk.modimp.services.model.reps.ComputationType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableType;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowBucketType;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.DistributionMethod;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class Messages {

	/**
	 * Base name of the resource bundle; ResourceBundle picks the locale file and falls back along
	 * its usual chain.
	 */
	final static String PROPERTIES_MESSAGES = "com.ralnoro.risk.modimp.properties.Messages";

	/**
	 * False by default, so a missing key comes back as the key text instead of throwing.
	 */
	private static boolean throwMissingResourceException = false;

	// Map enum classes to resource key prefixes
	private final static Map<Class<?>,String> ENUM_TO_ID_MAP;
	
	// All the server side messages should always come from the English resource
	private final static Locale MIDTIER_DEBUG_LOCALE = Locale.ENGLISH;
	
    /**
     * A static field, so one tracker serves the whole class loader; null means no tracking.
     */
    private static MessageUsageTracker messageUsageTracker;
	
	static {
		HashMap<Class<?>,String> map = new HashMap<Class<?>,String>();
		map.put(ModelFormType.class, "model_form_type");
		map.put(OutVarRollUpType.class, "rollup_type");
		map.put(DataType.class, "data_type");
		map.put(ModelResultVariableForm.class,"result_variable_form_type");
		map.put(CalcType.class,"calc_type");
		map.put(VarType.class,"variable_type");
		map.put(FuncType.class,"func_type");
		map.put(Interval.class, "interval");
		map.put(ExecutionStatus.class, "execution_status");
		map.put(RunInstErrorType.class, "run_inst_error_type");
		map.put(RunResultType.class, "run_result_type");
		map.put(RunInstanceType.class, "run_instance_type");
		// This key replaces the earlier RunInstErrorType entry, so that enum's lookups use the
		// prefix "run_instance_error_type".
		map.put(RunInstErrorType.class, "run_instance_error_type");
		map.put(ImportDataStatusType.class, "import_data_status_type");
		map.put(ExportDataType.class, "export_data_type");
		map.put(DebugOptionsRep.Level.class, "debug_option_level");
		map.put(ModelGroupKind.class, "model_group_kind");
		map.put(ComputationType.class, "comp_type");
		map.put(RunTaskType.class, "run_task_type");
		map.put(MipProgramType.class, "mip_program_type");
		map.put(RiskDataObjectType.class, "risk_data_object_type");
		map.put(TmxType.class, "tmx_type");
		map.put(ContentPackageType.class, "content_package_type");
		map.put(ImportDataContentType.class, "import_data_content_type");
		map.put(DistributionMethod.class, "distribution_method");
		map.put(CashFlowBucketType.class, "cash_flow_bucket_type");
		map.put(CashFlowAnalysisRep.CashFlowAnalysisType.class, "cash_flow_analysis_type");
		map.put(CashFlowAnalysisRep.CashFlowAnalysisDuration.class, "cash_flow_analysis_duration");
		map.put(AttributionItemType.class, "attribution_analysis_item");
		map.put(OutputVariableType.class, "output_variable_type");
		
		// Wrapped as unmodifiable after it is filled, so static initialisation is the only place
		// that changes the mapping.
		ENUM_TO_ID_MAP = Collections.unmodifiableMap(map);
	}

	/**
	 * Returns string for given key from the default bundle using the Locale for
	 * the session user. if the key does not have a resource, we return the key,
	 * unless we have been configured to throw
	 * {@link MissingResourceException}s via
	 * {@link #setThrowMissingResourceException(boolean)}. The default behavior is
	 * probably ok for a release because then we can just get a resource string
	 * and <i>not</i> crash if we're missing it.
	 */
	public static String getString(String key) {
		// Uses the session locale, so the result depends on the current user's session.
		return getString(key, SessionUtils.getSessionLocale());
	}

	/**
	 * Returns string for given key from the default bundle with the ENGLISH
	 * locale.
	 * <p>
	 * Using the i18n string resource mechanism for debugging/exception strings
	 * lets the registered {@link MessageUsageTracker} see which strings are
	 * being used.
	 */
	public static String getDebugString(String key) {
		return getString(key, MIDTIER_DEBUG_LOCALE);
	}

	/**
	 * Returns string for given key from the default bundle. if the key does not
	 * have a resource, we return the key, unless we have been configured to
	 * throw {@link MissingResourceException}s via
	 * {@link #setThrowMissingResourceException(boolean)}. The default behavior is
	 * probably ok for a release because then we can just get a resource string
	 * and <i>not</i> crash if we're missing it.
	 */
	public static String getString(String key, Locale locale) {
		try {
			if (messageUsageTracker != null) {
				messageUsageTracker.used(key);
			}

			// The tracker is told about the key before the lookup, so even keys missing from the
			// bundle are recorded as used.
			return getRb(locale).getString(key);
		} catch (MissingResourceException e) {
			Logger.getLogger(Messages.class).error(String.format("Missing resource string: \"%s\"", key));
			// The error is logged even when the exception is rethrown.
			if (throwMissingResourceException) {
				throw e;
			}

			return key;
		}
	}

	/**
	 * Gets an i18n string for the passed enum. The lookup is done using the
	 * .properties key {@code <prefix>.<enum name>.txt}, where the prefix comes
	 * from {@code ENUM_TO_ID_MAP}. Send a null and you'll get a null.
	 * <p>
	 * A missing resource string is handled as in {@link #getString(String)}.
	 */
	public static String getDbString(Enum<?> value) {
		return getDbString(value, SessionUtils.getSessionLocale());
	}

	/**
	 * An enum class not in the map gives the prefix "null", for example "null.RED.txt". That key
	 * is normally missing, so the key text comes back unless throwing is enabled.
	 */
	public static String getDbString(Enum<?> value, Locale locale) {

		if (value == null) {
			return null;
		}
		
		String prefix = ENUM_TO_ID_MAP.get(value.getClass());
		String key = String.format("%s.%s.txt", prefix, value.name());
		return getString(key, locale);
	}

	public static void setThrowMissingResourceException(boolean throwException) {
		throwMissingResourceException = throwException;
	}

	private static ResourceBundle getRb(Locale locale) {
		return ResourceBundle.getBundle(PROPERTIES_MESSAGES, locale);
	}

	/**
	 * Passing null throws a NullPointerException after the field is already cleared, so it cannot
	 * be used to turn tracking off.
	 */
	public static void setMessageTracker(MessageUsageTracker messageTracker) {
		messageUsageTracker = messageTracker;
		messageTracker.setProperties(PROPERTIES_MESSAGES);
	}
}

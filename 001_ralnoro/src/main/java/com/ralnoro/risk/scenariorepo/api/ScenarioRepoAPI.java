package com.ralnoro.risk.scenariorepo.api;

import java.nio.charset.Charset;

import org.springframework.http.MediaType;

/**
 * Constants defining services contract in scenario repository.
 * 
 */
public class ScenarioRepoAPI
{
	/**
	 * Scenario repository rest service key.
	 */
	public static final String REST_SERVICE_KEY = "RiskCommonScenarioRepository";

	/**
	 * Scenario object media type.
	 */
	public static final MediaType SCENARIO_MEDIA_TYPE = new MediaType("application",
			"vnd.sas.risk.scenario+json", Charset.forName("utf-8"));

	/**
	 * Scenario object media type string.
	 */
	public static final String SCENARIO_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario+json;charset=utf-8";

	/**
	 * Scenario summary media type.
	 */
	public static final MediaType SUMMARY_MEDIA_TYPE = new MediaType("application",
			"vnd.sas.risk.scenario.summary+json", Charset.forName("utf-8"));

	/**
	 * Scenario summary media type string.
	 */
	public static final String SUMMARY_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.summary+json;charset=utf-8";

	/**
	 * Scenario fixed media type.
	 */
	public static final MediaType SCENARIO_FIXED_MEDIA_TYPE = new MediaType("application",
			"vnd.sas.risk.scenario.fixed+json", Charset.forName("utf-8"));

	/**
	 * Scenario fixed media type string.
	 */
	public static final String SCENARIO_FIXED_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.fixed+json;charset=utf-8";

	/**
	 * Report media type.
	 */
	public static final MediaType REPORT_MEDIA_TYPE = new MediaType("application",
			"vnd.sas.risk.scenario.report+json", Charset.forName("utf-8"));

	/**
	 * Report media type string.
	 */
	public static final String REPORT_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.report+json;charset=utf-8";

	/**
	 * Variable summary media type.
	 */
	public static final MediaType VARIABLE_SUMMARY_MEDIA_TYPE = new MediaType("application",
			"vnd.sas.risk.variable.summary+json", Charset.forName("utf-8"));

	/**
	 * Variable summary media type string.
	 */
	public static final String VARIABLE_SUMMARY_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.variable.summary+json;charset=utf-8";

	/**
	 * Stress Context media type.
	 */
	public static final MediaType CONTEXT_MEDIA_TYPE = new MediaType("application",
			"vnd.sas.risk.stress.context+json", Charset.forName("utf-8"));

	/**
	 * Stress Context media type string.
	 */
	public static final String CONTEXT_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.stress.context+json;charset=utf-8";

	/**
	 * Export summary media type.
	 */
	public static final MediaType EXPORT_SUMMARY_MEDIA_TYPE = new MediaType("application",
			"vnd.sas.risk.scenario.export.summary+json", Charset.forName("utf-8"));

	/**
	 * Export summary media type string.
	 */
	public static final String EXPORT_SUMMARY_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.export.summary+json;charset=utf-8";

	/**
	 * scenario id property name/scenario id query parameter name, scenario name property
	 * name/scenario name query parameter name, scenario label property name, scenario
	 * version property name/scenario version query parameter name, baseline object id
	 * property name, work group name property name, tag property name
	 */
	public static final String PROP_ID = "id";

	/**
	 * Shares the group comment above PROP_ID; the value doubles as a property name and the query
	 * parameter used to filter scenarios by name.
	 */
	public static final String PROP_NAME = "name";

	/**
	 * Label is only a property name; it has no matching query parameter in the group comment
	 * above.
	 */
	public static final String PROP_LABEL = "label";

	/**
	 * The JSON property is "scenarioVersion", not "version", so clients must send this exact key.
	 */
	public static final String PROP_VERSION = "scenarioVersion";

	/**
	 * Holds the id of the baseline object, not the baseline's name.
	 */
	public static final String PROP_BASELINE = "baselineId";

	/**
	 * Same string as WORKGROUP_PARAM; both constants must change together so the property and
	 * query parameter keep matching.
	 */
	public static final String PROP_WORKGROUP = "workGroup";

	/**
	 * Tag property name from the group comment above PROP_ID.
	 */
	public static final String PROP_TAG = "tag";

	/**
	 * fields parameter name/periods field name
	 */
	public static final String FIELDS_PARAM = "fields";

	/**
	 * Name of the periods field; a value passed in FIELDS_PARAM, not a parameter of its own.
	 */
	public static final String PERIODS_FIELD = "periods";

	/**
	 * Query parameter naming the base directory for file based requests.
	 */
	public static final String BASEDIR_PARAM = "baseDir";

	/**
	 * dataset parameter name
	 */
	public static final String DATASET_PARAM = "dataset";

	/**
	 * importExport parameter names related to location for import/export. include:
	 * location: location of import (file or zip archive). For export this may be the
	 * subdirectory name (depending on locationType) locationType: what type of location
	 * to use for import/export. include: LIBNAME (libname.member) PATH (absolute path)
	 * SHARED (SHARED work group id) workGroup (work group id). fileName: name of the file
	 * for import/export subDirectory: subdirectory name for export
	 */
	public static final String IMPORTEXPORT_LOCATION_PARAM = "location";

	/**
	 * Expected values are the names or codes read by ServerLocationType.fromString, such as "PATH"
	 * or "202".
	 */
	public static final String IMPORTEXPORT_LOCATION_TYPE_PARAM = "locationType";

	/**
	 * Name of the file used for import or export.
	 */
	public static final String IMPORTEXPORT_FILENAME_PARAM = "fileName";

	/**
	 * Subdirectory used for export only.
	 */
	public static final String IMPORTEXPORT_SUBDIR_PARAM = "subDirectory";

	/**
	 * application parameter name. selects a specific app for listing variables
	 */
	public static final String APPLICATION_PARAM = "application";

	/**
	 * Same string as PROP_WORKGROUP, used here as a query parameter.
	 */
	public static final String WORKGROUP_PARAM = "workGroup";

	/**
	 * relative path query parameter name
	 */
	public static final String RELPATH_PARAM = "relPath";

	/**
	 * swcName parameter
	 */
	public static final String SWC_NAME_PARAM = "swcName";

	/**
	 * swcProperty parameter
	 */
	public static final String SWC_PROPERTY_PARAM = "swcProperty";

	/**
	 * run instance query parameter name
	 */
	public static final String RUN_INSTANCE_PARAM = "runInstance";

	/**
	 * history date query parameter name
	 */
	public static final String HISTORY_DATE_PARAM = "historyDate";

	/**
	 * value query parameter name
	 */
	public static final String VALUE_PARAM = "value";

	/**
	 * cascade delete parameter name
	 */
	public static final String CASCADE_PARAM = "cascade";

	/**
	 * dataSource property name
	 */
	public static final String DATASOURCE_PARAM = "dataSource";

	/**
	 * dataSourceArgs property name
	 */
	public static final String DATASOURCE_ARGS_PARAM = "dataSourceArgs";

	/**
	 * separate export file query parameter name
	 */
	public static final String SEPARATE_EXPORT_FILE_PARAM = "separateExports";

	/**
	 * federal export format query parameter name
	 */
	public static final String FEDERAL_FORMAT_PARAM = "federalFormat";

	/**
	 * horizon (the set of periods returned) query parameter names: start period, end
	 * period, maximum number of periods and alignment of the periods
	 */
	public static final String HZ_START = "start";

	/**
	 * Last period of the returned horizon.
	 */
	public static final String HZ_END = "end";

	/**
	 * Caps the number of periods returned; see MAX_INTERVALS for the repository limit.
	 */
	public static final String HZ_LIMIT = "limit";

	/**
	 * Alignment applied to the returned periods.
	 */
	public static final String HZ_ALIGNMENT = "alignment";

	/**
	 * Scenario name reserved for variable history data; the double underscores keep it apart from
	 * ordinary scenario names.
	 */
	public static final String VARIABLE_HISTORY_SCENARIO = "__VARIABLE_HISTORY_DATA__";

	/**
	 * maximum number of intervals for a scenario in the scenario repository
	 */
	public static final int MAX_INTERVALS = 999;

	/**
	 * maximum number of variables in a scenario in the scenario repository
	 */
	public static final int MAX_VARIABLES = 500000;

	/**
	 * maximum number of scenarios in the scenario repository
	 */
	public static final int MAX_SCENARIOS = 50000;

	/**
	 * max number of historical data values for a variable
	 */
	public static final int MAX_HISTORY = 1000;

	/**
	 * max number of filters for scenario listing
	 */
	public static final int MAX_FILTERS = 1000;

}

/*
 * Declares several hundred String constants whose values are dotted lookup keys for error
 * messages, remediation hints, labels and column headers. The keys are grouped by the feature area
 * named in their leading segments. Nothing in the interface reads, formats or checks a key.
 * Callers pass a constant to whatever resolves it, and that resolver receives only the string
 * value, never the field name. Every field is a compile-time constant, so the compiler copies its
 * value into each class that uses it; there is no shared runtime state and no call order to
 * respect.
 */
package com.ralnoro.stress.nls;

/**
 * Holds only constant fields, so it has no instances, no methods and no behaviour to override. A
 * class that implements it can use every field name unqualified. If that class also inherits a
 * field with the same simple name from another interface, an unqualified use of that name fails to
 * compile as ambiguous. Writing MessageConstants.NAME avoids both the inheritance and the clash.
 * Because values are inlined into callers, renaming or deleting a field breaks a caller only when
 * that caller is next compiled.
 */
public interface MessageConstants {
	/**
	 * Interface fields are always public, static and final, so the explicit modifiers here, and
	 * the public final static order used further down, change nothing. The string value is the
	 * whole contract. Editing any segment, including the trailing .txt, changes which entry a
	 * lookup asks for, even though the field name stays the same.
	 */
	public static final String SYSTEM_USER = "services.system.user.txt";
	/**
	 * Unlike the key above, this value carries a fmt segment before .txt. The constant itself
	 * holds no arguments, so any values to be inserted into the text must be supplied wherever the
	 * key is resolved.
	 */
	public static final String SYSTEM_MESSAGE = "services.system.text.fmt.txt";
	/**
	 * The general keys that follow are not tied to one feature. Several feature areas below
	 * declare their own not-found, delete-failure and access keys, so choosing a general key or a
	 * feature key decides which entry is looked up.
	 */
	public static final String CONFIG_DIR_NOT_FOUND = "services.general.configuration.dir.not.found.fmt.txt";
	public static final String GENERAL_OBJECT_NOT_FOUND =  "services.general.object.not.found.fmt.txt";
	// This is a general exception that has remediation steps.
	public static final String GENERAL_EXCEPTION = "rest.message.generic.exception.txt";
	/**
	 * Distinguished from the generic exception key above only by a remediation segment in place of
	 * message. Nothing here binds the two, so code that wants both texts for one failure must pass
	 * both keys itself.
	 */
	public static final String GENERAL_EXCEPTION_REMEDIATION = "rest.remediation.generic.exception.txt";
	/**
	 * This value and the next sit under rest.remediation even though the field names say only
	 * delete failure; the value is what a lookup receives. The multiple form ends in plain .txt
	 * while the single-object form carries fmt. A batch delete that fails for one item and one
	 * that fails for several therefore ask for different entries, and the caller chooses between
	 * them by count.
	 */
	public static final String GENERAL_DELETE_FAIL_MULTIPLE_NOT_EXIST_NO_PERMISSION = "rest.remediation.generic.delete.key.not.exist.multiple.txt";
	public static final String GENERAL_DELETE_FAIL_NOT_EXIST_NO_PERMISSION = "rest.remediation.generic.delete.key.not.exist.fmt.txt";
	/**
	 * Refusal to delete an object of the system kind. This is a separate key from the not-exist
	 * cases, so a caller must tell the two apart before picking one.
	 */
	public static final String GENERAL_DELETE_FAIL_SYSTEM_NO_PERMISSION = "rest.remediation.generic.delete.system.object.txt";
	/**
	 * Read failures are split into a message key and a remediation key on the next line. The
	 * delete and update keys around them each have a single value under rest.remediation instead.
	 */
	public static final String GENERAL_READ_FAIL_NOT_EXIST_NO_PERMISSION = "rest.message.generic.read.key.not.exist.fmt.txt";
	public static final String GENERAL_READ_FAIL_NOT_EXIST_NO_PERMISSION_REMEDIATION = "rest.remediation.generic.read.key.not.exist.txt";
	public static final String GENERAL_UPDATE_FAIL_NOT_EXIST_NO_PERMISSION = "rest.remediation.generic.update.key.not.exist.fmt.txt";
	/**
	 * The six file-post keys form two parallel sets, one for posted files and one for server-side
	 * files. Each set has a remediation key, an empty-file key and a corrupt-file key. The empty
	 * server-file key is the one among them that carries fmt, so an empty server file and an empty
	 * posted file are not reported through the same key shape.
	 */
	public final static String GENERAL_BAD_FILE_POST_REMEDIATION = "rest.bad.file.post.remediation.txt";
	public final static String GENERAL_BAD_SERVER_FILE_POST_REMEDIATION = "rest.bad.server.file.post.remediation.txt";
	public final static String GENERAL_EMPTY_FILE_POST = "rest.empty.file.post.txt";
	public final static String GENERAL_CORRUPT_FILE_POST = "rest.corrupt.file.post.generic.problem.txt";
	public final static String GENERAL_EMPTY_SERVER_FILE_POST = "rest.empty.server.file.post.fmt.txt";
	public final static String GENERAL_CORRUPT_SERVER_FILE_POST = "rest.corrupt.server.file.post.generic.problem.txt";
	/**
	 * Generic checks on an imported table: header size and content, header names that repeat, a
	 * file with a header but no data rows, per-row column counts and a wholly empty file. The
	 * no-data-rows and empty-file keys are separate, so a validator must tell a header-only file
	 * from a file with no content at all.
	 */
	public static final String GENERAL_IMPORT_VALIDATION_HEADER_WRONG_SIZE = "services.general.import.validation.header.row.wrong.size.fmt.txt";
	public static final String GENERAL_IMPORT_VALIDATION_HEADER_WRONG = "services.general.import.validation.header.row.wrong.fmt.txt";
	public static final String GENERAL_IMPORT_VALIDATION_HEADER_DUP_LEVEL_NAMES = "services.general.import.validation.header.row.not.unique.fmt.txt";
	public static final String GENERAL_IMPORT_VALIDATION_NO_DATA_ROWS = "services.general.import.validation.no.data.rows.txt";
	/**
	 * The column-count check is split by direction. A row with fewer cells than the header and a
	 * row with more cells map to different keys, so the validator compares the counts and picks
	 * the key by which side is larger.
	 */
	public static final String GENERAL_IMPORT_VALIDATION_NOT_ENOUGH_COLUMNS = "services.general.import.validation.not.enough.columns.fmt.txt";
	public static final String GENERAL_IMPORT_VALIDATION_TOO_MANY_COLUMNS = "services.general.import.validation.too.many.columns.fmt.txt";
	public static final String GENERAL_IMPORT_VALIDATION_EMPTY_FILE = "services.general.import.validation.empty.file.txt";
	/**
	 * Unlike their neighbours, these four values stop without a .txt ending. Adding that ending
	 * here would make them different strings, so they must be matched exactly as written.
	 */
	public static final String GENERAL_IMPORT_VALIDATION_HEADER_EMPTY_CELL = "services.general.import.validation.header.empty.cell";
	public static final String GENERAL_IMPORT_VALIDATION_HEADER_LIKEY_MISSING = "services.general.import.validation.header.likey.missing";
	public static final String GENERAL_IMPORT_VALIDATION_HEADER_PERIOD_COMBO = "services.general.import.validation.header.period.combo";
	public static final String GENERAL_IMPORT_VALIDATION_HEADER_TIME_PERIOD_DATE_TYPE_MISSING = "services.general.import.validation.header.date.type.missing";
	/**
	 * The time-period date-type check has two outcomes: the date-type column is missing (the key
	 * above), or it is present on a hierarchy that is not a time hierarchy (this key, which
	 * carries fmt).
	 */
	public static final String GENERAL_IMPORT_VALIDATION_HEADER_TIME_PERIOD_DATE_TYPE_NOT_FOR_TIME_HIER = "services.general.import.validation.header.time.period.date.not.for.time.fmt.txt";
	/**
	 * Access refusals appear both here and in per-feature groups. Workgroup-membership refusals
	 * for hierarchies, projects and sheet templates each have their own keys below, separate from
	 * this general workgroup key.
	 */
	public static final String GENERAL_USER_HAS_NO_ACCESS_TO_WORKGROUP = "services.general.user.has.no.access.to.workgroup.fmt.txt";
	public static final String GENERAL_SERVER_DIR_DOES_NOT_EXIST = "services.general.server.dir.does.not.exist.fmt.txt";
	/**
	 * A second admin-requirement key, SECURITY_THIS_ACTION_REQUIRES_ADMIN, is declared near the
	 * notification keys with a different value. Which text appears depends on which constant a
	 * caller picks.
	 */
	public static final String GENERAL_MUST_BE_ADMIN = "services.must.be.admin.txt";
	public static final String GENERAL_ACCESS_DENIED = "services.access.denied.txt";
	
	/**
	 * Hierarchy import and dimension import each get a not-exist key with fmt and a remediation
	 * key without it, declared in the same order for both areas.
	 */
	public static final String HIERARCHY_IMPORT_KEY_NOT_EXIST = "rest.hierarchy.import.hierarchy.key.not.exist.fmt.txt";
	public static final String HIERARCHY_IMPORT_KEY_NOT_EXIST_REMEDIATION = "rest.hierarchy.import.hierarchy.key.remediation.txt";
	
	public static final String DIMENSION_IMPORT_KEY_NOT_EXIST = "rest.dimension.import.dimension.key.not.exist.fmt.txt";
	public static final String DIMENSION_IMPORT_KEY_NOT_EXIST_REMEDIATION = "rest.dimension.import.dimension.key.remediation.txt";	
	/**
	 * Hierarchy line-item import checks, one key per rule a row can break: at least one level,
	 * level uniqueness, contra and aggregation values, and the line-item key being missing or
	 * duplicated. Every value here carries fmt.
	 */
	public static final String HIER_LI_IMPORT_VALIDATION_LEVEL = "services.hierarchy.lineitem.import.validation.need.at.least.one.level.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_LEVEL_NOT_UNIQUE = "services.hierarchy.lineitem.import.validation.level.not.unqiue.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_CONTRA = "services.hierarchy.lineitem.import.validation.invalid.contra.value.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_AGGREGATION = "services.hierarchy.lineitem.import.validation.invalid.aggregation.value.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_MISSING_LI_KEY = "services.hierarchy.lineitem.import.validation.missing.li_key.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_DUPLICATE_LI_KEY = "services.hierarchy.lineitem.import.validation.duplicate.li_key.fmt.txt";
	/**
	 * Declared beside the plain duplicate key so that a clash between keys differing only in
	 * letter case gets its own entry. A validator that compares keys ignoring case has to run an
	 * exact comparison as well to choose between the two.
	 */
	public static final String HIER_LI_IMPORT_VALIDATION_DUPLICATE_LI_KEY_DIFFERENT_CASE = "services.hierarchy.lineitem.import.validation.duplicate.li_key.diff.case.fmt.txt";

	/**
	 * Further per-row rules: a key too long or invalid, an illegal format, a skipped level, a
	 * level name too long and a level with no likey. The generic failure key closes the run
	 * without fmt.
	 */
	public static final String HIER_LI_IMPORT_VALIDATION_LI_KEY_TOO_LONG = "services.hierarchy.lineitem.import.validation.li_key.too.long.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_INVALID_LI_KEY = "services.hierarchy.lineitem.import.validation.invalid.li_key.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_ILLEGAL_FORMAT = "services.hierarchy.lineitem.import.validation.illegal.format.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_LEVEL_SKIP = "services.hierarchy.lineitem.import.validation.skip.level.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_LEVEL_NAME_TOO_LONG = "services.hierarchy.lineitem.import.validation.level.name.too.long.fmt.txt";	
	public static final String HIER_LI_IMPORT_VALIDATION_LEVEL_NO_LIKEY = "services.hierarchy.lineitem.import.validation.level.with.no.likey.fmt.txt";
	/**
	 * Several validation families end in a generic failure key with a plain .txt value. Examples
	 * are this one, the line-item data import and update failures, the dataload failure and the
	 * process-definition validation key.
	 */
	public static final String HIER_LI_IMPORT_VALIDATION_FAILED = "services.hierarchy.lineitem.import.validation.generic.failure.txt";

	/**
	 * Formula checks are split into syntax errors and references to a likey that does not exist.
	 * The update group further down repeats both checks under its own values, so import-time and
	 * update-time formula failures are looked up separately.
	 */
	public static final String HIER_LI_IMPORT_VALIDATION_FORMULA = "services.hierarchy.lineitem.import.validation.bad.formula.syntax.fmt.txt";	
	public static final String HIER_LI_IMPORT_VALIDATION_FORMULA_BAD_LIKEY = "services.hierarchy.lineitem.import.validation.formula.bad.formula.likey.not.exist.fmt.txt";	
	/**
	 * The formula code and account-only aggregation rules each get their own fmt key. They are
	 * separate from the syntax checks above, so an allowed syntax with a disallowed code or
	 * aggregation reports differently.
	 */
	public static final String HIER_LI_IMPORT_VALIDATION_FORMULA_CD = "services.hierarchy.lineitem.import.validation.invalid.formula_cd.value.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_AGGREGATION_ACCOUNT_ONLY = "services.hierarchy.lineitem.import.validation.agg.account.only.fmt.txt";	
	
	/**
	 * Data import keys come in required and invalid pairs for each column: entity, line-item key,
	 * scenario, period, measure date, measure value and period date. The required key covers an
	 * empty cell and the invalid key covers a value that is present but rejected. A validator
	 * should test emptiness first; otherwise an empty cell would be reported with the invalid key.
	 */
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_ENTITY = "services.hierarchy.lineitem.data.import.validation.entity.required.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_ENTITY = "services.hierarchy.lineitem.data.import.validation.entity.invalid.fmt.txt";

	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_LI_KEY = "services.hierarchy.lineitem.data.import.validation.li_key.required.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_LI_KEY = "services.hierarchy.lineitem.data.import.validation.li_key.invalid.fmt.txt";

	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_SCENARIO = "services.hierarchy.lineitem.data.import.validation.scenario.required.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_SCENARIO = "services.hierarchy.lineitem.data.import.validation.scenario.invalid.fmt.txt";

	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_PERIOD = "services.hierarchy.lineitem.data.import.validation.period.required.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_PERIOD = "services.hierarchy.lineitem.data.import.validation.period.invalid.fmt.txt";
	
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_MEASURE_DATE = "services.hierarchy.lineitem.data.import.validation.measure_date.required.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_MEASURE_DATE = "services.hierarchy.lineitem.data.import.validation.measure_date.invalid.fmt.txt";
	/**
	 * A third measure-date key separates a date that is well formed but too old from one that is
	 * malformed, giving this column three outcomes instead of two.
	 */
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_MEASURE_DATE_TOO_OLD = "services.hierarchy.lineitem.data.import.validation.measure_date.invalid.too.old.fmt.txt";

	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_MEASURE_VAL = "services.hierarchy.lineitem.data.import.validation.measure_val.required.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_MEASURE_VAL = "services.hierarchy.lineitem.data.import.validation.measure_val.invalid.fmt.txt";
	/**
	 * Duplicate rows have two keys, plain and future, so a duplicate is reported by whether it
	 * falls in the future range or not. The generic failure key follows without fmt.
	 */
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_DUPLICATE = "services.hierarchy.lineitem.data.import.validation.duplicate.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_DUPLICATE_FUTURE = "services.hierarchy.lineitem.data.import.validation.duplicate.future.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_FAILED = "services.hierarchy.lineitem.data.import.validation.generic.failure.txt";	
	
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_PERIOD_DATE = "services.hierarchy.lineitem.data.import.validation.period_date.required.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_PERIOD_DATE = "services.hierarchy.lineitem.data.import.validation.period_date.invalid.fmt.txt";
	
	/**
	 * A row naming a workgroup that fails validation has its own key, distinct from the general
	 * workgroup-access key near the top.
	 */
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_WORKGROUP = "services.hierarchy.lineitem.data.import.validation.invalid.workgroup.fmt.txt";

	/**
	 * The same multiple and single split seen for general deletes recurs here and for project and
	 * sheet-template deletes. In each case the multiple value ends in plain .txt and the
	 * single-object value carries fmt.
	 */
	public static final String HIER_MAP_DELETE_MULTIPLE_FAIL = "services.hierarchy.mapping.delete.id.not.exist.multiple.txt";
	public static final String HIER_MAP_DELETE_FAIL = "services.hierarchy.mapping.delete.id.not.exist.fmt.txt";
	/**
	 * Update-time checks on a single line item: duplicate key, a key not in the target hierarchy,
	 * an item belonging to the wrong hierarchy, and two formula checks that mirror the import
	 * ones. The group closes with a plain generic failure key.
	 */
	public static final String HIER_LI_UPDATE_LI_KEY_DUPLICATE = "services.hierarchy.lineitem.update.validation.likey.duplicate.fmt.txt";
	public static final String HIER_LI_UPDATE_LI_KEY_NOT_EXIST_IN_HIER = "services.hierarchy.lineitem.update.validation.likey.not.in.hier.fmt.txt";
	public static final String HIER_LI_UPDATE_WRONG_HIER = "services.hierarchy.lineitem.update.validation.wrong.hier.fmt.txt";
	public static final String HIER_LI_UPDATE_VALIDATION_FORMULA = "services.hierarchy.lineitem.update.validation.bad.formula.syntax.fmt.txt";
	public static final String HIER_LI_UPDATE_VALIDATION_FORMULA_BAD_LIKEY = "services.hierarchy.lineitem.update.validation.formula.bad.formula.likey.not.exist.fmt.txt";	
	public static final String HIER_LI_UPDATE_VALIDATION_FAILED = "services.hierarchy.lineitem.update.validation.generic.failure.txt";	

	/**
	 * Mapping creation is refused for a mapping from a key to itself, for a mapping that already
	 * exists and for a missing from-key or to-key. The last key is the generic validation failure
	 * and has no fmt.
	 */
	public static final String HIER_MAP_CREATE_FAIL_SELF_MAPPING = "services.hierarchy.mapping.self.mapping.fmt.txt";
	public static final String HIER_MAP_CREATE_FAIL_ALREADY_EXISTS = "services.hierarchy.mapping.already.exists.fmt.txt";
	public static final String HIER_MAP_CREATE_FAIL_FROM_KEY_NOT_EXIST = "services.hierarchy.mapping.from.key.not.exist.fmt.txt";
	public static final String HIER_MAP_CREATE_FAIL_TO_KEY_NOT_EXIST = "services.hierarchy.mapping.to.key.not.exist.fmt.txt";
	public static final String HIER_MAP_CREATE_FAIL_VALIDATION = "services.hierarchy.mapping.self.mapping.validation.generic.txt";
	
	/**
	 * Changing one of these values changes the constant for callers only when they are compiled
	 * again. For example, if only this interface is recompiled, a class compiled earlier that used
	 * HIER_DELETE_FAIL still holds services.hierarchy.delete.id.not.exist.fmt.txt in its own
	 * constant pool and keeps asking for that key.
	 */
	public static final String HIER_DELETE_FAIL = "services.hierarchy.delete.id.not.exist.fmt.txt";
	public static final String HIER_NAME_REQUIRED = "services.hierarchy.name.required.txt";
	public static final String HIER_ALREADY_EXISTS = "services.hierarchy.already.exists.fmt.txt";
	/**
	 * Name clashes are split into the hierarchy already existing and one of its versions already
	 * existing. Sheet templates have the same pair further down.
	 */
	public static final String HIER_VERSION_ALREADY_EXISTS = "services.hierarchy.version.already.exists.fmt.txt";
	
	/**
	 * Refusals for structural changes to hierarchies: a rename that conflicts with a sheet, adding
	 * scenario or measure hierarchies, deleting system ones, changing dimension, and a scenario
	 * hierarchy with no line items. Deletion while in use has single and multiple forms, both with
	 * fmt.
	 */
	public static final String HIER_RENAME_SHEET_CONFLICT = "services.hierarchy.rename.sheet.conflict.fmt.txt";
	public static final String HIER_NO_ADD_SCENARIO = "services.hierarchy.no.add.scenario.hierarchy.txt";
	public static final String HIER_NO_ADD_MEASURE = "services.hierarchy.no.add.measure.hierarchy.txt";
	public static final String HIER_NO_DELETE_SYSTEM = "services.hierarchy.delete.system.hierarchy.fmt.txt";
	public static final String HIER_NO_CHANGE_DIMENSION = "services.hierarchy.no.change.dimension.fmt.txt";
	public static final String HIER_NO_LINE_ITEMS_FOR_SCENARIO = "services.hierarchy.update.system.scenario.fmt.txt";
	public static final String HIER_DELETE_FAILED_USED_BY_MG = "services.hierarchy.delete.failed.used.by.mg.fmt.txt";
	public static final String HIER_MULTI_DELETE_FAILED_USED_BY_MG = "services.hierarchy.multi.delete.failed.used.by.mg.fmt.txt";
	/**
	 * Locked and workgroup-membership refusals are split by operation, update versus delete. The
	 * same split appears for projects and sheet templates, and the locked pair appears for
	 * dimensions, so a caller chooses the key by operation as well as by object type.
	 */
	public static final String HIER_NOT_ALLOW_VERSION_UPDATES = "services.hierarchy.not.allow.version.updates.txt";
	public static final String HIER_CAT_NOT_FOUND = "services.hierarchy.unrecognized.hier.category.txt";
	public static final String HIERARCHY_NOT_ALLOW_UPDATES_ON_LOCKED = "services.hierarchy.not.allow.updates.on.locked.fmt.txt";
	public static final String HIERARCHY_NOT_ALLOW_DELETE_ON_LOCKED = "services.hierarchy.not.allow.delete.on.locked.fmt.txt";
	public static final String HIERARCHY_NOT_ALLOW_UPDATES_WORKGROUP_MEMBERSIP = "services.hierarchy.not.allow.updates.workgroup.membership.txt";
	public static final String HIERARCHY_NOT_ALLOW_DELETE_WORKGROUP_MEMBERSIP = "services.hierarchy.not.allow.delete.workgroup.membership.txt";	
	/**
	 * These two have dimension and sheet-template counterparts (DIM_REQ_CAT, DIM_NO_MOD_PACKAGE,
	 * SHEET_TEMPLATE_REQ_CAT, SHEET_TEMPLATE_NO_MOD_PACKAGE) whose values differ only in the
	 * feature segment.
	 */
	public static final String HIERARCHY_REQ_CAT = "services.hierarchy.fail.require.category.txt";
	public static final String HIERARCHY_NO_MOD_PACKAGE = "services.hierarchy.fail.no_mod.package.txt";
	
	/**
	 * Dimension keys follow the hierarchy ones but add direction to the scenario and measure
	 * rules. Changing a dimension to or from scenario, and to or from measure, each has its own
	 * key, four in all. Deleting either kind shares one key.
	 */
	public static final String DIM_CAT_NOT_FOUND = "services.dimension.unrecognized.dim.category.txt";
	public static final String DIM_CAT_NAME_REQUIRED = "services.dimension.category.name.required.txt";
	public static final String DIM_NOT_FOUND = "services.dimension.unrecognized.dim.txt";
	public static final String DIM_NAME_REQUIRED = "services.dimension.name.required.txt";	
	public static final String DIM_REQ_CAT = "services.dimension.fail.require.category.txt";
	public static final String DIM_NO_ADD_SCENARIO = "services.dimension.fail.scenario.create.txt";
	public static final String DIM_NO_ADD_MEASURE = "services.dimension.fail.measure.create.txt";
	public static final String DIM_NO_CHANGE_TO_SCENARIO = "services.dimension.fail.scenario.update.to.txt";
	public static final String DIM_NO_CHANGE_FROM_SCENARIO = "services.dimension.fail.scenario.update.from.txt";
	public static final String DIM_NO_CHANGE_TO_MEASURE = "services.dimension.fail.measure.update.to.txt";
	public static final String DIM_NO_CHANGE_FROM_MEASURE = "services.dimension.fail.measure.update.from.txt";
	public static final String DIM_NO_DELETE_SCENARIO_OR_MEASURE = "services.dimension.fail.scenario.or.measure.delete.txt";
	public static final String DIM_NO_MOD_PACKAGE = "services.dimension.fail.no_mod.package.txt";
	/**
	 * Dimension name clashes and locked-project refusals carry fmt, like the hierarchy ones. The
	 * locked refusals are split into update and delete.
	 */
	public static final String DIM_ALREADY_EXISTS = "services.dimension.already.exists.fmt.txt";
	public static final String DIM_NOT_ALLOW_UPDATES_ON_LOCKED = "services.dimension.not.allow.updates.on.locked.fmt.txt";
	public static final String DIM_NOT_ALLOW_DELETE_ON_LOCKED = "services.dimension.not.allow.delete.on.locked.fmt.txt";
	
	/**
	 * DIM_MEMBERS has no failure wording in its value, unlike the delete and type-required keys
	 * beside it.
	 */
	public static final String DIM_DELETE_FAIL = "services.dimension.delete.id.not.exist.fmt.txt";
	public static final String DIM_TYPE_REQUIRED = "services.dimension.type.required.txt";
	public static final String DIM_MEMBERS = "services.dimension.members.txt";


	/**
	 * Data-load validation starts with file-level problems: an invalid scenario or shock,
	 * duplicate headers, a header hierarchy not found and a missing entity hierarchy. Three keys
	 * follow for values that a global load may not carry: scenario, shock and property id.
	 */
	public static final String DATALOAD_IMPORT_VALIDATION_FAILED = "services.dataload.import.validation.generic.failure.txt";	
	public static final String DATALOAD_IMPORT_VALIDATION_INVALID_SCENARIO = "services.dataload.import.validation.scenario.invalid.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_INVALID_SHOCK = "services.dataload.import.validation.shock.invalid.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_DUPLICATE_HEADERS = "services.dataload.import.validation.header.duplicate.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_HEADER_HIERARCHY_NOT_FOUND = "services.dataload.import.validation.header.hierarchy.not.found.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_HEADER_MISSING_ENTITY_HIERARCHY = "services.dataload.import.validation.header.missing.entity.hierarchy.fmt.txt";	
	public static final String DATALOAD_IMPORT_VALIDATION_SCENARIO_NOT_ALLOWED_GLOBAL = "services.dataload.import.validation.scenario.not.allowed.global.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_SHOCK_NOT_ALLOWED_GLOBAL = "services.dataload.import.validation.shock.not.allowed.global.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_PROPERTY_ID_NOT_ALLOWED_GLOBAL = "services.dataload.import.validation.property.id.not.allowed.global.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_HEADERS_WRONG = "services.dataload.import.validation.headers.wrong.fmt.txt";

	/**
	 * Row-level data-load keys reuse the required and invalid split from the line-item data import
	 * above, over fewer columns. Two property id keys are added, one for a value that is not an
	 * integer and one for a property id that is not found.
	 */
	public static final String DATALOAD_IMPORT_VALIDATION_MISSING_MEASURE_DATE = "services.dataload.import.validation.measure_date.required.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_INVALID_MEASURE_DATE = "services.dataload.import.validation.measure_date.invalid.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_INVALID_LI_KEY = "services.dataload.import.validation.li_key.invalid.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_MISSING_PERIOD = "services.dataload.import.validation.period.required.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_INVALID_PERIOD = "services.dataload.import.validation.period.invalid.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_MISSING_MEASURE_VAL = "services.dataload.import.validation.measure_val.required.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_BAD_PROPERTY_ID_FORMAT = "services.dataload.import.validation.property_id.not.an.int.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_BAD_PROPERTY_ID_NOT_FOUND = "services.dataload.import.validation.property_id.not.found.fmt.txt";
	
	public static final String DATALOAD_IMPORT_VALIDATION_MISSING_ENTITY = "services.dataload.import.validation.entity.required.fmt.txt";	
	
	/**
	 * A duplicate row and an input in the old file format each have their own key. Only the
	 * duplicate carries fmt.
	 */
	public static final String DATALOAD_IMPORT_VALIDATION_DUPLICATE = "services.dataload.import.validation.duplicate.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_DETECTED_OLD_FORMAT = "services.dataload.import.validation.detected.old.format.txt";
	
	/**
	 * A single key for data loaded from an archive, kept apart from the validation keys above.
	 */
	public static final String DATALOAD_FROM_ARCHIVE = "services.data.load.from.archive.fmt.txt";

	/**
	 * A pair for JSON failures in the event log, one for each direction, deserialising and
	 * serialising. Neither carries fmt.
	 */
	public static final String EVENT_LOG_FAIL_DESERIALIZE_JSON = "services.event.log.fail.deserialize.json.txt";
	public static final String EVENT_LOG_FAIL_SERIALIZE_JSON = "services.event.log.fail.serialize.json.txt";
	
	/**
	 * Project checks: name and as-of date required, then three as-of date keys (required,
	 * not.valid and invalid), followed by process start date, process definition and process
	 * lookup keys.
	 */
	public static final String PROJECT_NAME_REQUIRED = "services.project.name.required.txt";	
	public static final String PROJECT_AS_OF_DATE_REQUIRED = "services.project.as.of.date.required.txt";	
	public static final String PROJECT_AS_OF_DATE_NOT_VALID = "services.project.as.of.date.not.valid.txt";	
	public static final String PROJECT_AS_OF_DATE_INVALID = "services.project.as.of.date.invalid.txt";
	public static final String PROJECT_PROCESS_START_DATE_INVALID = "services.project.process.start.date.invalid.txt";
	public static final String PROJECT_PROCESS_DEF_INVALID = "services.project.process.def.invalid.fmt.txt";
	public static final String PROJECT_PROCESS_NOT_FOUND = "services.project.process.id.not.exist.txt";
	public static final String PROJECT_PROCESS_DEF_AND_PROCESS_DATE_REQUIRED = "services.project.process.def.and.date.required.txt";
	/**
	 * Project delete follows the multiple and single split. The not-found key is separate from
	 * delete failure, so a lookup miss and a failed delete report differently.
	 */
	public static final String PROJECT_DELETE_MULTIPLE_FAIL = "services.project.delete.id.not.exist.multiple.txt";
	public static final String PROJECT_DELETE_FAIL = "services.project.delete.id.not.exist.fmt.txt";
	public static final String PROJECT_NOT_FOUND = "services.project.id.not.exist.fmt.txt";
	/**
	 * Not-up-to-date has a message key with fmt and a remediation key without it. The entity
	 * conflict keys that follow give a details key with fmt and a plain single-entity key.
	 */
	public static final String PROJECT_NOT_UP_TO_DATE = "services.project.not.up.to.date.fmt.txt";
	public static final String PROJECT_NOT_UP_TO_DATE_REMEDIATION = "services.project.not.up.to.date.remediation.txt";
	public static final String PROJECT_ENTITY_CONFLICT_DETAILS = "services.project.entity.conflict.details.fmt.txt";
	public static final String PROJECT_ENTITY_VERSION_CONFLICT = "services.project.one.entity.txt";
	/**
	 * Sheet templates in a project have two version keys: a plain one, and one with fmt for the
	 * duplicate-version case.
	 */
	public static final String PROJECT_ONE_VERSION_OF_SHEET_TEMPLATE = "services.project.sheet.template.one.version.txt";
	public static final String PROJECT_ONE_VERSION_OF_SHEET_TEMPLATE_DUP = "services.project.sheet.template.dup.version.fmt.txt";
	/**
	 * Projects are the area here with a workgroup key for create as well as for update and delete.
	 * Every locked and workgroup value in this run is plain .txt.
	 */
	public static final String PROJECT_NOT_ALLOW_UPDATES_ON_LOCKED ="services.project.not.allow.updates.on.locked.txt";
	public static final String PROJECT_NOT_ALLOW_UPDATES_WORKGROUP_MEMBERSHIP ="services.project.not.allow.updates.workgroup.membership.txt";
	public static final String PROJECT_NOT_ALLOW_CREATE_WORKGROUP_MEMBERSHIP ="services.project.not.allow.create.workgroup.membership.txt";
	public static final String PROJECT_NOT_ALLOW_DELETE_ON_LOCKED = "services.project.not.allow.delete.on.locked.txt";
	public static final String PROJECT_NOT_ALLOW_DELETE_WORKGROUP_MEMBERSHIP = "services.project.not.allow.delete.workgroup.membership.txt";
	/**
	 * A duplicate name and scenarios that cannot be refreshed carry fmt. The three dimension rules
	 * after them (entity required, time required, one account) do not.
	 */
	public static final String PROJECT_DUPLICATE_NAME = "services.project.duplicate.name.fmt.txt";
	public static final String PROJECT_SCENARIOS_CANNOT_BE_REFRESHED = "services.project.scenarios.cannot.be.refreshed.fmt.txt";
	public static final String PROJECT_DIM_ENTITY_REQ = "services.project.dim.entity.req.txt";
	public static final String PROJECT_DIM_TIME_REQ = "services.project.dim.time.req.txt";
	public static final String PROJECT_DIM_ONE_ACCOUNT = "services.project.dim.one.account.txt";
	/**
	 * Project property keys cover lookup, delete, permission, refusing to delete one in use, three
	 * validation rules (uniqueness, name and namespace), a missing key name, and create and update
	 * failures. The shared remediation key at the end is not named after any one of them.
	 */
	public static final String PROJECT_PROPERTY_ID_NOT_FOUND = "services.project.properties.not.found.fmt.txt";
	public static final String PROJECT_PROPERTY_DELETE_FAIL = "services.project.properties.delete.id.not.exist.fmt.txt";
	public static final String PROJECT_PROPERTY_NO_PERMISSION = "services.project.properties.no.permission.fmt.txt";
	public static final String PROJECT_PROPERTY_DELETE_NOT_ALLOWED_IN_USE = "services.project.properties.delete.fail.in.use.fmt.txt";
	public static final String PROJECT_PROPERTY_VALIDATION_UNIQUNESS_FAIL = "services.project.properties.validation.uniqueness.fmt.txt";
	public static final String PROJECT_PROPERTY_VALIDATION_NAME_REQUIRED = "services.project.properties.validation.name.required.fmt.txt";
	public static final String PROJECT_PROPERTY_VALIDATION_NAMESPACE_REQUIRED = "services.project.properties.validation.namespace.required.fmt.txt";
	public static final String PROJECT_PROPERTY_VALIDATION_KEYNAME_REQUIRED = "services.project.properties.missing.key.name.txt";
	public static final String PROJECT_PROPERTY_UPDATE_FAILED = "services.project.properties.update.failed.txt";
	public static final String PROJECT_PROPERTY_CREATE_FAILED = "services.project.properties.create.failed.txt";
	public static final String PROJECT_PROPERTY_VALIDATION_REMEDIATION = "services.project.properties.validation.remediation.txt";
	
	/**
	 * Task update keys pair a failure with a remediation for four cases: no valid transition, user
	 * role not allowed, task not active and updating a task group. Unlike most remediation keys
	 * elsewhere in this interface, these remediation values carry fmt.
	 */
	public static final String TASKS_NO_VALID_TRANSITIONS = "services.tasks.update.evaluation.failure.fmt.txt";
	public static final String TASKS_NO_VALID_TRANSITIONS_REMEDIATION = "services.tasks.update.evaluation.failure.remediation.fmt.txt";
	public static final String TASKS_USER_NOT_ALLOWED = "services.tasks.update.user.role.failure.fmt.txt";
	/**
	 * The view-changes variants sit beside the update ones for the user-role and not-active cases,
	 * so the same refusal can be looked up for viewing rather than updating.
	 */
	public static final String TASKS_USER_NOT_ALLOWED_VIEW_CHANGES = "services.tasks.view.changes.user.role.failure.fmt.txt";
	public static final String TASKS_USER_NOT_ALLOWED_REMEDIATION = "services.tasks.update.user.role.failure.remediation.fmt.txt";
	public static final String TASKS_USER_NOT_ALLOWED_ACTION = "services.tasks.update.user.role.action.failure.fmt.txt";
	/**
	 * Script-related task keys distinguish no script run, a script still running, a running script
	 * blocking an iteration, and success and error outcomes. All five carry fmt.
	 */
	public static final String TASKS_USER_NO_SCRIPT_RUN = "services.tasks.no.action.failure.fmt.txt";
	public static final String TASKS_USER_SCRIPT_RUNNNING = "services.tasks.script.running.failure.fmt.txt";
	public static final String TASKS_NO_ITERATION_SCRIPT_RUNNING = "services.tasks.script.running.iteration.failure.fmt.txt";
	public static final String TASKS_SCRIPT_SUCCESS = "services.tasks.script.success.fmt.txt";
	public static final String TASKS_SCRIPT_ERROR = "services.tasks.script.error.fmt.txt";
	public static final String TASKS_TASK_NOT_ACTIVE = "services.tasks.update.task.not.active.failure.fmt.txt";
	public static final String TASKS_TASK_NOT_ACTIVE_VIEW_CHANGES = "services.tasks.view.changes.not.active.failure.fmt.txt";
	public static final String TASKS_TASK_NOT_ACTIVE_REMEDIATION = "services.tasks.update.task.not.active.failure.remediation.fmt.txt";
	/**
	 * Input checks on a task request: an invalid datakey, an invalid datakey component, an invalid
	 * action key, an invalid node id, and a node that is not a task group.
	 */
	public static final String TASKS_UPDATE_FAILED_INVALID_DATAKEY = "services.tasks.invalid.datakey.fmt.txt";
	public static final String TASKS_INVALID_DATAKEY_COMPONENT = "services.tasks.invalid.datakey.component.fmt.txt";
	public static final String TASKS_INVALID_ACTION_KEY = "services.tasks.invalid.actionkey.fmt.txt";
	public static final String TASKS_INVALID_NODE_ID = "services.tasks.invalid.node.id.fmt.txt";
	public static final String TASKS_NOT_TASK_GROUP = "services.tasks.not.task.group.fmt.txt";
	public static final String TASKS_CANNOT_UPDATE_TASK_GROUP = "services.tasks.cannot.update.task.group.fmt.txt";
	public static final String TASKS_CANNOT_UPDATE_TASK_GROUP_REMEDIATION = "services.tasks.cannot.update.task.group.remediation.fmt.txt";
	
	/**
	 * Report configuration keys mix the rest and services prefixes. The category and taxonomy
	 * duplicate keys in this run sit under rest without a report segment.
	 */
	public static final String REPORT_CONFIG_NOT_FOUND = "rest.report.configuration.not.found.txt";
	public static final String REPORT_CONFIG_CATEGORY_NOT_FOUND="rest.report.configuration.category.not.found.txt";
	public static final String REPORT_CONFIG_TEMPLATE_CORRUPT = "services.report.template.corrupt.fmt.txt";  
	public static final String CATEGORY_DUPLICATE = "rest.category.duplicate.fmt.txt";  
	public static final String TAXONOMY_DUPLICATE = "rest.taxonomy.duplicate.fmt.txt" ;
	public static final String REPORT_CONFIG_NOT_FOUND_REMEDIATION = "rest.report.configuration.not.found.remediation.txt";
	public static final String REPORT_CONFIG_ATTACH_DESC = "services.report.config.attach.desc.fmt.txt";
	public static final String REPORT_CONFIG_TEMPLATE_NOT_FOUND = "rest.report.configuration.template.not.found.fmt.txt";
	public static final String CATEGORY_DEFAULT = "services.category.default.txt";
	/**
	 * Three report formula keys: a bad reference, a bad formula, and a bad formula in its
	 * plus-delimited form. Each carries fmt.
	 */
	public static final String REPORT_INVALID_REFERENCE = "services.report.invalid.reference.fmt.txt";
	public static final String REPORT_INVALID_FORMULA = "services.report.invalid.formula.fmt.txt";
	public static final String REPORT_INVALID_FORMULA_PLUS_DELIMITED = "services.report.invalid.formula.plus.delimited.fmt.txt";
	/**
	 * A report that cannot be exported carries fmt; the single-export rule after it does not.
	 * Duplicate names, modify failure and delete failure follow.
	 */
	public static final String REPORT_NOT_EXPORTABLE = "services.report.not.exportable.fmt.txt";
	public static final String EXPORT_TO_RDM_WITH_ONE_ONLY = "services.report.export.rdm.one.only.txt";
	public static final String REPORT_CONFIG_DUPLICATE_NAME = "services.report.configuration.duplicate.fmt.txt";
	public static final String REPORT_CONFIG_MODIFY_FAILURE = "services.report.modify.failure.txt";
	public static final String REPORT_CONFIG_DELETE_FAILURE = "services.report.delete.failure.txt";
	/**
	 * Report configuration refusals are split by project state. Locked projects block publish,
	 * delete and modify with plain .txt values, while running projects block delete and modify
	 * with fmt values.
	 */
	public static final String REPORT_CONFIG_CANNOT_PUBLISH_IN_LOCKED_PROJECT = "services.report.cannot.publish.locked.project.txt";
	public static final String REPORT_CONFIG_CANNOT_DELETE_IN_LOCKED_PROJECT = "services.report.cannot.delete.locked.project.txt";
	public static final String REPORT_CONFIG_CANNOT_MODIFIED_IN_LOCKED_PROJECT = "services.report.cannot.modify.locked.project.txt";
	public static final String REPORT_CONFIG_CANNOT_DELETE_RUNNING_PROJECT =  "services.report.cannot.delete.running.project.fmt.txt";
	public static final String REPORT_CONFIG_CANNOT_MODIFY_RUNNING_PROJECT = "services.report.cannot.modify.running.project.fmt.txt";
	/**
	 * Access refusals for a single likey or datakey, both with fmt.
	 */
	public static final String REPORT_CANNOT_ACCESS_LIKEY = "services.report.cannot.access.likey.fmt.txt";
	public static final String REPORT_CANNOT_ACCESS_DATAKEY = "services.report.cannot.access.datakey.fmt.txt";
	
	/**
	 * Drilldown keys cover no definition, no output and output with errors; only the errors key
	 * carries fmt. A time-period error key closes the report group.
	 */
	public static final String REPORT_DRILLDOWN_NOT_DEFINED = "services.report.drilldown.not.defined.txt";
	public static final String REPORT_DRILLDOWN_NO_OUTPUT = "services.report.drilldown.no.output.txt";
	public static final String REPORT_DRILLDOWN_OUTPUT_ERRORS = "services.report.drilldown.output.errors.fmt.txt";
	public static final String REPORT_TIME_PERIOD_ERROR = "services.report.tp.error.fmt.txt";
	
	/**
	 * Sheet lookups have three not-found keys: sheet data, a sheet, and a sheet by name. The first
	 * two sit under services.message and the third under services.sheet.
	 */
	public static final String USER_PREF_PATCH_FAIL = "rest.message.user.pref.patch.fail.txt";
	public static final String SHEET_DATA_NOT_FOUND = "services.message.sheet.data.not.found.fmt.txt";
	public static final String SHEET_NOT_FOUND = "services.message.sheet.not.found.fmt.txt";
	public static final String SHEET_WITH_NAME_NOT_FOUND = "services.sheet.with.name.not.found.fmt.txt";
	public static final String SHEET_HIERARCHY_TOO_LARGE = "services.sheet.hierarchy.too.large.fmt.txt";
	/**
	 * Two category-required keys exist for sheet templates, one with fmt here and one without a
	 * few lines down. Whichever constant a caller passes decides which entry is looked up.
	 */
	public static final String SHEET_TEMPLATE_REQ_CATEGORY = "services.sheet.template.fail.require.category.fmt.txt";
	public static final String SHEET_TEMPLATE_TOO_MANY_ACCOUNTS = "services.sheet.template.fail.duplicate.account.hierarchy.fmt.txt";
	public static final String SHEET_TEMPLATE_REQ_NAME = "services.sheet.template.fail.require.name.txt";
	public static final String SHEET_TEMPLATE_REQ_CAT = "services.sheet.template.fail.require.category.txt";
	public static final String SHEET_TEMPLATE_NO_MOD_PACKAGE = "services.sheet.template.fail.no_mod.package.txt";
	/**
	 * Sheet template existence keys: a version already exists, the template already exists, and
	 * not found, all with fmt.
	 */
	public static final String SHEET_TEMPLATE_VERSION_EXISTS  = "services.sheet.template.version.already.exists.fmt.txt";
	public static final String SHEET_TEMPLATE_EXISTS = "services.sheet.template.already.exists.fmt.txt";
	public static final String SHEET_TEMPLATE_NOT_FOUND = "services.sheet.template.not.found.fmt.txt";
	/**
	 * Structural template rules: the same hierarchy used more than once, an invalid order, invalid
	 * levels and an invalid hidden time setting. A second multiple-same-hierarchy key with a
	 * different value follows later in the run.
	 */
	public static final String SHEET_TEMPLATE_SAME_HIER_MULTIPLE = "services.sheet.template.fail.duplicate.hierarchy.fmt.txt";
	public static final String SHEET_TEMPLATE_INVALID_ORDER = "services.sheet.template.fail.invalid.order.fmt.txt";
	public static final String SHEET_TEMPLATE_INVALID_LEVELS = "services.sheet.template.fail.invalid.levels.txt";
	public static final String SHEET_TEMPLATE_INVALID_HIDDEN_TIME = "services.sheet.template.fail.invalid.hidden.time.txt";
	public static final String SHEET_TEMPLATE_MULTIPLE_SAME_HIER = "services.sheet.template.fail.multiple.same.hier.fmt.txt";
	/**
	 * Sheet save failures: no datakey given, no time likey, a generic failure, a missing required
	 * comment, no permission to write data or history, and a bad datakey.
	 */
	public static final String SHEET_DATA_SAVE_NO_DATAKEY = "services.sheet.datakey.not.provided.txt";
	public static final String SHEET_DATA_SAVE_NO_TIME_KEY = "services.sheet.time.likey.not.found.fmt.txt";
	public static final String SHEET_DATA_SAVE_FAILURE = "services.sheet.save.failure.txt";
	public static final String SHEET_DATA_SAVE_NO_REQUIRED_COMMENT = "services.sheet.no.required.comment.fmt.txt";
	public static final String SHEET_DATA_SAVE_NO_WRITE_DATA = "services.sheet.no.write.data.fmt.txt";
	public static final String SHEET_DATA_SAVE_NO_WRITE_HISTORY = "services.sheet.no.write.history.fmt.txt";
	public static final String SHEET_DATA_SAVE_BAD_DATAKEY = "services.sheet.bad.datakey.fmt.txt";
	/**
	 * Rename conflicts and version-update refusals are plain. The locked-project refusals split
	 * into update and delete and carry fmt.
	 */
	public static final String SHEET_TEMPLATE_RENAME_CONFLICT = "services.sheet.template.rename.already.exists.txt";
	public static final String SHEET_TEMPLATE_NOT_ALLOW_VERSION_UPDATES = "services.sheet.template.not.allow.version.updates.txt";
	public static final String SHEET_TEMPLATE_NOT_ALLOW_UPDATES_ON_LOCKED = "services.sheet.template.not.allow.updates.on.locked.fmt.txt";
	public static final String SHEET_TEMPLATE_NOT_ALLOW_DELETE_ON_LOCKED = "services.sheet.template.not.allow.delete.on.locked.fmt.txt";	
	/**
	 * The period-limit key carries fmt. It is declared between the locked and workgroup refusals.
	 */
	public static final String SHEET_TEMPLATE_MAX_PERIODS = "services.sheet.template.max.periods.exceeded.fmt.txt";
	public static final String SHEET_TEMPLATE_NOT_ALLOW_UPDATES_WORKGROUP_MEMBERSHIP = "services.sheet.template.not.allow.updates.workgroup.membership.txt";
	public static final String SHEET_TEMPLATE_NOT_ALLOW_DELETE_WORKGROUP_MEMBERSHIP = "services.sheet.template.not.allow.delete.workgroup.membership.txt";
	public static final String SHEET_TEMPLATE_DELETE_MULTIPLE_FAIL = "services.sheet.template.delete.id.not.exist.multiple.txt";
	public static final String SHEET_TEMPLATE_DELETE_FAIL = "services.sheet.template.delete.id.not.exist.fmt.txt";
	public static final String SHEET_TEMPLATE_BAD_REFINE = "services.sheet.template.bad.refine.fmt.txt";
	/**
	 * Visibility keys cover a sheet with no visibility: no axis, unbalanced start nodes, filters,
	 * no scenarios, no time nodes, no valid crossings and no valid crossings under a filter. A
	 * crossing-too-large key follows.
	 */
	public static final String SHEET_NO_VISIBILITY_AXIS = "services.sheet.no.visibility.axis.fmt.txt";
	public static final String SHEET_NO_VISIBILITY_UNBALANCED_START = "services.sheet.no.visibility.axis.unbalanced.start.nodes.fmt.txt";
	public static final String SHEET_NO_VISIBILITY_FILTERS = "services.sheet.no.visibility.filters.nodes.txt";
	public static final String SHEET_NO_VISIBILITY_NO_SCENARIOS = "services.sheet.no.visibility.no.scenarios.nodes.txt";
	public static final String SHEET_NO_VISIBILITY_TIME ="services.sheet.no.visibility.no.time.nodes.txt";
	public static final String SHEET_NO_VISIBILITY_CROSSING ="services.sheet.no.valid.crossings.txt";
	public static final String SHEET_NO_VISIBILITY_CROSSING_FILTER ="services.sheet.no.valid.crossings.filter.fmt.txt";
	public static final String SHEET_CROSSING_TOO_LARGE = "services.sheet.crossing.too.large.fmt.txt";

	/**
	 * Scenario import keys come in message and remediation pairs for an invalid period, missing
	 * horizons, missing perts and a bad update request. The relative-horizons key has no
	 * remediation partner.
	 */
	public static final String SCENARIO_NOT_FOUND = "services.scenario.not.found.fmt.txt";
	public static final String SCENARIO_COMMENT_FORMULA_BAD_OBJECT_INSTANCE = "rest.message.scenario.comment.object.instance.not.exist.fmt.txt";
	public static final String SCENARIO_IMPORT_VALIDATION_INVALID_PERIOD = "rest.scenario.import.invalid.period.txt";
	public static final String SCENARIO_IMPORT_VALIDATION_RELATIVE_HORIZONS = "rest.scenario.import.relative.intervals.txt";
	public static final String SCENARIO_IMPORT_VALIDATION_INVALID_PERIOD_REMEDIATION = "rest.scenario.import.invalid.period.remediation.txt";
	public static final String SCENARIO_IMPORT_VALIDATION_MISSING_HORIZONS = "rest.scenario.import.multiple.horizons.txt";
	public static final String SCENARIO_IMPORT_VALIDATION_MISSING_HORIZONS_REMEDIATION = "rest.scenario.import.multiple.horizons.remediation.txt";
	public static final String SCENARIO_IMPORT_VALIDATION_MISSING_PERTS = "services.scenario.import.missing.perts.fmt.txt";
	/**
	 * A change type the import does not accept has a plain key of its own.
	 */
	public static final String SCENARIO_IMPORT_INVALID_CHANGE_TYPE = "services.scenario.import.invalid.change.txt";
	
	public static final String SCENARIO_IMPORT_VALIDATION_MISSING_PERTS_REMEDIATION = "services.scenario.import.missing.perts.remediation.txt";
	public static final String SCENARIO_IMPORT_VALIDATION_INVALID_SCENARIO = "rest.scenario.import.invalid.import.txt";
	/**
	 * Missing period type and missing dates are separate keys. The period remediation key here has
	 * a different value from the invalid-period remediation above.
	 */
	public static final String SCENARIO_IMPORT_MISSING_PERIOD_TYPE = "services.scenario.import.missing.period.type.txt";
	public static final String SCENARIO_IMPORT_MISSING_PERIOD_REMEDIATION = "services.scenario.import.invalid.period.remediation.txt";
	public static final String SCENARIO_IMPORT_MISSING_DATES = "services.scenario.import.missing.dates.txt";
	public static final String SCENARIO_INVALID_PERIOD = "services.scenario.invalid.periodType.fmt.txt";
	public static final String SCENARIO_IMPORT_BAD_UPDATE_REQUEST = "rest.scenario.import.update.request.txt";
	public static final String SCENARIO_IMPORT_BAD_UPDATE_REMEDIATION = "rest.scenario.import.update.request.remediation.fmt.txt";
	/**
	 * Deleting a scenario still used by an mgrun has its own fmt key. The variable-history
	 * conflict pair that follows has a fmt message and a plain remediation.
	 */
	public static final String SCENARIO_DELETE_FAILED_SCENARIO_USED_BY_MGRUN = "services.scenario.delete.failed.used.by.model.group.run.fmt.txt";
	public static final String VARIABLE_HISTORY_CONFLICT = "services.variable.history.conflict.fmt.txt";
	public static final String VARIABLE_HISTORY_CONFLICT_REMEDIATION = "services.variable.history.conflict.remediation.txt";
	/**
	 * Project-level scenario refusals: a locked project, import over the same version and a
	 * scenario already in the project.
	 */
	public static final String SCENARIO_CANNOT_MODIFY_IN_LOCKED_PROJECT = "services.scenario.cannot.modify.locked.project.txt";
	public static final String SCENARIO_CANNOT_IMPORT_OVER_SAME_VERSION = "services.scenario.cannot.import.over.same.version.fmt.txt";
	public static final String SCENARIO_ALREADY_EXISTS_IN_PROJECT = "services.scenario.already.exists.in.project.fmt.txt";
	/**
	 * Sheet history failure sits under rest.message. The attachment keys after it mix lookups, a
	 * delete key whose value lives under services.attachment despite its COMMENT name, create
	 * refusals whose values say not.active, and a missing node.
	 */
	public static final String SHEET_HISTORY_FAILED = "rest.message.sheet.history.failed.fmt.txt";
	public static final String ATTACHMENT_NOT_FOUND = "services.attachment.not.found.fmt.txt";
	public static final String COMMENT_DELETE_FAIL = "services.attachment.delete.id.not.exist.fmt.txt";
	public static final String COMMENT_CREATE_FAIL = "services.comment.create.not.active.fmt.txt";
	public static final String ATTACHMENT_CREATE_FAIL = "services.attachment.create.not.active.fmt.txt";
	public static final String ATTACHMENT_CREATE_FAIL_NO_NODE = "services.attachment.create.node.not.found.fmt.txt";
	/**
	 * Workbook import keys: a missing variable, an unknown sheet name, a mismatched project, a
	 * missing hierarchy and a bad formula.
	 */
	public static final String VAR_MISSING = "services.excel.var.missing.fmt.txt";
	public static final String SHEET_MISSING = "services.excel.unknown.sheet.name.fmt.txt";
	public static final String MISMATCHED_PROJECT = "services.excel.mismatched.project.txt";
	public static final String EXCEL_IMPORT_MISSING_HIERARCHY = "services.excel.import.missing.hierarchy.txt";
	public static final String EXCEL_IMPORT_BAD_FORMULA = "services.excel.import.bad.formula.fmt.txt";
	
	/**
	 * These two model-level keys have model-group counterparts further down,
	 * MODELGROUP_RUNNING_NO_FUTURE_DATA and MODELGROUP_RUNNING_NO_HISTORICAL_DATA, with different
	 * values. Model runs and model-group runs can therefore report the same gap through separate
	 * entries.
	 */
	public static final String MODEL_RUNNING_NO_FUTURE_DATA = "services.model.running.no.future.data.fmt.txt";
	public static final String MODEL_RUNNING_NO_HISTORICAL_DATA = "services.model.running.no.history.data.fmt.txt";
	
	/**
	 * Process-definition validation starts with a generic failure and value checks: a required
	 * value, a required sheet, a duplicated value, multiple starts, a bad value, invalid JSON, an
	 * unknown task or task parameter, an invalid parameter value and a numeric-values rule.
	 */
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION = "services.processdef.validation.generic.txt";	
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_REQUIRED = "services.processdef.validation.value.required.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_SHEET_REQUIRED =  "services.processdef.validation.sheet.required.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_DUPLICATED = "services.processdef.validation.value.duplicated.fmt.txt";
	
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_MULTIPLE_START = "services.processdef.validation.multiple.start.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_BAD_VALUE = "services.processdef.validation.bad.value.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_JSON = "services.processdef.validation.invalid.json.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_UNKNOWN_TASK = "services.processdef.validation.unknown.task.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_UNKNOWN_TASKPARM = "services.processdef.validation.unknown.taskparm.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_PARM_VALUE = "services.processdef.validation.invalid.parm.value.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NUMERIC_VALUES = "services.processdef.validation.numeric.values.txt";
	
	/**
	 * Checks on the access part of a definition: unknown property, missing values, no name with
	 * project, invalid value and invalid JSON. The notification-rule block below repeats the
	 * unknown-property, invalid-value and invalid-JSON pattern under its own values.
	 */
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ACCESS_UNKNOWN_PARM = "services.processdef.validation.access.unknown.property.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ACCESS_MISSING_VALUES = "services.processdef.validation.access.missing.values.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ACCESS_NO_NAME_WITH_PROJECT ="services.processdef.validation.access.no.name.with.project.fmt.txt";

	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ACCESS_INVALID_VALUE = "services.processdef.validation.access.invalid.value.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ACCESS_INVALID_JSON = "services.processdef.validation.access.invalid.json.fmt.txt";
	
	/**
	 * Rule-level keys cover a missing or invalid rule, no event type, no rule type, and no
	 * template or message. The field named for a duration has a value ending no.rule.type, and
	 * that value is what a lookup receives.
	 */
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NOTIFICATION_RULE_MISSING_INVALID = "services.processdef.validation.notification.rule.missing.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NOTIFICATION_RULE_NO_EVENT_TYPE = "services.processdef.validation.notification.rule.no.event.type.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NOTIFICATION_RULE_NO_DURATION = "services.processdef.validation.notification.rule.no.rule.type.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NOTIFICATION_RULE_NO_TEMPLATE_OR_MSG = "services.processdef.validation.notification.rule.no.template.or.message.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NOTIFICATION_RULE_UNKNOWN_PARM = "services.processdef.validation.notification.rule.unknown.property.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NOTIFICATION_RULE_INVALID_VALUE = "services.processdef.validation.notification.rule.invalid.value.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NOTIFICATION_RULE_INVALID_JSON = "services.processdef.validation.notification.rule.invalid.json.fmt.txt";
	
	/**
	 * The no-start and no-end keys here apply to the whole definition. The later keys whose values
	 * carry a group segment apply within a group, so the caller picks by scope.
	 */
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_DATA_KEY = "services.processdef.validation.invalid.data.key.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_VALUE = "services.processdef.validation.invalid.value.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_START = "services.processdef.validation.no.start.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_END = "services.processdef.validation.no.end.fmt.txt";
	
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_STANDARD_ACTION = "services.processdef.validation.standard.action.fmt.txt";
	
	/**
	 * Transition checks: an invalid id, circular transitions, a transition leaving an end node,
	 * nodes lacking a from or to transition, inconsistent expressions, ambiguous matches, sync
	 * rules and duplicates.
	 */
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_INVALID_ID = "services.processdef.validation.trans.invalid.id.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_CIRCULAR_TRANS = "services.processdef.validation.circular.trans.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_FROM_END = "services.processdef.validation.trans.from.end.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_TRANS_FROM = "services.processdef.validation.no.trans.from.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_TRANS_TO = "services.processdef.validation.no.trans.to.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_EXPR_INCONSISTENT = "services.processdef.validation.expr.inconsistent.fmt.txt";
	/**
	 * The WARN-named key in the process-definition block. Its value is shaped like the FAIL keys
	 * around it, so any difference in severity comes from how callers use it, not from the key.
	 */
	public static final String PROCESS_DEF_CREATE_WARN_INVALID_CONTROL_ENTRY = "services.processdef.validation.invalid.control.entry.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_AMBIGUOUS_MATCHES = "services.processdef.validation.ambiguous.matches.fmt.txt";
	/**
	 * Two sync rules, multiple syncs and exactly one sync, are separate keys. A validator counting
	 * syncs must pick the key by whether the count is too high or breaks the single-sync rule.
	 */
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_MULTIPLE_SYNCS = "services.processdef.validation.trans.multiple.syncs.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ONE_SYNC = "services.processdef.validation.trans.one.sync.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_DUPLICATE_TRANS = "services.processdef.validation.trans.duplicate.fmt.txt";
	
	/**
	 * Script checks: a required script, on-success and on-error settings, and a missing script or
	 * script version. Group checks follow: invalid parent, invalid due days, a group used in a
	 * transition, and a group with no start or end node or with several of either.
	 */
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_SAS_SCRIPT_REQ = "services.processdef.validation.sas.script.reg.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ON_SUCCESS = "services.processdef.validation.on.success.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ON_ERROR = "services.processdef.validation.on.error.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_SCRIPT_NOT_FOUND = "services.processdef.validation.script.not.found.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_SCRIPT_VERSION_NOT_FOUND = "services.processdef.validation.script.version.not.found.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_PARENT = "services.processdef.validation.invalid.parent.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_DUE_DAYS = "services.processdef.validation.invalid.due.days.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_GROUP_IN_TRANSITION = "services.processdef.validation.group.in.parent.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_START_NODE = "services.processdef.validation.group.no.start.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_MULTIPLE_START_NODES = "services.processdef.validation.group.multiple.starts.fmt.txt";	
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_END_NODE = "services.processdef.validation.group.no.end.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_MULTIPLE_END_NODES = "services.processdef.validation.group.multiple.ends.fmt.txt";
		
	/**
	 * In-use refusals for delete and update carry fmt. The concurrent-update conflict is plain.
	 */
	public static final String PROCESS_DEF_DELETE_DEF_IN_USE = "services.processdef.delete.in.use.fmt.txt";
	public static final String PROCESS_DEF_UPDATE_DEF_IN_USE = "services.processdef.update.in.use.fmt.txt";
	public static final String PROCESS_DEF_CREATE_CONFLICT = "services.processdef.update.concurrent.txt";
	
	/**
	 * The audit-changes CSV keys are labels, not errors. They cover column headers, three
	 * change-type values, project columns, a datakey, six change counts and a worksheet details
	 * header. Declaration order has no meaning at runtime; any column order is set by the code
	 * that writes the file.
	 */
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_SOURCE = "services.processdef.audit.changes.csv.header.source.worksheet.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_VALUE = "services.processdef.audit.changes.csv.header.value.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_USER = "services.processdef.audit.changes.csv.header.user.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_DATE = "services.processdef.audit.changes.csv.header.date.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_CHANGE_TYPE = "services.processdef.audit.changes.csv.header.change.type.txt"	;
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_CHANGE_TYPE_COMMENT = "services.processdef.audit.changes.csv.header.change.type.comment.txt"	;
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_CHANGE_TYPE_NUMERIC = "services.processdef.audit.changes.csv.header.change.type.numeric.txt";	
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_CHANGE_TYPE_FORMULA = "services.processdef.audit.changes.csv.header.change.type.formula.txt";	
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_PROJECT_NAME = "services.processdef.audit.changes.csv.header.project.name.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_PROJECT_ITERATION = "services.processdef.audit.changes.csv.header.project.iteration.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_AUDIT_TIMESTAMP = "services.processdef.audit.changes.csv.header.audit.timestamp.txt"	;
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_PROJECT_ID = "services.processdef.audit.changes.csv.header.project.id.txt"	;	
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_DATAKEY = "services.processdef.audit.changes.csv.header.datakey.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_TOTAL_COUNT = "services.processdef.audit.changes.csv.header.total.changes.count.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_WORKSHEET_COUNT = "services.processdef.audit.changes.csv.header.dataload.worksheet.changes.count.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_GLOBAL_COUNT = "services.processdef.audit.changes.csv.header.dataload.global.changes.count.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_PROJECT_COUNT = "services.processdef.audit.changes.csv.header.dataload.project.changes.count.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_MG_LOAD_COUNT  = "services.processdef.audit.changes.csv.header.model.group.execution.load.changes.count.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_ARCHIVE_LOAD_COUNT = "services.processdef.audit.changes.csv.header.archive.import.dataload.changes.count.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_WORKSHEET_DETAILS = "services.processdef.audit.changes.csv.header.worksheet.changes.detail.txt";
	/**
	 * Name and description for the audit attachment, followed by an audit failure key with fmt.
	 */
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_ATT_NAME = "services.processdef.audit.changes.attachment.name.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_ATT_DESC = "services.processdef.audit.changes.attachment.desc.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_AUDIT_FAIL = "services.processdef.audit.changes.audit.fail.fmt.txt";
	
	/**
	 * Role-based security remediation sits under rest, separate from the admin-requirement keys.
	 */
	public static final String ROLE_BASED_SECURITY_FAILURE_REMEDIATION ="rest.role.based.security.failure.remediation.txt";
	public static final String SECURITY_THIS_ACTION_REQUIRES_ADMIN = "services.this.action.requires.admin.privileges.txt";
	/**
	 * Task-started notification keys are a subject and two body variants, one whose value adds
	 * with.description. All three carry fmt.
	 */
	public static final String NOTIFICATION_EMAIL_SUBJECT_START = "services.process.task.started.subject.fmt.txt";
	public static final String NOTIFICATION_EMAIL_BODY = "services.process.task.started.body.fmt.txt";
	public static final String NOTIFICATION_EMAIL_BODY_DESC = "services.process.task.started.body.with.description.fmt.txt";
	/**
	 * Notification lifecycle keys: not found, delete failed, and refusals to delete or modify a
	 * sent notification or to send an invalid one. Attachment delete failure and a missing
	 * template with a remediation partner follow.
	 */
	public static final String NOTIFICATION_NOT_FOUND = "services.notification.not.found.fmt.txt";
	public static final String NOTIFICATION_DELETE_FAIL = "services.notification.delete.failed.fmt.txt";
	public static final String NOTIFICATION_CANNOT_DELETE_SENT = "services.notification.cannot.delete.sent.txt";
	public static final String NOTIFICATION_CANNOT_SEND_INVALID = "services.notification.cannot.send.invalid.txt";
	public static final String NOTIFICATION_CANNOT_MODIFY_SENT = "services.notification.cannot.modify.sent.txt";
	public static final String NOTIFICATION_ATTACHMENT_DELETE_FAIL = "services.notification.attachment.delete.failed.fmt.txt";
	public static final String NOTIFICATION_TEMPLATE_NOT_FOUND = "services.notification.template.not.found.fmt.txt";
	public static final String NOTIFICATION_TEMPLATE_NOT_FOUND_REMEDIATION = "services.notification.template.not.found.remediation.txt";
	/**
	 * Checks before sending: no subject, no from address with a remediation partner, send failure,
	 * no to address, an unknown group, no valid to address, a null message, something that cannot
	 * be resolved, and an invalid email address.
	 */
	public static final String NOTIFICATION_NO_SUBJECT = "services.notification.no.subject.txt";
	public static final String NOTIFICATION_NO_FROM_ADDRESS = "services.notification.no.from.address.txt";
	public static final String NOTIFICATION_NO_FROM_ADDRESS_REMEDIATION = "services.notification.no.from.address.remediation.txt";
	public static final String NOTIFICATION_SEND_FAILED = "services.notification.send.failed.fmt.txt";
	public static final String NOTIFICATION_NO_TO_ADDRESS = "services.notification.no.to.address.txt";
	public static final String NOTIFICATION_NO_SUCH_GROUP = "services.notification.no.such.group.fmt.txt";
	public static final String NOTIFICATION_NO_VALID_TO_ADDRESS = "services.notification.no.valid.to.address.txt";
	public static final String NOTIFICATION_NULL_MESSAGE = "services.notification.null.message.txt";
	public static final String NOTIFICATION_CANNOT_RESOLVE = "services.notification.cannot.resolve.fmt.txt";
	public static final String NOTIFICATION_INVALID_EMAIL_ADDRESS = "services.notification.invalid.email.address.fmt.txt";
	
	/**
	 * These two are labels, not errors: text keys for the time and entity dimension names.
	 */
	public static final String TIME_DIMENSION_NAME = "services.dimension.time.txt";
	public static final String ENTITY_DIMENSION_NAME = "services.dimension.entity.txt";
	
	/**
	 * Model import keys: no model folders found, an unsupported model form, an unsupported
	 * variable calculation type, and two misc keys for an application setting and multiple cps
	 * logins.
	 */
	public static final String NO_MODELS_FOLDERS_FOUND = "services.model.no.model.folders.found.fmt.txt";
	public static final String IMPORTING_UNSUPPORTED_MODEL_FORM = "services.model.importing.unsupported.model.form.fmt.txt";
	public static final String FAILED_TO_GET_APPLICATION_SETTING = "services.misc.failed.to.get.application.setting.fmt.txt";
	public static final String FAILED_TO_GET_CPS_LOGIN_MULTIPLE_PROVIDED = "services.misc.failed.to.get.cps.login.multiple.logins.provided.fmt.txt";
	
	public static final String IMPORTING_UNSUPPORTED_VARIABLE_CALCULATION_TYPE = "services.model.importing.unsupported.variable.calculation.type.fmt.txt";
	
	/**
	 * Model lookup and lifecycle keys: no model with a given key, deletion refused while a model
	 * group uses it, registration and unregistration not available, an invalid import location,
	 * and replacing a model the user cannot access.
	 */
	public static final String MODEL_WITH_KEY_DOES_NOT_EXIST = "services.model.model.with.key.does.not.exist.fmt.txt";
	public static final String MODEL_DELETE_FAILED_MODEL_USED_BY_MG = "services.model.delete.failed.model.used.by.mg.fmt.txt";
	public static final String MODEL_REG_NOT_SUPPORTED_WHEN_MRM_NOT_INSTALLED = "services.model.reg.not.available.mrm.not.there.fmt.txt";
	public static final String MODEL_UNREG_NOT_SUPPORTED_WHEN_MRM_NOT_INSTALLED = "services.model.unreg.not.available.mrm.not.there.fmt.txt";
	
	public static final String MODEL_IMPORT_INVALID_LOCATION = "services.modelimport.invalid.location.given.fmt.txt";	
	public static final String MODEL_CANNOT_IMPORT_OVER_MODEL_YOU_HAVE_NO_ACCESS_TO = "services.model.cannot.replace.model.you.have.no.access.to.fmt.txt";

	public static final String FAILED_TO_REGISTER_MODEL_IN_MRM = "services.model.mrm.registration.failure.fmt.txt";
	
	/**
	 * Its value sits under services.report, beside the report keys, although it is declared among
	 * the model keys.
	 */
	public static final String MAX_EXCEL_CELL_LENGTH_EXCEEDED = "services.report.getExcel.value.too.long.fmt.txt";
	
	/**
	 * Model-group definition checks: name missing, already existing or too long, business
	 * assumption names and values, model versions, hierarchies, class and output variable names,
	 * period types and member levels.
	 */
	public static final String MODELGROUP_NAME_MISSING = "services.modelgroup.name.missing.txt";	
	public static final String MODELGROUP_ALREADY_EXISTS = "services.modelgroup.name.already.exists.fmt.txt";
	public static final String MODELGROUP_BUS_ASSUMP_NAME_INVALID = "services.modelgroup.business.assumption.name.invalid.fmt.txt";
	public static final String MODELGROUP_RESERVED_BUS_ASSUMP_NAME = "services.modelgroup.reserved.business.assumption.name.txt";
	public static final String MODELGROUP_BUS_ASSUMP_VALUE_NULL = "services.modelgroup.business.assumption.value.null.fmt.txt";
	public static final String MODELGROUP_MULTIPLE_MODEL_VERSIONS_NOT_ALLOWED = "services.modelgroup.multiple.model.version.not.allowed.fmt.txt";
	public static final String MODELGROUP_HIERARCHY_DOES_NOT_EXIST = "services.modelgroup.hierarchy.doesnot.exist.fmt.txt";
	public static final String MODELGROUP_NOT_FOUND = "services.modelgroup.not.found.fmt.txt";
	public static final String MODELGROUP_BAD_CLASS_VARNAME = "services.modelgroup.bad.class.var.name.fmt.txt";
	public static final String MODELGROUP_BAD_OUTPUT_VARNAME = "services.modelgroup.bad.output.var.name.fmt.txt";
	public static final String MODELGROUP_OUTPUT_VARIABLE_HIERARCHY_MUST_BE_CUSTOM_HIERARCHY = "services.modelgroup.outvar.hier.must.be.custom.hier.fmt.txt";
	public static final String MODELGROUP_INVALID_PERIOD_TYPE = "services.modelgroup.invalid.period.type.fmt.txt";
	public static final String MODELGROUP_INCONSISTENT_TIME_PERIOD_TYPES = "services.modelgroup.inconsistent.time.period.types.fmt.txt";
	public static final String MODELGROUP_NON_UNIQUE_CLASS_VAR_NAME = "services.modelgroup.nonunique.classvar.name.fmt.txt";
	public static final String MODELGROUP_MEMBER_NAME_NOT_AT_LEVEL = "services.modelgroup.member.name.not.at.level.fmt.txt";
	/**
	 * Run-time model-group keys report an error running the group, missing future or history data,
	 * no input variables, entity and scenario lookups by key, and interval mismatches. Errors
	 * while loading results are split into code errors and data-validation errors.
	 */
	public static final String MODELGROUP_ERROR_RUNNING_MODEL_GROUP = "services.modelgroup.midtier.error.running.mg.fmt.txt";
	public static final String MODELGROUP_NO_FUTURE_DATA_FOR_ALL_MODEL_VARS = "services.modelgroup.warning.no.future.data.for.all.model.vars.fmt.txt";
	public static final String MODELGROUP_NO_HISTORY_DATA_FOR_ALL_MODEL_VARS = "services.modelgroup.warning.no.history.data.for.all.model.vars.fmt.txt";
	public static final String MODELGROUP_NO_MODEL_INPUT_VARIABLES_DEFINED = "services.modelgroup.no.model.input.vars.fmt.txt";
	public static final String MODELGROUP_NO_SCEN_NO_HIST_DATA = "services.modelgroup.no.scen.no.hist.data.fmt.txt";
	public static final String MODELGROUP_RUNNING_NO_FUTURE_DATA = "services.modelgroup.running.no.future.data.fmt.txt";
	public static final String MODELGROUP_RUNNING_NO_HISTORICAL_DATA = "services.modelgroup.running.no.history.data.fmt.txt";
	public static final String MODELGROUP_ENTITY_KEY_NOT_SPECIFIED = "services.modelgroup.entity.key.not.specified.txt";
	public static final String MODELGROUP_ENTITY_WITH_KEY_NOT_FOUND = "services.modelgroup.entity.with.key.not.found.fmt.txt";
	public static final String MODELGROUP_SCENARIO_WITH_KEY_NOT_FOUND = "services.modelgroup.scenario.with.key.not.found.fmt.txt";
	public static final String MODELGROUP_INTERVAL_MISMATCH = "services.modelgroup.interval.mismatch.with.scenario.fmt.txt";
	public static final String MODELGROUP_LOADINGRESULTS_ERRORS_IN_SAS_CODE = "services.modelgroup.loadingresults.errors.in.sas.code.txt";
	public static final String MODELGROUP_LOADINGRESULTS_ERRORS_IN_DATA_VALIDATION = "services.modelgroup.loadingresults.errors.in.data.validation.txt";
	/**
	 * Further run and save keys: an undefined association name, rerunning an unfinished run, a
	 * missing output file, a missing results file, a duplicate assumption name, no output
	 * variables and a hierarchy not in the project.
	 */
	public static final String MODELGROUP_UNDEFINED_BUS_ASSOC_NAME = "services.modelgroup.undefined.bus.assoc.name.to.override.fmt.txt";
	public static final String MODELGROUP_CANNOT_RERUN_RUN_THAT_IS_NOT_FINISHED = "services.modelgroup.cannot.rerun.mgrun.that.is.not.finished.fmt.txt";
	public static final String MODELGROUP_OUTPUT_FILE_NOT_FOUND = "services.modelgroup.output.file.not.found.fmt.txt";
	public static final String MODELGROUP_NAME_IS_TOO_LONG = "services.modelgroup.name.is.too.long.fmt.txt";
	public static final String MODELGROUP_LOADINGRESULTS_MISSING_RESULTS_FILE = "services.modelgroup.results.file.is.missing.txt";
	public static final String MODELGROUP_DUPLICATE_BUS_ASSUMP_NAME = "services.modelgroup.duplicate_business.assumption.name.fmt.txt";
	public static final String MODELGROUP_HAS_NO_OUTVARS_DEFINED = "services.modelgroup.no.output.variables.defined.fmt.txt";
	public static final String MODELGROUP_INVALID_HIERARCHY = "services.modelgroup.hierarchy.not.in.project.fmt.txt";
	/**
	 * Locked-project refusals for model groups are split into run, load and modify; only modify
	 * carries fmt. The access keys after them come in save-failed and not-usable pairs, each
	 * covering inaccessible models and output variables tied to inaccessible line items.
	 */
	public static final String MODELGROUP_CANNOT_RUN_ON_LOCKED_PROJECT = "services.modelgroup.cannot.run.on.locked.project.txt";
	public static final String MODELGROUP_CANNOT_LOAD_ON_LOCKED_PROJECT = "services.modelgroup.cannot.load.on.locked.project.txt";
	public static final String MODELGROUP_CANNOT_MODIFY_ON_LOCKED_PROJECT = "services.modelgroup.cannot.modify.on.locked.project.fmt.txt";
	public static final String MODELGROUP_SAVE_FAILED_REFS_MODELS_WITH_NO_ACCESS = "services.modelgroup.save.failed.refs.inaccessible.models.fmt.txt";
	public static final String MODELGROUP_SAVE_FAILED_OUTVARS_REF_LINE_ITEMS_WITH_NO_ACCESS = "services.modelgroup.save.failed.outvars.ref.inaccessible.lineitems.fmt.txt";
	public static final String MODELGROUP_NOT_USABLE_REFS_MODELS_WITH_NO_ACCESS = "services.modelgroup.not.usable.refs.inaccessible.models.fmt.txt";
	public static final String MODELGROUP_NOT_USABLE_OUTVARS_REF_LINE_ITEMS_WITH_NO_ACCESS ="services.modelgroup.not.usable.outvars.mapped.to.inaccessible.line.items.fmt.txt";
	/**
	 * Workgroup, directory, same-version, class-variable and multi-hierarchy rules for model
	 * groups. All of them carry fmt.
	 */
	public static final String MODELGROUP_USER_DOES_NOT_HAVE_WORK_GROUP = "services.modelgroup.cannot.run.user.not.in.given.workgroup.fmt.txt";
	public static final String MODELGROUP_CANNOT_CREATE_MODEL_GROUP_RUN_DIRECTORY_PARENT_MISSING = "services.modelgroup.cannot.create.model.group.run.directory.missing.parent.fmt.txt";
	public static final String MODELGROUP_CANNOT_UPDATE_SAME_VERSION ="services.modelgroup.cannot.replace.same.versioned.modelgroup.fmt.txt";
	public static final String MODELGROUP_OUTPUT_VARS_WITH_NO_CLASS_VARS ="services.modelgroup.output.vars.with.no.class.var.columns.fmt.txt";
	public static final String MODELGROUP_OUTPUT_VARS_ACROSS_MULTIPLE_HIERS = "services.modelgroup.output.vars.from.multiple.hiers.fmt.txt";
	/**
	 * These two use MODEL_GROUP with an underscore while the rest use MODELGROUP. Both values sit
	 * under services.modelgroup, so searching by value finds them with the others.
	 */
	public static final String MODEL_GROUP_BAD_PARAMETER_SAS_CODE = "services.modelgroup.bad.parameter.sas.code.txt";
	public static final String MODEL_GROUP_NULL_PARAMETER_SAS_CODE = "services.modelgroup.null.parameter.sas.code.txt";
	
	
	
	
	/**
	 * For these run-level fields, the field-name prefix does not always match the value's segment.
	 * Some MODELGROUPRUN fields have values under services.modelgroup, and one MODELGROUP field
	 * has a value under services.modelgrouprun.
	 */
	public static final String MODELGROUPRUN_ENTITY_LIKEY_NOT_FOUND = "services.modelgroup.entity.likey.not.found.fmt.txt";
	public static final String MODELGROUPRUN_NOT_FOUND = "services.modelgroup.run.not.found.fmt.txt";
	public static final String MODELGROUPRUN_OUTPUT_FILE_NOT_FOUND = "services.modelgrouprun.output.file.not.found.fmt.txt";
	public static final String MODELGROUPRUN_NO_LINE_ITEM_HISTORY_FOR_ALL_VARIABLES = "services.modelgrouprun.no.line.item.history.for.all.variables.fmt.txt";
	public static final String MODELGROUP_NO_LINE_ITEM_HISTORY_FOR_VARIABLE_NOAUTH_TO_LIKEYS = "services.modelgrouprun.no.line.item.history.for.var.no.auth.to.likeys.fmt.txt";
	/**
	 * Sensitivity analysis has two requirements: all runs from one project, and no run without a
	 * scenario.
	 */
	public static final String MODELGROUP_SENS_ANALYSIS_NOT_ALL_MGRUNS_FROM_SAME_PROJECT = "services.modelgroup.sens.analysis.all.mgruns.not.from.same.project.fmt.txt";
	public static final String MODELGROUP_SENS_ANALYSIS_CANNOT_USE_MGRUN_HAVING_NO_SCENARIO = "services.modelgroup.sens.analysis.cannot.use.mgrun.having.no.scenario.fmt.txt";
	
	/**
	 * Taxonomy package creation requires a name, entity, currency, owner, taxonomy, module, time
	 * hierarchy and template, each with its own plain key. Only delete and not-found carry fmt.
	 */
	public static final String TAXONOMY_PACKAGE_DELETE_FAIL = "services.taxonomy.package.delete.id.not.exist.fmt.txt";
	public static final String TAXONOMY_PACKAGE_NAME_REQUIRED = "services.taxonomy.package.name.required.txt";
	public static final String TAXONOMY_PACKAGE_ENTITY_REQUIRED = "services.taxonomy.package.entity.required.txt";
	public static final String TAXONOMY_PACKAGE_CURRENCY_REQUIRED = "services.taxonomy.package.currency.required.txt";
	public static final String TAXONOMY_PACKAGE_OWNER_REQUIRED = "services.taxonomy.package.owner.required.txt";
	public static final String TAXONOMY_PACKAGE_TAXONOMY_REQUIRED = "services.taxonomy.package.taxonomy.required.txt";
	public static final String TAXONOMY_PACKAGE_MODULE_REQUIRED = "services.taxonomy.package.module.required.txt";
	public static final String TAXONOMY_PACKAGE_NOT_FOUND = "services.taxonomy.package.id.not.exist.fmt.txt";
	public static final String TAXONOMY_PACKAGE_TIME_HIER_REQUIRED = "services.taxonomy.package.time.hierarchy.required.txt";
	public static final String TAXONOMY_PACKAGE_TEMPLATE_REQUIRED = "services.taxonomy.package.template.required.txt";
	/**
	 * These two values drop the taxonomy segment and sit directly under services. The content
	 * metadata error and the no-sheets and no-axis creation refusals follow.
	 */
	public static final String TAXONOMY_PACKAGE_DELETE_OWNED_BY_PACKAGE_FAIL = "services.delete.owned.by.package.txt";
	public static final String TAXONOMY_PACKAGE_UPDATE_OWNED_BY_PACKAGE_FAIL = "services.update.owned.by.package.txt";
	public static final String TAXONOMY_CONTENT_META_ERROR = "services.taxonomy.content.meta.error.txt";
	public static final String TAXONOMY_PACKAGE_CREATE_NO_SHEETS = "services.taxonomy.package.no.sheet.templates.fmt.txt";
	public static final String TAXONOMY_PACKAGE_CREATE_NO_AXIS = "services.taxonomy.package.no.axis.fmt.txt";
	public static final String TAXONOMY_PACKAGE_VALIDATION_RUNNING = "services.taxonomy.package.validation.running.txt";
	/**
	 * Five labels for report names. Their last segments use mixed case, unlike most keys in this
	 * interface, and must be matched as written.
	 */
	public static final String TAXONOMY_PACKAGE_EXCEL_REPORT_NAME = "services.taxonomy.package.report.ExcelReportName.txt";
	public static final String TAXONOMY_PACKAGE_XBRL_REPORT_NAME = "services.taxonomy.package.report.XBRLReportName.txt";
	public static final String TAXONOMY_PACKAGE_VALIDATION_REPORT_NAME = "services.taxonomy.package.report.ValidationReportName.txt";
	public static final String TAXONOMY_PACKAGE_PREVIEW_DATA_REPORT_NAME = "services.taxonomy.package.report.PreviewDataReportName.txt";
	public static final String TAXONOMY_PACKAGE_DATA_SUFFICIENCY_REPORT_NAME = "services.taxonomy.package.report.DataSufficiencyReportName.txt";
	/**
	 * Landing-area keys: data not found, and global and user labels. A save-validation key under
	 * rest follows.
	 */
	public static final String TAXONOMY_PACKAGE_LANDING_AREA_DATA_NOT_FOUND = "services.taxonomy.package.landing.area.data.not.found.txt";
	public static final String TAXONOMY_PACKAGE_LANDING_AREA_GLOBAL = "services.taxonomy.package.landing.area.global.txt";
	public static final String TAXONOMY_PACKAGE_LANDING_AREA_USER = "services.taxonomy.package.landing.area.user.txt";
	public static final String TAXONOMY_PACKAGE_SAVE_VALIDATION_ERROR = "rest.taxonomy.package.save.validation.fmt.txt";
	/**
	 * Locked-project refusals for taxonomy packages cover five operations: delete, create, regen,
	 * validate and update. Each has a plain key.
	 */
	public static final String TAXONOMY_PACKAGE_CANNOT_DELETE_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.delete.on.locked.project.txt";
	public static final String TAXONOMY_PACKAGE_CANNOT_CREATE_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.create.on.locked.project.txt";
	public static final String TAXONOMY_PACKAGE_CANNOT_REGEN_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.regen.on.locked.project.txt";
	public static final String TAXONOMY_PACKAGE_CANNOT_VALIDATE_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.validate.on.locked.project.txt";
	public static final String TAXONOMY_PACKAGE_CANNOT_UPDATE_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.update.on.locked.project.txt";
	/**
	 * Get-values keys say which list came back empty: entities, currencies, jurisdictions,
	 * taxonomies, modules, templates or times. The next key carries fmt and the one after is a
	 * general failure.
	 */
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_ENTITY = "services.taxonomy.package.get.values.no.entities.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_CURRENCIES = "services.taxonomy.package.get.values.no.currencies.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_JURISDICTIONS = "services.taxonomy.package.get.values.no.jurisdictions.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_TAXONOMIES = "services.taxonomy.package.get.values.no.taxonomies.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_MODULES = "services.taxonomy.package.get.values.no.modules.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_TEMPLATES = "services.taxonomy.package.get.values.no.templates.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_TIMES = "services.taxonomy.package.get.values.no.times.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_TAX_INIT = "services.taxonomy.package.get.values.no.DPM.fmt.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_FAIL = "services.taxonomy.package.get.values.fail.txt";
	/**
	 * Ignored data carries fmt. A running refresh is refused with a plain key, matching the
	 * running-validation key above.
	 */
	public static final String TAXONOMY_PACKAGE_DATA_IGNORED = "services.taxonomy.package.data.ignored.fmt.txt";	
	public static final String TAXONOMY_PACKAGE_REFRESH_RUNNING = "services.taxonomy.package.refresh.running.txt";

	
	

	/**
	 * Labels for five model forms, not errors.
	 */
	public static final String MODEL_FORM_TYPE_LINEAR = "services.model.form.linear.txt";
	public static final String MODEL_FORM_TYPE_TIME_SERIES = "services.model.form.time.series.txt";
	public static final String MODEL_FORM_TYPE_LOGIT = "services.model.form.logit.txt";
	public static final String MODEL_FORM_TYPE_FRACTIONAL_LOGIT = "services.model.form.fractional.logit.txt";
	public static final String MODEL_FORM_TYPE_EXTERNAL = "services.model.form.external.txt";
	/**
	 * Model import and access keys: references to likeys that do not exist, an error reaching the
	 * model file, import over the same version, no access in a workgroup, and no model with a
	 * given id.
	 */
	public static final String IMPORTING_VARIABLE_REFERENCES_NON_EXISTING_LIKEYS = "services.model.references.non.existing.likeys.fmt.txt";
	public static final String MODEL_CODE_GEN_ERROR_ACCESSING_MODEL_FILE = "services.model.codegen.error.accessing.script.file.fmt.txt";
	public static final String MODEL_CANNOT_IMPORT_OVER_SAME_VERSION = "services.model.cannot.replace.same.versioned.model.fmt.txt";
	public static final String MODEL_USER_DOES_NOT_HAVE_ACCESS_TO_MODELS_IN_WORKGROUP = "services.model.user.does.not.have.access.to.models.in.workgroup.fmt.txt";
	public static final String MODEL_WITH_ID_NOT_FOUND = "services.model.with.id.not.found.fmt.txt";
	/**
	 * Server file deletion failures are split into directory, file and empty directory, so the
	 * caller picks by what it tried to remove.
	 */
	public static final String SERVERFILEACCESSOR_DELETE_DIR_FAILED = "services.serverfileaccessor.failed.to.delete.dir.fmt.txt";
	public static final String SERVERFILEACCESSOR_DELETE_FILE_FAILED = "services.serverfileaccessor.failed.to.delete.file.fmt.txt";
	public static final String SERVERFILEACCESSOR_DELETE_EMPTY_DIR_FAILED = "services.serverfileaccessor.failed.to.delete.empty.dir.fmt.txt";
	
	/**
	 * General validation keys for objects not found, a value that is too long and an invalid
	 * iteration number.
	 */
	public static final String OBJECTS_NOT_FOUND = "services.general.validation.not.found.fmt.txt";
	public static final String VALUE_TOO_LONG = "services.general.validation.value.too.long.fmt.txt";	
	public static final String INVALID_ITERATION_NUM = "services.general.validation.invalid.iteration.num.fmt.txt";
	
	/**
	 * Data export keys: saving the workbook failed, a likey not found, filter likeys using the
	 * same hierarchy or not on the slicer axis, a scenario not in the project, missing filters or
	 * scenarios on the slicer, and invalid value types.
	 */
	public static final String DATAEXPORT_FAILED_TO_SAVE_EXCEL_FILE = "services.dataexport.failed.to.save.excel.file.fmt.txt";
	public static final String DATAEXPORT_LIKEY_NOT_FOUND = "services.dataexport.likey.not.found.fmt.txt";
	public static final String DATAEXPORT_FILTER_LIKEYS_USE_SAME_HIER = "services.dataexport.filter.likeys.use.same.hier.fmt.txt";
	public static final String DATAEXPORT_FILTER_KEYS_NOT_ON_SLICER_AXIS = "services.dataexport.filter.likeys.not.on.slicer.axis.fmt.txt";
	public static final String DATAEXPORT_SCENARIO_NOT_FOUND_IN_PROJECT = "services.dataexport.scenario.not.found.in.project.fmt.txt";
	public static final String DATAEXPORT_MISSING_FILTERS_OR_SCENARIOS_ON_SLICER = "services.dataexport.missing.filters.or.scenarios.on.slicer.axis.fmt.txt";
	public static final String DATAEXPORT_INVALID_EXPORT_VALUE_TYPES = "services.dataexport.invalid.export.value.types.fmt.txt";

	/**
	 * SCRIPTS_IN_USE and SCRIPT_IN_USE differ only by the plural, and their values do too. A
	 * caller reporting several scripts must pick the plural key.
	 */
	public static final String SCRIPT_NOT_FOUND = "services.script.not.found.fmt.txt";
	public static final String SCRIPTS_IN_USE = "services.scripts.in.use.fmt.txt";
	public static final String SCRIPT_IN_USE = "services.script.in.use.fmt.txt";
	/**
	 * Two no-log cases: the log is missing because the server shut down, or it never existed.
	 */
	public static final String SCRIPT_TERMINATED_BY_SERVER_SHUTDOWN = "services.script.no.log.available.script.terminated.by.server.shutdown.fmt.txt";
	public static final String SCRIPT_NO_LOG_EXISTS = "services.script.no.log.exists.fmt.txt";
	
	/**
	 * Workgroup keys: an invalid item count, an unexpected item, a read-only item that was
	 * altered, and two retrieval failures.
	 */
	public static final String WORKGROUP_INVALID_ITEM_COUNT = "services.workgroups.invalid.item.count.fmt.txt";
	public static final String WORKGROUP_UNEXPECTED_ITEM = "services.workgroups.unexpected.item.fmt.txt";
	public static final String WORKGROUP_CHANGED_READONLY_ITEM = "services.workgroups.readonly.item.altered.fmt.txt";
	public static final String WORKGROUP_RETRIEVAL_FAILED = "services.workgroups.retrieval.failed.fmt.txt";
	public static final String WORKGROUPS_FOR_RFW_RETRIEVAL_FAILED = "services.workgroups.for.rfw.retrieval.failed.fmt.txt";
	
	/**
	 * Archive import failures with a reason are split into versioned objects and named objects. A
	 * file missing from the archive has its own key.
	 */
	public static final String ARCHIVEIMPORT_COULD_NOT_IMPORT_VERSIONED_OBJECT_WITH_REASON = "services.import.failed.for.versioned.object.with.reason.fmt.txt";
	public static final String ARCHIVEIMPORT_COULD_NOT_IMPORT_NAMED_OBJECT_WITH_REASON  = "services.import.failed.for.named.object.with.reason.fmt.txt";
	public static final String ARCHIVEIMPORT_FILE_NOT_FOUND_IN_ARCHIVE = "services.import.file.not.found.in.archive.fmt.txt";
	
	/**
	 * Archive naming and replacement rules: id not found, name invalid or missing, and replacement
	 * in one operation refused, with a user variant.
	 */
	public static final String ARCHIVE_ID_NOT_FOUND = "services.archive.id.not.found.fmt.txt";
	public static final String ARCHIVE_NAME_INVALID = "services.archive.name.invalid.fmt.txt";
	public static final String ARCHIVE_NAME_MISSING = "services.archive.name.missing.fmt.txt";
	public static final String ARCHIVE_REPLACEMENT_IN_ONE_OPERATION_NOT_VALID = "services.archive.replacement.not.valid.fmt.txt";
	public static final String ARCHIVE_REPLACEMENT_IN_ONE_OPERATION_NOT_VALID_USER = "services.archive.replacement.not.valid.user.fmt.txt";
	/**
	 * Log-header labels for import and export logs: the log-for lines, data info and details
	 * headings, location, product version, user, hostname and timestamp.
	 */
	public static final String ARCHIVEIMPORTLOGHEADER_IMPORT_LOG_FOR = "services.archive.import.log.for.fmt.txt";
	public static final String ARCHIVEIMPORTLOGHEADER_IMP_DATA_INFO = "services.archive.import.log.header.import.data.info.txt";
	public static final String ARCHIVEIMPORTLOGHEADER_IMP_DATA_DETAILS = "services.archive.import.log.header.import.data.details.txt";
	public static final String ARCHIVEIMPORTLOG_GLOBAL_DATA_IMPORTED = "services.archive.global.data.imported.fmt.txt";
	public static final String ARCHIVELOGHEADER_EXP_DATA_INFO = "services.archive.log.header.export.data.info.txt";
	public static final String ARCHIVELOGHEADER_LOCATION = "services.archive.log.header.location.fmt.txt";
	public static final String ARCHIVELOGHEADER_PRODUCT_VERSION = "services.archive.log.header.product.version.fmt.txt";
	public static final String ARCHIVELOGHEADER_USER = "services.archive.log.header.user.fmt.txt";
	public static final String ARCHIVELOGHEADER_HOSTNAME = "services.archive.log.header.hostname.fmt.txt";
	public static final String ARCHIVELOGHEADER_WHEN = "services.archive.log.header.timestamp.fmt.txt";
	public static final String ARCHIVEEXPORTLOGSECTION_EXPORT_LOG_FOR = "services.archive.export.log.for.fmt.txt";
	public static final String ARCHIVEEXPORTLOGSECTION_ARCHIVE_CONTENTS = "services.archive.export.log.header.archive.contents.txt";
	/**
	 * The N.of.M keys each come in a plain form and a form for when some data points could not be
	 * accessed. Two warnings follow for line items and workgroups.
	 */
	public static final String ARCHIVEEXPORTLOGSECTION_WARNINGS = "services.archive.export.log.section.warnings.txt";
	public static final String ARCHIVEEXPORTLOG_NO_EXPANDING_WHEN_STORED_PRIVATELY = "services.archive.no.expanding.when.stored.privately.txt";
	public static final String ARCHIVEEXPORTLOG_NAME_WITH_N_OF_M_DATA_POINTS = "services.archive.name.with.N.of.M.data.points.fmt.txt";
	public static final String ARCHIVEEXPORTLOG_NAME_WITH_N_OF_M_WITH_SOME_MISSING_DATA_POINTS = "services.archive.name.with.N.of.M.data.points.no.access.to.some.fmt.txt";
	public static final String ARCHIVEEXPORTLOG_NO_ACCESS_TO_N_LINEITEMS_WARNING = "services.archive.export.log.no.access.to.N.lineitems.fmt.txt";
	public static final String ARCHIVEEXPORTLOG_REDUCED_LINEITEM_WORKGROUPS_WARNING = "services.archive.export.log.reduced.lineitem.workgroups.fmt.txt";
	/**
	 * Archive helper keys: hostname not determined, a model folder or model file missing, a CSV
	 * header note, an unrecognized file type and an unrecognized id.
	 */
	public static final String ARCHIVE_COULD_NOT_GET_HOSTNAME = "services.archive.could.not.determine.a.hostname.txt";
	public static final String ARCHIVE_MODEL_FOLDER_DOES_NOT_EXIST = "services.archive.model.folder.does.not.exist.fmt.txt";
	public static final String ARCHIVE_MISSING_MODEL_FILE = "services.archive.missing.model.file.fmt.txt";
	public static final String ARCHIVE_MODEL_CSV_HEADER_NOTE = "services.archive.model.csv.header.note.txt";
	public static final String ARCHIVE_IMPORT_UNRECOGNIZED_FILETYPE = "services.archive.import.unrecognized.file.fmt.txt";
	public static final String ARCHIVE_UNRECOGNIZED_ID = "services.archive.unrecognized.id.fmt.txt";
	
	/**
	 * Private user archive not found, and data that may not be stored in workgroup storage.
	 */
	public static final String ARCHIVE_PRIVATE_USER_ARCHIVE_NOT_FOUND = "services.archive.private.user.archive.not.found.fmt.txt";
	public static final String ARCHIVE_NO_STORING_DATA_IN_WORKGROUP_STORAGE = "services.archive.no.storing.data.in.workgroup.storage.fmt.txt";
	
	/**
	 * Compatibility refusals are split into a later release and a later hotfix. A
	 * dependency-ordering failure follows.
	 */
	public static final String ARCHIVE_INCOMPATIBLE_EXPORTED_FROM_LATER_RELEASE = "services.archive.not.compatible.from.later.release.fmt.txt";
	public static final String ARCHIVE_INCOMPATIBLE_EXPORTED_FROM_LATER_HOTFIX = "services.archive.not.compatible.from.later.hotfix.fmt.txt";
	public static final String ARCHIVE_COULD_NOT_DETERMINE_DEPENDENCY_ORDERING = "services.archive.could.not.determine.dependency.ordering.fmt.txt";
	
	/**
	 * A locked project cannot be exported. The global-data N.of.M pair follows the same plain and
	 * partly-accessible split as the named pair above, and unsupported object types close the run.
	 */
	public static final String ARCHIVE_CANNOT_EXPORT_LOCKED_PROJECT = "services.archive.cannot.export.locked.project.fmt.txt";
	public static final String ARCHIVE_GLOBAL_DATA_N_OF_M_DATA_POINTS = "services.archive.global.data.N.of.M.data.points.fmt.txt";
	public static final String ARCHIVE_GLOBAL_DATA_N_OF_M_WITH_SOME_MISSING_DATA_POINTS = "services.archive.global.data.N.of.M.data.points.no.access.to.some.fmt.txt";
	public static final String ARCHIVE_UNSUPPORTED_OBJECT_TYPE_REQUESTED = "services.archive.unsupported.object.type.requested.fmt.txt";
	
	/**
	 * Attribute differences are split by whether the object has a version. The cannot-import
	 * message and its remediation both sit under rest and both carry fmt.
	 */
	public static final String ARCHIVEIMPORT_OBJ_ATTRS_DIFFER_ON_SYSTEM_NO_VERSION = "services.archive.object.attrs.differ.on.system.no.version.fmt.txt";
	public static final String ARCHIVEIMPORT_OBJ_ATTRS_DIFFER_ON_SYSTEM_WITH_VERSION = "services.archive.object.attrs.differ.on.system.with.version.fmt.txt";
	public static final String ARCHIVEIMPORT_CANNOT_IMPORT_BECAUSE_OF_UPDATED_OBJS = "rest.archive.import.cannot.update.differing.objects.fmt.txt";
	public static final String ARCHIVEIMPORT_REMEDIATION_CANNOT_IMPORT_BECAUSE_OF_UPDATED_OBJS = "rest.archive.import.cannot.update.differing.objects.remediation.fmt.txt";
	/**
	 * Secured-dimension export refusals cover a wholly secured dimension and a model that uses a
	 * secured member.
	 */
	public static final String ARCHIVE_DIMENSION_COMPLETELY_SECURED_NOT_ARCHIVABLE = "services.archive.export.dimension.completely.secured.not.exportable.fmt.txt";
	
	public static final String ARCHIVE_DIM_MEMBER_USED_BY_MODEL_IS_SECURED = "services.archive.export.model.uses.secured.dimension.member.fmt.txt";
	/**
	 * The authentication failure key carries fmt.
	 */
	public static final String AUTHENTICATION_FAILURE = "services.authentication.failure.fmt.txt";
	
	/**
	 * An invalid period type, a failed workspace connection and a failed directory creation each
	 * have their own fmt key.
	 */
	public static final String TIME_PERIOD_INVALID_PERIOD_TYPE = "services.time.period.invalid.period.type.fmt.txt"	;
	public static final String SERVER_FILE_SERVICE_WORKSPACE_CONNECTION_FAILED = "services.server.files.workspace.connection.failed.fmt.txt";
	public static final String SERVER_FILE_SERVICE_CREATE_DIR_FAILED = "services.server.files.create.dir.failed.fmt.txt";
	
	/**
	 * Seven labels whose values sit under services.server.variable.shock.label: source name,
	 * change type, shock value, cap, floor, fade in and fade out.
	 */
	public static final String  VS_SOURCE_NAME = "services.server.variable.shock.label.source.name.txt";
	public static final String  VS_CHANGE_TYPE = "services.server.variable.shock.label.change.type.txt";
	public static final String  VS_SHOCK_VALUE = "services.server.variable.shock.label.shock.value.txt";
	public static final String  VS_CAP_VALUE = "services.server.variable.shock.label.cap.value.txt";
	public static final String  VS_FLOOR_VALUE = "services.server.variable.shock.label.floor.value.txt";
	public static final String  VS_FADE_IN = "services.server.variable.shock.label.fade.in.txt";
	public static final String  VS_FADE_OUT = "services.server.variable.shock.label.fade.out.txt";
	
	/**
	 * Crossing-file validation: an invalid or missing header, a generic failure, a missing column
	 * value, an invalid dimension or likey, and insufficient member sets. All but the generic
	 * failure carry fmt.
	 */
	public static final String DIM_CROSSING_INVALID_HEADER = "services.dim.crossing.invalid.header.fmt.txt";
	public static final String DIM_CROSSING_MISSING_HEADER = "services.dim.crossing.missing.header.fmt.txt";
	public static final String DIM_CROSSING_VALIDATION_FAILED = "services.dim.crossing.validation.failed.txt";
	public static final String DIM_CROSSING_MISSING_COLUMN_VALUE = "services.dim.crossing.missing.column.value.fmt.txt";
	public static final String DIM_CROSSING_INVALID_DIM = "services.dim.crossing.invalid.dim.fmt.txt";
	public static final String DIM_CROSSING_INVALID_LIKEY= "services.dim.crossing.invalid.likey.fmt.txt";
	public static final String DIM_CROSSING_INSUFFICIENT_MEMBER_SETS = "services.dim.crossing.insufficient.member.sets.fmt.txt";	
}

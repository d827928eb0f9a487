/*
 * Holds string keys for localized messages as compile-time constants on one interface, so any
 * class can name a message by a constant instead of by a literal key. The values are dotted keys
 * grouped by area: general errors, hierarchies, data loads, projects, tasks, reports, sheets,
 * scenarios, process definitions, models, model groups, taxonomy packages and more. Most keys
 * start with services. or rest. and end in either .txt or .fmt.txt. There are no methods and no
 * state: each field of an interface is implicitly public, static and final, and its literal is
 * inlined into every class that reads it when that class is compiled, so changing a value means
 * recompiling those callers.
 */
package com.ralnoro.stress.nls;

/**
 * A collection of constants for all the messages that should be localized for this application.
 */
public interface MessageConstants {

	
	// SYSTEM
	public static final String SYSTEM_USER 								= "services.system.user.txt";	
	/**
	 * Both SYSTEM keys share the services.system prefix, but this one has a .fmt segment before
	 * .txt and SYSTEM_USER does not. Only the trailing segments tell them apart, and keys match
	 * only as whole strings.
	 */
	public static final String SYSTEM_MESSAGE 							= "services.system.text.fmt.txt";	
	
	// GENERAL
	public static final String GENERAL_OBJECT_NOT_FOUND 				= "services.general.object.not.found.fmt.txt";
	/**
	 * The GENERAL group mixes rest. and services. prefixes. This key and the next form a message
	 * and remediation pair whose keys differ only in the message versus remediation segment after
	 * rest.
	 */
	public static final String GENERAL_EXCEPTION 						= "rest.message.generic.exception.txt";
	/**
	 * This is the remediation half of the pair begun by GENERAL_EXCEPTION. The pairing exists only
	 * in the matching key text, not in any link the code declares, so renaming one constant leaves
	 * the other untouched.
	 */
	public static final String GENERAL_EXCEPTION_REMEDIATION 			= "rest.remediation.generic.exception.txt";
	/**
	 * The multi-object delete key ends in multiple.txt with no .fmt segment, while its
	 * single-object sibling that follows ends in fmt.txt. Both share the
	 * rest.remediation.generic.delete.key.not.exist stem.
	 */
	public static final String GENERAL_DELETE_FAIL_MULTIPLE_NOT_EXIST_NO_PERMISSION 		= "rest.remediation.generic.delete.key.not.exist.multiple.txt";
	public static final String GENERAL_DELETE_FAIL_NOT_EXIST_NO_PERMISSION 				= "rest.remediation.generic.delete.key.not.exist.fmt.txt";
	/**
	 * This key for refusing to delete a system object shares the rest.remediation.generic.delete
	 * prefix with the two keys above. It ends in system.object, so a search for key.not.exist will
	 * not find it.
	 */
	public static final String GENERAL_DELETE_FAIL_SYSTEM_NO_PERMISSION 				= "rest.remediation.generic.delete.system.object.txt";
	/**
	 * The read-failure message is paired with the remediation key that follows. Unlike the delete
	 * keys above, this message key sits under rest.message rather than rest.remediation.
	 */
	public static final String GENERAL_READ_FAIL_NOT_EXIST_NO_PERMISSION 				= "rest.message.generic.read.key.not.exist.fmt.txt";
	public static final String GENERAL_READ_FAIL_NOT_EXIST_NO_PERMISSION_REMEDIATION 	= "rest.remediation.generic.read.key.not.exist.txt";
	/**
	 * File-post remediation comes in a plain variant and a server variant. The server key inserts
	 * a server segment right after rest.bad, so a search for rest.bad.file finds only this plain
	 * one.
	 */
	public static final String GENERAL_BAD_FILE_POST_REMEDIATION 						= "rest.bad.file.post.remediation.txt";
	public static final String GENERAL_BAD_SERVER_FILE_POST_REMEDIATION 				= "rest.bad.server.file.post.remediation.txt";
	/**
	 * The empty and corrupt upload keys for the plain post case both end in plain .txt. Their
	 * server variants below differ: the empty server key ends in .fmt.txt, while the corrupt
	 * server key does not.
	 */
	public static final String GENERAL_EMPTY_FILE_POST 									= "rest.empty.file.post.txt";
	public static final String GENERAL_CORRUPT_FILE_POST 								= "rest.corrupt.file.post.generic.problem.txt";
	public static final String GENERAL_EMPTY_SERVER_FILE_POST 							= "rest.empty.server.file.post.fmt.txt";
	public static final String GENERAL_CORRUPT_SERVER_FILE_POST 						= "rest.corrupt.server.file.post.generic.problem.txt";
	/**
	 * The put and post bad-data remediation keys differ only in the put versus post segment.
	 * Swapping these two constants would still compile and would show the other text.
	 */
	public static final String GENERAL_BAD_DATA_PUT_REMEDIATION 						= "rest.bad.data.put.remediation.txt";
	public static final String GENERAL_BAD_DATA_POST_REMEDIATION 						= "rest.bad.data.post.remediation.txt";
	/**
	 * The import validation keys begin here and share
	 * services.general.import.validation.header.row for the header checks. The final segments
	 * wrong.size, wrong and not.unique tell the three header keys apart.
	 */
	public static final String GENERAL_IMPORT_VALIDATION_HEADER_WRONG_SIZE 				= "services.general.import.validation.header.row.wrong.size.fmt.txt";
	public static final String GENERAL_IMPORT_VALIDATION_HEADER_WRONG 					= "services.general.import.validation.header.row.wrong.fmt.txt";
	/**
	 * The constant speaks of duplicate level names, but the key ends in
	 * header.row.not.unique.fmt.txt. The word level does not appear in the key, so search bundles
	 * by the key text.
	 */
	public static final String GENERAL_IMPORT_VALIDATION_HEADER_DUP_LEVEL_NAMES 		= "services.general.import.validation.header.row.not.unique.fmt.txt";
	/**
	 * The no-data-rows key ends in plain .txt, as does the empty-file key further down. The two
	 * column-count keys between them end in .fmt.txt.
	 */
	public static final String GENERAL_IMPORT_VALIDATION_NO_DATA_ROWS 					= "services.general.import.validation.no.data.rows.txt";
	/**
	 * The not-enough and too-many column keys differ only in the not.enough versus too.many
	 * segment. Both keep the import.validation stem of the header keys above.
	 */
	public static final String GENERAL_IMPORT_VALIDATION_NOT_ENOUGH_COLUMNS 			= "services.general.import.validation.not.enough.columns.fmt.txt";
	public static final String GENERAL_IMPORT_VALIDATION_TOO_MANY_COLUMNS 				= "services.general.import.validation.too.many.columns.fmt.txt";
	public static final String GENERAL_IMPORT_VALIDATION_EMPTY_FILE 					= "services.general.import.validation.empty.file.txt";	
	/**
	 * The admin and access-denied keys sit directly under services. with no group segment. A
	 * search for general or import in the key text will not find them, even though they are filed
	 * under GENERAL.
	 */
	public static final String GENERAL_MUST_BE_ADMIN 									= "services.must.be.admin.txt";
	public static final String GENERAL_ACCESS_DENIED									= "services.access.denied.txt";

	// HIERARCHY IMPORT SERVICE
	public static final String HIERARCHY_IMPORT_KEY_NOT_EXIST							= "rest.hierarchy.import.hierarchy.key.not.exist.fmt.txt";
	public static final String HIERARCHY_IMPORT_KEY_NOT_EXIST_REMEDIATION				= "rest.hierarchy.import.hierarchy.key.remediation.txt";
	
	
	
	// HIERARCHY LINE ITEM IMPORT VALIDATIONS
	public static final String HIER_LI_IMPORT_VALIDATION_LEVEL 							= "services.hierarchy.lineitem.import.validation.need.at.least.one.level.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_LEVEL_NOT_UNIQUE 				= "services.hierarchy.lineitem.import.validation.level.not.unqiue.fmt.txt";
	/**
	 * The contra and aggregation checks share the shape invalid.<field>.value.fmt.txt. The
	 * formula_cd key below uses the same shape.
	 */
	public static final String HIER_LI_IMPORT_VALIDATION_CONTRA 						= "services.hierarchy.lineitem.import.validation.invalid.contra.value.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_AGGREGATION 					= "services.hierarchy.lineitem.import.validation.invalid.aggregation.value.fmt.txt";
	/**
	 * The missing and duplicate checks write li_key with an underscore inside the key, as do the
	 * next two keys. Later keys in this group write likey as one word, so searches must try both
	 * spellings.
	 */
	public static final String HIER_LI_IMPORT_VALIDATION_MISSING_LI_KEY 				= "services.hierarchy.lineitem.import.validation.missing.li_key.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_DUPLICATE_LI_KEY 				= "services.hierarchy.lineitem.import.validation.duplicate.li_key.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_LI_KEY_TOO_LONG 				= "services.hierarchy.lineitem.import.validation.li_key.too.long.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_INVALID_LI_KEY 				= "services.hierarchy.lineitem.import.validation.invalid.li_key.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_ILLEGAL_FORMAT 				= "services.hierarchy.lineitem.import.validation.illegal.format.fmt.txt";
	/**
	 * The level checks (skip, name too long, and level with no likey) all end in .fmt.txt under
	 * the shared import.validation prefix. Each is told apart only by its final words.
	 */
	public static final String HIER_LI_IMPORT_VALIDATION_LEVEL_SKIP 					= "services.hierarchy.lineitem.import.validation.skip.level.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_LEVEL_NAME_TOO_LONG 			= "services.hierarchy.lineitem.import.validation.level.name.too.long.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_LEVEL_NO_LIKEY 				= "services.hierarchy.lineitem.import.validation.level.with.no.likey.fmt.txt";
	/**
	 * Of the keys in this group, only this generic failure key and the LEI entity-only key end in
	 * plain .txt. Every other key from the level checks through the time-period check carries
	 * .fmt.
	 */
	public static final String HIER_LI_IMPORT_VALIDATION_FAILED 						= "services.hierarchy.lineitem.import.validation.generic.failure.txt";
	/**
	 * The formula syntax and formula likey keys are mirrored in the update group further down,
	 * with import replaced by update in the key. The two sets are separate entries and need
	 * separate texts.
	 */
	public static final String HIER_LI_IMPORT_VALIDATION_FORMULA 						= "services.hierarchy.lineitem.import.validation.bad.formula.syntax.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_FORMULA_BAD_LIKEY 				= "services.hierarchy.lineitem.import.validation.formula.bad.formula.likey.not.exist.fmt.txt";
	public static final String HIER_LI_IMPORT_VALIDATION_FORMULA_CD 					= "services.hierarchy.lineitem.import.validation.invalid.formula_cd.value.fmt.txt";
	/**
	 * The constant name leaves out VALIDATION, but the key keeps the import.validation segment
	 * like its neighbours.
	 */
	public static final String HIER_LI_IMPORT_INCONSISTENT_TIME_PERIODS 				= "services.hierarchy.lineitem.import.validation.inconsistent.time.periods.fmt.txt";	
	public static final String HIER_LI_IMPORT_LEI_ENTITY_ONLY 							= "services.hierarchy.lineitem.lei.entity.only.txt";
	
	
	// LINE ITEM DATAKEY DATA IMPORT VALIDATIONS
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_ENTITY 			= "services.hierarchy.lineitem.data.import.validation.entity.required.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_ENTITY 			= "services.hierarchy.lineitem.data.import.validation.entity.invalid.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_LI_KEY 			= "services.hierarchy.lineitem.data.import.validation.li_key.required.fmt.txt";	
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_LI_KEY 			= "services.hierarchy.lineitem.data.import.validation.li_key.invalid.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_SCENARIO 			= "services.hierarchy.lineitem.data.import.validation.scenario.required.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_SCENARIO 			= "services.hierarchy.lineitem.data.import.validation.scenario.invalid.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_PERIOD 			= "services.hierarchy.lineitem.data.import.validation.period.required.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_PERIOD 			= "services.hierarchy.lineitem.data.import.validation.period.invalid.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_MEASURE_DATE 		= "services.hierarchy.lineitem.data.import.validation.measure_date.required.fmt.txt";	
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_MEASURE_DATE 		= "services.hierarchy.lineitem.data.import.validation.measure_date.invalid.fmt.txt";
	/**
	 * A third measure_date key extends the invalid one with too.old before .fmt.txt. It is a
	 * distinct entry and does not fall back to the plain invalid key.
	 */
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_MEASURE_DATE_TOO_OLD 		= "services.hierarchy.lineitem.data.import.validation.measure_date.invalid.too.old.fmt.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_MEASURE_VAL		= "services.hierarchy.lineitem.data.import.validation.measure_val.required.fmt.txt";	
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_MEASURE_VAL 		= "services.hierarchy.lineitem.data.import.validation.measure_val.invalid.fmt.txt";	
	/**
	 * The duplicate and duplicate-future keys differ only by the future segment before .fmt.txt.
	 */
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_DUPLICATE					= "services.hierarchy.lineitem.data.import.validation.duplicate.fmt.txt";	
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_DUPLICATE_FUTURE			= "services.hierarchy.lineitem.data.import.validation.duplicate.future.fmt.txt";	
	/**
	 * This generic failure key is the only key in the data import group that ends in plain .txt.
	 * Every field check here carries .fmt.
	 */
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_FAILED					= "services.hierarchy.lineitem.data.import.validation.generic.failure.txt";
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_PERIOD_DATE 		= "services.hierarchy.lineitem.data.import.validation.period_date.required.fmt.txt";	
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_PERIOD_DATE 		= "services.hierarchy.lineitem.data.import.validation.period_date.invalid.fmt.txt";
	/**
	 * The workgroup check puts invalid before the field name. That reverses the <field>.invalid
	 * order used by the other keys in this group, so a search for workgroup.invalid finds nothing.
	 */
	public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_WORKGROUP 		= "services.hierarchy.lineitem.data.import.validation.invalid.workgroup.fmt.txt";
	
	// HIERARCHY MAPPING SAVE VALIDATIONS
	public static final String HIER_MAP_DELETE_MULTIPLE_FAIL 								= "services.hierarchy.mapping.delete.id.not.exist.multiple.txt";
	public static final String HIER_MAP_DELETE_FAIL 										= "services.hierarchy.mapping.delete.id.not.exist.fmt.txt";	
	
	
	// HIERARCHY LINE ITEM UPDATE (rest call) VALIDATIONS
	public static final String HIER_LI_UPDATE_LI_KEY_DUPLICATE 							= "services.hierarchy.lineitem.update.validation.likey.duplicate.fmt.txt";
	public static final String HIER_LI_UPDATE_LI_KEY_NOT_EXIST_IN_HIER 					= "services.hierarchy.lineitem.update.validation.likey.not.in.hier.fmt.txt";
	public static final String HIER_LI_UPDATE_WRONG_HIER 			= "services.hierarchy.lineitem.update.validation.wrong.hier.fmt.txt";	
	public static final String HIER_LI_UPDATE_VALIDATION_FORMULA 						= "services.hierarchy.lineitem.update.validation.bad.formula.syntax.fmt.txt";
	public static final String HIER_LI_UPDATE_VALIDATION_FORMULA_BAD_LIKEY 				= "services.hierarchy.lineitem.update.validation.formula.bad.formula.likey.not.exist.fmt.txt";
	/**
	 * As in the import groups, this generic failure key is the only plain .txt key in the update
	 * group. The four checks above it all carry .fmt.
	 */
	public static final String HIER_LI_UPDATE_VALIDATION_FAILED 						= "services.hierarchy.lineitem.update.validation.generic.failure.txt";
	
	
	// HIERARCHY MAPPING SAVE VALIDATIONS SPECIFIC TO HIERARCHIES WITH NO LINE ITEMS
	public static final String HIER_MAP_CREATE_FAIL_SELF_MAPPING 			= "services.hierarchy.mapping.self.mapping.fmt.txt";
	public static final String HIER_MAP_CREATE_FAIL_ALREADY_EXISTS 			= "services.hierarchy.mapping.already.exists.fmt.txt";
	public static final String HIER_MAP_CREATE_FAIL_FROM_KEY_NOT_EXIST 		= "services.hierarchy.mapping.from.key.not.exist.fmt.txt";
	public static final String HIER_MAP_CREATE_FAIL_TO_KEY_NOT_EXIST 		= "services.hierarchy.mapping.to.key.not.exist.fmt.txt";	
	/**
	 * The catch-all for mapping creation ends in self.mapping.validation.generic.txt. It has no
	 * .fmt segment, unlike the specific mapping checks above it, and it shares the self.mapping
	 * stem with the self-mapping check.
	 */
	public static final String HIER_MAP_CREATE_FAIL_VALIDATION 				= "services.hierarchy.mapping.self.mapping.validation.generic.txt";
	
	
	// HIERACHIES
	public static final String HIER_DELETE_FAIL 										= "services.hierarchy.delete.id.not.exist.fmt.txt";
	public static final String HIER_NAME_REQUIRED 										= "services.hierarchy.name.required.txt";
	public static final String HIER_ALREADY_EXISTS 										= "services.hierarchy.already.exists.fmt.txt";
	/**
	 * The rename conflict key has no .fmt segment, while HIER_ALREADY_EXISTS above has one, though
	 * both keys contain already.exists.
	 */
	public static final String HIER_RENAME_CONFLICT 									= "services.hierarchy.rename.already.exists.txt";
	public static final String HIER_NO_ADD_SCENARIO 										= "services.hierarchy.add.scenario.category.fmt.txt";
	public static final String HIER_CAT_NO_DELETE_SYSTEM 								= "services.hierarchy.delete.system.category.fmt.txt";
	public static final String HIER_NO_DELETE_SYSTEM 									= "services.hierarchy.delete.system.hierarchy.fmt.txt";
	/**
	 * The key reads move.system.hierarchy while the constant names a system category, so search by
	 * the key text.
	 */
	public static final String HIER_NO_MOVE_SYSTEM_CATEGORY 							= "services.hierarchy.move.system.hierarchy.fmt.txt";
	/**
	 * The key text is update.system.scenario; none of the words in the constant name after HIER_NO
	 * appear in it.
	 */
	public static final String HIER_NO_LINE_ITEMS_FOR_SCENARIO 							= "services.hierarchy.update.system.scenario.fmt.txt";
	/**
	 * The single and multi delete refusals differ by the leading multi segment, and both end in
	 * .fmt.txt.
	 */
	public static final String HIER_DELETE_FAILED_USED_BY_MG 							= "services.hierarchy.delete.failed.used.by.mg.fmt.txt";
	public static final String HIER_MULTI_DELETE_FAILED_USED_BY_MG 						= "services.hierarchy.multi.delete.failed.used.by.mg.fmt.txt";
	public static final String HIER_NOT_ALLOW_VERSION_UPDATES							= "services.hierarchy.not.allow.version.updates.txt";	
	public static final String HIER_CAT_NOT_FOUND 										= "services.hierarchy.unrecognized.hier.category.txt";
	/**
	 * The locked and workgroup refusals each come as an update and delete pair. The locked pair
	 * ends in .fmt.txt, and the workgroup pair ends in plain .txt.
	 */
	public static final String HIERARCHY_NOT_ALLOW_UPDATES_ON_LOCKED 					= "services.hierarchy.not.allow.updates.on.locked.fmt.txt";
	public static final String HIERARCHY_NOT_ALLOW_DELETE_ON_LOCKED 					= "services.hierarchy.not.allow.delete.on.locked.fmt.txt";
	public static final String HIERARCHY_NOT_ALLOW_UPDATES_WORKGROUP_MEMBERSIP			= "services.hierarchy.not.allow.updates.workgroup.membership.txt";
	public static final String HIERARCHY_NOT_ALLOW_DELETE_WORKGROUP_MEMBERSIP			= "services.hierarchy.not.allow.delete.workgroup.membership.txt";
	public static final String HIERARCHY_NOT_FOUND 										= "services.hierarchy.not.found.fmt.txt";
	/**
	 * These two keys reuse the fail.require.category and fail.no_mod.package endings that also
	 * appear in the sheet template group, under the hierarchy segment instead.
	 */
	public static final String HIERARCHY_REQ_CAT 										= "services.hierarchy.fail.require.category.txt";
	public static final String HIERARCHY_NO_MOD_PACKAGE 								= "services.hierarchy.fail.no_mod.package.txt";	
	
	
	// DATALOADER global and project
	public static final String DATALOAD_IMPORT_VALIDATION_FAILED						= "services.dataload.import.validation.generic.failure.txt";
	
	/**
	 * Every data-load key starts with services.dataload.import.validation. Only four end in plain
	 * .txt: the generic failure key above, the two not.allowed.global keys and the old-format key.
	 */
	public static final String DATALOAD_IMPORT_VALIDATION_INVALID_SCENARIO 					= "services.dataload.import.validation.scenario.invalid.fmt.txt";
	/**
	 * The header checks for duplicates, a hierarchy not found and a missing entity hierarchy sit
	 * under the singular header segment. HEADERS_WRONG below uses the plural headers.
	 */
	public static final String DATALOAD_IMPORT_VALIDATION_DUPLICATE_HEADERS 				= "services.dataload.import.validation.header.duplicate.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_HEADER_HIERARCHY_NOT_FOUND 		= "services.dataload.import.validation.header.hierarchy.not.found.fmt.txt";
	
	public static final String DATALOAD_IMPORT_VALIDATION_HEADER_MISSING_ENTITY_HIERARCHY	= "services.dataload.import.validation.header.missing.entity.hierarchy.fmt.txt";
	/**
	 * The scenario and property id refusals for global loads form a pair differing only in that
	 * field segment, and both end in plain .txt.
	 */
	public static final String DATALOAD_IMPORT_VALIDATION_SCENARIO_NOT_ALLOWED_GLOBAL		= "services.dataload.import.validation.scenario.not.allowed.global.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_PROPERTY_ID_NOT_ALLOWED_GLOBAL	= "services.dataload.import.validation.property.id.not.allowed.global.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_HEADERS_WRONG						= "services.dataload.import.validation.headers.wrong.fmt.txt";
	
	/**
	 * These field keys mirror the line-item data import keys in shape but sit under the dataload
	 * prefix. Each field therefore has its own entry in both groups.
	 */
	public static final String DATALOAD_IMPORT_VALIDATION_MISSING_MEASURE_DATE 				= "services.dataload.import.validation.measure_date.required.fmt.txt";	
	public static final String DATALOAD_IMPORT_VALIDATION_INVALID_MEASURE_DATE 				= "services.dataload.import.validation.measure_date.invalid.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_INVALID_LI_KEY 					= "services.dataload.import.validation.li_key.invalid.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_MISSING_PERIOD 					= "services.dataload.import.validation.period.required.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_INVALID_PERIOD 					= "services.dataload.import.validation.period.invalid.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_MISSING_MEASURE_VAL				= "services.dataload.import.validation.measure_val.required.fmt.txt";	
	/**
	 * For property id, the format key text says not.an.int and the lookup key says not.found. Both
	 * keep the underscore in property_id.
	 */
	public static final String DATALOAD_IMPORT_VALIDATION_BAD_PROPERTY_ID_FORMAT			= "services.dataload.import.validation.property_id.not.an.int.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_BAD_PROPERTY_ID_NOT_FOUND			= "services.dataload.import.validation.property_id.not.found.fmt.txt";	
	public static final String DATALOAD_IMPORT_VALIDATION_MISSING_ENTITY					= "services.dataload.import.validation.entity.required.fmt.txt";
	public static final String DATALOAD_IMPORT_VALIDATION_DUPLICATE							= "services.dataload.import.validation.duplicate.fmt.txt";	
	public static final String DATALOAD_IMPORT_VALIDATION_DETECTED_OLD_FORMAT				= "services.dataload.import.validation.detected.old.format.txt";	
	
	// EVENT LOG 
	public static final String EVENT_LOG_FAIL_DESERIALIZE_JSON 			= "services.event.log.fail.deserialize.json.txt";
	public static final String EVENT_LOG_FAIL_SERIALIZE_JSON 			= "services.event.log.fail.serialize.json.txt";
		
	
	// PROJECTS
	public static final String PROJECT_NAME_REQUIRED 					= "services.project.name.required.txt";
	public static final String PROJECT_AS_OF_DATE_REQUIRED 				= "services.project.as.of.date.required.txt";	
	public static final String PROJECT_AS_OF_DATE_INVALID 				= "services.project.as.of.date.invalid.txt";
	public static final String PROJECT_PROCESS_START_DATE_INVALID		= "services.project.process.start.date.invalid.txt";
	public static final String PROJECT_PROCESS_DEF_INVALID				= "services.project.process.def.invalid.fmt.txt";
	public static final String PROJECT_PROCESS_NOT_FOUND				= "services.project.process.id.not.exist.txt";
	public static final String PROJECT_PROCESS_DEF_AND_PROCESS_DATE_REQUIRED = "services.project.process.def.and.date.required.txt";
	/**
	 * The project delete keys follow the multiple.txt and fmt.txt pattern also used by the
	 * general, mapping and sheet delete keys.
	 */
	public static final String PROJECT_DELETE_MULTIPLE_FAIL 			= "services.project.delete.id.not.exist.multiple.txt";
	public static final String PROJECT_DELETE_FAIL 						= "services.project.delete.id.not.exist.fmt.txt";
	public static final String PROJECT_NOT_FOUND						= "services.project.id.not.exist.fmt.txt";
	/**
	 * The not-up-to-date message and its remediation form a pair. Only the message key is a .fmt
	 * key.
	 */
	public static final String PROJECT_NOT_UP_TO_DATE					= "services.project.not.up.to.date.fmt.txt";
	public static final String PROJECT_NOT_UP_TO_DATE_REMEDIATION		= "services.project.not.up.to.date.remediation.txt";
	/**
	 * The details key extends the version conflict key with a details segment. The entity details
	 * key below uses the same shape, but no key in this file reads
	 * services.project.entity.conflict.fmt.txt.
	 */
	public static final String PROJECT_HIERACHY_VERSION_CONFLICT		= "services.project.hierarchy.version.conflict.fmt.txt";
	public static final String PROJECT_HIERACHY_VERSION_CONFLICT_DETAILS= "services.project.hierarchy.version.conflict.details.fmt.txt";
	public static final String PROJECT_ENTITY_CONFLICT_DETAILS			= "services.project.entity.conflict.details.fmt.txt";
	/**
	 * For sheet template versions, the one.version key ends in plain .txt and the dup.version key
	 * in .fmt.txt.
	 */
	public static final String PROJECT_ONE_VERSION_OF_SHEET_TEMPLATE	= "services.project.sheet.template.one.version.txt";
	public static final String PROJECT_ONE_VERSION_OF_SHEET_TEMPLATE_DUP= "services.project.sheet.template.dup.version.fmt.txt";
	/**
	 * All five project locked and workgroup refusals (update, create, delete) end in plain .txt.
	 * This differs from the hierarchy group, where the locked pair carries .fmt.
	 */
	public static final String PROJECT_NOT_ALLOW_UPDATES_ON_LOCKED 		= "services.project.not.allow.updates.on.locked.txt";
	public static final String PROJECT_NOT_ALLOW_UPDATES_WORKGROUP_MEMBERSHIP 		= "services.project.not.allow.updates.workgroup.membership.txt";
	public static final String PROJECT_NOT_ALLOW_CREATE_WORKGROUP_MEMBERSHIP 		= "services.project.not.allow.create.workgroup.membership.txt";
	public static final String PROJECT_NOT_ALLOW_DELETE_ON_LOCKED		= "services.project.not.allow.delete.on.locked.txt";
	public static final String PROJECT_NOT_ALLOW_DELETE_WORKGROUP_MEMBERSHIP		= "services.project.not.allow.delete.workgroup.membership.txt";
	public static final String PROJECT_DUPLICATE_NAME					= "services.project.duplicate.name.fmt.txt";
	/**
	 * The property keys use the plural properties segment under services.project. The key-name
	 * check reads properties.missing.key.name, without the validation segment its constant name
	 * suggests.
	 */
	public static final String PROJECT_PROPERTY_ID_NOT_FOUND			= "services.project.properties.not.found.fmt.txt";
	public static final String PROJECT_PROPERTY_DELETE_FAIL				= "services.project.properties.delete.id.not.exist.fmt.txt";
	public static final String PROJECT_PROPERTY_NO_PERMISSION			= "services.project.properties.no.permission.fmt.txt";	
	public static final String PROJECT_PROPERTY_DELETE_NOT_ALLOWED_IN_USE	= "services.project.properties.delete.fail.in.use.fmt.txt";
	public static final String PROJECT_PROPERTY_VALIDATION_UNIQUNESS_FAIL	= "services.project.properties.validation.uniqueness.fmt.txt";
	public static final String PROJECT_PROPERTY_VALIDATION_NAME_REQUIRED	= "services.project.properties.validation.name.required.fmt.txt";
	public static final String PROJECT_PROPERTY_VALIDATION_NAMESPACE_REQUIRED	= "services.project.properties.validation.namespace.required.fmt.txt";
	public static final String PROJECT_PROPERTY_VALIDATION_KEYNAME_REQUIRED	= "services.project.properties.missing.key.name.txt";
	/**
	 * The update-failed and create-failed property keys differ only in update versus create, and
	 * both are plain .txt.
	 */
	public static final String PROJECT_PROPERTY_UPDATE_FAILED			= "services.project.properties.update.failed.txt";	
	public static final String PROJECT_PROPERTY_CREATE_FAILED			= "services.project.properties.create.failed.txt";
	public static final String PROJECT_PROPERTY_VALIDATION_REMEDIATION	= "services.project.properties.validation.remediation.txt";
	
	
	// TASKS
	public static final String TASKS_NO_VALID_TRANSITIONS					= "services.tasks.update.evaluation.failure.fmt.txt";
	public static final String TASKS_NO_VALID_TRANSITIONS_REMEDIATION		= "services.tasks.update.evaluation.failure.remediation.fmt.txt";	
	public static final String TASKS_USER_NOT_ALLOWED						= "services.tasks.update.user.role.failure.fmt.txt";
	/**
	 * The view-changes variants replace the update segment with view.changes. The not-active
	 * variant also drops the task segment, reading view.changes.not.active.
	 */
	public static final String TASKS_USER_NOT_ALLOWED_VIEW_CHANGES			= "services.tasks.view.changes.user.role.failure.fmt.txt";
	public static final String TASKS_USER_NOT_ALLOWED_REMEDIATION			= "services.tasks.update.user.role.failure.remediation.fmt.txt";
	public static final String TASKS_USER_NOT_ALLOWED_ACTION				= "services.tasks.update.user.role.action.failure.fmt.txt";	
	/**
	 * The script keys cover no action, running, and running during an iteration. The iteration key
	 * extends script.running with an iteration segment.
	 */
	public static final String TASKS_USER_NO_SCRIPT_RUN						= "services.tasks.no.action.failure.fmt.txt";
	public static final String TASKS_USER_SCRIPT_RUNNNING					= "services.tasks.script.running.failure.fmt.txt";
	public static final String TASKS_NO_ITERATION_SCRIPT_RUNNING			= "services.tasks.script.running.iteration.failure.fmt.txt";	
	/**
	 * The success and error script keys differ only in the success versus error segment, and both
	 * carry .fmt.
	 */
	public static final String TASKS_SCRIPT_SUCCESS							= "services.tasks.script.success.fmt.txt";
	public static final String TASKS_SCRIPT_ERROR							= "services.tasks.script.error.fmt.txt";	
	public static final String TASKS_TASK_NOT_ACTIVE					= "services.tasks.update.task.not.active.failure.fmt.txt";
	public static final String TASKS_TASK_NOT_ACTIVE_VIEW_CHANGES		= "services.tasks.view.changes.not.active.failure.fmt.txt";
	public static final String TASKS_TASK_NOT_ACTIVE_REMEDIATION		= "services.tasks.update.task.not.active.failure.remediation.fmt.txt";
	
	
	// REPORT CONFIGURATIONS/CATEGORY/TEMPLATES
	public static final String REPORT_CONFIG_NOT_FOUND 				= "rest.report.configuration.not.found.txt";
	public static final String REPORT_CONFIG_CATEGORY_NOT_FOUND		= "rest.report.configuration.category.not.found.txt";
	/**
	 * The category and taxonomy duplicate keys sit under rest. with no report segment, and both
	 * carry .fmt.
	 */
	public static final String CATEGORY_DUPLICATE					= "rest.category.duplicate.fmt.txt";
	public static final String TAXONOMY_DUPLICATE					= "rest.taxonomy.duplicate.fmt.txt";
	public static final String REPORT_CONFIG_NOT_FOUND_REMEDIATION 	= "rest.report.configuration.not.found.remediation.txt";
	public static final String REPORT_CONFIG_ATTACH_DESC 			= "services.report.config.attach.desc.fmt.txt";
	public static final String REPORT_CONFIG_TEMPLATE_NOT_FOUND		= "rest.report.configuration.template.not.found.fmt.txt";
	public static final String CATEGORY_DEFAULT 					= "services.category.default.txt";
	/**
	 * The plus.delimited key extends invalid.formula with two more segments. It is a separate
	 * entry and not a variant looked up through the shorter key.
	 */
	public static final String REPORT_INVALID_REFERENCE 			= "services.report.invalid.reference.fmt.txt";
	public static final String REPORT_INVALID_FORMULA 				= "services.report.invalid.formula.fmt.txt";
	public static final String REPORT_INVALID_FORMULA_PLUS_DELIMITED = "services.report.invalid.formula.plus.delimited.fmt.txt";
	public static final String REPORT_NOT_EXPORTABLE 				= "services.report.not.exportable.fmt.txt";
	/**
	 * The RDM export key sits under services.report.export, although its constant lacks the
	 * REPORT_ prefix its neighbours use.
	 */
	public static final String EXPORT_TO_RDM_WITH_ONE_ONLY 			= "services.report.export.rdm.one.only.txt";
	public static final String REPORT_CONFIG_DUPLICATE_NAME 		= "services.report.configuration.duplicate.fmt.txt";
	/**
	 * The locked-project refusals for publish, delete and modify all end in plain .txt. The keys
	 * write modify where the last constant says MODIFIED.
	 */
	public static final String REPORT_CONFIG_CANNOT_PUBLISH_IN_LOCKED_PROJECT = "services.report.cannot.publish.locked.project.txt";
	public static final String REPORT_CONFIG_CANNOT_DELETE_IN_LOCKED_PROJECT = "services.report.cannot.delete.locked.project.txt";
	public static final String REPORT_CONFIG_CANNOT_MODIFIED_IN_LOCKED_PROJECT = "services.report.cannot.modify.locked.project.txt";
	/**
	 * The likey and datakey access keys differ only in that final noun.
	 */
	public static final String REPORT_CANNOT_ACCESS_LIKEY 			= "services.report.cannot.access.likey.fmt.txt";
	public static final String REPORT_CANNOT_ACCESS_DATAKEY 		= "services.report.cannot.access.datakey.fmt.txt";
	/**
	 * Of the three drilldown keys, two end in plain .txt and the output-errors key carries .fmt.
	 */
	public static final String REPORT_DRILLDOWN_NOT_DEFINED 		= "services.report.drilldown.not.defined.txt";
	public static final String REPORT_DRILLDOWN_NO_OUTPUT 			= "services.report.drilldown.no.output.txt";
	public static final String REPORT_DRILLDOWN_OUTPUT_ERRORS 		= "services.report.drilldown.output.errors.fmt.txt";
	public static final String REPORT_TIME_PERIOD_ERROR 			= "services.report.tp.error.fmt.txt";
	
	// USER PREFERENCES
	public static final String USER_PREF_PATCH_FAIL 				= "rest.message.user.pref.patch.fail.txt";
	
	
	// SHEETS/SHEET TEMPLATES
	public static final String SHEET_DATA_NOT_FOUND 				= "services.message.sheet.data.not.found.fmt.txt";
	/**
	 * SHEET_NOT_FOUND uses services.message.sheet, like SHEET_DATA_NOT_FOUND above, while the
	 * other sheet keys use services.sheet. As a result, SHEET_NOT_FOUND and
	 * SHEET_WITH_NAME_NOT_FOUND sit under different prefixes.
	 */
	public static final String SHEET_NOT_FOUND 						= "services.message.sheet.not.found.fmt.txt";
	public static final String SHEET_WITH_NAME_NOT_FOUND 			= "services.sheet.with.name.not.found.fmt.txt";
	public static final String SHEET_HIERARCHY_TOO_LARGE 			= "services.sheet.hierarchy.too.large.fmt.txt";
	/**
	 * This key is filed with the sheets, but it reads services.message.scenario.
	 */
	public static final String SCENARIO_NOT_FOUND 					= "services.message.scenario.not.found.fmt.txt";	
	public static final String SHEET_DELETE_MULTIPLE_FAIL 			= "services.sheet.delete.id.not.exist.multiple.txt";
	/**
	 * SHEET_TEMPLATE_REQ_CATEGORY and SHEET_TEMPLATE_REQ_CAT below have keys that differ only in
	 * the .fmt segment. Picking the wrong constant still compiles and selects the other text.
	 */
	public static final String SHEET_TEMPLATE_REQ_CATEGORY 			= "services.sheet.template.fail.require.category.fmt.txt";	
	public static final String SHEET_TEMPLATE_REQ_NAME				= "services.sheet.template.fail.require.name.txt";	
	public static final String SHEET_TEMPLATE_REQ_CAT 				= "services.sheet.template.fail.require.category.txt";	
	public static final String SHEET_TEMPLATE_NO_MOD_PACKAGE 		= "services.sheet.template.fail.no_mod.package.txt";
	public static final String SHEET_TEMPLATE_VERSION_EXISTS		= "services.sheet.template.version.already.exists.fmt.txt";
	public static final String SHEET_TEMPLATE_EXISTS				= "services.sheet.template.already.exists.fmt.txt";
	public static final String SHEET_TEMPLATE_NOT_FOUND				= "services.sheet.template.not.found.fmt.txt";
	public static final String SHEET_TEMPLATE_SAME_HIER_MULTIPLE	= "services.sheet.template.fail.duplicate.hierarchy.fmt.txt";
	public static final String SHEET_TEMPLATE_INVALID_ORDER			= "services.sheet.template.fail.invalid.order.fmt.txt";
	/**
	 * The invalid-levels and invalid-hidden-time keys end in plain .txt, unlike the invalid-order
	 * key above.
	 */
	public static final String SHEET_TEMPLATE_INVALID_LEVELS		= "services.sheet.template.fail.invalid.levels.txt";
	public static final String SHEET_TEMPLATE_INVALID_HIDDEN_TIME	= "services.sheet.template.fail.invalid.hidden.time.txt";
	/**
	 * Among the save keys, the no-datakey key and the generic save failure key end in plain .txt.
	 * The other save keys carry .fmt.
	 */
	public static final String SHEET_DATA_SAVE_NO_DATAKEY			= "services.sheet.datakey.not.provided.txt";
	public static final String SHEET_DATA_SAVE_NO_TIME_KEY			= "services.sheet.time.likey.not.found.fmt.txt";
	public static final String SHEET_DATA_SAVE_FAILURE				= "services.sheet.save.failure.txt";
	public static final String SHEET_DATA_SAVE_NO_REQUIRED_COMMENT	= "services.sheet.no.required.comment.fmt.txt";
	public static final String SHEET_DATA_SAVE_NO_WRITE_DATA		= "services.sheet.no.write.data.fmt.txt";
	public static final String SHEET_DATA_SAVE_NO_WRITE_HISTORY		= "services.sheet.no.write.history.fmt.txt";
	public static final String SHEET_DATA_SAVE_BAD_DATAKEY			= "services.sheet.bad.datakey.fmt.txt";
	public static final String SHEET_TEMPLATE_RENAME_CONFLICT 		= "services.sheet.template.rename.already.exists.txt";
	public static final String SHEET_TEMPLATE_NOT_ALLOW_VERSION_UPDATES				= "services.sheet.template.not.allow.version.updates.txt";	
	/**
	 * The template locked pair carries .fmt, while the workgroup pair below is plain .txt, the
	 * same split as in the hierarchy group.
	 */
	public static final String SHEET_TEMPLATE_NOT_ALLOW_UPDATES_ON_LOCKED 			= "services.sheet.template.not.allow.updates.on.locked.fmt.txt";
	public static final String SHEET_TEMPLATE_NOT_ALLOW_DELETE_ON_LOCKED 			= "services.sheet.template.not.allow.delete.on.locked.fmt.txt";
	public static final String SHEET_TEMPLATE_MAX_PERIODS 			= "services.sheet.template.max.periods.exceeded.fmt.txt";
	public static final String SHEET_TEMPLATE_NOT_ALLOW_UPDATES_WORKGROUP_MEMBERSHIP = "services.sheet.template.not.allow.updates.workgroup.membership.txt";
	public static final String SHEET_TEMPLATE_NOT_ALLOW_DELETE_WORKGROUP_MEMBERSHIP = "services.sheet.template.not.allow.delete.workgroup.membership.txt";
	public static final String SHEET_TEMPLATE_BAD_REFINE			= "services.sheet.template.bad.refine.fmt.txt";
	/**
	 * Among the visibility keys, the axis and unbalanced-start keys carry .fmt. The filters and
	 * no-scenarios keys end in nodes.txt.
	 */
	public static final String SHEET_NO_VISIBILITY_AXIS				= "services.sheet.no.visibility.axis.fmt.txt";
	public static final String SHEET_NO_VISIBILITY_UNBALANCED_START	= "services.sheet.no.visibility.axis.unbalanced.start.nodes.fmt.txt";
	public static final String SHEET_NO_VISIBILITY_FILTERS			= "services.sheet.no.visibility.filters.nodes.txt";
	public static final String SHEET_NO_VISIBILITY_NO_SCENARIOS		= "services.sheet.no.visibility.no.scenarios.nodes.txt";
	public static final String SHEET_CROSSING_TOO_LARGE				= "services.sheet.crossing.too.large.fmt.txt";
	
	// SCENARIOS/VARIABLES
	public static final String SCENARIO_COMMENT_FORMULA_BAD_OBJECT_INSTANCE = "rest.message.scenario.comment.object.instance.not.exist.fmt.txt";
	/**
	 * SCENARIO_IMPORT_VALIDATION_INVALID_PERIOD and SCENARIO_IMPORT_INVALID_PERIOD have keys that
	 * differ only in the leading rest. versus services. segment.
	 */
	public static final String SCENARIO_IMPORT_VALIDATION_INVALID_PERIOD 	= "rest.scenario.import.invalid.period.txt";
	public static final String SCENARIO_IMPORT_VALIDATION_RELATIVE_HORIZONS = "rest.scenario.import.relative.intervals.txt";
	public static final String SCENARIO_IMPORT_VALIDATION_INVALID_PERIOD_REMEDIATION = "rest.scenario.import.invalid.period.remediation.txt";
	/**
	 * The key text reads multiple.horizons, not missing. Its remediation key below is the same key
	 * with a remediation segment added.
	 */
	public static final String SCENARIO_IMPORT_VALIDATION_MISSING_HORIZONS	= "rest.scenario.import.multiple.horizons.txt";
	public static final String SCENARIO_IMPORT_VALIDATION_MISSING_HORIZONS_REMEDIATION = "rest.scenario.import.multiple.horizons.remediation.txt";
	/**
	 * This key starts directly with scenario. and has no rest. or services. segment. Its
	 * remediation partner is a services. key.
	 */
	public static final String SCENARIO_IMPORT_VALIDATION_MISSING_PERTS 	= "scenario.import.missing.perts.txt";
	public static final String SCENARIO_IMPORT_INVALID_CHANGE_TYPE 		= "services.scenario.import.invalid.change.txt";
	public static final String SCENARIO_IMPORT_VALIDATION_MISSING_PERTS_REMEDIATION = "services.scenario.import.missing.perts.remediation.txt";
	public static final String SCENARIO_IMPORT_VALIDATION_INVALID_SCENARIO  = "rest.scenario.import.invalid.import.txt";
	public static final String SCENARIO_IMPORT_MISSING_PERIOD_TYPE  		= "services.scenario.import.missing.period.type.txt";
	public static final String SCENARIO_IMPORT_INVALID_PERIOD  				= "services.scenario.import.invalid.period.txt";
	/**
	 * The key text reads invalid.period.remediation under services. It is the counterpart of
	 * SCENARIO_IMPORT_VALIDATION_INVALID_PERIOD_REMEDIATION, which uses rest.
	 */
	public static final String SCENARIO_IMPORT_MISSING_PERIOD_REMEDIATION 	= "services.scenario.import.invalid.period.remediation.txt";
	public static final String SCENARIO_IMPORT_MISSING_DATES 			= "services.scenario.import.missing.dates.txt";	
	/**
	 * This key writes periodType in camel case, while most keys here are dotted lowercase words.
	 */
	public static final String SCENARIO_INVALID_PERIOD				   	= "services.scenario.invalid.periodType.fmt.txt";
	/**
	 * In the update-request pair, the remediation key carries .fmt and the message key does not.
	 */
	public static final String SCENARIO_IMPORT_BAD_UPDATE_REQUEST	 	= "rest.scenario.import.update.request.txt";	
	public static final String SCENARIO_IMPORT_BAD_UPDATE_REMEDIATION 	= "rest.scenario.import.update.request.remediation.fmt.txt";	
	public static final String SCENARIO_DELETE_FAILED_SCENARIO_USED_BY_MGRUN = "services.scenario.delete.failed.used.by.model.group.run.fmt.txt";
	/**
	 * The variable history conflict pair follows the usual form: the message is a .fmt key and the
	 * remediation is plain .txt.
	 */
	public static final String VARIABLE_HISTORY_CONFLICT 				= "services.variable.history.conflict.fmt.txt";
	public static final String VARIABLE_HISTORY_CONFLICT_REMEDIATION 	= "services.variable.history.conflict.remediation.txt";	
	public static final String SCENARIO_CANNOT_MODIFY_IN_LOCKED_PROJECT		= "services.scenario.cannot.modify.locked.project.txt";	
	/**
	 * Same-version import refusals exist separately for scenarios, models and model groups, each
	 * with its own .fmt key.
	 */
	public static final String SCENARIO_CANNOT_IMPORT_OVER_SAME_VERSION		= "services.scenario.cannot.import.over.same.version.fmt.txt";	
	
	// SHEET HISTORY
	public static final String SHEET_HISTORY_FAILED 					= "rest.message.sheet.history.failed.fmt.txt";

	// ATTACHMENTS AND COMMENTS
	public static final String ATTACHMENT_NOT_FOUND 					= "services.attachment.not.found.fmt.txt";
	/**
	 * COMMENT_DELETE_FAIL has a key under services.attachment.delete, so a search for
	 * comment.delete finds nothing. COMMENT_CREATE_FAIL, next, does use services.comment.
	 */
	public static final String COMMENT_DELETE_FAIL 					    = "services.attachment.delete.id.not.exist.fmt.txt";
	public static final String COMMENT_CREATE_FAIL 					    = "services.comment.create.not.active.fmt.txt";
	public static final String ATTACHMENT_CREATE_FAIL 					= "services.attachment.create.not.active.fmt.txt";
	/**
	 * The no-node variant of attachment creation reads create.node.not.found rather than the
	 * create.not.active of the key above.
	 */
	public static final String ATTACHMENT_CREATE_FAIL_NO_NODE 			= "services.attachment.create.node.not.found.fmt.txt";
	
	
	// EXCEL
	public static final String VAR_MISSING 								= "services.excel.var.missing.fmt.txt";
	public static final String SHEET_MISSING 							= "services.excel.unknown.sheet.name.fmt.txt";
	public static final String MISMATCHED_PROJECT						= "services.excel.mismatched.project.txt";
	public static final String EXCEL_IMPORT_MISSING_HIERARCHY			= "services.excel.import.missing.hierarchy.txt";
	public static final String EXCEL_IMPORT_BAD_FORMULA					= "services.excel.import.bad.formula.fmt.txt";
	
	// MISC
	public static final String MODEL_RUNNING_NO_FUTURE_DATA 			= "services.model.running.no.future.data.fmt.txt";
	public static final String MODEL_RUNNING_NO_HISTORICAL_DATA 		= "services.model.running.no.history.data.fmt.txt";

	
	
	// PROCESS DEFINITION
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION 				= "services.processdef.validation.generic.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_REQUIRED = "services.processdef.validation.value.required.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_SHEET_REQUIRED = "services.processdef.validation.sheet.required.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_DUPLICATED = "services.processdef.validation.value.duplicated.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_MULTIPLE_START = "services.processdef.validation.multiple.start.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_BAD_VALUE = "services.processdef.validation.bad.value.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_JSON = "services.processdef.validation.invalid.json.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_UNKNOWN_TASK	= "services.processdef.validation.unknown.task.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_UNKNOWN_TASKPARM	= "services.processdef.validation.unknown.taskparm.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_VALUE	= "services.processdef.validation.invalid.parm.value.fmt.txt";
	/**
	 * The numeric-values key is plain .txt, one of the few among the process definition checks,
	 * along with the concurrent-update key.
	 */
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NUMERIC_VALUES = "services.processdef.validation.numeric.values.txt";
	/**
	 * The access checks insert an access segment. The constant says UNKNOWN_PARM where the key
	 * reads unknown.property.
	 */
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ACCESS_UNKNOWN_PARM	= "services.processdef.validation.access.unknown.property.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ACCESS_MISSING_VALUES = "services.processdef.validation.access.missing.values.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ACCESS_INVALID_VALUE	= "services.processdef.validation.access.invalid.value.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ACCESS_INVALID_JSON	= "services.processdef.validation.access.invalid.json.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_DATA_KEY = "services.processdef.validation.invalid.data.key.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_TOO_LONG = "services.processdef.validation.value.too.long.fmt.txt";	
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_START = "services.processdef.validation.no.start.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_END = "services.processdef.validation.no.end.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_STANDARD_ACTION = "services.processdef.validation.standard.action.fmt.txt";
	/**
	 * The transition checks carry trans in the key. The no.trans.from and no.trans.to keys put no
	 * before trans, and the circular key puts trans last.
	 */
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_MISSING_ID = "services.processdef.validation.trans.missing.id.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_INVALID_ID = "services.processdef.validation.trans.invalid.id.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_CIRCULAR_TRANS = "services.processdef.validation.circular.trans.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_FROM_END = "services.processdef.validation.trans.from.end.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_TRANS_FROM = "services.processdef.validation.no.trans.from.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_TRANS_TO = "services.processdef.validation.no.trans.to.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_EXPR_INCONSISTENT = "services.processdef.validation.expr.inconsistent.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_OBJECT_TYPE = "services.processdef.validation.invalid.object.type.fmt.txt";
	/**
	 * This is the only constant in the file named WARN. Its key still sits under the validation
	 * segment like the FAIL checks around it.
	 */
	public static final String PROCESS_DEF_CREATE_WARN_INVALID_CONTROL_ENTRY = "services.processdef.validation.invalid.control.entry.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_AMBIGUOUS_MATCHES = "services.processdef.validation.ambiguous.matches.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_MULTIPLE_SYNCS = "services.processdef.validation.trans.multiple.syncs.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ONE_SYNC = "services.processdef.validation.trans.one.sync.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_DUPLICATE_TRANS = "services.processdef.validation.trans.duplicate.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_SAS_SCRIPT_REQ = "services.processdef.validation.sas.script.reg.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ON_SUCCESS = "services.processdef.validation.on.success.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ON_ERROR = "services.processdef.validation.on.error.fmt.txt";
	/**
	 * The script-not-found and script-version-not-found keys differ by the version segment.
	 */
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_SCRIPT_NOT_FOUND	= "services.processdef.validation.script.not.found.fmt.txt";
	public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_SCRIPT_VERSION_NOT_FOUND	= "services.processdef.validation.script.version.not.found.fmt.txt";
	/**
	 * The in-use refusals for delete and update differ only in that verb. The concurrent-update
	 * key after them is plain .txt.
	 */
	public static final String PROCESS_DEF_DELETE_DEF_IN_USE						= "services.processdef.delete.in.use.fmt.txt";	
	public static final String PROCESS_DEF_UPDATE_DEF_IN_USE						= "services.processdef.update.in.use.fmt.txt";	
	public static final String PROCESS_DEF_CREATE_CONFLICT							= "services.processdef.update.concurrent.txt";
		
	/**
	 * Nineteen keys under services.processdef.audit.changes.csv.header follow. Their declaration
	 * order is not part of their values, so no column order is fixed here.
	 */
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_SOURCE = "services.processdef.audit.changes.csv.header.source.worksheet.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_VALUE = "services.processdef.audit.changes.csv.header.value.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_USER = "services.processdef.audit.changes.csv.header.user.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_DATE = "services.processdef.audit.changes.csv.header.date.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_CHANGE_TYPE = "services.processdef.audit.changes.csv.header.change.type.txt";
	/**
	 * The comment, numeric and formula change-type keys each extend the change.type key with one
	 * more segment.
	 */
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_CHANGE_TYPE_COMMENT = "services.processdef.audit.changes.csv.header.change.type.comment.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_CHANGE_TYPE_NUMERIC = "services.processdef.audit.changes.csv.header.change.type.numeric.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_CHANGE_TYPE_FORMULA = "services.processdef.audit.changes.csv.header.change.type.formula.txt";	
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_PROJECT_NAME = "services.processdef.audit.changes.csv.header.project.name.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_PROJECT_ITERATION = "services.processdef.audit.changes.csv.header.project.iteration.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_AUDIT_TIMESTAMP = "services.processdef.audit.changes.csv.header.audit.timestamp.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_PROJECT_ID = "services.processdef.audit.changes.csv.header.project.id.txt";	
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_DATAKEY = "services.processdef.audit.changes.csv.header.datakey.txt";
	/**
	 * The count keys cover total, worksheet, global, project and model group load. Only the
	 * worksheet, global and project counts include the dataload segment.
	 */
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_TOTAL_COUNT = "services.processdef.audit.changes.csv.header.total.changes.count.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_WORKSHEET_COUNT = "services.processdef.audit.changes.csv.header.dataload.worksheet.changes.count.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_GLOBAL_COUNT = "services.processdef.audit.changes.csv.header.dataload.global.changes.count.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_PROJECT_COUNT = "services.processdef.audit.changes.csv.header.dataload.project.changes.count.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_MG_LOAD_COUNT = "services.processdef.audit.changes.csv.header.model.group.execution.load.changes.count.txt";	
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_HEADER_WORKSHEET_DETAILS = "services.processdef.audit.changes.csv.header.worksheet.changes.detail.txt";
	
	/**
	 * The attachment name and description keys are plain .txt, while the audit-fail key carries
	 * .fmt.
	 */
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_ATT_NAME = "services.processdef.audit.changes.attachment.name.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_CSV_ATT_DESC = "services.processdef.audit.changes.attachment.desc.txt";
	public static final String PROCESS_DEF_AUDIT_CHANGES_AUDIT_FAIL = "services.processdef.audit.changes.audit.fail.fmt.txt";
	
	
	// ROLE BASED SECURITY
	public static final String ROLE_BASED_SECURITY_FAILURE_REMEDIATION 	= "rest.role.based.security.failure.remediation.txt";
	public static final String SECURITY_THIS_ACTION_REQUIRES_ADMIN		= "services.this.action.requires.admin.privileges.txt";	
	
	// NOTIFICATION SERVICE
	public static final String NOTIFICATION_EMAIL_SUBJECT_START 		= "services.process.task.started.subject.fmt.txt";
	public static final String NOTIFICATION_EMAIL_BODY			 		= "services.process.task.started.body.fmt.txt";
	public static final String NOTIFICATION_EMAIL_BODY_DESC		 		= "services.process.task.started.body.with.description.fmt.txt";	
	
	/**
	 * The time hierarchy category key sits under services.hierarchy even though it is filed apart
	 * from the hierarchy group.
	 */
	public static final String TIME_HIERARCHY_CATEGORY_NAME 			= "services.hierarchy.time.hierarchy.category.name.txt";
	
	
	// MODELS
	public static final String NO_MODELS_FOLDERS_FOUND								= "services.model.no.model.folders.found.fmt.txt";
	public static final String IMPORTING_UNSUPPORTED_MODEL_FORM						= "services.model.importing.unsupported.model.form.fmt.txt";
	public static final String FAILED_TO_GET_APPLICATION_SETTING					= "services.misc.failed.to.get.application.setting.fmt.txt";
	public static final String IMPORTING_UNSUPPORTED_VARIABLE_CALCULATION_TYPE 		= "services.model.importing.unsupported.variable.calculation.type.fmt.txt";
	public static final String MODEL_WITH_KEY_DOES_NOT_EXIST						= "services.model.model.with.key.does.not.exist.fmt.txt";
	public static final String MODEL_DELETE_FAILED_MODEL_USED_BY_MG				= "services.model.delete.failed.model.used.by.mg.fmt.txt";	
	/**
	 * The registration and unregistration refusals differ only in reg versus unreg.
	 */
	public static final String MODEL_REG_NOT_SUPPORTED_WHEN_MRM_NOT_INSTALLED 		= "services.model.reg.not.available.mrm.not.there.fmt.txt";
	public static final String MODEL_UNREG_NOT_SUPPORTED_WHEN_MRM_NOT_INSTALLED 	= "services.model.unreg.not.available.mrm.not.there.fmt.txt";
	public static final String MODEL_IMPORT_INVALID_LOCATION 						= "services.modelimport.invalid.location.given.fmt.txt";
	public static final String MODEL_CANNOT_IMPORT_OVER_MODEL_YOU_HAVE_NO_ACCESS_TO		= "services.model.cannot.replace.model.you.have.no.access.to.fmt.txt";
	public static final String FAILED_TO_REGISTER_MODEL_IN_MRM											= "services.model.mrm.registration.failure.fmt.txt";
	
	
	/**
	 * This key sits under services.report and writes getExcel in camel case, although it is
	 * declared among the model constants.
	 */
	public static final String MAX_EXCEL_CELL_LENGTH_EXCEEDED										= "services.report.getExcel.value.too.long.fmt.txt";
	
	// MODEL GROUPS
	public static final String MODELGROUP_NAME_MISSING 								= "services.modelgroup.name.missing.txt";
	public static final String MODELGROUP_ALREADY_EXISTS 							= "services.modelgroup.name.already.exists.fmt.txt";
	/**
	 * The business assumption keys spell out business.assumption. The reserved-name key is plain
	 * .txt, and the duplicate key further down joins duplicate and business with an underscore.
	 */
	public static final String MODELGROUP_BUS_ASSUMP_NAME_INVALID 					= "services.modelgroup.business.assumption.name.invalid.fmt.txt";
	public static final String MODELGROUP_RESERVED_BUS_ASSUMP_NAME 					= "services.modelgroup.reserved.business.assumption.name.txt";
	public static final String MODELGROUP_BUS_ASSUMP_VALUE_NULL						= "services.modelgroup.business.assumption.value.null.fmt.txt";	
	public static final String MODELGROUP_MULTIPLE_MODEL_VERSIONS_NOT_ALLOWED 		= "services.modelgroup.multiple.model.version.not.allowed.fmt.txt";
	public static final String MODELGROUP_HIERARCHY_DOES_NOT_EXIST 					= "services.modelgroup.hierarchy.doesnot.exist.fmt.txt";
	public static final String MODELGROUP_NOT_FOUND 								= "services.modelgroup.not.found.fmt.txt";
	public static final String MODELGROUP_BAD_CLASS_VARNAME 						= "services.modelgroup.bad.class.var.name.fmt.txt";
	public static final String MODELGROUP_BAD_OUTPUT_VARNAME 						= "services.modelgroup.bad.output.var.name.fmt.txt";
	public static final String MODELGROUP_OUTPUT_VARIABLE_HIERARCHY_MUST_BE_CUSTOM_HIERARCHY = "services.modelgroup.outvar.hier.must.be.custom.hier.fmt.txt";
	public static final String MODELGROUP_INVALID_PERIOD_TYPE 						= "services.modelgroup.invalid.period.type.fmt.txt";
	public static final String MODELGROUP_INCONSISTENT_TIME_PERIOD_TYPES 			= "services.modelgroup.inconsistent.time.period.types.fmt.txt";
	public static final String MODELGROUP_NON_UNIQUE_CLASS_VAR_NAME 				= "services.modelgroup.nonunique.classvar.name.fmt.txt";
	public static final String MODELGROUP_MEMBER_NAME_NOT_AT_LEVEL 					= "services.modelgroup.member.name.not.at.level.fmt.txt";
	public static final String MODELGROUP_ERROR_RUNNING_MODEL_GROUP 				= "services.modelgroup.midtier.error.running.mg.fmt.txt";
	/**
	 * The two warning keys add a warning segment after modelgroup and differ only in future versus
	 * history.
	 */
	public static final String MODELGROUP_NO_FUTURE_DATA_FOR_ALL_MODEL_VARS 		= "services.modelgroup.warning.no.future.data.for.all.model.vars.fmt.txt";
	public static final String MODELGROUP_NO_HISTORY_DATA_FOR_ALL_MODEL_VARS		= "services.modelgroup.warning.no.history.data.for.all.model.vars.fmt.txt";
	public static final String MODELGROUP_NO_MODEL_INPUT_VARIABLES_DEFINED			= "services.modelgroup.no.model.input.vars.fmt.txt";	
	public static final String MODELGROUP_NO_SCEN_NO_HIST_DATA						= "services.modelgroup.no.scen.no.hist.data.fmt.txt";	
	public static final String MODELGROUP_RUNNING_NO_FUTURE_DATA 					= "services.modelgroup.running.no.future.data.fmt.txt";
	public static final String MODELGROUP_RUNNING_NO_HISTORICAL_DATA 				= "services.modelgroup.running.no.history.data.fmt.txt";
	public static final String MODELGROUP_PROJECT_NOT_FOUND 						= "services.modelgroup.project.not.found.fmt.txt";	
	public static final String MODELGROUP_ENTITY_KEY_NOT_SPECIFIED					= "services.modelgroup.entity.key.not.specified.txt";
	public static final String MODELGROUP_ENTITY_WITH_KEY_NOT_FOUND					= "services.modelgroup.entity.with.key.not.found.fmt.txt";	
	public static final String MODELGROUP_SCENARIO_WITH_KEY_NOT_FOUND				= "services.modelgroup.scenario.with.key.not.found.fmt.txt";	
	public static final String MODELGROUP_INTERVAL_MISMATCH							= "services.modelgroup.interval.mismatch.with.scenario.fmt.txt";	
	/**
	 * The two loadingresults keys are plain .txt. The missing-results-file key does not use the
	 * loadingresults segment.
	 */
	public static final String MODELGROUP_LOADINGRESULTS_ERRORS_IN_SAS_CODE			= "services.modelgroup.loadingresults.errors.in.sas.code.txt";
	public static final String MODELGROUP_LOADINGRESULTS_ERRORS_IN_DATA_VALIDATION	= "services.modelgroup.loadingresults.errors.in.data.validation.txt";
	public static final String MODELGROUP_UNDEFINED_BUS_ASSOC_NAME					= "services.modelgroup.undefined.bus.assoc.name.to.override.fmt.txt";
	public static final String MODELGROUP_CANNOT_RERUN_RUN_THAT_IS_NOT_FINISHED		= "services.modelgroup.cannot.rerun.mgrun.that.is.not.finished.fmt.txt";	
	public static final String MODELGROUP_OUTPUT_FILE_NOT_FOUND						= "services.modelgroup.output.file.not.found.fmt.txt";	
	public static final String MODELGROUP_NAME_IS_TOO_LONG							= "services.modelgroup.name.is.too.long.fmt.txt";
	public static final String MODELGROUP_LOADINGRESULTS_MISSING_RESULTS_FILE		= "services.modelgroup.results.file.is.missing.txt";
	public static final String MODELGROUP_DUPLICATE_BUS_ASSUMP_NAME					= "services.modelgroup.duplicate_business.assumption.name.fmt.txt";
	public static final String MODELGROUP_HAS_NO_OUTVARS_DEFINED					= "services.modelgroup.no.output.variables.defined.fmt.txt";
	public static final String MODELGROUP_INVALID_HIERARCHY							= "services.modelgroup.hierarchy.not.in.project.fmt.txt";
	/**
	 * Of the locked-project refusals, run and load end in plain .txt, and modify carries .fmt.
	 */
	public static final String MODELGROUP_CANNOT_RUN_ON_LOCKED_PROJECT				= "services.modelgroup.cannot.run.on.locked.project.txt";
	public static final String MODELGROUP_CANNOT_LOAD_ON_LOCKED_PROJECT				= "services.modelgroup.cannot.load.on.locked.project.txt";
	public static final String MODELGROUP_CANNOT_MODIFY_ON_LOCKED_PROJECT			= "services.modelgroup.cannot.modify.on.locked.project.fmt.txt";
	/**
	 * The save-failed and not-usable keys each come as a models variant and an outvars line-items
	 * variant. The not-usable line-items key spells out mapped.to.inaccessible.line.items.
	 */
	public static final String MODELGROUP_SAVE_FAILED_REFS_MODELS_WITH_NO_ACCESS    = "services.modelgroup.save.failed.refs.inaccessible.models.fmt.txt";
	public static final String MODELGROUP_SAVE_FAILED_OUTVARS_REF_LINE_ITEMS_WITH_NO_ACCESS    = "services.modelgroup.save.failed.outvars.ref.inaccessible.lineitems.fmt.txt";
	public static final String MODELGROUP_NOT_USABLE_REFS_MODELS_WITH_NO_ACCESS    = "services.modelgroup.not.usable.refs.inaccessible.models.fmt.txt";
	public static final String MODELGROUP_NOT_USABLE_OUTVARS_REF_LINE_ITEMS_WITH_NO_ACCESS    = "services.modelgroup.not.usable.outvars.mapped.to.inaccessible.line.items.fmt.txt";
	public static final String MODELGROUP_USER_DOES_NOT_HAVE_WORK_GROUP			    = "services.modelgroup.cannot.run.user.not.in.given.workgroup.fmt.txt";	
	public static final String MODELGROUP_CANNOT_CREATE_MODEL_GROUP_RUN_DIRECTORY_PARENT_MISSING			    = "services.modelgroup.cannot.create.model.group.run.directory.missing.parent.fmt.txt";
	public static final String MODELGROUP_CANNOT_UPDATE_SAME_VERSION			    = "services.modelgroup.cannot.replace.same.versioned.modelgroup.fmt.txt";
	
	
	// MODEL GROUP RUN
	public static final String MODELGROUPRUN_NOT_FOUND 								= "services.modelgroup.run.not.found.fmt.txt";
	public static final String MODELGROUPRUN_OUTPUT_FILE_NOT_FOUND					= "services.modelgrouprun.output.file.not.found.fmt.txt";
	public static final String MODELGROUPRUN_NO_LINE_ITEM_HISTORY_FOR_ALL_VARIABLES = "services.modelgrouprun.no.line.item.history.for.all.variables.fmt.txt";	
	/**
	 * This key is filed among the run keys under a MODELGROUP_ constant prefix, yet it uses
	 * services.modelgrouprun.
	 */
	public static final String MODELGROUP_NO_LINE_ITEM_HISTORY_FOR_VARIABLE_NOAUTH_TO_LIKEYS	= "services.modelgrouprun.no.line.item.history.for.var.no.auth.to.likeys.fmt.txt";	
	
	
	// TAXONOMY  PACKAGE
	public static final String TAXONOMY_PACKAGE_DELETE_FAIL	= "services.taxonomy.package.delete.id.not.exist.fmt.txt";
	/**
	 * The required-field keys (name, entity, currency, owner, taxonomy, module and time hierarchy)
	 * all end in plain .txt.
	 */
	public static final String TAXONOMY_PACKAGE_NAME_REQUIRED = "services.taxonomy.package.name.required.txt";
	public static final String TAXONOMY_PACKAGE_ENTITY_REQUIRED = "services.taxonomy.package.entity.required.txt";	
	public static final String TAXONOMY_PACKAGE_CURRENCY_REQUIRED = "services.taxonomy.package.currency.required.txt";
	public static final String TAXONOMY_PACKAGE_OWNER_REQUIRED = "services.taxonomy.package.owner.required.txt";
	public static final String TAXONOMY_PACKAGE_TAXONOMY_REQUIRED = "services.taxonomy.package.taxonomy.required.txt";
	public static final String TAXONOMY_PACKAGE_MODULE_REQUIRED = "services.taxonomy.package.module.required.txt";
	public static final String TAXONOMY_PACKAGE_NOT_FOUND = "services.taxonomy.package.id.not.exist.fmt.txt";
	public static final String TAXONOMY_PACKAGE_TIME_HIER_REQUIRED = "services.taxonomy.package.time.hierarchy.required.txt";
	public static final String TAXONOMY_PACKAGE_DELETE_OWNED_BY_PACKAGE_FAIL = "services.delete.owned.by.package.txt";
	public static final String TAXONOMY_PACKAGE_UPDATE_OWNED_BY_PACKAGE_FAIL = "services.update.owned.by.package.txt";
	public static final String TAXONOMY_CONTENT_META_ERROR = "services.taxonomy.content.meta.error.txt";
	public static final String TAXONOMY_PACKAGE_CREATE_NO_SHEETS = "services.taxonomy.package.no.sheet.templates.fmt.txt";
	public static final String TAXONOMY_PACKAGE_CREATE_NO_AXIS = "services.taxonomy.package.no.axis.fmt.txt";
	public static final String TAXONOMY_PACKAGE_VALIDATION_RUNNING = "services.taxonomy.package.validation.running.txt";
	/**
	 * The report name keys use camel-case final segments such as ExcelReportName, so a lowercase
	 * search will miss them.
	 */
	public static final String TAXONOMY_PACKAGE_EXCEL_REPORT_NAME = "services.taxonomy.package.report.ExcelReportName.txt";
	public static final String TAXONOMY_PACKAGE_XBRL_REPORT_NAME = "services.taxonomy.package.report.XBRLReportName.txt";
	public static final String TAXONOMY_PACKAGE_VALIDATION_REPORT_NAME = "services.taxonomy.package.report.ValidationReportName.txt";
	public static final String TAXONOMY_PACKAGE_PREVIEW_DATA_REPORT_NAME = "services.taxonomy.package.report.PreviewDataReportName.txt";
	public static final String TAXONOMY_PACKAGE_DATA_SUFFICIENCY_REPORT_NAME = "services.taxonomy.package.report.DataSufficiencyReportName.txt";
	public static final String TAXONOMY_PACKAGE_LANDING_AREA_DATA_NOT_FOUND = "services.taxonomy.package.landing.area.data.not.found.txt";
	public static final String TAXONOMY_PACKAGE_LANDING_AREA_GLOBAL = "services.taxonomy.package.landing.area.global.txt";
	public static final String TAXONOMY_PACKAGE_LANDING_AREA_USER = "services.taxonomy.package.landing.area.user.txt";
	public static final String TAXONOMY_PACKAGE_SAVE_VALIDATION_ERROR = "rest.taxonomy.package.save.validation.fmt.txt";
	/**
	 * The locked-project refusals cover delete, create, regen, validate and update, all plain
	 * .txt.
	 */
	public static final String TAXONOMY_PACKAGE_CANNOT_DELETE_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.delete.on.locked.project.txt";
	public static final String TAXONOMY_PACKAGE_CANNOT_CREATE_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.create.on.locked.project.txt";
	public static final String TAXONOMY_PACKAGE_CANNOT_REGEN_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.regen.on.locked.project.txt";
	public static final String TAXONOMY_PACKAGE_CANNOT_VALIDATE_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.validate.on.locked.project.txt";
	public static final String TAXONOMY_PACKAGE_CANNOT_UPDATE_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.update.on.locked.project.txt";
	/**
	 * Among the get-values keys, only NO_TAX_INIT ends in .fmt.txt, and its key contains an
	 * upper-case segment.
	 */
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_ENTITY = "services.taxonomy.package.get.values.no.entities.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_CURRENCIES = "services.taxonomy.package.get.values.no.currencies.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_JURISDICTIONS = "services.taxonomy.package.get.values.no.jurisdictions.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_TAXONOMIES = "services.taxonomy.package.get.values.no.taxonomies.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_MODULES = "services.taxonomy.package.get.values.no.modules.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_TIMES = "services.taxonomy.package.get.values.no.times.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_NO_TAX_INIT = "services.taxonomy.package.get.values.no.DPM.fmt.txt";
	public static final String TAXONOMY_PACKAGE_GET_VALUES_FAIL = "services.taxonomy.package.get.values.fail.txt";

	/**
	 * The five model form keys sit under services.model.form and end in plain .txt.
	 */
	public static final String MODEL_FORM_TYPE_LINEAR                             ="services.model.form.linear.txt";
	public static final String MODEL_FORM_TYPE_TIME_SERIES                        ="services.model.form.time.series.txt";
	public static final String MODEL_FORM_TYPE_LOGIT                              ="services.model.form.logit.txt";
	public static final String MODEL_FORM_TYPE_FRACTIONAL_LOGIT                   ="services.model.form.fractional.logit.txt";
	public static final String MODEL_FORM_TYPE_EXTERNAL                           ="services.model.form.external.txt";
	public static final String IMPORTING_VARIABLE_REFERENCES_NON_EXISTING_LIKEYS  ="services.model.references.non.existing.likeys.fmt.txt";
	/**
	 * The codegen key reads accessing.script.file where the constant says MODEL_FILE.
	 */
	public static final String MODEL_CODE_GEN_ERROR_ACCESSING_MODEL_FILE          ="services.model.codegen.error.accessing.script.file.fmt.txt";
	public static final String MODEL_CANNOT_IMPORT_OVER_SAME_VERSION              ="services.model.cannot.replace.same.versioned.model.fmt.txt";	

	public static final String MODEL_USER_DOES_NOT_HAVE_ACCESS_TO_MODELS_IN_WORKGROUP       ="services.model.user.does.not.have.access.to.models.in.workgroup.fmt.txt";
	
	
	public static final String MODEL_WITH_ID_NOT_FOUND                            ="services.model.with.id.not.found.fmt.txt";


	// Server file accessor
	public static final String SERVERFILEACCESSOR_DELETE_DIR_FAILED      			   = "services.serverfileaccessor.failed.to.delete.dir.fmt.txt";
	public static final String SERVERFILEACCESSOR_DELETE_FILE_FAILED      			   = "services.serverfileaccessor.failed.to.delete.file.fmt.txt";
	public static final String SERVERFILEACCESSOR_DELETE_EMPTY_DIR_FAILED      		   = "services.serverfileaccessor.failed.to.delete.empty.dir.fmt.txt";
	
	// Service request generic validation 
	public static final String OBJECTS_NOT_FOUND 								= "services.general.validation.not.found.fmt.txt";
	public static final String VALUE_TOO_LONG 									= "services.general.validation.value.too.long.fmt.txt";
	public static final String INVALID_ITERATION_NUM 							= "services.general.validation.invalid.iteration.num.fmt.txt";
	
	// Data Export 
	public static final String DATAEXPORT_FAILED_TO_SAVE_EXCEL_FILE 			= "services.dataexport.failed.to.save.excel.file.fmt.txt";
	public static final String DATAEXPORT_LIKEY_NOT_FOUND 						= "services.dataexport.likey.not.found.fmt.txt";
	/**
	 * Both filter keys share the filter.likeys stem. The constant FILTER_KEYS_NOT_ON_SLICER_AXIS
	 * still maps to filter.likeys.not.on.slicer.axis.
	 */
	public static final String DATAEXPORT_FILTER_LIKEYS_USE_SAME_HIER			= "services.dataexport.filter.likeys.use.same.hier.fmt.txt";
	public static final String DATAEXPORT_FILTER_KEYS_NOT_ON_SLICER_AXIS		= "services.dataexport.filter.likeys.not.on.slicer.axis.fmt.txt";
	public static final String DATAEXPORT_SCENARIO_NOT_FOUND_IN_PROJECT			= "services.dataexport.scenario.not.found.in.project.fmt.txt";
	public static final String DATAEXPORT_MISSING_FILTERS_OR_SCENARIOS_ON_SLICER= "services.dataexport.missing.filters.or.scenarios.on.slicer.axis.fmt.txt";
	public static final String DATAEXPORT_INVALID_EXPORT_VALUE_TYPES      		= "services.dataexport.invalid.export.value.types.fmt.txt";
	
	
	//SCRIPTS
	public static final String SCRIPT_NOT_FOUND 								= "services.script.not.found.fmt.txt";
	public static final String SCRIPTS_IN_USE 									= "services.scripts.in.use.fmt.txt";
	
	//Workgroups
	public static final String WORKGROUP_INVALID_ITEM_COUNT = "services.workgroups.invalid.item.count.fmt.txt";
	public static final String WORKGROUP_UNEXPECTED_ITEM = "services.workgroups.unexpected.item.fmt.txt";
	public static final String WORKGROUP_CHANGED_READONLY_ITEM = "services.workgroups.readonly.item.altered.fmt.txt";
	
	
}

package com.ralnoro.risk.common.regrpt.xbrlval.config;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ResourceBundleEnum;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Enum class containing all of the properties contained within the base queries.properties file, as well as any
 * overriding values within the module properties file (e.g., FINREP_queries.properties).
 * 
 */
public enum XpathQueryProperties {

	// List of {prefix, uri} namespace entries
	NAMESPACE_LIST("namespace.list"),

	// Class path location of the compiled custom functions file
	CUST_FUNC_FILE("cust.funcs.file"),

	// List of formulas that'll be used to check concept assertions / formulae
	ASSERTION_LIST("assertion.list"),

	// Attribute skeletal xpath to look at a variable arc within the DTS xml from the table url file
	VARIABLE_ARC_XPATH_FORMAT("variable.arc.xpath.format"),

	// Node format for the Concept xQuery (boolean condition set)
	FACTVAR_XPATH_FORMAT("factvar.xpath.format"),

	// Attribute skeletal xpath to look at a precondition arc within the DTS xml from the table url file
	PRECOND_ARC_XPATH_FORMAT("precondition.arc.xpath.format"),

	// Attribute skeletal xpath to look at the result of a validation with respect to concepts
	CONCEPT_XPATH_EXPRESSION("concept.xpath"),

	// Attribute skeletal xpath to look at the result of a validation with respect to general dimensions
	GENERAL_XPATH_EXPRESSION("general.filter.list"),

	// Attribute skeletal xpath to look at the result of a validation with respect to parents / {T,R}
	PARENT_XPATH_EXPRESSION("parent.filter.list"),

	/**************************************************************************
	 * These will apply to both concept and parent queries 1) Concept qname 2) explicit dimensions list 3) explicit
	 * dimension name 4) explicit member name 5) typed dimension list 6) typed dimension name
	 */

	// Node format for the Concept attribute qname
	CONCEPT_QNAME_XPATH_FORMAT("concept.qname.xpath"),

	// PARENT_QNAME_XPATH_FORMAT (applies to both typed and explicit dimension queries)
	// Node format for the Parent Dimension / {T,R} attribute qname
	PARENT_QNAME_XPATH_FORMAT("parent.qname.xpath"),

	// Node format for the Explicit Dimensions attribute qname
	EXPL_XPATH_EXPRESSION("explicit.dim.list"),

	// EXPL_DIM_XPATH_FORMAT applies to both parent and concept queries
	// Node format for the Explicit Dimension attribute qname ("Dimension" value within the DOM)
	EXPL_DIM_XPATH_FORMAT("explicit.dim.qname"),

	// EXPL_MEMBER_XPATH_FORMAT applies to both parent and concept queries
	// Node format for the Explicit MemberValue attribute qname ("MemberValue" value within the DOM)
	EXPL_MEMBER_XPATH_FORMAT("explicit.dim.member"),

	// Node format for the Typed Dimensions attribute qname
	TYP_XPATH_EXPRESSION("typed.dim.list"),

	// TYP_DIM_XPATH_FORMAT applies for both parent and concept queries
	// Node format for the Typed Dimension attribute qname ("Dimension" value within the DOM)
	TYP_DIM_XPATH_FORMAT("typed.dim.qname"),

	// VARIABLE_FILTER ARC_XPATH_FORMAT
	// Finds the variable filter arc from the table URL file
	VARIABLE_FILTER_ARC_XPATH_FORMAT("variable.filter.arc"),

	// Finds the variable filter set arc
	VARIABLE_FILTER_SET_ARC_XPATH_FORMAT("variable.filter.set.arc"),

	// Node format for the Typed Dimension test attribute
	TYPED_DIM_TEST("typed.dim.test"),

	// xQuery expressions elements

	// XQuery Fact boolean prefix expression
	// Used to define what type of evaluation Xquery will have between xQuery statements, either AND or OR (i.e.,
	// 'every' or 'some')
	CONCEPT_XQUERY_PREFIX("fact.xquery.prefix"),

	// Node format for the negation of the Fact boolean expression
	CONCEPT_XQUERY_NOT("fact.xquery.not.expression"),

	// Node format for the conjunction of Fact boolean expressions
	CONCEPT_XQUERY_AND("fact.xquery.and.expression"),

	// XQuery Fact boolean suffix expression
	// Closing brace for boolean fact expression
	CONCEPT_XQUERY_SUFFIX("fact.xquery.suffix"),

	// XQuery Concept boolean expression testing values for dimension and dimensions' members. This is for explicit
	// dimensions.
	CONCEPT_XQUERY_EXP_DYNAMIC("fact.xquery.exp.dynamic"),

	// Default value for undefined domain and variable default
	CONCEPT_XQUERY_EXP_DYNAMIC_DEFAULT("fact.xquery.exp.dynamic.default"),

	// XQuery Concept boolean expression testing values for dimension and dimensions' members. This is for typed
	// dimensions.
	CONCEPT_XQUERY_TYP_DYNAMIC("fact.xquery.typ.dynamic"),

	// XQuery Concept dimensions count, this number is only checked against the mydoc xml report
	CONCEPT_XQUERY_DIM_COUNT("fact.xquery.dim.count"),

	// Find the DTS parameter section for a given assertion, using the assertion name
	FIND_PARAM_XPATH_FORMAT("find.param.xpath"),

	// regular expression to find the parameter section
	FIND_PARAM_SEARCH_REGEXP("find.param.search.regexp"),

	// Find the DTS preCondition section for a given precondition name, using the assertionSet name (from the table urls
	// file)
	PRE_CONDITION_XPATH_EXPRESSION("pre.condition.xpath"),

	XFI_DECIMALS("xfi.decimals"),

	XFI_FACT_TYPED_DIM_VALUE("xfi.fact.typed.dim.value"),

	VAL_ERROR_XPATH_FORMAT("validation.error.xpath"),

	XBRL_MODULE("xbrl.module"),

	// Preconditions
	PREC_ARC_XPATH("prec.arc.xpath"),

	PREC_LOC_XPATH("prec.loc.xpath"),

	VAL_LABEL_XPATH_FORMAT("validation.label.xpath"),

	SINGLE_ASSERTION_FORMAT("single.assertion.format"),

	OR_XPATH_EXPRESSION("or.filter.list"),
	AND_XPATH_EXPRESSION("and.filter.list"),

	// Validation files with errors and error labels
	VAL_FILES_PREFIX("val.files.prefix"),
	VAL_FILES_SUFFIX("val.files.suffix"),
	ALL_ERRORS("val.all.errors"),
	ALL_LABELS("val.all.labels"),

	XBRL_ELEMENT("xbrl.item"),

	PARAM_LIST("param.list"),

	// typed dimension values format
	TYP_DIM_VALUES("typed.dim.values.fmt"),

	CONCEPT_XQUERY_TYP_WITH_VALUES_DYNAMIC("fact.xquery.typ.with.values.dynamic"),

	ASSERTION_LIST_INDIVIDUAL("assertion.list.basic"),

	MODULE_FILE_LIST("module.file.list"),
	MODULE_SCHEMA_LIST("module.schema.list"),

	DIM_DOM_LOC("dim.dom.loc"),


	DIM_DOM_ARC("dim.dom.arc"),


	DIM_MASTER("dim.master"),


	DOM_MASTER("dom.master"),


	MEM_MASTER("mem.master"),


	FACT_XPATH_FMT("fact.xpath.fmt"),

	RPT_LAB_FMT("rpt.label.format"),

	VAL_FILE("val.file"),

	MET_PATH("dict.met.path"),

	/**
	 * Documents directory Path for Dimensions File
	 */
	DIM_PATH("dict.dim.path"),

	/**
	 * Documents directory Path for Domains File
	 */
	DOM_PATH("dict.dom.path"),

	/**
	 * Regex expression for checking the taxonomy prefix at the beginning of each fact concept
	 */
	TAXONOMY_PREF("taxonomy.prefix")

	;

	// The basic queries.properties file
	private final String BASE_PROPERTIES_FILE = "queries.properties";
	/**
	 * Module file name. The context's regulatory context is upper-cased, so "finrep" gives
	 * FINREP_queries.properties.
	 */
	private final String PROPERTIES_FILE_FMT = "%s_queries.properties";

	// ----------------------------------------------------------------

	/** Properties -- static so they are shared across all instances */
	private static Properties baseProps;
	/**
	 * Module properties cached per regulatory context string as given, not upper-cased, for the
	 * life of the class loader. These static caches are filled without locking.
	 */
	private static Map<String, Properties> propertiesMap;

	/**
	 * Each enum constant is a single shared instance, so propertyValue and module cache the last
	 * lookup across all callers and contexts.
	 */
	private String propertyKey;
	private String propertyValue;
	private String module;

	XpathQueryProperties(String key) {
		this.propertyKey = key;
	}

	/**
	 * Reads the corresponding value for the key contained within one of the bundled .properties files (e.g.,
	 * queries.properties, or an overriding .properties file such as EUROFILING_queries.properties).
	 * It will read all the .properties entries for the specific regulatory context, and the .properties file of the
	 * module will take over the base properties file (queries.properties)
	 * 
	 * @param context
	 *          the regulatory context whose module properties are read
	 * @return the value contained within the .properties file
	 * @throws ValidationException
	 *           A wrapper for throwing an exception detailing the encountered error
	 */
	public synchronized String get(final RegulatoryContext context) throws ValidationException {

		// module is null until the first lookup, and the check on propertyValue short-circuits
		// before it is read. A null value from a previous lookup stays null, so this branch runs
		// again and the lookup is retried.
		if (this.propertyValue == null || !this.module.equals(context.getRegContext())) {

			if (baseProps == null) {
				// Loaded once. The context passed here is used only for the error message, so
				// later contexts share the same base properties.
				baseProps = getBaseProperties(context);
			}
			if (propertiesMap == null) {
				propertiesMap = new HashMap<String, Properties>();
			}

			Properties modProps = propertiesMap.get(context.getRegContext());
			if (modProps == null) {
				modProps = getModuleProperties(context);
				propertiesMap.put(context.getRegContext(), modProps);
			}

			// Find a value for the propertyKey in modules' properties values over the baseProperties
			String basePropertyValue = baseProps.getProperty(propertyKey);
			String modPropertyValue = modProps.getProperty(propertyKey);
			// A key in the module file overrides the base file, even when its value is empty.
			this.propertyValue = (modPropertyValue == null) ? basePropertyValue : modPropertyValue;

			// Records which context the cached value belongs to, so a call with another context
			// reloads it.
			this.module = context.getRegContext();
		}
		// A key missing from both files fails here with the key and context in the message, rather
		// than returning null.
		if (this.propertyValue == null) {
			final String message = MessageFormat.format(
					ResourceBundleEnum.PROPERTY_NOT_FOUND.getResource(context), propertyKey,
					context.getRegContext()
					);
			throw new ValidationException(message);
		}

		return this.propertyValue;
	}


	/**
	 * Reads the core queries.properties file
	 * 
	 * @return the base core queries.properties file
	 * @throws ValidationException
	 *           A wrapper for throwing an exception detailing the encountered error
	 */
	private Properties getBaseProperties(final RegulatoryContext context)
			throws ValidationException {

		Properties queryProperties = null;
		String propertiesFile = BASE_PROPERTIES_FILE;
		InputStream stream = null;
		queryProperties = new Properties();

		try {
			// A file in the working directory takes precedence over the class path copy of the
			// same name.
			stream = new BufferedInputStream(new FileInputStream(propertiesFile));
		} catch (FileNotFoundException exception) {
			// try loading the base queries property file using class loader
			stream = this.getClass().getClassLoader().getResourceAsStream(propertiesFile);
		}

		try {
			// If the file exists nowhere, stream is null and load throws a NullPointerException,
			// which is not caught here.
			queryProperties.load(stream);
			stream.close();
		} catch (IOException e) {
			throw new ValidationException(
					ResourceBundleEnum.MISSING_PROPERTIES_FILE.getResource(context));
		}

		return queryProperties;

	}


	/**
	 * Reads the .properties file associated with the module of interest
	 * 
	 * @return a file containing overriding properties pertaining specifically to the module
	 * @throws ValidationException
	 *           A wrapper for throwing an exception detailing the encountered error
	 */
	private Properties getModuleProperties(final RegulatoryContext context)
			throws ValidationException {

		Properties queryProperties = null;
		String propertiesFile = String.format(PROPERTIES_FILE_FMT, context
				.getRegContext()
				.toUpperCase());
		InputStream stream = null;
		queryProperties = new Properties();

		try {
			// Same lookup order as the base file: the working directory first, then the class
			// path. A missing module file is not turned into an empty set of properties.
			stream = new BufferedInputStream(new FileInputStream(propertiesFile));
		} catch (FileNotFoundException exception) {
			// try loading the module queries property file using class loader
			stream = this.getClass().getClassLoader().getResourceAsStream(propertiesFile);
		}
		if (stream == null) {
			throw new ValidationException(
					ResourceBundleEnum.MISSING_PROPERTIES_FILE.getResource(context));
		}

		try {
			queryProperties.load(stream);
			stream.close();
		} catch (IOException e) {
			throw new ValidationException(
					ResourceBundleEnum.MISSING_PROPERTIES_FILE.getResource(context));
		}

		return queryProperties;

	}

}

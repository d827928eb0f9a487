/*
 * Collects the string constants of the planning REST client: relative URL templates, a collection
 * media type, role codes, member-type codes and labels, member property ids with their expected
 * values, and default codes. Every URL is built by concatenation from PLANNING_URL or
 * PLANNING_AREA_URL, so changing a base path moves every URL built on it.
 */
package com.ralnoro.stress.rest.services.planning;

public class PlanningServiceConstants {
	// Planning Context
	public static final String PLANNING_URL = "/planning";
	/**
	 * Paths are relative and carry no host; each {id} is a placeholder to be filled before a
	 * request is made.
	 */
	public static final String DIMENSION_TYPES_URL = PLANNING_URL + "/dimensionTypes";
	public static final String DIMENSIONS_URL = PLANNING_URL + "/dimensions";
	public static final String DIMENSION_URL = PLANNING_URL + "/dimensions/{id}";
	public static final String DIMENSION_TYPES_DIMENSION_URL = PLANNING_URL + "/dimensionTypes/{id}/dimensions";
	/**
	 * Both placeholders share the name id, so they can only be told apart by position: the
	 * dimension type id comes first, then the dimension id.
	 */
	public static final String DIMENSION_MEMBERS_URL = PLANNING_URL + "/dimensionTypes/{id}/dimensions/{id}/members";
        
        public static final String DIMENSION_MEMBERS_PROPERTIES_URL = PLANNING_URL + "/dimensionTypes/{id}/dimensions/{id}/memberProperties";
        
	public static final String DIMENSION_TYPES_DIMENSIONS_HIERARCIES_URL= PLANNING_URL + "/dimensionTypes/{id}/dimensions/{id}/hierarchies";
	public static final String HIERARCHIES_URL = PLANNING_URL + "/hierarchies";
	/**
	 * Three placeholders in path order, dimension type, dimension, then hierarchy, giving
	 * /planning/dimensionTypes/{id}/dimensions/{id}/hierarchies/{id}/hierarchyTreeInfo.
	 */
	public static final String TREEINFO_URL = PLANNING_URL + "/dimensionTypes/{id}/dimensions/{id}/hierarchies/{id}/hierarchyTreeInfo";
	public static final String HIERARCHY_MEMBERS_URL = PLANNING_URL + "/dimensionTypes/{id}/dimensions/{id}/hierarchies/{id}/members";
	public static final String HIERARCHY_HIERARCHIES_MEMBERS_URL = PLANNING_URL + "/dimensionTypes/{id}/dimensions/{id}/hierarchies/{id}/hierarchyMembers";

	public static final String MEMBER_PROPERTY_VALUES = PLANNING_URL + "/dimensions/{id}/memberPropertyValues";
	public static final String PROPERTIES_URL = PLANNING_URL + "/properties";
	
	// Scenario Context
	public static final String PLANNING_AREAS_URL = PLANNING_URL + "/planningAreas";
	public static final String PLANNING_AREA_URL = PLANNING_URL + "/planningAreas/{id}";
	/**
	 * Built on PLANNING_AREA_URL, so these already contain the planning area {id}, for example
	 * /planning/planningAreas/{id}/exchangeRateSets.
	 */
	public static final String EXCHANGE_RATE_SETS_URL = PLANNING_AREA_URL + "/exchangeRateSets";
	public static final String EXCHANGE_RATE_GROUPS_URL = PLANNING_AREA_URL + "/exchangeRateGroups";
	public static final String SCOPES_URL = PLANNING_AREA_URL + "/scopes";
	public static final String SCOPE_URL  = PLANNING_AREA_URL + "/scopes/{id}";
	/**
	 * Has no placeholder and resolves to /planning/writebacks/setToken, while
	 * WRITEBACK_SUPPORT_URL needs a planning area id and then a scope id.
	 */
	public static final String WRITEBACK_SUPPORT_URL_OLD = PLANNING_URL +"/writebacks"  + "/setToken";
	public static final String WRITEBACK_SUPPORT_URL = PLANNING_AREA_URL +"/scopes"  + "/{id}/setToken";
	public static final String CUBE_WRITEBACKS_URL = PLANNING_URL+"/writebacks"+"/cubeWritebacks";
	public static final String AGGREGATIONS_URL = PLANNING_URL +"/aggregations";
        /**
         * Resolves to /planning/aggregations/mdxQuery.
         */
        public static final String AGGREGATION_MDX_URL=  AGGREGATIONS_URL+ "/mdxQuery";
	
	// Http stuff
	public static final String MEDIA_TYPE_COLLECTION_JSON = "application/vnd.sas.collection+json";

	/**
	 * Role codes are kept as strings, so they compare against textual codes, not against the
	 * Integer returned by CPSDimensionTypeRole.getCode().
	 */
	public static final String ORG_ROLE_TIME = "9";
	public static final String ORG_ROLE_ENTITY = "6";
	public static final String ORG_ROLE_ACCOUNT = "1";
        
        // DATE FORMAT
        public static final String DATE_FORMAT_TEMPLATE = "YYYYMMDD";
        
        
        
        /* 
           MEMBER TYPE 
        */
        // (0:invalid member, 1:additive, 2:non-additive).
        public static final int MEMBER_TYPE_INVALID = 0;
        /**
         * Each MEMBER_TYPE_STRING_* label below pairs with the int code of the same suffix.
         */
        public static final int MEMBER_TYPE_ADDITIVE = 1;
        public static final int MEMBER_TYPE_NON_ADDITIVE = 2;
        
        public static final String MEMBER_TYPE_STRING_INVALID = "";
        public static final String MEMBER_TYPE_STRING_ADDITIVE = "Additive";
        public static final String MEMBER_TYPE_STRING_NON_ADDITIVE = "Non-additive";
        
        /*
            Account Dimension Type Member Properties
        */
        
        // Account Type
        public static final String MEMBER_PROPERTY_ACCOUNT_TYPE = "1";
        /**
         * Property ids here are numeric strings, and the ten in this class (1, 2, 10, 13, 6, 8,
         * 12, 3, 11, 7) are all distinct; each _VAL_ constant is a value for the property id
         * declared just before it.
         */
        public static final String MEMBER_PROPERTY_ACCOUNT_TYPE_VAL_ASSET = "Asset";
        
        //Account Behavior
        public static final String MEMBER_PROPERTY_ACCOUNT_BEHAVIOR = "2";
        public static final String MEMBER_PROPERTY_ACCOUNT_BEHAVIOR_VAL_FLOW = "Flow";
        public static final String MEMBER_PROPERTY_ACCOUNT_BEHAVIOR_VAL_BALANCE = "Balance";
        
        // Account Balance Type
        public static final String MEMBER_PROPERTY_ACCOUNT_BALANCE_TYPE = "10";
        public static final String MEMBER_PROPERTY_ACCOUNT_BALANCE_TYPE_VAL_CREDIT = "Credit";
        
        public static final String MEMBER_PROPERTY_ACCOUNT_EXCHANGE_RATE_TYPE = "13";
        public static final String MEMBER_PROPERTY_ACCOUNT_EXCHANGE_RATE_TYPE_VAL_PERIOD_CLOSE = "PeriodClose";
        
        public static final String MEMBER_PROPERTY_ACCOUNT_INTERCOMPANY = "6";
        
        /*
            Time Dimension Type Member Properties
        */
         public static final String MEMBER_PROPERTY_TIME_LEVEL = "8";
         /**
          * Time level values run from Year down to Day, but they are plain labels with no ordering
          * encoded in them.
          */
         public static final String MEMBER_PROPERTY_TIME_LEVEL_VAL_YEAR  = "Year";
         public static final String MEMBER_PROPERTY_TIME_LEVEL_VAL_HALF_YEAR = "HalfYear";
         public static final String MEMBER_PROPERTY_TIME_LEVEL_VAL_QUARTER_YEAR = "QuarterYear";
         public static final String MEMBER_PROPERTY_TIME_LEVEL_VAL_MONTH = "Month";
         public static final String MEMBER_PROPERTY_TIME_LEVEL_VAL_WEEK = "Week";
         public static final String MEMBER_PROPERTY_TIME_LEVEL_VAL_DAY = "Day";
         public static final String MEMBER_PROPERTY_TIME_START_DATE = "12";
         public static final String MEMBER_PROPERTY_TIME_END_DATE = "3";
         
         /*
            Entity  Type Member Properties
         */
         public static final String MEMBER_PROPERTY_ENTITY_FUNCTIONAL_CURRENCY = "11";
         public static final String MEMBER_PROPERTY_ENTITY_REPORTING_ENTITY = "7";
         
         /*
           Default Dimension Type CODE and Desc
         */
          public static final String DEFAULT_DIMENSION_TYPE_CODE = "RFW_DEF" + "AULT_DIM_TYPE";
          /**
           * Only the code begins with RFW_PREFIX; the description joins with a space instead of an
           * underscore, so a prefix test against RFW_PREFIX matches the code but not the
           * description.
           */
          public static final String DEFAULT_DIMENSION_TYPE_DESC = "RFW DEF"  + "AULT CUSTOM DIMENSION TYPE";
          
         public static final String RFW_PREFIX = "RFW_DEF";
         /**
          * These default codes equal the names of the matching CPSDimensionTypeRole constants and
          * of the four PlanningCache groups; DEF_SOURCE_HIER_CODE reuses the same text as
          * DEF_SOURCE_CODE.
          */
         public static final String DEF_CURRENCY_CODE = "CURRENCY";
         public static final String DEF_ANALYSIS_CODE = "ANALYSIS";
         public static final String DEF_ACCOUNT_CODE = "ACCOUNT";
         public static final String DEF_SOURCE_CODE = "SOURCE";
         public static final String DEF_SOURCE_MEMBER_CODE = "Manual";
         public static final String DEF_SOURCE_HIER_CODE = "SOURCE";
}

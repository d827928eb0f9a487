/*
 * Fixed string keys shared across the package, so that code writing an object's attributes into a
 * map and code reading them back name the same entries. Most values are lower or camel case.
 */
package com.ralnoro.risk.common.dimensions.objs;

/**
 *
 * <p>Interface for all Risk Dimension Object Keys.</p>
 *
 *
 */
public interface RiskDimMapKeys
{

    public static final String RD_OBJ_NAME_KEY                      = "name";
    /**
     * Holds the upper-cased name, kept beside the mixed-case name under RD_OBJ_NAME_KEY. It lets
     * lookups ignore case, since object names are checked for duplicates without regard to case.
     */
    public static final String RD_OBJ_NAMEUPCASE_KEY                = "nameupcase";
    public static final String RD_OBJ_DESC_KEY                      = "description";
    public static final String RD_OBJ_DESC_LONG_KEY                 = "descriptionLong";
    public static final String RD_OBJ_MOD_DATE_KEY                  = "modificationDate";
    public static final String RD_OBJ_INHERIT_KEY                   = "inherit";
    public static final String RD_OBJ_ENV_NAME_KEY                  = "environmentName";
    public static final String RD_OBJ_ENV_SHORTNAME_KEY             = "environmentShortName";
    public static final String RD_OBJ_ENV_PATH_KEY                  = "environmentPath";
    public static final String RD_OBJ_ENV_LIB_KEY                   = "environmentLibName";
    public static final String RD_OBJ_RISK_OBJECT_TYPE              = "riskDimObjectType";
    /**
     * Has the same string value as RD_OBJ_VAR_TYPE_KEY. A map keyed by either constant therefore
     * reads and writes the same entry.
     */
    public static final String RD_OBJ_OTYPE_KEY                     = "type";
    public static final String RD_OBJ_PORT_FILTER_LINES             = "portfolioFilterLines";
    public static final String RD_OBJ_VAR_ROLE_KEY                  = "role";
    public static final String RD_OBJ_VAR_GROUP_KEY                 = "group";
    public static final String RD_OBJ_VAR_DATATYPE_KEY              = "dataType";
    public static final String RD_OBJ_VAR_KIND_KEY                  = "kind";
    public static final String RD_OBJ_VAR_TYPE_KEY                  = "type";
    public static final String RD_OBJ_VAR_LENGTH_KEY                = "length";
    public static final String RD_OBJ_VAR_FORMAT_KEY                = "format";
    public static final String RD_OBJ_VAR_OMIT_KEY                  = "omitoutput";
    /**
     * The driver containment keys that follow come in a pair. One lists the drivers this object
     * contains and the other lists the drivers that contain it.
     */
    public static final String RD_OBJ_DRIVER_LEVEL_KEY              = "driverlevel";
    public static final String RD_OBJ_RF_MAP_KEY                    = "riskfactorvariables";
    public static final String RD_OBJ_INST_MAP_KEY                  = "instrumentvariables";
    public static final String RD_OBJ_DRIVER_CONTAINS_MAP_KEY       = "driverscontained";
    public static final String RD_OBJ_DRIVER_CONTAINED_BY_MAP_KEY   = "driverscontainingthis";
    public static final String RD_OBJ_INSTVAR_REF1_KEY              = "driverinstvarref1";
    public static final String RD_OBJ_INSTVAR_REF2_KEY              = "driverinstvarref2";
    public static final String RD_OBJ_ANALYSIS_TYPE_KEY             = "analysisType";
    public static final String RD_OBJ_ANALYSIS_TYPE_ENUM_KEY        = "analysisTypeEnum";
    /**
     * These three time grid values are upper case, unlike the keys above. Anything that matches
     * against them must use the exact spelling.
     */
    public static final String RD_OBJ_TIMEGRID_VALUE_NUMBER         = "NUMBER";
    public static final String RD_OBJ_TIMEGRID_VALUE_UNIT           = "UNIT";
    public static final String RD_OBJ_TIMEGRID_GRID                 = "GRID";
}

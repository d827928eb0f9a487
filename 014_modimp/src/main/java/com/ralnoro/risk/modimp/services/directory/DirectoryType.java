package com.ralnoro.risk.modimp.services.directory;

import java.util.ArrayList;
import java.util.List;

/**
 * This enum represents the types of directories which MIM uses for file system access.
 */
public enum DirectoryType {

    // Input Directories
    INPUT_PORFOLIO(ParentDirectoryType.INPUT, "mipport"),
    /**
     * No libname here, so this type never counts as a fixed libref.
     */
    INPUT_ECONOMIC_DATA(ParentDirectoryType.INPUT),
    INPUT_ECON_SIMULATION_DATA(ParentDirectoryType.INPUT, "mipsim"),
    INPUT_COUNTERPARTY_DATA(ParentDirectoryType.INPUT, "mipcpty"),
    INPUT_MITIGATION_DATA(ParentDirectoryType.INPUT, "mipmit"),
    /**
     * Cashflow, value and PMX data sit under RISK_DATA, not INPUT, though named as inputs.
     */
    INPUT_CASHFLOW_DATA (ParentDirectoryType.RISK_DATA, "mipcf"),
    INPUT_VALUE_DATA(ParentDirectoryType.RISK_DATA, "mipval"),
    INPUT_PMX_DATA (ParentDirectoryType.RISK_DATA, "mippmx"),

    INPUT_FUNCTION_SETS(ParentDirectoryType.INPUT, "mipfunc"),
    INPUT_MODEL(ParentDirectoryType.INPUT),
    INPUT_MODEL_OVERRIDES(ParentDirectoryType.INPUT, "mipmdov"),
    INPUT_BASE(ParentDirectoryType.INPUT),
    POST_EXECUTION_PROGRAMS(ParentDirectoryType.INPUT),
    INPUT_RISK_ENVIRONMENT(ParentDirectoryType.INPUT),
    SAS_ENV(ParentDirectoryType.INPUT),
    COMMON_DATA_INPUT(ParentDirectoryType.INPUT),
    CUSTOMER_BASE_ENV(ParentDirectoryType.INPUT),

    // SAS code
    SAS_CUSTOME_CODE(ParentDirectoryType.SASCUSTOMCODE),

    // custom data
    CUSTOM_DATA(ParentDirectoryType.CUSTOMDATA, "mipcust"),

    // Summary Report XML configuration
    SUMMARY_REPORT_CFG(ParentDirectoryType.INPUT),

    // Data Import Files go in the import directory
    DATA_IMPORT(ParentDirectoryType.INPUT),


    //
    // BELOW: NON INPUT DATA
    //

    // Output Directories
    OUTPUT_RUNS(ParentDirectoryType.OUTPUT),
    OUTPUT_ATTRIBUTIONS(ParentDirectoryType.OUTPUT),
    DATA_EXPORT(ParentDirectoryType.OUTPUT),

    // Bulk Content Directory
    CONTENT(ParentDirectoryType.CONTENT),

    // Base Directory
    WORK_GROUP_BASE(ParentDirectoryType.BASE),

    /**
     * This lone semicolon ends the constant list, so new constants can be added above it, each
     * with a trailing comma.
     */
    ;

    /**
     * This enum represents which category of directory this resource belongs under.
     */
    public enum ParentDirectoryType {
        BASE, INPUT, OUTPUT, SASCUSTOMCODE, CUSTOMDATA, CONTENT, RISK_DATA
    }

    /**
     * Both fields are final and set only by the constructors, so each constant's category and
     * libname never change.
     */
    private final ParentDirectoryType parentDirType;
    private final String libname;

    /**
     *
     * @param parentDirType
     *            This defines which major category of directory that the resource belongs under.
     */
    DirectoryType(ParentDirectoryType parentDirType) {
        this.parentDirType = parentDirType;
        // Null means this directory type has no SAS libname.
        this.libname = null;
    }

    /**
     *
     * @param parentDirType
     *            This defines which major category of directory that the resource belongs under.
     * @param libname
     *            The SAS libname for this directory type.
     */
    DirectoryType(ParentDirectoryType parentDirType, String libname) {
        this.parentDirType = parentDirType;
        this.libname = libname;
    }

    /**
     * @return defines which major category of directory the resource belongs under.
     */
    public ParentDirectoryType getParentDirType() {
        return parentDirType;
    }

    /**
     * Retrieves the SAS libname this data type should be placed in, if required.
     *
     * @return The SAS libname that should be used for this data type, or null if there is none.
     */
    public String getLibname() {
        return libname;
    }

    /**
     * Gets a list of all the libnames that are reserved and fixed
     *
     * @return the list of fixed and reserved libnames
     */
    public static List<String> getFixedLibnames() {
        // A fresh list is built on every call, so callers may change it freely; order follows the
        // enum constants.
        ArrayList<String> libnames = new ArrayList<>();

        for (DirectoryType dirType: DirectoryType.values()) {
            // Constants built without a libname hold null and are skipped, so only constants given
            // a libname appear here.
            if (dirType.getLibname() != null) {
                libnames.add(dirType.getLibname());
            }
        }

        return libnames;
    }

    /**
     * Checks if a given libref is fixed or not.
     *
     * @param libraryName
     * @return true is libref is fixed, false if libref is not
     */
    public static boolean isFixedLibref(String libraryName) {
        // The argument is lowercased but the fixed names are compared as stored, so a stored name
        // with capitals would never match; a null argument throws NullPointerException.
        return DirectoryType.getFixedLibnames().contains(libraryName.toLowerCase());
    }
}

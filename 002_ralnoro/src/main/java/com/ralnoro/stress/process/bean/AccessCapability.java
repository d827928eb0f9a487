package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.util.Locale;

/**
 * Capabilities used for controlling access to Stress Testing objects.
 */
public enum AccessCapability implements EnumWithCode<AccessCapability, String> {

    /**
     * Overall use of the Stress Testing application. Pseudo capability, not
     * stored in DB.
     */
    Read("ManageStressTesting"),

    /** Administrative functions, such as managing archive and folders. */
    Admin("StressTestingAdmin"),

    /** Create model group definitions. */
    CreateModelGroup("StressTestingCreateModelGroup"),

    /**
     * Pseudo capability, not stored in DB. Represents &quot;Create Project&quot;
     * for REST API.
     */
    CreateProject("StressTestingCreateProject"),

    /** Read server configuration, such as the LAX path. */
    ReadConfig("StressTestingReadConfig"),

    /**
     * Access SLAM functions. Can be used to limit code for use only with a
     * particular REST API client, such as the Excel Add-in.
     */
    SlamConfig("StressTestingSlamConfig"),

    /**
     * Update the design of objects, such as updating a Scenario or changing
     * advanced Parameter Warehouse properties.
     */
    Update("StressTestingUpdate"),

    /**
     * Bulk update data. This update data at TimePeriod-Scenario level without
     * regards to product Process Tasks for the Data operation. It can be
     * applied to either the project or definition hierarchies.
     */
    UpdateData("StressTestingUpdateData"),

    /** Delete objects. */
    Delete("StressTestingDelete"),

    /** Execute long-running tasks (such as model runs). */
    Execute("StressTestingExecute");

    /**
     * Code is the string used outside Java, and valueOfCode finds constants by it, so it must stay
     * unique across the constants.
     */
    private final String code;

    AccessCapability(String code) {
        this.code = code;
    }

    /**
     * Returns the SRS authorization code associated with this capability. Used
     * to define object access in SAS Folders.
     * 
     * @return the SRS authorization code.
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the AccessCapability enum associated with the given code.
     * 
     * @param code
     *            the code for a AccessCapability.
     * 
     * @return a AccessCapability enum, or <code>null</code> if it does not
     *         exist.
     */
    public static AccessCapability valueOfCode(String code) {
        // Delegates to the shared lookup and passes null as the default, so an unknown or null
        // code gives null rather than an exception.
        return Utils.valueOfCode(code, values(), null);
    }

    /**
     * Returns the prefix for a capability, ending with a period. For example:
     * <code>services.general.access.capability.</code>
     * 
     * @return the prefix.
     */
    public static String getMsgTypePrefix() {
        return "services.general.access.capability.";
    }

    /**
     * Returns a User-friendly, translated string for the capability.
     * 
     * @param locale
     *            the Locale to use when looking up the translation.
     * 
     * @return the User-friendly string.
     */
    public String getTranslatedOperationName(Locale locale) {
        // Key is built from the lower-cased constant name, not the code. For example,
        // CreateModelGroup gives services.general.access.capability.createmodelgroup.txt, so
        // renaming a constant changes its message key.
        String type = getMsgTypePrefix() + name().toLowerCase() + ".txt";

        return I18NResolver.getText(type, locale);
    }

    /**
     * Return String representation of capability that includes code.
     */
    @Override
    public String toString() {
        // Output pairs the constant name with its code, for example Admin (StressTestingAdmin).
        // This is for display only; valueOfCode matches the code alone.
        return name() + " (" + code + ")";
    }
}

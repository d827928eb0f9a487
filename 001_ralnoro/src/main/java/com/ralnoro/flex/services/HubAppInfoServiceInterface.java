package com.ralnoro.flex.services;

import java.util.List;
import java.util.Map;

/*
 * This interface is used to communicate with the HubAppInfoService application.
 * It provides information regarding application setup: which applications are
 * registered or not registered, and which applications are combined for which
 * metadata types.
 */

public interface HubAppInfoServiceInterface
{
    // Constants: map type
    static final String K_MAP_TYPE = "mapType";
    /**
     * Values of K_MAP_TYPE that tell which kind of entry a returned map holds.
     */
    static final String V_MAP_TYPE_GENERAL_INFO = "generalInfo";
    static final String V_MAP_TYPE_APP_INFO = "appInfo";
    static final String V_MAP_TYPE_MD_TYPE_INFO = "mdTypeInfo";

    // Constants: version
    static final String K_VERSION = "version";
    /**
     * The only version value defined here.
     */
    static final String V_VERSION_1 = "1";

    // Constants: general info
    static final String K_HISTORY_APP_NAME = "historyAppName";
    /**
     * Keys read from entries whose K_MAP_TYPE is V_MAP_TYPE_GENERAL_INFO, and used in the request
     * JSON.
     */
    static final String K_HISTORY_SIZE = "historySize";
    static final String K_DIRECTIVE_NAME = "directiveName";
    static final String K_MD_TYPE = "mdType";

    // Constants: app info
    static final String K_APP_ID = "appId";
    static final String K_VERB_CODE = "verbCode";
    static final String K_VERB_LABEL = "verbLabel";
    static final String LABEL = "label";
    /**
     * APP_ID and K_APP_ID have the same value, "appId", so they name the same map key.
     */
    static final String APP_ID = "appId";
    static final String URL = "url";
    static final String APP_SWITCHER_COMPLIANCE = "appSwitcherCompliance";
    static final String ICON_NAME = "iconName";

    // Constants: application information
    static final String DISPLAY_NAME = "displayName";
    static final String CLASS_IDENTIFIER = "classIdentifier";
    static final String RELEASE_VERSION = "releaseVersion";

    // Constants: application status
    static final String STATUS_FLAGS = "statusFlags";
    /**
     * Bit flags for the STATUS_FLAGS value; they can be combined, so 3 means both home and hidden.
     */
    static final int FLAG_IS_HOME = 1;
    static final int FLAG_IS_HIDDEN = 2;

    /**
     * Retrieves the available applications from the HubAppInfoService.
     * 
     * Each returned map holds one entry; its K_MAP_TYPE value tells the kind of
     * entry (for example V_MAP_TYPE_GENERAL_INFO or V_MAP_TYPE_APP_INFO), and its
     * other values are read with the key constants of this interface.
     * 
     * @param inputJsonString
     *            JSON input, using keys such as K_DIRECTIVE_NAME and K_MD_TYPE
     * @return the list of entries
     */
    public List<Map<String, String>> getAvailableApplications(String inputJsonString);

    /**
     * Calls the helloWorld method of the HubAppInfoService.
     * 
     * @param helloString
     *            the string to send
     * @return the message received
     */
    public String helloWorld(String helloString);
}

/*
 * Groups the directive with the internal, external and IP root URLs as public fields, and toString
 * lays them out one per line, formatting the directive through Utils.toLogString.
 */
package com.ralnoro.stress.rest.services.system_info;

import com.ralnoro.stress.util.Utils;
import com.ralnoro.svcs.directives.client.Directive;

public class AppInfo {

    public Directive directive;
    public String rootInternalUrl;
    public String rootExternalUrl;
    public String rootIpUrl;
    
    @Override
    public String toString() {
        return "\n\ndirective=" + Utils.toLogString(directive)
                + "\n rootExternalUrl=" + rootExternalUrl
                + "\n rootInternalUrl=" + rootInternalUrl
                + "\n rootIpUrl=" + rootIpUrl
                + "\n";
    }
}

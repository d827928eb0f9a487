// Stand-in for the platform's hub application info service, version 2: the applications the user may switch to.
package com.ralnoro.apps.vahub.midtier.services;

import java.util.List;
import java.util.Map;

public interface HubAppInfoServiceInterface2 {

    /** One map per application or application group, in the given locale and data version. */
    List<Map<String, String>> getAvailableApplications2(String locale, String version);
}

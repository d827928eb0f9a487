// Stand-in for the platform's hub application info service, version 2: the applications the user may
// switch to are those the configuration stand-in knows, each at its registration's address.
package com.ralnoro.apps.vahub.midtier.services;

import com.ralnoro.svcs.config.client.ApplicationConfiguration;
import com.ralnoro.svcs.config.client.LocalConfigurationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalHubAppInfoService implements HubAppInfoServiceInterface2 {

    private final LocalConfigurationService configuration;

    public LocalHubAppInfoService(LocalConfigurationService configuration) {
        this.configuration = configuration;
    }

    /** One entry (mapType appInfo) per application; its label is its product name, else its name. */
    @Override
    public List<Map<String, String>> getAvailableApplications2(String locale, String version) {
        List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
        for (String name : configuration.getApplicationNames()) {
            ApplicationConfiguration product = configuration.getApplication(name).getConfiguration();
            Map<String, String> entry = new HashMap<String, String>();
            entry.put("mapType", "appInfo");
            entry.put("nodeId", name);
            entry.put("appId", name);
            entry.put("label", product == null ? name : product.getProductName());
            entry.put("url", configuration.getRegistration(name).getExternalUrl());
            entries.add(entry);
        }
        return entries;
    }
}

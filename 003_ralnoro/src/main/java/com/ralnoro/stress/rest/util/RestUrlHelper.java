package com.ralnoro.stress.rest.util;

import com.ralnoro.svcs.config.client.UrlGeneratorInterface;

import org.springframework.beans.factory.annotation.Autowired;

public class RestUrlHelper {

    private UrlGeneratorInterface urlGenerator;
    public static final String SOFTWARE_COMPONENT__MODEL_RISK_MANAGER = "Model Risk Mgt Mid-Tier";

    @Autowired
    public RestUrlHelper(UrlGeneratorInterface urlGeneratorService) {
        this.urlGenerator = urlGeneratorService;
    }

    /**
     * Checks whether the given software component has been deployed
     *
     * @param swc
     * @return
     */
    public boolean isSoftwareComponentDeployed(String swc) {
        // A component counts as deployed whenever the generator returns any non-null root URL; an
        // exception from the generator propagates here, unlike in getRestUrl.
        return getRootExternalUrl(swc) != null;
    }

    /**
     * Gets the URL of the root of the given software component
     *
     * @param swc
     * @return
     */
    public String getRootExternalUrl(String swc) {
        return urlGenerator.getRootExternalUrl(swc);
    }

    /**
     * Returns the REST URL for the given software component
     *
     * @return REST URL or null if not configured
     */
    public String getRestUrl(String swc) {
        // Stays null when the lookup throws, so callers get null both for an unconfigured
        // component and for a failed lookup.
        String restUrl = null;
        try {
            restUrl = urlGenerator.getRootExternalUrl(swc);
        } catch (Exception e) {
            // if an exception occured, we probably don't have the URL so do nothing and return null
        }
        return restUrl;
    }
}

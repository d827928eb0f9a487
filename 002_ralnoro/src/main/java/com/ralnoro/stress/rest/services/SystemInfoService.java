/*
 * Answers system-info requests: for "MRM" it reports whether the "Model Risk Mgt Mid-Tier"
 * component is deployed and gives its root URL, and getSysInfo gathers the SAS Studio, scenario
 * editor and HP risk URLs. The SAS Studio and HP risk URLs come from directive lookups, and the
 * scenario editor URL comes from the "repoTemplate" bean's root URL.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.rest.ServiceTemplate;
import com.ralnoro.stress.rest.reps.ProductInfoRep;
import com.ralnoro.stress.rest.reps.SystemInfoRep;
import com.ralnoro.stress.rest.util.RestUrlHelper;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.directives.client.Directive;
import com.ralnoro.svcs.directives.client.DirectiveServiceInterface;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SystemInfoService extends BaseService implements
ISystemInfoService {

    private RestUrlHelper restUrlHelper;

    @Autowired
    private UrlGeneratorInterface urlGenerator;

    @Autowired
    private DirectiveServiceInterface directiveService;

    /**
     * Set by the constructor to the instance being built, as a static way to reach the service.
     */
    public static ISystemInfoService systemInfoService;

    @Autowired
    public SystemInfoService(RestUrlHelper restUrlHelper) {
        this.restUrlHelper = restUrlHelper;

        // Create this as a central place to get services API's
        systemInfoService = this;
    }

    @Override
    public ProductInfoRep getProductInfo(String productId) throws Exception {
        ProductInfoRep out = new ProductInfoRep();
        out.setProductId(productId);
        out.setInstalled(false);
        if ("MRM".equalsIgnoreCase(productId)) {
            String swc = "Model Risk Mgt Mid-Tier";
            out.setSoftwareComponentName(swc);
            out.setInstalled(restUrlHelper.isSoftwareComponentDeployed(swc));
            out.setRootExternalUrl(restUrlHelper.getRootExternalUrl(swc));
        }
        return out;
    }

    @Override
    public SystemInfoRep getSysInfo() throws Exception {
        SystemInfoRep out = new SystemInfoRep();
        // Scenario editor URLs are already trimmed in getScenarioEditorUrl, and the HP risk URL is
        // returned without trimming.
        out.setSasStudioUrl(removeEndingSlash(getSasStudioUrl()));
        out.setScenarioEditorUrl(removeEndingSlash(getScenarioEditorUrl()));
        out.setHpriskUrl(getUrl("HPRiskLogon"));
        return out;
    }

    private String getSasStudioUrl() {
        return getUrl("SASStudioMidTierLogon");
    }

    private String getUrl(String directiveName) {
        List<Directive> directives = this.directiveService.find(directiveName);
        // Returns null unless exactly one directive has this name; otherwise it returns the root
        // external URL of that directive's owning component.
        if (directives.size() != 1) {
            return null;
        }
        return this.urlGenerator.getRootExternalUrl(directives.get(0).getOwningComponent());
    }

    private String getScenarioEditorUrl() {
        // Scenario editor root is same as the repo service root except for "/rest" on the end.
        ServiceTemplate st = (ServiceTemplate) BeanGetter.getBean("repoTemplate");
        String repoUrl = st.getRootUrl();
    	if (repoUrl != null) {
    		repoUrl = removeEndingSlash(repoUrl);
        	// After trimming, a root such as .../svc/rest/ becomes .../svc. A null root stays
        	// null.
        	if (repoUrl.endsWith("/rest")) {
        		repoUrl = repoUrl.substring(0, repoUrl.length() - 5);
        	}
    	}
    	return repoUrl;
    }

    /**
     * Removes at most one trailing slash, so "a//" becomes "a/"; null passes through.
     */
    private String removeEndingSlash(String s) {
        if (s != null && s.endsWith("/")) {
            return s.substring(0, s.length() - 1);
        }
        return s;
    }

}

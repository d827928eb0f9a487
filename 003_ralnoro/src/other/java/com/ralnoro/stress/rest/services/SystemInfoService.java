/*
 * Supplies product and system information built from deployment URLs. getProductInfo recognizes
 * only "MRM" (case-insensitive): for it, RestUrlHelper reports whether a fixed software component
 * is deployed and gives its root external URL; any other id returns not installed with no
 * component fields. getSysInfo combines two URLs found through directives and one taken from the
 * "repoTemplate" bean's root URL.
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

public class SystemInfoService extends BaseService implements ISystemInfoService {


	private RestUrlHelper restUrlHelper;

	@Autowired
	private UrlGeneratorInterface urlGenerator;

	@Autowired
	private DirectiveServiceInterface directiveService;

	@Autowired
	public SystemInfoService(RestUrlHelper restUrlHelper) {
		this.restUrlHelper = restUrlHelper;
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

	/**
	 * Resolves the SAS Studio, scenario editor and HP risk URLs.
	 */
	@Override
	public SystemInfoRep getSysInfo() throws Exception {
		SystemInfoRep out = new SystemInfoRep();
		out.setSasStudioUrl(removeEndingSlash(getSasStudioUrl()));
		out.setScenarioEditorUrl(removeEndingSlash(getScenarioEditorUrl()));
		// Unlike the two URLs above, this one keeps any trailing slash.
		out.setHpriskUrl(getUrl("HPRiskLogon"));
		return out;
	}

	private String getSasStudioUrl() {
		return getUrl("SASStudioMidTierLogon");
	}

	/**
	 * Returns null unless exactly one directive matches the name, whether none or several are
	 * found; otherwise it returns the owning component's root external URL.
	 */
	private String getUrl(String directiveName) {
		List<Directive> directives = directiveService.find(directiveName);
		if (directives.size() != 1) {
			return null; 
		}
		return urlGenerator.getRootExternalUrl(directives.get(0).getOwningComponent()); 
	}

	private String getScenarioEditorUrl() {
		// note, no error checking 
		ServiceTemplate st = (ServiceTemplate) BeanGetter.getBean("repoTemplate");
		String repoUrl = st.getRootUrl();

		if (repoUrl != null) {
			repoUrl = removeEndingSlash(repoUrl);
			// strip a trailing /rest from repoUrl
			if (repoUrl.endsWith("/rest")) {
				// A root ending in "/rest/" loses first the slash and then the 5 characters of
				// "/rest"; removeEndingSlash strips only one slash.
				repoUrl = repoUrl.substring(0, repoUrl.length() - 5);
			}
		}
		return repoUrl;
	}
	
	private String removeEndingSlash(String s) {
		if (s != null && s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
}

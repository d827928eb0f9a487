/*
 * Supplies the root links this service advertises. populateEntryPoints lists link templates for
 * scenarios, variables, stress context, MSA configurations and filters. It adds cube links only
 * when the cube service offers a "cubes" root link, then adds data location and workgroup links
 * according to what AppSpringContext reports the current user can see, and appends the whole list
 * to the given Links. The application context must be set through setApplicationContext first,
 * since the cube service is fetched from it by name.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.html.rest.wip.util.RestEntryPointsProvider;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenariorepo.services.CubeService;
import com.ralnoro.risk.scenariorepo.util.AppSpringContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component("SASRiskScenarioManager")
public class RestEntryPointsProviderImpl implements RestEntryPointsProvider,
												   ApplicationContextAware {
	private static final Log log = LogFactory.getLog(RestEntryPointsProviderImpl.class);
	/**
	 * Set through setApplicationContext and read at request time to fetch the cube service.
	 */
	private ApplicationContext _appCtxt;
	
	@Override
	public void populateEntryPoints(Links links, HttpServletRequest request) {
		AppSpringContext.isUserAdmin();
		// The first three scenario links share rel and path but differ in the accepted media type,
		// offering summaries, full scenarios, or fixed scenarios once a history date is filled
		// into the template.
		List<Link> rootLinks = new ArrayList<>();
		// The session is written to only when cube links are added.
		RiskSession session = RiskSessionHolder.getSession();
		
		// Add all root links needed by the UI plug-ins
		
		rootLinks.addAll(Arrays.asList(new Link[]{
				LinkUtils.makeLink("GET", "scenarios", "/scenarios", 
								"application/vnd.sas.collection+json", 
								"application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
				LinkUtils.makeLink("GET", "scenarios", "/scenarios", 
						"application/vnd.sas.collection+json", 
						"application/vnd.sas.risk.scenario+json;charset=utf-8"),
				LinkUtils.makeLink("GET", "scenarios", "/scenarios?historyDate={histDate}", 
						"application/vnd.sas.collection+json", 
						"application/vnd.sas.risk.scenario.fixed+json;charset=utf-8"),
		}));	
		
		// Common scenario links from ScenarioLinks sit between the scenario collection links and
		// the variable links.
		rootLinks.addAll(ScenarioLinks.getCommonScenarioLinks());
		
		// The msa and filter entries match the paths, methods and media types mapped by
		// MSAController and PortfolioFilterController.
		rootLinks.addAll(Arrays.asList(new Link[]{
				LinkUtils.makeLink("GET", "variables", "/variables", 
						"application/vnd.sas.collection+json", 
						"application/vnd.sas.risk.variable.summary+json;charset=utf-8"),
		        LinkUtils.makeLink("POST", "variablesHistory", "/variables/history", 
						"application/vnd.sas.risk.scenario+json;charset=utf-8"),					
				LinkUtils.makeLink("GET", "variable", "/variables/{variableName}", 
						"application/vnd.sas.risk.variable.summary+json;charset=utf-8"),					
				LinkUtils.makeLink("GET", "variableHistory", "/variables/{variableName}/history", 
								"application/vnd.sas.risk.scenario+json;charset=utf-8"),					
				LinkUtils.makeLink("GET", "stressContext", "/stressContext", 
								"application/vnd.sas.risk.stress.context+json;charset=utf-8"),					
				LinkUtils.makeLink("GET", "repositoryRiskFactors", "/variables/riskFactors", 
								"application/vnd.sas.collection+json"),
				LinkUtils.makeLink("POST", "msa", "/msa/configurations", 
						"application/vnd.sas.risk.msa.configuration+json;charset=utf-8"),
               LinkUtils.makeLink("GET", "filters", "/filters", 
            		   "application/json;charset=utf-8"),
               LinkUtils.makeLink("POST", "addFilters", "/filters", 
            		   "application/json;charset=utf-8"),
            		   LinkUtils.makeLink("PATCH", "deleteFilters", "/filters", 
                			   "application/json-patch+json;charset=utf-8")
		}));		
		
		// Any exception while fetching or querying the cube service is logged, and so is an
		// AssertionError, which catching Exception alone would miss because it is an Error. Only
		// the cube links are left out; the remaining links are still built.
		try {
			CubeService cubeService = (CubeService) this._appCtxt.getBean("cubeService");
			List<Link> cubeLinks = cubeService.getRootLinks();
			Link cubesLink = LinkUtils.findLinkByRel(cubeLinks, "cubes");
			if (cubesLink != null) {
				rootLinks.addAll(Arrays.asList(new Link[] { 		                   		
										LinkUtils.makeLink("GET", "cubes", "/cubes",
								                   				"application/vnd.sas.collection+json",
												                "application/vnd.sas.risk.cube.summary+json;charset=utf-8"),
										LinkUtils.makeLink("GET", "queryCubes", "/cubes",
										                   		 "application/vnd.sas.collection+json",
														         "application/vnd.sas.risk.cube.summary+json;charset=utf-8"),
										LinkUtils.makeLink("GET", "cubeRiskFactors", "/cubes/{cubeId}/riskFactors",
										                   		"application/vnd.sas.collection+json")																							                 
								                   					  }));							
				// Records in the session, under the attribute SASHighPerformanceRisk, that the
				// cube service offered cube links.
				session.setAttribute("SASHighPerformanceRisk", true);
			}
		} catch (Exception x) { 
			log.error(x);
		} catch(AssertionError a) {
			log.error(a);
		}		
		
		// Add appropriate links based on the Risk Library configuration and the current user.
		boolean canSeeWorkGroups = AppSpringContext.canSeeWorkGroups();
		boolean canSeeWorkspace = AppSpringContext.canSeeWorkspace();
		
		// Shared location links need both workspace and workgroup visibility; the placeholders {0}
		// and {1} are filled into the locationType and location query parameters.
		if (canSeeWorkspace) {
			rootLinks.addAll(Arrays.asList(new Link[]{
					LinkUtils.makeLink("GET", "importExportPath", "/datalocation?locationType={0}&location={1}", 
							"text/plain"),
					LinkUtils.makeLink("GET", "importExportFiles", "/datalocation/files?locationType={0}&location={1}", 
									"application/vnd.sas.collection+json"),
			}));
			if (canSeeWorkGroups) {
				rootLinks.addAll(Arrays.asList(new Link[]{
						LinkUtils.makeLink("GET", "importExportSharedPath", "/datalocation/shared", 
								"text/plain"),
						LinkUtils.makeLink("GET", "importExportSharedFiles", "/datalocation/shared/files", 
										"application/vnd.sas.collection+json"),
				}));
			}
		}
				

		// Add the workgroup links only when the user can see workgroups
		if(canSeeWorkGroups) {
			// Workgroup links depend only on workgroup visibility, so a user who sees workgroups
			// but not the workspace gets them without any data location links.
			rootLinks.addAll(Arrays.asList(new Link[]{
					LinkUtils.makeLink("GET", "workGroups", "/workgroups/groups", 
							"application/vnd.sas.collection+json"),
					LinkUtils.makeLink("GET", "workGroupsCurrentUser", "/workgroups/currentUser", 
				    		"application/vnd.sas.risk.workgroup.user.details+json;charset=utf-8"),
			}));				
		}
				
		// Add the list of root links into the root links collection
	    links.getLinks().addAll(rootLinks);
	}

	@Override
	public Type getType() {
		// The Type enumeration indicates whether this provider is a lib or
		// suite provider.
		return Type.LIB;
	}

	public ApplicationContext getApplicationContext() {
		return _appCtxt;
	}

	@Autowired
	public void setApplicationContext(ApplicationContext ctxt) {
		_appCtxt = ctxt;
	}
}

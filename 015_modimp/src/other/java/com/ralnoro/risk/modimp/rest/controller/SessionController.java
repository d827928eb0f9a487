/*
 * Serves the current user's session properties and the application-wide settings. Reading the
 * session combines the user's names from the risk session with work-group data from the work-group
 * service. Updating passes the posted properties to that service and then reads the session back.
 * Global settings bundle a studio URL found through directives, the root directory and the list of
 * modeling-system sources, and a static block registers their link on the root page.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.rest.reps.GlobalSettingsRep;
import com.ralnoro.risk.modimp.rest.reps.SessionProperties;
import com.ralnoro.risk.modimp.rest.reps.WorkGroupRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.modelingsystem.mrm.MrmModelgingSystemService;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.directives.client.Directive;
import com.ralnoro.svcs.directives.client.DirectiveServiceInterface;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/")
public class SessionController {

	private static final Log logger = LogFactory.getLog(SessionController.class);

	@Autowired
	private UrlGeneratorInterface urlGenerator;

	@Autowired
	private WorkGroupService workGroupService;

	@Autowired
	private DirectiveServiceInterface directiveService;

	@Autowired
	private DirectoryService directoryService;

	@Autowired
	private MrmModelgingSystemService mrmModelingSystemService;

	@RequestMapping(value = "/session", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public ResponseEntity<SessionProperties> getSessionProperties(
			@RequestParam(value = "dontReturnWorkGroups", required = false) boolean dontReturnWorkGroups) {
		SessionProperties properties = new SessionProperties();
		properties.setUserName(RiskSessionHolder.getSession().getUser().getName());
		properties.setUserDisplayName(RiskSessionHolder.getSession().getUser().getDisplayName());

		String workingWorkGroupName = workGroupService.getExplicitWorkingWorkGroup();

		// When the caller skips work groups and the working group is "data", the public work group
		// is returned and the user's work groups are never fetched. In every other case the list
		// is fetched and the current group is looked up in it.
		if(dontReturnWorkGroups && "data".equals(workingWorkGroupName)) {
			properties.setCurrentWorkGroup(WorkGroupHelper.publicWorkGroup);
		} else {
			List<WorkGroupRep> userWorkGroups = workGroupService.getUserWorkGroups();
			properties.setWorkGroups(userWorkGroups);

			// May be null when the working group name is not among the user's groups.
			WorkGroupRep workingWorkGroup = findWorkGroup(workingWorkGroupName, userWorkGroups);
			properties.setCurrentWorkGroup(workingWorkGroup);
		}

		return new ResponseEntity<SessionProperties>(properties, HttpStatus.OK);
	}

	private WorkGroupRep findWorkGroup(String workingWorkGroupName, List<WorkGroupRep> userWorkGroups) {
		WorkGroupRep workingWorkGroup = null;
		for (WorkGroupRep workGroupRep : userWorkGroups) {
			// The test compares group names, so a null working name matches nothing, and the first
			// matching group wins.
			if (workGroupRep.getName().equals(workingWorkGroupName)) {
				workingWorkGroup = workGroupRep;
				break;
			}
		}
		return workingWorkGroup;
	}

	@RequestMapping(value = "/session", method = RequestMethod.PUT, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<SessionProperties> updateSessionProperties(@RequestBody SessionProperties sessionProperties,
			@RequestParam(value = "dontReturnWorkGroups", required = false) boolean dontReturnWorkGroups) {
		logger.info("updateSessionProperties");
		workGroupService.updateSessionProperties(sessionProperties);

		// Reads back through the same logic as GET, so the response reflects what the service
		// stored rather than echoing the request body.
		ResponseEntity<SessionProperties> updatedSessionProperties = getSessionProperties(dontReturnWorkGroups);
		return new ResponseEntity<SessionProperties>(updatedSessionProperties.getBody(), HttpStatus.OK);
	}

	@Nullable
	private String getSasStudioUrlInternal() {
		// find URL for java mid-tier
		List<Directive> directives = directiveService.find("SASStudioMidTierLogon");
		// Zero or several matching directives give null, so the settings carry no studio URL
		// rather than picking one.
		if (directives.size() != 1) {
			return null;
		}

		// Uses the external root URL of the component that owns the single directive.
		return urlGenerator.getRootExternalUrl(directives.get(0).getOwningComponent());
	}

	static {
		RootController.addLink(HttpMethod.GET,
				"globalSettings",
				"/globalSettings",
				"application/vnd.sas.modimp.rest.global.settings");
	}

	@RequestMapping(value = "/globalSettings", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public ResponseEntity<GlobalSettingsRep> getGlobalSettings() {
		GlobalSettingsRep globalSettingsRep = new GlobalSettingsRep();
		globalSettingsRep.setSasStudioUrl(getSasStudioUrlInternal());
		globalSettingsRep.setMipRootDirectory(directoryService.getRootDir());
		List<String> asList = new ArrayList<String>();
		// "mrm" is listed as a source only when an MRM root URL is configured; otherwise the list
		// is empty.
		if(mrmModelingSystemService.getMrmRootUrl() != null) {
		    asList.add("mrm");
		}
		globalSettingsRep.setModelingSystemSources(asList);
		return new ResponseEntity<GlobalSettingsRep>(globalSettingsRep, HttpStatus.OK);
	}
}

/*
 * Appends a fixed set of GET entry-point links to the supplied Links collection, one per top-level
 * REST resource, and reports its type as LIB. The request parameter is never read, so every call
 * adds the same 19 links in the same order, and calling it twice on one Links object adds each
 * link twice.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.html.rest.wip.util.RestEntryPointsProvider;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component("SASRiskandFinanceWorkbench")
public class RestEntryPointsProviderImpl implements RestEntryPointsProvider {
	@Override
	public void populateEntryPoints(Links links, HttpServletRequest request) {
		
		// Each Link is made from an HTTP method, a relation name and a path; the variable is
		// reused, but every assignment creates a new object, so the list holds distinct links.
		Link link = new Link("GET", "dataLoadHistory", "/config/dataLoadHistory");
		links.getLinks().add(link);

		link = new Link("GET", "hierarchies", "/config/hierarchies");
		links.getLinks().add(link);

		link = new Link("GET", "hierarchyCategories", "/config/hierarchies/categories");
		links.getLinks().add(link);

		link = new Link("GET", "hierarchyDetails", "/config/hierarchies/details");
		links.getLinks().add(link);

		link = new Link("GET", "reportTemplates", "/config/reportTemplates");
		links.getLinks().add(link);
		
		link = new Link("GET", "session", "/config/session");
		links.getLinks().add(link);

		link = new Link("GET", "sheetCategories", "/config/sheets/categories");
		links.getLinks().add(link);

		link = new Link("GET", "sheetTemplates", "/config/sheets/templates");
		links.getLinks().add(link);
		
		// Relation names need not match their paths: serverFiles points to /files and processTasks
		// to /tasks/allmytasks.
		link = new Link("GET", "serverFiles", "/files");
		links.getLinks().add(link);
		
		link = new Link("GET", "modelGroups", "/modelGroups");
		links.getLinks().add(link);

		link = new Link("GET", "models", "/models");
		links.getLinks().add(link);

		link = new Link("GET", "modelImportLocations", "/models/importLocations");
		links.getLinks().add(link);

		link = new Link("GET", "userPreferences", "/prefs");
		links.getLinks().add(link);

		link = new Link("GET", "projects", "/projects");
		links.getLinks().add(link);

		link = new Link("GET", "scenarios", "/scenarios");
		links.getLinks().add(link);

		link = new Link("GET", "scripts", "/scripts");
		links.getLinks().add(link);
		
		link = new Link("GET", "processTasks", "/tasks/allmytasks");
		links.getLinks().add(link);

		link = new Link("GET", "processDefinitions", "/tasks/definitions");
		links.getLinks().add(link);

		link = new Link("GET", "userGroups", "/tasks/userGroups");
		links.getLinks().add(link);
	}

	@Override
	public RestEntryPointsProvider.Type getType() {
		// Returns the LIB constant on every call, whatever links were added.
		return RestEntryPointsProvider.Type.LIB;
	}
}

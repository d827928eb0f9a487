/*
 * Supplies a fixed set of top-level REST entry points. populateEntryPoints adds twenty GET links,
 * each made of a relation name and a relative path, to the Links passed in, and getType reports
 * the LIB type. The request argument is never read, so every call adds the same twenty links in
 * the same order.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.html.rest.wip.util.RestEntryPointsProvider;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Provides REST entry point links.
 */
@Component("SASRiskandFinanceWorkbench")
public class RestEntryPointsProviderImpl implements RestEntryPointsProvider {
	/**
	 * Each link is added to links.getLinks() without checking for existing entries. The paths are
	 * relative, for example "/config/dimensions", and the link variable is reused for each new
	 * Link.
	 */
	@Override
	public void populateEntryPoints(final Links links, final HttpServletRequest request) {
		Link link = new Link("GET", "dataLoadHistory", "/config/dataLoadHistory");
		links.getLinks().add(link);
		link = new Link("GET", "dimensions", "/config/dimensions");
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

	/**
	 * Always returns the LIB constant of RestEntryPointsProvider.Type.
	 */
	@Override
	public Type getType() {
		return RestEntryPointsProvider.Type.LIB;
	}
}

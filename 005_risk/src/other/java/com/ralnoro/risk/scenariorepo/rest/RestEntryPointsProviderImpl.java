/*
 * Adds the scenario-repository, stress-context and cube entry points to a root link list that the
 * caller supplies. populateEntryPoints appends a fixed set of links built with LinkUtils.makeLink
 * to the list held by the given Links, and getType reports this provider's kind as Type.LIB.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.html.rest.wip.util.RestEntryPointsProvider;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.common.rest.LinkUtils;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Provides the support to access the content bundle and scenario repository through RESTful
 * API. It provides
 *  - The entry point that allows an application to discover the resources that 
 *    it supports through the content bundle.
 */
@Component("SASRiskCommonScenarioRepository")
public class RestEntryPointsProviderImpl implements RestEntryPointsProvider {

	/**
	 * The request is not read, so every call appends the same links; nothing checks for entries
	 * already present, so calling twice on one Links object adds each link twice.
	 */
	public void populateEntryPoints(Links links, HttpServletRequest request) {

		// The new links reach the caller only through the list that getLinks returns, since
		// nothing is set back on the Links object.
		List<Link> rootLinks = links.getLinks();
		// Several entries share a method, rel and path and differ only in media types: the four
		// reportScenarios posts take a JSON collection, a spreadsheet upload, SAS data, or baseDir
		// and dataset query values in the {0} and {1} placeholders with null request types. A
		// client therefore has to choose among them by type as well as rel.
		rootLinks.addAll(Arrays.asList(
			LinkUtils.makeLink("GET", "scenarios", "/scenarios", 
					"application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
			LinkUtils.makeLink("GET", "scenarios", "/scenarios", 
					"application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8"),
			LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report", 
					"application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8",
				"application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
			LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report", 
				"multipart/form-data", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
			LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report", 
				"multipart/form-data", "application/x-sas-data",
				"application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
			LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report?baseDir={0}&dataset={1}", 
				null, null, "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),				
			LinkUtils.makeLink("POST", "importScenarios", "/scenarios", 
				"application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", 
				"application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
			LinkUtils.makeLink("POST", "importScenarios", "/scenarios", 
				"multipart/form-data", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", 
				"application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
			LinkUtils.makeLink("POST", "importScenarios", "/scenarios", 
					"multipart/form-data", "application/x-sas-data", 
					"application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
			LinkUtils.makeLink("POST", "importScenarios", "/scenarios?baseDir={0}&dataset={1}", 
					null, null, 
					"application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
			LinkUtils.makeLink("GET", "stressContext", "/stressContext", 
					"application/vnd.sas.risk.stress.context+json;charset=utf-8"),
			LinkUtils.makeLink("GET", "cubes", "/cubes", 
					"application/vnd.sas.collection+json", "application/vnd.sas.risk.cube+json;charset=utf-8")
			));
	}

	/**
	 * Returns the same constant on every call, whatever links have been added.
	 */
	public Type getType() {
		return Type.LIB;
	}
}

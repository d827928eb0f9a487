/*
 * Exposes MRM modeling-system import candidates over REST and starts imports from them. A static
 * block registers the collection link on the root page when the class is initialized. Listing and
 * single lookup both fetch from the MRM service and attach a self link, plus an import link for
 * data importers only. Posting validates the request body, runs the shared export/import service
 * with a data provider that fetches attachments from MRM, and answers with a link to the import
 * log.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.services.exportimport.DataProvider;
import com.ralnoro.risk.modimp.services.exportimport.ExportImportDataStatusRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemExportImportService;
import com.ralnoro.risk.modimp.services.modelingsystem.mrm.MrmModelgingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemImportResponseRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/modelingSystems/mrm/imports")
public class MrmModelingSystemController {
	/**
	 * This name is used both as the root-page link relation and as the name of the returned
	 * collection.
	 */
	private static final String MODELING_SYSTEM_COLLECTION_NAME = "mrmModelingSystems";
	private static final String MODELING_SYSTEM_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.modimp.rest.import.modelingsystem+json",
																						 "application/json");
	@Autowired
	MrmModelgingSystemService mrmModelingSystemService;

	@Autowired
	ModelingSystemExportImportService modelingSystemExportImportService;

	static {
		// Runs once at class initialization and adds an unconditional GET link to RootController's
		// shared list, so every user of the root page sees it.
		RootController.addLink(HttpMethod.GET,
							   MODELING_SYSTEM_COLLECTION_NAME,
							   "/modelingSystems/mrm/imports",
							   "application/vnd.sas.collection");
	}

	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD},
			produces = {"application/json", "application/vnd.sas.collection+json"})

	@ResponseBody
	public ResponseEntity<ResourceCollection<ModelingSystemSummaryRep>> getModelingSystemImportCandidates(HttpServletRequest request) {
		// Each candidate gets its links before it is wrapped, so the collection carries them.
		List<ModelingSystemSummaryRep> modelingSystems = mrmModelingSystemService.getImportCandidates();
		for (ModelingSystemSummaryRep modelingSystem : modelingSystems) {
			List<Link> links = getModelingSystemSummaryLinks(modelingSystem);
			modelingSystem.setLinks(links);
		}

		// Wraps the whole candidate list in one collection, passing its size as the count,
		// together with the media types and name defined above.
		ResourceCollection<ModelingSystemSummaryRep> modelingSystemCollection = new ResourceCollection<ModelingSystemSummaryRep>(
						modelingSystems, 0, -1, modelingSystems.size(), null,
						MODELING_SYSTEM_MEDIA_TYPES, MODELING_SYSTEM_COLLECTION_NAME);
		String modelingSystemUrl = RestUtils.getRelativeRestPath("/modelingSystems/mrm/imports");
		// The self link keeps the request's query parameters on the relative collection path.
		String uri = RestUtils.getUrlWithParams(request, modelingSystemUrl);
		RestUtils.addSelfLink(modelingSystemCollection, uri);
		return new ResponseEntity<ResourceCollection<ModelingSystemSummaryRep>>(modelingSystemCollection, HttpStatus.OK);
	}

	@RequestMapping(value = "/{importId}", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "application/json")
	@ResponseBody
	public ResponseEntity<ModelingSystemSummaryRep> getModelingSystemImportCandidate(@PathVariable("importId") int importId) {
		ModelingSystemSummaryRep modelingSystem = mrmModelingSystemService.getImportCandidate(importId);

		modelingSystem.setLinks(getModelingSystemSummaryLinks(modelingSystem));

		// The export time in milliseconds feeds both the time header and the ETag, so a new export
		// of the same candidate changes the ETag.
		long updatedTime = modelingSystem.getExportDateTime().getTime();
		HttpHeaders repHeaders = RestUtils.addHeaders(new HttpHeaders(), updatedTime, RestUtils.toETag(updatedTime));

		return new ResponseEntity<ModelingSystemSummaryRep>(modelingSystem, repHeaders, HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<ModelingSystemImportResponseRep> importModelingSystem(@RequestBody Map<String, Object> importData, HttpServletRequest request) {
		// The file name is read before validation, and a non-string value under "importFilename"
		// fails at this cast.
		final String importName = (String) importData.get("importFilename");

		modelingSystemExportImportService.validateImportSpec(importData);
		// A new provider is made per request, and it reads bytes from the MRM service rather than
		// from an uploaded file.
		DataProvider dataProvider = new MrmImportDataProvider();
		ExportImportDataStatusRep statusRep = modelingSystemExportImportService.importModelingSystem(importName, dataProvider);

		ModelingSystemImportResponseRep responseMap = new ModelingSystemImportResponseRep();
		responseMap.setLogFilename(statusRep.getLogFilename());
		String exportFileRepUrl = RestUtils.getRestPath("/modelingSystems/import/log", statusRep.getLogName());

		// The log link points at the generic modeling-system import log path, built from the log
		// name that the import returns.
		Link logFileLink = ModelingSystemController.createExportImportLogfileLink(statusRep.getLogName(), exportFileRepUrl, false);

		List<Link> links = new ArrayList<Link>();
		links.add(logFileLink);
		responseMap.setLinks(links);

		return new ResponseEntity<ModelingSystemImportResponseRep>(responseMap, HttpStatus.CREATED);
	}

	private final class MrmImportDataProvider implements DataProvider {
		@Override
		public byte[] getData(final String name, final Long fileSize) {
			final int modelingSystemId = Integer.parseInt(name);
			return mrmModelingSystemService.getMrmModelingSystemAttachment(modelingSystemId);
		}
		@Override
		public String getSourceSystem() {
			// Tags data from this provider as coming from MRM.
			return "mrm";
		}

	}

	private static List<Link> getModelingSystemSummaryLinks(ModelingSystemSummaryRep modelingSystemSummary) {
		Links links = new Links();
		// The self link path ends with the candidate's export name, and the link is titled with
		// its display name.
		String modelingSystemUrl = RestUtils.getRestPath("/modelingSystems/mrm/imports", modelingSystemSummary.getExportName());
		Link selfLink = new Link(HttpMethod.GET.name(), "self", modelingSystemUrl);
		selfLink.setType("application/vnd.sas.modimp.rest.modeling.system+json");
		selfLink.setTitle(modelingSystemSummary.getName());
		links.add(selfLink);
		// Only users who are data importers get the POST link that starts an import, and it is
		// titled with the export name.
		if (SecurityUtils.isDataImporter()) {
			Link importLink = new Link(HttpMethod.POST.name(), "import", RestUtils.getRestPath("/modelingSystems/mrm/imports"));
			importLink.setTitle(modelingSystemSummary.getExportName());
			links.add(importLink);
		}
		return links.getLinks();
	}
}

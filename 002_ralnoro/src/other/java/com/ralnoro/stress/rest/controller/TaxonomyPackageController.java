/*
 * Serves REST endpoints under /packages for a project's taxonomy packages: listing, reading,
 * creating, replacing, refreshing and deleting them, plus reading taxonomy values, validating
 * sheets and listing or loading landing-area data files. Each handler passes its path ids and body
 * straight to the package service; only the two landing-area handlers first check through the
 * config service that the project exists. Several handlers catch data-access, stress or security
 * exceptions, log them, and rethrow them as a RestException carrying a StressError with an HTTP
 * status, localized message and remediation text. Collections are returned unpaged, starting at 0
 * with the list size as count.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ReportGroup;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.rest.reps.TaxonomyValues;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IPackageService;
import com.ralnoro.stress.rest.util.StressError;
import com.ralnoro.stress.rest.util.StressLink;
import com.ralnoro.stress.rest.util.StressResourceCollection;
import com.ralnoro.stress.util.Utils;

import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpHeaders;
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
@RequestMapping("/packages")
public class TaxonomyPackageController extends BaseController {

	/**
	 * Accepted media types shared by the package list and the sheet validation collections;
	 * combines the vendor package type with plain UTF-8 JSON.
	 */
	private static final String TAXONOMY_PACKAGES_MEDIA_TYPES = StressResourceCollection.accepts(new String[]{
			"application/vnd.sas.stress.rest.taxonomy.package+json", "application/json;charset=utf-8"});

	private IPackageService packageService;

	private IConfigService configService;

	/**
	 * Construct controller
	 */
	public TaxonomyPackageController() {
	}

	/**
	 * Spring injects both services here; with the no-argument constructor the fields stay null and
	 * every handler would fail on its first service call.
	 */
	@Autowired
    public TaxonomyPackageController(IPackageService packageService, IConfigService configService) {
        this.packageService = packageService;
        this.configService = configService;
    }

	@RequestMapping(value = "/{projectId}/values",
			method = {RequestMethod.GET, RequestMethod.HEAD},
			produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<TaxonomyValues> getTaxonomyValues(@PathVariable("projectId") int projectId) throws Exception {
		// An EmptyResultDataAccessException, which Spring raises when a query expected a row and
		// found none, becomes a 404 with the generic exception text and a help link; any other
		// exception propagates unchanged.
		try {
			TaxonomyValues taxValues = packageService.getTaxonomyValues(projectId);

			// Headers are built with a time of 0 and no ETag, so this response carries nothing
			// derived from the values themselves.
			HttpHeaders repHeaders = Utils.addHeaders(new HttpHeaders(), 0, null);
			return new ResponseEntity<>(taxValues, repHeaders, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			log.error(e, e);
	        Locale locale = getLocale();
	        Links links = new Links();
	        links.add(new StressLink("GET", "help", "/static/doc/GET_404"));
	        StressError err = new StressError(HttpStatus.NOT_FOUND.value(), 0,
	                I18NResolver.getText("rest.message.generic.exception.txt", locale, new Object[0]), null,
	                I18NResolver.getText("rest.message.generic.exception.txt", locale), links);
	        throw new RestException(err);
		}
	}

	@RequestMapping(method = RequestMethod.POST, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<TaxonomyPackage> createTaxonomyPackage(
			@RequestBody TaxonomyPackage taxPack) throws Exception {

		TaxonomyPackage createdTaxPack = packageService.createTaxonomyPackage(taxPack);
		// The weak ETag comes from the created package's hashCode, and the time passed with it is
		// the current clock time rather than a value stored on the package.
		String etag = Utils.hashCodeToWeakETag(createdTaxPack.hashCode());
		HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
		// The Location path uses the project id and the new key, so it matches the
		// "/{projectId}/package/{taxPackId}" read route.
		Link l = new StressLink(RequestMethod.GET.toString(), "self",
				"/packages" + "/" + createdTaxPack.getProjectKey() + "/package/" + createdTaxPack.getKey());
		// For project key 7 and new key 42 the Location header is /packages/7/package/42.
		rh.add("Location", l.getHref());
		return new ResponseEntity<>(createdTaxPack, rh, HttpStatus.CREATED);
	}

	@RequestMapping(value = {"/{projectId}"},
			method = {RequestMethod.GET,
    						RequestMethod.HEAD},
			produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
	@ResponseBody
    public ResponseEntity<StressResourceCollection<TaxonomyPackage>> listTaxonomyPackages(
    		@PathVariable("projectId") int projectId) throws Exception {

		// The service result is returned whole, with start 0 and count equal to the number of
		// packages.
		List<TaxonomyPackage> taxPacks = packageService.listTaxonomyPackages(projectId);
		StressResourceCollection<TaxonomyPackage> pc = new StressResourceCollection<>(
        		taxPacks, 0L, null, (long) taxPacks.size(), null, TAXONOMY_PACKAGES_MEDIA_TYPES,
        		"taxonomyPackages");

        return new ResponseEntity<>(pc, HttpStatus.OK);
	}

	@RequestMapping(value = "/{projectid}/package/{taxPackId}",
			method = {RequestMethod.GET,
					RequestMethod.HEAD},
			produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<TaxonomyPackage> getTaxonomyPackage(
			@PathVariable("projectid") int projectId,
			@PathVariable("taxPackId") int taxPackId) throws Exception {
		// A missing package surfaces as EmptyResultDataAccessException and is mapped to a 404
		// whose message names the requested package id, with read-remediation text and a help
		// link.
		try {
			TaxonomyPackage taxPack = packageService.getTaxonomyPackage(projectId, taxPackId);

			Links links = new Links();
			Link projLink = new StressLink("GET", "self", "/packages" + "/" + projectId + "/package/" + taxPackId);
			projLink.setType("application/vnd.sas.stress.rest.taxonomy.package+json");
			links.add(projLink);

			// Both the time argument and the ETag are derived from the package's creation time,
			// not from its current content.
			HttpHeaders repHeaders = Utils.addHeaders(new HttpHeaders(),
					taxPack.getCreatedTime().getTime(),
					Utils.toETag(taxPack.getCreatedTime().getTime()));

			return new ResponseEntity<>(taxPack, repHeaders, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			log.error(e, e);
	        Locale locale = getLocale();
	        Links links = new Links();
	        links.add(new StressLink("GET", "help", "/static/doc/GET_404"));
	        StressError err = new StressError(HttpStatus.NOT_FOUND.value(), 0,
	                I18NResolver.getText("services.taxonomy.package.id.not.exist.fmt.txt", locale, taxPackId), null,
	                I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), links);
	        throw new RestException(err);
		}
	}

	@RequestMapping(value = "/{projectId}/package/{taxPackId}",
			method = RequestMethod.PUT,
			produces = "application/json;charset=utf-8")
	@ResponseBody
	public TaxonomyPackage updateTaxonomyPackage(
			@PathVariable("projectId") int projectId,
			@PathVariable("taxPackId") int taxPackId,
	        @RequestBody TaxonomyPackage taxPack) throws Exception {

		// The ids from the path overwrite any key and project key in the body, so the service
		// always updates the package the URL names, whatever the client sent.
		taxPack.setKey(taxPackId);
		taxPack.setProjectKey(projectId);
		return packageService.updateTaxonomyPackage(projectId, taxPack);
	}

	@RequestMapping(value = "/{projectId}/package/{taxPackId}",
			method = RequestMethod.PATCH,
			produces = "application/json;charset=utf-8")
	@ResponseBody
	public TaxonomyPackage refreshTaxonomyPackage(
			@PathVariable("projectId") int projectId,
			@PathVariable("taxPackId") int taxPackId) throws Exception {
		// PATCH takes no body; the refresh is driven only by the project and package ids.
		return packageService.refreshTaxonomyPackage(projectId, taxPackId);
	}

	@RequestMapping(value = "/{projectId}/package/{taxPackId}",
			method = RequestMethod.DELETE,
			produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteTaxonomyPackage(
			@PathVariable("projectId") int projectId,
			@PathVariable("taxPackId") int taxPackId) throws Exception {
		// Both failure kinds are reported as 403, but a StressException keeps its own message id
		// and localized text, while a SecurityException gets a fixed delete-failure message naming
		// the package id with message id 0.
		try {
			packageService.deleteTaxonomyPackage(projectId, taxPackId);
		} catch (StressException ve) {
			log.error(ve, ve);
	    	Locale locale = getLocale();
	        StressError error = new StressError(HttpStatus.FORBIDDEN.value(),
	        		ve.getMessageId(), ve.getMessage(locale), null,
	        		I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, taxPackId), null);
	        throw new RestException(error);
		} catch (SecurityException se) {
			log.error(se, se);
	    	Locale locale = getLocale();
	        StressError error = new StressError(HttpStatus.FORBIDDEN.value(),
	        		0, I18NResolver.getText("services.taxonomy.package.delete.id.not.exist.fmt.txt", locale, taxPackId), null,
	        		I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, taxPackId), null);
	        throw new RestException(error);
		}
	}

	@RequestMapping(value = "/{projectId}/validation",
			method = {RequestMethod.POST,
					RequestMethod.HEAD},
			produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<StressResourceCollection<Sheet>> runValidation(@PathVariable("projectId") int projectId,
			@RequestBody ReportGroup sheetIds) throws Exception {
		try {
			// The ids in the ReportGroup body are passed as the sheet ids to validate; any
			// DataAccessException becomes a 404 whose message names the project.
			List<Sheet> sheets = packageService.runValidation(projectId, sheetIds.getIds());
			StressResourceCollection<Sheet> rc = new StressResourceCollection<>(
					sheets, 0L, null, (long) sheets.size(), null, TAXONOMY_PACKAGES_MEDIA_TYPES,
					"sheetmetas");
			return new ResponseEntity<>(rc, HttpStatus.OK);
		} catch (DataAccessException e) {
			log.error(e, e);
			Locale locale = getLocale();
			StressError error = new StressError(HttpStatus.NOT_FOUND.value(),
					0, I18NResolver.getText("services.message.sheet.not.found.fmt.txt", locale, projectId), null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(error);
		}
	}

	@RequestMapping(value = "/{projectId}/landingAreaData",
			method = { RequestMethod.GET,
					RequestMethod.HEAD},
			produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
	@ResponseBody
    public ResponseEntity<StressResourceCollection<ServerFile>> listLandingAreaData(
    		@PathVariable("projectId") int projectId) throws Exception {

    	// Unlike the shocks controller, this existence check passes no message key, so the wording
    	// of the not-found error is left to that overload.
    	validateExists(configService, ObjectType.Project, projectId);
		List<ServerFile> files = packageService.listLandingAreaData(projectId);
    	// Files are labelled with the server-file media type, and the whole list is returned in
    	// one page.
    	StressResourceCollection<ServerFile> fileCol = new StressResourceCollection<>(
	            files, 0L, null, (long) files.size(), null, "application/vnd.sas.stress.rest.server.file",
	            "prefs");

	    return new ResponseEntity<>(fileCol, HttpStatus.OK);
	}

	@RequestMapping(value = "/{projectId}/landingAreaData/{fileId}",
			method = RequestMethod.POST,
			produces = "application/json;charset=utf-8")
	@ResponseBody
	public void uploadLandingAreaData(
			@PathVariable("projectId") int projectId,
			@PathVariable("fileId") String laFileId) throws Exception {
		// The locale is read before the project check; only the validation failure branch uses it.
		Locale locale = getLocale();
        validateExists(configService, ObjectType.Project, projectId);
		try {
			packageService.loadData(projectId, laFileId);
		} catch (DataAccessException e) {
			// A data-access failure is a 404 that exposes only the exception's own message, with
			// no message id, validation details or remediation.
			log.error(e, e);
			StressError error = new StressError(HttpStatus.NOT_FOUND.value(),
					0, e.getMessage(), null, null, null);
			throw new RestException(error);
		} catch (StressValidationException ve) {
			log.error(ve, ve);
			// A validation failure is a 403 that carries the exception's message id, its localized
			// message, the per-item validation errors and the bad-file remediation text.
			StressError error = new StressError(HttpStatus.FORBIDDEN.value(),
					ve.getMessageId(), ve.getMessage(locale),
					ve.getValidationErrors(locale), I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		}
	}
}

package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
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

/**
 * This class is the controller for the taxonomy package end points.
 * 
 */
@Controller
@RequestMapping("/packages")
public class TaxonomyPackageController extends BaseController {

	/**
	 * Media types advertised to clients for taxonomy package collections; runValidation also uses
	 * them for its sheet collection, so changing them changes that response as well.
	 */
	private static final String TAXONOMY_PACKAGES_MEDIA_TYPES = ResourceCollection
			.accepts(new String[] { "application/vnd.sas.stress.rest.taxonomy.package+json",
					"application/json;charset=utf-8" });

	/**
	 * Set only by the autowired constructor; the no-arg constructor leaves it null, so any
	 * endpoint called on an instance built that way fails with a NullPointerException.
	 */
	private IPackageService packageService;
	
	private IConfigService configService;

	/**
	 * Constructs an uninitialized <tt>TaxonomyPackageController</tt>.
	 */
	public TaxonomyPackageController() {
		// Used for configuration
	}

	/**
	 * Constructs a <tt>TaxonomyPackageController</tt> from the specified
	 * <tt>IPackageService</tt> and <tt>IConfigService</tt>.
	 * 
	 * @param packageService The taxonomy package service
	 * @param configService
	 *            The config service
	 */
	@Autowired
	public TaxonomyPackageController(IPackageService packageService, IConfigService configService) {
		// Both services must be non-null; this constructor does not check them.
		this.packageService = packageService;
		this.configService = configService;
	}

	/**
	 * Returns the taxonomy values for the given project.
	 * 
	 * @param projectId
	 *            A project identifier
	 * @return a <tt>TaxonomyValues</tt>
	 * @throws Exception
	 *             Should not be thrown.
	 */
	@RequestMapping(value = "/{projectId}/values", method = { RequestMethod.GET,
			RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<TaxonomyValues> getTaxonomyValues(@PathVariable("projectId") int projectId)
			throws Exception {
		// Only EmptyResultDataAccessException is mapped to 404 here; any other exception from the
		// service propagates unchanged.
		try {
			TaxonomyValues taxValues = packageService.getTaxonomyValues(projectId);
			// Passes 0 as the timestamp and null as the ETag, so this response carries no derived
			// validator.
			HttpHeaders repHeaders = Utils.addHeaders(new HttpHeaders(), 0, null);
			return new ResponseEntity<TaxonomyValues>(taxValues, repHeaders, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			Locale locale = getLocale();
			Links links = new Links();
			// The help link points at the generic GET 404 documentation page, the same link
			// getTaxonomyPackage uses.
			links.add(new Link(RequestMethod.GET.toString(), "help", "/static/doc/GET_404"));
			// The message and the remediation use the same generic text key; no project id is put
			// into the text.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("rest.message.generic.exception.txt", locale), null,
					I18NResolver.getText("rest.message.generic.exception.txt", locale), links);
			throw new RestException(err);
		}
	}

	/**
	 * Creates a new <tt>TaxonomyPackage</tt>. A new <tt>TaxonomyPackage</tt> is
	 * created from the entity body of the POST request. The request should contain
	 * an Accepts header with the
	 * "application/vnd.sas.stress.rest.taxonomy.package+json" media type or the
	 * "application/json;charset=utf-8" media type.
	 * <p>
	 * 
	 * <pre>
	 * The request body will resemble:
	 * POST /praBatch/packages HTTP/1.1
	 * Accept: text/html,application/xhtml+xml,application/xml
	 * Content-Type: application/json; charset=UTF-8
	 * Content-Length: 88
	 * 
	 * {
	 *    "childCollectionGroup": "mockReportConfig",
	 *    "childCollectionView": "sheetconfigs",
	 *    "comments": "First TaxPack",
	 *    "customProps":"{\"EBA_INSTANCD\":\"345678\"}"
	 * }
	 * </pre>
	 *
	 * @param taxPack
	 *            The new <tt>TaxonomyPackage</tt> to be created.
	 * @return A <tt>ResponseEntity</tt> containing the created
	 *         <tt>TaxonomyPackage</tt>.
	 * @throws Exception
	 *             Should not be thrown.
	 * 
	 */
	@RequestMapping(method = RequestMethod.POST, produces = "application/json;charset=utf-8")
	public @ResponseStatus(HttpStatus.CREATED) @ResponseBody ResponseEntity<TaxonomyPackage> createTaxonomyPackage(
			@RequestBody TaxonomyPackage taxPack) throws Exception {
		// Create the taxonomy package
		TaxonomyPackage createdTaxPack = packageService.createTaxonomyPackage(taxPack);
		// The weak ETag comes from the created object's hashCode, so it only changes when that
		// hashCode changes.
		String etag = Utils.hashCodeToWeakETag(createdTaxPack.hashCode());
		// The timestamp is taken at response time, not from the stored package.
		HttpHeaders repHeaders = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
		// The Location header is built from the project id and the key the service assigned, which
		// can differ from any key sent in the request body.
		Link selfLink = new Link(RequestMethod.GET.toString(), "self",
				"/packages/" + createdTaxPack.getProjectKey() + "/package/" + createdTaxPack.getKey());
		repHeaders.add("Location", selfLink.getHref());
		// The returned status is CREATED, which agrees with the @ResponseStatus annotation on this
		// method.
		return new ResponseEntity<TaxonomyPackage>(createdTaxPack, repHeaders, HttpStatus.CREATED);
	}

	/**
	 * @param projectId
	 *            Project id
	 * @return List<TaxonomyPackage> List all the taxonomy packages for the given
	 *         project
	 * @throws Exception
	 *             Throws an exception if something goes wrong.
	 */
	@RequestMapping(value = "/{projectId}", method = { RequestMethod.GET,
			RequestMethod.HEAD }, produces = { "application/json;charset=utf-8",
					"application/vnd.sas.collection+json" })
	public @ResponseBody ResponseEntity<ResourceCollection<TaxonomyPackage>> listTaxonomyPackages(
			@PathVariable("projectId") int projectId) throws Exception {
		// The collection size comes from taxPacks.size(), so the service must return a list,
		// possibly empty, and never null.
		List<TaxonomyPackage> taxPacks = packageService.listTaxonomyPackages(projectId);
		ResourceCollection<TaxonomyPackage> packCollection = new ResourceCollection<TaxonomyPackage>(taxPacks, 0, null,
				taxPacks.size(), null, TAXONOMY_PACKAGES_MEDIA_TYPES,
				"taxonomyPackages");
		return new ResponseEntity<ResourceCollection<TaxonomyPackage>>(packCollection, HttpStatus.OK);
	}

	/**
	 * Returns an HTTP response containing the <tt>TaxonomyPackage</tt> identified
	 * by the <tt>taxPackId</tt> parameter.
	 *
	 * @param projectId   an int
	 * @param taxPackId an int.
	 * @return the <tt>TaxonomyPackage</tt> found from the <tt>projectId/taxPackId</tt> parameter.
	 * @throws RestException if a taxonomy package with the key <tt>taxPackId</tt> cannot be found.
	 * @throws Exception     Should not be thrown.
	 */
	@RequestMapping(value = "/{projectid}/package/{taxPackId}", method = { RequestMethod.GET,
			RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<TaxonomyPackage> getTaxonomyPackage(@PathVariable("projectid") int projectId,
			@PathVariable("taxPackId") int taxPackId) throws Exception {
		// The path variable name here is lowercase "projectid" while the other mappings use
		// "projectId"; the annotation and the template must stay in step.
		try {
			TaxonomyPackage taxPack = packageService.getTaxonomyPackage(taxPackId);
			Links links = new Links();
			// The self link carries a fixed context prefix and is built from the path values, not
			// from the stored package.
			Link projLink = new Link(RequestMethod.GET.toString(), "self",
					"/SASRiskandFinanceWorkbench/rest/packages/" + projectId + "/package/" + taxPackId);
			projLink.setType("application/vnd.sas.stress.rest.taxonomy.package+json");
			links.add(projLink);
			// Both the timestamp and the ETag come from the creation time, so a package without a
			// created time throws NullPointerException here; that exception is not caught.
			HttpHeaders repHeaders = Utils.addHeaders(new HttpHeaders(), taxPack.getCreatedTime().getTime(),
					Utils.toETag(taxPack.getCreatedTime().getTime()));
			return new ResponseEntity<TaxonomyPackage>(taxPack, repHeaders, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			Locale locale = getLocale();
			Links links = new Links();
			links.add(new Link(RequestMethod.GET.toString(), "help", "/static/doc/GET_404"));
			// The message is formatted with the requested taxPackId, so the client sees which key
			// was missing.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.taxonomy.package.id.not.exist.fmt.txt", locale, taxPackId), null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), links);
			throw new RestException(err);
		}
	}

	/**
	 * Updates a <tt>TaxonomyPackage</tt>. The entity body of the request holds the
	 * representation for the updated <tt>TaxonomyPackage</tt> which will be used to
	 * update the <tt>TaxonomyPackage</tt>. The response uses the
	 * <tt>application/json;charset=utf-8</tt> media type.
	 *
	 * <pre>
	 * The request body will resemble:
	 * PUT /praBatch/packages/projectId/package/projpackid HTTP/1.1
	 *	Accept: text/html,application/xhtml+xml,application/xml
	 *	Content-Type: application/json; charset=UTF-8
	 * 	Content-Length: 88
	 * 
	 * {
	 *    "comments": "Updated 1st Taxonomy Package",
	 *    "dateCreated": 1393518991180,
	 *    "dateModified": 1393518991188,
	 *    "id": "11",
	 *    "key": 3,
	 *    "name": "FirstTaxBatch",
	 *    "parentCollectionId": "",
	 *    "uri": "/praBatch/packages/11/package/3"
	 * }
	 * </pre>
	 *
	 * @param projectId an int.
	 * @param taxPackId an int.
	 * @param taxPack   The updated <tt>TaxonomyPackage</tt>.
	 * @return The updated <tt>TaxonomyPackage</tt>.
	 * @throws Exception Some Exception to be handled.
	 */
	@RequestMapping(value = "/{projectId}/package/{taxPackId}", method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
	public @ResponseBody TaxonomyPackage updateTaxonomyPackage(@PathVariable("projectId") int projectId,
			@PathVariable("taxPackId") int taxPackId, @RequestBody TaxonomyPackage taxPack) throws Exception {
		// The key from the path overrides any key in the body, so the path decides which package
		// is updated.
		taxPack.setKey(taxPackId);
		return packageService.updateTaxonomyPackage(taxPack);
	}

	/**
	 * Refreshes the <tt>TaxonomyPackage</tt> identified by <tt>taxPackId</tt>.
	 * The request has no entity body.
	 *
	 * <pre>
	 * The request will resemble:
	 * PATCH /praBatch/packages/projectId/package/projpackid HTTP/1.1
	 *	Accept: text/html,application/xhtml+xml,application/xml
	 * </pre>
	 *
	 * @param projectId an int.
	 * @param taxPackId an int.
	 * @return The refreshed <tt>TaxonomyPackage</tt>.
	 * @throws Exception Some Exception to be handled.
	 */
	@RequestMapping(value = "/{projectId}/package/{taxPackId}", method = RequestMethod.PATCH, produces = "application/json;charset=utf-8")
	public @ResponseBody TaxonomyPackage refreshTaxonomyPackage(@PathVariable("projectId") int projectId,
			@PathVariable("taxPackId") int taxPackId) throws Exception {
		// The projectId path value is accepted but not passed to the service; only taxPackId
		// selects the package.
		return packageService.refreshTaxonomyPackage(taxPackId);
	}

	/**
	 * Deletes a <tt>TaxonomyPackage</tt>. The request body is empty and on
	 * success a 204 (No Content) response is sent.
	 *
	 * <pre>
	 * The request will resemble:
	 * DELETE /praBatch/packages/projectId/package/projpackid HTTP/1.1
	 *	Accept: text/html,application/xhtml+xml,application/xml
	 * </pre>
	 *
	 * @param projectId an int.
	 * @param taxPackId an int.
	 * @throws Exception Some Exception to be handled.
	 */
	@RequestMapping(value = "/{projectId}/package/{taxPackId}", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
	public @ResponseStatus(HttpStatus.NO_CONTENT) @ResponseBody void deleteTaxonomyPackage(
			@PathVariable("projectId") int projectId, @PathVariable("taxPackId") int taxPackId) throws Exception {
		// Both failure kinds map to 403 FORBIDDEN. StressException keeps its own message id and
		// text, while SecurityException gets message id 0 and a generic not-exist text.
		try {
			packageService.deleteTaxonomyPackage(taxPackId);
		} catch (StressException ve) {
			// The exception is logged before being turned into a RestException, so the stack trace
			// stays in the server log.
			log.error(ve, ve);
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, taxPackId),
					null);
			throw new RestException(error);
		} catch (SecurityException se) {
			Locale locale = getLocale();
			log.error(se, se);
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
					I18NResolver.getText("services.taxonomy.package.delete.id.not.exist.fmt.txt", locale, taxPackId),
					null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, taxPackId),
					null);
			throw new RestException(error);
		}
	}

	/**
	 * Runs a validation of the selected sheets for the project.
	 * 
	 * @param projectId
	 *            the identifier of the project instance.
	 * @param sheetIds
	 *            the identifiers of the sheets to validate.
	 * @return The validated sheets.
	 * @throws Exception 
	 */
	@RequestMapping(value = "/{projectId}/validation", method = { RequestMethod.POST,
			RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<ResourceCollection<Sheet>> runValidation(
			@PathVariable("projectId") int projectId, @RequestBody ReportGroup sheetIds) throws Exception {
		// Any DataAccessException, not only an empty result, is reported as 404 with a "sheet not
		// found" message formatted with the projectId.
		try {
			// sheetIds must be non-null, since getIds() is called on it directly.
			List<Sheet> sheets = packageService.runValidation(projectId, sheetIds.getIds());
			ResourceCollection<Sheet> sheetCollection = new ResourceCollection<Sheet>(sheets, 0, null, sheets.size(),
					null, TAXONOMY_PACKAGES_MEDIA_TYPES, "sheetmetas");
			return new ResponseEntity<ResourceCollection<Sheet>>(sheetCollection, HttpStatus.OK);
		} catch (DataAccessException e) {
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.message.sheet.not.found.fmt.txt", locale, projectId), null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(error);
		}
	}

	/**
	 * List all the files in the configured landing area for the specified project.

	 * @param projectId the identifier of the project instance.
	 * @return A list of the available landing area files.
	 * @throws Exception Should not happen.
	 */
	@RequestMapping(value = "/{projectId}/landingAreaData", method = { RequestMethod.GET,
			RequestMethod.HEAD }, produces = { "application/json;charset=utf-8",
					"application/vnd.sas.collection+json" })
	public @ResponseBody ResponseEntity<ResourceCollection<ServerFile>> listLandingAreaData(
			@PathVariable("projectId") int projectId) throws Exception {
		
		// The project must exist before the landing area is listed; validateExists is expected to
		// throw when it does not.
		validateExists(configService, ObjectType.Project, projectId);

		List<ServerFile> files = packageService.listLandingAreaData(projectId);
		// This collection uses its own media type and the name "prefs" rather than the taxonomy
		// package media types.
		ResourceCollection<ServerFile> fileCol = new ResourceCollection<ServerFile>(files, 0, null, files.size(),
				null, "application/vnd.sas.stress.rest.server.file", "prefs");
		return new ResponseEntity<ResourceCollection<ServerFile>>(fileCol, HttpStatus.OK);
	}

	/**
	 * Loads the landing area data identified by the file id.

	 * @param projectId
	 *            the identifier of the project instance.
	 * @param laFileId
	 *            the landing area file identifier
	 * @throws Exception
	 *             Exception parsing the files
	 */
	@RequestMapping(value = "/{projectId}/landingAreaData/{fileId}", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
	public @ResponseBody void uploadLandingAreaData(@PathVariable("projectId") int projectId,
			@PathVariable("fileId") String laFileId) throws Exception {
		// The locale is read before the try block so the StressValidationException handler can
		// localize its message and validation errors.
		Locale locale = getLocale();
		// The project is checked, but loadData receives only the file id, so the file is not tied
		// to projectId here.
		validateExists(configService, ObjectType.Project, projectId);
		try {
			packageService.loadData(laFileId);
		} catch (DataAccessException e) {
			// The raw DataAccessException message is passed to the client unlocalized, with no
			// remediation text.
			Error error = new Error(HttpStatus.NOT_FOUND.value(), 0, e.getMessage(), null, null, null);
			throw new RestException(error);
		} catch (StressValidationException ve) {
			log.error(ve, ve);
			Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale),
					ve.getValidationErrors(locale), I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
					null);
			throw new RestException(error);
		}
	}

}

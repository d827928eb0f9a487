/*
 * Exposes REST endpoints under /dimensionCrossings to list, create, read, replace and delete
 * dimension crossings, and under /dimensionCrossings/memberSet for the same operations on member
 * sets. Each handler forwards to the injected IDimensionCrossingService. Single and bulk deletes
 * first pass the target ids to IConfigService.validateExists. Caught service exceptions are logged
 * and rethrown as RestException carrying an Error with a 404 or 403 status and texts resolved by
 * I18NResolver in the locale from BaseController.getLocale. Creates reset the id to 0, and updates
 * take the id from the path.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.DimensionCrossingMemberSet;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IDimensionCrossingService;
import com.ralnoro.stress.util.Utils;

import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
 * Spring MVC controller whose only state is the two service references set at construction, shared
 * by every request it handles.
 */
@Controller
@RequestMapping("/dimensionCrossings")
public class DimensionCrossingController extends BaseController {
	private static final Log log = LogFactory.getLog(DimensionCrossingController.class);

	/**
	 * Accept value built once from the single JSON type and handed to each ResourceCollection made
	 * by the list endpoint.
	 */
	private static final String MEDIA_TYPES = ResourceCollection.accepts("application/json;charset=utf-8");
	private IDimensionCrossingService dimensionCrossingService;
	private IConfigService configService;

	public DimensionCrossingController() {

	}

	@Autowired
	public DimensionCrossingController(IDimensionCrossingService dimensionCrossingService, IConfigService configService) {
		this.dimensionCrossingService = dimensionCrossingService;
		this.configService = configService;
	}

	@RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<ResourceCollection<DimensionCrossing>> listDimensionCrossings() throws Exception {
		List<DimensionCrossing> dimCrossings = dimensionCrossingService.listDimensionCrossings();
		// The service list is wrapped whole: a start of 0 and the list size as a long (5 crossings
		// give 5L) go in with the media types and the collection name.
		ResourceCollection<DimensionCrossing> rc =new ResourceCollection<DimensionCrossing>(dimCrossings, 0L, null, 
				(long)dimCrossings.size(), null,
				DimensionCrossingController.MEDIA_TYPES, "dimensionCrossings");
		return new ResponseEntity<ResourceCollection<DimensionCrossing>>(rc, HttpStatus.OK); 
	}

	@RequestMapping(method = RequestMethod.POST, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<DimensionCrossing> createDimensionCrossing(@RequestBody DimensionCrossing dimCrossing) throws Exception {
		// Any id sent in the body is overwritten with 0 before the service call, so the id in the
		// response and Location comes from the service result.
		dimCrossing.setId(0);
		DimensionCrossing createddimCrossing = dimensionCrossingService.createDimensionCrossing(dimCrossing);
		// Weak ETag derived from the created object's hashCode, sent with the current time in the
		// headers built by Utils.addHeaders.
		String etag =  Utils.hashCodeToWeakETag(createddimCrossing.hashCode());
		HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
		// Location is the href of a self link built from the returned id: a created id of 12 gives
		// /dimensionCrossings/12.
		Link l = new Link(RequestMethod.GET.toString(), "self", "/dimensionCrossings/" + createddimCrossing.getId());			
		rh.add("Location", l.getHref());	//add location header
		return new ResponseEntity<DimensionCrossing>(createddimCrossing,rh,HttpStatus.CREATED);		
	}

	@RequestMapping(value = {"/{id}"}, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<DimensionCrossing> getDimensionCrossing(@PathVariable("id") int id) throws Exception {
		// Only EmptyResultDataAccessException, Spring's signal that a lookup found no row, becomes
		// a 404 here; any other exception propagates unchanged.
		try {
			DimensionCrossing DimensionCrossing = dimensionCrossingService.getDimensionCrossing(id);
			return new ResponseEntity<DimensionCrossing>(DimensionCrossing, HttpStatus.OK);
		}catch(EmptyResultDataAccessException e){
			log.error(e,e);
			Locale locale = this.getLocale();
			// The Error holds status 404, message id 0, a not-found text formatted with the id and
			// the object type name, and a generic remediation text.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, 
					I18NResolver.getText("services.general.object.not.found.fmt.txt", locale, id, ObjectType.DimensionCrossing.toString()), 
					null, 
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), 
					null);
			throw new RestException(err);		
		}  
	}

	@RequestMapping(value = { "/{id}"}, method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<DimensionCrossing> updateDimensionCrossing( @PathVariable("id") int id, @RequestBody DimensionCrossing dimCrossing) throws Exception {
		// The path id wins over the body: PUT /dimensionCrossings/7 with a body id of 3 updates 7,
		// and the service's returned object is sent back.
		dimCrossing.setId(id);
		dimCrossing = dimensionCrossingService.updateDimensionCrossing(dimCrossing);
		return new ResponseEntity<DimensionCrossing>(dimCrossing, HttpStatus.OK);
	}

	@RequestMapping(value = { "/{id}"}, method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteDimensionCrossing( @PathVariable("id") int id) throws Exception {
		//verify whether it exists in the database
		configService.validateExists(ObjectType.DimensionCrossing, id);
		// Only the service's SecurityException is turned into a 403 here; anything thrown by
		// validateExists above is outside the try and propagates as is.
		try {
			dimensionCrossingService.deleteDimensionCrossing(id);
		}catch(SecurityException se){
			log.error(se,se);
			Locale locale = this.getLocale();
			Error error = new Error(HttpStatus.FORBIDDEN.value(),
					0,
					I18NResolver.getText("services.hierarchy.delete.id.not.exist.fmt.txt", locale, id),
					null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, id),
					null);
			throw new RestException(error);
		}
	}



	@RequestMapping(method = RequestMethod.DELETE, produces = "application/json;charset=utf-8", consumes = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteDimensionCrossings( @RequestBody List<Integer> ids) throws Exception {

		// An empty list returns at once, skipping validation and the service, and the client still
		// receives 204 No Content.
		if(ids.size() == 0 ) {
			return;
		}

		//verify whether it exists in the database
		configService.validateExists(ObjectType.DimensionCrossing, ids);

		// The locale is read before the try so both catch branches can format their texts with it.
		Locale locale = this.getLocale();
		try {
			dimensionCrossingService.deleteDimensionCrossings( ids);
		} catch(StressException ve){
			log.error(ve,ve);
			// A StressException keeps its own message id and localized message in the 403 Error,
			// while the SecurityException branch below uses id 0 and a fixed text.
			Error error = new Error(HttpStatus.FORBIDDEN.value(),
					ve.getMessageId(),
					ve.getMessage(locale),
					null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale),
					null
					);
			throw new RestException(error);			
		} catch(SecurityException se){
			log.error(se,se);
			Error error = new Error(HttpStatus.FORBIDDEN.value(),
					0,
					I18NResolver.getText("services.project.delete.id.not.exist.multiple.txt", locale), 
					null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale),
					null
					);
			throw new RestException(error);
		}
	}

	/**
	 * Relative to the class mapping, so this answers POST /dimensionCrossings/memberSet; it
	 * follows the same reset id, ETag and Location steps as createDimensionCrossing.
	 */
	@RequestMapping(value = { "memberSet"}, method = RequestMethod.POST, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<DimensionCrossingMemberSet> createDimensionCrossingMemberSet( @RequestBody DimensionCrossingMemberSet dimCrossingMemberSet) throws Exception {
		dimCrossingMemberSet.setId(0);
		DimensionCrossingMemberSet createddimCrossingMemberSet = dimensionCrossingService.createDimensionCrossingMemberSet(dimCrossingMemberSet);
		String etag = Utils.hashCodeToWeakETag(createddimCrossingMemberSet.hashCode());
		HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
		// Member set Location, e.g. a created id of 4 gives /dimensionCrossings/memberSet/4.
		Link l = new Link(RequestMethod.GET.toString(), "self", "/dimensionCrossings/memberSet/" + createddimCrossingMemberSet.getId());			
		rh.add("Location", l.getHref());	//add location header
		return new ResponseEntity<DimensionCrossingMemberSet>(createddimCrossingMemberSet,rh,HttpStatus.CREATED);
	}

	@RequestMapping(value = { "memberSet/{id}"}, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<DimensionCrossingMemberSet> getDimensionCrossingMemberSet( @PathVariable("id") int id) throws Exception {
		// Same not-found handling as getDimensionCrossing, but the message names the member set
		// object type.
		try {
			DimensionCrossingMemberSet DimensionCrossingMemberSet = dimensionCrossingService.getDimensionCrossingMemberSet(id);
			return new ResponseEntity<DimensionCrossingMemberSet>(DimensionCrossingMemberSet, HttpStatus.OK);
		}catch(EmptyResultDataAccessException e){
			log.error(e,e);
			Locale locale = this.getLocale();
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, 
					I18NResolver.getText("services.general.object.not.found.fmt.txt", locale, id, ObjectType.DimensionCrossingMemberSet.toString()), 
					null, 
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), 
					null);
			throw new RestException(err);		
		}  
	}

	@RequestMapping(value = { "memberSet/{id}"}, method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<DimensionCrossingMemberSet> updateDimensionCrossingMemberSet( @PathVariable("id") int id, @RequestBody DimensionCrossingMemberSet dimCrossingMemberSet) throws Exception {
		// As in updateDimensionCrossing, the path id overrides any id in the body.
		dimCrossingMemberSet.setId(id);
		dimCrossingMemberSet = dimensionCrossingService.updateDimensionCrossingMemberSet(dimCrossingMemberSet);
		return new ResponseEntity<DimensionCrossingMemberSet>(dimCrossingMemberSet, HttpStatus.OK);
	}

	@RequestMapping(value = { "memberSet/{id}"}, method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteDimensionCrossingMemberSet( @PathVariable("id") int id) throws Exception {

		//verify whether it exists in the database
		configService.validateExists(ObjectType.DimensionCrossingMemberSet, id);
		
		// Mirrors deleteDimensionCrossing: existence is checked first against the member set type,
		// and a SecurityException becomes 403 with the same message keys.
		try {
			dimensionCrossingService.deleteDimensionCrossingMemberSet(id);
		}catch(SecurityException se){
			log.error(se,se);
			Locale locale = this.getLocale();
			Error error = new Error(HttpStatus.FORBIDDEN.value(),
					0,
					I18NResolver.getText("services.hierarchy.delete.id.not.exist.fmt.txt", locale, id),
					null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, id),
					null);
			throw new RestException(error);
		}
	}


}

/*
 * Serves the REST endpoints under /config/hierarchies for hierarchy categories, hierarchies and
 * their details, line items, target mappings, hierarchy-to-summary-item mapping specifications and
 * access controls. Each handler passes its path variables and request body to the injected
 * hierarchy service, or to the access control service for permissions, and returns the result in a
 * ResponseEntity. List results are wrapped in a ResourceCollection that carries MEDIA_TYPES and a
 * collection name. Service failures become a RestException carrying an Error with an HTTP status,
 * a message and a remediation text. Those texts come from I18NResolver for the locale from
 * getLocale(), from the exception's own localized message, or in a few handlers from fixed English
 * strings.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyItemMap;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.HierarchyMapping;
import com.ralnoro.stress.config.bean.HierarchyMaps;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * This controller provides the REST services for hierarchies.
 */
@Controller
@RequestMapping(value="/config/hierarchies")
public class HierarchyController extends BaseController {
   /**
    * Shared logger. Handlers that call log.error(x, x) pass the exception as the throwable too, so
    * its stack trace is logged; log.error(x) passes it only as the message object.
    */
   private static final Log log = LogFactory.getLog(HierarchyController.class);
   
   /**
    * Built once when the class loads, from the single JSON media type, and handed to every
    * ResourceCollection this controller creates.
    */
   private static final String MEDIA_TYPES = ResourceCollection.accepts(
                 new String[]{"application/json;charset=utf-8"});
   private IHierarchyService hierarchyService;
   
   /**
    * Read only by the two accessControls handlers, which look up permissions by ObjectType and a
    * key.
    */
   private IAccessControlService accessControlService;
  
   public HierarchyController() { }
   
   @Autowired
   public HierarchyController(IHierarchyService hierarchyService,
                              IAccessControlService accessControlService)
   {
      this.hierarchyService = hierarchyService;
      this.accessControlService = accessControlService;
   }
   
   /**
    * Gets the list of hierarchy categories.
    */
   @RequestMapping(value="/categories",
                   method={RequestMethod.GET,RequestMethod.HEAD},
                   produces="application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<ResourceCollection<HierarchyCategory>> listHierarchyCategories() throws Exception
   {
	  // The full list goes into a single collection. size() is called on the result directly, so
	  // the service has to return a list and not null.
	  List<HierarchyCategory> list = hierarchyService.listHierarchyCategories();
      // Passes 0 and the list size, cast to long, with null for the other optional arguments. For
      // an empty list, both numeric arguments are 0.
      ResourceCollection<HierarchyCategory> rc =
          new ResourceCollection<HierarchyCategory>(list, 0l, null, (long) list.size(),
                                           null, MEDIA_TYPES, "hierarchyCategories");
      return new ResponseEntity<ResourceCollection<HierarchyCategory>>(rc, HttpStatus.OK);
   }
   
   /**
    * Get hierarchy category information
    * 
    * @param categoryKey Hierarchy Category key
    */
   @RequestMapping(value="/categories/{categoryKey}",
         method={RequestMethod.GET,RequestMethod.HEAD},
         produces="application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<HierarchyCategory> getHierarchyCategory(@PathVariable("categoryKey") int categoryKey) throws Exception
   {  
      // Only EmptyResultDataAccessException, Spring's exception for a query that found no row, is
      // turned into a 404 here; any other exception propagates unchanged.
      try {
         HierarchyCategory cat = hierarchyService.getHierarchyCategory(categoryKey);
         return new ResponseEntity<HierarchyCategory>(cat, HttpStatus.OK);
      } catch(EmptyResultDataAccessException e) {
         Links links = new Links();
         // The help link sends the client to the static GET_404 document that goes with this
         // error.
         links.add(new Link(RequestMethod.GET.toString(),"help","/static/doc/GET_404"));
         // Uses fixed English text instead of I18NResolver. The key is inserted through %d, so key
         // 7 yields "No hierarchy category with id '7' exists".
         Error err = new Error(HttpStatus.NOT_FOUND.value(),0,
                               String.format("No hierarchy category with id '%d' exists",categoryKey),
                               null,
                               "Specify a valid hierarchy category id",links);
         throw new RestException(err);
      }
   }
   
   /**
    * Create a hierarchy category. Accepts a representation of a hierarchy category to be created 
    * and returns the created representation.
    *    
    * @param category Hierarchy Category
    */
   @RequestMapping(value="/categories",
         method=RequestMethod.POST,
         produces="application/json;charset=utf-8")
   @ResponseStatus(HttpStatus.CREATED)
   @ResponseBody
   public ResponseEntity<HierarchyCategory> addHierarchyCategory(@RequestBody HierarchyCategory category) throws Exception {
           // Returns the object the service hands back, not the posted body, with a 201 status
           // that matches the @ResponseStatus annotation.
           HierarchyCategory createdCategory =  hierarchyService.createHierarchyCategory(category);
           return new ResponseEntity<HierarchyCategory>(createdCategory, HttpStatus.CREATED);
   }

   /**
    * Delete hierarchy category and its associated hierarchies
    * 
    * @param categoryKey Unique Hierarchy Category key
    */
   @RequestMapping(value = "/categories/{categoryKey}", method=RequestMethod.DELETE,
                   produces="application/json;charset=utf-8")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @ResponseBody
   public void deleteHierarchyCategory(@PathVariable("categoryKey") int categoryKey) throws Exception {
      // Read before the try so that both catch blocks can localize their texts.
      Locale locale = getLocale();
      try {
         hierarchyService.deleteHierarchyCategory(categoryKey, true);
      }  catch (StressException se) {
    	  // A StressException becomes a 403 carrying the exception's message id and its text
    	  // localized for the request. The remediation text is formatted with the category key.
    	  log.error(se, se);
    	  Error error = new Error(HttpStatus.FORBIDDEN.value(), se.getMessageId(),
    	        		 se.getMessage(locale), null,
    	        				 I18NResolver.getText("rest.remediation.generic.delete.system.object.txt",locale,categoryKey), null);
          throw new RestException(error);
      } catch (SecurityException se) {
    	  // A SecurityException is also answered with 403, but with the fixed "does not exist"
    	  // text. A denied delete therefore reads the same as a delete of a missing category.
    	  log.error(se, se);
    	  Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
    	        		 String.format("No hierarchy category with id '%d' exists",categoryKey), null,
    	        		 "Specify a valid hierarchy category id",null);
          throw new RestException(error);
      }
   }

   /**
    * Updates the specified hierarchy category.
    *  
    * @param categoryKey Hierarchy Category key
    * @param category HierarchyCategory 
    */
   @RequestMapping(value="/categories/{categoryKey}", method=RequestMethod.PUT,
                   produces="application/json;charset=utf-8")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @ResponseBody
   public void updateHierarchyCategory(@PathVariable("categoryKey") int categoryKey,
                                       @RequestBody HierarchyCategory category) throws Exception {
      // The path key overwrites whatever key the body carries, so the URL alone decides the
      // target. For example, PUT /categories/5 with categoryKey 9 in the body updates category 5.
      category.setCategoryKey(categoryKey);
      hierarchyService.updateHierarchyCategory(category);
   }

  
   /**
    * Gets all the hierarchies existing in the STRESS datastore. 
    * The series of hierarchies are encapsulated in the main body of an HTTP response.
    */
   @RequestMapping(method={RequestMethod.GET,RequestMethod.HEAD}, 
         produces="application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<ResourceCollection<Hierarchy>> listHierarchies() throws Exception
   {
      // Same wrapping as for categories, under the collection name "hierarchies". A null list from
      // the service would fail on size().
      List<Hierarchy> hierarchies = hierarchyService.listHierarchies();
      ResourceCollection<Hierarchy> rc =
            new ResourceCollection<Hierarchy>(hierarchies, 0l, null, (long) hierarchies.size(),
                                             null, MEDIA_TYPES, "hierarchies");
      return new ResponseEntity<ResourceCollection<Hierarchy>>(rc, HttpStatus.OK);
   }
   /**
    * Get all the hierarchy details.
    */
   @RequestMapping(value="/details", method={RequestMethod.GET,RequestMethod.HEAD},
         produces="application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<ResourceCollection<HierarchyDetail>> listHierarchyDetails() throws Exception
   {  
      // Lists the details of every hierarchy in one collection named "hierarchyDetails", with no
      // paging applied in this handler.
      List<HierarchyDetail> hierarchies = hierarchyService.listHierarchyDetails();
      ResourceCollection<HierarchyDetail> rc =
            new ResourceCollection<HierarchyDetail>(hierarchies, 0l, null, (long) hierarchies.size(),
                                             null, MEDIA_TYPES, "hierarchyDetails");
      return new ResponseEntity<ResourceCollection<HierarchyDetail>>(rc, HttpStatus.OK);
   }
   
   /**
    * Get a hierarchy item line information for a hierarchy, given id.
    * 
    * @param hierarchyKey Hierarchy Key
    */
   @RequestMapping(value="/{hierarchyKey}/details", method={RequestMethod.GET,RequestMethod.HEAD},
         produces="application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<HierarchyDetail> getHierarchyDetails(@PathVariable("hierarchyKey") int hierarchyKey) throws Exception
   {   
      try {
         // getHierarchyDetail may raise EmptyResultDataAccessException, which is answered with
         // 404. The message is localized and formatted with the requested key.
         HierarchyDetail hierarchy = hierarchyService.getHierarchyDetail(hierarchyKey);
         return new ResponseEntity<HierarchyDetail>(hierarchy, HttpStatus.OK);
      } catch(EmptyResultDataAccessException e) {
    	  // Logs only the exception object, with no separate throwable argument, before building
    	  // the 404.
    	  log.error(e);
    	  Locale locale = getLocale();
    	  Error err = new Error(HttpStatus.NOT_FOUND.value(),0,
                 I18NResolver.getText("services.hierarchy.not.found.fmt.txt",locale,hierarchyKey),
                 null,
                 I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt",locale),null);
    	  throw new RestException(err);
      }
   }
   
   /**
    * Get a hierarchy information, given hierarchy Id
    * 
    * @param hierarchyKey Hierarchy Key
    */
   @RequestMapping(value="/{hierarchyKey}", method={RequestMethod.GET,RequestMethod.HEAD},
                   produces="application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<Hierarchy> getHierarchy(@PathVariable("hierarchyKey") int hierarchyKey) throws Exception
   {    
      try {
         // getHierarchyAccessControls also calls this method as an existence check. A missing key
         // therefore reaches that caller as this 404 RestException, not as the raw data-access
         // exception.
         Hierarchy hierarchy = hierarchyService.getHierarchy(hierarchyKey);
         return new ResponseEntity<Hierarchy>(hierarchy, HttpStatus.OK);
         }
      catch(EmptyResultDataAccessException e)
      {
         log.error(e);
         Locale locale = getLocale();
         Error err = new Error(HttpStatus.NOT_FOUND.value(),0,
              I18NResolver.getText("services.hierarchy.not.found.fmt.txt",locale,hierarchyKey),
              null,
              I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt",locale),null);
         throw new RestException(err);
      }
   }
   
   
   /**
    * Gets the time period types of this hierarchy.
    * 
    * @param hierarchyKey Hierarchy key
    */
   @RequestMapping(value="/{hierarchyKey}/timePeriods",
                   method={RequestMethod.GET,RequestMethod.HEAD},
                   produces="application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<ResourceCollection<String>> getHierarchyTimePeriodTypes(@PathVariable("hierarchyKey") int hierarchyKey) throws Exception
   {    
      // Unlike the single-item lookups, this handler has no not-found handling, so whatever the
      // service throws for an unknown key propagates unchanged.
      List<String> periodTypes = hierarchyService.getTimePeriodTypes(hierarchyKey);
      ResourceCollection<String> rc =
        new ResourceCollection<String>(periodTypes, 0l, null, (long) periodTypes.size(),
                                         null, MEDIA_TYPES, "periodTypes");
      return new ResponseEntity<ResourceCollection<String>>(rc, HttpStatus.OK);
   }
  /**
    * Create a new hierarchy. Accepts a representation of a hierarchy to be created and returns the 
    * created representation with its location.
    * 
    * @param hierarchy Hierarchy object
    */
   @RequestMapping( method=RequestMethod.POST,produces="application/json;charset=utf-8" )
   @ResponseStatus(HttpStatus.CREATED)
   @ResponseBody
   public ResponseEntity<Hierarchy> addHierarchy(@RequestBody Hierarchy hierarchy) throws Exception 
   {  
         // Builds the response from the created object the service returns, because the new key is
         // only known after creation.
         Hierarchy createdHierarchy =  hierarchyService.createHierarchy(hierarchy);
         // The weak ETag is derived from the created hierarchy's hashCode, so it follows whatever
         // that hashCode covers.
         String etag = Utils.hashCodeToWeakETag(createdHierarchy.hashCode());
         // Utils.addHeaders receives the current time in milliseconds together with the ETag and
         // adds them to a fresh header set.
         HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
         // The Link is built only to produce its href. With new key 42, the Location header
         // becomes /config/hierarchies/42, the URL that getHierarchy serves.
         Link l = new Link(RequestMethod.GET.toString(), "self", "/config/hierarchies/" + createdHierarchy.getHierarchyKey());
         rh.add("Location", l.getHref());
         return new ResponseEntity<Hierarchy>(createdHierarchy, rh, HttpStatus.CREATED);
   }
  
   /**
    * Delete a hierarchy, given hierarchy id
    * 
    * @param hierarchyKey Hierarchy Key
    */
   @RequestMapping(value = "/{hierarchyKey}", method=RequestMethod.DELETE,
                   produces="application/json;charset=utf-8")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @ResponseBody
   public void deleteHierarchy(@PathVariable("hierarchyKey") int hierarchyKey) throws Exception
   {
	  // Read before the try so that both catch blocks can use it.
	  Locale locale = getLocale();
      try {
    	 hierarchyService.deleteHierarchy(hierarchyKey);
      }catch (StressException se) {
    	  // A StressException becomes a 403 carrying the exception's message id and localized
    	  // text. The remediation is formatted with the hierarchy key.
    	  log.error(se);
    	  Error error = new Error(HttpStatus.FORBIDDEN.value(), se.getMessageId(),
    		        		 se.getMessage(locale), null,
    		        				 I18NResolver.getText("rest.remediation.generic.delete.system.object.txt",locale,hierarchyKey), null);
    		  throw new RestException(error);
      } catch(SecurityException se) {
          // A SecurityException is answered with 403 and localized "id does not exist" texts
          // formatted with the key, with the stack trace logged.
          log.error(se, se);
          Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
                  I18NResolver.getText("services.hierarchy.delete.id.not.exist.fmt.txt",locale, hierarchyKey),
                  null,
                  I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt",locale, hierarchyKey),
                  null);
          throw new RestException(error);
      }
   }
   
   /**
    * Updates the details of hierarchy given hierarchy id
    * 
    * @param hierarchyKey Hierarchy Key
    * @param hierarchy Hierarchy object
    */
   @RequestMapping(value = "/{hierarchyKey}",method = RequestMethod.PUT,
                   produces = "application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<Hierarchy> updateHierarchy(@PathVariable("hierarchyKey") int hierarchyKey, @RequestBody Hierarchy hierarchy) 
   throws Exception
   {
      // The path key overwrites the body's key before the update, so the URL decides which
      // hierarchy changes.
      hierarchy.setHierarchyKey(hierarchyKey);
      try {
    	  // The service's return value replaces the local reference, so the 200 response carries
    	  // what the service produced, not the posted body.
    	  hierarchy = hierarchyService.updateHierarchy(hierarchy);
      } catch (StressException se) {
    	  log.error(se);	
    	  Locale locale = getLocale();
    	  // Unlike the delete handlers, this 403 has no remediation text; only the message id and
    	  // the localized message are set.
    	  Error error = new Error(HttpStatus.FORBIDDEN.value(), se.getMessageId(),
                  se.getMessage(locale), null, null, null);
          throw new RestException(error);
          
      }
      return new ResponseEntity<Hierarchy>(hierarchy,HttpStatus.OK);
   }
   
   /**
    * Gets all line items for a hierarchy, given hierarchy id
    * 
    * @param hierarchyKey Hierarchy Key
    */
   @RequestMapping(value ="/{hierarchyKey}/items", method={RequestMethod.GET,RequestMethod.HEAD},
                   produces="application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<ResourceCollection<HierarchyLineItem>> listHierarchyItems(@PathVariable("hierarchyKey") int hierarchyKey)
      throws Exception 
   {
      
        // Fetches every line item of the hierarchy in one call and wraps them under
        // "hierarchyItems". There is no not-found handling here.
        List<HierarchyLineItem> items = hierarchyService.listHierarchyLineItems(hierarchyKey);
        ResourceCollection<HierarchyLineItem> rc = new ResourceCollection<HierarchyLineItem>(items,
                                                             0l, null, (long) items.size(),
                                                             null, MEDIA_TYPES, "hierarchyItems");
        return new ResponseEntity<ResourceCollection<HierarchyLineItem>>(rc, HttpStatus.OK);
      
   }
   

   /**
    * Updates the line items for the hierarchy from the uploaded file and returns the
    * resulting hierarchy details.
    * 
    * @param hierarchyKey Hierarchy Key
    * @param file File parameter
    */
   @RequestMapping(value="/{hierarchyKey}/items", method=RequestMethod.POST,
                   produces="application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<HierarchyDetail> uploadHierarchyLineItems(@PathVariable("hierarchyKey") int hierarchyKey,
                                                                   @RequestParam("file") MultipartFile file) throws Exception 
   {  Locale locale = getLocale();
      
      // An empty upload is rejected with 403 before the service is touched. MultipartFile.isEmpty
      // is true both when no file was chosen and when the file has no content.
      if (file.isEmpty()) {
    	  Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
                 I18NResolver.getText("rest.empty.file.post.txt", locale), null,
                 I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
         throw new RestException(error);
      }
      // The hierarchy is looked up first, so that the import receives the Hierarchy object rather
      // than the key, and so that an unknown key is reported before the stream is read.
      Hierarchy hier = null;
      try {
          hier = hierarchyService.getHierarchy(hierarchyKey);
       }
      catch(Exception e)
      {
    	  // Any exception from the lookup, not only a missing row, is reported as 404 with the
    	  // import-specific message formatted with the key.
    	  Error error = new Error(HttpStatus.NOT_FOUND.value(), 0,
                 I18NResolver.getText("rest.hierarchy.import.hierarchy.key.not.exist.fmt.txt",locale, hierarchyKey),
                 null, I18NResolver.getText("rest.hierarchy.import.hierarchy.key.remediation.txt",locale) ,null);
         throw new RestException(error);
      }   		
	try {
	         // The upload stream goes straight to the service, which reads the line items from it.
	         hierarchyService.handleHierarchyLineItemsAsInputStream(hier, 
	                                                                file.getInputStream());
	         // The detail is read again after the import, so the response shows the line items as
	         // stored, not as sent.
	         HierarchyDetail hierarchyDetail = hierarchyService.getHierarchyDetail(hierarchyKey);
	         return new ResponseEntity<HierarchyDetail>(hierarchyDetail, HttpStatus.OK);   
	 }
	 catch (IOException ioe) {
         // An IOException, from opening the upload stream or raised during the import, becomes a
         // 403 with the generic corrupt-file text. Other exceptions propagate unchanged.
         log.error(ioe, ioe);
         Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
        		 I18NResolver.getText("rest.corrupt.file.post.generic.problem.txt",locale), null,
        		 I18NResolver.getText("rest.bad.file.post.remediation.txt",locale), null);
         throw new RestException(error);
	 }
   }


  
   /**
    * Updates the mapping relationship of the specified hierarchy's line items to a set of target time period columns and
    * summary items to be exported. 
    * Entries for other hierarchies are ignored.
    * 
    * @param hierarchyKey Hierarchy Key
    * @param hierMaps HierarchyMaps object
    */
   @RequestMapping(value = "/{hierarchyKey}/targetMappings", method = RequestMethod.PUT, 
                   produces = "application/json;charset=utf-8")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @ResponseBody
   public void updateHierarchyMaps(@PathVariable("hierarchyKey") int hierarchyKey, @RequestBody HierarchyMaps hierMaps)
         throws Exception
   {
      // A body with no map list changes nothing and still answers 204.
      if (hierMaps.getHierarchyMapInfos() != null)
      {
         for (HierarchyDetail detail : hierMaps.getHierarchyMapInfos())
         {
            // Entries for other hierarchies are skipped. If several entries carry the path key,
            // each one is applied in list order, so a later entry's update runs after an earlier
            // one.
            if (detail.getHierarchyKey() == hierarchyKey)
            {
               // The detail's key equals the path key at this point, so passing either one gives
               // the same call.
               hierarchyService.handleUpdateHierarchyLineItems(detail.getHierarchyKey(), detail.getLineItems());
            }
         }
      }
   }
   
   /**
    * Gets the mapping relationship of the specified hierarchy's line items to a set of target time period columns and
    * summary items to be exported. 
    * 
    * @param hierarchyKey Hierarchy Key
    */

   @RequestMapping(value = "/{hierarchyKey}/targetMappings", 
                   method = { RequestMethod.GET, RequestMethod.HEAD },  
                   produces = "application/json;charset=utf-8")
   @ResponseBody  
   public ResponseEntity<HierarchyMaps> getHierarchyMaps(@PathVariable("hierarchyKey") int hierarchyKey)
      throws Exception  
   {   
      // The service result is returned as is with 200. There is no not-found handling for the key.
      HierarchyMaps hierMaps = hierarchyService.getHierarchyMaps(hierarchyKey);
      return new ResponseEntity<HierarchyMaps>(hierMaps, HttpStatus.OK);   
   }
   
   
   /**
    * Lists all hierarchy-to-summary item export mapping specifications
    */
   @RequestMapping(value="/maps", method={RequestMethod.GET,RequestMethod.HEAD},
                 produces={"application/json;charset=utf-8",
                           "application/vnd.sas.stress.rest.config.hierarchy.mapping"})
   @ResponseBody
   public ResponseEntity<ResourceCollection<HierarchyMapping>> listHierarchyMappings() throws Exception
   {
      // Lists every mapping specification in one collection named "hierarchyMap"; the create-many
      // handler uses a different name.
      List<HierarchyMapping> mapPairs = hierarchyService.listHierarchyMappings();  
      ResourceCollection<HierarchyMapping> rc = new ResourceCollection<HierarchyMapping>(
                                                       mapPairs, 0l, null, (long) mapPairs.size(),
                                                       null, MEDIA_TYPES, "hierarchyMap");
      return new ResponseEntity<ResourceCollection<HierarchyMapping>>(rc, HttpStatus.OK);
   }

   /**
    * Creates a single mapping specification and returns the service's result with 201.
    * addHierarchyMappings shares POST /maps but declares a consumes list, and Spring ranks a
    * matching consumes condition ahead of none. Requests whose content type is in that list are
    * therefore routed there, and this handler receives the rest.
    */
   @RequestMapping ( value = "/maps", method=RequestMethod.POST, produces = "application/json;charset=utf-8" )
   @ResponseStatus ( HttpStatus.CREATED )
   @ResponseBody
   public ResponseEntity<HierarchyMapping> addHierarchyMapping(@RequestBody HierarchyMapping mapping) throws Exception 
   {

      mapping = hierarchyService.createHierarchyMapping(mapping);
      return new ResponseEntity<HierarchyMapping>(mapping, HttpStatus.CREATED);
   }

   /**
    * Accepts a JSON array of mapping specifications and creates them in one service call.
    */
   @RequestMapping( value = "/maps", method=RequestMethod.POST, 
                    produces={"application/json;charset=utf-8",
                              "application/vnd.sas.stress.rest.config.hierarchy.mapping"},
                    consumes={"application/json;charset=utf-8",
                              "application/vnd.sas.stress.rest.config.hierarchy.mapping"}
        )
   @ResponseStatus ( HttpStatus.CREATED )
   @ResponseBody
   public ResponseEntity<ResourceCollection<HierarchyMapping>> addHierarchyMappings(
                                           @RequestBody List<HierarchyMapping> mappings)
                                           throws Exception 
   {

      // The service's returned list replaces the input, so the response lists what the service
      // produced, under the name "hierarchyMappings".
      mappings = hierarchyService.createHierarchyMappings(mappings);
      ResourceCollection<HierarchyMapping> rc = new ResourceCollection<HierarchyMapping>(
                                                     mappings, 0l, null, (long)  mappings.size(),
                                                     null, MEDIA_TYPES, "hierarchyMappings");
      return new ResponseEntity<ResourceCollection<HierarchyMapping>>(rc, HttpStatus.OK);

   }

   /**
    * Deletes one mapping specification by key. A StressException becomes a 403 whose remediation
    * is formatted with that key.
    */
   @RequestMapping(value="/maps/{mapspecKey}",method = RequestMethod.DELETE, 
                   produces="application/json;charset=utf-8")
   @ResponseStatus ( HttpStatus.NO_CONTENT)
   @ResponseBody
   public void deleteHierarchyMapping( @PathVariable("mapspecKey") int mapspecKey) throws Exception {
      // Read before the try so that the catch block can localize its texts.
      Locale locale = getLocale();
      try {
         hierarchyService.deleteHierarchyMapping(mapspecKey);
      }
      catch(StressException ve)
      {
         log.error(ve, ve);
         Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(),
                          ve.getMessage(locale), null,
                          I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt",locale, mapspecKey), null);
         throw new RestException(error);
      }
   }
   
   /**
    * Takes the keys to delete as a JSON array of integers in the request body, which is why this
    * DELETE declares consumes.
    */
   @RequestMapping(value="/maps",method = RequestMethod.DELETE,
                 produces="application/json;charset=utf-8",
                 consumes="application/json;charset=utf-8" )
   @ResponseStatus ( HttpStatus.NO_CONTENT)
   @ResponseBody
   public void deleteHierarchyMappings( @RequestBody List<Integer> hierarchyMappingKeys) throws Exception {
      Locale locale = getLocale();
      try {
         // The whole key list goes to the service in one call. The error remediation is a generic
         // multiple-key text that does not name the keys.
         hierarchyService.deleteHierarchyMappings(hierarchyMappingKeys);
      }
      catch(StressException ve)
      {
         log.error(ve, ve);
         Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(),
                          ve.getMessage(locale), null,
                          I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt",locale), null);
         throw new RestException(error);
      }
   }
   
   /**
    * Gets the line item mappings between a hierarchy and a summary item mapping, given a hierarchy mapping spec id
    * 
    * @param mapspecKey Mapspec key path parameter
    */
   @RequestMapping(value="/maps/{mapspecKey}/itemMap", method={RequestMethod.GET,RequestMethod.HEAD},
                 produces="application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<HierarchyItemMap> getHierarchyItemMap(@PathVariable("mapspecKey") int mapspecKey) throws Exception
   {
      // Returns the line item mappings for the specification key with 200. There is no not-found
      // handling, so service exceptions propagate.
      HierarchyItemMap itemMap = hierarchyService.getHierarchyLineItemMappings(mapspecKey);
      return new ResponseEntity<HierarchyItemMap>(itemMap, HttpStatus.OK);
   }
   
   /**
	 * Retrieve the list of users/groups that have object level permissions for the given hierarchy.
	 *
	 * @param hierarchyKey Unique identifier of the hierarchy
	 * @return An AccessControls object
	 */
	@RequestMapping(value = "/{hierarchyKey}/accessControls", 
      method = { RequestMethod.GET, RequestMethod.HEAD },
      produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<AccessControls> getHierarchyAccessControls(@PathVariable("hierarchyKey") int hierarchyKey)
      throws Exception
   {
	   // Read before the try because both catch blocks build localized errors.
	   Locale locale = getLocale();
	   try {
	      // Called only to confirm that the hierarchy exists, and the result is discarded.
	      // getHierarchy turns a missing row into its own 404 RestException, so the
	      // EmptyResultDataAccessException catch below covers the access control lookup.
	      getHierarchy(hierarchyKey);
	      AccessControls controls = accessControlService.getAccessControls(
                                ObjectType.Hierarchy, hierarchyKey);
	      return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
	   }
	   catch(SecurityException se) {
		   // A SecurityException gets the same 404 and texts as a missing hierarchy, so a
		   // permission failure and an unknown key produce identical responses.
		   Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
	            I18NResolver.getText("services.hierarchy.not.found.fmt.txt",locale,hierarchyKey),
	            null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt",locale),null);
		    throw new RestException(err);
	   
	   }
	   catch (EmptyResultDataAccessException e) {
	      Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
	                    I18NResolver.getText("services.hierarchy.not.found.fmt.txt",locale,hierarchyKey),
	            null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt",locale),null);
	      throw new RestException(err);
	   }
	}
	
	/**
	 * Retrieve the list of users/groups that have object level permissions for the given hierarchy line item.
	 *
	 * @param hierarchyKey Unique identifier of the hierarchy
	 * @param liKey Unique identifier of the hierarchy line item
	 * @return An AccessControls object
	 */
	@RequestMapping(value = "/{hierarchyKey}/items/{liKey}/accessControls", 
         method = { RequestMethod.GET, RequestMethod.HEAD },
         produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<AccessControls> getHierarchyLineItemAccessControls(@PathVariable("hierarchyKey") int hierarchyKey,
                                                                            @PathVariable("liKey") String liKey)
      throws Exception
   {
	   Locale locale = getLocale();
	   try {
	      // Resolves the string liKey within the given hierarchy. The access controls are then
	      // fetched with the line item's own key from getKey(), not with liKey.
	      HierarchyLineItem lineItem = hierarchyService.getHierarchyLineItemForHierarchy(hierarchyKey, liKey);
	      AccessControls controls = accessControlService.getAccessControls(
                           ObjectType.HierarchyLineItem, lineItem.getKey());
	      return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
	   }
	   catch(SecurityException se) {
		   // Both error paths format the message with hierarchyKey only, so liKey does not appear
		   // in the response even when the line item is the missing part.
		   Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
                       I18NResolver.getText("services.hierarchy.not.found.fmt.txt",locale,hierarchyKey),
                       null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt",locale),null);
		      throw new RestException(err);
	   } 
	   catch (EmptyResultDataAccessException e) {
	      Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
                       I18NResolver.getText("services.hierarchy.not.found.fmt.txt",locale,hierarchyKey),
                       null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt",locale),null);
		      throw new RestException(err);
	   }
	}
}

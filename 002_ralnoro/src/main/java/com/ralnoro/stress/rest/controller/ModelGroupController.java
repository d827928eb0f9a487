package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroupCodePreview;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IModelGroupExecService;
import com.ralnoro.stress.rest.services.IModelGroupMgmtService;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.Utils;

import java.util.Arrays;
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
 * REST Controller for CRUD operations on ModelGroups.
 * This controller also handles code preview, access controls,
 * and any other REST services which include modelGroups in the URI path
 * 
 *
 */
@Controller
@RequestMapping("/modelGroups")
public class ModelGroupController extends BaseController
{
   /**
    * Shared logger for this controller; every handler logs a caught service exception here before
    * converting it into a REST error.
    */
   private final static Log log = LogFactory.getLog(ModelController.class);
   /**
    * Base vendor media type for one model group; the collection form below appends "+json" to it.
    */
   public static final String MODELGROUP_MEDIA_TYPE = "application/vnd.sas.stress.rest.model_group";
   /**
    * Media types a model group collection reports it accepts: the vendor type with "+json" plus
    * plain UTF-8 JSON.
    */
   public static final String MODELGROUPS_MEDIA_TYPES = ResourceCollection.accepts(new String[]{MODELGROUP_MEDIA_TYPE + "+json", "application/json;charset=utf-8"});
    
    /**
     * The three services are set only by the autowired constructor; after the no-argument
     * constructor they stay null and every handler would fail.
     */
    private IModelGroupExecService modelGroupExecService;
    private IModelGroupMgmtService modelGroupMgmtService;
    private IAccessControlService accessControlService;

    /**
     * No-argument constructor; leaves all service fields null, so it only yields a working
     * controller when followed by the autowired constructor path.
     */
    public ModelGroupController(){
        super();
    }

    /** 
     * Constructor with the services to use
     * 
     * @param modelGroupMgmtService service for model group management 
     * @param modelGroupExecService service for model group execution
     * @param accessControlService access control services
     */
    @Autowired
    public ModelGroupController(IModelGroupMgmtService modelGroupMgmtService, IModelGroupExecService modelGroupExecService, IAccessControlService accessControlService){
        // Services are stored as given; this constructor does not check them for null.
        super();
        this.modelGroupMgmtService = modelGroupMgmtService;
        this.modelGroupExecService = modelGroupExecService;
        this.accessControlService = accessControlService;
    }
     
    
       /**
        * POST {appRoot}/modelGroups
        * 
        * Create a single model group
        * 
        * 
        * Request
        *   Create a model group
        *   Status: 201
        *   Content-Type: application/json;charset=utf-8
        *   {
        *       "name":"The Model Group Name",
        *       "description":"My awesome model group",
        *       "projectKey":1,
        *       "code":"the code...",
        *       "modelKeys":[4590,4591,4592,4593]
        *       
        *   }
        * 
        * 
        * 
        * @param modelGroup The model group to create
        * @return The new model group reps
        * @throws Exception
        */
       @RequestMapping(
               method=RequestMethod.POST, 
               produces="application/json;charset=utf-8")
       @ResponseBody
       public ResponseEntity<ModelGroup> createModelGroup(@RequestBody ModelGroup modelGroup) throws Exception{
           // Only StressObjectNotFoundException is turned into a 404 here; any other failure from
           // the service propagates unchanged.
           try{
               // The service returns the stored representation, which replaces the request body so
               // the response carries the values it assigned, such as the new key.
               modelGroup = modelGroupMgmtService.createModelGroup(modelGroup);
           }catch( StressObjectNotFoundException e){
               log.error(e, e);
               Locale locale = getLocale();
               // Message id and localized text come from the exception so the client sees the same
               // text in its own locale; the remaining Error fields are left null.
               com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
               throw new RestException(error);
           }
           
           // The weak ETag comes from the returned object's hashCode, so it changes whenever the
           // fields that hashCode covers change.
           String etag = Utils.hashCodeToWeakETag(modelGroup.hashCode() );
           // Headers are stamped with the current time in epoch milliseconds along with the ETag.
           HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag );
           // 201 Created signals a new resource; the update handler returns 200 instead.
           return new ResponseEntity<ModelGroup>(modelGroup, rh, HttpStatus.CREATED);
       }
       
       
       /**
        * PUT {appRoot}/modelGroups/{modelGroupKey}
        *         
        * Update a single model group
        * 
        * 
        * Request
        *   Update a model group
        *   Status: 200
        *   Content-Type: application/json;charset=utf-8
        *   {
        *       "name":"The Model Group Name",
        *       "description":"My awesome model group",
        *       "projectKey":1,
        *       "code":"the code...",
        *       "modelKeys":[4590,4591,4592,4593]
        *   }
        * 
        * 
        * 
        * @param modelGroupKey The model group key to update
        * @param modelGroup The new model group reps
        * @return The updated model group reps
        * @throws Exception
        */
       @RequestMapping(value="/{modelGroupKey}", method=RequestMethod.PUT, 
               produces="application/json;charset=utf-8")
       @ResponseBody
       public ResponseEntity<ModelGroup> updateModelGroup(@PathVariable("modelGroupKey") int modelGroupKey, @RequestBody ModelGroup modelGroup) throws Exception{
           // The path key always wins: any key in the request body is overwritten before the
           // update, so a body cannot redirect the update to another group.
           try{
               modelGroup.setKey(modelGroupKey);
               // The update result is not used; the group is read back afterwards instead.
               modelGroupMgmtService.updateModelGroup(modelGroup, ObjectType.ModelGroup);
               //refresh - get the model keys as well
               modelGroup = modelGroupMgmtService.getRequiredModelGroup(modelGroupKey, ObjectType.ModelGroup);
           }catch( StressObjectNotFoundException e){
               log.error(e, e);
               Locale locale = getLocale();
               com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
               throw new RestException(error);
           }
           
           // No ETag or timestamp headers are added on update, unlike create.
           return new ResponseEntity<ModelGroup>(modelGroup, HttpStatus.OK);
       }
       
       
       /**
        * GET {appRoot}/modelGroups
        * 
        * List model groups
        * 
        * 
        * Response
        *   Status: 200
        *   Content-Type: application/json;charset=utf-8
        * 
        * 
        * 
        * @return The collection of model groups
        * @throws Exception
        */
       @RequestMapping(method={RequestMethod.GET, RequestMethod.HEAD}, 
               produces={"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
       @ResponseBody
       public ResponseEntity<ResourceCollection<ModelGroup>> listModelGroups() throws Exception{
           // No paging is applied: the whole list is returned, so the collection starts at 0 and
           // its count equals the list size.
           List<ModelGroup> groups = modelGroupMgmtService.listModelGroups(ObjectType.ModelGroup);
           // Start 0 and count equal to size mark this as one complete page; for 12 groups the
           // collection reports start 0 and count 12.
           ResourceCollection<ModelGroup> col = new ResourceCollection<ModelGroup>(groups, 0L, null, (long) groups.size(), null, MODELGROUPS_MEDIA_TYPES, "model groups");
           return new ResponseEntity<ResourceCollection<ModelGroup>>(col, HttpStatus.OK);
         
       }   
       
       /**
        * GET {appRoot}/modelGroups/projects/{projectId}
        * 
        * List model groups for a project
        * 
        * 
        * Response
        *   Status: 200
        *   Content-Type: application/json;charset=utf-8
        * 
        * 
        * 
        * @param projectId The project whose model groups are listed
        * @return The collection of model groups
        * @throws Exception
        */
       @RequestMapping(value="/projects/{projectId}", method={RequestMethod.GET, RequestMethod.HEAD}, 
               produces={"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
       @ResponseBody
       public ResponseEntity<ResourceCollection<ModelGroup>> listModelGroups(@PathVariable("projectId") int projectId) throws Exception{
           // Same unpaged collection as the full list, narrowed to one project key. An unknown
           // project is not treated specially here, so it shows whatever the service returns.
           List<ModelGroup> groups = modelGroupMgmtService.listModelGroups(projectId, ObjectType.ModelGroup);
           // Start 0 and count equal to size mark this as one complete page.
           ResourceCollection<ModelGroup> col = new ResourceCollection<ModelGroup>(groups, 0L, null, (long) groups.size(), null, MODELGROUPS_MEDIA_TYPES, "model groups");
           return new ResponseEntity<ResourceCollection<ModelGroup>>(col, HttpStatus.OK);
       }     
       
   /**
    * DELETE {appRoot}/modelGroups
    * 
    * Delete multiple model groups by key
    * 
    * @param groupKeys The keys to delete
    * @throws Exception If a fatal error occurs during deletion - note that some keys might be deleted
    * 
    * Example resourceCollection
    *  [1234, 1235]
    */
   @RequestMapping(method=RequestMethod.DELETE, produces="application/json;charset=utf-8")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @ResponseBody
   public void deleteModelGroups(@RequestBody List<Integer> groupKeys) throws Exception {
       // Every key in the body is handed to the service in one call. Not-found is not mapped here,
       // so the service's own exceptions reach the client as they are. As the Javadoc notes, a
       // failure part way can leave some keys deleted.
       modelGroupMgmtService.deleteModelGroups(groupKeys, ObjectType.ModelGroup);

   }
   
  
   /**
    * DELETE  {appRoot}/modelGroups/{mgKey}
    * Delete a single model group by key
    * 
    * @param mgKey
    * @throws Exception If a fatal error occurs during deletion
    */
    @RequestMapping(value="/{mgKey}", method=RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)      
    public void deleteModelGroup(@PathVariable("mgKey") int mgKey) throws Exception {
        // The single delete reuses the bulk path with a one-element list, so both endpoints share
        // the same deletion rules and error behavior.
        deleteModelGroups(Arrays.asList(mgKey));
    }

    /**
     * previewModelGroupCode - Produce preview code for the model group contained in the request
     * 
     * @param modelGroup the model group that contains the preview definition
     * @return the model group code preview bean
     * @throws Exception 
     */
    @RequestMapping(value="/previewCode", method = RequestMethod.PUT, produces = {"application/json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<ModelGroupCodePreview> previewModelGroupCode(@RequestBody ModelGroup modelGroup) throws Exception 
    {
        // The preview is built from the request body alone; nothing is stored. A not-found error
        // is only possible for objects the body refers to.
        try{
            // The returned object is the response body as is.
            ModelGroupCodePreview prev = modelGroupExecService.previewModelGroup(modelGroup);
            return new ResponseEntity<ModelGroupCodePreview>(prev, HttpStatus.OK);
        }catch( StressObjectNotFoundException e){
            log.error(e, e);
            Locale locale = getLocale();
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
            throw new RestException(error);
        }
    }

    /**
     * updateModelGroupAccessControls - Update the access controls for a model group
     * 
     * @param modelGroupKey the model group key to change access controls on
     * @param accessControlsBean the request contents which contains the list of read-ers and the list of update-ers
     * @return a representation of the saved access controls
     * @throws Exception if anything wrong happens
     */
    @RequestMapping(value="/{mgKey}/accessControls", method=RequestMethod.PUT, produces={"application/json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<AccessControls> updateModelGroupAccessControls(@PathVariable("mgKey") int modelGroupKey,
            @RequestBody AccessControls accessControlsBean) throws Exception {
        // Locale is resolved before the try block so the catch block can localize the message.
        Locale locale = getLocale();
        try  {
            // Existence check only; the return value is ignored. A missing group raises the
            // not-found exception, which becomes a 404 before any access controls are read or
            // written.
            modelGroupMgmtService.getRequiredModelGroup(modelGroupKey, ObjectType.ModelGroup);
            // The current controls are read before saving and passed in, so the service can
            // compare old against new. They include work groups inherited from the group's
            // parents.
            AccessControls previousControls = getAccessControlsForModelGroup(modelGroupKey);
            // Saving happens only after the group is confirmed to exist and its prior controls are
            // loaded; reversing the order would save controls on a missing key.
            accessControlService.saveAccessControls(ObjectType.ModelGroup, modelGroupKey, accessControlsBean, previousControls);
            
        }catch( StressObjectNotFoundException e){
            log.error(e, e);
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
            throw new RestException(error);
        }
        // The response echoes the request body, not a fresh read, so any change the service makes
        // while saving is not reflected.
        return new ResponseEntity<AccessControls>(accessControlsBean, HttpStatus.OK);

    }

    /**
     * Get the list of work groups which given the key can read or update the model group
     * 
     * @param modelGroupKey the model group key to get ACLs for
     * @return an object containing the read and update access controls
     * @throws Exception if anything wrong occurs
     */
    @RequestMapping(value="/{mgKey}/accessControls",method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<AccessControls> getModelGroupAccessControls(@PathVariable("mgKey") int modelGroupKey) throws Exception
    {
        // Locale is resolved up front because all three catch blocks build localized errors.
        Locale locale = getLocale();
        try{ 
            // There is no explicit existence check here; a missing or unreadable group is detected
            // through the exceptions the lookup throws.
            AccessControls controls = getAccessControlsForModelGroup(modelGroupKey);
            return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
        } catch( SecurityException se){
            log.error(se, se);
            // Message id 0 is used because this text comes from the resource bundle rather than
            // from an exception; the format receives the key and the current user name.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 
                    0, 
                    I18NResolver.getText("services.modelgroup.not.found.fmt.txt", locale, new Object[]{modelGroupKey, getUserName()}), 
                    null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), 
                    null);
            throw new RestException(err);
        } catch( StressObjectNotFoundException e){
            log.error(e, e);
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
            throw new RestException(error);
        }catch( EmptyResultDataAccessException e){
            log.error(e, e);
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 
                    0, 
                    I18NResolver.getText("services.modelgroup.not.found.fmt.txt", locale, new Object[]{modelGroupKey, getUserName()}), 
                    null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), 
                    null);
            throw new RestException(err);
        }
    }
    
    /**
     * Shared by the GET and PUT handlers so both see the same controls, including work groups
     * inherited through the group hierarchy.
     */
    private AccessControls getAccessControlsForModelGroup(int modelGroupKey){
        // Inherited work groups are computed first and passed in, because the access control
        // service cannot derive them for a model group by itself. The set ignores case when
        // comparing names.
        CaseInsensitiveSet iwgs = modelGroupMgmtService.calcInheritedWorkGroups(modelGroupKey, ObjectType.ModelGroup);
        AccessControls controls = accessControlService.getAccessControls(ObjectType.ModelGroup, modelGroupKey, iwgs);
        return controls;
    }


}

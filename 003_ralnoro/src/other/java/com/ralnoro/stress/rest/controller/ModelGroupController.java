/*
 * Serves model group operations under /modelGroups: create, update, list (all or per project),
 * bulk delete, code preview, and reading or replacing a group's access controls. Create, update,
 * list, delete and the existence check go through the management service, preview goes through the
 * execution service, and access control lists go through the access control service. Every
 * management call passes ObjectType.ModelGroup, so these handlers always work on model-group
 * objects. A StressObjectNotFoundException, caught first, becomes a 404 RestException and a
 * StressException a 403 one. On the access-control read, a SecurityException or an empty query
 * result also becomes 404. Reading and replacing access controls share a private helper that first
 * computes the group's inherited work groups.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.exception.StressException;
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

@Controller
@RequestMapping("/modelGroups")
public class ModelGroupController extends BaseController
{
   /**
    * The logger is obtained for ModelController.class, so entries from this controller are written
    * under that class's logger name.
    */
   private static final Log log = LogFactory.getLog(ModelController.class);

   /**
    * Public media type name for a single model group resource; the handlers here do not reference
    * it.
    */
   public final static String MODELGROUP_MEDIA_TYPE   = "application/vnd.sas.stress.rest.model_group";
   /**
    * Both list endpoints pass this as the accept value of their collection.
    */
   public final static String MODELGROUPS_MEDIA_TYPES = ResourceCollection.accepts(new String[]{
                                                            "application/vnd.sas.stress.rest.model_group+json",
                                                            "application/json;charset=utf-8"});

   /**
    * Used only by previewModelGroupCode.
    */
   private IModelGroupExecService modelGroupExecService;

   /**
    * Used by create, update, list, delete, the existence check before an access-control update and
    * the inherited work group calculation.
    */
   private IModelGroupMgmtService modelGroupMgmtService;

   /**
    * Used only for reading and saving access control lists.
    */
   private IAccessControlService accessControlService;


   /**
    * Leaves all three service fields null.
    */
   public ModelGroupController()
   {
   }

   /**
    * Spring picks this constructor and injects the three services.
    */
   @Autowired
   public ModelGroupController(
         IModelGroupMgmtService modelGroupMgmtService,
         IModelGroupExecService modelGroupExecService,
         IAccessControlService accessControlService)
   {
      this.modelGroupMgmtService = modelGroupMgmtService;
      this.modelGroupExecService = modelGroupExecService;
      this.accessControlService = accessControlService;
   }

   // create a model group
   @RequestMapping(method = RequestMethod.POST,
            produces = "application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<ModelGroup> createModelGroup(@RequestBody ModelGroup group)
                                                               throws Exception
   {
      try
      {
         // The group returned by the service replaces the request object, so the response and the
         // ETag below reflect what the service returned, not the posted body.
         group = modelGroupMgmtService.createModelGroup(group);
      }
      catch(StressObjectNotFoundException e)
      {
         log.error(e);

         Locale locale = getLocale();
         Error error = new Error(HttpStatus.NOT_FOUND.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
      catch(StressException e)
      {
         log.error(e);

         Locale locale = getLocale();
         Error error = new Error(HttpStatus.FORBIDDEN.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }

      // The weak ETag is derived from the returned group's hashCode, and Utils.addHeaders adds it
      // with the current time; the group is then returned with status 201.
      String etag = Utils.hashCodeToWeakETag(group.hashCode());
      HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
      return new ResponseEntity<ModelGroup>(group, rh, HttpStatus.CREATED);
   }

   // edit a model group
   @RequestMapping(value = "/{modelGroupKey}",
            method = RequestMethod.PUT,
            produces = "application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<ModelGroup> updateModelGroup(
                                         @PathVariable("modelGroupKey") int modelGroupKey,
                                         @RequestBody ModelGroup group)
                                                throws Exception
   {
      try
      {
         // The key from the path overwrites any key in the body, so the URL always decides which
         // group is updated.
         group.setKey(modelGroupKey);
         // The update is followed by a fresh read, so the response shows the stored group; a group
         // deleted in between would surface as the 404 branch.
         modelGroupMgmtService.updateModelGroup(group, ObjectType.ModelGroup);

         //Return the updated ModelGroup
         group = modelGroupMgmtService.getRequiredModelGroup(modelGroupKey, ObjectType.ModelGroup);
      }
      catch(StressObjectNotFoundException e)
      {
         log.error(e);

         Locale locale = getLocale();
         Error error = new Error(HttpStatus.NOT_FOUND.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
      catch(StressException e)
      {
         log.error(e);

         Locale locale = getLocale();
         Error error = new Error(HttpStatus.FORBIDDEN.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }

      // Unlike create, the update response carries no ETag or time headers and uses status 200.
      return new ResponseEntity<ModelGroup>(group,HttpStatus.OK);
   }

   @RequestMapping(method = {RequestMethod.GET,RequestMethod.HEAD},
         produces = {"application/json;charset=utf-8",
                     "application/vnd.sas.collection+json"})
   @ResponseBody
   public ResponseEntity<ResourceCollection<ModelGroup>> listModelGroups() throws Exception
   {
      // Lists every model group of type ModelGroup, with no paging, as one collection named "model
      // groups" that starts at 0 and has the list size as count.
      List<ModelGroup> groups = this.modelGroupMgmtService.listModelGroups(ObjectType.ModelGroup);
      ResourceCollection<ModelGroup> col = new ResourceCollection<ModelGroup>(groups,
                                                0, null, groups.size(), null,
                                                MODELGROUPS_MEDIA_TYPES, "model groups");
      return new ResponseEntity<ResourceCollection<ModelGroup>>(col,HttpStatus.OK);
   }

   // list model groups for a project
   @RequestMapping(value = "/projects/{projectId}",
            method = {RequestMethod.GET,RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8",
                        "application/vnd.sas.collection+json"})
   @ResponseBody
   public ResponseEntity<ResourceCollection<ModelGroup>> listModelGroups(
                                                            @PathVariable("projectId")
                                                            int projectId)
                                                               throws Exception
   {
      // Same collection layout as the unfiltered list, but only the groups of the given project
      // id; an unknown project gives whatever list the service returns.
      List<ModelGroup> groups = modelGroupMgmtService.listModelGroups(projectId, ObjectType.ModelGroup);
      ResourceCollection<ModelGroup> col = new ResourceCollection<ModelGroup>(groups,
                                                    0, null, groups.size(), null,
                                                    MODELGROUPS_MEDIA_TYPES, "model groups");
      return new ResponseEntity<ResourceCollection<ModelGroup>>(col,HttpStatus.OK);
   }

   @RequestMapping(method = RequestMethod.DELETE,
            produces = "application/json;charset=utf-8")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @ResponseBody
   public void deleteModelGroups(@RequestBody List<Integer> groupKeys) throws Exception
   {
      // No exception mapping here: anything the service throws propagates without the 404/403
      // conversion the other handlers apply. Each key of the JSON array is deleted in one call.
      this.modelGroupMgmtService.deleteModelGroups(groupKeys, ObjectType.ModelGroup);
   }

   // preview model group code
   @RequestMapping(value = "/previewCode",
            method = RequestMethod.PUT,
            produces = "application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<ModelGroupCodePreview> previewModelGroupCode(@RequestBody ModelGroup group) throws Exception
   {
      try
      {
         // The group from the request body goes straight to the execution service for a code
         // preview; this controller stores nothing, even though the method is PUT.
         ModelGroupCodePreview prev = this.modelGroupExecService.previewModelGroup(group);
         return new ResponseEntity<ModelGroupCodePreview>(prev,HttpStatus.OK);
      }
      catch(StressObjectNotFoundException e)
      {
         // A not-found from the preview maps to 404 and any other StressException to 403, in the
         // same layout as the other handlers.
         log.error(e);

         Locale locale = getLocale();
         Error error = new Error(HttpStatus.NOT_FOUND.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
      catch(StressException e)
      {
         log.error(e);

         Locale locale = getLocale();
         Error error = new Error(HttpStatus.FORBIDDEN.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
   }



   /**
    * Update the access controls list for a model group.
    * @param mgKey A key to the model group to modify
    * @param controls A list of controls to apply to a model group
    * @return The AccessControls as they were saved
    * @see AccessControls
    * @throws RestException if the model group does not exist, or if the user does not have permission to modify the model group
    */
   @RequestMapping(value = "/{mgKey}/accessControls",
                  method = RequestMethod.PUT,
                  produces = "application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<AccessControls> updateModelGroupAccessControls(
                                          @PathVariable("mgKey") int mgKey,
                                          @RequestBody AccessControls controls)
                                                      throws Exception
   {
      // The locale is resolved before the try so that both catch blocks can localize their
      // messages.
      Locale locale = getLocale();

      try
      {
         // load the model group to check if the current user can see it and to make sure is exists.
         modelGroupMgmtService.getRequiredModelGroup(mgKey, ObjectType.ModelGroup);
         // The current controls, inherited work groups included, are read only after the existence
         // check succeeded, and serve as the previous state for the save.
         AccessControls previousControls = this.getAccessControlsForModelGroup(mgKey);

         // The service receives both the new and the previous controls; the response then echoes
         // the request's controls rather than re-reading what was saved.
         accessControlService.saveAccessControls(ObjectType.ModelGroup, mgKey, controls, previousControls);
      }
      catch (StressObjectNotFoundException e)
      {
         // Model group not found case -- it could have been deleted
         log.error(e);
         Error error = new Error(HttpStatus.NOT_FOUND.value(),
               e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
      catch (StressException e)
      {
         // Permission denied, etc
         log.error(e);
         // Any StressException other than not-found, from the check, the read or the save, gives
         // 403.
         Error error = new Error(HttpStatus.FORBIDDEN.value(),
               e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }

      // return 200 OK
      return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
   }

   @RequestMapping(value = "/{mgKey}/accessControls",
                  method = {RequestMethod.GET, RequestMethod.HEAD},
                  produces = "application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<AccessControls> getModelGroupAccessControls(@PathVariable("mgKey") int mgKey)
         throws Exception
   {
      // The locale is resolved before the try so that each of the three error branches can
      // localize its text.
      Locale locale = getLocale();

      try
      {
         // Unlike the model version, there is no separate existence read first; the helper's
         // access control call does the user check, as the comment in the helper notes.
         AccessControls controls = getAccessControlsForModelGroup(mgKey);
         return new ResponseEntity<>(controls, HttpStatus.OK);
      }
      catch (SecurityException se)
      {
         // A SecurityException becomes 404 with message id 0 and a text formatted from mgKey alone
         // (no user name), plus the generic remediation text.
         Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
               I18NResolver.getText("services.modelgroup.not.found.fmt.txt", locale, mgKey),
               null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
         throw new RestException(err);
      }
      catch (StressObjectNotFoundException e)
      {
         // ModelGroup not found case -- it could have been deleted
         log.error(e);
         // The service's own message id and localized text are kept for a group that is not found.
         Error error = new Error(HttpStatus.NOT_FOUND.value(),
               e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
      catch (EmptyResultDataAccessException e)
      {
         // An empty query result gets the same body as the SecurityException branch, so a missing
         // group and a denied one look alike to the caller.
         Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
               I18NResolver.getText("services.modelgroup.not.found.fmt.txt", locale, mgKey),
               null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
         throw new RestException(err);
      }
   }

   /**
    * Get the access controls list for the model group identified by mgKey,
    * taking the inherited work groups into account.
    * @param mgKey The model group key to access
    * @return a list of permissions for the user,groups from the model group's access controls list
    */
   private AccessControls getAccessControlsForModelGroup(int mgKey)
   {
      // Call the service to calculate all the inherited groups
      CaseInsensitiveSet iwgs = modelGroupMgmtService.calcInheritedWorkGroups(mgKey,
            ObjectType.ModelGroup);

      // Fetch the model group's access controls.  This call checks the current user's access
      AccessControls controls = this.accessControlService.getAccessControls(ObjectType.ModelGroup,
            mgKey, iwgs);
      // Neither service call is wrapped here, so SecurityException, StressObjectNotFoundException
      // or EmptyResultDataAccessException reach the calling handler, which maps them to HTTP
      // errors.
      return controls;
   }


}

package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.domain.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.RunInstanceType;
import com.ralnoro.risk.modimp.domain.RunResultType;
import com.ralnoro.risk.modimp.rest.RestURIConstants;
import com.ralnoro.risk.modimp.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceFilter;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceDefaultValuesRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceResultRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStatusRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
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

/**
 * Manage run instances through REST API.
 */
@Controller
@RequestMapping(value="/runInstances")
public class RunInstanceController {

    private static final Log logger = LogFactory.getLog(RunInstanceController.class);

    private static final String RUN_INSTANCES_COLLECTION_NAME = "runInstances";

    private static final String RUN_INSTANCE_STATUSES_COLLECTION_NAME = "runInstanceStatuses";

    private static final String INTERVALS_COLLECTION_NAME = "intervals";

    private static final String CUBEROOTS_COLLECTION_NAME = "cubeRoots";

    private static final String DEBUG_OPTIONS_LEVEL_COLLECTION_NAME = "debugOptionsLevels";

    private static final String RUN_INSTANCES_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.modimp.rest.run.instance+json",
            "application/json");

    private static final String RUN_INSTANCE_STATUSES_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.modimp.rest.run.instance.status+json",
            "application/json");

    static {
        // Runs once when the class loads, so the root resource lists these collections even before
        // any request reaches this controller.
        RootController.addLink(HttpMethod.GET, RUN_INSTANCES_COLLECTION_NAME, "/runInstances", "application/vnd.sas.collection");
        RootController.addLink(HttpMethod.GET, CUBEROOTS_COLLECTION_NAME, "/runInstances/cubeRoots", "application/vnd.sas.collection");
        RootController.addLink(HttpMethod.GET, DEBUG_OPTIONS_LEVEL_COLLECTION_NAME, "/runInstances/debugOptions/levels",
                "application/vnd.sas.collection");
    }

    private RunInstanceService runInstanceService;

    @Autowired
    public RunInstanceController(RunInstanceService implementationService) {
        this.runInstanceService = implementationService;
    }

    /**
     * Get the run instances collection.
     * <p>
     * A webservices client fetches the collection of all run instances information available by calling REST BASE_URL/runInstances.
     * <p>
     * The run instance collection can be filtered with the request parameters known to RunInstanceFilter.
     * 
     * @param onlyUsers Whether only runs called by the current user should be returned.
     * @param instanceName Optional instance name filter.
     * @param request servlet request object
     * 
     * @return A ResponseEntity containing the run instances collection.
     */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<RunInstanceRep>> getRunInstances(
            @RequestParam(value = "currentUserOnly", defaultValue = "false", required = false) boolean onlyUsers,
            @RequestParam(value = "name", required = false) String instanceName,
            HttpServletRequest request) {
        // Stays 0.0 unless debug logging is on, and is only read by the timing log below, which is
        // guarded by the same debug check.
        Double startTime = 0.0;
        if (logger.isDebugEnabled()) {
            startTime = Double.valueOf(System.currentTimeMillis());
        }
        // Only request parameters whose names are keys of RunInstanceFilter.FILTER_FIELDS_MAP
        // reach the filter: name does, so instanceName need not be passed on; currentUserOnly is
        // not part of this map.
        Set<String> fieldNameSet = RunInstanceFilter.FILTER_FIELDS_MAP.keySet();
        Map<String, String> fieldValues = RepFilterBaseVisitor.buildFilterMap(request, fieldNameSet);
        RunInstanceFilter filter = new RunInstanceFilter(fieldValues);
        // Results links are set first. setResultLinks also sets each result's type name and
        // re-sorts the results, so this must run before the response is built.
        List<RunInstanceRep> runInstances = this.runInstanceService.getRunInstances(onlyUsers, filter);
        for (RunInstanceRep runInstanceRep : runInstances) {
            setResultLinks(runInstanceRep);
        }
        // The collection holds the whole filtered list, with its count equal to the list size. A
        // later change to the list size would not be reflected in this count.
        ResourceCollection<RunInstanceRep> runInstancesCollection = new ResourceCollection<RunInstanceRep>(runInstances, 0, -1,
                runInstances.size(), null, RUN_INSTANCES_MEDIA_TYPES, RUN_INSTANCES_COLLECTION_NAME);

        String instancesUrl = RestUtils.getRestPath("/runInstances");
        for (RunInstanceRep runInstance : runInstances) {
            // Each helper ignores a null rep, so runs without a mapping, mitigation map or
            // pre/post program need no check here.
            updateModelGroupMappingLinks(runInstance.getModelGroupMapping());
            updateModelGroupMappingLinks(runInstance.getScoringModelGroupMapping());
            updateMitigationMapLinks(runInstance.getMitigationMap());
            updateProgramLinks(runInstance.getPreExecutionProgram());
            updateProgramLinks(runInstance.getPostExecutionProgram());

            // If the calculated run progress is available then set it on the object.
            if (!runInstance.isGenCodeOnly()) {
                String progressMessage = this.runInstanceService.getRunInstanceProgress(runInstance);
                // A null progress keeps the execution progress name already on the rep.
                if (progressMessage != null) {
                    runInstance.setExecutionProgressName(progressMessage);
                }
            }

            // Add links to the postprocess method reps.
            Collection<MipProgramRep> ppmProgramRes = runInstance.getPostprocessMethods();
            // isNotEmpty is also false for a null collection, so runs without postprocess methods
            // are skipped.
            if (CollectionUtils.isNotEmpty(ppmProgramRes)) {
                for (MipProgramRep ppmRep : ppmProgramRes) {
                    ppmRep.setLinks(MipProgramController.getProgramLinks(ppmRep));
                }
            }

            List<Link> links = getRunInstanceLinks(runInstance);
            runInstance.setLinks(links);
        }

        // add create link
        Link createLink = new Link(HttpMethod.POST.name(), "create", instancesUrl);
        createLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
        runInstancesCollection.getLinks().add(createLink);

        // add self link
        Link selfLink = new Link(HttpMethod.GET.name(), "self", instancesUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
        selfLink.setTitle(runInstancesCollection.getName());
        runInstancesCollection.getLinks().add(selfLink);

        // log total time to get run instances.
        if (logger.isDebugEnabled() && (runInstances.size() > 0)) {
            Double endTime = Double.valueOf(System.currentTimeMillis());
            // Times are in milliseconds and divided by 1000. For example, 2500 ms for 5 instances
            // logs 2.5 sec in total and 0.5 sec per instance.
            logger.debug(String.format("TIMING TIMING: Get run instances total time = %f sec. for %d instances = %f sec. per instance.",
                    (endTime - startTime) / 1000, runInstances.size(), ((endTime - startTime) / 1000) / runInstances.size()));
        }
        return new ResponseEntity<ResourceCollection<RunInstanceRep>>(runInstancesCollection, HttpStatus.OK);
    }

    /**
     * Get the run instance with the given id.
     * 
     * @param instanceId The run instance id.
     * @param validate Whether the technical validity status for run instances should be fetched.
     * @param fields The source cube run is added, with its technical validity when requested, when the
     *            http request includes fields=sourceCube value.
     * 
     * @return A ResponseEntity containing a run instance resource.
     */
    @RequestMapping(value = "/{runInstanceId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json")
    @ResponseBody
    public ResponseEntity<RunInstanceRep> getRunInstanceById(@PathVariable("runInstanceId") int instanceId,
            @RequestParam(value = "validate", defaultValue = "false") boolean validate,
            @RequestParam(value = "fields", required = false) List<String> fields) {
        RunInstanceRep runInstance = this.runInstanceService.getRunInstance(instanceId);

        // Validation replaces the rep with the one the service returns, so every later step works
        // on the validated object.
        if (validate) {
            // get technical validity for this top-level run instance
            runInstance = this.runInstanceService.validateRunInstance(runInstance);
        }

        // get the run "from which cubes are created", only when requested.
        if (fields != null && fields.contains("sourceCube")
                && !StringUtils.isEmpty(runInstance.getSourceCubeDescriptor()) && !runInstance.isSourceCubeDeleted()) {

            RunInstanceRep sourceCube = this.runInstanceService.getRunInstanceByCubeName(runInstance.getSourceCubeDescriptor());
            // The same validate flag also applies to the source run, so both runs carry technical
            // validity or neither does.
            if (validate) {
                // get technical validity for the run that the given run is based on
                sourceCube = this.runInstanceService.validateRunInstance(sourceCube);
            }
            runInstance.setSourceCube(sourceCube);
        }

        // Links are computed after validation. The modify, delete and resubmit links depend on the
        // execution status and deletability of the rep as it stands at this point.
        List<Link> links = getRunInstanceLinks(runInstance);
        runInstance.setLinks(links);
        setResultLinks(runInstance);

        // update the model mapping links
        updateModelGroupMappingLinks(runInstance.getModelGroupMapping());
        updateModelGroupMappingLinks(runInstance.getScoringModelGroupMapping());
        updateMitigationMapLinks(runInstance.getMitigationMap());
        updateProgramLinks(runInstance.getPreExecutionProgram());
        updateProgramLinks(runInstance.getPostExecutionProgram());

        // Add links to the postprocess method reps.
        Collection<MipProgramRep> ppmProgramRes = runInstance.getPostprocessMethods();
        if (CollectionUtils.isNotEmpty(ppmProgramRes)) {
            for (MipProgramRep ppmRep : ppmProgramRes) {
                ppmRep.setLinks(MipProgramController.getProgramLinks(ppmRep));
            }
        }

        // If the calculated run progress is available then set it on the object.
        if (!runInstance.isGenCodeOnly()) {
            String progressMessage = this.runInstanceService.getRunInstanceProgress(runInstance);
            if (progressMessage != null) {
                runInstance.setExecutionProgressName(progressMessage);
            }
        }

        return new ResponseEntity<RunInstanceRep>(runInstance, HttpStatus.OK);
    }

    /**
     * Create a new run instance based on the representation of the run instance sent in the request body.
     * 
     * @param runInstance The input run instance to create.
     * 
     * @return The ResponseEntity containing the representation of the newly created run instance. The instance
     *         returned is fetched again after it has been created.
     */
    @RequestMapping(method = RequestMethod.POST, produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<RunInstanceRep> createRunInstance(@RequestBody RunInstanceRep runInstance) {
        boolean genCodeOnly = runInstance.isGenCodeOnly();
        logger.info("Create run instance [gen code only = " + genCodeOnly + "]");
        RunInstanceRep createdRunInstance = this.runInstanceService.createRunInstance(runInstance);
        // re-fetch so that the returned object is complete and carries its links.
        ResponseEntity<RunInstanceRep> response = getRunInstanceById(createdRunInstance.getId(), false, null);
        // The body and headers come from the re-fetch, but the status is replaced with CREATED.
        // The re-fetch itself always answers OK.
        return new ResponseEntity<RunInstanceRep>(response.getBody(), response.getHeaders(), HttpStatus.CREATED);
    }

    /**
     * A null mapping is left as is; no links are built for it.
     */
    private static void updateModelGroupMappingLinks(ModelGroupMapRep mgMapping) {
        if (mgMapping != null) {
            List<Link> links = ModelGroupMappingController.getModelGroupMappingLinks(mgMapping);
            mgMapping.setLinks(links);
        }
    }

    private static void updateMitigationMapLinks(MitigationMapRep mitigationMap) {
        if (mitigationMap != null) {
            List<Link> links = MitigationMapController.getMapLinks(mitigationMap);
            mitigationMap.setLinks(links);
        }
    }

    private static void updateProgramLinks(MipProgramRep program) {
        if (program != null) {
            List<Link> links = MipProgramController.getProgramLinks(program);
            program.setLinks(links);
        }
    }

    /**
     * Delete the run instances with the given ids.
     * 
     * @param runInstanceIds A list of run instance ids to delete.
     */
    @RequestMapping(value = "/{runInstanceIds}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteRunInstances(@PathVariable("runInstanceIds") List<Integer> runInstanceIds) {
        logger.info("Deleting run instances: " + runInstanceIds);
        // Null ids are rejected before anything is deleted, so a list containing a null does not
        // lead to a partial delete.
        RestUtils.assertNoNullIds(runInstanceIds);
        this.runInstanceService.deleteRunInstances(runInstanceIds);
    }

    /**
     * Delete the given risk cube.
     * 
     * @param runInstanceId An id for an existing run.
     */
    @RequestMapping(value = "/cleanCube/{runInstanceId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void cleanRiskCube(@PathVariable("runInstanceId") int runInstanceId) {
        logger.info("Deleting the risk cube for run instances "+runInstanceId);
		this.runInstanceService.cleanRiskCube(runInstanceId);
    }

    /**
     * Get the run instance status fields for the runs identified by the given runInstanceIds.
     * 
     * @param runInstanceIds A comma-separated list of run instance ids to fetch status fields for.
     * 
     * @return The collection of run instance statuses.
     */
    @RequestMapping(value = "/status/{runInstanceIds}", method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<RunInstanceStatusRep>> getRunInstanceStatuses(@PathVariable("runInstanceIds") List<Integer> runInstanceIds) {
        // Null ids are checked before the service is asked for any status.
        RestUtils.assertNoNullIds(runInstanceIds);
        List<RunInstanceStatusRep> statusReps = this.runInstanceService.getRunInstanceStatuses(runInstanceIds);

        for (RunInstanceStatusRep runInstanceStatus : statusReps) {
            List<Link> links = getRunInstanceStatusLinks(runInstanceStatus);
            runInstanceStatus.setLinks(links);

            // Set the execution progress name when the calculated progress is available
            String progressMessage = this.runInstanceService.getRunInstanceProgress(runInstanceStatus);
            if (progressMessage != null) {
                runInstanceStatus.setExecutionProgressName(progressMessage);
            }
        }
        ResourceCollection<RunInstanceStatusRep> runInstancesCollection = new ResourceCollection<RunInstanceStatusRep>(statusReps, 0, -1,
                statusReps.size(), null, RUN_INSTANCE_STATUSES_MEDIA_TYPES, RUN_INSTANCE_STATUSES_COLLECTION_NAME);

        String instancesUrl = RestUtils.getRestPath("/runInstances/status");

        // add self link
        Link selfLink = new Link(HttpMethod.GET.name(), "self", instancesUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.run.instance.status+json");
        selfLink.setTitle(runInstancesCollection.getName());
        runInstancesCollection.getLinks().add(selfLink);

        return new ResponseEntity<ResourceCollection<RunInstanceStatusRep>>(runInstancesCollection, HttpStatus.OK);
    }

    /**
     * Get the intervals collection.
     * 
     * @return The date range names collection.
     */
    @RequestMapping(value = "/intervals", method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<NamedEntityRep>> getIntervals() {
        List<NamedEntityRep> intervalCollection = this.runInstanceService.getIntervals();
        // Uses plain application/json as the collection's media types, not a vendor type.
        ResourceCollection<NamedEntityRep> intervalNamesCollection = new ResourceCollection<NamedEntityRep>(intervalCollection, 0, -1,
                intervalCollection.size(), null, "application/json", INTERVALS_COLLECTION_NAME);
        return new ResponseEntity<ResourceCollection<NamedEntityRep>>(intervalNamesCollection, HttpStatus.OK);
    }

    /**
     * Get the run instance cube roots collection.
     * 
     * @param modelingSystemId Optional request parameter for specifying the modeling system id
     *            to filter the requested root cube run instances.
     * 
     * @return The cube root run instances collection.
     */
    @RequestMapping(value = "/cubeRoots", method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<RunInstanceRep>> getCubeRootRunInstances(@RequestParam(value = "modelingSystemId",
            required = false) Integer modelingSystemId) {
        List<RunInstanceRep> cubeRootRunInstances = this.runInstanceService.getCubeRootRunInstances(modelingSystemId);
        ResourceCollection<RunInstanceRep> cubeRootRunInstancesCollection = new ResourceCollection<RunInstanceRep>(cubeRootRunInstances, 0, -1,
                cubeRootRunInstances.size(), null, "application/json", CUBEROOTS_COLLECTION_NAME);

        for (RunInstanceRep runInstanceCubeRep : cubeRootRunInstances) {
            List<Link> links = getRunInstanceCubeRepLinks(runInstanceCubeRep);
            runInstanceCubeRep.setLinks(links);
        }
        String instancesUrl = RestUtils.getRestPath("/runInstances/cubeRoots");

        // add self link
        Link selfLink = new Link(HttpMethod.GET.name(), "self", instancesUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
        selfLink.setTitle(cubeRootRunInstancesCollection.getName());
        cubeRootRunInstancesCollection.getLinks().add(selfLink);

        return new ResponseEntity<ResourceCollection<RunInstanceRep>>(cubeRootRunInstancesCollection, HttpStatus.OK);
    }

    /**
     * Get default settings for a new run instance.
     * 
     * @return ResponseEntity defaultValuesRep the defaults run instance.
     */
    @RequestMapping(value = "/defaultValues", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json")
    @ResponseBody
    public ResponseEntity<RunInstanceDefaultValuesRep> getDefaultValues() {
        RunInstanceDefaultValuesRep defaultValuesRep = this.runInstanceService.getRunInstanceDefaultValues();
        // set self link
        Link selfLink = new Link(HttpMethod.GET.name(), "self", RestUtils.getRestPath("/runInstances/defaultValues"));
        selfLink.setType("application/vnd.sas.modimp.rest.run.instance.defaultvalues+json");
        selfLink.setTitle("defaultValues");
        Links links = new Links();
        links.add(selfLink);
        defaultValuesRep.setLinks(links);
        return new ResponseEntity<RunInstanceDefaultValuesRep>(defaultValuesRep, HttpStatus.OK);
    }

    /**
     * Get the debug levels collection.
     * 
     * @return The run debug levels collection.
     */
    @RequestMapping(value = "/debugOptions/levels", method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<NamedEntityRep>> getModelForms() {
        ArrayList<NamedEntityRep> namedEntities = new ArrayList<NamedEntityRep>();
        // The levels come out in the enum's declaration order, with the constant name as id and a
        // localized string as display name.
        for (DebugOptionsRep.Level enumValue : DebugOptionsRep.Level.values()) {
            NamedEntityRep namedEntityRep = new NamedEntityRep(enumValue.name(), Messages.getDbString(enumValue));
            namedEntities.add(namedEntityRep);
        }
        ResourceCollection<NamedEntityRep> modelFormsCollection = new ResourceCollection<NamedEntityRep>(namedEntities, 0, -1, namedEntities.size(),
                null, RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, DEBUG_OPTIONS_LEVEL_COLLECTION_NAME);
        return new ResponseEntity<ResourceCollection<NamedEntityRep>>(modelFormsCollection, HttpStatus.OK);
    }

    /**
     * Create the appropriate run instance cube links: read and drop
     * 
     * @param runInstanceCubeRep The run instance representation that we want to generate links to read and drop.
     * 
     * @return List<Link> A list of the links generated.
     */
    private static List<Link> getRunInstanceCubeRepLinks(RunInstanceRep runInstanceCubeRep) {
        Links links = new Links();

        // link to get this instance again (self link)
        String runInstanceUrl = RestUtils.getRestPath("/runInstances", String.valueOf(runInstanceCubeRep.getId()));
        Link selfLink = new Link(HttpMethod.GET.name(), "self", runInstanceUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
        selfLink.setTitle(runInstanceCubeRep.getName());
        links.add(selfLink);

        // link to drop this instance. only listed when access allowed.
        if (SecurityUtils.canModify(runInstanceCubeRep)) {
            Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", runInstanceUrl);
            deleteLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
            deleteLink.setTitle(runInstanceCubeRep.getName());
            links.add(deleteLink);
        }

        return links.getLinks();
    }

    /**
     * Create the appropriate links for the given run instance: read, update (conditional), drop (conditional) and
     * resubmit (conditional).
     * 
     * @param runInstance The run instance representation that we want to generate links to update, drop and/or
     *            resubmit.
     * @return List<Link> A list of the links generated.
     */
    private static List<Link> getRunInstanceLinks(RunInstanceRep runInstance) {
        Links links = new Links();

        // link to get this instance again (self link)
        String runInstanceUrl = RestUtils.getRestPath("/runInstances", String.valueOf(runInstance.getId()));
        Link selfLink = new Link(HttpMethod.GET.name(), "self", runInstanceUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
        selfLink.setTitle(runInstance.getName());
        links.add(selfLink);

        // links only listed for users with "Modify" permission:
        // drop or update (put or cancel)
        // resubmit
        if (SecurityUtils.canModify(runInstance)) {
            ExecutionStatus currentStatus = runInstance.getExecutionStatus();

            // include a put/cancel link for run instances that have that option
            // NOTE: if jobs can be cancelled for modes other than submitted or queued, this will not work right.
            if (!runInstance.isGenCodeOnly() &&
                    ((currentStatus == ExecutionStatus.submitted) || (currentStatus == ExecutionStatus.queued))) {
                Link cancelLink = new Link(HttpMethod.PUT.name(), "update", "/runInstances/status");
                cancelLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
                cancelLink.setTitle(runInstance.getName());
                links.add(cancelLink);
            }

            // include drop and resubmit links for instances that can be deleted,
            // or for instances that are canceled
            if (runInstance.canBeDeleted() || (currentStatus == ExecutionStatus.canceled)) {
                Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", runInstanceUrl);
                deleteLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
                deleteLink.setTitle(runInstance.getName());
                links.add(deleteLink);

                Link resubmitLink = new Link(HttpMethod.POST.name(), "resubmit", runInstanceUrl);
                resubmitLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
                resubmitLink.setTitle(runInstance.getName());
                links.add(resubmitLink);
            }
        }
        return links.getLinks();
    }

    /**
     * Create the appropriate links for the given run instance status: read, update (conditional)
     * 
     * @param runInstanceStatus The run instance status representation to generate links for.
     * 
     * @return List<Link> A list of the links generated.
     */
    private static List<Link> getRunInstanceStatusLinks(RunInstanceStatusRep runInstanceStatus) {
        Links links = new Links();

        // link to get this instance again (self link)
        String runInstanceUrl = RestUtils.getRestPath("/runInstances/status", String.valueOf(runInstanceStatus.getId()));
        Link selfLink = new Link(HttpMethod.GET.name(), "self", runInstanceUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.run.instance.status+json");
        selfLink.setTitle(runInstanceStatus.getName());
        links.add(selfLink);

        // links only listed for users with "Modify" permission:
        // update (put or cancel)
        if (SecurityUtils.canModify(runInstanceStatus)) {
            ExecutionStatus currentStatus = runInstanceStatus.getRunExecutionStatus();

            // include a put/cancel link for run instances that have that option
            // NOTE: if jobs can be cancelled for modes other than submitted or queued, this will not work right.
            if (!runInstanceStatus.isGenCodeOnly() &&
                    ((currentStatus == ExecutionStatus.submitted) || (currentStatus == ExecutionStatus.queued))) {
                Link cancelLink = new Link(HttpMethod.PUT.name(), "update", "/runInstances/status");
                cancelLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
                cancelLink.setTitle(runInstanceStatus.getName());
                links.add(cancelLink);
            }
        }
        return links.getLinks();
    }

    /**
     * Sets each run instance result with a link to the result and a display name,
     * and sorts the results by display name.
     * 
     * @param runInstanceRep the run instance whose results are updated
     */
    private static void setResultLinks(RunInstanceRep runInstanceRep) {
        // The results are sorted on a new list that is then stored back on the rep, so the
        // collection returned by getResults is never sorted in place.
        List<RunInstanceResultRep> results = new ArrayList<RunInstanceResultRep>(runInstanceRep.getResults());
        for (RunInstanceResultRep result : results) {
            // The type name has to be set before sorting, because the comparator orders by it.
            result.setTypeName(getResultTypeTitle(result, runInstanceRep.getType()));
            // A result link is added on every call. If this is called twice on the same rep, the
            // results end up with two result links.
            result.getLinks().add(createResultLink(runInstanceRep.getId(), result, runInstanceRep.getType()));
        }
        Collections.sort(results, new Comparator<RunInstanceResultRep>() {
            @Override
            public int compare(RunInstanceResultRep obj1, RunInstanceResultRep obj2) {
                // The order ignores case, for example "alpha" comes before "Beta". A result with a
                // null type name compares equal to every other result.
                if ((obj1.getTypeName() != null) && (obj2.getTypeName() != null)) {
                    return obj1.getTypeName().toUpperCase().compareTo(obj2.getTypeName().toUpperCase());
                }
                return 0;
            }
        });
        runInstanceRep.setResults(results);
    }

    /**
     * Creates a result link for a run.
     * 
     * @param runInstanceId id of the run
     * @param result the run result
     * @param runInstanceType run type used for the link title
     * 
     * @return result link
     */
    private static Link createResultLink(int runInstanceId, RunInstanceResultRep result, RunInstanceType runInstanceType) {
        RunResultType resultType = result.getType();

        String resultUrl = RestUtils.getRestPath("/runInstances", runInstanceId, "/results",
                RestUtils.encodePathUrl(result.getResultName()));
        Link resultLink = new Link(HttpMethod.GET.name(), "self", resultUrl);
        resultLink.setType(resultType.getMediaTypeString());
        resultLink.setItemType(resultType.name());
        String title = getResultTypeTitle(result, runInstanceType);
        resultLink.setTitle(title);
        return resultLink;
    }

    /**
     * Returns the result type's title. This method provides additional information to differentiate
     * between results with the same title (e.g. file name).
     * 
     * @param result result
     * @param runInstanceType run type such as runScenarios
     * @return result type title with possible additional information
     */
    private static String getResultTypeTitle(RunInstanceResultRep result, RunInstanceType runInstanceType) {
        RunResultType resultType = result.getType();
        // Only file results and summary tables get special titles; all other types use their
        // localized type string.
        switch (resultType) {
            case otherPdfFile:
            case otherSasTable:
                return getFileTitle(result);

            case summaryTable:
                // The same summaryTable type is titled differently for economic simulation runs.
                // For any other run type, the switch breaks out and the default title below is
                // used.
                if (runInstanceType == RunInstanceType.runScenarios) {
                    return Messages.getDbString(resultType);
                } else if (runInstanceType == RunInstanceType.runEconSimulation) {
                    return Messages.getDbString(RunResultType.econSimSummaryTable);
                }
                break;
        }
        return Messages.getDbString(resultType);
    }

    /**
     * Returns the last "/" segment of the result name, minus a trailing .sas7bdat. For example,
     * "lib/out/loss.sas7bdat" gives "loss", and "report.pdf" stays "report.pdf". A name ending in
     * "/" gives an empty title.
     */
    private static String getFileTitle(RunInstanceResultRep result) {
        String[] fileNameElements = result.getResultName().split("/");
        String name = fileNameElements[fileNameElements.length - 1];
        // Only the .sas7bdat extension is removed; other extensions such as .pdf are kept in the
        // title.
        if (name.endsWith(".sas7bdat")) {
            int extIdx = name.lastIndexOf(".sas7bdat");
            name = name.substring(0, extIdx);
        }
        return name;
    }

    /**
     * Generate the default values for the advanced options of this run instance.
     * The body of the request determines the default values for those items.
     * 
     * @param runInstance The run instance representation that we want to generate default advanced options for.
     * 
     * @return ResponseEntity<Map<String, String>> The map of default values to use.
     */
    @RequestMapping(value = "/advancedOptions/defaultValues", method = RequestMethod.POST, produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<Map<String, String>> generateDefaultExecutionOptions(@RequestBody RunInstanceRep runInstance) {
        // The returned map comes from the service for the posted rep; no run instance is stored by
        // this call.
        Map<String, String> defaultOptions = this.runInstanceService.getDefaultAdvancedOptions(runInstance);
        return new ResponseEntity<Map<String, String>>(defaultOptions, HttpStatus.CREATED);
    }
}

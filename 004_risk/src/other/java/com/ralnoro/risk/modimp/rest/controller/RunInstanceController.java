package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.modimp.domain.ExecutionStatus;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceCubeRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceStatusRep;
import com.ralnoro.risk.modimp.services.ImplementationService;
import com.ralnoro.risk.modimp.services.ResultFileLinkHelper;
import com.ralnoro.risk.modimp.services.RunInstanceFilter;
import com.ralnoro.risk.modimp.util.ImplementationRestUtils;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.risk.modinv.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.services.MimNotFoundException;
import com.ralnoro.risk.modinv.util.RestUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The <code>RunInstanceController</code> exposes the model implementation
 * endpoint for run instances.
 */
@Controller
@RequestMapping("/runInstances")
public class RunInstanceController {

    private static final Log logger = LogFactory.getLog(RunInstanceController.class);

    private static final String RUN_INSTANCES_COLLECTION_NAME = "runInstances";

    private static final String RUN_INSTANCE_STATUSES_COLLECTION_NAME = "runInstanceStatuses";

    private static final String INTERVALS_COLLECTION_NAME = "intervals";

    private static final String CUBEROOTS_COLLECTION_NAME = "cubeRoots";

    /**
     * Advertised as the accepted media types of the run instance collection; the vendor type is
     * listed before plain JSON.
     */
    private static final String RUN_INSTANCES_MEDIA_TYPES = ResourceCollection.accepts(new String[] {
            "application/vnd.sas.modimp.rest.run.instance+json",
            "application/json"});

    private static final String RUN_INSTANCE_STATUSES_MEDIA_TYPES = ResourceCollection.accepts(new String[] {
            "application/vnd.sas.modimp.rest.run.instance.status+json",
            "application/json"});

    private ImplementationService implementationService;

    static {
        // Runs once when this class is loaded, registering the collection entry points with
        // RootController; the links appear at the root only after that load.
        RootController.addLink(HttpMethod.GET, RUN_INSTANCES_COLLECTION_NAME, "/runInstances", "application/vnd.sas.collection");
        RootController.addLink(HttpMethod.GET, RUN_INSTANCE_STATUSES_COLLECTION_NAME, "/runInstances/status", "application/vnd.sas.collection");
        RootController.addLink(HttpMethod.GET, CUBEROOTS_COLLECTION_NAME, "/runInstances/cubeRoots", "application/vnd.sas.collection");
    }

    /**
     * Creates a new run instance controller.
     * 
     * @param implementationService
     *            the implementation service.
     */
    @Autowired
    public RunInstanceController(ImplementationService implementationService) {

        this.implementationService = implementationService;

    }

    /**
     * Retrieves run instances based on optional request parameters.
     * 
     * @param onlyUsers
     *            - return only the run instances added by the requesting user
     * @param instanceName
     *            - search run instances by name (full instance name required,
     *            no partial names)
     * @return a resource collection of {@link RunInstanceRep} representations.
     */
    @RequestMapping(method = {
            RequestMethod.GET,
            RequestMethod.HEAD}, produces = {
            "application/json",
            "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<RunInstanceRep>> getRunInstances(
            @RequestParam(value = "currentUserOnly",
                          defaultValue = "false",
                          required = false) boolean onlyUsers,
            @RequestParam(value = "name",
                          required = false) String instanceName,
            HttpServletRequest request) {

        // Stays zero unless debug logging is on, which is also the only case the timing below is
        // computed and logged.
        Double startTime = 0D;
        if (logger.isDebugEnabled()) {
            startTime = Double.valueOf(System.currentTimeMillis());
        }

        // check whether to filter run instances
        List<RunInstanceRep> runInstances = null;
        // A null name means no name filter; a given name must match the full instance name, per
        // the method contract.
        if (instanceName != null) {
            RunInstanceFilter filter = new RunInstanceFilter(instanceName);
            runInstances = implementationService.getRunInstances(onlyUsers, filter);
        } else {
            runInstances = implementationService.getRunInstances(onlyUsers, new RunInstanceFilter());
        }

        // Offset 0 and limit -1 with the full size as count: the whole list is returned as one
        // page, with no paging applied.
        ResourceCollection<RunInstanceRep> runInstancesCollection = new ResourceCollection<RunInstanceRep>(runInstances,
                0, -1, runInstances.size(), null, RUN_INSTANCES_MEDIA_TYPES, RUN_INSTANCES_COLLECTION_NAME);

        String instancesUrl = ImplementationRestUtils.getRestPath("/runInstances");

        // Check if results Files exist and get file sizes
        List<ResultFileLinkHelper> resultsChecks = new ArrayList<ResultFileLinkHelper>(runInstances.size());
        for (RunInstanceRep runInstance : runInstances) {
            List<Link> links = getRunInstanceLinks(runInstance);
            ResultFileLinkHelper fileHelper = new ResultFileLinkHelper(runInstance, links);
            resultsChecks.add(fileHelper);
        }

        // The returned list replaces the local one; results are matched back to run instances by
        // identity below, so the service is expected to return the same helper objects or ones
        // holding the same RunInstanceRep references.
        resultsChecks = implementationService.checkResultsFilesExist(resultsChecks);

        // add links to result of each run instance
        for (RunInstanceRep runInstance : runInstances) {
            // Linear scan per instance, so this matching is quadratic in the number of run
            // instances.
            for (ResultFileLinkHelper helper : resultsChecks) {
                // Reference comparison, not equals: two distinct reps with equal fields must not
                // share one helper's links. A rep with no matching helper keeps its own links
                // unchanged.
                if (helper.getRunInstanceRep() == runInstance) {
                    runInstance.setLinks(helper.getLinks());
                    runInstance.setResultsFileSizeMap(helper.getFileSizeMap());
                    break;
                }
            }

            // add links to model group mapping
            ModelGroupMappingRep mgMapping = runInstance.getModelGroupMapping();
            if (mgMapping != null) {
                List<Link> links = getModelGroupMappingLinks(mgMapping);
                mgMapping.setLinks(links);
            }

            // Set the progress data
            String progressMessage = implementationService.getRunInstanceProgress(runInstance);
            // Only overwrites progress when the service reports one; a null keeps whatever the rep
            // already holds.
            if (progressMessage != null) {
                runInstance.setExecutionProgress(progressMessage);
            }
        }

        // add link to create
        Link createLink = new Link(HttpMethod.POST.name(), "create", instancesUrl);
        createLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
        runInstancesCollection.getLinks().add(createLink);

        // add link to self
        Link selfLink = new Link(HttpMethod.GET.name(), "self", instancesUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
        selfLink.setTitle(runInstancesCollection.getName());

        runInstancesCollection.getLinks().add(selfLink);

        // Guarded against an empty list, which would otherwise divide by zero in the per-instance
        // figure. Example: 2000 ms for 4 instances logs 2.0 sec total and 0.5 sec per instance.
        if (logger.isDebugEnabled() && runInstances.size() > 0) {
            Double endTime = Double.valueOf(System.currentTimeMillis());
            logger.debug(String.format(
                    "TIMING TIMING: Get run instances total time = %f sec. for %d instances = %f sec. per instance.",
                    (endTime.doubleValue() - startTime.doubleValue()) / 1000, runInstances.size(),
                    (endTime.doubleValue() - startTime.doubleValue()) / 1000 / runInstances.size()));
        }

        return new ResponseEntity<ResourceCollection<RunInstanceRep>>(runInstancesCollection, HttpStatus.OK);
    }

    /**
     * Retrieves a run instance based on a run instance identifier.
     * 
     * @param instanceId
     *            the run instance identifier.
     * @return a resource representation for a <code>RunInstanceRep</code>.
     * @throws MimNotFoundException
     */
    @RequestMapping(value = "/{runInstanceId}", method = {
            RequestMethod.GET,
            RequestMethod.HEAD}, produces = {"application/json"})
    @ResponseBody
    public ResponseEntity<RunInstanceRep> getRunInstanceById(@PathVariable("runInstanceId") int instanceId)
            throws MimNotFoundException {
        // An unknown id surfaces as MimNotFoundException, which the MimException handler below
        // turns into an error response.
        RunInstanceRep runInstance = implementationService.getRunInstance(instanceId);

        // Check if results Files exist and get file sizes
        List<ResultFileLinkHelper> resultsChecks = new ArrayList<ResultFileLinkHelper>(1);
        List<Link> links = getRunInstanceLinks(runInstance);
        ResultFileLinkHelper fileHelper = new ResultFileLinkHelper(runInstance, links);
        resultsChecks.add(fileHelper);

        resultsChecks = implementationService.checkResultsFilesExist(resultsChecks);

        // Reads index 0 because exactly one helper was submitted; the service must return at least
        // one element or this throws.
        runInstance.setLinks(resultsChecks.get(0).getLinks());
        runInstance.setResultsFileSizeMap(resultsChecks.get(0).getFileSizeMap());

        // add links to model group mapping
        ModelGroupMappingRep mgMapping = runInstance.getModelGroupMapping();
        if (mgMapping != null) {
            List<Link> mappingLinks = getModelGroupMappingLinks(mgMapping);
            mgMapping.setLinks(mappingLinks);
        }

        // Set the progress data
        String progressMessage = implementationService.getRunInstanceProgress(runInstance);
        if (progressMessage != null) {
            runInstance.setExecutionProgress(progressMessage);
        }

        return new ResponseEntity<RunInstanceRep>(runInstance, HttpStatus.OK);
    }

    /**
     * Creates a new run instance.
     * 
     * @param runInstance
     *            the run instance representation deserialized from the incoming
     *            request.
     * @return the created run instance.
     * @throws RestException
     *             the exception to throw if an error is detected during
     *             processing.
     */
    @RequestMapping(method = RequestMethod.POST, produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<RunInstanceRep> createRunInstance(@RequestBody RunInstanceRep runInstance)
            throws RestException {
        // Read before the try block, so a null request body fails here rather than being wrapped
        // as a creation error.
        boolean genCodeOnly = runInstance.isGenCodeOnly();
        logger.info("Create run instance [gen code only = " + genCodeOnly + "]");

        try {

            RunInstanceRep createdRunInstance = implementationService.createRunInstance(runInstance);

            // Check if results Files exist and get file sizes
            List<ResultFileLinkHelper> resultsChecks = new ArrayList<ResultFileLinkHelper>(1);
            List<Link> riLinks = getRunInstanceLinks(createdRunInstance);
            ResultFileLinkHelper fileHelper = new ResultFileLinkHelper(createdRunInstance, riLinks);
            resultsChecks.add(fileHelper);

            resultsChecks = implementationService.checkResultsFilesExist(resultsChecks);

            createdRunInstance.setLinks(resultsChecks.get(0).getLinks());
            createdRunInstance.setResultsFileSizeMap(resultsChecks.get(0).getFileSizeMap());

            // add links to model group mapping
            ModelGroupMappingRep mgMapping = createdRunInstance.getModelGroupMapping();
            if (mgMapping != null) {
                List<Link> links = getModelGroupMappingLinks(mgMapping);
                mgMapping.setLinks(links);
            }

            // Weak ETag derived from the created rep's hashCode, so it changes whenever the fields
            // contributing to hashCode change.
            String etag = RestUtils.hashCodeToWeakETag(createdRunInstance.hashCode());
            HttpHeaders headers = RestUtils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);

            // The Location header is built from the new id; this path goes through RestUtils
            // rather than ImplementationRestUtils, unlike the other URLs in this class.
            Link link = new Link(RequestMethod.GET.toString(), "self", RestUtils.getRestPath(
                    "/runInstances",
                    String.valueOf(createdRunInstance.getId())));
            headers.add("Location", link.getHref());
            return new ResponseEntity<RunInstanceRep>(createdRunInstance, headers, HttpStatus.CREATED);
        } catch (MimException e) {
            // Wraps only MimException from creation and link building; the service message is
            // placed into the localized format.
            String message = String.format(Messages.getString("RunInstanceController.Error.RunInstanceCannotBeCreated.fmt"), //$NON-NLS-1$
                    e.getMessage());
            throw RestUtils.createRestException(e, message);
        }
    }

    /**
     * Cancels execution for run instance(s) based on the run instance id(s) in
     * the ExecutionStatus resource.
     * 
     * @param runInstances
     *            - list of run instances we are to check and cancel if not
     *            already completed.
     * @return a resource collection of {@link RunInstanceStatusRep}
     *         representations.
     */
    @RequestMapping(value = "/status", method = RequestMethod.PUT, produces = {
            "application/json",
            "application/vnd.sas.collection+json"})
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<?> cancelRunInstances(@RequestBody List<RunInstanceRep> runInstances) {

        // Every submitted id is collected, whatever its status, so statuses are returned for all
        // of them, not just the canceled ones.
        List<Integer> keys = new ArrayList<Integer>();

        // Cancel all instances which have a cancel status. If canceled or not
        // submitted, silently ignore.
        for (RunInstanceRep runInstanceRep : runInstances) {
            int key = runInstanceRep.getId();
            keys.add(key);

            ExecutionStatus status = runInstanceRep.getExecutionStatus();

            // A cancel is requested only for reps whose status in the body is canceled; other
            // statuses in the request are just reported back.
            if (status == ExecutionStatus.canceled) {
                try {
                    logger.info("Canceling run instance = " + key);
                    // A failure to cancel one instance is dropped so the remaining instances are
                    // still processed and all statuses returned.
                    implementationService.cancelRunInstance(key);
                } catch (MimException e) {
                    // EAT IT
                }
            }
        }

        // regardless above, return the statuses
        List<RunInstanceStatusRep> currentReps = new ArrayList<RunInstanceStatusRep>();
        // The status collection below is labelled with the run instance media types and name, not
        // the status ones used by getRunInstanceStatuses.
        currentReps = implementationService.getRunInstanceStatuses(keys);

        for (RunInstanceStatusRep statusRep : currentReps) {
            List<Link> links = getRunInstanceStatusLinks(statusRep);
            statusRep.setLinks(links);
        }

        // return a collection composed of status representations
        ResourceCollection<RunInstanceStatusRep> runInstancesCollection = new ResourceCollection<RunInstanceStatusRep>(
                currentReps, 0, -1, currentReps.size(), null, RUN_INSTANCES_MEDIA_TYPES,
                RUN_INSTANCES_COLLECTION_NAME);

        return new ResponseEntity<ResourceCollection<RunInstanceStatusRep>>(runInstancesCollection, HttpStatus.OK);

    }

    /**
     * Delete the run instances.
     * 
     * @param runInstanceIds
     *            the list of runInstanceIds
     * @throws MimException
     */
    @RequestMapping(value = "/{runInstanceIds}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteRunInstances(@PathVariable("runInstanceIds") List<Integer> runInstanceIds) throws MimException {
        logger.info("Deleting run instances: " + runInstanceIds);
        // Ids come from a comma separated path segment, converted to Integers by Spring's path
        // variable binding.
        implementationService.deleteRunInstances(runInstanceIds);
    }

    /**
     * Purge run instances cube.
     * 
     * @param runInstanceId
     *            the runInstanceId.
     * @throws MimException
    **/
    @RequestMapping(value = "/cleanCube/{runInstanceId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void cleanRiskCube(@PathVariable("runInstanceId") int runInstanceId) throws MimException {
        logger.info("Deleting the risk cube for run instances " + runInstanceId);
        implementationService.cleanRiskCube(runInstanceId);
    }

    /**
     * Retrieves the status of a run instance based its id.
     * 
     * @param runInstanceIds
     *            - the list of ids representing the run instance
     * @return a resource collection of {@link RunInstanceStatusRep}
     *         representations.
     */
    @RequestMapping(value = "/status/{runInstanceIds}", method = {
            RequestMethod.GET,
            RequestMethod.HEAD}, produces = {"application/json", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<RunInstanceStatusRep>> getRunInstanceStatuses(
            @PathVariable("runInstanceIds") List<Integer> runInstanceIds) {

        List<RunInstanceStatusRep> statusReps = implementationService.getRunInstanceStatuses(runInstanceIds);

        for (RunInstanceStatusRep runInstanceStatus : statusReps) {
            List<Link> links = getRunInstanceStatusLinks(runInstanceStatus);
            runInstanceStatus.setLinks(links);

            // Set the progress data
            String progressMessage = implementationService.getRunInstanceProgress(runInstanceStatus);
            if (progressMessage != null) {
                runInstanceStatus.setExecutionProgress(progressMessage);
            }
        }

        // create the collection from the results
        ResourceCollection<RunInstanceStatusRep> runInstancesCollection = new ResourceCollection<RunInstanceStatusRep>(
                statusReps, 0, -1, statusReps.size(), null, RUN_INSTANCE_STATUSES_MEDIA_TYPES,
                RUN_INSTANCE_STATUSES_COLLECTION_NAME);

        String instancesUrl = ImplementationRestUtils.getRestPath("/runInstances/status");

        // add link to self
        Link selfLink = new Link(HttpMethod.GET.name(), "self", instancesUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.run.instance.status+json");
        selfLink.setTitle(runInstancesCollection.getName());

        runInstancesCollection.getLinks().add(selfLink);

        return new ResponseEntity<ResourceCollection<RunInstanceStatusRep>>(runInstancesCollection, HttpStatus.OK);
    }

    /**
     * Get the names of the intervals.
     * 
     * @return a resource collection of {@link NamedEntityRep} values as json.
     */
    @RequestMapping(value = "/intervals", method = {
            RequestMethod.GET,
            RequestMethod.HEAD}, produces = {"application/json", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<NamedEntityRep>> getIntervals() {

        List<NamedEntityRep> intervalCollection = implementationService.getIntervals();

        // Both list endpoints below advertise plain JSON as their accepted type instead of a
        // vendor media type.
        ResourceCollection<NamedEntityRep> intervalNamesCollection = new ResourceCollection<NamedEntityRep>(
                intervalCollection, 0, -1, intervalCollection.size(), null, "application/json",
                INTERVALS_COLLECTION_NAME);

        return new ResponseEntity<ResourceCollection<NamedEntityRep>>(intervalNamesCollection, HttpStatus.OK);
    }

    /**
     * Get the cube roots run instances.
     * 
     * @return a resource collection of {@link RunInstanceCubeRep} values as
     *         json.
     */
    @RequestMapping(value = "/cubeRoots", method = {
            RequestMethod.GET,
            RequestMethod.HEAD}, produces = {"application/json", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<RunInstanceCubeRep>> getCubeRootRunInstances() {

        List<RunInstanceCubeRep> cubeRootRunInstances = implementationService.getCubeRootRunInstances();

        ResourceCollection<RunInstanceCubeRep> cubeRootRunInstancesCollection = new ResourceCollection<RunInstanceCubeRep>(
                cubeRootRunInstances, 0, -1, cubeRootRunInstances.size(), null, "application/json",
                CUBEROOTS_COLLECTION_NAME);

        return new ResponseEntity<ResourceCollection<RunInstanceCubeRep>>(cubeRootRunInstancesCollection, HttpStatus.OK);
    }

    /**
     * Creates the link collection for a run instance.
     * 
     * @param runInstance
     *            the runInstance for which to create its links.
     * @return the link for the created run instance.
     */
    private static List<Link> getRunInstanceLinks(RunInstanceRep runInstance) {

        Links links = new Links();

        // add link to self
        String runInstanceUrl = RestUtils.getRestPath(
                "/runInstances",
                String.valueOf(runInstance.getId()));
        Link selfLink = new Link(HttpMethod.GET.name(), "self", runInstanceUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
        selfLink.setTitle(runInstance.getName());
        links.add(selfLink);

        // Cancel and delete links are offered only to callers who may modify the instance; others
        // see only the self link.
        if (SecurityUtils.canModify(runInstance)) {
            ExecutionStatus currentStatus = runInstance.getExecutionStatus();

            // Code-generation-only runs never get a cancel link, since there is no execution to
            // stop.
            if (runInstance.isGenCodeOnly() == false) {

                // Cancel applies only while the run is submitted or queued. The link points at the
                // shared status endpoint, where the body must carry a canceled status to take
                // effect.
                if (currentStatus == ExecutionStatus.submitted || currentStatus == ExecutionStatus.queued) {
                    // TODO: should be type =
                    // "application/vnd.sas.modimp.rest.run.instance.status+json",
                    Link cancelLink = new Link(HttpMethod.PUT.name(), "update", "/runInstances/status");
                    cancelLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
                    cancelLink.setTitle(runInstance.getName());
                    links.add(cancelLink);
                }
            }

            // canceled/completed/completedWithErrors rep can be deleted
            if (currentStatus == ExecutionStatus.canceled || currentStatus == ExecutionStatus.completed
                    || currentStatus == ExecutionStatus.completedWithErrors) {
                Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", runInstanceUrl);
                deleteLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
                deleteLink.setTitle(runInstance.getName());
                links.add(deleteLink);
            }
        }

        return links.getLinks();
    }

    /**
     * Creates the link collection for a runInstanceStatus.
     * 
     * @param runInstanceStatus
     *            the runInstanceStatus for which to create its links.
     * @return the link for the created run instance status.
     */
    private static List<Link> getRunInstanceStatusLinks(RunInstanceStatusRep runInstanceStatus) {

        Links links = new Links();

        // add link to self
        String runInstanceUrl = RestUtils.getRestPath(
                "/runInstances/status",
                String.valueOf(runInstanceStatus.getId()));
        Link selfLink = new Link(HttpMethod.GET.name(), "self", runInstanceUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.run.instance.status+json");
        selfLink.setTitle(runInstanceStatus.getName());
        links.add(selfLink);

        if (SecurityUtils.canModify(runInstanceStatus)) {
            ExecutionStatus currentStatus = runInstanceStatus.getExecutionStatus();

            if (runInstanceStatus.isGenCodeOnly() == false) {

                if (currentStatus == ExecutionStatus.submitted || currentStatus == ExecutionStatus.queued) {
                    // TODO: should be type =
                    // "application/vnd.sas.modimp.rest.run.instance.status+json",
                    Link cancelLink = new Link(HttpMethod.PUT.name(), "update", "/runInstances/status");
                    cancelLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
                    cancelLink.setTitle(runInstanceStatus.getName());
                    links.add(cancelLink);
                }
            }

            // canceled/completed/completedWithErrors rep can be deleted
            if (currentStatus == ExecutionStatus.canceled || currentStatus == ExecutionStatus.completed
                    || currentStatus == ExecutionStatus.completedWithErrors) {
                Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", runInstanceUrl);
                deleteLink.setType("application/vnd.sas.modimp.rest.run.instance+json");
                deleteLink.setTitle(runInstanceStatus.getName());
                links.add(deleteLink);
            }
        }

        return links.getLinks();
    }

    /**
     * Creates the link collection for a model group mapping.
     * 
     * @param modelGroupMapping
     *            the model group for which to create its links.
     * @return the link for the model group.
     */
    private List<Link> getModelGroupMappingLinks(ModelGroupMappingRep modelGroupMapping) {
        Links links = new Links();

        // add link to self
        String modelGroupUrl = ImplementationRestUtils.getRestPath(
                "/modelGroupMappings", modelGroupMapping.getId());
        Link selfLink = new Link(HttpMethod.GET.name(), "self", modelGroupUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.model.group.mapping+json");
        selfLink.setTitle(modelGroupMapping.getName());
        links.add(selfLink);

        // Update and delete are offered together; without modify permission only the self link is
        // returned.
        if (SecurityUtils.canModify(modelGroupMapping)) {
            Link updateLink = new Link(HttpMethod.PUT.name(), "update", modelGroupUrl);
            updateLink.setType("application/vnd.sas.modimp.rest.model.group.mapping+json");
            updateLink.setTitle(modelGroupMapping.getName());
            links.add(updateLink);

            Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", modelGroupUrl);
            deleteLink.setType("application/vnd.sas.modimp.rest.model.group.mapping+json");
            deleteLink.setTitle(modelGroupMapping.getName());
            links.add(deleteLink);
        }

        return links.getLinks();
    }

    /**
     * Catches {@link MimException} exceptions and returns a corresponding
     * response entity with a JSON representation of the same exception.
     * 
     * @param e
     *            the exception to convert to a captured response entity.
     * @param request
     *            the incoming request whose error was being processes.
     * @return a response entity bearing a response status (implied in the
     *         <code>Error</code> instance) and a JSON representation of the
     *         incoming exception.
     */
    @ExceptionHandler(MimException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleMimPermissionException(MimException e,
            HttpServletRequest request) {
        logger.error("Caught mim exception", e);
        // Every MimException from this controller's handlers ends here, including not-found from
        // getRunInstanceById.
        return RestUtils.createErrorResponseEntity(e, request);
    }

    /**
     * Catches {@link RestException} exceptions and returns a corresponding
     * response entity with a JSON representation of the same exception.
     * 
     * @param re
     *            the exception to convert to a captured response entity.
     * @param request
     *            the incoming request whose error was being processes.
     * @return a response entity bearing a response status (implied in the
     *         <code>Error</code> instance) and a JSON representation of the
     *         incoming exception.
     */
    @ExceptionHandler(RestException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRestException(RestException re,
            HttpServletRequest request) {
        logger.error("Caught rest exception", re);
        // Uses the Error already carried by the RestException, so the status and message set in
        // createRunInstance are kept.
        return RestUtils.createErrorResponseEntity(re.getError(), request);
    }
}

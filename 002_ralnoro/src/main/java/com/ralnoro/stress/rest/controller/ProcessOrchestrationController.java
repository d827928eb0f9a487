/*
 * Exposes process orchestration as REST endpoints under /tasks: process definitions, running
 * processes, their tasks, task comments, logs and user groups. Each handler first records the
 * request's base URL through the inherited setBaseUrlInSession. Every route keyed by a process key
 * then runs validateExists against the config service before delegating to the orchestration
 * service. List results are wrapped in a ResourceCollection with one of two media-type strings,
 * while single objects go back in a ResponseEntity. Selected exceptions become localized Error
 * bodies thrown as RestException: 403 for comment deletion and upload failures, 404 for unknown
 * definition keys.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.process.bean.Process;
import com.ralnoro.stress.process.bean.ProcessDefinition;
import com.ralnoro.stress.process.bean.ProcessLogEntry;
import com.ralnoro.stress.process.bean.ProcessNodeComment;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.process.bean.ProcessTaskStatus;
import com.ralnoro.stress.process.bean.UserGroupRep;
import com.ralnoro.stress.rest.reps.DataPointChangeSummary;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IProcessOrchestrationService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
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
 * This controller is responsible for handling the REST API requests for tasks which are part of process orchestration.
 */
@Controller
@RequestMapping(value = "/tasks")
public class ProcessOrchestrationController extends BaseController
{

    /**
     * Shared by every handler. The catch blocks pass each exception as both message and throwable,
     * so its stack trace is logged with it.
     */
    private static final Log log = LogFactory.getLog(ProcessOrchestrationController.class);
    /**
     * Built once when the class loads from the task media type and plain UTF-8 JSON. It is
     * attached to the user group, comment, definition and task collections.
     */
    private static final String TASKS_MEDIA_TYPES = ResourceCollection.accepts(new String[] {
            "application/vnd.sas.stress.rest.process.task+json", "application/json;charset=utf-8" });
    /**
     * Counterpart of TASKS_MEDIA_TYPES, used only for the process list and the process log
     * collections.
     */
    private static final String PROCESSES_MEDIA_TYPES = ResourceCollection.accepts(new String[] {
            "application/vnd.sas.stress.rest.process+json", "application/json;charset=utf-8" });

    /**
     * Both services are set only by the injecting constructor and never reassigned. taskService
     * does each endpoint's work, while configService is used only for the process existence
     * checks.
     */
    private IProcessOrchestrationService taskService;
    private IConfigService configService;

    /**
     * Leaves both services null, so a handler called on an instance made this way fails at its
     * first service call.
     */
    public ProcessOrchestrationController()
    {
    }

    /**
     * Spring supplies both services here when it creates the controller; this is the constructor
     * that makes the handlers usable.
     */
    @Autowired
    public ProcessOrchestrationController(IProcessOrchestrationService taskService, IConfigService configService)
    {
        this.taskService = taskService;
        this.configService = configService;
    }

    /**
     * Answers GET and HEAD with no path key, so no existence check runs. It declares a single
     * produced type, unlike most routes here.
     */
    @RequestMapping(value = "/userGroups", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "application/json;charset=utf-8")
    public ResponseEntity<ResourceCollection<UserGroupRep>> listUserGroupMembers(HttpServletRequest request)
            throws Exception
    {
        setBaseUrlInSession(request);

        List<UserGroupRep> groups = taskService.listUserGroups();
        // The whole list is wrapped with its size cast to long and the items named "entities". The
        // service must return a non-null list, because its size is read here.
        ResourceCollection<UserGroupRep> rc = new ResourceCollection<UserGroupRep>(groups, 0L, null,
                (long) groups.size(), null, TASKS_MEDIA_TYPES, "entities");
        return new ResponseEntity<ResourceCollection<UserGroupRep>>(rc, HttpStatus.OK);
    }

    /**
     * The {nodeId:.+} pattern matches the rest of the segment, dots included. An id such as "a.b"
     * therefore reaches the handler whole instead of losing ".b" to Spring's suffix matching;
     * every node id route here uses it.
     */
    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId:.+}/comments", method = {RequestMethod.GET,
            RequestMethod.HEAD}, produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ProcessNodeComment>> listComments(
            @PathVariable("processKey") int processKey, @PathVariable("nodeId") String processNodeId,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        // Runs before the service call, so comments are fetched only after the process key has
        // been checked. The message key names the text used for an unknown process.
        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        List<ProcessNodeComment> comments = taskService.listComments(processKey, processNodeId);
        // A node with no comments yields an empty list wrapped as a collection of size 0, not an
        // error.
        ResourceCollection<ProcessNodeComment> pc = new ResourceCollection<ProcessNodeComment>(comments, 0L, null,
                (long) comments.size(), null, TASKS_MEDIA_TYPES, "comments");

        return new ResponseEntity<ResourceCollection<ProcessNodeComment>>(pc, HttpStatus.OK);
    }

    /**
     * Same path as the listing, but POST; only the comment text is taken from the body.
     */
    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId:.+}/comments", method = RequestMethod.POST, 
            produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ProcessNodeComment> addComment(@PathVariable("processKey") int processKey,
            @PathVariable("nodeId") String nodeId, @RequestBody ProcessNodeComment inComment,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        // A new comment is built instead of saving the body. The process key and node id therefore
        // always come from the URL, and every other field in the body is dropped.
        ProcessNodeComment nodeComment = new ProcessNodeComment();
        nodeComment.setComment(inComment.getComment());
        nodeComment.setProcessKey(processKey);
        nodeComment.setNodeId(nodeId);

        // The client receives the object the service returns, not the locally built one, so fields
        // the service fills in are included.
        nodeComment = taskService.createComment(nodeComment);

        return new ResponseEntity<ProcessNodeComment>(nodeComment, HttpStatus.OK);
    }

    /**
     * PUT on the collection path; the comment to change is identified through the body rather than
     * a path segment.
     */
    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId:.+}/comments", method = RequestMethod.PUT, 
            produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ProcessNodeComment> updateComment(@PathVariable("processKey") int processKey,
            @PathVariable("nodeId") String nodeId, @RequestBody ProcessNodeComment comment, HttpServletRequest request)
            throws Exception
    {
        setBaseUrlInSession(request);

        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        // The logged key is read from the request body, not from the URL.
        log.info("updateComment commentKey=" + comment.getCommentKey());

        // Unlike addComment, the body is forwarded as received. The path process key serves only
        // the existence check, and the node id serves only routing.
        comment = taskService.updateComment(comment);

        return new ResponseEntity<ProcessNodeComment>(comment, HttpStatus.OK);
    }

    /**
     * The comment key is an extra final path segment, and a successful call returns no body.
     */
    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId:.+}/comments/{commentKey}", method = RequestMethod.DELETE, 
            produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteComment(@PathVariable("processKey") int processKey, @PathVariable("nodeId") String nodeId,
            @PathVariable("commentKey") int commentKey, HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);
        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        log.info("deleteComment commentKey=" + commentKey);

        // Only the two exception types below are translated. Any other failure from the service
        // propagates unchanged.
        try
        {
            taskService.deleteComment(commentKey);
        }
        catch (StressException ve)
        {
            // catch the exception, log it, and re-throw with 403 status

            log.error(ve, ve);

            // return 403
            Locale locale = getLocale();
            // Example: if the service rejects deleting comment 12, the Error carries status 403,
            // the exception's message id and its message in the caller's locale, and a remediation
            // text formatted with 12.
            Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null,
                    I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale,
                            commentKey), null);
            // Throwing RestException hands the prepared Error to the REST layer, since a void
            // handler has no other way to return a body.
            throw new RestException(error);
        }
        catch (SecurityException se)
        {
            log.error(se, se);

            // return 403
            Locale locale = getLocale();
            // A SecurityException has no message id, so 0 is used. Both texts come from the
            // message bundle, and the first is formatted with the comment key.
            Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText(
                    "services.attachment.delete.id.not.exist.fmt.txt", locale, commentKey), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
            throw new RestException(error);
        }

    }

    /**
     * Get a list of all process definitions.
     */
    @RequestMapping(value = "/definitions", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ProcessDefinition>> getAllProcessDefinitions(HttpServletRequest request)
            throws Exception
    {
        // Definitions are not scoped by a process, so no existence check runs. The whole list is
        // returned under the name "definitions".
        setBaseUrlInSession(request);

        List<ProcessDefinition> defns = taskService.listProcessDefinitions();
        ResourceCollection<ProcessDefinition> pc = new ResourceCollection<ProcessDefinition>(defns, 0L, null,
                (long) defns.size(), null, TASKS_MEDIA_TYPES, "definitions");

        return new ResponseEntity<ResourceCollection<ProcessDefinition>>(pc, HttpStatus.OK);
    }

    /**
     * Expects a multipart request with a part named "file". Both the original file name and the
     * content stream are handed to the service.
     */
    @RequestMapping(value = "/definitions", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ProcessDefinition> uploadProcessDefinition(@RequestParam("file") MultipartFile file,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);
        // Resolved before the try, so both catch blocks can build localized texts with it.
        Locale locale = getLocale();

        try
        {
            // getInputStream can itself throw IOException, which reaches the second catch the same
            // way a read failure inside the import does.
            ProcessDefinition processDefn = taskService.importProcessDefinition(file.getOriginalFilename(),
                    file.getInputStream());
            return new ResponseEntity<ProcessDefinition>(processDefn, HttpStatus.OK);
        }
        catch (StressValidationException ve)
        {
            log.error(ve, ve);

            // return 403
            Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale),
                    ve.getValidationErrors(locale),
                    I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
            // A validation failure becomes 403 with the exception's message id, its message, and
            // the validation errors it reports in the caller's locale, followed by the bad-file
            // remediation text.
            throw new RestException(error);
        }
        catch (IOException ioe)
        {

            // An unreadable upload has no message id, so 0 and a generic corrupt-file text are
            // used, with the same remediation text as a validation failure.
            log.error(ioe, ioe);

            // return 403
            Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText(
                    "rest.corrupt.file.post.generic.problem.txt", locale), null, I18NResolver.getText(
                    "rest.bad.file.post.remediation.txt", locale), null);
            throw new RestException(error);
        }
    }
    
    /**
     * Only DELETE is mapped here; GET and HEAD for the same path are mapped below.
     */
    @RequestMapping(value = "/definitions/{processDefnKey}", method = { RequestMethod.DELETE },
            produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public void deleteProcessDefinition(@PathVariable("processDefnKey") int processDefnKey, 
            HttpServletRequest request) throws Exception
    {
        // Neither an existence check nor exception translation happens here. Whatever the service
        // throws for this key propagates as is.
        setBaseUrlInSession(request);
        
        taskService.deleteProcessDefinition(processDefnKey);
    }

    /**
     * Shares its path with the DELETE mapping above; this method serves reads only.
     */
    @RequestMapping(value = "/definitions/{processDefnKey}", method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ProcessDefinition> getProcessDefinition(@PathVariable("processDefnKey") int processDefnKey,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        ProcessDefinition processDefn;
        try
        {
            // Spring raises EmptyResultDataAccessException when a lookup that expects a row finds
            // none. That is how an unknown definition key is detected here, instead of through
            // validateExists.
            processDefn = taskService.getProcessDefinitionTopLevelOnly(processDefnKey);
        }
        catch (EmptyResultDataAccessException e)
        {

            // processDefnKey is invalid

            log.error(e, e);
            Locale locale = getLocale();
            // Example: key 42 with no row gives status 404 and a not-found text formatted with 42
            // and the ProcessDefinition type name, plus the generic remediation for a missing key.
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText(
                    "services.general.object.not.found.fmt.txt", locale, processDefnKey,
                    ObjectType.ProcessDefinition.toString()), null, I18NResolver.getText(
                    "rest.remediation.generic.read.key.not.exist.txt", locale), null);

            // return 404
            throw new RestException(err);
        }

        return new ResponseEntity<ProcessDefinition>(processDefn, HttpStatus.OK);
    }

    @RequestMapping(value = "/definitions/{processDefnKey}/tasks/{nodeId:.+}/subprocess", method = {
            RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ProcessDefinition> getProcessDefinitionSubprocess(
            @PathVariable("processDefnKey") int processDefnKey, @PathVariable("nodeId") String processNodeId,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        ProcessDefinition processDefn;
        try
        {
            // The node id is passed with the definition key. An empty result gives the same 404 as
            // getProcessDefinition, and its message names only the definition key, not the node
            // id.
            processDefn = taskService.getProcessDefinitionSubprocess(processDefnKey, processNodeId);
        }
        catch (EmptyResultDataAccessException e)
        {

            // processDefnKey is invalid

            log.error(e, e);
            Locale locale = getLocale();
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText(
                    "services.general.object.not.found.fmt.txt", locale, processDefnKey,
                    ObjectType.ProcessDefinition.toString()), null, I18NResolver.getText(
                    "rest.remediation.generic.read.key.not.exist.txt", locale), null);

            // return 404
            throw new RestException(err);
        }

        return new ResponseEntity<ProcessDefinition>(processDefn, HttpStatus.OK);
    }

    @RequestMapping(value = "/definitions/{processDefnKey}/processes", method = {RequestMethod.GET,
            RequestMethod.HEAD }, produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<Process>> getProcesses(@PathVariable("processDefnKey") int processDefnKey,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        // The definition key is not checked here, so the result for an unknown key depends
        // entirely on what the service returns.
        List<Process> processes = taskService.getProcessesForProcessDefn(processDefnKey);
        ResourceCollection<Process> pc = new ResourceCollection<Process>(processes, 0L, null, (long) processes.size(), null,
                PROCESSES_MEDIA_TYPES, "processes");

        return new ResponseEntity<ResourceCollection<Process>>(pc, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}", method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<Process> getProcess(@PathVariable("processKey") int processKey, HttpServletRequest request)
            throws Exception
    {
        setBaseUrlInSession(request);

        // The process key is checked before the service is asked for the process.
        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        Process process = taskService.getProcessTopLevelOnly(processKey);
        return new ResponseEntity<Process>(process, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId:.+}/subprocess", method = { RequestMethod.GET,
            RequestMethod.HEAD }, produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<Process> getSubprocess(@PathVariable("processKey") int processKey,
            @PathVariable("nodeId") String processNodeId, HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        // Mirrors the definition subprocess route, but for a process. Here an unknown process key
        // is caught by validateExists instead of an EmptyResultDataAccessException handler.
        Process process = taskService.getSubprocess(processKey, processNodeId);
        return new ResponseEntity<Process>(process, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}/log", method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ProcessLogEntry>> getProcessLog(
            @PathVariable("processKey") int processKey, HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        List<ProcessLogEntry> entries = taskService.getProcessLog(processKey);
        // Log entries are grouped under "entries" and tagged with the process media types, not the
        // task ones.
        ResourceCollection<ProcessLogEntry> pc = new ResourceCollection<ProcessLogEntry>(entries, 0L, null,
                (long) entries.size(), null, PROCESSES_MEDIA_TYPES, "entries");

        return new ResponseEntity<ResourceCollection<ProcessLogEntry>>(pc, HttpStatus.OK);
    }

    /**
     * Three per-process task routes differ only in path and service call.
     * /tasks/processes/7/allmytasks calls getAllTasksForUser(7), /tasks/processes/7/tasks calls
     * getActiveTasksForUser(7), and /tasks/processes/7/alltasks calls getAllTasks(7).
     */
    @RequestMapping(value = "/processes/{processKey}/allmytasks", method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ProcessTask>> getAllTasksForUser(
            @PathVariable("processKey") int processKey, HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        List<ProcessTask> tasks = taskService.getAllTasksForUser(processKey);
        ResourceCollection<ProcessTask> pc = new ResourceCollection<ProcessTask>(tasks, 0L, null, (long) tasks.size(), null,
                TASKS_MEDIA_TYPES, "tasks");

        return new ResponseEntity<ResourceCollection<ProcessTask>>(pc, HttpStatus.OK);
    }

    /**
     * GET or HEAD on the task collection path returns the active tasks. A PUT to a single node
     * under this path is handled by updateTaskStatus instead.
     */
    @RequestMapping(value = "/processes/{processKey}/tasks", method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ProcessTask>> getActiveTasksForUser(
            @PathVariable("processKey") int processKey, HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        List<ProcessTask> tasks = taskService.getActiveTasksForUser(processKey);
        ResourceCollection<ProcessTask> pc = new ResourceCollection<ProcessTask>(tasks, 0L, null, (long) tasks.size(), null,
                TASKS_MEDIA_TYPES, "tasks");

        return new ResponseEntity<ResourceCollection<ProcessTask>>(pc, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}/alltasks", method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ProcessTask>> getAllTasks(@PathVariable("processKey") int processKey,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        // The collection is named "tasks" and tagged like the other task lists, so clients read it
        // in the same shape.
        List<ProcessTask> tasks = taskService.getAllTasks(processKey);
        ResourceCollection<ProcessTask> pc = new ResourceCollection<ProcessTask>(tasks, 0L, null, (long) tasks.size(), null,
                TASKS_MEDIA_TYPES, "tasks");

        return new ResponseEntity<ResourceCollection<ProcessTask>>(pc, HttpStatus.OK);
    }

    /**
     * Overload of getAllTasks with no process key, mapped to /tasks/allmytasks. It calls the
     * argument-less getAllTasksForUser, so no existence check applies.
     */
    @RequestMapping(value = "/allmytasks", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
            "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ProcessTask>> getAllTasks(HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        List<ProcessTask> tasks = taskService.getAllTasksForUser();
        ResourceCollection<ProcessTask> pc = new ResourceCollection<ProcessTask>(tasks, 0L, null, (long) tasks.size(), null,
                TASKS_MEDIA_TYPES, "tasks");

        return new ResponseEntity<ResourceCollection<ProcessTask>>(pc, HttpStatus.OK);
    }

    /**
     * Only GET is mapped here, not HEAD. The summary for the node comes straight from the service
     * after the process check.
     */
    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId:.+}/changeSummary", method = RequestMethod.GET,
            produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<DataPointChangeSummary> getTaskDataPointValueChangeSummary(
            @PathVariable("processKey") int processKey, @PathVariable("nodeId") String nodeId,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        DataPointChangeSummary changeSummary = taskService.getDataPointChangeSummaryForTask(processKey, nodeId);

        return new ResponseEntity<DataPointChangeSummary>(changeSummary, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId:.+}", method = RequestMethod.PUT,
            produces = "application/json;charset=utf-8")
    @ResponseBody
    public ProcessTaskStatus updateTaskStatus(@PathVariable("processKey") int processKey,
            @PathVariable("nodeId") String nodeId, @RequestBody ProcessTaskStatus status, HttpServletRequest request)
            throws Exception
    {
        setBaseUrlInSession(request);

        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        // The status body is sent to the service together with the path's process key and node id.
        taskService.updateTask(processKey, nodeId, status);

        // The response is the request body object itself. It reflects any change updateTask makes
        // to that object, but nothing else the service computes.
        return status;
    }

    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId:.+}/run", method = RequestMethod.POST,
            produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ProcessTask> runTask(@PathVariable("processKey") int processKey,
            @PathVariable("nodeId") String nodeId, @RequestBody Script script, HttpServletRequest request)
            throws Exception
    {
        setBaseUrlInSession(request);

        validateExists(configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt");

        // The script body is passed to the service unchanged, and the task the service returns is
        // sent back with status 200.
        ProcessTask task = taskService.runTask(processKey, nodeId, script);

        return new ResponseEntity<ProcessTask>(task, HttpStatus.OK);
    }
}

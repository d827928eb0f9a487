/*
 * Serves HTTP endpoints under /tasks for process definitions, running processes, their logs and
 * tasks, task data point change summaries, and task comments. Each handler passes path and body
 * values to the injected IProcessOrchestrationService, and the change-summary handler first checks
 * existence through IConfigService. List results are wrapped in a ResourceCollection with the list
 * size as its count and one of two accept strings. Some handlers catch service exceptions and
 * rethrow them as a RestException carrying an Error with a 403 or 404 status, localized through
 * getLocale and I18NResolver where the request locale is used.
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

@Controller
@RequestMapping("/tasks")
public class ProcessOrchestrationController extends BaseController {
    /**
     * Shared by all handlers; caught exceptions are logged at error level with their stack trace,
     * and comment updates and deletes are traced at info level with the comment key.
     */
    private static final Log log = LogFactory.getLog( ProcessOrchestrationController.class );
    /**
     * Accept string for task-side collections: user groups, comments, process definitions and
     * every task list are built with it.
     */
    private static final String TASKS_MEDIA_TYPES = ResourceCollection.accepts( 
            "application/vnd.sas.stress.rest.process.task+json","application/json;charset=utf-8");

    /**
     * Accept string for process-side collections: it is used for the process list of a definition
     * and for process log entries.
     */
    private static final String PROCESSES_MEDIA_TYPES = ResourceCollection.accepts( 
            "application/vnd.sas.stress.rest.process+json","application/json;charset=utf-8");

    /**
     * Both service fields are set only by the autowired constructor; every handler dereferences
     * one of them without a null check.
     */
    private IProcessOrchestrationService taskService;
    private IConfigService               configService;

    /**
     * Leaves both services null, so an instance built this way cannot serve any request until the
     * fields are set some other way.
     */
    public ProcessOrchestrationController() {}

    /**
     * Spring injects both services here when it creates the controller bean.
     */
    @Autowired
    public ProcessOrchestrationController( IProcessOrchestrationService taskService, IConfigService configService ) {
        this.taskService = taskService;
        this.configService = configService;
    }
    
    @RequestMapping(value = "/userGroups",  method = {RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8"})
    public ResponseEntity<ResourceCollection<UserGroupRep>> listUserGroupMembers() throws Exception {
        // An empty list from the service still gives a 200 response, with 0 passed as the count.
        List<UserGroupRep> groups = taskService.listUserGroups();
        // Passes 0 and groups.size() to the collection, so three groups are reported with a count
        // of 3; "entities" names the item list.
        ResourceCollection<UserGroupRep> rc = new ResourceCollection<UserGroupRep>( groups, 0, null, 
                groups.size(), null, TASKS_MEDIA_TYPES, "entities");
        return new ResponseEntity<ResourceCollection<UserGroupRep>>( rc,HttpStatus.OK );
    }    
    
    
    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId}/comments", method = { RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8","application/vnd.sas.collection+json"})
    public @ResponseBody ResponseEntity<ResourceCollection<ProcessNodeComment>> listComments(@PathVariable("processKey") int processKey,@PathVariable("nodeId") String processNodeId) throws Exception {
        // Comments are looked up by the numeric process key together with the string node id taken
        // from the path.
        List<ProcessNodeComment> comments = taskService.listComments( processKey, processNodeId);
        // Same collection shape as the other lists, with the items named "comments".
        ResourceCollection<ProcessNodeComment> pc = new ResourceCollection<ProcessNodeComment>( comments, 0, null,comments.size(), null, TASKS_MEDIA_TYPES, "comments");
        return new ResponseEntity<ResourceCollection<ProcessNodeComment>>( pc, HttpStatus.OK );
    }    

    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId}/comments", method={RequestMethod.POST}, produces = {"application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.CREATED)
    public @ResponseBody ResponseEntity<ProcessNodeComment> addComment(@PathVariable("processKey") int processKey, @PathVariable("nodeId") String nodeId,@RequestBody ProcessNodeComment inComment) throws Exception {
        // Builds a fresh comment rather than saving the request body, so only the comment text is
        // taken from the body. The process key and node id always come from the path, even if the
        // body carries other values.
        ProcessNodeComment nodeComment = new ProcessNodeComment();
        nodeComment.setComment(inComment.getComment());
        nodeComment.setProcessKey(processKey);
        nodeComment.setNodeId(nodeId);
        try {
            // The service's returned comment replaces the local one, so the response carries
            // whatever the service filled in.
            nodeComment = taskService.createComment( nodeComment );
        } catch( StressException ve ) {
            // The locale is resolved only on failure, because it is needed just to render the
            // exception's message and remediation.
            Locale locale = getLocale();
            log.error( ve, ve );
            // Every StressException from creation becomes a 403 Error that reuses the exception's
            // own message id, localized message and remediation; the two null slots are left
            // empty.
            Error error = new Error( HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage( locale ), null, ve.getRemediation( locale ), null );
            throw new RestException( error );
        }
        return new ResponseEntity<ProcessNodeComment>( nodeComment, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId}/comments", method={RequestMethod.PUT}, produces = {"application/json;charset=utf-8"})
    public @ResponseBody ResponseEntity<ProcessNodeComment> updateComment(@PathVariable("processKey") int processKey,@PathVariable("nodeId") String nodeId,@RequestBody ProcessNodeComment comment) {
        // The comment key to update comes from the request body, not from the path.
        log.info( "updateComment commentKey="+comment.getCommentKey() );
        // Exceptions from the service are not caught here, so they propagate out of the handler
        // unchanged.
        comment = taskService.updateComment( comment );
        return new ResponseEntity<ProcessNodeComment>( comment, HttpStatus.OK);
    }
    
    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId}/comments/{commentKey}", method={RequestMethod.DELETE}, produces = {"application/json;charset=utf-8"} )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public @ResponseBody void deleteComment(@PathVariable("processKey") int processKey, @PathVariable("nodeId") String nodeId, @PathVariable("commentKey") int commentKey) throws Exception {
        log.info( "deleteComment commentKey=" + commentKey);
        // The locale is resolved before the try so that both catch blocks can localize their
        // texts.
        Locale locale = getLocale();
        try {
            // Deletion is by comment key alone; the process key and node id from the path are not
            // passed to the service.
            taskService.deleteComment( commentKey);
        } catch( StressException ve ) {
            log.error( ve, ve );
            // A StressException keeps the exception's message id and localized message, but its
            // remediation is a resource text formatted with the comment key, for example 42.
            Error error = new Error( HttpStatus.FORBIDDEN.value(),ve.getMessageId(), ve.getMessage( locale ), null, 
                    I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale , commentKey), null );
            throw new RestException( error );
        } catch( SecurityException se ) {
            log.error( se, se );
            // A SecurityException has no message id, so 0 is used, and both the message and the
            // remediation come from resource keys formatted with the comment key.
            Error error = new Error( HttpStatus.FORBIDDEN.value(),0,  I18NResolver.getText("services.project.delete.id.not.exist.fmt.txt", locale , commentKey),
                    null,I18NResolver.getText("services.comment.create.not.active.fmt.txt", locale , commentKey), null );
            throw new RestException( error );
        }
    }    
    
    @RequestMapping(value = "/definitions", method={RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8","application/vnd.sas.collection+json"})
    public @ResponseBody ResponseEntity<ResourceCollection<ProcessDefinition>> getAllProcessDefinitions() throws Exception {
        // Definitions are listed in full and wrapped with the task-side accept string, with the
        // items named "definitions".
        List<ProcessDefinition> defns = taskService.listProcessDefinitions();
        ResourceCollection<ProcessDefinition> pc = new ResourceCollection<ProcessDefinition>( defns, 0, null, defns.size(), null, TASKS_MEDIA_TYPES, "definitions");
        return new ResponseEntity<ResourceCollection<ProcessDefinition>>( pc, HttpStatus.OK );
    }

    /**
     * Expects a multipart part named "file"; its original file name and its input stream are
     * handed to the import together.
     */
    @RequestMapping( value = "/definitions", method = RequestMethod.POST, produces = {"application/json;charset=utf-8"})
    public @ResponseBody ResponseEntity<ProcessDefinition> uploadProcessDefinition( @RequestParam("file") MultipartFile file ) throws Exception {
        Locale locale = getLocale();
        try {
            // The created definition is returned with 200 only when the import finishes without
            // throwing.
            ProcessDefinition processDefn = taskService.importProcessDefinition(file.getOriginalFilename(), file.getInputStream() );
            return new ResponseEntity<ProcessDefinition>( processDefn, HttpStatus.OK );
        } catch( StressValidationException ve ) {
            log.error( ve, ve );
            // A validation failure is the one case here that fills the Error's list slot, with the
            // validation errors localized to the request locale.
            Error error = new Error( HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage( locale ), 
                    ve.getValidationErrors( locale ), I18NResolver.getText( "rest.bad.file.post.remediation.txt", locale ), null );
            throw new RestException( error );
        } catch( IOException ioe ) {
            log.error( ioe, ioe );
            // An IOException, including one raised by getInputStream, gets a generic localized
            // corrupt-file message with message id 0 and the same remediation text as a validation
            // failure.
            Error error = new Error( HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText( "rest.corrupt.file.post.generic.problem.txt", locale ), 
                    null, I18NResolver.getText( "rest.bad.file.post.remediation.txt", locale ), null );
            throw new RestException( error );
       }
    }
    
    /**
     * Only DELETE is mapped here; HEAD for this path is served by the GET mapping below.
     */
    @RequestMapping(value = "/definitions/{processDefnKey}", method={RequestMethod.DELETE}, produces = {"application/json;charset=utf-8","application/vnd.sas.collection+json"})
    public @ResponseBody void deleteProcessDefinition( @PathVariable("processDefnKey") int processDefnKey) throws Exception {
        // No exception is caught, so a failure from the service propagates, and a successful
        // delete returns no body.
        taskService.deleteProcessDefinition( processDefnKey );
    }
    
    @RequestMapping(value = "/definitions/{processDefnKey}", method={RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8","application/vnd.sas.collection+json"})
    public @ResponseBody ResponseEntity<ProcessDefinition> getProcessDefinition( @PathVariable("processDefnKey") int processDefnKey) throws Exception {
        ProcessDefinition processDefn;
        try {
            // Spring's EmptyResultDataAccessException means no row matched the key, and it is
            // turned into a 404.
            processDefn = taskService.getProcessDefinition( processDefnKey );
        } catch( EmptyResultDataAccessException e ) {
            // These texts are fixed English strings rather than I18NResolver lookups, so they are
            // not localized.
            Error err = new Error( HttpStatus.NOT_FOUND.value(), 0, "Process definition key does not exist, invalid process definition key specified.", null, "Try again with a valid process definition key", null );
            throw new RestException( err );
        }
        return new ResponseEntity<ProcessDefinition>( processDefn, HttpStatus.OK );
    }
    
    @RequestMapping(value = "/definitions/{processDefnKey}/processes", method={RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8","application/vnd.sas.collection+json"})
    public @ResponseBody ResponseEntity<ResourceCollection<Process>> getProcesses( @PathVariable("processDefnKey") int processDefnKey, HttpServletRequest request ) throws Exception {
        // Calls the inherited setBaseUrlInSession with the request before querying; the process
        // and task list handlers below do the same.
        setBaseUrlInSession( request );
        List<Process> processes = taskService.getProcessesForProcessDefn( processDefnKey );
        // Processes use the process-side accept string; an unknown definition key is not mapped to
        // 404 here.
        ResourceCollection<Process> pc = new ResourceCollection<Process>( processes, 0, null, processes.size(), null, PROCESSES_MEDIA_TYPES , "processes");
        return new ResponseEntity<ResourceCollection<Process>>( pc, HttpStatus.OK );
    }
    
    @RequestMapping(value = "/processes/{processKey}", method={RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8","application/vnd.sas.collection+json"})
    public @ResponseBody ResponseEntity<Process> getProcess( @PathVariable("processKey") int processKey, HttpServletRequest request ) throws Exception {
        setBaseUrlInSession( request );
        try {
            // The return sits inside the try, so only the lookup can lead to the 404 below.
            Process process = taskService.getProcess( processKey );
            return new ResponseEntity<Process>( process, HttpStatus.OK );
        } catch( EmptyResultDataAccessException e ) {
            Error err = new Error( HttpStatus.NOT_FOUND.value(), 0, "Invalid process key specified.", null,  "Try again with a valid process process key", null );
            throw new RestException( err );
        }
    }
    
    @RequestMapping(value = "/processes/{processKey}/log", method={RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8","application/vnd.sas.collection+json"})
    public @ResponseBody ResponseEntity<ResourceCollection<ProcessLogEntry>> getProcessLog( @PathVariable("processKey") int processKey) throws Exception {
        try {
            // Catching EmptyResultDataAccessException lets a missing process give 404, while an
            // existing process with no entries gives an empty collection.
            List<ProcessLogEntry> entries = taskService.getProcessLog( processKey );
            ResourceCollection<ProcessLogEntry> pc = new ResourceCollection<ProcessLogEntry>( entries, 0, null, entries.size(), null, PROCESSES_MEDIA_TYPES, "entries");
            return new ResponseEntity<ResourceCollection<ProcessLogEntry>>( pc, HttpStatus.OK );
        } catch( EmptyResultDataAccessException e ) {
            Error err = new Error( HttpStatus.NOT_FOUND.value(), 0, "Invalid process key specified.", null, "Try again with a valid process process key", null );
            throw new RestException( err );
        }
    }
        
    @RequestMapping(value = "/processes/{processKey}/allmytasks", method={RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8","application/vnd.sas.collection+json"})
    public @ResponseBody ResponseEntity<ResourceCollection<ProcessTask>> getAllTasksForUser( @PathVariable("processKey") int processKey, HttpServletRequest request) throws Exception {
        setBaseUrlInSession( request );
        // Passes the process key to getAllTasksForUser, while the handler under /allmytasks calls
        // the overload with no key.
        List<ProcessTask> tasks = taskService.getAllTasksForUser( processKey);
        ResourceCollection<ProcessTask> pc = new ResourceCollection<ProcessTask>( tasks, 0, null, tasks.size(), null, TASKS_MEDIA_TYPES , "tasks");
        return new ResponseEntity<ResourceCollection<ProcessTask>>( pc, HttpStatus.OK );
    }
    
    @RequestMapping(value = "/processes/{processKey}/tasks", method={RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8","application/vnd.sas.collection+json"})
    public @ResponseBody ResponseEntity<ResourceCollection<ProcessTask>> getActiveTasksForUser( @PathVariable("processKey") int processKey, HttpServletRequest request) throws Exception {
        setBaseUrlInSession( request );
        // Same shape as the previous handler, but it asks the service for the active tasks of the
        // given process.
        List<ProcessTask> tasks = taskService.getActiveTasksForUser( processKey);
        ResourceCollection<ProcessTask> pc = new ResourceCollection<ProcessTask>( tasks, 0, null, tasks.size(), null, TASKS_MEDIA_TYPES , "tasks");
        return new ResponseEntity<ResourceCollection<ProcessTask>>( pc, HttpStatus.OK );
    }
    
    /**
     * The {nodeId:.+} pattern lets a node id that contains dots, such as a.b, reach the method
     * whole instead of losing the part after the last dot to Spring's suffix matching.
     */
    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId:.+}/changeSummary", method={RequestMethod.GET}, produces = {"application/json;charset=utf-8"})
    public @ResponseBody ResponseEntity<DataPointChangeSummary> getTaskDataPointValueChangeSummary( @PathVariable("processKey") int processKey, @PathVariable("nodeId") String nodeId ) throws Exception {
        // Checks that the process key exists before the summary is requested; the message key is
        // what the check reports when it does not.
        validateExists( configService, ObjectType.Process, processKey, "services.project.process.id.not.exist.txt" );
        // The summary comes straight from the service and is returned as a single object, not as a
        // collection.
        DataPointChangeSummary changeSummary = taskService.getDataPointChangeSummaryForTask( processKey, nodeId);
        return new ResponseEntity<DataPointChangeSummary>(changeSummary,HttpStatus.OK);
    }
    
    @RequestMapping(value = "/processes/{processKey}/alltasks", method={RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8","application/vnd.sas.collection+json"})
    public @ResponseBody ResponseEntity<ResourceCollection<ProcessTask>> getAllTasks( @PathVariable("processKey") int processKey, HttpServletRequest request) throws Exception {
        setBaseUrlInSession( request );
        // Calls getAllTasks with only the process key, whereas the two handlers above call methods
        // named for the user.
        List<ProcessTask> tasks = taskService.getAllTasks( processKey);
        ResourceCollection<ProcessTask> pc = new ResourceCollection<ProcessTask>( tasks, 0, null, tasks.size(), null, TASKS_MEDIA_TYPES , "tasks");
        return new ResponseEntity<ResourceCollection<ProcessTask>>( pc, HttpStatus.OK );
    }

    @RequestMapping(value = "/allmytasks", method={RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8","application/vnd.sas.collection+json"})
    public @ResponseBody ResponseEntity<ResourceCollection<ProcessTask>> getAllTasks( HttpServletRequest request) throws Exception {
        setBaseUrlInSession( request );
        // No process key is passed, so this asks the service for the user's tasks without
        // narrowing them to one process.
        List<ProcessTask> tasks = taskService.getAllTasksForUser();
        ResourceCollection<ProcessTask> pc = new ResourceCollection<ProcessTask>( tasks, 0, null, tasks.size(), null, TASKS_MEDIA_TYPES , "tasks");
        return new ResponseEntity<ResourceCollection<ProcessTask>>( pc, HttpStatus.OK );
    }
    
    
    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId:.+}", method={RequestMethod.PUT}, produces = {"application/json;charset=utf-8"})
    public @ResponseBody ProcessTaskStatus updateTaskStatus( @PathVariable("processKey") int processKey, @PathVariable("nodeId") String nodeId, @RequestBody ProcessTaskStatus status ) throws Exception {
        // The status object from the body is handed to the service together with the process key
        // and node id from the path.
        taskService.updateTask( processKey, nodeId, status);
        // The body received is echoed back as it is, not reread from the service after the update.
        return status;
    }
    
    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId:.+}/run", method={RequestMethod.POST}, produces = {"application/json;charset=utf-8"})
    public @ResponseBody ResponseEntity<ProcessTask> runTask( @PathVariable("processKey") int processKey, @PathVariable("nodeId") String nodeId, @RequestBody Script script  ) throws Exception {
        // The Script body is passed along with the process key and node id, and the task the
        // service returns becomes the 200 response.
        ProcessTask task = taskService.runTask( processKey, nodeId, script);
        return new ResponseEntity<ProcessTask>( task, HttpStatus.OK);
    }     
}

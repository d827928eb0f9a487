/*
 * A Spring MVC controller that serves the current user's session properties and the application's
 * global settings as REST resources. GET and PUT on the session path first check that the path
 * names the caller or is the literal "@currentUser". They then build a representation from the
 * work group service: the user's groups, the explicit working group matched by name against that
 * list, and self/update links. PUT stores the requested current work group through the service and
 * then reuses the GET handler to return the refreshed state. The workgroup sub-resource handlers
 * never read the userId path segment, and global settings combine a URL resolved through a
 * directive lookup with modeling system source keys.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.rest.reps.GlobalSettingsRep;
import com.ralnoro.risk.modimp.rest.reps.SessionPropertiesRep;
import com.ralnoro.risk.modimp.rest.reps.WorkGroupRep;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.modelingsystem.mrm.MrmModelgingSystemService;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.directives.client.Directive;
import com.ralnoro.svcs.directives.client.DirectiveServiceInterface;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Session resource
 *
 **/
@Api(description = "Session services", tags = {"Session"})
@Controller
@RequestMapping(value = {"/"})
public class SessionController
{
    private static final Log logger = LogFactory.getLog(SessionController.class);

    // Directive name looked up in getSasStudioUrlInternal to find the component whose external
    // root URL is reported; package-private so other classes in this package can refer to it.
    static final String SAS_STUDIO_MID_TIER_LOGON = "SASStudioMidTierLogon";

    // Kept as a compile-time constant because Java only accepts constants as annotation attribute
    // values, as in the ApiResponse messages below.
    private static final String OK_MESSAGE = "OK";

    // The four dependencies are field-injected by Spring, so they stay null when the class is
    // built outside the container, for example in a plain unit test.
    @Autowired
    private UrlGeneratorInterface urlGenerator;

    @Autowired
    private WorkGroupService workGroupService;

    @Autowired
    private DirectiveServiceInterface directiveService;

    @Autowired
    private MrmModelgingSystemService mrmModelingSystemService;

    // Runs once when the class is loaded and registers these two endpoints with RootController;
    // the paths and media types must stay in step with the mappings below.
    static
    {
        RootController.addLink(HttpMethod.GET, "globalSettings", "/globalSettings", "application/vnd.sas.risk.modimp.global.settings+json");
        RootController.addLink(HttpMethod.GET, "session", "/sessions/{userId:.+}", "application/vnd.sas.risk.modimp.session+json");
    }

    @ApiOperation(value = "Get session", notes = "Returns current user's session properties", httpMethod = "GET")
    @ApiResponses({
        @ApiResponse(code = 200, message = OK_MESSAGE, responseHeaders = @ResponseHeader(name = "Cache-Control", description="no-cache", response=String.class))
        })
    @RequestMapping(value = {"/sessions/{userId:.+}"}, method = RequestMethod.GET, produces = {"application/vnd.sas.risk.modimp.session+json", MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity<SessionPropertiesRep> getSessionProperties(@ApiParam(value = "User ID or @currentUser (using @currentUser is highly recommended)", required = true)
            @PathVariable(value = "userId") String userId)
    {
        // The caller's identity comes from the session holder, never from the path, so the path
        // value only serves as a check.
        RiskUser currentUser = RiskSessionHolder.getSession().getUser();
        String currentUserName = currentUser.getName();
        // The request passes when the path is exactly "@currentUser" or equals the caller's name,
        // case-sensitively; user "u1" asking for /sessions/u2 gets a permission exception.
        if (!"@currentUser".equals(userId) && !currentUserName.equals(userId))
        {
            throw new MimPermissionException(MimErrorType.PERMISSION, Messages.getString("SessionController.Error.NotAuthrizedToAccessSession.txt"));
        }
        SessionPropertiesRep properties = new SessionPropertiesRep();
        properties.setUserName(currentUserName);
        properties.setUserDisplayName(currentUser.getDisplayName());

        // The explicit working group name may be absent; in that case findWorkGroup finds no match
        // and the current work group is left null.
        String workingWorkGroupName = workGroupService.getExplicitWorkingWorkGroup();

        List<WorkGroupRep> userWorkGroups = workGroupService.getUserWorkGroups();
        properties.setWorkGroups(userWorkGroups);

        // The current group must be an element of the user's own list, so a stored name the user
        // is no longer a member of yields a null current work group.
        WorkGroupRep workingWorkGroup = findWorkGroup(workingWorkGroupName, userWorkGroups);
        properties.setCurrentWorkGroup(workingWorkGroup);

        List<Link> links = getSessionLinks();
        properties.setLinks(links);

        // The session changes with PUT calls, so no-cache is sent to match the header documented
        // in ApiResponses.
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setCacheControl("no-cache");
        return new ResponseEntity<>(properties, httpHeaders, HttpStatus.OK);
    }

    @ApiOperation(value = "Update session", notes = "Updates current user's session with new properties")
    @ApiResponses({
        @ApiResponse(code = 400, message = "User does not belong to the given work group", response = com.ralnoro.commons.rest.util.Error.class),
    })
    @RequestMapping(value = {"/sessions/{userId:.+}"}, method = RequestMethod.PUT, consumes = {"application/vnd.sas.risk.modimp.session+json", MediaType.APPLICATION_JSON_VALUE}, produces = {"application/vnd.sas.risk.modimp.session+json", MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<SessionPropertiesRep> updateSessionProperties(
        @ApiParam(value = "User ID or @currentUser (using @currentUser is highly recommended)", required = true)
        @PathVariable("userId") String userId,
        @ApiParam(value = "Session properties to apply", required = true)
        @RequestBody SessionPropertiesRep sessionProperties)
    {
        logger.info("updateSessionProperties");
        RiskUser currentUser = RiskSessionHolder.getSession().getUser();
        String currentUserName = currentUser.getName();
        if (!"@currentUser".equals(userId) && !currentUserName.equals(userId))
        {
            throw new MimPermissionException(MimErrorType.PERMISSION, Messages.getString("SessionController.Error.NotAuthrizedToAccessSession.txt"));
        }
        // Only the currentWorkGroup field of the request body is applied; any other field the
        // client sends is ignored.
        workGroupService.setCurrentWorkGroup(sessionProperties.getCurrentWorkGroup());
        // Calls the GET handler with "@currentUser" so the ownership check always passes and the
        // response is rebuilt from stored state; only its body is kept, and its no-cache header is
        // dropped.
        ResponseEntity<SessionPropertiesRep> updatedSessionProperties = getSessionProperties("@currentUser");
        return new ResponseEntity<>(updatedSessionProperties.getBody(), HttpStatus.OK);
    }

    @ApiOperation(value = "Get current workgroup", notes = "Get current user's workgroup", hidden = true)
    @ApiResponses({@ApiResponse(code = 400, message = "User does not belong to the given work group")})
    @RequestMapping(value = {"/sessions/{userId:.+}/workgroup"}, method = RequestMethod.GET, produces = {"application/vnd.sas.risk.modimp.work.group+json", MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<WorkGroupRep> getSessionWorkgroup()
    {
        logger.info("getWorkGroup");
        // Returns a representation holding just the name; no other work group fields are filled
        // in.
        String workGroupName = workGroupService.getWorkingWorkGroup();
        WorkGroupRep workGroupRep = new WorkGroupRep();
        workGroupRep.setName(workGroupName);
        return new ResponseEntity<>(workGroupRep, HttpStatus.OK);
    }

    @ApiOperation(value = "Set current workgroup", notes = "Updates current user's workgroup", hidden = true)
    @ApiResponses({@ApiResponse(code = 400, message = "User does not belong to the given work group")})
    @RequestMapping(value = {"/sessions/{userId:.+}/workgroup"}, method = RequestMethod.PUT, consumes = {"application/vnd.sas.risk.modimp.work.group+json", MediaType.APPLICATION_JSON_VALUE}, produces = {"application/vnd.sas.risk.modimp.work.group+json", MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<WorkGroupRep> updateSessionWorkgroup(@ApiParam(value = "Work group to set as current")
        @RequestBody WorkGroupRep workGroup)
    {
        logger.info("setWorkGroup");
        workGroupService.setCurrentWorkGroup(workGroup);
        // Echoes the request body back as given instead of reading the stored value again from the
        // service.
        return new ResponseEntity<>(workGroup, HttpStatus.OK);
    }

    @Nullable
    private String getSasStudioUrlInternal()
    {
        // Exactly one matching directive is required; zero or several matches return null, so the
        // client receives no URL instead of an arbitrary choice.
        List<Directive> directives = directiveService.find(SAS_STUDIO_MID_TIER_LOGON);
        if (directives.size() != 1)
        {
            return null;
        }

        // The URL reported is the external root of the component that owns the directive.
        return urlGenerator.getRootExternalUrl(directives.get(0).getOwningComponent());
    }

    @ApiOperation(value = "Get global settings", notes = "Returns global settings", httpMethod = "GET")
    @ApiResponses({
         @ApiResponse(code = 200, message = OK_MESSAGE, responseHeaders =
             @ResponseHeader(name = "ETag", description="\"constant\"", response = String.class))
    })
    @RequestMapping(value = {"/globalSettings"}, method = RequestMethod.GET, produces = {"application/vnd.sas.risk.modimp.global.settings+json", MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity<GlobalSettingsRep> getGlobalSettings()
    {
        GlobalSettingsRep globalSettingsRep = new GlobalSettingsRep();
        globalSettingsRep.setSasStudioUrl(getSasStudioUrlInternal());

        List<String> asList = new ArrayList<>();
        // Keys are listed only when a root URL is configured; without one the client receives an
        // empty list, never null.
        if (null != mrmModelingSystemService.getMrmRootUrl())
        {
            asList.addAll(mrmModelingSystemService.getMrmKeys());
        }
        globalSettingsRep.setModelingSystemSources(asList);

        HttpHeaders httpHeaders = new HttpHeaders();
        // The ETag is the same quoted literal for every response, regardless of the settings it
        // carries.
        httpHeaders.setETag("\"constant\"");
        return new ResponseEntity<>(globalSettingsRep, httpHeaders, HttpStatus.OK);
    }

    // Links are built from the caller's real name rather than "@currentUser", so they pass the
    // ownership check in the handlers above.
    private static List<Link> getSessionLinks()
    {
        RiskUser currentUser = RiskSessionHolder.getSession().getUser();
        String currentUserName = currentUser.getName();
        String url = RestUtils.getRestPath("/sessions", currentUserName);
        return getLinks(url,"application/vnd.sas.risk.modimp.session");
    }

    // Package-private helper returning two links with the same URL and media type: GET "self" and
    // PUT "update". The order is fixed, self first.
    static List<Link> getLinks(String url, String mediaType)
    {
        List<Link> links = new ArrayList<>();
        Link selfLink = new Link(HttpMethod.GET.name(), "self", url);
        selfLink.setType(mediaType);
        links.add(selfLink);

        Link updateLink = new Link(HttpMethod.PUT.name(), "update", url);
        updateLink.setType(mediaType);
        links.add(updateLink);
        return links;
    }

    // Linear scan returning the first element whose name equals the given name; an empty list, a
    // null name or no match gives null.
    private static WorkGroupRep findWorkGroup(String workingWorkGroupName, List<WorkGroupRep> userWorkGroups)
    {
        WorkGroupRep workingWorkGroup = null;
        for (WorkGroupRep workGroupRep : userWorkGroups)
        {
            if (workGroupRep.getName().equals(workingWorkGroupName))
            {
                workingWorkGroup = workGroupRep;
                break;
            }
        }
        return workingWorkGroup;
    }
}

/*
 * Serves the two GET/HEAD endpoints under /currentUser: the current user's details and a paged
 * collection of the work groups that user belongs to. Both handlers run the same sequence:
 * validate the user context, log entry with a start time, build a Criteria from the query with
 * user names removed, fetch from RiskWorkGroupServiceImpl, pick a media type from the Accept
 * headers, attach links, and return a 200 ResponseEntity. Exit logging sits in finally blocks, so
 * it runs whether the handler returns or throws. A response that is still null marks a failure.
 */
package com.ralnoro.risk.workgroups.rest.controllers;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.workgroups.api.UserDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.core.Criteria;
import com.ralnoro.risk.workgroups.rest.BaseController;
import com.ralnoro.risk.workgroups.rest.RiskWorkGroupLinks;
import com.ralnoro.risk.workgroups.rest.RiskWorkGroupTags;
import com.ralnoro.risk.workgroups.rest.exceptions.ElementNotFoundException;
import com.ralnoro.risk.workgroups.services.RiskWorkGroupServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Api(tags = "Current User")
@Controller
@RequestMapping(value="/currentUser")
public class CurrentUserController extends BaseController implements ApplicationContextAware {
    
    /**
     * Instance logger used for the cache-option debug line and the user-not-found error.
     */
    Log log = LogFactory.getLog(CurrentUserController.class);

    private RiskWorkGroupServiceImpl riskWorkGroupService;
    
    @Autowired
    public void setRiskWorkGroupService(RiskWorkGroupServiceImpl rws) {
        this.riskWorkGroupService = rws;
    }

    @Autowired
    public CurrentUserController(RiskWorkGroupServiceImpl service) {
        riskWorkGroupService = service;
    }
    
    @ApiOperation( value = "Current User Details",
        notes="This query will return the details of the current user,"
        + "   the users group membership and solutions associated with the group."
        + "  If the need is only to retrieve basics about group membership, currentUser/groups "
        + "should  be used instead."
        + "  This method does cache the information after the first data pull. To clear "
        + " the cache simply specify the no-cache in the cache control. To force the data "
        + " not to be cached, specify a no-store."
        , nickname="getCurrentUserDetails" , httpMethod="GET") 
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, 
                    produces = {"application/vnd.sas.risk.work.group.current.user.detail+json;version=2",
                                "application/vnd.sas.risk.work.group.current.user.detail+json",
                                "application/json",
                                "application/vnd.sas.risk.workgroup.user.details+json;charset=utf-8",
                                "application/json;charset=utf-8"})
    @ApiResponses(value = {
        @ApiResponse(code = 404, message = "The requested user was not found", response = Error.class)
    })
    @ApiImplicitParams({
        @ApiImplicitParam(name = "solutions", value = "Solution names.", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "groups", value = "Group names. ", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "roles", value = "Role names. "
                + " ", required = false, dataType = "string", paramType = "query"),        
        @ApiImplicitParam(name = "actionids", value = "Capability ids.", required = false, dataType = "string", paramType = "query")
    })  
    @ResponseBody
    public ResponseEntity<UserDetails> getCurrentUserDetails(HttpServletRequest request) throws Exception{

        // Called before the try block, so if it throws, neither entry nor exit logging happens.
        validateUserContext();

        // The start time is handed to exitStatement in the finally block.
        long timeStart = System.currentTimeMillis();

        String url = getFullURL(request);
        entryStatement("Current User Details Request Begun.",url,request);

        ResponseEntity<UserDetails> response = null;
        try {
            //determine caching options from the Cache-Control header
            String value = request.getHeader("Cache-Control");
            // A missing header becomes an empty string, so the contains checks never see null.
            // Lowercasing makes matching case-insensitive, e.g. "No-Cache, Must-Revalidate" sets
            // both clearCache and reloadCache to true.
            value = (value!=null?value.trim().toLowerCase():"");
            // contains matches a substring anywhere in the header, so either no-cache or no-store
            // alone is enough to set clearCache.
            boolean clearCache = value.contains("no-cache") || value.contains("no-store");
            boolean reloadCache = value.contains("must-revalidate");

            log.debug("SASRiskWorkGroup/rest/currentUser  reloadCache="+ reloadCache+"  clearCache="+clearCache+"   valueControlCache="+value);


            Criteria searchCriteria = new Criteria();
            parseParameters(request,searchCriteria,null);
            // This must come after parseParameters, which may have filled the user names from the
            // request; clearing afterwards leaves any other parsed filters in place.
            searchCriteria.getUserNames().clear();

            UserDetails details = riskWorkGroupService.getCurrentUser(reloadCache,clearCache, searchCriteria);
            // A null result means the service returned nothing for the session user. The message
            // uses the name from RiskSessionHolder, and the exception carries NO_USER_FOUND, whose
            // status is NOT_FOUND.
            if(details == null) {
                String userName = RiskSessionHolder.getSession().getUser().getName();
                Exception e = new ElementNotFoundException(RiskWorkGroupTags.NO_USER_FOUND, userName);
                log.error("The user, "+userName+ ", does not have work group data. Either this is not a valid user or an error occured.",e);
                // Throwing here leaves response null, so the message in the finally block reports
                // a failure.
                throw e;
            }

            //Determine Media Type
            String requestedMediaType = request.getHeader("Accept");
            // Both candidate types are listed in produces. The chosen type is stored on the
            // details, used for their links and written as the Content-Type, so body and header
            // agree.
            String returnMediaType = getCorrectMediaType(requestedMediaType, "application/vnd.sas.risk.workgroup.user.details+json;charset=utf-8", "application/vnd.sas.risk.work.group.current.user.detail+json;version=2");

            details.setMediaType(returnMediaType);
            populateLinks(details, returnMediaType);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.valueOf(returnMediaType));
            response = new ResponseEntity<UserDetails>(details, (MultiValueMap) headers, HttpStatus.OK);
            return response;
        } finally {
            // Runs on success and on any exception; response is null here only when something
            // threw before it was assigned.
            exitStatement("Current User Details Request Completed."+(response==null?" A failure occurred. ":""),url,timeStart,request,response);
        }
    }
    
    @ApiOperation( value = "Current User Work Groups Summary Collection",
        notes="A summary listing of the groups of which the current user is a member. "
        + "The group information contains basics such as name, description, display name and id.", 
        nickname="getCurrentUserGroupMembership" , httpMethod="GET") 
    @ApiImplicitParams({
        @ApiImplicitParam(name = "solutions", value = "Solution names.", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "groups", value = "Group names. ", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "roles", value = "Role names.  "
                + "", required = false, dataType = "string", paramType = "query"),        
        @ApiImplicitParam(name = "actionids", value = "Capability ids.", required = false, dataType = "string", paramType = "query"),        
        @ApiImplicitParam(name = "start", value = "Start record number", required = false, dataType = "integer", paramType = "query"),        
        @ApiImplicitParam(name = "limit", value = "Number of records to fetch.", defaultValue = "10000",required = false, dataType = "integer", paramType = "query")        
    }) 
    @RequestMapping(value="/groups", method = {RequestMethod.GET, RequestMethod.HEAD}, 
                    produces = {"application/vnd.sas.collection+json",
                                "application/json",
                                "application/json;charset=utf-8",
                                "application/vnd.sas.collection+json;charset=utf-8",                                
                                "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<WorkGroupSummary>> getCurrentUserGroupMembership(HttpServletRequest request) throws Exception {

        validateUserContext();

        long timeStart = System.currentTimeMillis();

        String url = getFullURL(request);
        entryStatement("Current User Group Summary List Request Begun.",url,request);

        ResponseEntity<ResourceCollection<WorkGroupSummary>> response = null;
        try {
            Criteria searchCriteria = new Criteria();
            parseParameters(request,searchCriteria,null);
            searchCriteria.getUserNames().clear();  //don't accept user request - take current user
            List<WorkGroupSummary> workgroups = riskWorkGroupService.getCurrentUsersGroups(searchCriteria);

            //Start and Limit capabilities
            int startIdx = getStartIdxParam(request);
            // The limit is resolved against the full list size, and initialCount is taken before
            // constrainList is applied to workgroups, so the total passed to ResourceCollection is
            // the size the service returned.
            int limit = getLimitIdxParam(request,workgroups.size());
            int initialCount = workgroups.size();
            constrainList(workgroups,startIdx,limit);

            //Determine Media Type 
            String accept = request.getHeader("Accept");                                    
            String acceptItem = request.getHeader("Accept-Item"); 
            String returnItemMediaType = null;
            // A client asking for the unversioned workgroup summary type directly is served a
            // collection of that item type: accept is rewritten to the collection type, the item
            // type is fixed, and getCorrectMediaTypeInCollection is bypassed. The match is trimmed
            // and case-insensitive but covers the whole header, so a list such as
            // "application/json, " followed by that type takes the else branch.
            if(accept != null && accept.trim().equalsIgnoreCase("application/vnd.sas.risk.workgroup.summary+json;charset=utf-8")) {
                accept = "application/vnd.sas.collection+json;charset=utf-8";
                acceptItem = "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8";
                returnItemMediaType = "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8";
            }
            else {
                returnItemMediaType = getCorrectMediaTypeInCollection(accept, acceptItem, "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8", "application/vnd.sas.risk.work.group.summary+json;version=2");
            }

            setMediaType(workgroups, returnItemMediaType);
            populateLinks(workgroups, returnItemMediaType);
            Links links = null;
            // Collection links are built only for item types other than the unversioned workgroup
            // summary type; for that type, links stays null.
            if(!returnItemMediaType.equals("application/vnd.sas.risk.workgroup.summary+json;charset=utf-8")) {
                links = new Links();
                Link defaultCollectionLink = RiskWorkGroupLinks.makeCurrentUserGroupsLink("collection");
                populateCollectionLinks(links, defaultCollectionLink, request, workgroups);
            }
            // Start is passed as a long, and limit becomes -1 when it equals the size before
            // constraining; e.g. 25 groups with a limit of 25 pass -1, while a limit of 10 passes
            // 10.
            ResourceCollection<WorkGroupSummary> pc = new ResourceCollection<WorkGroupSummary>(
                    workgroups,
                    (startIdx==0?0L:(long)startIdx),
                    (limit==initialCount?-1:limit),
                    (long)initialCount,
                    links,
                    returnItemMediaType);
            // The possibly rewritten accept is passed here, so the unversioned case gives
            // createCollectionHeader the collection type together with the fixed item type.
            HttpHeaders headers = createCollectionHeader(accept, returnItemMediaType);
            response = new ResponseEntity<ResourceCollection<WorkGroupSummary>>(pc, (MultiValueMap) headers, HttpStatus.OK);
            return response;
        } finally {
            exitStatement("Current User Group Summary List Request Completed."+(response==null?" A failure occurred. ":""),url,timeStart,request,response);
        }
    }

}

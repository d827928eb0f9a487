/*
 * Serves the current session user at /currentUser and that user's work groups at
 * /currentUser/groups, each answering GET and HEAD by delegating to the injected work group
 * service and returning the result with an explicit media type and status 200. For the user
 * lookup, the request's Cache-Control header is turned into two flags that tell the service
 * whether to reload or clear its user cache. A null user from the service becomes a not-found
 * RestException naming the session's user.
 */
package com.ralnoro.risk.workgroups.rest;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.workgroups.api.RiskWorkGroupsAPI;
import com.ralnoro.risk.workgroups.api.UserDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.services.RiskWorkGroupServiceImpl;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping({"/currentUser"})
public class CurrentUserController extends BaseController implements ApplicationContextAware
  {

  Log log = LogFactory.getLog(RiskWorkGroupController.class);

  // Set once by the constructor and again by the setter if the container calls it; both hold the
  // same service type, so the later call simply replaces the reference.
  private RiskWorkGroupServiceImpl riskWorkGroupService;
  
  @Autowired
  public void setRiskWorkGroupService(RiskWorkGroupServiceImpl riskWorkGroupService)
    {
      this.riskWorkGroupService = riskWorkGroupService;
    }
  
  
  @Autowired
  public CurrentUserController(RiskWorkGroupServiceImpl riskWorkGroupService)
    {
      
      this.riskWorkGroupService = riskWorkGroupService;
    }
 
  
  
  @RequestMapping(
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = {
                APPLICATION_JSON_UTF8_VALUE,
                "application/vnd.sas.risk.workgroup.user.details+json;charset=utf-8"} )
  @ResponseBody
  public ResponseEntity<UserDetails> getUserDetailsSpecific(HttpServletRequest request)
            throws Exception
    {    
    printHttpRequestInfo(request);

    // Cache-Control decides whether the user cache is cleared or reloaded
    String value = request.getHeader("Cache-Control");
    // A missing header becomes the empty string, so both checks below are false, and lowercasing
    // lets "No-Cache" match as well as "no-cache".
    value = (value != null)? value.trim().toLowerCase() : "";  // avoids NPE later
    // Matching is by substring, so a list works: "private, No-Store, must-revalidate" gives
    // noCache=true and reloadCache=true, and both flags reach the service together.
    boolean noCache = value.contains("no-cache")  ||  value.contains("no-store");
    boolean reloadCache = value.contains("must-revalidate");
    log.debug("SASRiskWorkGroup/rest/currentUser  reloadCache=" + reloadCache + "  clearCache=" + noCache + "   valueControlCache="+value);
    
    // Argument order is reload first, then clear.
    UserDetails details = riskWorkGroupService.getCurrentUser(reloadCache, noCache);
    // The details are null, so the error names the user from the session holder instead.
    if (details == null)
      throw new RestException(
          makeNotFoundError(RiskWorkGroupTags.NO_USER_FOUND,
                  RiskSessionHolder.getSession().getUser().getName(),
                  null)
                  );
 
    HttpHeaders headers = new HttpHeaders();
    // The content type is set here rather than left to negotiation, so the response always carries
    // the user details media type even when plain JSON was requested.
    headers.setContentType(RiskWorkGroupsAPI.USER_DETAILS_MEDIA_TYPE);
    
    return new ResponseEntity<UserDetails>(
            details,
            headers,
            HttpStatus.OK);


   
    }
 






  @RequestMapping(
          value =  "/groups",  
          method = { RequestMethod.GET, RequestMethod.HEAD },
          produces = {
              APPLICATION_JSON_UTF8_VALUE,
              COLLECTION_JSON_UTF8_VALUE} )
  @ResponseBody
  public ResponseEntity<ResourceCollection<WorkGroupSummary>> getGroupSummaries(HttpServletRequest request) throws Exception
    {
    // The list must not be null, because its size is read below without a check.
    List<WorkGroupSummary> workgroups = riskWorkGroupService.getCurrentUsersGroups();
    
    printResults(workgroups);

    // The whole list is wrapped as one collection, with its size passed as a long and no link
    // headers; the item media type string is the same one used for the response header below, so
    // body and header agree.
    ResourceCollection<WorkGroupSummary> pc =
            new ResourceCollection<WorkGroupSummary>(
                    workgroups,
                    0L, -1, (long)workgroups.size(), null,
                    "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8",
                    null  //null link headers
                    );
    
    HttpHeaders headers = createHeader("application/vnd.sas.risk.workgroup.summary+json;charset=utf-8");

    return new ResponseEntity<ResourceCollection<WorkGroupSummary>>(
            pc,
            headers,
            HttpStatus.OK);

    
    }

  
  
  }

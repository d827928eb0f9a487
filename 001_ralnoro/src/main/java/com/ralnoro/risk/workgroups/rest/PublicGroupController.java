/*
 * Serves the default work group at /publicGroup, choosing between a summary and a details view
 * through the Accept-Item request header. All three handlers map GET and HEAD on the same path;
 * Spring MVC prefers a mapping whose header condition matches, so the details value selects
 * getWorkGroupDetails, the summary value selects getWorkGroupSummary2, and a request with neither
 * falls to getWorkGroupSummary. Each view asks the service for the default group, raises a
 * not-found RestException when it is null, and sets Last-Modified from the group's modified date
 * with Cache-Control no-cache.
 */
package com.ralnoro.risk.workgroups.rest;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.workgroups.api.RiskWorkGroupsAPI;
import com.ralnoro.risk.workgroups.api.WorkGroupDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.services.RiskWorkGroupServiceImpl;

import java.util.Arrays;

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

/**
 * The public interface for the default work group.
 *
 */

@Controller
@RequestMapping({"/publicGroup"})
public class PublicGroupController extends BaseController  implements ApplicationContextAware
  {

  Log log = LogFactory.getLog(RiskWorkGroupController.class);

  // Assigned by the constructor and again by the setter if the container calls it, the later call
  // replacing the reference.
  private RiskWorkGroupServiceImpl riskWorkGroupService;
  
  @Autowired
  public void setRiskWorkGroupService(RiskWorkGroupServiceImpl riskWorkGroupService)
    {
    this.riskWorkGroupService = riskWorkGroupService;
    }
  
  
  /**
   * The work group service is injected through the constructor.
   */
  
  @Autowired
  public PublicGroupController(RiskWorkGroupServiceImpl riskWorkGroupService)
    {
     
    this.riskWorkGroupService = riskWorkGroupService;
    }
  



  /**
   * /publicGroup returns the summary of the default work group.
   * @return
   * @throws Exception 
   */
  @RequestMapping( method = { RequestMethod.GET, RequestMethod.HEAD },
          
          produces = {     
              APPLICATION_JSON_UTF8_VALUE,
              "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8"} )
  @ResponseBody  
  public ResponseEntity<WorkGroupSummary> getWorkGroupSummary(HttpServletRequest request) throws Exception 
    {
    printHttpRequestInfo(request);
    // Calls the summary handler directly rather than through dispatch, so the response is
    // identical to an explicit summary request; the request info is printed a second time inside
    // that method.
    return getWorkGroupSummary2(request);

    }

  
  
  /**
   * Use the type in the Accept-Item header. 
   * 
   * The REST API will invoke a method based on the media type
   * in the Accept-Item header.
   * This version handles the Accept-Item header=details.
   * @throws Exception 
   * 
   */
  @RequestMapping( method = { RequestMethod.GET, RequestMethod.HEAD },
           
          produces = {
              APPLICATION_JSON_UTF8_VALUE,
              "application/vnd.sas.risk.workgroup.details+json;charset=utf-8"},
              headers={ "Accept-Item=application/vnd.sas.risk.workgroup.details+json;charset=utf-8"}  )    
  @ResponseBody
  public ResponseEntity<WorkGroupDetails> getWorkGroupDetails(HttpServletRequest request) throws Exception
    {
    printHttpRequestInfo(request);
    WorkGroupDetails workGroup = riskWorkGroupService.getDefaultWorkDetails();
    
    // The group is logged before the null check, so a missing group prints as a one-element list
    // holding null; the cast to Object makes asList build a List<Object>.
    printResults(Arrays.asList((Object)workGroup));

    if (workGroup == null)
      throw new RestException(
       makeNotFoundError(RiskWorkGroupTags.NO_WORKGROUP_FOUND, "", null)  );

    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(RiskWorkGroupsAPI.WORKGROUP_DETAILS_MEDIA_TYPE);
    // The modified date must be non-null here; getTime gives epoch milliseconds, which Spring
    // writes as an HTTP date with second precision.
    headers.setLastModified(workGroup.getModifiedDate().getTime());
    // no-cache lets clients store the response but forces revalidation before reuse, with the
    // Last-Modified value above serving as the validator.
    headers.setCacheControl("no-cache");
    
    return new ResponseEntity<WorkGroupDetails>(
            workGroup,
            headers,
            HttpStatus.OK);

    }

  

  
  
  /**
   * Use the type in the Accept-Item header. 
   *   
   * The REST API will invoke a method based on the media type
   * in the Accept-Item header.
   * This version handles the Accept-Item header=summary.
   * @throws Exception 
   * 
   */
  @RequestMapping( method = { RequestMethod.GET, RequestMethod.HEAD },               
          produces = {     
              APPLICATION_JSON_UTF8_VALUE,
              "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8"},
          headers={ "Accept-Item=application/vnd.sas.risk.workgroup.summary+json;charset=utf-8"} )  
          
  @ResponseBody
  public ResponseEntity<WorkGroupSummary> getWorkGroupSummary2(HttpServletRequest request) throws Exception 
    {
    printHttpRequestInfo(request);

    // Same flow as the details view, but the service's summary lookup is used and the summary
    // media type is set below.
    WorkGroupSummary workGroup = riskWorkGroupService.getDefaultWorkSummary();
    
    // Logged before the null check, as in the details view.
    printResults(Arrays.asList((Object)workGroup));

    if (workGroup == null)
      throw new RestException(
       makeNotFoundError(RiskWorkGroupTags.NO_WORKGROUP_FOUND, "", null)  );

    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(RiskWorkGroupsAPI.WORKGROUP_SUMMARY_MEDIA_TYPE);
    // Requires a non-null modified date on the summary, as in the details view.
    headers.setLastModified(workGroup.getModifiedDate().getTime());
    headers.setCacheControl("no-cache");
    
    return new ResponseEntity<WorkGroupSummary>(
            workGroup,
            headers,
            HttpStatus.OK);

    }



  }

/*
 * Serves the REST endpoints for a project's report configurations and their categories, all under
 * one project key in the URL. Every handler first checks the project, and for single-item routes
 * the category or config, through validateExists with configService, and only then calls
 * reportConfigService. Service results are wrapped in ResponseEntity objects or ResourceCollection
 * objects. Missing rows (EmptyResultDataAccessException) and refused deletes (StressException,
 * SecurityException) become RestException errors carrying a status, message and remediation text.
 * The controller keeps no state between requests beyond the two injected services.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportConfigCategory;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IReportConfigService;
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
@RequestMapping( "/config/projects/{projectKey}/reportConfigs" )
public class ReportConfigController extends BaseController
{
  private static final Log log = LogFactory.getLog(ReportConfigController.class);

  /**
   * Built once from the single JSON media type and shared by both collection responses,
   * listReportConfigCategories and listReportConfigs, so the two advertise the same accepted type.
   */
  private static final String MEDIA_TYPES = ResourceCollection.accepts(new String[] { "application/json;charset=utf-8" });

  private IReportConfigService reportConfigService;
  private IConfigService configService;

  public ReportConfigController()
  {
  }

  /**
   * Spring injects both services here; reportConfigService does the data work and configService is
   * only handed to validateExists for existence checks.
   */
  @Autowired
  public ReportConfigController(IReportConfigService reportConfigService, IConfigService configService)
  {
    this.reportConfigService = reportConfigService;
    this.configService = configService;
  }
  /**
   * Retrieve a list of report Config categories
   * @param projectKey
   * @throws Exception
   */
  @RequestMapping( value="/categories", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
  @ResponseBody
  public ResponseEntity<ResourceCollection<ReportConfigCategory>> listReportConfigCategories(@PathVariable("projectKey") int projectKey) throws Exception
  {
    // Runs before the service call, so the category list is only fetched after the project key has
    // passed the check.
    validateExists( configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
    List<ReportConfigCategory> list = reportConfigService.listReportConfigCategories(projectKey);
    // The whole list is returned as one collection: 0 and list.size() are passed with it, so for 3
    // categories the collection is built with 0 and 3 under the name "reportConfigCategories".
    ResourceCollection<ReportConfigCategory> rc = new ResourceCollection<ReportConfigCategory> (list,0,null,list.size(),null,MEDIA_TYPES,"reportConfigCategories");
    return new ResponseEntity<ResourceCollection<ReportConfigCategory>>(rc,HttpStatus.OK);
  }
 /**
  * Retrieve a single report Config category
  * @param categoryKey
  * @param projectKey
  * @throws Exception
  */
  @RequestMapping( value="/categories/{categoryKey}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
  @ResponseBody
  public ResponseEntity<ReportConfigCategory> getReportConfigCategory(@PathVariable("categoryKey") int categoryKey,@PathVariable("projectKey") int projectKey) throws Exception
  {
    // The project is checked before the category, and both checks come before the lookup in the
    // try block.
    validateExists( configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
    validateExists( configService, ObjectType.ReportConfigCategory, categoryKey, "rest.report.configuration.category.not.found.txt");

    try{
      // If the row is gone between the check and this read, the service's
      // EmptyResultDataAccessException is turned into the 404 below instead of escaping as a
      // server error.
      ReportConfigCategory cat=reportConfigService.getReportConfigCategory(categoryKey);
      return new ResponseEntity<ReportConfigCategory>(cat, HttpStatus.OK);
    }
    catch (EmptyResultDataAccessException e)
    {
      Links links = new Links();
      // The error carries a GET help link so the client gets a documentation pointer with the 404.
      links.add(new Link(RequestMethod.GET.toString(), "help", "/static/doc/GET_404"));

      // The message is formatted from the path key, e.g. categoryKey 7 gives "No reportConfig
      // category with id '7' exists".
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
        String.format("No reportConfig category with id '%d' exists", categoryKey), null, 
          "Specify a valid reportConfig category id", links);
      throw new RestException(err);
    }
  }
  
  /**
   * Add an additional report Config Category to the database   
   * @param category
   * @param projectKey
   * @throws Exception
   */
  @RequestMapping( value="/categories",method = RequestMethod.POST, produces="application/json;charset=utf-8" )
  @ResponseStatus( HttpStatus.CREATED )
  @ResponseBody
  public ResponseEntity<ReportConfigCategory> addReportConfigCategory(@RequestBody ReportConfigCategory category,@PathVariable("projectKey") int projectKey) throws Exception{
    validateExists( configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
    // The project key from the URL overwrites any project key in the request body, so a category
    // is always created under the project in the path.
    category.setProjectKey(projectKey);
    ReportConfigCategory createdCategory = reportConfigService.createReportConfigCategory(category);
    return new ResponseEntity<ReportConfigCategory>(createdCategory,HttpStatus.CREATED);
    
  }
  /**
   * Delete the specified report category
   * @param categoryKey
   * @param projectKey
   * @throws Exception
   */
  @RequestMapping( value="/categories/{categoryKey}", method = RequestMethod.DELETE, produces="application/json;charset=utf-8" )
  @ResponseStatus( HttpStatus.NO_CONTENT )
  @ResponseBody
  public void deleteReportConfigCategory(@PathVariable("categoryKey") int categoryKey,@PathVariable("projectKey") int projectKey) throws Exception
  {     
    Locale locale;
    validateExists( configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
    validateExists( configService, ObjectType.ReportConfigCategory, categoryKey, "rest.report.configuration.category.not.found.txt");
    // Fetched before the try so the StressException handler can localize both its message and
    // remediation text.
    locale = getLocale();
    try
    {
      reportConfigService.deleteReportConfigCategory( categoryKey );
    }
    catch ( StressException e )
    {
      // This is a system category
      log.error(e,e);
      // Turns the service's refusal into a 403: the message id and localized message come from the
      // exception, and the remediation text is formatted with categoryKey.
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
        HttpStatus.FORBIDDEN.value(),
        e.getMessageId(),
        e.getMessage(locale),
        null,
        I18NResolver.getText("rest.remediation.generic.delete.system.object.txt", locale, categoryKey),
        null);
      throw new RestException(error);
    }
    catch ( SecurityException se) {
      log.error(se,se);
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
        HttpStatus.FORBIDDEN.value(),
        0,
        String.format("No reportConfig category with id '%d' exists", categoryKey), null, 
        "Specify a valid reportConfig category id", null);
      throw new RestException(error);      
    } 
    
  }
  
  /**
   * Updates the specified report configuration category
   * 
   * @param categoryKey
   * @param category
   * @param projectKey
   * @throws Exception
   */
  @RequestMapping( value="/categories/{categoryKey}",method = RequestMethod.PUT, produces="application/json;charset=utf-8" )
  @ResponseStatus( HttpStatus.NO_CONTENT )
  @ResponseBody
  public void updateReportConfigCategory(@PathVariable("categoryKey") int categoryKey,@RequestBody ReportConfigCategory category,@PathVariable("projectKey") int projectKey) throws Exception {    
    validateExists( configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
    validateExists( configService, ObjectType.ReportConfigCategory, categoryKey, "rest.report.configuration.category.not.found.txt");
    // The path key overwrites whatever key the body carries, so the update always targets the
    // category named in the URL; nothing is returned, giving 204.
    category.setKey(categoryKey);
    reportConfigService.updateReportConfigCategory(category);
    return;
  }
  
  /**
   * Add a report config to the report configurations list
   * 
   * @param reportConfig reportConfig that is going to be added
   * @return the added reportConfig, with its location in the Location header
   * @throws Exception
   */
   
  @RequestMapping( method = RequestMethod.POST, produces="application/json;charset=utf-8" )
  @ResponseStatus( HttpStatus.CREATED )
  @ResponseBody
  public ResponseEntity<ReportConfig> addReportConfig(@RequestBody ReportConfig reportConfig,@PathVariable("projectKey") int projectKey) throws Exception
  {
    validateExists( configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
    // The URL's project key replaces the body's, so the new config belongs to the project in the
    // path.
    reportConfig.setProjectKey(projectKey);
    ReportConfig createdReportConfig = reportConfigService.createReportConfig( reportConfig );
    
    // Create the headers with the ETag
    String etag = Utils.hashCodeToWeakETag( createdReportConfig.hashCode() );
    HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
    Link l;
    // The Location header gets the href of a self link built from the project path, e.g.
    // projectKey 12 gives "/projects/12".
    l = new Link( RequestMethod.GET.toString(), "self", "/projects/" + projectKey );
    rh.add( "Location", l.getHref() );
    return new ResponseEntity<ReportConfig>( createdReportConfig, rh, HttpStatus.CREATED );
  }
  
  /**
   * Get all reportConfigurations defined for this project
   * 
   * @param projectKey unique key associated to the project the reportConfig is defined for
   * @return a collection of all the report Configs
   * @throws Exception
   */
   
  @RequestMapping( method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
  @ResponseBody
  public ResponseEntity<ResourceCollection<ReportConfig>> listReportConfigs(@PathVariable("projectKey") int projectKey) throws Exception
  {
    validateExists( configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
    List<ReportConfig> reportConfigs = reportConfigService.listReportConfigs(projectKey);
    // Same single-collection shape as the category list, named "reportconfigs"; an empty list
    // gives a count of 0.
    ResourceCollection<ReportConfig> rc = new ResourceCollection<ReportConfig> (reportConfigs,0,null,reportConfigs.size(),null,MEDIA_TYPES,"reportconfigs");
    return new ResponseEntity<ResourceCollection<ReportConfig>>(rc, HttpStatus.OK);
  }
  
  /**
   * Updates a single ReportConfig
   * @param projectKey
   * @param reportConfig
   * @param reportCfgId
   * @throws Exception
   */
  @RequestMapping( value="/{reportCfgId}", method = RequestMethod.PUT, produces="application/json;charset=utf-8" )
  @ResponseStatus( HttpStatus.NO_CONTENT )
  @ResponseBody
  public void updateReportConfig(@PathVariable("projectKey") int projectKey,@RequestBody ReportConfig reportConfig,@PathVariable("reportCfgId") int reportCfgId) throws Exception{
    validateExists( configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
    validateExists( configService, ObjectType.ReportConfig, reportCfgId, "rest.report.configuration.not.found.txt");
    
    try
    {
      // Key and project key both come from the URL, overriding the body, so the update applies to
      // the config that was just checked.
      reportConfig.setKey(reportCfgId);
      reportConfig.setProjectKey(projectKey);
      reportConfigService.updateReportConfig(reportConfig);     
    }
    catch (EmptyResultDataAccessException e)
    {
      // The not-found text and its remediation are both looked up in the request's locale; unlike
      // the category 404, no help link is attached.
      Locale locale=getLocale();
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
      I18NResolver.getText("rest.report.configuration.not.found.txt", locale), null, 
          I18NResolver.getText("rest.report.configuration.not.found.remediation.txt", locale), null);
      throw new RestException(err);
    }
    return;
  }
  
  /**
   * Returns a single ReportConfig
   * @param projectKey
   * @param reportCfgId
   * @throws Exception
   */
  @RequestMapping( value="/{reportCfgId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
  @ResponseBody
  public ResponseEntity<ReportConfig> getReportConfig(@PathVariable("projectKey") int projectKey,@PathVariable("reportCfgId") int reportCfgId) throws Exception
  {
    validateExists( configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
    // Both keys are checked before the read; a row removed after the check still reaches the 404
    // handler below.
    validateExists( configService, ObjectType.ReportConfig, reportCfgId, "rest.report.configuration.not.found.txt");
    
    try{
        ReportConfig config = reportConfigService.getReportConfig(reportCfgId);
        return new ResponseEntity<ReportConfig>(config,HttpStatus.OK);
      }
      catch (EmptyResultDataAccessException e)
      {
        Locale locale=getLocale();
        com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
        I18NResolver.getText("rest.report.configuration.not.found.txt", locale), null, 
            I18NResolver.getText("rest.report.configuration.not.found.remediation.txt", locale), null);
        throw new RestException(err);
      }
    }
  
  /**
   * Deletes a single reportConfig
   * @param projectKey
   * @param reportCfgId
   * @throws Exception
   */
  @RequestMapping( value="/{reportCfgId}", method = RequestMethod.DELETE, produces="application/json;charset=utf-8" )
  @ResponseStatus( HttpStatus.NO_CONTENT )
  @ResponseBody
  public void deleteReportConfig(@PathVariable("projectKey") int projectKey,@PathVariable("reportCfgId") int reportCfgId) throws Exception
  {
    validateExists( configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
    validateExists( configService, ObjectType.ReportConfig, reportCfgId, "rest.report.configuration.not.found.txt");
    
    try
    { 
      // The delete gives 204 on success; a row that vanished after the existence check gives the
      // localized 404 below.
      reportConfigService.deleteReportConfig(reportCfgId);
    }
    catch (EmptyResultDataAccessException e)
    {
      Locale locale=getLocale();
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
      I18NResolver.getText("rest.report.configuration.not.found.txt", locale), null, 
          I18NResolver.getText("rest.report.configuration.not.found.remediation.txt", locale), null);
      throw new RestException(err);
    }
    return;
  }
 

}

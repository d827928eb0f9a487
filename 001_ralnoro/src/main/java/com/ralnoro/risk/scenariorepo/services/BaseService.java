/*
 * Reads per-user preference values from a REST preferences service and turns them into a history
 * date and a show-label flag. Each lookup gets a ServiceTemplate, which is cached in the current
 * RiskSession after it is first fetched from the Spring context. It then sends a GET for the key
 * and scans the JSON preference list in the reply. Any failure in that path is logged and yields
 * an empty string, so callers fall back to their defaults.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.rest.template.ServiceTemplate;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.svcs.web.data.prefs.PreferenceData;
import com.ralnoro.svcs.web.data.prefs.Preferences;

import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * BaseService provides methods to obtain reusable resources
 */
public class BaseService implements ApplicationContextAware
{
  private static final Log log = LogFactory.getLog(BaseService.class);

  private static final String PREFERENCES_TEMPLATE_ID = "prefsTemplate";
  private static final String DEFAULT_SCENARIO_DATE = "riskScenarioManager.defaultScenarioDate";
  private static final String SHOW_LABEL_PREF =  "riskScenarioManager.showRiskFactorLabel";

  protected ApplicationContext _appContext;

  /**
   *
   * @return ApplicationContext
   */
  public ApplicationContext getApplicationContext()
  {
    return _appContext;
  }

  @Autowired
  public void setApplicationContext(ApplicationContext ctxt)
    {
    _appContext = ctxt;
  }
  
  //Fully match for YYYYMMDD 8 digits
  private final Pattern YYYYMMDDRegex = Pattern.compile("\\p{Digit}{8}");
  private final DateTimeFormatter yyyyMMddFormat = DateTimeFormat.forPattern("yyyyMMdd");
  
  public Date getUsersHistoryDate(){
    String prefDate = null;
    prefDate = getPreferenceSetting(DEFAULT_SCENARIO_DATE);

    // Blank covers null, whitespace and the empty string returned when the lookup fails; all of
    // these give the current time.
    if (StringUtils.isBlank(prefDate)){
      return new Date();
    }

    // matches() needs the whole value to be exactly eight digits, so a value with any extra
    // character goes to the ISO parse below.
    if(YYYYMMDDRegex.matcher(prefDate).matches()){
      return LocalDate.parse(prefDate, this.yyyyMMddFormat).toDate();   
    }

    // Other values go through Joda's ISO date parsing, which throws rather than returning a
    // default when the text is not a date.
    return LocalDate.parse(prefDate).toDate();
  }

  public boolean getShowLabelPreference(){
    String pref = getPreferenceSetting(SHOW_LABEL_PREF);
    // Defaults to true when the value is unset or the lookup fails. Boolean.valueOf is true only
    // for "true" in any case, so any other non-blank text gives false.
    return StringUtils.isNotBlank(pref) ? Boolean.valueOf(pref) : true;
  }

  private String getPreferenceSetting(final String settingKey) 
  {
    try 
    {
      ServiceTemplate template = getPrefsTemplate();    
      HttpEntity<String> entity = new HttpEntity<String>("parameters", new HttpHeaders());
      // The service is asked for a single key by name, yet the reply is still scanned below for an
      // exact key match.
      String url = template.getRootUrl() + "?name=" + settingKey;
      ResponseEntity<String> resp = getPrefsTemplate().exchange(url, HttpMethod.GET, entity, String.class);

    
      ObjectMapper m = new ObjectMapper();
      // Jackson reads the body into Preferences; an empty or malformed body throws and lands in
      // the catch below.
      Preferences preferences = m.readValue(resp.getBody(), new TypeReference<Preferences>(){});
      for (PreferenceData pref : preferences.getPreferences()) 
      {
        if (pref.getKey().equals(settingKey))
        {
          return pref.getValue();
        }
      }
    }
    catch (Exception x) 
    {
      log.info("Could not read user prefererence " + settingKey + ":" + x.getMessage());
    }
    // The empty string stands for both "not found" and "lookup failed".
    return "";
  }

  private ServiceTemplate getPrefsTemplate() throws Exception
  {
    RiskSession session = RiskSessionHolder.getSession();
    // The session attribute uses the same id as the bean name, so only the first call in a session
    // goes to the application context.
    ServiceTemplate template = (ServiceTemplate)session.getAttribute(PREFERENCES_TEMPLATE_ID);
    if (template == null)
    {
      try 
      {
        template = (ServiceTemplate)getApplicationContext().getBean(PREFERENCES_TEMPLATE_ID);    
        session.setAttribute(PREFERENCES_TEMPLATE_ID,template);
      } 
      catch (Exception x)
      {
        // getRootCause gives null when there is no nested cause, and null fails instanceof, so the
        // original exception is rethrown then.
        Throwable t = ExceptionUtils.getRootCause(x);
        throw (t instanceof Exception) ? (Exception)t : x;
      }
    }
    return template;
  }
}

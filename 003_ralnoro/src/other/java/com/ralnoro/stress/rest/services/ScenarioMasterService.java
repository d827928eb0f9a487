/*
 * Reads and writes scenarios in a remote scenario repository over REST. Most calls build locale
 * headers from the session's ServiceTemplate, find the target URL among the repository's root
 * links by relation name and media types, send the request, and turn the JSON string body into
 * beans with a new Jackson ObjectMapper. getScenarios lists summaries, then fetches full details
 * for each candidate through getScenarioData and keeps only those isCompatibleWithRFW accepts. The
 * two Excel methods post the uploaded workbook as multipart form data, with an optional
 * historyDate query parameter. removeScenario takes its URL from the scenario's own links instead
 * of the root links.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.spring.Constants;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.rest.LinkUtils;
import com.ralnoro.risk.common.rest.ServiceTemplate;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenarios.Period;
import com.ralnoro.risk.scenarios.PerturbType;
import com.ralnoro.risk.scenarios.Stress;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.multipart.MultipartFile;

public class ScenarioMasterService
  extends BaseService
  implements IScenarioMasterService
{
  /**
   * Used only to log how long each detail fetch in getScenarios takes.
   */
  private static final Log log = LogFactory.getLog(ScenarioMasterService.class);

  public static final String REPOSITORY_SERVICE_NAME = "RiskCommonScenarioRepository";

  /**
   * Makes one request for the summary collection, then one more per summary that has a compatible
   * period type. For example, three summaries where one has a null period type lead to two detail
   * requests.
   */
  @Override
  @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
  public List<ScenarioDetails> getScenarios() throws Exception {
    HttpHeaders headers = getTemplate().makeLocaleHeaders();

    headers.setAccept(Arrays.asList(new MediaType[] { Constants.COLLECTION_JSON }));

    // Accept names the collection format, and Accept-Item tells the server which representation to
    // use for each element; here that is the summary form.
    headers.add("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

    Link link = LinkUtils.findLink(getRootLinks(), "scenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

    HttpEntity<String> entity = new HttpEntity("parameters", headers);

    ResponseEntity<String> resp = getTemplate().exchange(link.getHref(), HttpMethod.GET, entity, String.class, new Object[0]);

    // The anonymous TypeReference subclass keeps the generic argument at runtime, so Jackson
    // builds Scenario items instead of plain maps.
    ResourceCollection<Scenario> colScens = (ResourceCollection)new ObjectMapper().readValue((String)resp.getBody(), new TypeReference<ResourceCollection<Scenario>>()
    {
    });

    List<Scenario> scens = colScens.getItems();
    List<ScenarioDetails> out = new ArrayList();
    int count = 1;
    for (Scenario scen : scens)
    {
      String periodType = scen.getPeriodType();
      // The null check comes before Utils.isCompatiblePeriodType, so a summary without a period
      // type is skipped without a detail request.
      if ((periodType != null) && (Utils.isCompatiblePeriodType(periodType)))
      {
        int repoId = scen.getScenarioId();
        long start = System.currentTimeMillis();

        ScenarioDetails scenDet = getScenarioData(repoId);
        // count goes up only for fetched scenarios. The elapsed milliseconds are divided as longs,
        // so a 1999 ms fetch logs as 1 second.
        log.debug(count++ + ": " + (System.currentTimeMillis() - start) / 1000L + " seconds to get scenario " + repoId);
        // This second filter needs the full details, because periods and stresses are not part of
        // the summary.
        if (!isCompatibleWithRFW(scenDet)) {
          continue;
        }
        out.add(scenDet);
      }

    }

    return out;
  }

  // A scenario is usable only if every period is dated and every stress is a value perturbation.
  private boolean isCompatibleWithRFW(ScenarioDetails scenDet) {
    List periods = scenDet.getPeriods();
    for (Iterator periodIt = periods.iterator(); periodIt.hasNext(); ) { Object period = periodIt.next();
      // Returns false at the first undated period. An empty period list passes this check.
      if (((Period)period).getDate() == null)
        return false;
    }
    Map stresses = scenDet.getStresses();
    for (Iterator stressIt = stresses.values().iterator(); stressIt.hasNext(); ) { Object stress = stressIt.next();
      // Only the map's values are checked and the keys are ignored. An empty stress map passes, so
      // a scenario with no periods and no stresses is accepted.
      if (((Stress)stress).getPertType() != PerturbType.VALUE) {
        return false;
      }
    }
    return true;
  }

  /**
   * The filter is appended after "?" exactly as given, so the caller must pass query text that is
   * already encoded.
   */
  @Override
  @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
  public List<ScenarioDetails> queryScenarioData(String filter) throws Exception
  {
    HttpHeaders headers = getTemplate().makeLocaleHeaders();

    headers.setAccept(Arrays.asList(new MediaType[] { Constants.COLLECTION_JSON }));

    // This asks for the full scenario representation, not the summary, so the items can be read as
    // ScenarioDetails.
    headers.add("Accept-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8");

    Link link = LinkUtils.findLink(getRootLinks(), "scenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8");

    String url = link.getHref() + "?" + filter;

    HttpEntity entity = new HttpEntity("parameters", headers);
    ResponseEntity resp = getTemplate().exchange(url, HttpMethod.GET, entity, String.class, new Object[0]);
    ResourceCollection<ScenarioDetails> resource = (ResourceCollection)new ObjectMapper().readValue((String)resp.getBody(), new TypeReference<ResourceCollection<ScenarioDetails>>()
    {
    });
    List<ScenarioDetails> scenarios = resource.getItems();
    return scenarios;
  }

  /**
   * The URL is the collection href plus a "{scenarioId}" template variable, which the template
   * fills from the argument array. For example, key 42 gives href/42.
   */
  @Override
  @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
  public Scenario getScenarioByKey(int scenarioKey)
    throws Exception
  {
    HttpHeaders headers = getTemplate().makeLocaleHeaders();

    headers.setAccept(Arrays.asList(new MediaType[] { Scenario.MEDIA_TYPE }));

    Link link = LinkUtils.findLink(getRootLinks(), "scenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

    String url = link.getHref() + "/{scenarioId}";

    HttpEntity entity = new HttpEntity("parameters", headers);
    ResponseEntity resp = getTemplate().exchange(url, HttpMethod.GET, entity, String.class, new Object[] { Integer.valueOf(scenarioKey) });

    Scenario scenario = (Scenario)new ObjectMapper().readValue((String)resp.getBody(), new TypeReference<Scenario>()
    {
    });

    return scenario;
  }

  /**
   * Uses the same URL as getScenarioByKey. Only the Accept media type differs, and that decides
   * whether the server returns the summary or the full details.
   */
  @Override
  @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
  public ScenarioDetails getScenarioData(int scenarioKey)
    throws Exception
  {
    HttpHeaders headers = getTemplate().makeLocaleHeaders();

    headers.setAccept(Arrays.asList(new MediaType[] { ScenarioDetails.MEDIA_TYPE }));

    Link link = LinkUtils.findLink(getRootLinks(), "scenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

    String url = link.getHref() + "/{scenarioId}";

    HttpEntity entity = new HttpEntity("parameters", headers);
    ResponseEntity resp = getTemplate().exchange(url, HttpMethod.GET, entity, String.class, new Object[] { Integer.valueOf(scenarioKey) });

    ScenarioDetails scenDtls = (ScenarioDetails)new ObjectMapper().readValue((String)resp.getBody(), new TypeReference<ScenarioDetails>()
    {
    });

    return scenDtls;
  }

  /**
   * Posts the whole list in one request to the importScenarios link and returns the summaries the
   * server sends back.
   */
  @Override
  @Transactional
  public List<Scenario> addScenarios(List<ScenarioDetails> scenarios) throws Exception
  {
    ObjectMapper objectMapper = new ObjectMapper();

    HttpHeaders headers = getTemplate().makeLocaleHeaders();

    headers.setContentType(MediaType.APPLICATION_JSON);
    // Content-Item declares the element type of the JSON array in the body, just as Accept-Item
    // does for the response.
    headers.add("Content-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8");

    headers.setAccept(Arrays.asList(new MediaType[] { Constants.COLLECTION_JSON }));
    headers.add("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

    Link link = LinkUtils.findLink(getRootLinks(), "importScenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

    // The request list is serialized by the template's message converters, while the response is
    // parsed by the local objectMapper.
    HttpEntity addRequest = new HttpEntity(scenarios, headers);

    ResponseEntity addResponse = getTemplate().postForEntity(link.getHref(), addRequest, String.class, new Object[0]);

    ResourceCollection addBody = (ResourceCollection)objectMapper.readValue((String)addResponse.getBody(), new TypeReference<ResourceCollection<Scenario>>()
    {
    });

    return addBody.getItems();
  }

  /**
   * Uploads a workbook to the reportScenarios link and returns what the server reports. Each item
   * of the collection is itself a list of ScenarioDetails.
   */
  @Override
  public List<List<ScenarioDetails>> listExcelScenarios(MultipartFile file, Date historyDate) throws Exception
  {
    LinkedMultiValueMap map = new LinkedMultiValueMap();

    // A plain ByteArrayResource has no filename. Overriding getFilename gives the multipart part
    // the upload's original name, and file is effectively final so the anonymous class can read
    // it.
    ByteArrayResource contents = new ByteArrayResource(file.getBytes())
    {
      public String getFilename()
      {
        return file.getOriginalFilename();
      }
    };
    map.add("file", contents);

    HttpHeaders headers = getTemplate().makeLocaleHeaders();

    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    headers.setAccept(Arrays.asList(new MediaType[] { REPORT_MEDIA_TYPE }));

    HttpEntity listRequest = new HttpEntity(map, headers);

    Link link = LinkUtils.findLink(getRootLinks(), "reportScenarios", "multipart/form-data", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.sas.risk.scenario.report+json;charset=utf-8");

    String url = link.getHref();
    if (historyDate != null)
    {
      LocalDate local = new LocalDate(historyDate);
      // LocalDate takes the calendar day of historyDate in the JVM default time zone, and the
      // formatter prints it as year-month-day.
      url = url + "?historyDate=" + ISODateTimeFormat.yearMonthDay().print(local);
    }
    ResponseEntity listResponse = getTemplate().postForEntity(url, listRequest, String.class, new Object[0]);

    ResourceCollection listBody = (ResourceCollection)new ObjectMapper().readValue((String)listResponse.getBody(), new TypeReference<ResourceCollection<List<ScenarioDetails>>>()
    {
    });

    return listBody.getItems();
  }

  /**
   * Sends the same multipart upload as listExcelScenarios, but to the importScenarios link with a
   * spreadsheet content type, and returns scenario summaries.
   */
  @Override
  public List<Scenario> importExcelScenarios(MultipartFile file, Date historyDate) throws Exception {
    LinkedMultiValueMap map = new LinkedMultiValueMap();

    ByteArrayResource contents = new ByteArrayResource(file.getBytes())
    {
      public String getFilename()
      {
        return file.getOriginalFilename();
      }
    };
    map.add("file", contents);

    HttpHeaders headers = getTemplate().makeLocaleHeaders();

    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    headers.setAccept(Arrays.asList(new MediaType[] { Constants.COLLECTION_JSON }));
    // set replaces any earlier Accept-Item value instead of adding a second one.
    headers.set("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

    Link link = LinkUtils.findLink(getRootLinks(), "importScenarios", "multipart/form-data", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

    String url = link.getHref();
    if (historyDate != null)
    {
      LocalDate local = new LocalDate(historyDate);
      url = url + "?historyDate=" + ISODateTimeFormat.yearMonthDay().print(local);
    }

    HttpEntity addRequest = new HttpEntity(map, headers);
    ResponseEntity addResponse = getTemplate().postForEntity(url, addRequest, String.class, new Object[0]);
    ResourceCollection addBody = (ResourceCollection)new ObjectMapper().readValue((String)addResponse.getBody(), new TypeReference<ResourceCollection<Scenario>>()
    {
    });

    return addBody.getItems();
  }

  /**
   * The delete URL comes from scen.getLinks(), so scen must carry a "delete" link, for example one
   * returned by getScenarioByKey or an import.
   */
  @Override
  @Transactional
  public void removeScenario(Scenario scen) throws Exception
  {
    HttpHeaders headers = getTemplate().makeLocaleHeaders();

    Link link = LinkUtils.findLink(scen.getLinks(), "delete");
    HttpEntity entity = new HttpEntity("parameters", headers);
    // The response body is ignored.
    getTemplate().exchange(link.getHref(), HttpMethod.DELETE, entity, String.class, new Object[0]);
  }

  // The repository template is cached per session.
  @Override
  protected ServiceTemplate getTemplate()
  {
    RiskSession session = RiskSessionHolder.getSession();
    ServiceTemplate template = (ServiceTemplate)session.getAttribute("repoTemplate");
    // On the first call in a session, the bean is fetched and stored. Later calls in that session
    // reuse the same instance, including any state it holds.
    if (template == null) {
      template = (ServiceTemplate)BeanGetter.getBean("repoTemplate");
      session.setAttribute("repoTemplate", template);
    }
    return template;
  }

  /**
   * Every method except removeScenario resolves its URL through this helper, so each of those
   * calls goes through getTemplate again.
   */
  private List<Link> getRootLinks() throws Exception {
    return getTemplate().getRootLinks();
  }
}

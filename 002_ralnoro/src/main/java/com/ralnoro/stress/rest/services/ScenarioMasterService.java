/*
 * Client for a remote scenario repository reached over REST. Each operation builds locale headers
 * from a session-scoped ServiceTemplate, finds its target URL among the repository's root links by
 * relation name and media types, sends the request, and parses the JSON body with a fresh Jackson
 * ObjectMapper into scenario beans. getTemplate reads and caches the template in the RiskSession
 * from RiskSessionHolder, so every call runs in the context of that session. listScenarioDetails
 * chains listScenarios and getScenarioDetails, fetching one detail per supported summary. It keeps
 * only scenarios whose periods all carry dates and whose stresses all use value perturbations.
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
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.util.BeanGetter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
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

/**
 * The implementation class of the Scenario service to client requests connecting to the Common Scenario Repository.
 */
public class ScenarioMasterService extends BaseService implements IScenarioMasterService {

	private static final Log log = LogFactory.getLog(ScenarioMasterService.class);
	public static final String REPOSITORY_SERVICE_NAME = "RiskCommonScenarioRepository";
	/**
	 * Static handle to the instance; the constructor assigns it, so each new construction replaces
	 * the previous value.
	 */
	public static IScenarioMasterService scenarioMasterService;

	@Autowired
	public ScenarioMasterService(DataSource dataSource) {
		scenarioMasterService = this;

	}

	/**
	 * @inheritDoc
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<ScenarioDetails> listScenarioDetails() throws Exception {
		// One request fetches the summaries; the loop below then issues one detail request per
		// summary that passes the period-type check.
		List<Scenario> scens = listScenarios();

		List<ScenarioDetails> out = new ArrayList<ScenarioDetails>();

		// Numbers only the scenarios that reach the detail fetch, so skipped ones leave no gap in
		// the log sequence.
		int count = 1;
		for (Scenario scen : scens) {
			String periodType = scen.getPeriodType();
			// Unsupported period types are dropped before any detail request, so they cost no
			// extra call.
			if (!TimePeriod.isSupportedPeriodType(periodType)) {
				continue;
			}

			int repoId = scen.getScenarioId();

			long start = System.currentTimeMillis();
			// A null history date selects the current version in ScenarioDetails.MEDIA_TYPE rather
			// than the fixed form.
			ScenarioDetails scenDet = getScenarioDetails(repoId, null);
			// Integer division truncates the elapsed time, so a 1500 ms fetch logs as 1 second and
			// any fetch under 1000 ms logs as 0.
			log.debug((count++) + ": " + (System.currentTimeMillis() - start) / 1000 + " seconds to get scenario "
			        + repoId);

			// Filtering happens after the fetch, because compatibility depends on periods and
			// stresses that only the detail form carries.
			if (isNativelyCompatibleWithRFW(scenDet)) {
				out.add(scenDet);
			} else {
				log
				        .debug("Not returning scenario because it is not compatible with RFW (user should consider using other APIs that return this scenario in a format compatible with RFW): "
				                + scenDet.getName());
			}
		}

		return out;
	}

	/**
	 * Returns false at the first period without a date or the first stress whose type is not
	 * VALUE; with empty periods and stresses it returns true. Both collections must be non-null,
	 * or the loops throw NullPointerException. Example: two dated periods plus one stress of
	 * another type gives false.
	 */
	public static boolean isNativelyCompatibleWithRFW(ScenarioDetails scenDet) {
		// Check the periods.
		List<Period> periods = scenDet.getPeriods();
		for (Period period : periods) {
			if (period.getDate() == null) {
				return false;
			}
		}

		// Check the perturbation types.
		Map<String, Stress> stresses = scenDet.getStresses();
		for (Stress stress : stresses.values()) {
			if (stress.getPertType() != PerturbType.VALUE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<Scenario> listScenarios() throws Exception {
		// Add custom headers to request language and response media type.
		HttpHeaders headers = getTemplate().makeLocaleHeaders();
		// Accept names the collection wrapper, while Accept-Item asks for each item in summary
		// form, matching the Scenario type parsed below.
		headers.setAccept(Arrays.asList(Constants.COLLECTION_JSON));
		headers.add("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

		// Get the resource URI
		Link link = LinkUtils.findLink(getRootLinks(), "scenarios",
		        "application/vnd.sas.collection+json",
		        "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

		// Create the entity (headers and parameters) to send to the service.
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

		// Call the service
		ResponseEntity<String> resp = getTemplate().exchange(link.getHref(), HttpMethod.GET, entity, String.class);

		// Retrieve the JSON from the response.
		ResourceCollection<Scenario> colScens = new ObjectMapper().readValue(resp.getBody(),
		        new TypeReference<ResourceCollection<Scenario>>() {
		        });

		// Extract the list of SCENARIO objects.
		List<Scenario> scens = colScens.getItems();
		return scens;
	}

	/**
	 * Object form of the fixed media type, used with setAccept in getScenarioDetails; the string
	 * form below goes into the raw Accept-Item header in queryScenarioDetails.
	 */
	private static final MediaType SCENARIO_FIXED_MEDIA_TYPE = new MediaType(
			"application",
			"vnd.sas.risk.scenario.fixed+json",
			Charset.forName("utf-8"));

	private static final String SCENARIO_FIXED_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.fixed+json;charset=utf-8";

	/**
	 * @inheritDoc
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<ScenarioDetails> queryScenarioDetails(String filter, Date historyDate) throws Exception {
		// The filter is appended verbatim after "?", so the caller must pass an already encoded
		// query string; a null filter yields the literal text "null" in the URL.
		HttpHeaders headers = getTemplate().makeLocaleHeaders();
		headers.setAccept(Arrays.asList(Constants.COLLECTION_JSON));

		if (historyDate != null) {
			// With a history date each item is requested in the fixed form; the link lookup below
			// still matches the plain scenario item type in both cases.
			headers.add("Accept-Item", SCENARIO_FIXED_MEDIA_TYPE_VALUE);
		} else {
			headers.add("Accept-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8");
		}

		Link link = LinkUtils.findLink(getRootLinks(), "scenarios",
		        "application/vnd.sas.collection+json",
		        "application/vnd.sas.risk.scenario+json;charset=utf-8");
		// Example: filter "name=x" plus a history date gives href + "?name=x&historyDate="
		// followed by the date as yyyy-MM-dd, which is why this join uses "&".
		String url = link.getHref() + "?" + filter;
		if (historyDate != null) {
			// Format history date.
			LocalDate local = new LocalDate(historyDate);
			// The Date is converted to a LocalDate in the JVM default time zone, so the printed
			// day can differ from the day in UTC.
			url += "&" + "historyDate=" + ISODateTimeFormat.yearMonthDay().print(local);
		}
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		ResponseEntity<String> resp = getTemplate().exchange(url, HttpMethod.GET, entity, String.class);

		ResourceCollection<ScenarioDetails> resource = new ObjectMapper().readValue(resp.getBody(),
		        new TypeReference<ResourceCollection<ScenarioDetails>>() {
		        });

		// Items are parsed as full ScenarioDetails, not summaries, matching the Accept-Item chosen
		// above.
		List<ScenarioDetails> scenarios = resource.getItems();
		return scenarios;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public Scenario getScenarioById(int scenId) throws Exception {
		// Add custom headers to request language and response media type.
		HttpHeaders headers = getTemplate().makeLocaleHeaders();
		// Only a single resource is requested here, so Accept names the Scenario type directly
		// with no Accept-Item.
		headers.setAccept(Arrays.asList(Scenario.MEDIA_TYPE));

		// Get the resource URI
		Link link = LinkUtils.findLink(getRootLinks(), "scenarios",
		        "application/vnd.sas.collection+json",
		        "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

		// The {scenarioId} placeholder is expanded from the trailing scenId argument of exchange,
		// not by string concatenation.
		String url = link.getHref() + "/{scenarioId}";

		// Create the entity (headers and parameters) to send to the service.
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

		ResponseEntity<String> resp = getTemplate().exchange(url, HttpMethod.GET, entity, String.class, scenId);

		// Retrieve the JSON from the response.
		Scenario scenario = new ObjectMapper().readValue(resp.getBody(), new TypeReference<Scenario>() {
		});

		return scenario;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public ScenarioDetails getScenarioDetails(int scenId, Date historyDate) throws Exception {
		HttpHeaders headers = getTemplate().makeLocaleHeaders();
		if (historyDate != null) {
			// Historical requests ask for the fixed form; otherwise the detail media type declared
			// on ScenarioDetails is used.
			headers.setAccept(Arrays.asList(SCENARIO_FIXED_MEDIA_TYPE));
		} else {
			headers.setAccept(Arrays.asList(ScenarioDetails.MEDIA_TYPE));
		}

		Link link = LinkUtils.findLink(getRootLinks(), "scenarios", "application/vnd.sas.collection+json",
				"application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

		String url = link.getHref() + "/{scenarioId}";
		if (historyDate != null) {
			LocalDate local = new LocalDate(historyDate);
			// The base URL carries no query here, so the history date starts the query string with
			// "?".
			url += "?historyDate=" + ISODateTimeFormat.yearMonthDay().print(local);
		}

		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		ResponseEntity<String> resp = getTemplate().exchange(url, HttpMethod.GET, entity, String.class, scenId);
		ScenarioDetails scenDtls = new ObjectMapper().readValue(resp.getBody(), new TypeReference<ScenarioDetails>() {
		});

		return scenDtls;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@Transactional
	public List<Scenario> addScenarios(List<ScenarioDetails> scenarios) throws Exception {
		ObjectMapper objectMapper = new ObjectMapper();

		// Create a common request headers.
		HttpHeaders headers = getTemplate().makeLocaleHeaders();

		// The body is a JSON array; Content-Item tells the repository that each element is a full
		// scenario.
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("Content-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8");
		headers.setAccept(Arrays.asList(Constants.COLLECTION_JSON));
		headers.add("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

		// Get the resource URI
		Link link = LinkUtils.findLink(getRootLinks(), "importScenarios", "application/vnd.sas.collection+json",
				"application/vnd.sas.risk.scenario+json;charset=utf-8", "application/vnd.sas.collection+json",
				"application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

		// Create the entity (headers and parameters) to send to the service.
		HttpEntity<List<ScenarioDetails>> addRequest = new HttpEntity<List<ScenarioDetails>>(scenarios, headers);
		// Call the service
		ResponseEntity<String> addResponse = getTemplate().postForEntity(link.getHref(), addRequest, String.class);
		// The repository answers with summaries of the stored scenarios, so the returned list
		// holds Scenario objects rather than the details sent.
		ResourceCollection<Scenario> addBody = objectMapper.readValue(addResponse.getBody(),
		        new TypeReference<ResourceCollection<Scenario>>() {
		        });

		// Extract the list of SCENARIO objects.
		return addBody.getItems();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<List<ScenarioDetails>> listExcelScenarios(MultipartFile file, Date historyDate)
			throws Exception {
		LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();

		// The override gives the multipart part a file name; ByteArrayResource returns none by
		// default, so without it the upload would lack a file name.
		ByteArrayResource contents = new ByteArrayResource(file.getBytes()) {
			public String getFilename() {
				return file.getOriginalFilename();
			}
		};
		map.add("file", contents);

		HttpHeaders headers = getTemplate().makeLocaleHeaders();

		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		// The response is a report rather than a scenario collection, so the report media type is
		// requested.
		headers.setAccept(Arrays.asList(REPORT_MEDIA_TYPE));

		HttpEntity<LinkedMultiValueMap<String, Object>> listRequest = new HttpEntity<LinkedMultiValueMap<String, Object>>(
				map, headers);

		// Get the report URI from links
		Link link = LinkUtils.findLink(getRootLinks(), "reportScenarios", "multipart/form-data",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"application/vnd.sas.risk.scenario.report+json;charset=utf-8");

		String url = link.getHref();

		if (historyDate != null) {
			LocalDate local = new LocalDate(historyDate);
			url += "?historyDate=" + ISODateTimeFormat.yearMonthDay().print(local);
		}

		ResponseEntity<String> listResponse = getTemplate().postForEntity(url, listRequest, String.class);

		// Each collection item is itself a list of ScenarioDetails, giving one inner list per item
		// of the report.
		ResourceCollection<List<ScenarioDetails>> listBody = new ObjectMapper().readValue(listResponse.getBody(),
				new TypeReference<ResourceCollection<List<ScenarioDetails>>>() {
				});

		return listBody.getItems();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<Scenario> importExcelScenarios(MultipartFile file, Date historyDate)
			throws Exception {

		// Create the POST data.
		LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();

		// Same file-name override as in listExcelScenarios, so the uploaded part keeps the
		// client's file name.
		ByteArrayResource contents = new ByteArrayResource(file.getBytes()) {
			public String getFilename() {
				return file.getOriginalFilename();
			}
		};
		map.add("file", contents);

		// Create a common request if the headers are the same
		HttpHeaders headers = getTemplate().makeLocaleHeaders();

		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		headers.setAccept(Arrays.asList(Constants.COLLECTION_JSON));
		// set replaces any Accept-Item already in the locale headers, whereas the other methods
		// use add.
		headers.set("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

		// Same relation as in addScenarios, but matching the multipart and spreadsheet types
		// selects the upload variant of the import link.
		Link link = LinkUtils.findLink(getRootLinks(), "importScenarios", "multipart/form-data",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"application/vnd.sas.collection+json",
				"application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

		String url = link.getHref();

		if (historyDate != null) {
			LocalDate local = new LocalDate(historyDate);
			url += "?historyDate=" + ISODateTimeFormat.yearMonthDay().print(local);
		}

		HttpEntity<LinkedMultiValueMap<String, Object>> addRequest = new HttpEntity<LinkedMultiValueMap<String, Object>>(
				map, headers);

		// Now, add, and get the embedded list.
		ResponseEntity<String> addResponse = getTemplate().postForEntity(url, addRequest, String.class);

		ResourceCollection<Scenario> addBody = new ObjectMapper().readValue(addResponse.getBody(),
				new TypeReference<ResourceCollection<Scenario>>() {
				});

		return addBody.getItems();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@Transactional
	public void removeScenario(Scenario scen) throws Exception {

		HttpHeaders headers = getTemplate().makeLocaleHeaders();

		// The delete URL comes from the scenario's own links, not the root links, so scen must
		// carry a "delete" link, as returned by the repository.
		Link link = LinkUtils.findLink(scen.getLinks(), "delete");

		// Create the entity (headers and parameters) to send to the service.
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

		// The response body is discarded; completion without an exception is the only result.
		getTemplate().exchange(link.getHref(), HttpMethod.DELETE, entity, String.class);
	}

	@Override
	protected ServiceTemplate getTemplate() {
		// The template is cached per session, so each session resolves the "repoTemplate" bean
		// once and reuses it on later calls.
		RiskSession session = RiskSessionHolder.getSession();
		ServiceTemplate template = (ServiceTemplate) session.getAttribute("repoTemplate");
		// On the first call in a session the attribute is absent, so the bean is looked up and
		// stored for later requests.
		if (template == null) {
			template = (ServiceTemplate) BeanGetter.getBean("repoTemplate");
			session.setAttribute("repoTemplate", template);
		}

		return template;
	}

	private List<Link> getRootLinks() throws Exception {
		// Every operation resolves its target URL from these links rather than from fixed paths,
		// so each method calls this before sending its request.
		return getTemplate().getRootLinks();
	}
}

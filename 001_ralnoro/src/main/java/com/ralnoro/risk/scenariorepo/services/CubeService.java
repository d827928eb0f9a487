/*
 * Proxies calls from this web tier to a remote risk REST service and turns the JSON replies into
 * API objects. Each method builds a URL, either from the incoming request's path and query or from
 * links returned by earlier calls, adds locale headers and media types, and sends it through a
 * ServiceTemplate cached in the user's session. Replies are parsed with Jackson. Opening a stress
 * context or a context tree stores its links and run date in the session, and getVariableHistory
 * reads both later, so one of those must run first in the same session. Close and keep-alive calls
 * release or extend server-side cube state.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.analytics.riskhp.api.CubeDetails;
import com.ralnoro.analytics.riskhp.api.CubeMetadata;
import com.ralnoro.analytics.riskhp.api.CubeParms;
import com.ralnoro.analytics.riskhp.api.Folder;
import com.ralnoro.analytics.riskhp.api.ItemType;
import com.ralnoro.analytics.riskhp.api.RiskFactor;
import com.ralnoro.analytics.riskhp.api.RiskFactorHistory;
import com.ralnoro.analytics.riskhp.api.Variable;
import com.ralnoro.analytics.riskhp.api.VariableTree;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.template.ServiceTemplate;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenariorepo.api.Period;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.StressContext;
import com.ralnoro.risk.scenariorepo.api.StressMatrix;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.util.CubeLocation;
import com.ralnoro.services.util.DateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.LocalDate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class CubeService extends BaseService {
	
	public static final String APPLICATION_JSON_UTF8_VALUE = "application/json;charset=utf-8";
	public static final String COLLECTION_JSON_UTF8_VALUE = "application/vnd.sas.collection+json;charset=utf-8";
	
	/**
	 * Returns true only when the session attribute holds Boolean.TRUE; a missing value or a value
	 * of another type yields false.
	 */
	public static boolean canSeeCubes() {
		Object canSeeCubes = RiskSessionHolder.getSession().getAttribute("SASHighPerformanceRisk");
		return canSeeCubes instanceof Boolean && (Boolean) canSeeCubes;
	}
			
	/**
	 * Shared Jackson mapper used by most parse steps; getCube and getContextTree create their own
	 * mapper instead.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();
    
	public List<Link> getRootLinks() throws Exception {
		return getTemplate().getRootLinks();
	}
	
	/**
	 * Returns the session's template. On first use it fetches the "hpRiskTemplate" bean from the
	 * application context and stores it in the session, so later calls in that session reuse the
	 * same instance.
	 */
	private ServiceTemplate getTemplate() throws Exception {
		RiskSession session = RiskSessionHolder.getSession();
		ServiceTemplate template = (ServiceTemplate) session.getAttribute("hpRiskTemplate");
		if (template == null) {
			try {
				template = (ServiceTemplate) _appContext.getBean("hpRiskTemplate");
				session.setAttribute("hpRiskTemplate", template);
			} catch (Exception x) {
				// Rethrows the root cause when it is an Exception, so callers see the underlying
				// failure; if there is no cause, or the cause is an Error, the original exception
				// is thrown.
				Throwable t = ExceptionUtils.getRootCause(x);
				throw (t instanceof Exception) ? (Exception) t : x;
			}
		}
		return template;
	}
	
	/**
	 * Forwards a GET for the request's own path, with the query rebuilt from parms, and reads the
	 * reply as a collection of folders; Accept-Item names the media type expected for each item.
	 */
	public ResourceCollection<Folder> getCubes(HttpServletRequest request, Map<String, Object> parms) throws Exception {
		ServiceTemplate template = getTemplate();
		String url = LinkUtils.makeRelativeUri(template.getRootUrl(), request.getPathInfo(), CubeParms.getQueryString(parms));

		HttpHeaders headers = template.makeLocaleHeaders();
		headers.set("Accept", COLLECTION_JSON_UTF8_VALUE);
		headers.add("Accept-Item", "application/vnd.sas.risk.folder+json;charset=utf-8");
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

		ResponseEntity<String> resp = template.exchange(url, HttpMethod.GET, entity, String.class);
		ResourceCollection<Folder> resource = objectMapper.readValue(resp.getBody(), new TypeReference<ResourceCollection<Folder>>(){});
		
		return resource;
	}

	public CubeDetails getCube(String cubeId, Map<String, Object> parms) throws Exception {
		// Rejects a null or empty id before any remote call is made.
		if (StringUtils.isEmpty(cubeId)) {
			String msg = I18NResolver.getText("no.cube.id.specified.txt", "");
			throw new RestException(HttpStatus.BAD_REQUEST.ordinal(), 0, msg, null);
		}
		
		Link link = LinkUtils.findLinkByRel(getRootLinks(), "cubes");
 		// The {cubeId} placeholder is filled by the extra cubeId argument to exchange, so a root
 		// link ending in "/cubes" plus id "c1" targets "/cubes/c1" followed by the query string.
 		String url = link.getHref() + "/{cubeId}" + CubeParms.getQueryString(parms);
 		
		HttpHeaders headers = getTemplate().makeLocaleHeaders();
		headers.set("Accept", "application/vnd.sas.risk.cube.summary+json;charset=utf-8");
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

		ResponseEntity<String> resp = getTemplate().exchange(url, HttpMethod.GET, entity, String.class, cubeId);
		CubeDetails cube = new ObjectMapper().readValue(resp.getBody(), new TypeReference<CubeDetails>() {});

		return cube;
	}

	public CubeMetadata openCube(HttpServletRequest request, String cubeId, Map<String, Object> parms) throws Exception {
		ServiceTemplate template = getTemplate();
		// substring(1) drops the leading slash of the path info, so "/cubes/c1/open" becomes
		// "cubes/c1/open" before it is joined to the root URL; the path info must be non-null. The
		// query string is passed on without decoding.
		String url = LinkUtils.makeRelativeUri(template.getRootUrl(), request.getPathInfo().substring(1), request.getQueryString());
		HttpHeaders headers = getTemplate().makeLocaleHeaders();
		headers.set(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_UTF8_VALUE);
		headers.set("Accept", "application/vnd.sas.risk.cube+json;charset=utf-8");
		// The parms map is sent as the JSON request body.
		HttpEntity<Map<String, Object>> entity = new HttpEntity<Map<String, Object>>(parms, headers);
		
		ResponseEntity<String> response = getTemplate().postForEntity(url, entity, String.class);
		CubeMetadata resource = objectMapper.readValue(response.getBody(), new TypeReference<CubeMetadata>(){});
		
		return resource;
	}
	
	/**
	 * Opens a cube obtained from getCube through its "openStress" link, which must match the JSON
	 * request type and the cube response type; the body is an empty JSON object.
	 */
	public CubeMetadata openCube(CubeDetails cube) throws Exception {

		Link link = LinkUtils.findLink(cube.getLinks(), "openStress", APPLICATION_JSON_UTF8_VALUE, null, "application/vnd.sas.risk.cube+json;charset=utf-8"); 
		String url = link.getHref();

		// post the request...
		HttpHeaders headers = getTemplate().makeLocaleHeaders();
		headers.set(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_UTF8_VALUE);
		headers.set("Accept", "application/vnd.sas.risk.cube+json;charset=utf-8");
		
		Map<String, Object> parms = new HashMap<String, Object>();		
		HttpEntity<Map<String, Object>> openRequest = new HttpEntity<Map<String, Object>>(parms, headers);		
		
		ResponseEntity<String> openResponse = getTemplate().postForEntity(url, openRequest, String.class);
		CubeMetadata resource = objectMapper.readValue(openResponse.getBody(), new TypeReference<CubeMetadata>(){});

		return resource;
	}
	
	public void closeCube(HttpServletRequest request) throws Exception {
		
		ServiceTemplate template = getTemplate();
		String url = LinkUtils.makeRelativeUri(template.getRootUrl(), request.getPathInfo(), null);
		
		HttpHeaders headers = getTemplate().makeLocaleHeaders();
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

		getTemplate().exchange(url, HttpMethod.DELETE, entity, String.class);
	}

	/**
	 * Closes the cube only when it carries a "close" link; without one the call does nothing.
	 */
	public void closeCube(CubeDetails cube) throws Exception {

		Link link = LinkUtils.findOptionalLink(cube.getLinks(), "close", null, null, null, null);

		if (link != null) {
			HttpHeaders headers = getTemplate().makeLocaleHeaders();
			HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
			getTemplate().exchange(link.getHref(), HttpMethod.DELETE, entity, String.class);
		}
	}
	
	/**
	 * POSTs to the request's own path to keep the server-side cube alive; the response body is not
	 * read.
	 */
	public void keepAlive(HttpServletRequest request) throws Exception {
		ServiceTemplate template = getTemplate();
		String url = LinkUtils.makeRelativeUri(template.getRootUrl(), request.getPathInfo(), null);
		HttpHeaders headers = getTemplate().makeLocaleHeaders();
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		getTemplate().exchange(url, HttpMethod.POST, entity, String.class);
	}
	
	public ResourceCollection<Variable> getCubeVariables(HttpServletRequest request, ItemType varType) throws Exception {
		ServiceTemplate template = getTemplate();
		String url = LinkUtils.makeRelativeUri(template.getRootUrl(), request.getPathInfo().substring(1), decodeQuery(request.getQueryString()));
		HttpEntity<String> entity = new HttpEntity<String>("parameters", template.makeLocaleHeaders());

		ResponseEntity<String> resp = template.exchange(url, HttpMethod.GET, entity, String.class);
		ResourceCollection<? extends Variable> variables =  new ResourceCollection<Variable>();
		// Only risk-factor variables are parsed from the reply; any other type returns an empty
		// collection and the fetched body is discarded.
		switch (varType) {
		case riskFactor:
			variables = objectMapper.readValue(resp.getBody(), new TypeReference<ResourceCollection<RiskFactor>>() {});
			break;
		default:
			variables = new ResourceCollection<Variable>();
			break;
		}

		return (ResourceCollection<Variable>) variables;
	}

	/**
	 * Resolves the URL from the incoming request, with its query decoded by decodeQuery, and
	 * delegates to doGetVariableDefinitions.
	 */
	public List<VariableTree.Node> getVariableDefinitions(HttpServletRequest request, List<String> varNames, String cubeId, String dataSourceArgs) throws Exception {
		ServiceTemplate template = getTemplate();
		String url = LinkUtils.makeRelativeUri(template.getRootUrl(), request.getPathInfo().substring(1), decodeQuery(request.getQueryString()));
		return doGetVariableDefinitions(url, cubeId, varNames);
	}
	
	/**
	 * Uses the opened cube's "variableDefinitions" link and the cube id from its details instead
	 * of the request path.
	 */
	public List<VariableTree.Node> getVariableDefinitions(CubeMetadata metadata, List<String> varNames) throws Exception {
		Link link = LinkUtils.findLink(metadata.getLinks(), "variableDefinitions", APPLICATION_JSON_UTF8_VALUE, null, COLLECTION_JSON_UTF8_VALUE, "application/vnd.sas.risk.variable+json;charset=utf-8");
		return doGetVariableDefinitions(link.getHref(), metadata.getCubeDetails().getId(), varNames);
	}

	private List<VariableTree.Node> doGetVariableDefinitions(String url, String cubeId, List<String> varNames) throws Exception {
		ServiceTemplate template = getTemplate();
		HttpHeaders headers = template.makeLocaleHeaders();
		headers.set("Accept", COLLECTION_JSON_UTF8_VALUE);
		headers.add("Accept-Item", "application/vnd.sas.risk.variable+json;charset=utf-8");
		HttpEntity<List<String>> entity = new HttpEntity<List<String>>(varNames, headers);

		// The requested names are posted as a JSON array; cubeId fills any {cubeId} placeholder in
		// the URL.
		ResponseEntity<String> response = getTemplate().postForEntity(url, entity, String.class, cubeId);

		VariableTree tree = new VariableTree();
		// The self link is the URL with every occurrence of the root URL and of "/variables"
		// removed, so root R plus "cubes/c1/variables" gives "/cubes/c1".
		String uri = "/" + StringUtils.remove(url, template.getRootUrl());
		tree.setSelfLink(LinkUtils.makeLink("GET", "self", StringUtils.remove(uri, "/variables"), "application/vnd.sas.risk.variable.tree+json;charset=utf-8"));
		
		ResourceCollection<VariableTree.Node> variables = objectMapper.readValue(response.getBody(), new TypeReference<ResourceCollection<VariableTree.Node>>() {});
		return variables.getItems();
	}

	/**
	 * Fetches the history of the named variables for the cube and returns it as a scenario whose
	 * stress matrix holds only dates up to historyDate.
	 */
	public ScenarioDetails getVariableHistory(List<String> varNames, String cubeId, Date historyDate) throws Exception {
		
		RiskSession session = RiskSessionHolder.getSession();
		List<Link> contextLinks = (List<Link>) session.getAttribute(CONTEXT_LINKS_KEY);
		String runDate = (String) session.getAttribute(CONTEXT_RUNDATE_KEY);

		// default to the context run date
		if (historyDate == null) {
			// The run date is the one stored by getStressContext or getContextTree; it must be
			// present and in a form LocalDate.parse accepts.
			historyDate = LocalDate.parse(runDate).toDate();
		}
		
		// Searches the context's links first and falls back to the service root links.
		Link link = findHistoryLink(contextLinks);

		HttpHeaders headers = getTemplate().makeLocaleHeaders();
		headers.set("Accept", "application/vnd.sas.risk.history+json;charset=utf-8");
		headers.set("Content-Type", "application/json");
		HttpEntity<List<String>> entity = new HttpEntity<List<String>>(varNames, headers);
		ResponseEntity<String> openResponse = getTemplate().postForEntity(link.getHref(), entity, String.class, cubeId);

		RiskFactorHistory history = objectMapper.readValue(openResponse.getBody(), new TypeReference<RiskFactorHistory>(){});
		
		return ScenarioDetails.makeVariableHistory("", historyDate, makeStressMatrix(history, historyDate));
	}
	
	/**
	 * Session keys are prefixed with the class's toString form, "class " plus its full name, so
	 * they do not clash with other session attributes.
	 */
	private static final String CONTEXT_LINKS_KEY = CubeService.class + "_contextLinks";
	private static final String CONTEXT_RUNDATE_KEY = CubeService.class + "_runDate";
	
	/**
	 * Fetches the cube, opens it and builds the context from the comma-separated field list. The
	 * links are copied into a new list before being stored with the run date for
	 * getVariableHistory.
	 */
	public StressContext getStressContext(String cubeId, Map<String, Object> parms, String fieldsList) throws Exception {
		CubeDetails cube = getCube(cubeId, parms);
		CubeMetadata metadata = openCube(cube);
		StressContext context = new StressContext(metadata, StringUtils.split(fieldsList, ','));
		
		RiskSession session = RiskSessionHolder.getSession();
		session.setAttribute(CONTEXT_LINKS_KEY, new ArrayList<Link>(metadata.getLinks()));
		session.setAttribute(CONTEXT_RUNDATE_KEY, context.getRunDate());
		
		return context;
	}
	
	/**
	 * Loads the tree of the given type below the cube's summary self link, and records its links
	 * and run date in the session, replacing any stored by an earlier context.
	 */
	public VariableTree getContextTree(String cubeId, String treeType, Map<String, Object> parms) throws Exception {
		CubeDetails cube = getCube(cubeId, parms);
		Link link = LinkUtils.findLink(cube.getLinks(), "self", "application/vnd.sas.risk.cube.summary+json;charset=utf-8");
		
		// build the tree URL, including the member filter, if any
		Object filter = parms.get("filter");
		// ObjectUtils.toString maps a missing filter to "", so the query is added only for a
		// non-empty value; filter "abc" gives "filter=abc".
		String filterQry = StringUtils.isNotEmpty(ObjectUtils.toString(filter)) ? "filter="+filter : "";
		String href = LinkUtils.makeRelativeUri(link.getHref(), treeType, filterQry);
		
		HttpHeaders headers = getTemplate().makeLocaleHeaders();
		headers.set("Accept", "application/vnd.sas.risk.variable.tree+json;charset=utf-8");
		headers.set("Content-Type", "application/json");
		HttpEntity<String> request = new HttpEntity<String>("parameters", headers);
		ResponseEntity<String> response = getTemplate().exchange(href, HttpMethod.GET, request, String.class);
		
		VariableTree context = new ObjectMapper().readValue(response.getBody(), new TypeReference<VariableTree>() {});
		
		RiskSession session = RiskSessionHolder.getSession();
		session.setAttribute(CONTEXT_LINKS_KEY, context.getLinks());
		session.setAttribute(CONTEXT_RUNDATE_KEY, context.getRunDate());
		
		return context;
	}
	
	/**
	 * Proxies a GET for the request's path with its query decoded, and returns the member
	 * collection as parsed.
	 */
	public ResourceCollection<VariableTree.Node> getContextMembers(HttpServletRequest request) throws Exception {
		ServiceTemplate template = getTemplate();
		String url = LinkUtils.makeRelativeUri(template.getRootUrl(), request.getPathInfo().substring(1), decodeQuery(request.getQueryString()));
		HttpHeaders headers = template.makeLocaleHeaders();
		headers.set("Accept", CubeService.COLLECTION_JSON_UTF8_VALUE);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

		ResponseEntity<String> response = template.exchange(url, HttpMethod.GET, entity, String.class);
		ResourceCollection<VariableTree.Node> variables = objectMapper.readValue(response.getBody(), new TypeReference<ResourceCollection<VariableTree.Node>>() {});

		return variables;
	}

	/**
	 * Unlike the member lookups, this passes the query string through without decoding.
	 */
	public VariableTree.Node getContextVariable(HttpServletRequest request, String varId) throws Exception {
		ServiceTemplate template = getTemplate();
		String url = LinkUtils.makeRelativeUri(template.getRootUrl(), request.getPathInfo().substring(1), request.getQueryString());
		HttpHeaders headers = template.makeLocaleHeaders();
		headers.set("Accept", "application/vnd.sas.risk.variable+json;charset=utf-8");
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

		ResponseEntity<String> response = template.exchange(url, HttpMethod.GET, entity, String.class);
		VariableTree.Node variable = objectMapper.readValue(response.getBody(), new TypeReference<VariableTree.Node>() {});

		return variable;
	}

	/**
	 * Proxies a GET in the same way as getContextMembers, with the query decoded.
	 */
	public ResourceCollection<VariableTree.Node> getContextVariableMembers(HttpServletRequest request, String varId) throws Exception {
		ServiceTemplate template = getTemplate();
		String url = LinkUtils.makeRelativeUri(template.getRootUrl(), request.getPathInfo().substring(1), decodeQuery(request.getQueryString()));
		HttpHeaders headers = template.makeLocaleHeaders();
		headers.set("Accept", CubeService.COLLECTION_JSON_UTF8_VALUE);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

		ResponseEntity<String> response = template.exchange(url, HttpMethod.GET, entity, String.class);
		ResourceCollection<VariableTree.Node> variables = objectMapper.readValue(response.getBody(), new TypeReference<ResourceCollection<VariableTree.Node>>() {});

		return variables;
	}

	/**
	 * Returns "" for a null or empty query. Otherwise each "&"-separated piece is URL-decoded as
	 * UTF-8 and rejoined, so "a=x%20y&b=1" becomes "a=x y&b=1". StringUtils.split skips empty
	 * pieces, so "a=1&&b=2" comes back as "a=1&b=2".
	 */
	private String decodeQuery(String query) throws UnsupportedEncodingException {
		if (StringUtils.isEmpty(query)) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String parm : StringUtils.split(query, "&")) {
			sb.append(delim).append(URLDecoder.decode(parm, "UTF-8"));
			delim = "&";
		}
		return sb.toString();
	}

	/**
	 * Deletes the context's server resource only when it carries a "close" link.
	 */
	public void closeContext(StressContext context) throws Exception {

		Link link = LinkUtils.findOptionalLink(context.getLinks(), "close", null, null, null, null);

		if (link != null) {
			HttpHeaders headers = getTemplate().makeLocaleHeaders();
			HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
			getTemplate().exchange(link.getHref(), HttpMethod.DELETE, entity, String.class);
		}
	}

	/**
	 * Builds a matrix of variable by period from the history, with one period per history date up
	 * to historyDate.
	 */
	private StressMatrix makeStressMatrix(RiskFactorHistory history, Date historyDate) {
		StressMatrix matrix = new StressMatrix();

		// iterate over dates
		for (Double sasdate : history.getDates()) {
			// History dates are day counts; multiplying by 86400 (24*60*60) gives seconds, so 2.0
			// becomes 172800.0 before conversion to a Java date.
			Date date = new Date(DateUtil.SASDateTimeToJavaDate(sasdate * 24.0 * 60.0 * 60.0, null));
			if (date.after(historyDate)) {
				// Iteration stops at the first date later than historyDate, so no entry after it
				// is visited.
				break;
			}
			Period p = new Period(date);
			// iterate over factors on this date
			for (String variable : history.getRiskFactorNames()) {
				Double histValue = history.getRiskFactorData(variable).get(sasdate);
				// A variable with no value on this date is stored as NaN, so every cell in the
				// period is set.
				matrix.setValue(variable, p, histValue == null ? Double.NaN : histValue.doubleValue());
			}
		}
		return matrix;
	}

	/**
	 * Expands the compressed location argument into a parameter map via CubeLocation, then fetches
	 * the cube as the map-based getCube does.
	 */
	public CubeDetails getCube(String cubeId, String compressedArgs) throws Exception {
		CubeLocation cubeLoc = new CubeLocation(compressedArgs);
		return getCube(cubeId, cubeLoc.getParms());
	}

	/**
	 * Returns the history link from the given links or, failing that, from the root links; it is
	 * null when neither has one.
	 */
	public Link findHistoryLink(List<Link> links) throws Exception {

		Link link = LinkUtils.findOptionalLink(links, "history", "application/json", null, "application/vnd.sas.risk.history+json;charset=utf-8", "");
		if (link != null) {
			return link;
		}
		// couldn't get link from scenario cube... try Risk root
		List<Link> rootLinks = getTemplate().getRootLinks();
		return LinkUtils.findOptionalLink(rootLinks, "history", "application/json", null, "application/vnd.sas.risk.history+json;charset=utf-8", null);
	}
}

/*
 * Bridges the application's dimension, hierarchy, project and sheet configuration to a remote
 * planning REST service reached through a Spring RestTemplate, and writes the resulting scope id
 * and code back to the sheet_definition table through JDBC. Every request sends the token held in
 * the token field, which only forceLogin assigns; many request paths first call ensureLoggedIn,
 * which logs in when no token exists or logs in again after a 401 on a probe call. Each login
 * rebuilds a PlanningCache holding the account, analysis, currency and source dimensions with
 * their default members and hierarchies, creating the RFW_DEF ones that are missing.
 * createCPSArtifacts then pushes a project's dimensions and members, its hierarchies, a planning
 * area and a scope in that order, because each step needs ids returned by the one before. The
 * private list and get helpers share the GET handling, while each create method POSTs one resource
 * type under its own media type.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.cps.representations.CPSExchangeRateGroup;
import com.ralnoro.cps.representations.CPSExchangeRateSet;
import com.ralnoro.cps.representations.CPSModelHierarchyDetails;
import com.ralnoro.cps.representations.CPSPlanningArea;
import com.ralnoro.cps.representations.CPSScope;
import com.ralnoro.cps.representations.CPSWritebackSupport;
import com.ralnoro.solutions.odcs.representations.CPSCubeWriteback;
import com.ralnoro.solutions.odcs.representations.CPSCubeWritebackResponse;
import com.ralnoro.solutions.odcs.representations.CPSDimension;
import com.ralnoro.solutions.odcs.representations.CPSDimensionType;
import com.ralnoro.solutions.odcs.representations.CPSHierarchy;
import com.ralnoro.solutions.odcs.representations.CPSHierarchyMember;
import com.ralnoro.solutions.odcs.representations.CPSHierarchyTreeInfo;
import com.ralnoro.solutions.odcs.representations.CPSMDXQuery;
import com.ralnoro.solutions.odcs.representations.CPSMember;
import com.ralnoro.solutions.odcs.representations.CPSMemberProperties;
import com.ralnoro.solutions.odcs.representations.CPSMemberPropertyValue;
import com.ralnoro.solutions.odcs.representations.CPSMemberSelectionHierarchyRule;
import com.ralnoro.solutions.odcs.representations.CPSProperty;
import com.ralnoro.solutions.odcs.representations.CPSQueryOptions;
import com.ralnoro.solutions.odcs.representations.CPSQueryResult;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionLevel;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetDefinition;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressPlanningException;
import com.ralnoro.stress.rest.services.planning.CPSDimensionTypeRole;
import com.ralnoro.stress.rest.services.planning.PlanningCache;
import com.ralnoro.stress.rest.services.planning.ViyaAuthenticationUtil;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.TimePeriodFinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Holds one login session (host, credentials, token) and one PlanningCache per instance, and
 * mutates them from forceLogin and initializePlanningCache, so concurrent callers share and
 * overwrite the same session state.
 */
public class PlanningService extends BaseService implements IPlanningService {
	private static final Log log = LogFactory.getLog(PlanningService.class);

	/**
	 * Used only by updateSheet to write scope ids into the sheet_definition table.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Shared by every request; built once in the constructor from the base class's
	 * getBasicRestTemplate.
	 */
	private RestTemplate restTemplate;
	/**
	 * Pretty-printing JSON writer used only to render request and response bodies for debug
	 * logging.
	 */
	private ObjectWriter objectWriter;

	/**
	 * Base URL prefixed to every relative path; null until forceLogin reads it from AppSettings,
	 * so requests made before the first login have "null" as their URL prefix.
	 */
	private String hostport = null;
	private String user = null;
	private String password = null;
	/**
	 * Sent unchanged as the Authorization header value by getBaseHeaders; its being non-null is
	 * what ensureLoggedIn treats as "logged in".
	 */
	private String token = null;

	/**
	 * Remembered across calls to ensureDefaultDimType once found or created.
	 */
	private CPSDimensionType defaultDimType = null;
	/**
	 * Null until the first login; getPlanningCache builds it lazily and each forceLogin replaces
	 * it.
	 */
	private PlanningCache planningCache = null;


	/**
	 * Static handle to the most recently constructed instance, set in the constructor so code
	 * without injection can reach this service.
	 */
	public static IPlanningService planningService = null;


	/**
	 * Builds the JDBC template over the injected data source, publishes this instance through the
	 * static field and prepares the REST client; no login happens here, it is deferred to the
	 * first request.
	 */
	@Autowired
	public PlanningService(AtomikosNonXADataSourceBean dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		planningService = this;

		objectWriter = new ObjectMapper().writer().withDefaultPrettyPrinter();

		restTemplate = getBasicRestTemplate();
	}

	/**
	 * Accept-Language is taken from getCPSFormattedLocale, so every request asks for English;
	 * callers add their own Content-Type and Accept on top of these two headers.
	 */
	public HttpHeaders getBaseHeaders(String token) {
		HttpHeaders headers = new HttpHeaders();

		headers.add("Accept-Language", getCPSFormattedLocale().toString());
		headers.add("Authorization", token);

		return headers;
	}

	/**
	 * Re-reads the URL and credentials from AppSettings on every call, so changed settings take
	 * effect on the next login, then rebuilds the planning cache with the new token.
	 */
	@Override
	public void forceLogin() {
		hostport = AppSettings.getCPSViyaUrl();
		user = AppSettings.getCPSUserId();
		password = AppSettings.getCPSPassword();

		// A failure here propagates to the caller and leaves the previous token in place.
		token = ViyaAuthenticationUtil.getAccessToken(user, password, hostport, restTemplate);
		// Runs after the token is set because cache initialization issues its own requests; inside
		// it, ensureLoggedIn sees a non-null token and only probes, so it does not recurse back
		// into forceLogin unless the probe returns 401.
		initializePlanningCache();
	}

	/**
	 * Cheap session check used before most requests: with no token it logs in, otherwise it probes
	 * with a single dimension GET and logs in again only when that probe returns 401.
	 */
	public void ensureLoggedIn() {
		if (token == null) {
			forceLogin();
		} else {
			// Any other 4xx from the probe (for example 404 when dimension "1" does not exist) is
			// swallowed and the current token is kept; errors that are not
			// HttpClientErrorException propagate to the caller.
			try {
				getDimension("1"); // dummy call to ensure login
			} catch (HttpClientErrorException rce) {
				// check for 401 unauthorized
				HttpStatus status = rce.getStatusCode();
				if (status == HttpStatus.UNAUTHORIZED) {
					forceLogin();
				}
			}
		}
	}

	/**
	 * Fills a fresh PlanningCache in a fixed order: locate the four dimensions by code, then for
	 * account, analysis and currency find or create an RFW_DEF member before finding or creating
	 * an RFW_DEF hierarchy, since a new hierarchy needs that member as its default member.
	 */
	public void initializePlanningCache() {
		// Assigned before any request so getPlanningCache and createCPSArtifacts see the new
		// object even while it is still being filled.
		planningCache = new PlanningCache();

		ensureLoggedIn();

		// The blocks below read each of these four dimensions back from the cache and use them
		// directly, so the server must have dimensions with the exact codes CURRENCY, ANALYSIS,
		// ACCOUNT and SOURCE.
		List<CPSDimension> dims = listDimensions();
		for (CPSDimension d : dims) {
			String dCode = d.getCode();

			if (dCode.equals("CURRENCY")) {
				planningCache.setCurrencyDim(d);
			} else if (dCode.equals("ANALYSIS")) {
				planningCache.setAnalysisDim(d);
			} else if (dCode.equals("ACCOUNT")) {
				planningCache.setAccountDim(d);
			} else if (dCode.equals("SOURCE")) {
				planningCache.setSourceDim(d);
			}
		}

		// Account block: the first member whose code starts with RFW_DEF wins; only when none
		// exists is one created, together with five property values, through the member-properties
		// endpoint.
		CPSDimension dim = planningCache.getAccountDim();
		List<CPSMember> members = listDimensionMembers(dim.getDimensionTypeId(), dim.getDimensionId());
		for (CPSMember m : members) {
			if (m.getCode().startsWith("RFW_DEF")) {
				planningCache.setAccountMemberId(m.getMemberId());
				break;
			}
		}

		if (planningCache.getAccountMemberId() == null) {
			CPSMember newMember = new CPSMember("RFW_DEF", dim.getDimensionId(), 0, 0, "RFW_DEF", "RFW_DEF_Nm", "RFW_DEF_Desc",
					getCPSFormattedLocale(), 1, false, true, 1);

			CPSMemberPropertyValue mpv1 = new CPSMemberPropertyValue("RFW_DEF", dim.getDimensionId(), "1", 0, getCPSFormattedLocale(),
					"Asset", null, null, 1);
			CPSMemberPropertyValue mpv2 = new CPSMemberPropertyValue("RFW_DEF", dim.getDimensionId(), "2", 0, getCPSFormattedLocale(),
					"Balance", null, null, 1);
			CPSMemberPropertyValue mpv3 = new CPSMemberPropertyValue("RFW_DEF", dim.getDimensionId(), "10", 0, getCPSFormattedLocale(),
					"Credit", null, null, 1);
			CPSMemberPropertyValue mpv4 = new CPSMemberPropertyValue("RFW_DEF", dim.getDimensionId(), "13", 0, getCPSFormattedLocale(),
					"PeriodClose", null, null, 1);
			CPSMemberPropertyValue mpv5 = new CPSMemberPropertyValue("RFW_DEF", dim.getDimensionId(), "6", 0, getCPSFormattedLocale(),
					"false", null, null, 1);

			CPSMemberPropertyValue[] newMPVs = {mpv1, mpv2, mpv3, mpv4, mpv5};
			CPSMemberProperties mbrProps = new CPSMemberProperties(newMember, newMPVs, 1);
			// The returned object, not the request, supplies the server-assigned member id stored
			// in the cache.
			mbrProps = createMemberProperties(dim.getDimensionTypeId(), mbrProps);

			planningCache.setAccountMemberId(mbrProps.getMember().getMemberId());
		}
		// Hierarchy lookup uses the same first-prefix-match rule; a created hierarchy takes the
		// cached account member as its default member, which is why the member step must run
		// first.
		List<CPSHierarchy> hiers = listHierarchies(dim.getDimensionTypeId(), dim.getDimensionId());
		for (CPSHierarchy h : hiers) {
			if (h.getCode().startsWith("RFW_DEF")) {
				planningCache.setAccountHier(h);
				break;
			}
		}

		if (planningCache.getAccountHier() == null) {
			CPSHierarchy newHierarchy = new CPSHierarchy(null, dim.getDimensionId(), dim.getDimensionTypeId(), 0, 0, "RFW_DEF", "RFW_DEF",
					"RFW_DEF", getCPSFormattedLocale(), false, planningCache.getAccountMemberId(), 1);
			newHierarchy = createHierarchy(newHierarchy);

			planningCache.setAccountHier(newHierarchy);
		}

		// Analysis block: same find-or-create pattern as the account block, except a missing
		// member is created without property values through createMember.
		dim = planningCache.getAnalysisDim();
		members = listDimensionMembers(dim.getDimensionTypeId(), dim.getDimensionId());
		for (CPSMember m : members) {
			if (m.getCode().startsWith("RFW_DEF")) {
				planningCache.setAnalysisMemberId(m.getMemberId());
				break;
			}
		}

		if (planningCache.getAnalysisMemberId() == null) {
			CPSMember newMember = new CPSMember("RFW_DEF", dim.getDimensionId(), 0, 0, "RFW_DEF", "RFW_DEF_Nm", "RFW_DEF_Desc",
					getCPSFormattedLocale(), 1, false, true, 1);
			newMember = createMember(dim.getDimensionTypeId(), newMember);
			planningCache.setAnalysisMemberId(newMember.getMemberId());
		}

		hiers = listHierarchies(dim.getDimensionTypeId(), dim.getDimensionId());
		for (CPSHierarchy h : hiers) {
			if (h.getCode().startsWith("RFW_DEF")) {
				planningCache.setAnalysisHier(h);
				break;
			}
		}

		if (planningCache.getAnalysisHier() == null) {
			CPSHierarchy newHierarchy = new CPSHierarchy(null, dim.getDimensionId(), dim.getDimensionTypeId(), 0, 0, "RFW_DEF", "RFW_DEF",
					"RFW_DEF", getCPSFormattedLocale(), false, planningCache.getAnalysisMemberId(), 1);
			newHierarchy = createHierarchy(newHierarchy);

			planningCache.setAnalysisHier(newHierarchy);
		}

		// Currency block: identical in shape to the analysis block; its member id is later used as
		// a property value on entity members.
		dim = planningCache.getCurrencyDim();
		members = listDimensionMembers(dim.getDimensionTypeId(), dim.getDimensionId());
		for (CPSMember m : members) {
			if (m.getCode().startsWith("RFW_DEF")) {
				planningCache.setCurrencyMemberId(m.getMemberId());
				break;
			}
		}

		if (planningCache.getCurrencyMemberId() == null) {
			CPSMember newMember = new CPSMember("RFW_DEF", dim.getDimensionId(), 0, 0, "RFW_DEF", "RFW_DEF_Nm", "RFW_DEF_Desc",
					getCPSFormattedLocale(), 1, false, true, 1);
			newMember = createMember(dim.getDimensionTypeId(), newMember);
			planningCache.setCurrencyMemberId(newMember.getMemberId());
		}

		hiers = listHierarchies(dim.getDimensionTypeId(), dim.getDimensionId());
		for (CPSHierarchy h : hiers) {
			if (h.getCode().startsWith("RFW_DEF")) {
				planningCache.setCurrencyHier(h);
				break;
			}
		}

		if (planningCache.getCurrencyHier() == null) {
			CPSHierarchy newHierarchy = new CPSHierarchy(null, dim.getDimensionId(), dim.getDimensionTypeId(), 0, 0, "RFW_DEF", "RFW_DEF",
					"RFW_DEF", getCPSFormattedLocale(), false, planningCache.getCurrencyMemberId(), 1);
			newHierarchy = createHierarchy(newHierarchy);

			planningCache.setCurrencyHier(newHierarchy);
		}

		// Source block matches exact names case-insensitively ("Manual" member, "SOURCE"
		// hierarchy) and creates nothing, so a missing member or hierarchy leaves those cache
		// entries unset.
		dim = planningCache.getSourceDim();
		members = listDimensionMembers(dim.getDimensionTypeId(), dim.getDimensionId());
		for (CPSMember m : members) {
			if (m.getCode().equalsIgnoreCase("Manual")) {
				planningCache.setSourceMemberId(m.getMemberId());
				break;
			}
		}

		hiers = listHierarchies(dim.getDimensionTypeId(), dim.getDimensionId());
		for (CPSHierarchy h : hiers) {
			if (h.getCode().equalsIgnoreCase("SOURCE")) {
				planningCache.setSourceHier(h);
				break;
			}
		}
	}

	/**
	 * Lazily builds the cache on first use; later calls return the same object until a forceLogin
	 * replaces it.
	 */
	@Override
	public PlanningCache getPlanningCache() {
		if (planningCache == null) {
			initializePlanningCache();
		}

		return planningCache;
	}

	/**
	 * Scans every dimension type without breaking, so when several match the last one listed is
	 * kept; a new custom type named RFW_DEFAULT_DIM_TYPE is created only when no match was found
	 * and none was remembered from an earlier call.
	 */
	public CPSDimensionType ensureDefaultDimType() {
		List<CPSDimensionType> dimTypes = listDimensionTypes();
		for (CPSDimensionType dt : dimTypes) {
			if (dt.getDimensionTypeRole() == CPSDimensionTypeRole.CUSTOM.getCode()
					&& dt.getCode().equals("RFW_DEFAULT_DIM_TYPE")) {
				defaultDimType = dt;
			}
		}

		if (defaultDimType == null) {
			defaultDimType = createDimensionType(new CPSDimensionType(null, 0, 0, "RFW_DEFAULT_DIM_TYPE", "RFW_DEFAULT_DIM_TYPE",
					"RFW DEFAULT CUSTOM DIMENSION TYPE", getCPSFormattedLocale(), CPSDimensionTypeRole.CUSTOM.getCode(),
					false, null, 1));
		}

		return defaultDimType;
	}

	/**
	 * Resolves or creates the dimension type first, then creates the dimension with code
	 * "RFW_DEF_" plus the dimension's name, e.g. name SEGMENT gives code RFW_DEF_SEGMENT.
	 */
	@Override
	public CPSDimension createDimension(Dimension dim) {
		String dimTypeIdStr = getCPSDimTypeId(dim);

		CPSDimension cpsDim = new CPSDimension(null, dimTypeIdStr, 0, 0, "RFW_DEF_"+dim.getName(), dim.getName(),
				dim.getDescription(), getCPSFormattedLocale(), null, true, false, 1);
		cpsDim = createDimension(cpsDim);
		return cpsDim;
	}

	/**
	 * Returns the stored type id when the dimension already has one; otherwise TIME maps to "9",
	 * ENTITY to "6", ACCOUNT to "1", and any other type gets a newly created custom dimension
	 * type.
	 */
	private String getCPSDimTypeId(Dimension dim) {
		String dimTypeId = dim.getCPSDimensionTypeId();
		if (dimTypeId == null) {
			Dimension.DimensionType dimType = dim.getType();
			switch (dimType) {
			case TIME:
				dimTypeId = "9";
				break;
			case ENTITY:
				dimTypeId = "6";
				break;
			case ACCOUNT:
				dimTypeId = "1";
				break;
			// This branch POSTs a new dimension type on every call where no id is stored, so the
			// caller must save the returned id on the dimension to avoid creating duplicates.
			default:
				CPSDimensionType dt = new CPSDimensionType(null, 0, 0, "RFW_DEF_"+dim.getId(), "RFW_DEF_"+dim.getName(), "RFW_DEF_"+dim.getDescription(), 
						getCPSFormattedLocale(), CPSDimensionTypeRole.CUSTOM.getCode(), false, null, 1);
				dt = createDimensionType(dt);
				dimTypeId = dt.getDimensionTypeId();
			}
		}
		return dimTypeId;
	}

	/**
	 * Logs in first, POSTs the dimension under its dimension type, and wraps any failure,
	 * including JSON logging errors, in StressPlanningException with the cause attached.
	 */
	private CPSDimension createDimension(CPSDimension newDim) {
		ensureLoggedIn();

		String url = hostport + "/planning/dimensionTypes/{id}/dimensions";
		log.debug("POST createDimension url: " + url);

		HttpHeaders createHeaders = getBaseHeaders(token);
		createHeaders.add("Content-Type", "application/vnd.sas.planning.dimension+json");
		createHeaders.add("Accept", "application/vnd.sas.planning.dimension+json");

		HttpEntity<CPSDimension> createDimRequest = new HttpEntity<CPSDimension>(newDim, createHeaders);
		CPSDimension createdDim = null;

		ResponseEntity<CPSDimension> resp = null;
		try {
			log.debug(objectWriter.writeValueAsString(newDim));
			// The trailing argument fills the single {id} placeholder in the URL.
			resp = restTemplate.postForEntity(url, createDimRequest, CPSDimension.class, newDim.getDimensionTypeId());
			log.debug("Status Code: " + resp.getStatusCode());
			createdDim = resp.getBody();

			String json = objectWriter.writeValueAsString(resp.getBody());
			log.debug("Created Dimension: \n" + json);
			return createdDim;
		} catch (Exception e) {
			log.error("Error creating dimension in cps", e);
			throw new StressPlanningException("Failed to create dimension in CPS", e);
		}
	}

	/**
	 * Logs in first and wraps any failure in StressPlanningException; the response body is
	 * returned as the created type, with its server-assigned id.
	 */
	public CPSDimensionType createDimensionType(CPSDimensionType dimensionType) {
		ensureLoggedIn();

		String url = hostport + "/planning/dimensionTypes";
		HttpHeaders createHeaders = getBaseHeaders(token);
		createHeaders.add("Content-Type", "application/vnd.sas.planning.dimension.type+json");
		createHeaders.add("Accept", "application/vnd.sas.planning.dimension.type+json");

		HttpEntity<CPSDimensionType> createDimTypeRequest = new HttpEntity<CPSDimensionType>(dimensionType, createHeaders);
		CPSDimensionType createdDimType = null;
		try {
			ResponseEntity<CPSDimensionType> resp = restTemplate.postForEntity(url, createDimTypeRequest, CPSDimensionType.class);
			createdDimType = resp.getBody();
			return createdDimType;
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();

			throw new StressPlanningException("Failed to create dimension type in CPS", e);
		}
	}

	/**
	 * Thin wrappers over list: each supplies a path, a label for the size log line and the element
	 * type; path placeholders are filled from the trailing arguments in order.
	 */
	@Override
	public List<CPSDimensionType> listDimensionTypes() {
		String url = "/planning/dimensionTypes";
		String caller = "listDimensionTypes";
		ParameterizedTypeReference<ResourceCollection<CPSDimensionType>> typeRef = new ParameterizedTypeReference<ResourceCollection<CPSDimensionType>>() {};

		return list(url, caller, typeRef);
	}

	/**
	 * Two {id} placeholders are filled positionally, first with the dimension type id and then
	 * with the dimension id.
	 */
	@Override
	public List<CPSMember> listDimensionMembers(String dimTypeId, String dimId) {
		String url = "/planning/dimensionTypes/{id}/dimensions/{id}/members";
		String caller = "listDimensionMembers";
		ParameterizedTypeReference<ResourceCollection<CPSMember>> typeRef = new ParameterizedTypeReference<ResourceCollection<CPSMember>>() {};

		return list(url, caller, typeRef, dimTypeId, dimId);
	}

	public List<CPSMember> listHierarchyMembers(String dimTypeId, String dimId, String hierId) {
		String url = "/planning/dimensionTypes/{id}/dimensions/{id}/hierarchies/{id}/members";
		String caller = "listHierarchyMembers";
		ParameterizedTypeReference<ResourceCollection<CPSMember>> typeRef = new ParameterizedTypeReference<ResourceCollection<CPSMember>>() {};

		return list(url, caller, typeRef, dimTypeId, dimId, hierId);
	}

	public List<CPSProperty> listProperties() {
		String url = "/planning/properties";
		String caller = "listProperties";
		ParameterizedTypeReference<ResourceCollection<CPSProperty>> typeRef = new ParameterizedTypeReference<ResourceCollection<CPSProperty>>() {};

		return list(url, caller, typeRef);
	}

	/**
	 * Logs under the label "listProperties", the same label listProperties uses, so the size log
	 * line does not tell the two apart.
	 */
	public List<CPSMemberPropertyValue> listMemberPropertyValues(String dimId) {
		String url = "/planning/dimensions/{id}/memberPropertyValues";
		String caller = "listProperties";
		ParameterizedTypeReference<ResourceCollection<CPSMemberPropertyValue>> typeRef = new ParameterizedTypeReference<ResourceCollection<CPSMemberPropertyValue>>() {};

		return list(url, caller, typeRef, dimId);
	}

	/**
	 * Goes through get, so the URL also receives the ?limit=5000 query suffix even though a single
	 * object is returned.
	 */
	public CPSHierarchyTreeInfo getHierarchyTreeInfo(String dimTypeId, String dimId, String hierId) {
		String url = "/planning/dimensionTypes/{id}/dimensions/{id}/hierarchies/{id}/hierarchyTreeInfo";
		String acceptStr = "application/vnd.sas.planning.hierarchy.tree.info+json";
		ParameterizedTypeReference<CPSHierarchyTreeInfo> typeRef = new ParameterizedTypeReference<CPSHierarchyTreeInfo>() {};

		return get(url, acceptStr, typeRef, dimTypeId, dimId, hierId);
	}

	@Override
	public List<CPSDimension> listDimensions() {
		String url = "/planning/dimensions";
		String caller = "listDimensions";
		ParameterizedTypeReference<ResourceCollection<CPSDimension>> typeRef = new ParameterizedTypeReference<ResourceCollection<CPSDimension>>() {};

		return list(url, caller, typeRef);
	}

	/**
	 * Does not call ensureLoggedIn, which lets ensureLoggedIn use it as its probe without
	 * recursion; errors are not caught, so a 401 reaches ensureLoggedIn as
	 * HttpClientErrorException.
	 */
	@Override
	public CPSDimension getDimension(String dimensionId) {
		String url = hostport + "/planning/dimensions/{id}";

		HttpHeaders headers = getBaseHeaders(token);
		headers.add("Accept", "application/vnd.sas.planning.dimension+json");

		HttpEntity<Void> request = new HttpEntity<Void>(headers);

		ParameterizedTypeReference<CPSDimension> typeRef = new ParameterizedTypeReference<CPSDimension>() {};

		CPSDimension dimension = null;
		ResponseEntity<CPSDimension> resp = restTemplate.exchange(url, HttpMethod.GET, request, typeRef, dimensionId);
		log.debug("Status Code: " + resp.getStatusCode());
		dimension = resp.getBody();

		return dimension;
	}

	public List<CPSHierarchy> listHierarchies() {
		String url = "/planning/hierarchies";
		String caller = "listHierarchies";
		ParameterizedTypeReference<ResourceCollection<CPSHierarchy>> typeRef = new ParameterizedTypeReference<ResourceCollection<CPSHierarchy>>() {};

		return list(url, caller, typeRef);
	}

	/**
	 * Returns an empty list rather than failing when the server answers 404 for this dimension.
	 */
	public List<CPSHierarchy> listHierarchies(String dimTypeId, String dimId) {
		String url = "/planning/dimensionTypes/{id}/dimensions/{id}/hierarchies";
		String caller = "listHierarchiesForDimension";
		ParameterizedTypeReference<ResourceCollection<CPSHierarchy>> typeRef = new ParameterizedTypeReference<ResourceCollection<CPSHierarchy>>() {};

		return list(url, caller, typeRef, dimTypeId, dimId);
	}

	/**
	 * Does not log in first, so it relies on a caller having done so; the URL placeholders take
	 * the given type id and the dimension id carried on the member.
	 */
	public CPSMember createMember(String dimensionTypeId, CPSMember newMember) {
		String url = hostport + "/planning/dimensionTypes/{id}/dimensions/{id}/members";
		log.debug("POST create members url: " + url);

		HttpHeaders createHeaders = getBaseHeaders(token);
		createHeaders.add("Content-Type", "application/vnd.sas.planning.member+json");
		createHeaders.add("Accept", "application/vnd.sas.planning.member+json");

		HttpEntity<CPSMember> createMbrRequest = new HttpEntity<CPSMember>(newMember, createHeaders);
		CPSMember createdMbr = null;

		ResponseEntity<CPSMember> resp = null;
		try {
			// The created member comes back in the response body with its server-assigned member
			// id and code, which callers store.
			resp = restTemplate.postForEntity(url, createMbrRequest, CPSMember.class, dimensionTypeId, newMember.getDimensionId());
			log.debug("Status Code: " + resp.getStatusCode());
			createdMbr = resp.getBody();

			String json = objectWriter.writeValueAsString(resp.getBody());
			log.debug("Created Member: \n" + json);
			return createdMbr;
		} catch (Exception e) {
			log.error("Encountered exception creating a member in CPS", e);
			// The original exception is logged here but not attached to the thrown exception.
			throw new StressPlanningException("Failed to create member");
		}
	}

	/**
	 * Creates a member together with its property values in one POST; relies on a prior login and
	 * takes the dimension id from the nested member.
	 */
	public CPSMemberProperties createMemberProperties(String dimensionTypeId, CPSMemberProperties newMember) {
		String url = hostport + "/planning/dimensionTypes/{id}/dimensions/{id}/memberProperties";
		System.out.println("POST create member with properties url: " + url);

		HttpHeaders createHeaders = getBaseHeaders(token);
		createHeaders.add("Content-Type", "application/vnd.sas.planning.member.properties+json");
		createHeaders.add("Accept", "application/vnd.sas.planning.member.properties+json");

		HttpEntity<CPSMemberProperties> createMbrRequest = new HttpEntity<CPSMemberProperties>(newMember, createHeaders);
		CPSMemberProperties createdMbr = null;

		ResponseEntity<CPSMemberProperties> resp = null;
		try {
			log.debug(objectWriter.writeValueAsString(newMember));
			resp = restTemplate.postForEntity(url, createMbrRequest, CPSMemberProperties.class, dimensionTypeId,
					newMember.getMember().getDimensionId());
			log.debug("Status Code: " + resp.getStatusCode());
			createdMbr = resp.getBody();

			String json = objectWriter.writeValueAsString(resp.getBody());
			log.debug("Created Member Properties: \n" + json);
			return createdMbr;
		} catch (Exception e) {
			log.error("Encountered exception creating a member property in CPS", e);
			throw new StressPlanningException("Failed to create member property");
		}
	}

	/**
	 * Logs in first; the hierarchy's own dimension type id and dimension id fill the two URL
	 * placeholders, so both must be set on the request object.
	 */
	private CPSHierarchy createHierarchy(CPSHierarchy newHier) {
		ensureLoggedIn();

		String url = hostport + "/planning/dimensionTypes/{id}/dimensions/{id}/hierarchies";
		log.debug("POST createHierarchies url: " + url);

		HttpHeaders createHeaders = getBaseHeaders(token);
		createHeaders.add("Content-Type", "application/vnd.sas.planning.hierarchy+json");
		createHeaders.add("Accept", "application/vnd.sas.planning.hierarchy+json");

		HttpEntity<CPSHierarchy> createHierRequest = new HttpEntity<CPSHierarchy>(newHier, createHeaders);
		CPSHierarchy createdHier = null;

		ResponseEntity<CPSHierarchy> resp = null;
		try {
			String jsonToSend = objectWriter.writeValueAsString(newHier);
			log.debug(jsonToSend);

			resp = restTemplate.postForEntity(url, createHierRequest, CPSHierarchy.class, newHier.getDimensionTypeId(),
					newHier.getDimensionId());
			log.debug("Status Code: " + resp.getStatusCode());
			createdHier = resp.getBody();

			String json = objectWriter.writeValueAsString(resp.getBody());
			log.debug("Created Hierarchy: \n" + json);
			return createdHier;
		} catch (Exception e) {
			log.error("failed to create hierarchy", e);
			throw new StressPlanningException("Failed to create hierarchy in CPS", e);
		}
	}

	/**
	 * Turns a hierarchy's line items into parent/child associations in one POST; every line item
	 * must already carry a CPS member id, because the skip check and the key map both read it.
	 */
	private void createHierarchyMembers(String dimensionTypeId, String dimensionId, HierarchyDetail h, String defaultMemberId) {
		Map<String, String> likeyToCPSId = new HashMap<String, String>();

		for (HierarchyLineItem li : h.getLineItems()) {
			likeyToCPSId.put(li.getLiKey(), li.getCPSMemberId());
		}

		List<CPSHierarchyMember> hierMembers = new ArrayList<CPSHierarchyMember>();
		// Ranks are handed out in line-item order starting at 2 and only to items actually sent;
		// e.g. items A (default member), B and C give B rank 2 and C rank 3.
		int rank = 2;

		for (HierarchyLineItem li : h.getLineItems()) {
			// The default member was attached when the hierarchy was created, so it is left out of
			// the association list.
			if (li.getCPSMemberId().equals(defaultMemberId)) {
				continue; // skip the hierarchy's default member
			}
			String parent = li.getParentLiKey();
			// A line item with no parent is linked to itself, so a root that is not the default
			// member is sent with its own member id as parent.
			if (parent == null) {
				parent = li.getLiKey();
			}

			// A parent key not present among this hierarchy's line items yields a null parent id
			// from the map.
			CPSHierarchyMember hierMember = new CPSHierarchyMember(li.getCPSMemberId(), likeyToCPSId.get(parent), rank++, 0, 1);
			hierMembers.add(hierMember);
		}

		// The hierarchy id placeholder comes from the hierarchy stored in the detail, which
		// createCPSArtifacts sets just before calling this.
		String url = hostport + "/planning/dimensionTypes/{id}/dimensions/{id}/hierarchies/{id}/hierarchyMembers";
		log.debug("POST create hierarchyMembers url: " + url);

		HttpHeaders createHeaders = getBaseHeaders(token);
		createHeaders.add("Content-Type", "application/vnd.sas.planning.hierarchy.member+json");
		createHeaders.add("Accept", "application/vnd.sas.collection+json");

		HttpEntity<List<CPSHierarchyMember>> createRequest = new HttpEntity<List<CPSHierarchyMember>>(hierMembers, createHeaders);
		// not going to save result, just make sure we got a good status back from CPS
		ResponseEntity<CPSHierarchyMember> resp = null;
		try {
			String requestJson = objectWriter.writeValueAsString(hierMembers);
			log.debug(requestJson);

			// Only a non-error status matters; the body is read solely for the debug log.
			resp = restTemplate.postForEntity(url, createRequest, CPSHierarchyMember.class, dimensionTypeId, dimensionId,
					h.getHierarchy().getCPSHierarchyId());
			log.debug("Status Code: " + resp.getStatusCode());

			String json = objectWriter.writeValueAsString(resp.getBody());
			log.debug("Created Hierarchy Members (associations): \n" + json);
			return;
		} catch (Exception e) {
			log.error("failed to create hierarchy member association", e);
			throw new StressPlanningException("failed to create hierarchy member mapping");
		}
	}

	/**
	 * Uses the generic get, so failures are wrapped in StressPlanningException instead of
	 * returning null.
	 */
	@Override
	public CPSPlanningArea getPlanningArea(String planningAreaId) {
		String url = "/planning/planningAreas/{id}";
		String acceptStr = "application/vnd.sas.planning.planning.area+json";
		ParameterizedTypeReference<CPSPlanningArea> typeRef = new ParameterizedTypeReference<CPSPlanningArea>() {};

		return get(url, acceptStr, typeRef, planningAreaId);
	}

	/**
	 * Returns every planning area visible to the logged-in user, up to the list helper's limit of
	 * 5000.
	 */
	public List<CPSPlanningArea> listPlanningAreas() {
		String url = "/planning/planningAreas";
		String caller = "listPlanningAreas";
		ParameterizedTypeReference<ResourceCollection<CPSPlanningArea>> typeRef = new ParameterizedTypeReference<ResourceCollection<CPSPlanningArea>>() {};

		return list(url, caller, typeRef);
	}

	/**
	 * Relies on a prior login; the response body carries the server-assigned planning area id that
	 * createCPSArtifacts saves on the project.
	 */
	public CPSPlanningArea createPlanningArea(CPSPlanningArea planningArea) {
		String url = hostport + "/planning/planningAreas";
		System.out.println("POST create planning area url: " + url);

		HttpHeaders createHeaders = getBaseHeaders(token);
		createHeaders.add("Content-Type", "application/vnd.sas.planning.planning.area+json");
		createHeaders.add("Accept", "application/vnd.sas.planning.planning.area+json");

		HttpEntity<CPSPlanningArea> createRequest = new HttpEntity<CPSPlanningArea>(planningArea, createHeaders);
		CPSPlanningArea createdPlanningArea = null;

		ResponseEntity<CPSPlanningArea> resp = null;
		try {
			log.debug("posting this for a planning area: \n" + objectWriter.writeValueAsString(planningArea));
			resp = restTemplate.postForEntity(url, createRequest, CPSPlanningArea.class);
			log.debug("Status Code: " + resp.getStatusCode());

			createdPlanningArea = resp.getBody();

			String json = objectWriter.writeValueAsString(resp.getBody());
			log.debug("Created Planning Area: \n" + json);
			return createdPlanningArea;
		} catch (Exception e) {
			log.error("failed to create planning area", e);
			throw new StressPlanningException("failed to create planning area");
		}
	}

	/**
	 * POSTs under the planning area named by the set itself, so its planning area id must be set;
	 * relies on a prior login.
	 */
	public CPSExchangeRateSet createExchangeRateSet(CPSExchangeRateSet exchangeRateSet) {
		String url = hostport + "/planning/planningAreas/{id}/exchangeRateSets";
		log.debug("POST create exchange rate set url: " + url);

		HttpHeaders createHeaders = getBaseHeaders(token);
		createHeaders.add("Content-Type", "application/vnd.sas.planning.exchange.rate.set+json");
		createHeaders.add("Accept", "application/vnd.sas.planning.exchange.rate.set+json");

		HttpEntity<CPSExchangeRateSet> createRequest = new HttpEntity<CPSExchangeRateSet>(exchangeRateSet, createHeaders);
		CPSExchangeRateSet createdExchangeRateSet = null;

		ResponseEntity<CPSExchangeRateSet> resp = null;
		try {
			resp = restTemplate.postForEntity(url, createRequest, CPSExchangeRateSet.class, exchangeRateSet.getPlanningAreaId());
			log.debug("Status Code: " + resp.getStatusCode());

			createdExchangeRateSet = resp.getBody();

			String json = objectWriter.writeValueAsString(resp.getBody());
			log.debug("Created Exchange Rate Set: \n" + json);
			return createdExchangeRateSet;
		} catch (Exception e) {
			log.error("failed to create exchange rate set", e);
			throw new StressPlanningException("failed to create exchange rate set");
		}
	}

	/**
	 * Same pattern as createExchangeRateSet, keyed by the group's own planning area id.
	 */
	public CPSExchangeRateGroup createExchangeRateGroup(CPSExchangeRateGroup exchangeRateGroup) {
		String url = hostport + "/planning/planningAreas/{id}/exchangeRateGroups";
		log.debug("POST create exchange rate group url: " + url);

		HttpHeaders createHeaders = getBaseHeaders(token);
		createHeaders.add("Content-Type", "application/vnd.sas.planning.exchange.rate.group+json");
		createHeaders.add("Accept", "application/vnd.sas.planning.exchange.rate.group+json");

		HttpEntity<CPSExchangeRateGroup> createRequest = new HttpEntity<CPSExchangeRateGroup>(exchangeRateGroup, createHeaders);
		CPSExchangeRateGroup createdExchangeRateGroup = null;

		ResponseEntity<CPSExchangeRateGroup> resp = null;
		try {
			resp = restTemplate.postForEntity(url, createRequest, CPSExchangeRateGroup.class, exchangeRateGroup.getPlanningAreaId());
			log.debug("Status Code: " + resp.getStatusCode());

			createdExchangeRateGroup = resp.getBody();

			String json = objectWriter.writeValueAsString(resp.getBody());
			log.debug("Created Exchange Rate Group: \n" + json);
			return createdExchangeRateGroup;
		} catch (Exception e) {
			log.error("failed to create exchange rate group", e);
			throw new StressPlanningException("failed to create exchange rate group");
		}
	}

	/**
	 * The scope's planning area id fills the URL placeholder; the returned scope supplies the id
	 * and code written to the sheet definition.
	 */
	public CPSScope createScope(CPSScope scope) {
		String url = hostport + "/planning/planningAreas/{id}/scopes";
		log.debug("POST create scope url: " + url);

		HttpHeaders createHeaders = getBaseHeaders(token);
		createHeaders.add("Content-Type", "application/vnd.sas.planning.scope+json");
		createHeaders.add("Accept", "application/vnd.sas.planning.scope+json");

		HttpEntity<CPSScope> createRequest = new HttpEntity<CPSScope>(scope, createHeaders);
		CPSScope createdScope = null;

		ResponseEntity<CPSScope> resp = null;
		try {
			log.debug("Scope to be POSTed:\n" + objectWriter.writeValueAsString(scope));
			resp = restTemplate.postForEntity(url, createRequest, CPSScope.class, scope.getPlanningAreaId());
			log.debug("Status Code: " + resp.getStatusCode());

			createdScope = resp.getBody();

			String json = objectWriter.writeValueAsString(resp.getBody());
			log.debug("Created Scope: \n" + json);
			return createdScope;
		} catch (Exception e) {
			log.error("failed to create scope", e);
			throw new StressPlanningException("failed to create scope");
		}
	}

	/**
	 * Unlike getPlanningArea, any failure is printed and null is returned, so callers must handle
	 * a null scope.
	 */
	@Override
	public CPSScope getScope(String planningAreaId, String scopeId) {
		ensureLoggedIn();

		String url = hostport + "/planning/planningAreas/{id}/scopes/{id}";

		HttpHeaders headers = getBaseHeaders(token);
		headers.add("Accept", "application/vnd.sas.planning.scope+json");

		HttpEntity<Void> request = new HttpEntity<Void>(headers);

		ParameterizedTypeReference<CPSScope> typeRef = new ParameterizedTypeReference<CPSScope>() {};

		CPSScope scope = null;
		try {
			ResponseEntity<CPSScope> resp = restTemplate.exchange(url, HttpMethod.GET, request, typeRef, planningAreaId, scopeId);
			System.out.println("Status Code: " + resp.getStatusCode());
			scope = resp.getBody();

			String json = objectWriter.writeValueAsString(resp.getBody());
			System.out.println("gotten scope: \n" + json);
		} catch (Exception e) {
			System.out.println("Encountered exception. Exception message:" + e.getMessage());
			e.printStackTrace();
		}
		return scope;
	}

	/**
	 * Same request as getPlanningArea but built by hand; returns null on any failure instead of
	 * throwing.
	 */
	public CPSPlanningArea getPlanningArea1(String planningAreaId) {
		ensureLoggedIn();

		String url = hostport + "/planning/planningAreas/{id}";

		HttpHeaders headers = getBaseHeaders(token);
		headers.add("Accept", "application/vnd.sas.planning.planning.area+json");

		HttpEntity<Void> request = new HttpEntity<Void>(headers);

		ParameterizedTypeReference<CPSPlanningArea> typeRef = new ParameterizedTypeReference<CPSPlanningArea>() {};

		CPSPlanningArea planningArea = null;
		try {
			ResponseEntity<CPSPlanningArea> resp = restTemplate.exchange(url, HttpMethod.GET, request, typeRef, planningAreaId);
			System.out.println("Status Code: " + resp.getStatusCode());
			planningArea = resp.getBody();

			String json = objectWriter.writeValueAsString(resp.getBody());
			System.out.println("gotten planning area: \n" + json);
		} catch (Exception e) {
			System.out.println("Encountered exception. Exception message:" + e.getMessage());
			e.printStackTrace();
		}
		return planningArea;
	}

	/**
	 * Migrates one project in stages whose order matters: dimensions and members first, then
	 * hierarchies (which need member ids), then a planning area (which needs the time hierarchy),
	 * then one scope; items that already carry CPS ids are skipped, so a rerun only fills gaps.
	 */
	@Override
	public void createCPSArtifacts(int projectId) {
		Project p = ConfigService.configService.getProject(projectId);

		List<Dimension> rfwDimsInProject = HierarchyService.hierarchyService.listDimensions(p.getDimensions());
		// Ensures a login, and since only forceLogin sets the token and it rebuilds the cache,
		// planningCache is filled in by the time it is read below.
		ensureLoggedIn();

		// Formats period start and end dates as eight digits, year then month then day.
		SimpleDateFormat cpsDateFormat = new SimpleDateFormat("yyyyMMdd");

		// Only dimensions without a CPS dimension id are migrated; their ids are saved immediately
		// so a later failure does not cause them to be created again.
		for (Dimension rfwDim : rfwDimsInProject) {
			if (rfwDim.getCPSDimensionId() != null) {
				continue;
			}

			CPSDimension cpsDim = createDimension(rfwDim);
			rfwDim.setCPSDimensionId(cpsDim.getDimensionId());
			rfwDim.setCPSDimensionCode(cpsDim.getCode());
			rfwDim.setCPSDimensionTypeId(cpsDim.getDimensionTypeId());

			HierarchyService.hierarchyService.updateDimension(rfwDim);

			// create members
			List<DimensionLevel> rfwDimLevels = rfwDim.getLevels();

			List<DimensionMember> rfwDimMembersToUpdate = new ArrayList<DimensionMember>();

			// Members are migrated level by level; those with a CPS id are skipped, and the rest
			// are collected for one batched update at the end.
			for (DimensionLevel rfwDimLevel : rfwDimLevels) {
				List<DimensionMember> rfwDimMembers = rfwDimLevel.getMembers();
				for (DimensionMember rfwDimMember : rfwDimMembers) {
					if (rfwDimMember.getCPSMemberId() != null) {
						continue;
					}

					CPSMember newMember;

					// TIME, ENTITY and ACCOUNT members are created with property values and use
					// the line-item key as their code; every other type is created plain and uses
					// the member name as its code.
					switch (rfwDim.getType()) {
					case TIME:
						newMember = new CPSMember(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), 0, 0,
								rfwDimMember.getLiKey(), rfwDimMember.getName(), rfwDimMember.getDescription(),
								getCPSFormattedLocale(), 1, false, true, 1);

						// time dimension properties
						String periodId = rfwDimMember.getTimePeriodId();
						TimePeriod tp = ConfigService.configService.getTimePeriodById(periodId);

						String rfwPeriodType = tp.getType();
						String cpsPeriodType = null;

						// Maps the configured period type to the server's name; any value not
						// listed, including DAY, becomes "Day".
						if (rfwPeriodType.equals("YEAR")) {
							cpsPeriodType = "Year";
						} else if (rfwPeriodType.equals("SEMIYEAR")) {
							cpsPeriodType = "HalfYear";
						} else if (rfwPeriodType.equals("QUARTER")) {
							cpsPeriodType = "QuarterYear";
						} else if (rfwPeriodType.equals("MONTH")) {
							cpsPeriodType = "Month";
						} else if (rfwPeriodType.equals("WEEK")) {
							cpsPeriodType = "Week";
						} else { // assume DAY
							cpsPeriodType = "Day";
						}

						// The three property values carry the period type and the formatted start
						// and end dates of the member's time period.
						CPSMemberPropertyValue mpvTime1 = new CPSMemberPropertyValue(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), "8", 0,
								getCPSFormattedLocale(), cpsPeriodType, null, null, 1);
						CPSMemberPropertyValue mpvTime2 = new CPSMemberPropertyValue(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), "12", 0,
								getCPSFormattedLocale(), cpsDateFormat.format(tp.getStartDate()), null, null, 1);
						CPSMemberPropertyValue mpvTime3 = new CPSMemberPropertyValue(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), "3", 0,
								getCPSFormattedLocale(), cpsDateFormat.format(tp.getEndDate()), null, null, 1);

						CPSMemberPropertyValue[] newMPVsTime = {mpvTime1, mpvTime2, mpvTime3};
						CPSMemberProperties mbrPropsTime = new CPSMemberProperties(newMember, newMPVsTime, 1);
						mbrPropsTime = createMemberProperties(cpsDim.getDimensionTypeId(), mbrPropsTime);

						rfwDimMember.setCPSMemberCode(mbrPropsTime.getMember().getCode());
						rfwDimMember.setCPSMemberId(mbrPropsTime.getMember().getMemberId());

						rfwDimMembersToUpdate.add(rfwDimMember);
						break;
					case ENTITY:
						newMember = new CPSMember(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), 0, 0, rfwDimMember.getLiKey(), rfwDimMember.getName(), rfwDimMember.getDescription(),
								getCPSFormattedLocale(), 1, false, true, 1);

						// Entity members take the cached default currency member id as one of
						// their property values.
						CPSMemberPropertyValue mpvEntity1 = new CPSMemberPropertyValue(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), "11", 0,
								getCPSFormattedLocale(), planningCache.getCurrencyMemberId(), null, null, 1);
						CPSMemberPropertyValue mpvEntity2 = new CPSMemberPropertyValue(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), "7", 0,
								getCPSFormattedLocale(), "True", null, null, 1);

						CPSMemberPropertyValue[] newMPVsEntity = {mpvEntity1, mpvEntity2};
						CPSMemberProperties mbrPropsEntity = new CPSMemberProperties(newMember, newMPVsEntity, 1);
						mbrPropsEntity = createMemberProperties(cpsDim.getDimensionTypeId(), mbrPropsEntity);

						rfwDimMember.setCPSMemberCode(mbrPropsEntity.getMember().getCode());
						rfwDimMember.setCPSMemberId(mbrPropsEntity.getMember().getMemberId());

						rfwDimMembersToUpdate.add(rfwDimMember);
						break;
					case ACCOUNT:
						newMember = new CPSMember(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), 0, 0, rfwDimMember.getLiKey(), rfwDimMember.getName(), rfwDimMember.getDescription(),
								getCPSFormattedLocale(), 1, false, true, 1);

						// Account members get the same five property values as the default RFW_DEF
						// account member built in initializePlanningCache.
						CPSMemberPropertyValue mpvAccount1 = new CPSMemberPropertyValue(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), "1", 0,
								getCPSFormattedLocale(), "Asset", null, null, 1);
						CPSMemberPropertyValue mpvAccount2 = new CPSMemberPropertyValue(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), "2", 0,
								getCPSFormattedLocale(), "Balance", null, null, 1);
						CPSMemberPropertyValue mpvAccount3 = new CPSMemberPropertyValue(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), "10", 0,
								getCPSFormattedLocale(), "Credit", null, null, 1);
						CPSMemberPropertyValue mpvAccount4 = new CPSMemberPropertyValue(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), "13", 0,
								getCPSFormattedLocale(), "PeriodClose", null, null, 1);
						CPSMemberPropertyValue mpvAccount5 = new CPSMemberPropertyValue(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), "6", 0,
								getCPSFormattedLocale(), "false", null, null, 1);

						CPSMemberPropertyValue[] newMPVsAccount = {mpvAccount1, mpvAccount2, mpvAccount3, mpvAccount4, mpvAccount5};
						CPSMemberProperties mbrPropsAccount = new CPSMemberProperties(newMember, newMPVsAccount, 1);
						mbrPropsAccount = createMemberProperties(cpsDim.getDimensionTypeId(), mbrPropsAccount);

						rfwDimMember.setCPSMemberCode(mbrPropsAccount.getMember().getCode());
						rfwDimMember.setCPSMemberId(mbrPropsAccount.getMember().getMemberId());

						rfwDimMembersToUpdate.add(rfwDimMember);
						break;
					default:
						// Aggregate members get member type 1, every other aggregation type gets
						// 2.
						int memberType = (rfwDimMember.getAggregationType() == HierarchyLineItem.AggregationType.Aggregate) ? 1 : 2;

						CPSMember cpsMember = new CPSMember(rfwDimMember.getLiKey(), cpsDim.getDimensionId(), 0, 0, rfwDimMember.getName(),
								rfwDimMember.getName(), rfwDimMember.getDescription(), getCPSFormattedLocale(), memberType, false, false, 1);
						cpsMember = createMember(cpsDim.getDimensionTypeId(), cpsMember);

						rfwDimMember.setCPSMemberCode(cpsMember.getCode());
						rfwDimMember.setCPSMemberId(cpsMember.getMemberId());

						rfwDimMembersToUpdate.add(rfwDimMember);
					}
				}
			}
			// One update call per dimension persists all new member codes and ids together.
			if (!rfwDimMembersToUpdate.isEmpty()) { // batch the updates
				HierarchyService.hierarchyService.updateDimensionMembersCPS(rfwDim, rfwDimMembersToUpdate);
			}
		}

		// Iterates every hierarchy the hierarchy service lists, not only those of this project's
		// dimensions.
		List<Hierarchy> hiers = HierarchyService.hierarchyService.listHierarchies();
		for (Hierarchy hier : hiers) {
			if (hier.getCPSHierarchyCode() != null) {
				continue; // this hierarchy has already been migrated to CPS
			}

			// A hierarchy whose dimension has no CPS id yet is left for a later run.
			Dimension rfwDim = HierarchyService.hierarchyService.getDimension(hier.getDimensionKey());
			if (rfwDim.getCPSDimensionId() == null) {
				// parent dimension hasn't yet been migrated, so migrate this hierarchy next
				// time
				continue;
			}

			String cpsDimId = rfwDim.getCPSDimensionId();
			// Returns the stored type id when the dimension already carries one, so no new
			// dimension type is created here in that case.
			String cpsDimTypeId = getCPSDimTypeId(rfwDim);

			String defaultMemberId = null;
			// A dimension with no levels has no member to serve as the hierarchy's default, so a
			// placeholder member is created; the two randomAlphanumeric calls produce independent
			// five-character suffixes.
			if (rfwDim.getLevels().isEmpty()) {
				// For CPS only: create new member to assign to this hierarchy as a default
				// member, since hier may not have members
				int memberType = 1;
				CPSMember cpsMember = new CPSMember("RFW_DEF_" + RandomStringUtils.randomAlphanumeric(5), cpsDimId, 0, 0,
						"RFW_DEF_" + RandomStringUtils.randomAlphanumeric(5), "RFW_DEF", "RFW_DEF", getCPSFormattedLocale(), memberType,
						false, false, 1);

				cpsMember = createMember(cpsDimTypeId, cpsMember);
				defaultMemberId = cpsMember.getMemberId();
			} else {
				// Otherwise the first member of the first level becomes the default member, so
				// that member must already have a CPS id.
				defaultMemberId = rfwDim.getLevels().get(0).getMembers().get(0).getCPSMemberId();
			}

			// The hierarchy name doubles as its code.
			CPSHierarchy hierToCreate = new CPSHierarchy(null, cpsDimId, cpsDimTypeId, 0, 0, hier.getName(), hier.getName(),
					hier.getDescription(), getCPSFormattedLocale(), false, defaultMemberId, 1);

			CPSHierarchy createdHier = createHierarchy(hierToCreate);
			hier.setCPSHierarchyCode(createdHier.getCode());
			hier.setCPSHierarchyId(createdHier.getHierarchyId());

			HierarchyService.hierarchyService.updateHierarchy(hier);

			// Passes the default member id from the created hierarchy so createHierarchyMembers
			// leaves that member out of the associations.
			createHierarchyMembers(createdHier.getDimensionTypeId(), createdHier.getDimensionId(),
					HierarchyService.hierarchyService.getHierarchyDetail(hier.getId()), createdHier.getDefaultMemberId());
		}

		// Collects the dimension ids the planning area will include: analysis and currency, every
		// project dimension, and the default account dimension when the project has no ACCOUNT
		// dimension.
		ArrayList<String> cpsDimIdsInProject = new ArrayList<String>();

		Dimension rfwTimeDimension = null;
		boolean accountDimProvided = false;

		// add the core CPS dimensions
		cpsDimIdsInProject.add(planningCache.getAnalysisDim().getDimensionId());
		cpsDimIdsInProject.add(planningCache.getCurrencyDim().getDimensionId());

		for (Dimension d : rfwDimsInProject) {
			if (d.getType() == Dimension.DimensionType.TIME) {
				rfwTimeDimension = d;
			} else if (d.getType() == Dimension.DimensionType.ACCOUNT) {
				accountDimProvided = true;
			}

			cpsDimIdsInProject.add(d.getCPSDimensionId());
		}

		if (!accountDimProvided) {
			cpsDimIdsInProject.add(planningCache.getAccountDim().getDimensionId());
		}

		// A planning area is created only once per project; this branch needs a TIME dimension in
		// the project, with at least one hierarchy and member, because its first hierarchy and
		// member list are used directly.
		if (p.getCPSPlanningAreaId() == null) {
			List<CPSHierarchy> timeHiers = listHierarchies(rfwTimeDimension.getCPSDimensionTypeId(), rfwTimeDimension.getCPSDimensionId());
			CPSHierarchy timeHier = timeHiers.get(0);

			List<CPSMember> timeMembers = listHierarchyMembers(rfwTimeDimension.getCPSDimensionTypeId(), rfwTimeDimension.getCPSDimensionId(),
					timeHier.getHierarchyId());
			// The time range spans the first and last members as the server lists them, e.g.
			// members listed as [P1, P2, P3] give start P1 and end P3.
			String startTimeMemberId = timeMembers.get(0).getMemberId();
			String endTimeMemberId = timeMembers.get(timeMembers.size() - 1).getMemberId();

			CPSPlanningArea planningArea = new CPSPlanningArea();
			planningArea.setName(p.getName());
			planningArea.setDescription((p.getDescription() == null) ? p.getName() : p.getDescription());
			planningArea.setDimensions(cpsDimIdsInProject);
			// The analysis dimension's type serves as the partition dimension type.
			planningArea.setPartitionDimensionTypeId(planningCache.getAnalysisDim().getDimensionTypeId());
			planningArea.setTimeHierarchyAsOfDate(new Date());
			planningArea.setLocked(false);
			planningArea.setBaseDataLocked(false);
			planningArea.setExchangeRateLocked(false);
			planningArea.setGlobalVariablesLocked(false);
			planningArea.setBudgetLocked(false);
			planningArea.setTimeHierarchyId(timeHier.getHierarchyId());
			planningArea.setStartMember(startTimeMemberId);
			planningArea.setEndMember(endTimeMemberId);

			CPSPlanningArea createdPlanningArea = createPlanningArea(planningArea);
			System.out.println(createdPlanningArea);

			// The new id is saved on the project right away so later runs skip this branch and
			// reuse the area.
			p.setCPSPlanningAreaId(createdPlanningArea.getId());
			p = ConfigService.configService.saveProject(p);

			System.out.println(p.getCPSPlanningAreaId());
		}

		// Re-read from the server so the scope uses the stored time hierarchy as-of date even when
		// the area already existed.
		CPSPlanningArea planningArea = getPlanningArea(p.getCPSPlanningAreaId());

		CPSScope scope = new CPSScope();
		scope.setPlanningAreaId(planningArea.getId());

		// scope includes only the first sheet definition of the project
		SheetDefinition sd = p.getSheetDefinitions().get(0);
		// Likewise only the first sheet listed for the project is linked to the new scope.
		Sheet s = SheetService.sheetService.listSheets(p.getKey()).get(0);

		SheetTemplate st = ConfigService.configService.getSheetTemplate(sd.getSheetTemplateKey());

		List<CPSModelHierarchyDetails> scopeHierarchies = new ArrayList<CPSModelHierarchyDetails>();
		Date asOfDate = planningArea.getTimeHierarchyAsOfDate();
		HierarchyDetail timeHier = null;

		// Each axis of the sheet template contributes its hierarchy, with the first line item's
		// CPS member as the selected member; the axis matching TIME is also kept for the time
		// range lookup below, the last such axis winning.
		for (SheetTemplateAxis a : st.getAxes()) {
			HierarchyDetail hd = HierarchyService.hierarchyService.getHierarchyDetail(a.getHierarchyKey());
			if (hd.getHierarchy().getCode() == Dimension.DimensionType.TIME) {
				timeHier = hd;
			}
			// Axes whose hierarchy has dimension key 2 are not added to the scope's hierarchy
			// list.
			if (hd.getHierarchy().getDimensionKey() == 2) {
				continue;
			}
			scopeHierarchies.add(new CPSModelHierarchyDetails(hd.getHierarchy().getCPSDimensionId(), hd.getHierarchy().getCPSHierarchyId(),
					asOfDate, hd.getLineItems().get(0).getCPSMemberId()));
		}

		// add the default currency, analysis and account members
		scopeHierarchies.add(new CPSModelHierarchyDetails(planningCache.getCurrencyDim().getDimensionId(),
				planningCache.getCurrencyHier().getHierarchyId(), asOfDate, planningCache.getCurrencyMemberId()));
		scopeHierarchies.add(new CPSModelHierarchyDetails(planningCache.getAnalysisDim().getDimensionId(),
				planningCache.getAnalysisHier().getHierarchyId(), asOfDate, planningCache.getAnalysisMemberId()));

		for (Dimension d : rfwDimsInProject) {
			if (d.getType() == Dimension.DimensionType.ACCOUNT) {
				accountDimProvided = true;
			}
		}
		if (!accountDimProvided) {
			scopeHierarchies.add(new CPSModelHierarchyDetails(planningCache.getAccountDim().getDimensionId(),
					planningCache.getAccountHier().getHierarchyId(), asOfDate, planningCache.getAccountMemberId()));
		}

		// The sheet's start and end dates are resolved to time periods of the template's period
		// type, then matched to line items of the time hierarchy to get CPS member ids.
		String periodType = ConfigService.configService.getPeriodType(st.getKey());
		TimePeriodFinder tpf = new TimePeriodFinder();
		TimePeriod startTimePeriod = tpf.findTimePeriod(periodType, s.getStartDate());
		TimePeriod endTimePeriod = tpf.findTimePeriod(periodType, s.getEndDate());

		String startCPSTimeMemberId = null;
		String endCPSTimeMemberId = null;

		for (HierarchyLineItem hli : timeHier.getLineItems()) {
			// Start and end are checked independently, so when start and end are the same period
			// that line item sets both ids.
			if (hli.getTimePeriodId().equals(startTimePeriod.getId())) {
				startCPSTimeMemberId = hli.getCPSMemberId();
			}
			if (hli.getTimePeriodId().equals(endTimePeriod.getId())) {
				endCPSTimeMemberId = hli.getCPSMemberId();
			}
		}

		// A missing match is only logged; the scope is still created, with null start or end
		// member ids.
		if (startCPSTimeMemberId == null || endCPSTimeMemberId == null) {
			log.error("Couldn't find the right time hierarchy start/end for this sheet / scope");
		}

		// The sheet template name is used as the scope's code, name and description.
		scope.setScopeCode(sd.getSheetTemplateName());
		scope.setName(sd.getSheetTemplateName());
		scope.setDescription(sd.getSheetTemplateName());
		scope.setStartTimeMemberId(startCPSTimeMemberId);
		scope.setEndTimeMemberId(endCPSTimeMemberId);
		scope.setTimeDefaultReadMemberId(startCPSTimeMemberId);
		scope.setDisplayCreditsPositive(true);
		scope.setDisplayDebitsPositive(true);
		scope.setScopeHierarchies(scopeHierarchies);

		// Scope creation failures surface as StressPlanningException from createScope, before
		// updateSheet runs.
		CPSScope createdScope = createScope(scope);

		log.debug(createdScope.getId() + ": " + createdScope.getName());
		// Stores the new scope id and code on the sheet definition keyed by the sheet's key.
		updateSheet(s.getSheetKey(), createdScope.getId(), createdScope.getScopeCode());
	}

	/**
	 * Builds a writeback support request with one empty member-selection rule map, one empty set
	 * of dimension types and one table named NewTable0, tagged with the logged-in user, then
	 * returns it only if the POST succeeds and null otherwise.
	 */
	@Override
	public CPSWritebackSupport createWritebackSupport(String planningAreaId, String scopeId) {
		List<Map<String, CPSMemberSelectionHierarchyRule>> memberSelectionRuleList = new ArrayList<>();
		memberSelectionRuleList.add(new HashMap());
		List<Map<String, String>> defaultWriteMemberByDimTypeList = new ArrayList<>();
		defaultWriteMemberByDimTypeList.add(new HashMap());
		List<Set<String>> dimTypesNotInTableList = new ArrayList<>();
		dimTypesNotInTableList.add(new HashSet());

		CPSWritebackSupport writebackSupport = new CPSWritebackSupport(0, -99999, user, new String[]{"NewTable0"},
				memberSelectionRuleList, new boolean[]{false}, dimTypesNotInTableList, 1);

		if (!createWritebackSupport(planningAreaId, scopeId, writebackSupport)) {
			writebackSupport = null;
		}

		return writebackSupport;
	}

	/**
	 * Reports success as a boolean instead of throwing; any exception, including a non-2xx
	 * response, is logged and yields false.
	 */
	public boolean createWritebackSupport(String planningAreaId, String scopeId, CPSWritebackSupport writebackSupport) {
		boolean success = false;
		// Posts to the scope's setToken endpoint with the planning area and scope ids filling the
		// two placeholders in order.
		String url = hostport + "/planning/planningAreas/{id}/scopes/{id}/setToken";
		log.debug("POST create writeback support url: " + url);

		HttpHeaders createHeaders = getBaseHeaders(token);
		createHeaders.add("Content-Type", "application/vnd.sas.planning.cube.writeback.support+json");
		createHeaders.add("Accept", "application/vnd.sas.planning.cube.writeback.support+json");

		HttpEntity<CPSWritebackSupport> createRequest = new HttpEntity<CPSWritebackSupport>(writebackSupport, createHeaders);

		ResponseEntity<CPSWritebackSupport> resp = null;
		try {
			log.debug("WritebackSupport to be POSTed:\n" + objectWriter.writeValueAsString(writebackSupport));
			resp = restTemplate.postForEntity(url, createRequest, CPSWritebackSupport.class, planningAreaId, scopeId);
			log.debug("Status Code: " + resp.getStatusCode());

			success = true;
		} catch (Exception e) {
			log.error("Encountered exception creating writebackSupport" + e);
		}
		return success;
	}

	/**
	 * Calls ensureLoggedIn first. On any failure it logs the problem and returns null rather than
	 * throwing.
	 */
	@Override
	public Collection<CPSCubeWritebackResponse> writeback(CPSCubeWriteback writeback) {
		ensureLoggedIn();

		HttpHeaders createHeaders = getBaseHeaders(token);
		createHeaders.add("Content-Type", "application/vnd.sas.planning.cube.writeback+json");
		createHeaders.add("Accept", "application/vnd.sas.collection+json");

		HttpEntity<CPSCubeWriteback> writebackRequest = new HttpEntity<CPSCubeWriteback>(writeback, createHeaders);

		Collection<CPSCubeWritebackResponse> writebackResponses = null;
		String url = hostport + "/planning/writebacks/cubeWritebacks";

		ResponseEntity<ResourceCollection<CPSCubeWritebackResponse>> resp = null;
		try {
			String json = objectWriter.writeValueAsString(writeback);
			log.debug("Writeback being attempted: \n" + json);

			ParameterizedTypeReference<ResourceCollection<CPSCubeWritebackResponse>> ref = new ParameterizedTypeReference<ResourceCollection<CPSCubeWritebackResponse>>() {};
			resp = restTemplate.exchange(url, HttpMethod.POST, writebackRequest, ref);
			log.debug("Status Code: " + resp.getStatusCode());
			// The response is a collection, so only its items are returned.
			writebackResponses = resp.getBody().getItems();
		} catch (Exception e) {
			log.error("problem with writeback", e);
		}
		return writebackResponses;
	}

	/**
	 * Sends the MDX text with a fixed set of empty or false query options; unlike writeback,
	 * request failures are not caught and propagate to the caller.
	 */
	@Override
	public CPSQueryResult aggregationsMDXQuery(String mdx) {
		ensureLoggedIn();

		HttpHeaders headers = getBaseHeaders(token);
		headers.setContentType(MediaType.valueOf("application/vnd.sas.planning.mdx.query+json"));
		headers.add("Accept", "application/vnd.sas.planning.query.result+json");
		CPSQueryOptions options = new CPSQueryOptions("", false, false, false, false, false, new String[0], new String[0], new String[0], false,
				0, "", "0", "0", new int[0], new int[0], false, 1);
		CPSMDXQuery aggr = new CPSMDXQuery(mdx, options, 0);

		ObjectWriter objectWriter = new ObjectMapper().writer().withDefaultPrettyPrinter();

		// Serialization here only feeds the debug log, so its errors are ignored and do not stop
		// the query.
		try {
			String json = objectWriter.writeValueAsString(aggr);
			log.debug("json to be sent to CPS for query: \n" + json);
		} catch (Exception e) {
		}

		HttpEntity<CPSMDXQuery> req = new HttpEntity<CPSMDXQuery>(aggr, headers);

		CPSQueryResult response = restTemplate.exchange(hostport + "/planning/aggregations/mdxQuery", HttpMethod.POST, req, CPSQueryResult.class)
				.getBody();

		return response;
	}

	/**
	 * Appends the query string with "?", so it assumes the URL has no query string yet, which
	 * holds for every path passed in this class.
	 */
	private String addLimit(String url) {
		return url + "?limit=5000";
	}

	/**
	 * Logs in, GETs a collection with the path placeholders filled from urlValues, and returns its
	 * items; only one page of at most 5000 items is requested, so larger collections are cut
	 * short.
	 */
	private <T> List<T> list(String url, String caller, ParameterizedTypeReference<ResourceCollection<T>> typeRef, Object... urlValues) {
		ensureLoggedIn();

		// Callers pass paths relative to the host so the current hostport, possibly changed by a
		// login just above, is used.
		url = hostport + url;

		HttpHeaders headers = getBaseHeaders(token);
		headers.add("Accept", "application/vnd.sas.collection+json");

		HttpEntity<Void> request = new HttpEntity<Void>(headers);

		List<T> types = new ArrayList<T>();
		ResponseEntity<ResourceCollection<T>> resp = null;

		try {
			resp = restTemplate.exchange(addLimit(url), HttpMethod.GET, request, typeRef, urlValues);
			log.debug("Status Code: " + resp.getStatusCode());
			types = resp.getBody().getItems();

			log.debug(caller + ", size: " + types.size());
			return types;
		} catch (HttpClientErrorException rce) {
			System.out.println("Encountered exception. Exception message:" + rce.getMessage());
			System.out.println(rce.getResponseBodyAsString());

			// A 404 means an empty result rather than an error; other 4xx responses are wrapped,
			// and errors outside HttpClientErrorException propagate unwrapped.
			if (rce.getStatusCode() == HttpStatus.NOT_FOUND) {
				return types;
			}
			throw new StressPlanningException("Error listing objects from CPS", rce);
		}
	}

	/**
	 * Logs in, GETs a single object of the given media type and returns its body; any failure,
	 * including a 404, is wrapped in StressPlanningException.
	 */
	private <T> T get(String url, String acceptStr, ParameterizedTypeReference<T> typeRef, Object... urlValues) {
		ensureLoggedIn();

		url = hostport + url;

		HttpHeaders headers = getBaseHeaders(token);
		headers.add("Accept", acceptStr);

		HttpEntity<Void> request = new HttpEntity<Void>(headers);

		T obj = null;
		ResponseEntity<T> resp = null;

		try {
			resp = restTemplate.exchange(addLimit(url), HttpMethod.GET, request, typeRef, urlValues);
			log.debug("Status Code: " + resp.getStatusCode());
			obj = resp.getBody();

			String json = objectWriter.writeValueAsString(resp.getBody());
			log.debug("result of GET: \n" + json);
			return obj;
		} catch (Exception e) {
			log.error("Encountered exception while getting an object from CPS", e);
			throw new StressPlanningException("Error getting object from CPS", e);
		}
	}

	private Locale getCPSFormattedLocale() {
		Locale loc = new Locale("en"); // always LANG=en
		return loc;
	}

	/**
	 * Parameters bind to the placeholders in order: scope id, scope code, then the sheet
	 * definition key.
	 */
	private void updateSheet(int sheetId, String scopeId, String scopeCode) {
		String sql = "update sheet_definition set cps_scope_id=?, cps_scope_cd=? where sheet_definition_sk=?";
		jdbcTemplate.update(sql, new Object[]{scopeId, scopeCode, sheetId});

	}
}

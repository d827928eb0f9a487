/*
 * Serves read-only REST views of the directory: portfolio, economic, simulation, counterparty,
 * mitigation and risk-data datasets, currencies, function sets and libraries with their datasets,
 * plus reading and replacing the current user's libname statements. Each handler asks the injected
 * DirectoryService (and ModelingSystemService for a function set) for reps, wraps lists in a
 * ResourceCollection with a self link from LinkUtils, attaches per-item links and returns the
 * result with a no-cache header. The currency list instead carries a fixed ETag, and the PUT sets
 * no header. A static initializer fills the type-to-collection-name map and hands RootController
 * one link per top-level collection when the class loads. The library dataset endpoint chooses a
 * typed representation from the Accept header, delegates to the matching typed handler in this
 * class and then rewrites that rep's naming fields.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.utils.ResourceCollectionUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.rest.RepFilterBaseVisitor;
import com.ralnoro.risk.modimp.rest.reps.LibnameStatementRep;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicDataRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryServiceImpl;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.directory.reps.BaseDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.CounterpartyDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.EconSimulationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryCategory;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryDataType;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryRep;
import com.ralnoro.risk.modimp.services.directory.reps.MitigationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.PortfolioRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Mapped at the root path, so each handler's own mapping is the full route. The only instance
 * state is the two injected services. Everything else is static and written only during class
 * initialization, so concurrent requests share nothing mutable here.
 */
@Api(value = "/", description = "Directory services", tags = "Directory")
@Controller
@RequestMapping(value = { "/" })
public class DirectoryController {
	// Written to only by updateUserLibnames, which logs its own name on entry.
	private static final Logger logger = Logger.getLogger(DirectoryController.class);

	// Each collection-name constant does three jobs: with a leading slash it is the route, for
	// example "/portfolioData"; it is the rel of the matching RootController link; and it is the
	// name given to the returned ResourceCollection. Changing one value changes all three
	// together.
	private final static String PORTFOLIO_DATA_NAMES_COLLECTION_NAME = "portfolioData";
	private final static String ECONOMIC_DATA_NAMES_COLLECTION_NAME = "economicData";
	private final static String ECON_SIMULATION_DATA_NAMES_COLLECTION_NAME = "econSimulationData";
	private final static String COUNTERPARTY_DATA_NAMES_COLLECTION_NAME = "counterpartyData";
	// The cashflow, pmx and value names are never routes of their own. They are only collection
	// names, looked up by RiskDataObjectType in riskDataCollectionNames, and rels of root links
	// that point at the shared riskDataObjectTypes URI.
	private final static String CASHFLOW_DATA_NAMES_COLLECTION_NAME = "cashflowData";
	private final static String MITIGATION_DATA_NAMES_COLLECTION_NAME = "mitigationData";
	private final static String VALUE_DATA_NAMES_COLLECTION_NAME = "valueData";
	private final static String PMX_DATA_NAMES_COLLECTION_NAME = "pmxData";
	// Used as the route, the root link rel and the collection name for the currency list, like the
	// data collection names above.
	private final static String CURRENCIES = "currencies";
	private static final String FUNCTION_SETS = "functionSets";
	// Library and dataset names are joined by RestUtils.getRestPath into nested paths such as
	// /libraries/{libraryName}/datasets. The same constants also serve as rels, for example on the
	// datasets link built in addLibraryLinks.
	private static final String LIBRARY_COLLECTION_NAME = "libraries";
	private static final String DATASETS_COLLECTION_NAME = "datasets";
	
	// Built by ResourceCollection.accepts from a vendor type followed by plain JSON, and passed to
	// the library ResourceCollection as its media-type argument. Every other *_MEDIA_TYPES
	// constant below follows the same two-entry pattern for its own vendor type.
	private final static String LIBRARY_MEDIA_TYPES = ResourceCollection.accepts(
			new String[] { "application/vnd.sas.risk.modimp.library+json",
					"application/json" });
	
	// Public because one value serves as the last path segment of both
	// /sessions/{userId}/libnameCode and /libraries/{libraryName}/libnameCode, and as the rel on
	// every libname link this class builds.
	public final static String LIBNAME_CODE_REL = "libnameCode";
	// Rel of the single link that folder-category libraries receive in addLibraryLinks, pointing
	// into the economicData collection instead of a datasets listing.
	private final static String ECONOMIC_DATA_REL = "economicData";
	// Ends with "=" so that appending an enum constant's name yields a complete query string. For
	// a constant named valueData the result is "dataType=valueData", which createLibnameCodeLink
	// then adds to the libname URI.
	public final static String LIBRARY_DATA_TYPE_PARAM_STR = "dataType=";

	private static final String CURRENCY_MEDIA_TYPES = ResourceCollection.accepts(
			new String[] { "application/vnd.sas.risk.modimp.currency+json",
					"application/json" });

	private final static String PORFOLIO_MEDIA_TYPES = ResourceCollection.accepts(
			new String[] { "application/vnd.sas.risk.modimp.portfolio.data+json",
					"application/json" });

	private final static String ECONOMIC_MEDIA_TYPES = ResourceCollection.accepts(
			new String[] { "application/vnd.sas.risk.modimp.economic.data+json",
					"application/json" });

	private final static String ECONOMIC_SIMULATION_MEDIA_TYPES = ResourceCollection.accepts(
			new String[] { "application/vnd.sas.risk.modimp.economic.simulation.data+json",
					"application/json" });

	private final static String COUNTERPARTY_MEDIA_TYPES = ResourceCollection.accepts(
			new String[] { "application/vnd.sas.risk.modimp.counterparty.data+json",
					"application/json" });

	private final static String MITIGATION_MEDIA_TYPES = ResourceCollection.accepts(
			new String[] { "application/vnd.sas.risk.modimp.mitigation.data+json",
					"application/json" });

	// Shared item media type for all risk data object collections, whatever their
	// RiskDataObjectType, so cashFlow, pmxData and valueData lists advertise the same base data
	// type.
	private final static String RISK_DATA_OBJECT_MEDIA_TYPES = ResourceCollection.accepts(
			new String[] { "application/vnd.sas.risk.modimp.base.data+json",
					"application/json" });

	private static final String FUNCTION_SET_MEDIA_TYPES = ResourceCollection.accepts(
			new String[] { "application/vnd.sas.risk.modimp.function.set+json",
					"application/json" });

	// Filled once in the static block with three entries (cashFlow, pmxData, valueData) and read
	// only by getRiskDataObjects. HashMap.get yields null for any type not put here, and that null
	// is what becomes the collection name for such a type.
	private static final Map<RiskDataObjectType, String> riskDataCollectionNames = new HashMap<>();
	
	// Source of every directory read and of the libname update. The handlers do no data access
	// themselves and only shape what this service returns.
	@Autowired
	private DirectoryService directoryService;
	
	// Used only by getFunctionSet, to turn an optional modelingSystemId into the ModelingSystemRep
	// the directory service expects.
	@Autowired
	private ModelingSystemService modelingSystemService;

	static {
		// map risk data object types to their collection names
		riskDataCollectionNames.put(RiskDataObjectType.cashFlow, CASHFLOW_DATA_NAMES_COLLECTION_NAME);
		riskDataCollectionNames.put(RiskDataObjectType.pmxData, PMX_DATA_NAMES_COLLECTION_NAME);
		riskDataCollectionNames.put(RiskDataObjectType.valueData, VALUE_DATA_NAMES_COLLECTION_NAME);

		// Each addCollectionLink call gives RootController a GET link whose rel is the collection
		// name and whose href is the route below. Because this runs in a static initializer, the
		// links exist only once this class has been loaded.
		RootController
				.addCollectionLink(HttpMethod.GET, PORTFOLIO_DATA_NAMES_COLLECTION_NAME, "/" + PORTFOLIO_DATA_NAMES_COLLECTION_NAME,
						"application/vnd.sas.risk.modimp.portfolio.data+json");

		RootController
				.addCollectionLink(HttpMethod.GET, ECONOMIC_DATA_NAMES_COLLECTION_NAME, "/" + ECONOMIC_DATA_NAMES_COLLECTION_NAME,
						"application/vnd.sas.risk.modimp.economic.data+json");

		RootController
				.addCollectionLink(HttpMethod.GET, ECON_SIMULATION_DATA_NAMES_COLLECTION_NAME,
								"/" + ECON_SIMULATION_DATA_NAMES_COLLECTION_NAME,
						"application/vnd.sas.risk.modimp.economic.simulation.data+json");

		RootController
				.addCollectionLink(HttpMethod.GET, COUNTERPARTY_DATA_NAMES_COLLECTION_NAME,
							"/" + COUNTERPARTY_DATA_NAMES_COLLECTION_NAME,
						"application/vnd.sas.risk.modimp.counterparty.data+json");

		RootController
				.addCollectionLink(HttpMethod.GET, CURRENCIES, "/" + CURRENCIES,
						"application/vnd.sas.risk.modimp.currency+json");

		RootController
				.addCollectionLink(HttpMethod.GET, MITIGATION_DATA_NAMES_COLLECTION_NAME,
								"/" + MITIGATION_DATA_NAMES_COLLECTION_NAME,
						"application/vnd.sas.risk.modimp.mitigation.data+json");

		// The three risk-data routes share one templated path. Replacing the placeholder with
		// RiskDataObjectType.cashFlow.name() gives
		// "/riskDataObjectTypes/cashFlow/riskDataObjects". That literal path is what
		// getRiskDataObjects answers when Spring binds cashFlow from the path.
		String cashFlowUri = "/riskDataObjectTypes/{riskDataObjectTypeName}/riskDataObjects"
				.replace("{riskDataObjectTypeName}", RiskDataObjectType.cashFlow.name());

		RootController
				.addCollectionLink(HttpMethod.GET, CASHFLOW_DATA_NAMES_COLLECTION_NAME, cashFlowUri,
						"application/vnd.sas.risk.modimp.base.data+json");

		String pmxDataUri = "/riskDataObjectTypes/{riskDataObjectTypeName}/riskDataObjects"
				.replace("{riskDataObjectTypeName}", RiskDataObjectType.pmxData.name());
		RootController
				.addCollectionLink(HttpMethod.GET, PMX_DATA_NAMES_COLLECTION_NAME, pmxDataUri,
						"application/vnd.sas.risk.modimp.base.data+json");

		String valueDataUri = "/riskDataObjectTypes/{riskDataObjectTypeName}/riskDataObjects"
				.replace("{riskDataObjectTypeName}", RiskDataObjectType.valueData.name());
		RootController
				.addCollectionLink(HttpMethod.GET, VALUE_DATA_NAMES_COLLECTION_NAME, valueDataUri,
						"application/vnd.sas.risk.modimp.base.data+json");

		RootController
				.addCollectionLink(HttpMethod.GET, FUNCTION_SETS, "/" + FUNCTION_SETS,
						"application/vnd.sas.risk.modimp.function.set+json");

		// Uses addLink rather than addCollectionLink, and uses the "@currentUser" alias as the
		// user segment. getUserLibnames and updateUserLibnames accept that alias in place of the
		// real user name.
		RootController
				.addLink(HttpMethod.GET, LIBNAME_CODE_REL, RestUtils.getRestPath("/sessions", "@currentUser", "/"+LIBNAME_CODE_REL),
						"application/vnd.sas.risk.modimp.libname.statement+json");

		RootController
				.addCollectionLink(HttpMethod.GET, LIBRARY_COLLECTION_NAME, "/" + LIBRARY_COLLECTION_NAME,
						"application/vnd.sas.risk.modimp.library+json");
	}

	// GET
	@ApiOperation(value = "List portfolios",
			notes = "Returns available portfolio datasets (deprecated in 3.1)", httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class) }) })
	@RequestMapping(value = { "/"+PORTFOLIO_DATA_NAMES_COLLECTION_NAME }, method = { RequestMethod.GET,
			RequestMethod.HEAD }, produces = { "application/vnd.sas.collection+json",
					"application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<PortfolioRep>> getPortfolioDataNames() {
		// The full list from the service is returned in one response. There is no paging input,
		// and the size becomes the collection count.
		List<PortfolioRep> portfolios = directoryService.getPortfolios();

		// The int size is cast to long because this constructor argument is a long. The links
		// argument is null, and the self link is added on the next step through LinkUtils.
		ResourceCollection<PortfolioRep> portfolioNamesCollection = new ResourceCollection<>(portfolios,
				0, -1, (long) portfolios.size(), null, PORFOLIO_MEDIA_TYPES,
				PORTFOLIO_DATA_NAMES_COLLECTION_NAME);
		LinkUtils.addSelfLink(portfolioNamesCollection, "/"+PORTFOLIO_DATA_NAMES_COLLECTION_NAME,
				"application/vnd.sas.risk.modimp.portfolio.data");

		// no-cache makes clients revalidate each time. The ETag documented for item responses is
		// never set by these handlers.
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<PortfolioRep>>(portfolioNamesCollection, httpHeaders,
				HttpStatus.OK);
	}

	// The ":.+" regex on the path variable lets a dataset name containing dots be captured whole,
	// so a value like lib.table arrives intact rather than having its last segment treated as a
	// file extension by Spring's suffix matching.
	@ApiOperation(value = "Get portfolio data", 
			notes = "Returns portfolio data for given name (deprecated in 3.1)",
			httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "ETag", description = "ETag for this item", response = String.class) }),
			@ApiResponse(code = 404, message = "Name not found") })
	@RequestMapping(value = {"/"+PORTFOLIO_DATA_NAMES_COLLECTION_NAME + "/{portfolioId:.+}" }, 
					method = { RequestMethod.GET, RequestMethod.HEAD }, 
					produces = { "application/vnd.sas.risk.modimp.portfolio.data+json",
					"application/json" })
	@ResponseBody
	public ResponseEntity<PortfolioRep> getPortfolioData(
			@ApiParam(value = "Portfolio dataset name", required = true) @PathVariable("portfolioId") String portfolioId,
			@ApiParam(value = "Additional fields to populate: \"products\" - portfolio products; \"crossClassVariables\" - cross-classification variables", 
					allowableValues = "products, crossClassVariables") @RequestParam(value = "extraFields", required = false) List<String> extraFields) {
		// extraFields is null when the query parameter is absent and is passed on as is.
		// getLibraryDataset calls this method directly with products and crossClassVariables, so
		// both extras are always requested on that path.
		PortfolioRep portfolio = directoryService.getPortfolio(portfolioId, extraFields);
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<PortfolioRep>(portfolio, httpHeaders, HttpStatus.OK);
	}
	
	// GET
	@ApiOperation(value = "List economic data",
			notes = "Returns available economic datasets (deprecated in 3.1)", 
			httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class) }) })
	@RequestMapping(value = {"/"+ECONOMIC_DATA_NAMES_COLLECTION_NAME }, method = { RequestMethod.GET,
			RequestMethod.HEAD }, produces = { "application/vnd.sas.collection+json",
					"application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<EconomicDataRep>> getEconomicDataNames() {
		// Same flow as the portfolio list: fetch everything, wrap it with the size as the count,
		// add a self link and mark the response no-cache.
		List<EconomicDataRep> economicDatas = directoryService.getEconomicDatas();

		ResourceCollection<EconomicDataRep> economicDataNamesCollection = new ResourceCollection<>(economicDatas,
				0, -1, (long) economicDatas.size(), null, ECONOMIC_MEDIA_TYPES,
				ECONOMIC_DATA_NAMES_COLLECTION_NAME);
		LinkUtils.addSelfLink(economicDataNamesCollection, "/"+ECONOMIC_DATA_NAMES_COLLECTION_NAME,
				"application/vnd.sas.risk.modimp.economic.data");
		
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<EconomicDataRep>>(economicDataNamesCollection, httpHeaders,
				HttpStatus.OK);
	}

	@ApiOperation(value = "Get economics data",
			notes = "Returns economics data for given name", 
			httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "ETag", description = "ETag for this item", response = String.class) }),
			@ApiResponse(code = 404, message = "Name not found") })
	@RequestMapping(value = {"/"+ECONOMIC_DATA_NAMES_COLLECTION_NAME + "/{economicId:.+}" }, 
					method = { RequestMethod.GET, RequestMethod.HEAD }, 
					produces = { "application/vnd.sas.risk.modimp.economic.data+json",
					"application/json" })
	@ResponseBody
	public ResponseEntity<EconomicDataRep> getEconomicData(
			@ApiParam(value = "Economic dataset name", required = true) @PathVariable("economicId") String economicId) {
		// The id comes from the "{economicId:.+}" variable, so dotted names reach the service
		// unchanged. Folder libraries link here by library name from addLibraryLinks.
		EconomicDataRep economicDataRep = directoryService.getEconomicData(economicId);
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<EconomicDataRep>(economicDataRep, httpHeaders, HttpStatus.OK);
	}
	
	// GET
	@ApiOperation(value = "List economic simulations",
			notes = "Returns available economic simulation datasets (deprecated in 3.1)", 
			httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class) }) })
	@RequestMapping(value = { "/"+ECON_SIMULATION_DATA_NAMES_COLLECTION_NAME }, 
					method = { RequestMethod.GET, RequestMethod.HEAD}, 
					produces = { "application/vnd.sas.collection+json",
					"application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<EconSimulationDataRep>> getEconSimulationDataNames() {
		// Economic simulation datasets use their own vendor media type in both the collection and
		// the self link, unlike the generic base data type used by library listings.
		List<EconSimulationDataRep> economicDatas = directoryService.getEconSimulationDatas();

		ResourceCollection<EconSimulationDataRep> econSimulationDataNamesCollection = new ResourceCollection<>(economicDatas,
				0, -1, (long) economicDatas.size(), null, ECONOMIC_SIMULATION_MEDIA_TYPES,
				ECON_SIMULATION_DATA_NAMES_COLLECTION_NAME);
		LinkUtils.addSelfLink(econSimulationDataNamesCollection, "/"+ECON_SIMULATION_DATA_NAMES_COLLECTION_NAME, 
				"application/vnd.sas.risk.modimp.economic.simulation.data");
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<EconSimulationDataRep>>(econSimulationDataNamesCollection, httpHeaders,
				HttpStatus.OK);
	}

	@ApiOperation(value = "Get economics simulation",
			notes = "Returns economics simulation data for given name (deprecated in 3.1)", 
			httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "ETag", description = "ETag for this item", response = String.class) }),
			@ApiResponse(code = 404, message = "Name not found") })
	@RequestMapping(value = {"/"+ECON_SIMULATION_DATA_NAMES_COLLECTION_NAME + "/{econSimulationDataId:.+}" }, 
					method = { RequestMethod.GET, RequestMethod.HEAD }, 
					produces = { "application/vnd.sas.risk.modimp.economic.simulation.data+json",
					"application/json" })
	@ResponseBody
	public ResponseEntity<EconSimulationDataRep> getEconSimulationData(
			@ApiParam(value = "Economic simulation dataset name", required = true) @PathVariable("econSimulationDataId") String econSimulationDataId) {
		// getLibraryDataset calls this handler directly when the Accept header asks for the
		// simulation type. In that case only the body is used and these headers are discarded.
		EconSimulationDataRep econSimulationDataRep = directoryService.getEconSimulationData(econSimulationDataId);
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<EconSimulationDataRep>(econSimulationDataRep, httpHeaders, HttpStatus.OK);
	}
	
	// GET
	@ApiOperation(value = "List counterparties",
			notes = "Returns available counterparty datasets (deprecated in 3.1)", 
			httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class) }) })
	@RequestMapping(value = {"/"+COUNTERPARTY_DATA_NAMES_COLLECTION_NAME }, 
					method = { RequestMethod.GET, RequestMethod.HEAD }, 
					produces = { "application/vnd.sas.collection+json",
					"application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<CounterpartyDataRep>> getCoutnerpartyDataNames() {
		// The service list is returned in full and wrapped the same way as the other dataset
		// lists.
		List<CounterpartyDataRep> counterparties = directoryService.getCounterpartyDatas();

		ResourceCollection<CounterpartyDataRep> counterpartyNamesCollection = new ResourceCollection<>(counterparties,
				0, -1, (long) counterparties.size(), null, COUNTERPARTY_MEDIA_TYPES,
				COUNTERPARTY_DATA_NAMES_COLLECTION_NAME);
		LinkUtils.addSelfLink(counterpartyNamesCollection, "/"+COUNTERPARTY_DATA_NAMES_COLLECTION_NAME, 
				"application/vnd.sas.risk.modimp.counterparty.data");

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<CounterpartyDataRep>>(counterpartyNamesCollection, httpHeaders, HttpStatus.OK);
	}

	@ApiOperation(value = "Get counterparty data",
			notes = "Return counterparty data for given name (deprecated in 3.1)", httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "ETag", description = "ETag for this item", response = String.class) }),
			@ApiResponse(code = 404, message = "Name not found") })
	@RequestMapping(value = { "/"+COUNTERPARTY_DATA_NAMES_COLLECTION_NAME + "/{counterpartyDataId:.+}" }, 
					method = { RequestMethod.GET, RequestMethod.HEAD }, 
					produces = { "application/vnd.sas.risk.modimp.counterparty.data+json",
					"application/json" })
	@ResponseBody
	public ResponseEntity<CounterpartyDataRep> getCounterpartyData(
			@ApiParam(value = "Counterparty dataset name", required = true) @PathVariable("counterpartyDataId") String counterpartyId,
			@ApiParam(value = "Additional fields to populate: \"types\" - counterparty types", 
					allowableValues = "types") @RequestParam(value = "extraFields", required = false) List<String> extraFields) {
		// Besides serving its own route, this handler is called from getLibraryDataset with
		// extraFields fixed to "types".
		CounterpartyDataRep counterpartyData = directoryService.getCounterpartyData(counterpartyId, extraFields);
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<CounterpartyDataRep>(counterpartyData, httpHeaders, HttpStatus.OK);
	}

	@ApiOperation(value = "List risk data objects",
			notes = "Returns available risk data object dataset names by type (deprecated in 3.1)", 
			httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class) }) })
	@RequestMapping(value = "/riskDataObjectTypes/{riskDataObjectTypeName}/riskDataObjects", method = {
			RequestMethod.GET, RequestMethod.HEAD }, produces = {
					"application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<BaseDataRep>> getRiskDataObjects(
			@ApiParam(value = "The type of risk data objects to return", required = true) @PathVariable("riskDataObjectTypeName") RiskDataObjectType type) {
		// Spring converts the path segment to the enum by constant name, so
		// /riskDataObjectTypes/pmxData/riskDataObjects binds pmxData. A segment that names no
		// constant fails conversion before this method runs.
		List<BaseDataRep> riskObjectDatas = directoryService.getRiskDataObjects(type);

		// The collection name comes from riskDataCollectionNames, so it is null for any type other
		// than the three mapped in the static block.
		ResourceCollection<BaseDataRep> riskDataCollection = new ResourceCollection<>(riskObjectDatas, 0, -1,
				(long) riskObjectDatas.size(), null, RISK_DATA_OBJECT_MEDIA_TYPES,
				riskDataCollectionNames.get(type));

		// The self URL is rebuilt from the bound enum rather than taken from the request, so it
		// always uses the constant's exact name even if the path was spelled another way.
		String url = "/riskDataObjectTypes/{riskDataObjectTypeName}/riskDataObjects".replace("{riskDataObjectTypeName}", type.name());
		LinkUtils.addSelfLink(riskDataCollection, url, "application/vnd.sas.risk.modimp.base.data");
		
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<BaseDataRep>>(riskDataCollection, httpHeaders, HttpStatus.OK);
	}

	@ApiOperation(value = "Get risk data object",
			notes = "Returns risk data objects for given type and name (deprecated in 3.1)", 
			httpMethod="GET",
			response=BaseDataRep.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "ETag", description = "ETag for this item", response = String.class) }),
			@ApiResponse(code = 404, message = "Name not found") })
	@RequestMapping(value = "/riskDataObjectTypes/{riskDataObjectTypeName}/riskDataObjects/{riskDataObjectId:.+}", method = {
			RequestMethod.GET, RequestMethod.HEAD }, 
			produces = { "application/vnd.sas.risk.modimp.base.data+json", "application/json" })
	@ResponseBody
	public ResponseEntity<BaseDataRep> getRiskDataObject(
			@ApiParam(value = "Risk data object type", required = true) @PathVariable("riskDataObjectTypeName") RiskDataObjectType type,
			@ApiParam(value = "Risk data object ID", required = true) @PathVariable("riskDataObjectId") String id) {
		// Both the type and the id go to the service unchanged. The ":.+" pattern on the id again
		// keeps dotted names whole.
		BaseDataRep riskData = directoryService.getRiskDataObject(type, id);
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<BaseDataRep>(riskData, httpHeaders, HttpStatus.OK);
	}

	// GET
	@ApiOperation(value = "List mitigations",
			notes = "Returns available mitigation dataset names (deprecated in 3.1)", httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class) }) })
	@RequestMapping(value = { "/"+MITIGATION_DATA_NAMES_COLLECTION_NAME }, method = { RequestMethod.GET,
			RequestMethod.HEAD }, produces = { "application/vnd.sas.collection+json",
					"application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<MitigationDataRep>> getMitigationDataNames() {
		// Mitigation datasets are listed and wrapped like the other typed collections, with
		// MITIGATION_MEDIA_TYPES as the item types.
		List<MitigationDataRep> mitigations = directoryService.getMitigations();

		ResourceCollection<MitigationDataRep> mitifationNamesCollection = new ResourceCollection<>(
				mitigations,
				0, -1, (long) mitigations.size(), null, MITIGATION_MEDIA_TYPES,
				MITIGATION_DATA_NAMES_COLLECTION_NAME);
		LinkUtils.addSelfLink(mitifationNamesCollection, "/"+MITIGATION_DATA_NAMES_COLLECTION_NAME,
				"application/vnd.sas.risk.modimp.mitigation.data");
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<MitigationDataRep>>(mitifationNamesCollection, httpHeaders,
				HttpStatus.OK);
	}

	@ApiOperation(value = "Get mitigation",
			notes = "Returns mitigation data for given name (deprecated in 3.1)", 
			httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "ETag", description = "ETag for this item", response = String.class) }),
			@ApiResponse(code = 404, message = "Name not found") })
	@RequestMapping(value = {
			"/"+MITIGATION_DATA_NAMES_COLLECTION_NAME + "/{mitigationDataId:.+}" }, method = { RequestMethod.GET,
					RequestMethod.HEAD }, produces = { "application/vnd.sas.risk.modimp.mitigation.data+json",
					"application/json" })
	@ResponseBody
	public ResponseEntity<MitigationDataRep> getMitigationData(
			@ApiParam(value = "Mitigation dataset name", required = true) @PathVariable("mitigationDataId") String id,
			@ApiParam(value = "Additional fields to populate: \"types\" - mitigation types", allowableValues = "types") @RequestParam(value = "extraFields", required = false) List<String> extraFields) {
		// extraFields may be null and is passed through. getLibraryDataset calls this handler with
		// "types" when a mitigation representation is requested.
		MitigationDataRep counterpartyData = directoryService.getMitigationData(id, extraFields);
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<MitigationDataRep>(counterpartyData, httpHeaders, HttpStatus.OK);
	}

	// GET
	@ApiOperation(value = "List currencies",
			notes = "Returns all available currencies", httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "ETag", description = "\"constant\"", response = String.class) }) })
	@RequestMapping(value = { "/"+CURRENCIES }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<CurrencyRep>> getCurrencies(HttpServletRequest request) {
		// The currency list has no per-item links, only the collection self link added below.
		List<CurrencyRep> currencies = directoryService.getCurrencies();

		ResourceCollection<CurrencyRep> currencyCollection = new ResourceCollection<>(currencies, 0, -1,
				(long) currencies.size(), null, CURRENCY_MEDIA_TYPES, CURRENCIES);
		LinkUtils.addSelfLink(currencyCollection, "/"+CURRENCIES,
				"application/vnd.sas.risk.modimp.currency");
		
		HttpHeaders httpHeaders = new HttpHeaders();
		// Unlike every other GET here, currencies carry a fixed, quoted ETag instead of no-cache.
		// The quotes are part of HTTP entity-tag syntax, so clients can revalidate against the
		// same tag every time.
		httpHeaders.setETag("\"constant\"");
		return new ResponseEntity<ResourceCollection<CurrencyRep>>(currencyCollection, httpHeaders, HttpStatus.OK);
	}

	@ApiOperation(value = "List function sets",
			notes = "Returns all available function sets", httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class) }) })
	@RequestMapping(value = { "/"+FUNCTION_SETS }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<FunctionSetRep>> getFunctionSets(HttpServletRequest request) {
		// Links are attached to each rep before wrapping. populateFunctionSetLinks replaces
		// whatever link list a rep arrived with.
		List<FunctionSetRep> functionSets = directoryService.getFunctionSets();

		for (FunctionSetRep functionSetRep : functionSets) {
			populateFunctionSetLinks(functionSetRep);
		}

		ResourceCollection<FunctionSetRep> functionSetCollection = new ResourceCollection<>(functionSets, 0, -1,
				(long) functionSets.size(), null, FUNCTION_SET_MEDIA_TYPES, FUNCTION_SETS);
		LinkUtils.addSelfLink(functionSetCollection, "/"+FUNCTION_SETS,
				"application/vnd.sas.risk.modimp.function.set");
		
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<FunctionSetRep>>(functionSetCollection, httpHeaders, HttpStatus.OK);
	}

	@ApiOperation(value = "Get function set",
			notes = "Returns function set for given name", httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "ETag", description = "ETag for this item", response = String.class) }),
			@ApiResponse(code = 404, message = "Name not found") })
	@RequestMapping(value = { "/"+FUNCTION_SETS + "/{functionSetId}" }, 
					method = { RequestMethod.GET, RequestMethod.HEAD }, 
					produces = {"application/vnd.sas.risk.modimp.function.set+json", "application/json" })
	@ResponseBody
	public ResponseEntity<FunctionSetRep> getFunctionSet(
			@ApiParam(value = "Function set name", required = true) @PathVariable("functionSetId") String functionSetId, 
			@ApiParam("Modeling system ID, if function set associated") @RequestParam(value = "modelingSystemId", required = false) Integer modelingSystemId) {
		
		// When the optional modelingSystemId is absent, null is passed to the service. When it is
		// present, the modeling system is fetched first, and that rep's presence then decides the
		// self-link shape in populateFunctionSetLinks.
		ModelingSystemRep modSysRep = null;
		if (modelingSystemId != null)
			modSysRep = modelingSystemService.getModelingSystem(modelingSystemId);
		FunctionSetRep functionSetRep = directoryService.getFunctionSet(functionSetId, modSysRep);
		populateFunctionSetLinks(functionSetRep);
		
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<FunctionSetRep>(functionSetRep, httpHeaders, HttpStatus.OK);
	}

	// GET
	@ApiOperation(value = "Get user libname statements",
			notes = "Returns libname statements defined for current user", httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = {
					@ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class) }) })
	@RequestMapping(value = {
			"/sessions/{userId:.+}/"+LIBNAME_CODE_REL }, 
						method = RequestMethod.GET, 
						produces = {"application/vnd.sas.risk.modimp.libname.statement+json", "application/json" })
	@ResponseBody
	public ResponseEntity<LibnameStatementRep> getUserLibnames(
			@ApiParam(value = "User ID or @currentUser", required = true) @PathVariable("userId") String userId) {
		// The current user comes from the session held by RiskSessionHolder. The path user id is
		// used only for the permission check that follows.
		RiskUser currentUser = RiskSessionHolder.getSession().getUser();
		String currentUserName = currentUser.getName();
		// Access is allowed only for the literal alias "@currentUser" or the session user's own
		// name. For example, user alice may call /sessions/alice/libnameCode but not
		// /sessions/bob/libnameCode, which throws MimPermissionException.
		if (!"@currentUser".equals(userId) && !currentUserName.equals(userId))
			throw new MimPermissionException(MimErrorType.PERMISSION,
					Messages.getString("SessionController.Error.NotAuthrizedToAccessSession.txt"));
		// No user argument is passed: the service returns the statements for the session user,
		// which is why the check above must pass first.
		LibnameStatementRep libnameStatements = directoryService.getUserLibnameStatements();
		
		// Links are built with the real user name, not the alias. A request to
		// /sessions/@currentUser/libnameCode therefore gets links under
		// /sessions/{name}/libnameCode.
		List<Link> links = SessionController.getLinks(RestUtils.getRestPath("/sessions", currentUserName, "/"+LIBNAME_CODE_REL), "application/vnd.sas.risk.modimp.libname.statement");
		libnameStatements.setLinks(links);
		
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<LibnameStatementRep>(libnameStatements, httpHeaders, HttpStatus.OK);
	}

	// PUT
	@ApiOperation(value = "Update user libnames",
			notes = "Updates current user's libname statements")
	@ApiResponses(value = {
			@ApiResponse(code = 400, message = "User does not belong to the given work group", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = { "/sessions/{userId:.+}/"+LIBNAME_CODE_REL }, method = {
			RequestMethod.PUT }, consumes = {
					"application/vnd.sas.risk.modimp.libname.statement+json",
					"application/json" }, produces = {
							"application/vnd.sas.risk.modimp.libname.statement+json",
							"application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<LibnameStatementRep> updateUserLibnames(
			@ApiParam(value = "User ID or @currentUser", required = true) @PathVariable("userId") String userId,
			@ApiParam(value = "User-defined libnames", required = true) @RequestBody LibnameStatementRep libnameStatements) {
		// Runs the same alias-or-own-name permission check as getUserLibnames before any update is
		// made.
		logger.info("updateUserLibnames");
		RiskUser currentUser = RiskSessionHolder.getSession().getUser();
		String currentUserName = currentUser.getName();
		if (!"@currentUser".equals(userId) && !currentUserName.equals(userId))
			throw new MimPermissionException(MimErrorType.PERMISSION,
					Messages.getString("SessionController.Error.NotAuthrizedToAccessSession.txt"));
		// The response carries the rep returned by the service, not the request body. Links are
		// set on that returned object.
		libnameStatements = directoryService.updateUserLibnameStatements(libnameStatements);
		// The user segment is built by replacing the literal mapping pattern text "{userId:.+}"
		// with the user name, giving /sessions/{name}/libnameCode. Unlike the GET handler, no
		// RestUtils.getRestPath call is made here.
		List<Link> links = SessionController.getLinks(("/sessions/{userId:.+}/"+LIBNAME_CODE_REL).replace("{userId:.+}", currentUserName), "application/vnd.sas.risk.modimp.libname.statement");
		libnameStatements.setLinks(links);
		// No headers are set, so this response has no Cache-Control header, unlike the GET
		// handlers.
		return new ResponseEntity<LibnameStatementRep>(libnameStatements, HttpStatus.OK);
	}

	// GET
	@ApiOperation(value = "List libraries",
			notes = "Returns available libraries", httpMethod = "GET")
	@ApiResponses({
		// The single documented response for the library listing is a 200 carrying a no-cache
		// Cache-Control header.
		@ApiResponse(code = 200, message = "OK", 
			responseHeaders = {
			@ResponseHeader(name = "Cache-Control", 
			description = "no-cache", 
			response = String.class) })})
	@ApiImplicitParams({
		// Documents the optional dataType query parameter that buildFilterMap reads from the
		// request.
		@ApiImplicitParam(name = "dataType", value = "Library data type", required = false,
			dataType = "string", 
			paramType = "query", 
			allowableValues = "portfolio,economicData,econSimulationData,counterpartyData,mitigationData,cashFlow,pmxData,valueData,customData,modelOverrides") })
	
	@RequestMapping(value = { "/"+LIBRARY_COLLECTION_NAME}, 
			method = { RequestMethod.GET, RequestMethod.HEAD }, 
			produces = { "application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<LibraryRep>> getLibraries(
			HttpServletRequest request) {
		
		// Only the dataType field is allowed into the filter map. The service receives that map
		// and does all filtering itself.
		Set<String> fieldNameSet = new HashSet<String>(Arrays.asList("dataType"));
		Map<String, String> filterMap = RepFilterBaseVisitor.buildFilterMap(request, fieldNameSet);
		
		List<LibraryRep> libraries = directoryService.getLibraries(filterMap);

		// collection links
		Links collectionLinks = new Links();
		
		// An empty Links object is passed instead of null, and the self link is then added to it
		// through LinkUtils.
		ResourceCollection<LibraryRep> modelsCollection =
				new ResourceCollection<LibraryRep>(libraries,
					0, -1, (long) libraries.size(), collectionLinks,
					LIBRARY_MEDIA_TYPES, 
					LIBRARY_COLLECTION_NAME);
		
		String selfUri = "/"+LIBRARY_COLLECTION_NAME;
		// The self link keeps the request's query parameters, so a filtered listing such as
		// /libraries?dataType=portfolio points back to itself with the filter.
		String selfUriWithParam = RestUtils.getUrlWithParams(request, selfUri);
		LinkUtils.addSelfLink(modelsCollection, selfUriWithParam, "application/vnd.sas.risk.modimp.library");
		
		// The raw query string, or null when there is none, is passed on so that each library's
		// datasets and libname links carry the same filter as the listing request.
		String params = request.getQueryString() != null ? request.getQueryString() : null; 
		addLibraryLinks(libraries, params);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<LibraryRep>>(modelsCollection, httpHeaders, HttpStatus.OK);
	}

	// Replaces each library's links with a fresh list. Folder-category libraries get only an
	// economicData link. All others get a datasets link and a libname-code link, both with params
	// appended. The list is attached before it is filled, so items added later still reach the
	// rep.
	public static void addLibraryLinks(List<LibraryRep> libraries, String params) {
		for (LibraryRep libraryRep : libraries) {
			ArrayList<Link> links = new ArrayList<>();
			libraryRep.setLinks(links);
			
			// A folder library links into the economicData collection by its own name and skips
			// the datasets and libname links via continue.
			if (libraryRep.getCategory() == LibraryCategory.folder) {
				String uri = RestUtils.getRestPath("/"+ECONOMIC_DATA_NAMES_COLLECTION_NAME, libraryRep.getName());
				Link econLink = new Link(HttpMethod.GET.name(), ECONOMIC_DATA_REL, uri);
				links.add(econLink);
				continue;
			}
		
			// add link to library datasets
			String uri = RestUtils.getRestPath("/"+LIBRARY_COLLECTION_NAME, libraryRep.getName(), "/"+DATASETS_COLLECTION_NAME);
			// params is the caller's query string and may be null. It is appended as given, so a
			// listing made with dataType=cashFlow yields
			// /libraries/{name}/datasets?dataType=cashFlow.
			String uriWithParam = RestUtils.getUrlWithParams(uri, params);
			Link datsetsLink = new Link(HttpMethod.GET.name(), DATASETS_COLLECTION_NAME, uriWithParam);
			// The link's type is the collection and its item type is the generic base data type,
			// matching what getLibraryDatasets returns.
			datsetsLink.setType("application/vnd.sas.collection");
			datsetsLink.setItemType("application/vnd.sas.risk.modimp.base.data");
			links.add(datsetsLink);
			
			// add link to library libname code
			Link libnameLink = createLibnameCodeLink(libraryRep.getName(), params);
			// Built with the same params as the datasets link, so both links of one library carry
			// the same filter.
			links.add(libnameLink);
		}
	}

	// GET
	@ApiOperation(value = "List datasets in a library",
			notes = "Returns datasets in a library", httpMethod = "GET")
	@ApiResponses({
		// The single documented response for the dataset listing is a 200 carrying a no-cache
		// Cache-Control header.
		@ApiResponse(code = 200, message = "OK", 
			responseHeaders = {
			@ResponseHeader(name = "Cache-Control", 
			description = "no-cache", 
			response = String.class) })})
	@ApiImplicitParams({
		// As on the library listing, dataType is documented as an optional query parameter.
		@ApiImplicitParam(name = "dataType", value = "Library data type", required = false,
			dataType = "string", 
			paramType = "query", 
			allowableValues = "portfolio,economicData,econSimulationData,counterpartyData,mitigationData,cashFlow,pmxData,valueData,customData,modelOverrides") })
	
	@RequestMapping(value = {"/"+LIBRARY_COLLECTION_NAME + "/{libraryName}/"+DATASETS_COLLECTION_NAME}, 
					method = { RequestMethod.GET, RequestMethod.HEAD }, 
					produces = { "application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<BaseDataRep>> getLibraryDatasets(
			@ApiParam(value = "Library name", required = true) @PathVariable("libraryName") String libraryName,
			HttpServletRequest request) {
		
		// The dataType filter is parsed but not sent to the service. The service lists every
		// dataset in the library, and dataType only shapes the links built below.
		Set<String> fieldNameSet = new HashSet<String>(Arrays.asList("dataType"));
		Map<String, String> filterMap = RepFilterBaseVisitor.buildFilterMap(request, fieldNameSet);
		
		List<BaseDataRep> datasets = directoryService.getLibraryDatasets(libraryName);

		String dataTypeStr = filterMap.get("dataType");
		// A missing or unmatched dataType leads to no details link and no dataType parameter on
		// the libname link, because createDataRepLinks and createLibnameCodeLink both check it for
		// null.
		LibraryDataType dataType = CollectionUtils.enumValueOf(LibraryDataType.class, dataTypeStr, true);
		
		// add links to dataset representations
		for (BaseDataRep dataRep : datasets) {
			// Each dataset's links are replaced by the self, optional details and libname links
			// from createDataRepLinks.
			dataRep.setLinks(createDataRepLinks(dataType, dataRep));
		}
		
		// ResourceCollectionUtils builds this collection with the base data media type, unlike the
		// direct constructor calls in the other list handlers.
		ResourceCollection<BaseDataRep> datasetCollection = 
				ResourceCollectionUtils.createResourceCollection(datasets, "application/vnd.sas.risk.modimp.base.data+json", DATASETS_COLLECTION_NAME);
		// collection self link
		String uri = RestUtils.getRestPath("/"+LIBRARY_COLLECTION_NAME, libraryName, "/"+DATASETS_COLLECTION_NAME);
		// The self URI keeps the request's query string, so the dataType filter survives in the
		// collection link.
		uri = RestUtils.getUrlWithParams(request, uri);
		LinkUtils.addSelfLink(datasetCollection, uri, "application/vnd.sas.risk.modimp.base.data");
		
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<BaseDataRep>>(datasetCollection, httpHeaders, HttpStatus.OK);
	}

	// GET
	@ApiOperation(value = "List datasets in a library",
			notes = "Returns datasets in a library", httpMethod = "GET")
	@ApiResponses({
		// Documents a 200 with a no-cache Cache-Control header, and a 404 for an unknown library.
		@ApiResponse(code = 200, message = "OK", 
			responseHeaders = {
			@ResponseHeader(name = "Cache-Control", 
			description = "no-cache", 
			response = String.class) }),
		@ApiResponse(code = 404, message = "Library not found")
	})
	@ApiImplicitParams({
		// Documents the same optional dataType query parameter as the listing endpoints.
		@ApiImplicitParam(name = "dataType", value = "Library data type", required = false,
			dataType = "string", 
			paramType = "query", 
			allowableValues = "portfolio,economicData,econSimulationData,counterpartyData,mitigationData,cashFlow,pmxData,valueData,customData,modelOverrides") })
	@RequestMapping(value = {"/"+LIBRARY_COLLECTION_NAME + "/{libraryName}/"+LIBNAME_CODE_REL}, 
					method = { RequestMethod.GET, RequestMethod.HEAD }, 
					produces = { "application/vnd.sas.risk.modimp.libname.statement+json", "application/json" })
	@ResponseBody
	public ResponseEntity<LibnameStatementRep> getLibraryLibnameCode(
			@ApiParam(value = "Library name", required = true) @PathVariable("libraryName") String libraryName,
			HttpServletRequest request) {
		
		// The name is lowercased before both the fixed-libref check and the self link. A request
		// for /libraries/MYLIB/libnameCode therefore returns a self link to
		// /libraries/mylib/libnameCode.
		libraryName = libraryName.toLowerCase();
		
		LibnameStatementRep libnameStatements;
		// Fixed librefs get a single generated statement for their directory. Any other library
		// gets the session user's own libname statements from the service.
		if (DirectoryType.isFixedLibref(libraryName)) {
			String statementCode = getFixedLibnameStatement(libraryName);
			libnameStatements = new LibnameStatementRep();
			libnameStatements.setCode(statementCode);
		} else {
			libnameStatements = directoryService.getUserLibnameStatements();
		}
		
		List<Link> links = new ArrayList<>();
		String uri = RestUtils.getRestPath("/"+LIBRARY_COLLECTION_NAME, libraryName, "/"+LIBNAME_CODE_REL);
		// A new list holding only a self link replaces any links the service put on the rep.
		links.add(new Link(HttpMethod.GET.name(), "self", uri));
		libnameStatements.setLinks(links);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<LibnameStatementRep>(libnameStatements, httpHeaders, HttpStatus.OK);
	}
	
	// Finds the DirectoryType whose libname matches case-insensitively, asks the service for its
	// directory path and builds the statement with JdbcUtil, adding a terminating semicolon. It
	// throws RuntimeException if no DirectoryType matches.
	private String getFixedLibnameStatement(String libraryName) {
		for (DirectoryType dirType : DirectoryType.values()) {
			if (libraryName.equalsIgnoreCase(dirType.getLibname())) {
				String dirPath = directoryService.getDirPath(dirType);
				String libnameStatement = JdbcUtil.createLibnameStatement(dirPath, dirType.getLibname());
				// The semicolon is appended here, after JdbcUtil builds the statement, so the
				// returned code ends with it.
				libnameStatement += ";";
				return libnameStatement;
			}
		}
		throw new RuntimeException("Invalid library name: "+libraryName);
	}
	
	// GET
	@ApiOperation(value = "Get dataset from a library",
			notes = "Returns dataset from a library", httpMethod = "GET")
	@ApiResponses({
		// Documents a 200 with a no-cache Cache-Control header, and a 404 when the library or
		// dataset is missing.
		@ApiResponse(code = 200, message = "OK", 
			responseHeaders = {
			@ResponseHeader(name = "Cache-Control", 
			description = "no-cache", 
			response = String.class) }),
		@ApiResponse(code = 404, message = "Libraray or dataset not found")
	})
	@RequestMapping(value = {"/"+LIBRARY_COLLECTION_NAME + "/{libraryName}/"+DATASETS_COLLECTION_NAME + "/{datasetName}"}, 
					method = { RequestMethod.GET, RequestMethod.HEAD }, 
					produces = { "application/vnd.sas.risk.modimp.base.data+json", 
								 "application/vnd.sas.risk.modimp.portfolio.data+json",
								 "application/vnd.sas.risk.modimp.counterparty.data+json",
								 "application/vnd.sas.risk.modimp.economic.simulation.data+json",
								 "application/vnd.sas.risk.modimp.mitigation.data+json",
								 "application/json" })
	@ResponseBody
	public ResponseEntity<? extends BaseDataRep> getLibraryDataset(
			@ApiParam(value = "Library name", required = true) @PathVariable("libraryName") String libraryName,
			@ApiParam(value = "Dataset name", required = true) @PathVariable("datasetName") String datasetName,
			HttpServletRequest request) {
		
		// These headers are the ones returned. Headers from any typed handler called below are
		// discarded, and only that handler's body is kept.
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		BaseDataRep dataset;
		// Combines library and dataset names with DirectoryHelper.getFullName. The typed handlers
		// receive this combined name, while the generic path passes library and dataset
		// separately.
		String fullDatasetName = DirectoryHelper.getFullName(libraryName, datasetName);
		
		// The typed branches test only whether the Accept value starts with a vendor type.
		// "application/vnd.sas.risk.modimp.portfolio.data+json" selects the portfolio branch, but
		// "application/json, application/vnd.sas.risk.modimp.portfolio.data+json" falls through to
		// the generic representation.
		String acceptHeader = request.getHeader("Accept");
		
		boolean oldFormat = false;
		if (acceptHeader != null && acceptHeader.startsWith("application/vnd.sas.risk.modimp.portfolio.data")) {
			// Portfolio requests always ask for both extras, and the counterparty and mitigation
			// branches below ask for "types", so typed responses from here are always fully
			// populated.
			List<String> extraFields = Arrays.asList("products", "crossClassVariables");
			ResponseEntity<PortfolioRep> portfolioData = getPortfolioData(fullDatasetName, extraFields);
			dataset = portfolioData.getBody();
			// The content type is set explicitly for each typed branch. The generic branch leaves
			// it to Spring's negotiation against the produces list.
			httpHeaders.setContentType(MediaType.parseMediaType("application/vnd.sas.risk.modimp.portfolio.data+json"));
			oldFormat = true;
		} else if (acceptHeader != null && acceptHeader.startsWith("application/vnd.sas.risk.modimp.counterparty.data")) {
			List<String> extraFields = Arrays.asList("types");
			ResponseEntity<CounterpartyDataRep> data = getCounterpartyData(fullDatasetName, extraFields);
			dataset = data.getBody();
			httpHeaders.setContentType(MediaType.parseMediaType("application/vnd.sas.risk.modimp.counterparty.data+json"));
			oldFormat = true;
		} else if (acceptHeader != null && acceptHeader.startsWith("application/vnd.sas.risk.modimp.mitigation.data")) {
			List<String> extraFields = Arrays.asList("types");
			ResponseEntity<MitigationDataRep> data = getMitigationData(fullDatasetName, extraFields);
			dataset = data.getBody();
			httpHeaders.setContentType(MediaType.parseMediaType("application/vnd.sas.risk.modimp.mitigation.data+json"));
			oldFormat = true;
		} else if (acceptHeader != null && acceptHeader.startsWith("application/vnd.sas.risk.modimp.economic.simulation.data")) {
			ResponseEntity<EconSimulationDataRep> portfolioData = getEconSimulationData(fullDatasetName);
			dataset = portfolioData.getBody();
			httpHeaders.setContentType(MediaType.parseMediaType("application/vnd.sas.risk.modimp.economic.simulation.data+json"));
			oldFormat = true;
		} else {
			// generic library representation
			dataset = directoryService.getDataset(libraryName, datasetName);
		}
    	
		// Typed reps are reset to the library-style identity: libref and name are lowercased,
		// label and full name are recomputed, and the file path is cleared. Label and full name
		// are computed after libref and name are set, so DirectoryHelper sees the lowercased
		// values.
		if (oldFormat) {
			dataset.setLibref(libraryName.toLowerCase());
			dataset.setName(datasetName.toLowerCase());
			dataset.setLabel(DirectoryHelper.getLabel(dataset));
			dataset.setFullName(DirectoryHelper.getFullName(dataset));
			dataset.setFilePath(null);
		}
		
		return new ResponseEntity<BaseDataRep>(dataset, httpHeaders, HttpStatus.OK);
	}

	// Returns a new list: a self link to /libraries/{libref}/datasets/{name}, an optional details
	// link and a libname-code link. The details link is added only when dataType is non-null and
	// listed in DirectoryServiceImpl.typesWithDetails.
	public static List<Link> createDataRepLinks(LibraryDataType dataType, BaseDataRep dataRep) {
		List<Link> links = new ArrayList<>();
		
		String datasetUri = RestUtils.getRestPath("/"+LIBRARY_COLLECTION_NAME, dataRep.getLibref(), "/"+DATASETS_COLLECTION_NAME, dataRep.getName());
		links.add(new Link(HttpMethod.GET.name(), "self", datasetUri));
		if (dataType != null && DirectoryServiceImpl.typesWithDetails.contains(dataType)) {
			// The details link shares the self URI. It differs only in its media type, taken from
			// DETAILS_MEDIA_TYPE for this dataType, so a client chooses the richer representation
			// through Accept, which getLibraryDataset reads.
			Link detailsLink = new Link(HttpMethod.GET.name(), "details", datasetUri);
			detailsLink.setType(DirectoryServiceImpl.DETAILS_MEDIA_TYPE.get(dataType));
			links.add(detailsLink);
		}
		
		// The libname link uses the dataset's libref, not a library name passed in, and carries
		// dataType as a query parameter when one is given.
		Link libnameLink = createLibnameCodeLink(dataType, dataRep.getLibref());
		links.add(libnameLink);
		
		return links;
	}

	// Turns an optional dataType into a query string, for example a constant named pmxData becomes
	// "dataType=pmxData", then delegates to the string overload. A null dataType gives null
	// parameters.
	public static Link createLibnameCodeLink(LibraryDataType dataType, String libref) {
		String requestParams = dataType != null ? LIBRARY_DATA_TYPE_PARAM_STR+dataType.name() : null;
		return createLibnameCodeLink(libref, requestParams);
	}

	// Builds /libraries/{libref}/libnameCode and appends requestParams through
	// RestUtils.getUrlWithParams. The link's rel is libnameCode, matching the rel used for the
	// root and session libname links.
	public static Link createLibnameCodeLink(String libref, String requestParams) {
		String uri = RestUtils.getRestPath("/"+LIBRARY_COLLECTION_NAME, libref, "/"+LIBNAME_CODE_REL);
		uri = RestUtils.getUrlWithParams(uri, requestParams);
		return new Link(HttpMethod.GET.name(), LIBNAME_CODE_REL, uri);
	}

	// Replaces the rep's links with a single typed self link. The URI is nested under
	// /modelingSystems/{sk}/functionSets/{name} when the rep has a modeling system, and
	// /functionSets/{name} otherwise.
	static void populateFunctionSetLinks(FunctionSetRep functionSetRep) {
		ArrayList<Link> links = new ArrayList<>();

		ModelingSystemRep modelingSystem = functionSetRep.getModelingSystem();

		String selfUri;
		if (modelingSystem != null) {
			String uri = "/modelingSystems/{modelingSystemId}/functionSets/{functionSetId}";
			// Path variables are filled in order: the modeling system's sk, then the function set
			// name. With sk 7 and name f1 this gives /modelingSystems/7/functionSets/f1 before
			// getRestPath runs.
			uri = RestUtils.replacePathvars(uri, String.valueOf(modelingSystem.getSk()),
					functionSetRep.getName());
			selfUri = RestUtils.getRestPath(uri);
		} else {
			selfUri = RestUtils.getRestPath("/"+FUNCTION_SETS, functionSetRep.getName());
		}

		Link selfLink = new Link(HttpMethod.GET.name(), "self", selfUri);
		// The self link's media type omits the +json suffix, matching the item types used by the
		// self links elsewhere in this class.
		selfLink.setType("application/vnd.sas.risk.modimp.function.set");
		links.add(selfLink);
		functionSetRep.setLinks(links);
	}
}

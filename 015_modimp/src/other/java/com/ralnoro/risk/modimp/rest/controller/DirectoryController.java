/*
 * Serves read-only GET and HEAD endpoints for eight kinds of directory data: portfolio, economic,
 * econ simulation, counterparty, cashflow and mitigation data, plus cubes and currencies. Each
 * kind has a collection endpoint, and the first six also have a by-id endpoint. A collection
 * handler fetches a list from a service, wraps it in a ResourceCollection, adds a self link and
 * returns it with status 200. By-id handlers return the service result as it is. The static block
 * advertises every collection URL to RootController once, when the class is loaded.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.reps.CashflowDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.CounterpartyDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.EconSimulationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.EconomicDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.MitigationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.PortfolioRep;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.util.RestUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Maps the class to "/", so each method path below is taken from the root as written.
 */
@Controller
@RequestMapping(value = { "/" })

public class DirectoryController

{

    // Each collection-name constant is used twice: as the link relation registered with
    // RootController in the static block, and as the name given to the matching
    // ResourceCollection. Changing a value changes both.
    private final static String PORTFOLIO_DATA_NAMES_COLLECTION_NAME =

    "portfolioData";

    private final static String ECONOMIC_DATA_NAMES_COLLECTION_NAME =

    "economicData";
    
    private final static String ECON_SIMULATION_DATA_NAMES_COLLECTION_NAME =

        "econSimulationData";

    private final static String COUNTERPARTY_DATA_NAMES_COLLECTION_NAME =

    "counterpartyData";

    private final static String CASHFLOW_DATA_NAMES_COLLECTION_NAME =

    "cashflowData";

    private final static String MITIGATION_DATA_NAMES_COLLECTION_NAME = "mitigationData";

    private final static String CUBE_NAMES_COLLECTION_NAME =

    "cubes";

    private final static String CURRENCIES = "currencies";

    // The accept strings are built by ResourceCollection.accepts from a vendor item type plus
    // "application/json". They are used only by the portfolio, counterparty, cashflow, mitigation
    // and currency collections.
    private static final String CURRENCY_MEDIA_TYPES =
    ResourceCollection.accepts("application/vnd.sas.modimp.rest.currency+json",
    "application/json");

    private static final String PORFOLIO_MEDIA_TYPES =
    ResourceCollection.accepts("application/vnd.sas.modimp.rest.portfolio+json",
    "application/json");

    private static final String COUNTERPARTY_MEDIA_TYPES =
            ResourceCollection.accepts("application/vnd.sas.modimp.rest.counterparty.data+json", "application/json");
    
    private static final String CASHFLOW_MEDIA_TYPES =
            ResourceCollection.accepts("application/vnd.sas.modimp.rest.cashflow+json", "application/json");

    private static final String MITIGATION_MEDIA_TYPES =
            ResourceCollection.accepts("application/vnd.sas.modimp.rest.mitigation+json", "application/json");

    // Supplies every list and item returned here, except cube names.
    private final DirectoryService directoryService;

    // Used only by getCubeNames, which needs the cube file names.
    private final RunInstanceService implementationService;

    // Runs once, when the class is initialised and before any request is handled. It registers a
    // GET link for each of the eight collection endpoints and none for the by-id endpoints. Each
    // href must stay equal to the path in the matching @RequestMapping, or the root listing will
    // point at a URL that does not exist.
    static

    {

        RootController.addLink(HttpMethod.GET, PORTFOLIO_DATA_NAMES_COLLECTION_NAME,

        "/portfolioData", "application/vnd.sas.collection");

        RootController.addLink(HttpMethod.GET, ECONOMIC_DATA_NAMES_COLLECTION_NAME,

        "/economicData", "application/vnd.sas.collection");
        
        RootController.addLink(HttpMethod.GET, ECON_SIMULATION_DATA_NAMES_COLLECTION_NAME,

            "/econSimulationData", "application/vnd.sas.collection");

        RootController.addLink(HttpMethod.GET, COUNTERPARTY_DATA_NAMES_COLLECTION_NAME,

        "/counterpartyData", "application/vnd.sas.collection");

        RootController.addLink(HttpMethod.GET, CUBE_NAMES_COLLECTION_NAME,

        "/cubes", "application/vnd.sas.collection");

        RootController.addLink(HttpMethod.GET, CURRENCIES,

        "/currencies", "application/vnd.sas.collection");

        RootController.addLink(HttpMethod.GET, CASHFLOW_DATA_NAMES_COLLECTION_NAME,

                "/cashflowData", "application/vnd.sas.collection");

        RootController.addLink(HttpMethod.GET, MITIGATION_DATA_NAMES_COLLECTION_NAME,

                "/mitigationData", "application/vnd.sas.collection");

    }

    // Both services are injected through the constructor and held in final fields, so they cannot
    // be swapped after construction.
    @Autowired
    public DirectoryController(DirectoryService directoryService,

    RunInstanceService implementationService)

    {

        this.directoryService = directoryService;

        this.implementationService = implementationService;

    }

    // HEAD is mapped together with GET. The handler can produce either plain JSON or the
    // collection JSON type, depending on what the client accepts.
    @RequestMapping(value = { "/portfolioData" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json",
            "application/vnd.sas.collection+json" })

    @ResponseBody

    public ResponseEntity<ResourceCollection<PortfolioRep>> getPortfolioDataNames()
    {
        List<PortfolioRep> portfolios = directoryService.getPortfolios();
        // The full list is passed along with its own size, so three portfolios give a count of 3.
        // The literal arguments 0L, -1 and null are the same in every collection built in this
        // class. Only the items, the accept value and the name differ.
        ResourceCollection<PortfolioRep> portfolioNamesCollection =
        new ResourceCollection<PortfolioRep>(portfolios, 0L, -1, portfolios.size(), null, PORFOLIO_MEDIA_TYPES,
            PORTFOLIO_DATA_NAMES_COLLECTION_NAME);

        // The self link uses RestUtils' relative path for the same string as the @RequestMapping,
        // so the two must change together.
        RestUtils.addSelfLink(portfolioNamesCollection, RestUtils.getRelativeRestPath("/portfolioData"));

        return new ResponseEntity<ResourceCollection<PortfolioRep>>(portfolioNamesCollection, HttpStatus.OK);
    }

    // The optional "fields" parameter is null when absent and is passed unchanged to the service.
    // The controller returns 200 with whatever the service gives back. Any MimException thrown
    // there becomes an error response in GlobalControllerExceptionHandler.
    @RequestMapping(value = { "/portfolioData/{portfolioId}" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json" })

    @ResponseBody

    public ResponseEntity<PortfolioRep> getPortfolioData(@PathVariable("portfolioId") String portfolioId,
        @RequestParam(value = "fields", required = false) List<String> fields)

    {
        PortfolioRep portfolio = this.directoryService.getPortfolio(portfolioId, fields);

        return new ResponseEntity<PortfolioRep>(portfolio, HttpStatus.OK);
    }

    @RequestMapping(value = { "/economicData" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json",
            "application/vnd.sas.collection+json" })

    @ResponseBody

    public ResponseEntity<ResourceCollection<EconomicDataRep>> getEconomicDataNames()
    {
        List<EconomicDataRep> economicDatas = directoryService.getEconomicDatas();
        // Here the accept value passed is the literal "text/plain", not one of the accept
        // constants built above.
        ResourceCollection<EconomicDataRep> economicDataNamesCollection =
        new ResourceCollection<EconomicDataRep>(economicDatas, 0L, -1, economicDatas.size(), null, "text/plain",
            ECONOMIC_DATA_NAMES_COLLECTION_NAME);
        RestUtils.addSelfLink(economicDataNamesCollection, RestUtils.getRelativeRestPath("/economicData"));
        return new ResponseEntity<ResourceCollection<EconomicDataRep>>(economicDataNamesCollection, HttpStatus.OK);
    }

    // Unlike the portfolio lookup, this endpoint takes no "fields" parameter, so the service
    // always decides which fields to return.
    @RequestMapping(value = { "/economicData/{economicId}" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json" })

    @ResponseBody

    public ResponseEntity<EconomicDataRep> getEconomicData(@PathVariable("economicId") String economicId)

    {
        EconomicDataRep economicDataRep = this.directoryService.getEconomicData(economicId);

        return new ResponseEntity<EconomicDataRep>(economicDataRep, HttpStatus.OK);
    }
    
    @RequestMapping(value = { "/econSimulationData" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json",
            "application/vnd.sas.collection+json" })
    
    @ResponseBody
    
    public ResponseEntity<ResourceCollection<EconSimulationDataRep>> getEconSimulationDataNames()
    {
        List<EconSimulationDataRep> economicDatas = directoryService.getEconSimulationDatas();
        // Built in the same way as the economic data collection, including the "text/plain" accept
        // value. The local name economicDatas actually holds simulation data.
        ResourceCollection<EconSimulationDataRep> econSimulationDataNamesCollection =
        new ResourceCollection<EconSimulationDataRep>(economicDatas, 0L, -1, economicDatas.size(), null, "text/plain",
            ECON_SIMULATION_DATA_NAMES_COLLECTION_NAME);
        RestUtils.addSelfLink(econSimulationDataNamesCollection, RestUtils.getRelativeRestPath("/econSimulationData"));
        return new ResponseEntity<ResourceCollection<EconSimulationDataRep>>(econSimulationDataNamesCollection, HttpStatus.OK);
    }
    
    // Only the id is passed on. Like the economic data lookup, no field selection is available.
    @RequestMapping(value = { "/econSimulationData/{econSimulationDataId}" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json" })
    
    @ResponseBody
    
    public ResponseEntity<EconSimulationDataRep> getEconSimulationData(@PathVariable("econSimulationDataId") String econSimulationDataId)
    
    {
        EconSimulationDataRep econSimulationDataRep = this.directoryService.getEconSimulationData(econSimulationDataId);
    
        return new ResponseEntity<EconSimulationDataRep>(econSimulationDataRep, HttpStatus.OK);
    }

    @RequestMapping(value = { "/counterpartyData" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json",
            "application/vnd.sas.collection+json" })

    @ResponseBody

    public ResponseEntity<ResourceCollection<CounterpartyDataRep>> getCoutnerpartyDataNames()
    {
        List<CounterpartyDataRep> counterparties = directoryService.getCounterpartyDatas();
        // Uses the counterparty accept constant. The self link path must match the
        // "/counterpartyData" mapping and the href registered in the static block.
        ResourceCollection<CounterpartyDataRep> counterpartyNamesCollection =
        new ResourceCollection<CounterpartyDataRep>(counterparties, 0L, -1, counterparties.size(), null,
            COUNTERPARTY_MEDIA_TYPES, COUNTERPARTY_DATA_NAMES_COLLECTION_NAME);
        RestUtils.addSelfLink(counterpartyNamesCollection, RestUtils.getRelativeRestPath("/counterpartyData"));
        return new ResponseEntity<ResourceCollection<CounterpartyDataRep>>(counterpartyNamesCollection, HttpStatus.OK);
    }

    // The path variable is named counterpartyDataId in the URL but bound to the parameter
    // counterpartyId. The name in @PathVariable must match the template, not the Java parameter.
    @RequestMapping(value = { "/counterpartyData/{counterpartyDataId}" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json" })

    @ResponseBody

    public ResponseEntity<CounterpartyDataRep> getCoutnerpartyData(@PathVariable("counterpartyDataId") 
        String counterpartyId, @RequestParam(value = "fields", required = false) List<String> fields)

    {
        CounterpartyDataRep counterpartyData = this.directoryService.getCounterpartyData(counterpartyId, fields);
        return new ResponseEntity<CounterpartyDataRep>(counterpartyData, HttpStatus.OK);
    }

    @RequestMapping(value = { "/cashflowData" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json",
            "application/vnd.sas.collection+json" })

    @ResponseBody

    public ResponseEntity<ResourceCollection<CashflowDataRep>> getCashflowDataNames()
    {
        List<CashflowDataRep> cashflows = directoryService.getCashflows();
        // Built the same way as the other collections, with the cashflow accept constant.
        ResourceCollection<CashflowDataRep> cashflowNamesCollection =
                new ResourceCollection<CashflowDataRep>(cashflows, 0L, -1, cashflows.size(), null, CASHFLOW_MEDIA_TYPES,
                        CASHFLOW_DATA_NAMES_COLLECTION_NAME);
        RestUtils.addSelfLink(cashflowNamesCollection, RestUtils.getRelativeRestPath("/cashflowData"));

        return new ResponseEntity<ResourceCollection<CashflowDataRep>>(cashflowNamesCollection, HttpStatus.OK);
    }

    // The cashflow lookup takes no "fields" parameter, unlike counterparty and mitigation lookups.
    @RequestMapping(value = { "/cashflowData/{cashflowDataId}" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json" })

    @ResponseBody

    public ResponseEntity<CashflowDataRep> getCashflowData(@PathVariable("cashflowDataId")
    String id)

    {
        CashflowDataRep cashflowData = this.directoryService.getCashflowData(id);
        return new ResponseEntity<CashflowDataRep>(cashflowData, HttpStatus.OK);
    }

    @RequestMapping(value = { "/mitigationData" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json",
            "application/vnd.sas.collection+json" })

    @ResponseBody

    public ResponseEntity<ResourceCollection<MitigationDataRep>> getMitigationDataNames()
    {
        List<MitigationDataRep> mitigations = directoryService.getMitigations();
        // Built the same way as the other collections, with the mitigation accept constant.
        ResourceCollection<MitigationDataRep> mitifationNamesCollection =
                new ResourceCollection<MitigationDataRep>(mitigations, 0L, -1, mitigations.size(), null,
                        MITIGATION_MEDIA_TYPES, MITIGATION_DATA_NAMES_COLLECTION_NAME);
        RestUtils.addSelfLink(mitifationNamesCollection, RestUtils.getRelativeRestPath("/mitigationData"));

        return new ResponseEntity<ResourceCollection<MitigationDataRep>>(mitifationNamesCollection, HttpStatus.OK);
    }

    // The optional "fields" list is forwarded as given, null when absent. The local variable named
    // counterpartyData actually holds mitigation data.
    @RequestMapping(value = { "/mitigationData/{mitigationDataId}" }, method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = { "application/json" })

    @ResponseBody

    public ResponseEntity<MitigationDataRep> getMitigationData(@PathVariable("mitigationDataId")
    String id, @RequestParam(value = "fields", required = false) List<String> fields)

    {
        MitigationDataRep counterpartyData = this.directoryService.getMitigationData(id, fields);
        return new ResponseEntity<MitigationDataRep>(counterpartyData, HttpStatus.OK);
    }

    @RequestMapping(value = { "/cubes" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json",

    "application/vnd.sas.collection+json" })

    @ResponseBody

    public ResponseEntity<ResourceCollection<String>> getCubeNames()
    {
        // Cube names come from the run-instance service rather than the directory service. They
        // are plain Strings, so the accept value is "text/plain".
        List<String> cubeNames = implementationService.getCubeFileNames();
        ResourceCollection<String> cubeNamesCollection =
        new ResourceCollection<String>(cubeNames, 0L, -1, cubeNames.size(), null, "text/plain",
            CUBE_NAMES_COLLECTION_NAME);
        RestUtils.addSelfLink(cubeNamesCollection, RestUtils.getRelativeRestPath("/cubes"));
        return new ResponseEntity<ResourceCollection<String>>(cubeNamesCollection, HttpStatus.OK);
    }

    @RequestMapping(value = { "/currencies" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json",

    "application/vnd.sas.collection+json" })

    @ResponseBody

    public ResponseEntity<ResourceCollection<CurrencyRep>> getCurrencies(HttpServletRequest request)
    {
        // Currencies are read from the directory service, even though CurrencyRep belongs to the
        // run-instance package. The injected request is not read in this method.
        List<CurrencyRep> currencies = directoryService.getCurrencies();
        ResourceCollection<CurrencyRep> currencyCollection =
        new ResourceCollection<CurrencyRep>(currencies, 0L, -1, currencies.size(), null, CURRENCY_MEDIA_TYPES,
            CURRENCIES);
        // The relative path is held in a variable, but it is the same "/currencies" path used by
        // the mapping and the static registration.
        String currenciesUrl = RestUtils.getRelativeRestPath("/currencies");
        RestUtils.addSelfLink(currencyCollection, currenciesUrl);
        return new ResponseEntity<ResourceCollection<CurrencyRep>>(currencyCollection, HttpStatus.OK);
    }

}

/*
 * Serves the /cubes REST resource in Spring MVC: it lists cube folders, returns cube details,
 * stress contexts, variable history, risk factors and variable trees and their members, and opens,
 * closes and keeps cubes alive, passing each request to a CubeService. Optional query parameters
 * are gathered by the buildCubeParms overloads into a map tagged supportsScenarios=true, and that
 * map is sent to the service and, once encoded, appended to rebuilt links. Links that come back
 * from the service are rewritten through LinkUtils, with rewriteCubeLinks and rewriteFolderLinks
 * recursing through nested folders and data sources. Most variable handlers send a RiskException
 * to handleRiskException, which on error code 2002 opens the cube and answers with a 307 redirect
 * to the same URL so the client retries.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.analytics.riskhp.api.CubeDetails;
import com.ralnoro.analytics.riskhp.api.CubeMetadata;
import com.ralnoro.analytics.riskhp.api.CubeParms;
import com.ralnoro.analytics.riskhp.api.Folder;
import com.ralnoro.analytics.riskhp.api.ItemType;
import com.ralnoro.analytics.riskhp.api.Variable;
import com.ralnoro.analytics.riskhp.api.VariableTree;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.rest.error.RiskException;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.StressContext;
import com.ralnoro.risk.scenariorepo.services.CubeService;
import com.ralnoro.risk.scenariorepo.util.NullIterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Handle RESTful requests for cubes.
 */
@Controller
@RequestMapping(value = {"/cubes"})
public class CubeController extends BaseController implements ApplicationContextAware {


    private static final Log log = LogFactory.getLog(CubeController.class);

    public static final String REGISTRY_NAME = "RSMServiceRegistry";
    public static final String HPRISK_TEMPLATE_ID = "hpRiskTemplate";

    private ApplicationContext applicationContext;
    // Every handler delegates to this service; it is set by setter injection, so it stays null
    // until Spring has called setCubeService.
    private CubeService cubeService;

    // No dependencies are taken here; Spring supplies both the context and the service afterwards
    // through the annotated setters.
    public CubeController() {

    }

    @Autowired
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Autowired
    public void setCubeService(CubeService cubeService) {
        this.cubeService = cubeService;
    }

    // Only application, workGroup and relPath are read from the request here; swcName, swcProperty
    // and runInstance are not passed on for the folder listing.
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<Folder>> getCubes(HttpServletRequest request) throws Exception {
        log.info("getCubes");

        Map<String, Object> parms = buildCubeParms(request, new HashMap<String, Object>(), "application", "workGroup", "relPath");

        ResourceCollection<Folder> resource = cubeService.getCubes(request, parms);
        // The collection's own links are rewritten first, then each top-level folder is rewritten,
        // and that rewrite recurses into its subfolders.
        resource.setLinks(LinkUtils.rewriteLinks(resource.getLinks()));

        List<Folder> folders = resource.getItems();
        for (Folder folder: folders) {
            log.warn("Folder: " + folder.getName());
            rewriteFolderLinks(folder);
        }

        // The headers are set explicitly, so Content-Type names the collection media type and
        // Content-Item names the folder media type of its items.
        HttpHeaders respHeaders = new HttpHeaders();
        respHeaders.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
        respHeaders.set("Content-Item", "application/vnd.sas.risk.folder+json;charset=utf-8");
        return new ResponseEntity<ResourceCollection<Folder>>(resource, respHeaders, HttpStatus.OK);
    }

    // Only the parameters that were supplied reach the service; the returned cube's links are then
    // replaced by rewriteCubeLinks, which also handles its data sources and can add a
    // stressContext link.
    @RequestMapping(value = "/{cubeId}", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.cube.summary+json;charset=utf-8"})

    @ResponseBody
    public CubeDetails getCube(HttpServletRequest request,
                               @PathVariable("cubeId") String cubeId,
                               @RequestParam(value = "application", required = false) String application,
                               @RequestParam(value = "workGroup", required = false) String workGroup,
                               @RequestParam(value = "relPath", required = false) String relPath,
                               @RequestParam(value = "swcName", required = false) String swcName,
                               @RequestParam(value = "swcProperty", required = false) String swcProperty,
                               @RequestParam(value = "runInstance", required = false) String runInstance) throws Exception {
        log.info("getCube cubeId=" + cubeId);



        // Example: ?application=A&relPath=x gives the map {application=A, relPath=x,
        // supportsScenarios=true}; the other four keys are simply absent.
        Map<String, Object> parms = buildCubeParms(new HashMap<String, Object>(), application, workGroup, relPath, swcName, swcProperty, runInstance);

        CubeDetails cube = cubeService.getCube(cubeId, parms);
        cube.setLinks(rewriteCubeLinks(cube));
        return cube;
    }

    // The JSON body map goes to the service unchanged, together with the request and cubeId; the
    // result is labelled with the cube media type.
    @RequestMapping(value = "/{cubeId}", method = RequestMethod.POST,
            consumes = {"application/json;charset=utf-8"},
            produces = {"application/vnd.sas.risk.cube+json;charset=utf-8"})
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<CubeMetadata> openCube(HttpServletRequest request,
                                                 @PathVariable("cubeId") String cubeId,
                                                 @RequestBody Map<String, Object> parms)
            throws RestException {
        try {
            CubeMetadata metadata = cubeService.openCube(request, cubeId, parms);
            HttpHeaders headers = new HttpHeaders();
            headers.set("Content-Type", "application/vnd.sas.risk.cube+json;charset=utf-8");
            return new ResponseEntity<CubeMetadata>(metadata, headers, HttpStatus.OK);
        } catch (RestException rx) {
            // A RestException is rethrown as it is so that its error body survives; only other
            // exceptions are wrapped below.
            throw rx;
        } catch (Exception x) {
            // The wrapper is built with a null error, and the original exception is attached
            // through initCause so the failure chain is kept.
            RestException rx = new RestException(null);
            rx.initCause(x);
            throw rx;
        }
    }

    // cubeId is only logged; the service receives just the request, so the path segment itself is
    // not handed to closeCube.
    @RequestMapping(value = "/{cubeId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public void closeCube(HttpServletRequest request,
                          @PathVariable("cubeId") String cubeId)
        throws RestException {
        log.info("closeCube cubeId=" + cubeId);
        try {
            cubeService.closeCube(request);
        } catch (Exception x) {
            RestException rx = new RestException(null);
            rx.initCause(x);
            throw rx;
        }
    }

    // Like closeCube, the service gets only the request; any failure is wrapped in a RestException
    // with the original as its cause.
    @RequestMapping(value = "/{cubeId}/keepAlive", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public void keepCubeAlive(HttpServletRequest request,
                              @PathVariable("cubeId") String cubeId)
        throws RestException {
        log.info("keepAlive cubeId=" + cubeId);
        try {
            cubeService.keepAlive(request);
        } catch (Exception x) {
            RestException rx = new RestException(null);
            rx.initCause(x);
            throw rx;
        }
    }

    // The service supplies the stress context and its links, and this handler then rebuilds those
    // links so they point back into /cubes/{cubeId} with the caller's encoded parameters.
    @RequestMapping(value = "/{cubeId}/stressContext", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.stress.context+json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<StressContext> getStressContext( @PathVariable("cubeId") String cubeId,
                                  @RequestParam(value = "application", required = false) String application,
                                  @RequestParam(value = "workGroup", required = false) String workGroup,
                                  @RequestParam(value = "relPath",required=false) String relPath,
                                  @RequestParam(value = "swcName", required = false) String swcName,
                                  @RequestParam(value = "swcProperty",required=false) String swcProperty,
                                  @RequestParam(value = "runInstance", required = false) String runInstance,
                                  @RequestParam(value = "fields", required = false) String fieldsList)
        throws Exception {
        log.info("getStressContext: cubeId=" + cubeId);
        try {
            Map<String, Object> parms = buildCubeParms(new HashMap<String, Object>(), application, workGroup, relPath, swcName, swcProperty, runInstance);

            StressContext stressContext = cubeService.getStressContext(cubeId, parms, fieldsList);

            // The query string is encoded from the same map the service received, so the self and
            // history links repeat exactly the parameters used for this call.
            String query = CubeParms.getEncodedQueryString(parms);
            List<Link> links = new ArrayList<Link>();
            // Rels are compared case-insensitively through StringUtils, and a null rel matches
            // neither branch, so it falls through to the plain rewrite.
            for (Link link: stressContext.getLinks()) {
                if (StringUtils.equalsIgnoreCase(link.getRel(), "self")) {
                    links.add(LinkUtils.makeLink(
                            "GET", "self", "/cubes/" + cubeId + "/stressContext" + query, "application/vnd.sas.risk.stress.context+json;charset=utf-8"));
                } else if (StringUtils.equalsIgnoreCase(link.getRel(), "history")) {
                    Link historyLink = LinkUtils.rewriteLink(link);
                    String uri = historyLink.getUri();
                    historyLink.setUri("/cubes/" + cubeId + "/history" + query);
                    historyLink.setHref(historyLink.getHref().replace(uri, historyLink.getUri()));
                    historyLink.setResponseType("application/vnd.sas.risk.scenario+json;charset=utf-8");
                    links.add(historyLink);
                } else {
                    links.add(LinkUtils.rewriteLink(link));
                }
            }
            stressContext.setLinks(links);

            HttpHeaders headers = new HttpHeaders();
            headers.set("Content-Type", "application/vnd.sas.risk.stress.context+json;charset=utf-8");
            return new ResponseEntity<StressContext>(stressContext, headers, HttpStatus.OK);
        } catch (HttpClientErrorException x) {
            // The client error body is parsed as a JSON Error and rethrown with it; if the body is
            // not valid Error JSON, the mapper's exception propagates from this method instead.
            com.ralnoro.commons.rest.util.Error error
                    = new ObjectMapper().readValue(x.getResponseBodyAsString(),
                    com.ralnoro.commons.rest.util.Error.class);
            throw new RestException(error, x);
        }
    }

    // The request body is the list of variable names to fetch, and the optional historyDate is
    // converted by convertDate before it reaches the service.
    @RequestMapping(value = "/{cubeId}/history", method = RequestMethod.POST,
            consumes = {"application/json"},
    produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.scenario+json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<ScenarioDetails> getVariableHistory(
            HttpServletRequest request,
            @RequestBody List<String> varNames,
            @PathVariable("cubeId") String cubeId,
            @RequestParam(value = "historyDate", required = false) String histDate10)
        throws Exception {
        log.info("getVariableHistory varNames=" + varNames);

        try {
            ScenarioDetails dtls = cubeService.getVariableHistory(varNames, cubeId, convertDate(histDate10));

            HttpHeaders respHeaders = new HttpHeaders();
            respHeaders.set("Content-Type", "application/vnd.sas.risk.scenario+json;charset=utf-8");
            return new  ResponseEntity<ScenarioDetails>(dtls, respHeaders, HttpStatus.OK);
        } catch (RiskException x) {
            // On error code 2002 this returns a 307. That status keeps the method and body, so the
            // client repeats the POST with the same variable names once the cube is open.
            return handleRiskException(request, cubeId, x);
        }
    }

    // Only items of type riskFactor are requested; cubeId is used here only for the
    // open-and-redirect path in handleRiskException.
    @RequestMapping(value = "/{cubeId}/riskFactors", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public ResponseEntity<ResourceCollection<Variable>> getCubeVariables(HttpServletRequest request,
                                                      @PathVariable("cubeId") String cubeId) throws Exception {
        try {
            ResourceCollection<Variable> vars = cubeService.getCubeVariables(request, ItemType.riskFactor);
            vars.setLinks(LinkUtils.rewriteLinks(vars.getLinks()));
            HttpHeaders headers = new HttpHeaders();
            headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
            headers.set("Content-Item", "application/vnd.sas.risk.variable+json;charset=utf-8");
            return new ResponseEntity<ResourceCollection<Variable>>(vars, headers, HttpStatus.OK);
        } catch (RiskException x) {
            return  handleRiskException(request, cubeId, x);
        } catch (Exception x) {
            // Any other exception, including a RestException thrown by the service, is wrapped
            // with the default server error and keeps the original as its cause.
            throw new RestException(getDefaultServerError(x), x);
        }
    }

    // Spring prefers the literal routes such as /stressContext and /riskFactors over this pattern,
    // so treeType takes any other single second segment, which is passed to getContextTree
    // together with the cube parameters.
    @RequestMapping(value = "/{cubeId}/{treeType}", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.variable.tree+json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<VariableTree> getCubeContextTree(HttpServletRequest request,
                                                          @PathVariable("cubeId") String cubeId,
                                                          @PathVariable("treeType") String treeType,
                                              @RequestParam(value = "application", required = false) String application,
                                              @RequestParam(value = "workGroup", required = false) String workGroup,
                                              @RequestParam(value = "relPath",required=false) String relPath,
                                              @RequestParam(value = "swcName", required = false) String swcName,
                                              @RequestParam(value = "swcProperty",required=false) String swcProperty,
                                              @RequestParam(value = "runInstance", required = false) String runInstance,
                                              @RequestParam(value = "filter", required = false) String nameFilter) throws Exception {
        log.info("getCubeContextTree: cubeId=" + cubeId  + "; treeType=" + treeType);
        try {

            Map<String, Object> parms = buildCubeParms(new HashMap<String, Object>(), application, workGroup, relPath, swcName, swcProperty, runInstance);
            // The name filter goes into the same parameter map under "filter", and only when it
            // was supplied.
            if (nameFilter != null) {
                parms.put("filter", nameFilter);
            }

            VariableTree tree = cubeService.getContextTree(cubeId, treeType, parms);
            HttpHeaders headers = new HttpHeaders();
            headers.set("Content-Type", "application/vnd.sas.risk.variable.tree+json;charset=utf-8");
            return new ResponseEntity<VariableTree>(tree, headers, HttpStatus.OK);
        } catch (RiskException x) {
            return  handleRiskException(request, cubeId, x);
        } catch (HttpClientErrorException x) {
            // As in getStressContext, the downstream error body is parsed into an Error so the
            // caller receives the remote error rather than a generic one.
            com.ralnoro.commons.rest.util.Error error
                    = new ObjectMapper().readValue(x.getResponseBodyAsString(),
                    com.ralnoro.commons.rest.util.Error.class);
            throw new RestException(error, x);
        }
    }

    // treeType is only logged; the service works out the members from the request alone.
    @RequestMapping(value = "/{cubeId}/{treeType}/members", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<VariableTree.Node>> getContextVariables(HttpServletRequest request,
                                                                                     @PathVariable("cubeId") String cubeId,
                                                                                     @PathVariable("treeType") String treeType) throws Exception {
        try {
            log.info("getContextVariables: cubeId=" + cubeId  + "; type=" + treeType);
            ResourceCollection<VariableTree.Node> nodes = cubeService.getContextMembers(request);
            HttpHeaders headers = new HttpHeaders();

            headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
            headers.set("Content-Item", "application/vnd.sas.risk.variable+json;charset=utf-8");
            // The collection links are rewritten after the headers are built; the order does not
            // matter because the links are part of the body.
            nodes.setLinks(LinkUtils.rewriteLinks(nodes.getLinks()));

            return new ResponseEntity<ResourceCollection<VariableTree.Node>>(nodes, headers, HttpStatus.OK);
        } catch (RiskException x) {
            return  handleRiskException(request, cubeId, x);
        } catch (Exception x) {
            throw new RestException(getDefaultServerError(x), x);
        }
    }

    // The variable id from the path is passed with the request; treeType again appears only in the
    // log line.
    @RequestMapping(value = "/{cubeId}/{treeType}/{variableId}", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.variable+json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<VariableTree.Node> getCubeVariable(HttpServletRequest request,
                                                       @PathVariable("cubeId") String cubeId,
                                                       @PathVariable("treeType") String treeType,
                                                       @PathVariable("variableId") String varId) throws Exception {
        try {
            log.info("getContextVariable: cubeId=" + cubeId  + "; cubeType=" + treeType + "; variable=" + varId);
            VariableTree.Node node = cubeService.getContextVariable(request, varId);
            HttpHeaders headers = new HttpHeaders();
            headers.set("Content-Type", "application/vnd.sas.risk.variable+json;charset=utf-8");
            return new ResponseEntity<VariableTree.Node>(node, headers, HttpStatus.OK);
        } catch (RiskException x) {
            return  handleRiskException(request, cubeId, x);
        } catch (Exception x) {
            throw new RestException(getDefaultServerError(x), x);
        }
    }

    // Returns the child members of one variable; it follows the same header, link rewrite and
    // error pattern as getContextVariables.
    @RequestMapping(value = "/{cubeId}/{treeType}/{variableId}/members", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<VariableTree.Node>>
    getCubeContextVariables(HttpServletRequest request,
                         @PathVariable("cubeId") String cubeId,
                         @PathVariable("treeType") String treeType,
                         @PathVariable("variableId") String varId) throws Exception {

        try {
            log.info("getContextVariableMembers: cubeId=" + cubeId  + "; cubeType=" + treeType + "; variable=" + varId);
            ResourceCollection<VariableTree.Node> nodes = cubeService.getContextVariableMembers(request, varId);
            HttpHeaders headers = new HttpHeaders();
            headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
            headers.set("Content-Item", "application/vnd.sas.risk.variable+json;charset=utf-8");
            nodes.setLinks(LinkUtils.rewriteLinks(nodes.getLinks()));
            return new ResponseEntity<ResourceCollection<VariableTree.Node>>(nodes, headers, HttpStatus.OK);
        } catch (RiskException x) {
            return  handleRiskException(request, cubeId, x);
        } catch (Exception x) {
            throw new RestException(getDefaultServerError(x), x);
        }
    }
                    

    // The mapping requires an Accept-Item header equal to the variable media type, so requests
    // without that exact header do not reach this handler.
    @RequestMapping(value = "/{cubeId}/variables", method = {RequestMethod.POST, RequestMethod.HEAD}, produces = "application/vnd.sas.collection+json;charset=utf-8",
    headers = "Accept-Item=application/vnd.sas.risk.variable+json;charset=utf-8", consumes = "application/json")
    @ResponseBody
    public ResponseEntity<ResourceCollection<VariableTree.Node>> queryVariableDefinitions(
            HttpServletRequest request,
            @RequestBody List<String> varNames,
            @PathVariable("cubeId") String cubeId,
            @RequestParam(value = "application", required = false) String application,
            @RequestParam(value = "workGroup", required = false) String workGroup,
            @RequestParam(value = "relPath", required = false) String relPath,
            @RequestParam(value = "swcName", required = false) String swcName,
            @RequestParam(value = "swcProperty", required = false) String swcProperty,
            @RequestParam(value = "runInstance", required = false) String runInstance) throws Exception {
        log.info("queryVariableDefinitions: " + request.getRequestURI());

        try {

            Map<String, Object> parms = buildCubeParms(new HashMap<String, Object>(), application, workGroup, relPath, swcName, swcProperty, runInstance);

            // The encoded query is given to the service and also reused in the self and up links,
            // so all of them carry the same cube parameters.
            String query = CubeParms.getEncodedQueryString(parms);

            List<VariableTree.Node> variables = cubeService.getVariableDefinitions(request, varNames, cubeId, query);


            // The self link describes a collection of variable items, and the up link points to
            // the cube summary for the same parameters.
            List<Link> links = Arrays.asList(
                    LinkUtils.makeLink("GET", "self", "/cubes/" + cubeId + "/variables" + query, "application/json;charset=utf-8", null, "application/vnd.sas.collection+json;charset=utf-8", "application/vnd.sas.risk.variable+json;charset=utf-8"),
                    LinkUtils.makeLink("GET", "up", "/cubes/" + cubeId + query, "application/vnd.sas.risk.cube.summary+json;charset=utf-8"));

            // The collection is built here instead of coming from the service; its count is
            // variables.size(), and it is named "variables" with the variable item type.
            ResourceCollection<VariableTree.Node> pc = new ResourceCollection<VariableTree.Node>(variables, null, null, (long)variables.size(), new Links(links),  "application/vnd.sas.risk.variable+json;charset=utf-8", "variables");
            // No headers are set here, unlike the other handlers, so the response type comes from
            // the single produces value.
            return new ResponseEntity<ResourceCollection<VariableTree.Node>>(pc, HttpStatus.OK);

        }  catch (RiskException x) {
            return  handleRiskException(request, cubeId, x);
        } catch (Exception x) {
            throw new RestException(getDefaultServerError(x), x);
        }
    }

    // Copies each listed key from the request's query parameters when it is present, then sets
    // supportsScenarios=true after the loop, so that value is always "true" even if the caller
    // asked for that key. The map passed in is changed and returned.
    private Map<String, Object> buildCubeParms(HttpServletRequest request, Map<String, Object> parms, String... keys) {
        for (String key: keys) {
            String value = request.getParameter(key);
            if (value != null) {
                parms.put(key, value);
            }
        }

        parms.put("supportsScenarios", "true");

        return parms;
    }


    // A null argument means absent and adds no entry, while an empty string is still added. The
    // map passed in is changed in place and also returned.
    private Map<String, Object> buildCubeParms(Map<String, Object> parms,
                                               String application,
                                               String workGroup,
                                               String relPath,
                                               String swcName,
                                               String swcProperty,
                                               String runInstance) {
        if (application != null) {
            parms.put("application", application);
        }
        if (workGroup != null) {
            parms.put("workGroup", workGroup);
        }
        if (relPath != null) {
            parms.put("relPath", relPath);
        }
        if (swcName != null) {
            parms.put("swcName", swcName);
        }
        if (swcProperty != null) {
            parms.put("swcProperty", swcProperty);
        }
        if (runInstance != null) {
            parms.put("runInstance", runInstance);
        }
        parms.put("supportsScenarios", "true");

        return parms;
    }

    // Resources are cast to CubeDetails only when the folder's media type contains the cube
    // summary type; other resources keep their links unchanged. Subfolders are then handled depth
    // first through the recursive call.
    private void rewriteFolderLinks(Folder parentFolder) throws Exception {
        Boolean cube = parentFolder.getResourceMediaType().contains("application/vnd.sas.risk.cube.summary+json;charset=utf-8");

        List<Object> resources = parentFolder.getResources();
        if (resources != null && resources.size() > 0) {
            for (Object resource: resources) {
                if (cube) {
                    CubeDetails cubeDetails = (CubeDetails)resource;
                    cubeDetails.setLinks(rewriteCubeLinks(cubeDetails));

                }
            }
        }

        List<Folder> folders = parentFolder.getFolders();
        if (folders != null && folders.size() > 0) {
            for (Folder folder: folders) {
                rewriteFolderLinks(folder);
            }

        }
    }

    // Builds a new list instead of editing the cube's own links, so the caller must store the
    // result. openPortfolio links are dropped, stressContext links are turned into relative GET
    // links, and all other links are rewritten.
    private List<Link> rewriteCubeLinks(CubeDetails cube) {
        List<Link> links = new ArrayList<Link>();

        CubeDetails dataSource;
        Link selfLink = null;
        for (Link link: cube.getLinks()) {
            String rel = link.getRel();
            // The self link is kept because a stressContext link built later is derived from its
            // uri.
            if (rel.equals("self")) {
                selfLink = link;
            }
            if (rel.equals("openPortfolio")) {
                continue;
            }

            if (rel.equals("stressContext")) {
                String uri = LinkUtils.makeRelativeUri(link.getUri(), rel, null);
                links.add(LinkUtils.makeLink("GET", rel,uri, link.getType()));
            } else {
                links.add(LinkUtils.rewriteLink(link));
            }
        }


        boolean stressable = false;
        // Each data source is itself a CubeDetails, so its links are rewritten recursively and
        // stored back on that data source.
        for (Iterator iterator = NullIterable.iterate(cube.getDataSources()).iterator(); iterator.hasNext();) {
            dataSource = (CubeDetails) iterator.next();

            dataSource.setLinks(rewriteCubeLinks(dataSource));
            // The type is matched case-insensitively; one data source of type "stress" is enough
            // to mark the cube as stressable.
            if (dataSource.getType().equalsIgnoreCase("stress")) {
                stressable = true;
            }
        }


        // Both conditions are needed: a stressable cube that has no self link gets no
        // stressContext link, because there is no uri to derive it from.
        if (stressable  && selfLink != null) {
            String uri = LinkUtils.makeRelativeUri(selfLink.getUri(),"/stressContext", null);
            links.add(LinkUtils.makeLink("GET", "stressContext",uri, "application/vnd.sas.risk.stress.context+json;charset=utf-8"));
        }

        return links;
    }

    // Generic in T so that any handler can return its redirect response. Only a RestException
    // cause with error code 2002 leads to the open-and-redirect path; every other case ends in a
    // thrown RestException.
    private <T> ResponseEntity<T> handleRiskException(HttpServletRequest request, String cubeId, RiskException riskEx) throws RestException {
        Throwable t = riskEx.getCause();
        if (t instanceof RestException) {
            RestException restEx = (RestException)t;
            com.ralnoro.commons.rest.util.Error error = restEx.getError();
            if (error.getErrorCode() == 2002) {
                //Cube has not been opened - open it, then redirect to the originating URL via the location header



                Map<String, Object> parms = new HashMap<String, Object>();
                // Only these six keys are copied from the request, and supportsScenarios is not
                // added here, unlike in the buildCubeParms overloads.
                for (String key: new String[] {"application", "workGroup", "relPath", "swcName", "swcProperty", "runInstance"}) {
                    Object value = request.getParameter(key);
                    if (value != null) {
                        parms.put(key, value);
                    }
                }

                try {
                    // The cube details are fetched first because this openCube overload takes a
                    // CubeDetails rather than the request.
                    CubeDetails cube = cubeService.getCube(cubeId, parms);
                    cubeService.openCube(cube);

                } catch (Exception x) {
                    // If the open fails, the new RestException takes its error body from x but
                    // carries riskEx as its cause.
                    throw new RestException(getDefaultServerError(x), riskEx);
                }

                HttpHeaders headers = new HttpHeaders();
                // The redirect target is the full request URL with its query string re-appended,
                // since getRequestURL excludes the query.
                String query = request.getQueryString();
                headers.set("Location", request.getRequestURL().toString() + (query != null ? "?" + query : ""));
                // The 307 has no body; because the method and body are kept, the client repeats
                // the same request against the now open cube.
                return new ResponseEntity<T>(null, headers, HttpStatus.TEMPORARY_REDIRECT);

            } else {
                // A RestException with any other error code is rethrown unchanged, keeping its
                // original error.
                throw restEx;
            }
        } else {
            // A cause that is not a RestException, including a null cause, is reported as the
            // default server error with riskEx as its cause.
            throw new RestException(getDefaultServerError(riskEx), riskEx);
        }
    }
}

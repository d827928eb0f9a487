package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.rest.LinkUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenariorepo.beans.CubeDetails;
import com.ralnoro.risk.scenariorepo.beans.CubeInfo;
import com.ralnoro.risk.scenariorepo.beans.OpenParms;
import com.ralnoro.risk.scenariorepo.beans.StressContext;
import com.ralnoro.risk.scenariorepo.beans.StressVariables;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Main spring controller for high performance risk cubes.
 * 
 */
@Controller
@RequestMapping("/cubes")
public class CubeController extends BaseController implements ApplicationContextAware {

	/**
	 * Log.
	 */
	private static final Log log = LogFactory.getLog(CubeController.class);

	/**
	 * Name used for high performance service.
	 */
	public static final String HPRISK_SERVICE_NAME = "SASHighPerformanceRisk";
    
    
    /**
     * Message indicating we could not connect to the Stress server.
     */
    private static final String NO_STRESS_CONNECTION = "no.stress.connection";    
    
    /**
     * Object mapper to convert JSON to/from java.
     */
   	private ObjectMapper objectMapper = new ObjectMapper();
   	
	/**
	 * Application context.
	 */
	private ApplicationContext applicationContext;

	/**
	 * Links from the SAS high performance risk services.
	 */
	private List<Link> hpriskLinks;


	/**
	 * Sets the application context.
	 *  
	 * @param applicationContext the application context.
	 */
	@Autowired
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}		

	/**
	 * Returns a JSON-formatted list of cubes that are available.
	 * 
	 * @return JSON-formatted list of cubes.
	 */
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8", 
			"application/vnd.sas.collection+json;charset=utf-8" 
	})
	@ResponseBody
	public ResponseEntity<ResourceCollection<CubeDetails>> getCubes(HttpServletRequest request) 
		throws Exception {
		// The collection lives at the "cubes" link of the high performance service root; the first
		// call also loads and caches those root links.
		log.info("getCubes");
		Link link = LinkUtils.findLink(getRootLinks(), "cubes");
		String url = link.getHref();
		// These headers go only on the response returned to the client; the outbound call below
		// sends none of them, so the collection is requested with the template's default headers.
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Arrays.asList(new MediaType("application", "vnd.sas.collection+json", Charset
				.forName("utf-8"))));
		headers.add("Accept-Item", "application/vnd.sas.risk.cube+json;charset=utf-8");
		ResponseEntity<String> resp = getTemplate().getForEntity(url, String.class);
        // Item and collection links are rewritten so that clients follow this repository's URLs
        // rather than the high performance service's.
        ResourceCollection<CubeDetails> resource = objectMapper.readValue(resp.getBody(),
            new TypeReference<ResourceCollection<CubeDetails>>() {});	        
        // links in the collection
        resource.setLinks(LinkUtils.rewriteLinks(resource.getLinks()));
        
        // populate each of the cubes with links
        List<CubeDetails> cubes = resource.getItems();
        // Links from the remote service are replaced with repository links on each cube; an empty
        // item list leaves the collection unchanged.
        for (CubeDetails cube : cubes) {
        	cube.setLinks(cube.makeRepoLinks());
        }
        return new ResponseEntity<ResourceCollection<CubeDetails>>(resource, headers, HttpStatus.OK);
	}
	
	/**
	 * Return the details of a single cube.
	 * 
	 * @param cubeId an ID for the cube.
	 * @return an object representing the cube.
	 * @throws Exception if the cube cannot be found.
	 */
	@RequestMapping(value = "/{cubeId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
            "application/json;charset=utf-8", 
			"application/vnd.sas.risk.cube+json;charset=utf-8"})
	@ResponseBody
	public CubeDetails getCube(@PathVariable("cubeId") String cubeId) throws Exception {
		// doGetCube keeps the remote service's links, which openCube, closeCube and the info
		// lookups need; only the copy returned here is switched to repository links.
		log.info("getCube id=" + cubeId);
		CubeDetails cube = doGetCube(cubeId);

    	cube.setLinks(cube.makeRepoLinks());
		return cube;		
	}

	/**
	 * Gets details about a single cube.
	 * 
	 * @param cubeId the ID of the cube.
	 * @return the details of the cube.
	 * @throws Exception if the cube cannot be accessed.
	 */
	private CubeDetails doGetCube(String cubeId) throws Exception {
		// find the link for all cubes		
		Link link = LinkUtils.findLink(getRootLinks(), "cubes");
		// The cube ID fills this URI template variable, so it is expanded and encoded by
		// RestTemplate rather than joined in by string concatenation.
		String url = link.getHref() + "/{cubeId}";		
		
		// These headers are built but never passed to getForEntity, so the request goes out
		// without this Accept type.
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Arrays.asList(CubeDetails.MEDIA_TYPE));
		ResponseEntity<String> resp = getTemplate().getForEntity(url, String.class, cubeId);
		CubeDetails cube = new ObjectMapper().readValue(resp.getBody(), new TypeReference<CubeDetails>() {});	            
		return cube;
		
	}

	/**
	 * Opens a cube and returns its stress context.
	 * 
	 * @param cubeId the ID of the cube.
	 * @return the stress context of the cube.
	 * @throws Exception if the stress context cannot be read.
	 */
	@RequestMapping(value = "/{cubeId}/stressContext", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8", 
			"application/vnd.sas.risk.stress.context+json;charset=utf-8" })
	@ResponseBody
	public ResponseEntity<StressContext> getStressContext(@PathVariable("cubeId") String cubeId)
			throws Exception {
        // The steps run in order: look up the cube, open it for stress, read info and variables,
        // close it. If a read fails, the close is skipped and the cube stays open.
        log.info("getStressContext: cubeId=" + cubeId);
		try {
            // make sure we have a cube
            CubeDetails cube = doGetCube(cubeId);
            
            // open the cube
            openCube(cube);
            // The cube must be opened first; the info and stress variable links are called only
            // after the open POST has succeeded.
            CubeInfo cubeInfo = getCubeInfo(cube);
            StressVariables stressVariables = getStressVariables(cube);
            
            closeCube(cube);
			StressContext stressContext = new StressContext(cubeInfo, stressVariables);
            
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(StressContext.MEDIA_TYPE);
			return new ResponseEntity<StressContext>(stressContext, headers, HttpStatus.OK);
		}  catch (HttpClientErrorException x) {
            // A 4xx from the remote service is passed on with its own error body. If that body is
            // not an Error document, the parse exception escapes this handler.
            Error error = new ObjectMapper().readValue(x.getResponseBodyAsString(), Error.class);
            throw new RestException(error, x);
		} catch (Exception ex) {
			// bad request if we cannot get to high-performance server
	        Links links = new Links(new Link[] {
	        		new Link("GET", "open", "/cubes/" + cubeId)
	        });
            // Any other failure, including a missing link or a server error, is reported as 400
            // with a link back to the cube.
            throw new RestException(makeBadRequestError(cubeId, "stressContext", NO_STRESS_CONNECTION, links));
	    }
	}

	/**
	 * Open a cube.
	 * 
	 * @param cube details for the cube.
	 * 
	 * @throws Exception if the cube could not be opened.
	 */
	private void openCube(CubeDetails cube) throws Exception {
		// find the proper link for this kind of cube
        Link link = LinkUtils.findLink(cube.getLinks(), "open", "application/vnd.sas.risk.openParms+json;charset=utf-8");
        // The open link is chosen by both rel "open" and the openParms media type, so a cube that
        // offers other open variants still gets the stress one.
        String url = link.getHref();
        
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("Content-Item", "application/vnd.sas.risk.openParms+json;charset=utf-8");
        OpenParms parms = new OpenParms();
        parms.setType("stress");
        HttpEntity<OpenParms> openRequest = new HttpEntity<OpenParms>(parms, headers);
		// The cube ID is passed as a URI variable in case the href holds a template placeholder;
		// the response body is ignored.
		getTemplate().postForEntity(url, openRequest, String.class, cube.getId());
	}
	
	/**
	 * Close a cube.
	 * 
	 * @param cube details for the cube.
	 * 
	 * @throws Exception
	 */
	private void closeCube(CubeDetails cube) throws Exception {
        // A DELETE on the cube's close link ends the session begun by openCube.
        Link link = LinkUtils.findLink(cube.getLinks(), "close");
        String url = link.getHref();
        
		getTemplate().delete(url, cube.getId());
	}
	
	/**
	 * Gets detailed information about the cube.
	 * @param cube the cube we're accessing.
	 * @return the cube information.
	 * 
	 * @throws Exception
	 */
	private CubeInfo getCubeInfo(CubeDetails cube) throws Exception {
        // Only the first item of the info collection is used; an empty collection makes get(0)
        // throw IndexOutOfBoundsException.
        Link link = LinkUtils.findLink(cube.getLinks(), 
            "infos", "application/vnd.sas.risk.cubeInfo+json;charset=utf-8");
        String url = link.getHref();
        
        ResponseEntity<String> resp = getTemplate().getForEntity(url, String.class, cube.getId());
        ResourceCollection<CubeInfo> resource = objectMapper.readValue(resp.getBody(),
            new TypeReference<ResourceCollection<CubeInfo>>() {});
        return resource.getItems().get(0);
	}

	/**
	 * Reads the stress variables of a cube that has already been opened, using its stressVariables
	 * link.
	 */
	private StressVariables getStressVariables(CubeDetails cube) throws Exception {
        Link link = LinkUtils.findLink(cube.getLinks(), 
            "stressVariables", "application/vnd.sas.risk.stressVariables+json;charset=utf-8");
        String url = link.getHref();
        
        ResponseEntity<String> resp = getTemplate().getForEntity(url, String.class, cube.getId());
        StressVariables stressVariables = objectMapper.readValue(resp.getBody(),
                new TypeReference<StressVariables>() {});
        return stressVariables;
	}

	/**
	 * Get a template that we can use to access the sas high performance service.
	 * 
	 * @return a template that we can use to access the sas high performance service.
	 */
	private RestTemplate getTemplate() {
		// A template stored in the risk session is preferred; otherwise the shared
		// "hpRiskTemplate" bean is used. This assumes a session is bound to the current thread.
		RiskSession session = RiskSessionHolder.getSession();
		RestTemplate template = (RestTemplate) session.getAttribute("hpRiskTemplate");
		if (template == null) {
			template = (RestTemplate) applicationContext.getBean("hpRiskTemplate");
		}
		return template;
	}
	
	/**
	 * Returns a bad request error with a given reason code.
	 * 
	 * @param name the name of the object the request was made for.
	 * @param request the name of the request.
	 * @param errorCode a code identifying the reason.
	 * @param links links to include in the content.
	 * @return a more detailed error message
	 */
	private Error makeBadRequestError(String name, String request, String errorCode, Links links) {
		// Each text comes from the message bundle with the keys errorCode+".fmt", ".details.fmt"
		// and ".resolve.fmt", formatted for the request locale.
		Locale locale = getLocale();
		List<String> details = new ArrayList<String>();
		details.add(I18NResolver.getText(errorCode + ".details.fmt", 
			locale, request, name));
		return new Error(HttpStatus.BAD_REQUEST.value(), 
			0, 
			I18NResolver.getText(errorCode + ".fmt", locale, name),
			details,
			I18NResolver.getText(errorCode + ".resolve.fmt", locale, name), 
			links);
	}

	/**
	 * Get links from the root resources that we access.
	 * @return links from the root resources that we access.
	 * @throws Exception if the links cannot be retrieved.
	 */
	private List<Link> getRootLinks() throws Exception {
		// Root links are fetched once per controller instance and cached for all later requests;
		// the check is not synchronized, so concurrent first calls may each fetch them.
		if (hpriskLinks == null) {
			ServiceRegistryInterface registry = (ServiceRegistryInterface) 
				applicationContext.getBean("serviceRegistry");
			ServiceParameters parameters = new ServiceParameters(HPRISK_SERVICE_NAME, ServiceType.REST);
            // A null service from the registry would cause a NullPointerException at getUrl.
            RegisteredService service = registry.getService(parameters);
            String url = service.getUrl();            
            try {	            
                ResponseEntity<String> resp = getTemplate().getForEntity(url, String.class);
                Links links = objectMapper.readValue(resp.getBody(),
    	            new TypeReference<Links>() {});	        
                hpriskLinks = links.getLinks();
            } catch (HttpClientErrorException x) {
                Error error = new ObjectMapper().readValue(x.getResponseBodyAsString(), Error.class);
                throw new RestException(error, x);
            }
		}
		return hpriskLinks;
	}

}

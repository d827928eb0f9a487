/*
 * REST template bound to one service's root URL, which is either given directly or resolved
 * through the service registry and URL generator. The constructor installs an error handler that
 * turns 401/403 responses into AccessDeniedException and other errors into RestClientException
 * carrying the JSON Error body. getRootLinks fetches the root link list once and caches it,
 * isAvailable probes the root with HEAD, and both send headers from makeLocaleHeaders. doExecute
 * wraps every request so its duration can be logged.
 */
package com.ralnoro.risk.common.rest;

import com.ralnoro.commons.rest.cas.TicketingRestTemplate;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;

/**
 * REST template bound to the root URL of a service.
 */
public class ServiceTemplate extends TicketingRestTemplate {

  private static final Logger log = Logger.getLogger(ServiceTemplate.class);

  /**
   * Resolve the URL of a service.
   * 
   * @param name the name of the service whose URL will be generated. Must be a registered
   *  service and visible to this application.
   * @param registry ServiceRegistry.
   * @param urlGenerator UrlGenerator.
   * 
   * @return the generated URL of the service.
   * 
   * @throws URISyntaxException if the generated URL is malformed.
   */
  static public String resolveService(final String name,
                               final ServiceRegistryInterface registry,
                               final UrlGeneratorInterface urlGenerator)
    throws URISyntaxException {

    // The caller tag is only built when info logging is on, and any failure while reading the
    // session is swallowed so the lookup still proceeds.
    String tag = "";
    final boolean infoEnabled = log.isInfoEnabled();
    if (infoEnabled) {
      try {
        tag = Objects.whoAreYou(RiskSessionHolder.getSession()) + " ";
      } catch (final Throwable t) {

      }
    }
    
    // Lookup the service.
    ServiceParameters serviceParameters = new ServiceParameters(name, ServiceType.REST);
    RegisteredService service = registry.getService(serviceParameters);
    
    // An unregistered name becomes a RestClientException wrapping a 404 Error whose text is the
    // bundle format filled with the name.
    if (service == null) {
      ResourceBundle rb = ResourceBundle.getBundle("com/ralnoro/risk/common/rest/resources");
      String msg = rb.getString("unknown.service.fmt");
      Error error = new Error(HttpStatus.NOT_FOUND.value(), 0, MessageFormat.format(msg, name));
      throw new RestClientException(error.getMessage(), new RestException(error));
    }
    
    // Need to extract the context root from the service's URL.
    // ie. https://host.example:443/SASRiskStudio/leadership
    String url = service.getUrl();
    if (infoEnabled) {
      log.info(tag + "Service URL for '" + name + "' is   " + url);
    }
    String context = "/";
    if (StringUtils.isEmpty(url) == false) {
      String[] parms = url.split("/", 5);
      if (parms.length >= 5) {
        context = parms[4];
      }
    }

    // Generate an app url for the service's application.
    url = urlGenerator.generateInternalUrl(service.getApplicationName(), context, "");
    if (infoEnabled) {
      log.info(tag + "Generated URL for '" + name + "' is " + url);
    }

    return url;
  }
  
  private String rootUrl;
  /**
   * Stays null until a root fetch succeeds. Volatile lets other threads see the finished list once
   * it is assigned.
   */
  private volatile List<Link> rootLinks;

  public ServiceTemplate(final String serviceName,
                         final ClientHttpRequestFactory requestFactory,
                         final ServiceRegistryInterface registry,
                         final UrlGeneratorInterface urlGenerator)
    throws URISyntaxException {

    this(resolveService(serviceName, registry, urlGenerator), requestFactory);
  }
  
  public ServiceTemplate(final String serviceUrl,
                         final ClientHttpRequestFactory requestFactory)
    throws URISyntaxException {

    // The superclass gets only the path part, while rootUrl keeps the full URL that getRootLinks
    // and isAvailable request.
    super(new URI(serviceUrl).getPath());
    rootUrl = serviceUrl;

    setRequestFactory(requestFactory);

    // Override the error handler so that AccessDeniedException can be thrown if needed.
    setErrorHandler(new ResponseErrorHandler() {

      // Use the default for everything except authorization errors.
      private ResponseErrorHandler errorHandler = new DefaultResponseErrorHandler();

      // Delegating keeps the default rule for which status codes count as errors.
      @Override
      public boolean hasError(final ClientHttpResponse response)
        throws IOException {

        return errorHandler.hasError(response);
      }

      @Override
      public void handleError(final ClientHttpResponse response)
        throws IOException {

        // Authorization failures are checked before any body parsing, so they surface as
        // AccessDeniedException with bundle text rather than as a RestClientException.
        if (response.getStatusCode() == HttpStatus.FORBIDDEN 
          || response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
          ResourceBundle rb = ResourceBundle.getBundle("com/ralnoro/risk/common/rest/resources");
          throw new AccessDeniedException(rb.getString("authorization.failed.txt"));
        } 

        // Throw a RestClientException with the Error from the JSON response.
        ObjectMapper objectMapper = new ObjectMapper();
        // Expects the error body to be a JSON Error; if it cannot be parsed, readValue's
        // IOException propagates instead.
        Error error = objectMapper.readValue(response.getBody(), Error.class);
        throw new RestClientException(error.getMessage(), new RestException(error));
      }
    });

  }

  public String getRootUrl() {

    return rootUrl;
  }

  /**
   * Changing the URL does not reset rootLinks, so links already cached from the previous root are
   * still returned.
   */
  public void setRootUrl(final String url) {

    rootUrl = url;
  }

  public List<Link> getRootLinks()
    throws Exception {

    // Two threads that both see null may each perform the fetch, and the later assignment wins.
    if (rootLinks == null) {
      // The list is assigned after the request, so if the request fails the next call tries
      // again.
      List<Link> fetched = new ArrayList<Link>();

      HttpHeaders headers = makeLocaleHeaders();
      HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
      ResponseEntity<String> resp = exchange(rootUrl, HttpMethod.GET, entity, String.class);
      ObjectMapper mapper = new ObjectMapper();
      Links links = mapper.readValue(resp.getBody(), new TypeReference<Links>() {
      });
      fetched.addAll(links.getLinks());
      rootLinks = fetched;
    }

    return rootLinks;
  }

  public boolean isAvailable() {

    try {
      HttpHeaders headers = makeLocaleHeaders();
      HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
      // Only a 200 reply counts as available. Any exception, including those thrown by the error
      // handler, yields false.
      ResponseEntity<?> resp = exchange(rootUrl, HttpMethod.HEAD, entity, Void.class);
      return resp.getStatusCode() == HttpStatus.OK;
    } catch (final Exception x) {
      if (log.isTraceEnabled()) {
        String tag = "";
        try {
          tag = Objects.whoAreYou(RiskSessionHolder.getSession()) + " ";
        } catch (final Throwable t) {

        }
        log.trace(tag + "Unable to contact " + rootUrl, x);
      }
      return false;
    }
  }

  public HttpHeaders makeLocaleHeaders() {

    HttpHeaders headers = new HttpHeaders();
    // The session locale is listed first and the JVM default second, as two Accept-Language
    // values. A current session from RiskSessionHolder is needed because its locale is read
    // directly.
    headers.add("Accept-Language", RiskSessionHolder.getSession().getLocale().toString());
    headers.add("Accept-Language", Locale.getDefault().toString());
    // set rather than add, so any User-Agent already in these headers is replaced.
    headers.set("User-Agent", "MSIE");
    return headers;
  }

  @Override
  protected <T> T doExecute(final URI uri,
                            final HttpMethod method,
                            final RequestCallback requestCallback,
                            final ResponseExtractor<T> responseExtractor) {

    // Timing is taken around the superclass call and logged in finally, so failed requests are
    // timed too; at trace level the caller's stack is logged in place of the debug line.
    long startTime = System.currentTimeMillis();
    try {
      return super.doExecute(uri, method, requestCallback, responseExtractor);
    } finally {
      if (log.isDebugEnabled()) {
        final String debugStr = Objects.whoAreYou(RiskSessionHolder.getSession()) + " URL: " + uri + " took "
          + (System.currentTimeMillis() - startTime) + "ms";
        if (log.isTraceEnabled()) {
          log.trace(debugStr + " Called by: " + Objects.getTrace());
        } else {
          log.debug(debugStr);
        }
      }
    }
  }

}

package com.ralnoro.risk.common.rest.template;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.risk.common.rest.messages.Messages;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.MDC;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;

/**
 * ServiceTemplate is used by clients to get root links for a service. It also stores the root URL of the service for
 * convenience.
 * 
 */
public class ServiceTemplate extends ServiceTicketingRestTemplate {
  // Logger for ServiceTemplate
  private static final Logger log = Logger.getLogger(ServiceTemplate.class);

  // ServiceTemplate data
  private String rootUrl;
  private volatile List<Link> rootLinks;

  /**
   * Construct the ServiceTemplate instance with the given service URL.
   * 
   * @param serviceUrl the URL of the service
   * 
   * @see ServiceTicketingRestTemplate#ServiceTicketingRestTemplate(String) ServiceTicketingRestTemplate
   *      Constructor
   * 
   * @throws URISyntaxException
   */
  public ServiceTemplate(String serviceUrl) throws URISyntaxException {
    // The base class receives only the path part of this URL, while rootUrl keeps the full string
    // for the root-link GET and availability HEAD requests.
    super(serviceUrl);
    this.rootUrl = serviceUrl;
    setThrowAccessDeniedException(true);
  }

  /**
   * Construct the ServiceTemplate instance with the given service name.
   * 
   * @param serviceName the name of the service
   * 
   * @throws URISyntaxException
   * @throws RestClientException if the serviceName cannot get resolved
   */
  public ServiceTemplate(String serviceName, ClientHttpRequestFactory requestFactory,
      ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) throws URISyntaxException {
    super(registry, urlGenerator, serviceName);
    setThrowAccessDeniedException(true);
    // The name-based base constructor runs the static registry lookup first, which fills
    // urlsForServiceMap; this instance lookup then reads that cached entry, so it must come after
    // super.
    this.rootUrl = getUrlForService(serviceName);
    // A null here means the registry had no such service or the internal URL could not be built;
    // either way it is reported as a 404 error wrapped in a RestClientException.
    if (this.rootUrl == null) {
      String msg = Messages.getString("ServiceTemplate.unknown.service.fmt");
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
          MessageFormat.format(msg, serviceName));
      throw new RestClientException(error.getMessage(), new RestException(error));
    }
  }

  /**
   * Returns the root URL of the services.
   * 
   * @return the rootUrl
   */
  public String getRootUrl() {
    return rootUrl;
  }

  /**
   * Sets the root URL of the service.
   * 
   * @param url the rootUrl to set
   */
  public void setRootUrl(String url) {
    this.rootUrl = url;
  }

  /**
   * Execute a GET request at the root URL of the service to retrieve the root links to the service.
   * 
   * @return the root links of the service if exist
   * @throws Exception
   */
  public List<Link> getRootLinks() throws Exception {
    // Root links are fetched once per instance and then reused; setRootUrl does not clear them, so
    // changing the URL afterwards still returns the links of the first URL.
    if (rootLinks == null) {
      // The list is assigned after the GET, so if the request or parsing throws, the next call
      // tries again.
      List<Link> fetched = new ArrayList<Link>();
      ResponseEntity<String> resp = getForEntity(rootUrl, String.class);
      ObjectMapper objMapper = new ObjectMapper();
      Links links = objMapper.readValue(resp.getBody(), 
                                          new TypeReference<Links>() { });
      fetched.addAll(links.getLinks());
      rootLinks = fetched;
    }
    return rootLinks;
  }

  /**
   * Invoke {@link #exchange(String, org.springframework.http.HttpMethod, org.springframework.http.HttpEntity, Class,
   * Object...)} with HEAD. Return true if the response with status code 200 is returned.
   * 
   * @see RestTemplate#exchange(String, org.springframework.http.HttpMethod, org.springframework.http.HttpEntity, Class,
   *      Object...)
   * @see HttpStatus#OK
   * 
   * @return true if this service is available. Otherwise, false
   */
  public boolean isAvailable() {
    try {
      // Only an exact 200 counts as available; any other status, or any exception raised by the
      // error handler, yields false.
      ResponseEntity<?> resp = exchange(rootUrl, HttpMethod.HEAD, new HttpEntity<String>("parameters"), Void.class);
      return resp.getStatusCode() == HttpStatus.OK;
    } catch (Exception e) {
      if (log.isTraceEnabled()) {
        // Building the session tag must never stop the trace message from being logged, so any
        // failure leaves the tag empty.
        String tag = "";
        try {
          tag = whoAreYou();
        } catch (Throwable t) {
        }
        log.trace(tag + " Unable to contact " + rootUrl, e);
      }
    }
    return false;
  }

  /**
   * Return {@code HttpHeaders} having "Accept-Language" values for the locale of the current context, if it exists,
   * followed by the default locale, and a "User-Agent" of "MSIE".
   * 
   * @return the headers
   */
  @Deprecated
  public HttpHeaders makeLocaleHeaders() {
    HttpHeaders headers = new HttpHeaders();
    Locale loc = LocaleHolder.get();
    if (loc != null) {
      // When a context locale exists, Accept-Language carries two values, the context locale first
      // and the JVM default second; both use Locale.toString form with underscores.
      headers.add("Accept-Language", String.valueOf(loc));
    }
    headers.add("Accept-Language", Locale.getDefault().toString());

    headers.set("User-Agent", "MSIE");
    return headers;
  }

  /**
   * Logs how long each request took.
   * 
   * @see org.springframework.web.client.RestTemplate#doExecute(java.net.URI,
   *      org.springframework.http.HttpMethod, org.springframework.web.client.RequestCallback,
   *      org.springframework.web.client.ResponseExtractor)
   */
  @Override
  protected <T> T doExecute(java.net.URI uri, HttpMethod method, RequestCallback requestCallback,
      ResponseExtractor<T> responseExtractor) {
    // Timing is taken around the whole exchange and logged in finally, so failed requests are
    // measured too; for example, a start at 1000 ms and an end at 1250 ms logs "took 250ms".
    long startTime = System.currentTimeMillis();
    try {
      return super.doExecute(uri, method, requestCallback, responseExtractor);
    } finally {
      if (log.isDebugEnabled()) {
        String debugStr = "URL: " + uri + " took " + (System.currentTimeMillis() - startTime) + "ms";
        // With trace enabled the same text goes to trace rather than debug, so it is written only
        // once.
        if (log.isTraceEnabled()) {
          log.trace(debugStr);
        } else {
          log.debug(debugStr);
        }
      }
    }
  }

  private static String whoAreYou() {
    // Returns "Session(null)" when the key is not set in the MDC for this thread.
    return "Session(" + MDC.get("riskSessionShortId") + ")";
  }
}

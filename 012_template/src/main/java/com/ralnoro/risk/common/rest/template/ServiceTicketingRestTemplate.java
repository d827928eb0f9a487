package com.ralnoro.risk.common.rest.template;

import com.ralnoro.commons.rest.cas.TicketingRestTemplate;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.rest.error.RiskErrorType;
import com.ralnoro.risk.common.rest.error.RiskException;
import com.ralnoro.risk.common.rest.messages.Messages;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpUriRequest;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * This class extends {@link TicketingRestTemplate} to construct the template with a list of services from the
 * {@link ServiceRegistryInterface}.
 * 
 */
public class ServiceTicketingRestTemplate extends TicketingRestTemplate {
  // Log
  private static final Log log = LogFactory.getLog(ServiceTicketingRestTemplate.class);

  private static final String USER_AGENT = "User-Agent";
  private static final String ACCEPT_LANGUAGE = "Accept-Language";

  /**
   * This list holds the URLs resolved by the most recent constructor call; each instance receives
   * the list for its own services.
   */
  private static List<String> urlsForServices;
  /**
   * This is a plain HashMap written from static code without synchronization, and entries are
   * never removed; a null value records a service that was found but whose URL could not be built.
   */
  protected static Map<String, String> urlsForServiceMap = new HashMap<String, String>();
  protected final ObjectMapper objectMapper = new ObjectMapper();
  private boolean throwAccessDeniedException;

  /**
   * @param serviceUrl
   * @throws URISyntaxException
   */
  public ServiceTicketingRestTemplate(String serviceUrl) throws URISyntaxException {
    super(new URI(serviceUrl).getPath());
    forceMessageConverterToUtf8();
  }

  /**
   * @param registry
   * @param urlGenerator
   * @param service
   */
  public ServiceTicketingRestTemplate(ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator,
      String service) throws URISyntaxException {
    // The lookup is not optional, so a missing service is logged as a warning; a null URL here
    // makes new URI(null) throw a NullPointerException.
    this(getUrlForService(service, registry, urlGenerator, false));
    setRequestFactory(new RequestFactory());
    setErrorHandler(new ResponseErrorHandlerImplementation());
  }

  /**
   * @param registry
   * @param urlGenerator
   * @param allServices
   */
  public ServiceTicketingRestTemplate(ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator,
      List<String> allServices) {
    this(registry, urlGenerator, allServices, new ArrayList<String>());
  }

  /**
   * @param registry
   * @param urlGenerator
   * @param allServices
   * @param optionalServices
   */
  public ServiceTicketingRestTemplate(ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator,
      List<String> allServices, List<String> optionalServices) {
    super(getServiceUriFragments(registry, urlGenerator, allServices, optionalServices));
    forceMessageConverterToUtf8();
    setRequestFactory(new RequestFactory());
    setErrorHandler(new ResponseErrorHandlerImplementation());
  }

  private void forceMessageConverterToUtf8() {
    List<HttpMessageConverter<?>> messageConverters = getMessageConverters();
    for (int i = 0; i < messageConverters.size(); i++) {
      HttpMessageConverter<?> mc = messageConverters.get(i);
      if (mc instanceof StringHttpMessageConverter) {
        // The converter is replaced in place at the same index so converter order, and thus which
        // converter handles a type first, stays unchanged.
        messageConverters.set(i, new StringHttpMessageConverter(Charsets.UTF_8));
        log.info("Forcing utf-8 for StringHttpMessageConverter");
      }
    }
  }

  public void setThrowAccessDeniedException(boolean throwAccessDeniedException) {
    this.throwAccessDeniedException = throwAccessDeniedException;
  }

  /**
   * This method returns the URL's of the specified services from the {@link ServiceRegistryInterface}.
   * 
   * @param allServices a list of ALL the desired services
   * @return a list of service URL's for the given services
   */
  protected static final List<String> getServiceUriFragments(ServiceRegistryInterface registry,
      UrlGeneratorInterface urlGenerator, List<String> allServices, List<String> optionalServices) {
    // The result is computed for each call so every instance resolves its own services
    List<String> urls = getUrlsForServices(registry, urlGenerator, allServices, optionalServices);
    urlsForServices = urls;
    return urls;
  }

  /**
   * Query the {@link ServiceRegistryInterface} using the given service names to get the path portion of the URL for
   * the service.
   * 
   * @param registry the service registry that will be queried for the service URLs
   * @param urlGenerator the URL generator that will derive the host names when requested
   * @param allServices a list of ALL the desired services
   * @param optionalServices a list of ALL the optional services. If an optional service is missing, a warning is not
   *          logged.
   * @return the list of URL paths for the desired services, or the service name where no URL was resolved
   */
  private static List<String> getUrlsForServices(ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator,
      List<String> allServices, List<String> optionalServices) {
    List<String> list = new ArrayList<String>();

    for (String service : allServices) {
      boolean optionalService = optionalServices.contains(service);
      String url = getUrlForService(service, registry, urlGenerator, optionalService);
      // An empty or unresolved URL falls back to the service name, so the list always has exactly
      // one entry per requested service, in the same order.
      if (StringUtils.isEmpty(url)) {
        list.add(service);
      } else {
        // Add this URL
        log.info(service + " URL = " + url);
        try {
          URI uri = new URI(url);
          list.add(uri.getPath());
        } catch (URISyntaxException e) {
          // Fall back to the service name
          list.add(service);
        }
      }
    }
    return list;
  }

  /**
   * Given a service name, return the cached version of that services URL from the map.
   * 
   * @param service the name of the service to retrieve a URL from the cached version of all the services in the
   *          Service Registry.
   * @return a service URL from the Service Registry
   */
  public String getUrlForService(String service) {
    return urlsForServiceMap.get(service);
  }

  /**
   * Query the {@link ServiceRegistryInterface} using the given service name to get the URL for the service.
   * 
   * @param serviceName the desired service name to retrieve the from the ServiceRegistry
   * @param registry the service registry that will be queried for the service URL
   * @param urlGenerator the URL generator that will construct a hostname when necessary
   * @param optionalService flag indicating if this is an optional service
   * @return the resolved URL for the desired service name
   */
  protected static String getUrlForService(String serviceName, ServiceRegistryInterface registry,
      UrlGeneratorInterface urlGenerator, boolean optionalService) {
    // The result stays null when the registry is null, the service is not registered, or URL
    // generation throws.
    String svcUrl = null;
    if (registry != null) {
      // Locate the given service
      ServiceParameters parameters = new ServiceParameters(serviceName, ServiceType.REST);
      RegisteredService service = registry.getService(parameters);
      if (service != null) {
        // Get the service URL
        String url = service.getUrl();
        log.info("Service URL for '" + serviceName + "' is   " + url);

        // Get the context of the service
        StringBuffer context = new StringBuffer();
        if (url != null && url.length() > 0) {
          String[] params = url.split("/");
          for (int i = 4; i < params.length; i++) {
            context.append(params[i]).append("/");
          }
        }

        // Construct the internal URL
        try {
          svcUrl = urlGenerator.generateInternalUrl(service.getApplicationName(), context.toString(), "");
          // Remove the "rest" string from the URL
          if (svcUrl.contains("/SASRiskGovernanceFramework/rest")) {
            svcUrl = svcUrl.replace("/SASRiskGovernanceFramework/rest", "/SASRiskGovernanceFramework");
          }
          log.info("Generated URL for '" + serviceName + "' is " + svcUrl);
        } catch (Exception e) {
          log.warn("Unable to construct URL for service named '" + serviceName + "'", e);
        }

        // Cache this value
        urlsForServiceMap.put(serviceName, svcUrl);
      } else {
        // The service is null. Log an error
        String message = "Unable to locate service named '" + serviceName + "' in the service registry";
        if (optionalService) {
          log.info(message);
        } else {
          log.warn(message);
        }
      }
    } else {
      log.warn("Unable to retrieve the service registry");
    }
    return svcUrl;
  }

  public void setReadTimeout(Integer readTimeout) {
    log.debug(String.format("Setting request read timeout to %d sec", readTimeout));
    ((HttpComponentsClientHttpRequestFactory) getRequestFactory()).setReadTimeout(readTimeout * 1000);
  }

  /**
   * Add the locale headers to the given {@link HttpUriRequest} request.
   * 
   * @param request the {@link HttpUriRequest} request to add the locale to
   */
  private void addLocaleHeaders(HttpUriRequest request) {
    ArrayList<String> acceptLanguageHeaders = new ArrayList<String>();
    Locale contextLocale = LocaleContextHolder.getLocale();
    // The context locale always comes first; the default locale is added only when it differs, so
    // the header never repeats the same tag.
    acceptLanguageHeaders.add(localeToHeaderText(contextLocale));

    // If the context locale is not the default locale, then add the default to
    // the header string
    if (!(Locale.getDefault().equals(contextLocale))) {
      acceptLanguageHeaders.add(localeToHeaderText(Locale.getDefault()));
    }

    request.setHeader(ACCEPT_LANGUAGE, StringUtils.join(acceptLanguageHeaders, ", "));
    // Locales whose string form ends in "XX" also get a fixed User-Agent of "MSIE 11".
    if (contextLocale.toString().endsWith("XX")) {
      request.setHeader(USER_AGENT, "MSIE 11");
    }

    log.debug("Request headers: " + Arrays.asList(request.getAllHeaders()));
  }

  /**
   * Given a locale, return a string formatted for use in the Accept-Language header
   * 
   * @param locale a locale
   * @return the string form of the locale that can be used in the Accept-Language header
   */
  private static String localeToHeaderText(Locale locale) {
    // Turns Java locale form into header form, for example en_US becomes en-US.
    return locale.toString().replace("_", "-");
  }

  /**
   * Create an HttpComponentsClientHttpRequestFactory extension, that adds the locale header to the request.
   * 
   */
  private final class RequestFactory extends HttpComponentsClientHttpRequestFactory {

    @Override
    protected void postProcessHttpRequest(HttpUriRequest request) {
      // This runs for every request built by this factory, so each request reads the locale of the
      // current thread at send time.
      addLocaleHeaders(request);
    }
  }

  /**
   * An alternate class for handling a response message from the service.
   * <p>
   * Derived from {@link DefaultResponseErrorHandler} with modifications to convert any error JSON string to an
   * {@code Error} object and throw a {@link RiskException}.
   * 
   * @see DefaultResponseErrorHandler#handleError(ClientHttpResponse)
   * @see DefaultResponseErrorHandler#hasError(ClientHttpResponse)
   */
  private final class ResponseErrorHandlerImplementation implements ResponseErrorHandler {
    private ResponseErrorHandler errorHandler = new DefaultResponseErrorHandler();

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
      return errorHandler.hasError(response);
    }

    /**
     * If the returning status code is 403 (Forbidden) or 401 (Unauthorized), {@link AccessDeniedException} will be
     * thrown when enabled, otherwise a {@link RiskException}.
     * 
     * @see com.ralnoro.commons.rest.converter.RestExceptionHttpMessageConverter
     * @see org.springframework.web.client.ResponseErrorHandler#handleError(org.springframework.http.client.ClientHttpResponse)
     */
    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
      // Both 401 and 403 are handled before the body is read, so their error bodies are never
      // parsed.
      if (response.getStatusCode() == HttpStatus.FORBIDDEN || response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
        if (throwAccessDeniedException) {
          throw new AccessDeniedException(Messages.getString("ServiceTemplate.authorization.failed.txt"));
        } else {
          throw new RiskException(response.getStatusCode(), RiskErrorType.EXTERNAL_SERVICE_ERROR,
              Messages.getString("ServiceTemplate.authorization.failed.txt"), (String) null);
        }
      }
      
      String remediation = null;
      String message = null;
      
      try {
        com.ralnoro.commons.rest.util.Error error = objectMapper.readValue(response.getBody(),
            com.ralnoro.commons.rest.util.Error.class);
        message = error.getMessage();
        remediation = error.getRemediation();
        if (StringUtils.isEmpty(remediation)) {
          remediation = Messages.getString("Common.Remedy.ContactSystemAdministrator.txt");
        }
        List<String> details = (error.getErrorCode() != 0) 
            ? Arrays.asList(String.valueOf(error.getErrorCode())) : null;
        RiskException riskEx = new RiskException(response.getStatusCode(), 
            RiskErrorType.INTERNAL_ERROR, message, remediation, details);
        riskEx.initCause(new RestException(error));
        // Any error with a parseable body ends here; the numeric error code is included as a
        // detail only when it is nonzero.
        throw riskEx;        
        
      } catch (RiskException e) { // re-throw so it doesn't nest within next catch block
        // Without this catch, the RiskException thrown above would be caught by the general catch
        // below and replaced by a less specific one.
        throw e;
      } catch (Exception e) { // construct an appropriate exception to throw
        // If we are unable to get the messages from the response body, set a default error condition
        RiskException riskException = 
            new RiskException(response.getStatusCode(), RiskErrorType.INTERNAL_ERROR, message, remediation);
        riskException.setInternalCause(e);
        throw riskException;
      }
    }
  }
}

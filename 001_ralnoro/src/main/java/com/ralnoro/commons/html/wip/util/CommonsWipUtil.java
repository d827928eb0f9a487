package com.ralnoro.commons.html.wip.util;

import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * A general catch-all class for WIP-only common functions
 * 
 */
public class CommonsWipUtil {
  private static Logger logger = Logger.getLogger(CommonsWipUtil.class);

  /**
   * Access the system-level known hosts by URL for the web application
   * deployment.
   * 
   * The WIP utility queries the configuration service registrations
   * to identify the known hosts.
   * 
   * @return Returns a set of known hosts by URL in the following format:
   *         "scheme(case insensitive standard)://host-name(case insensitive standard):port/" OR
   *         "scheme(case insensitive standard)://host-name(case insensitive standard)/" if the system
   *         port is the default port for the scheme
   *         NOTE: 80 is the default port for http and 443 is the default for https
   */
  public static @Nullable
  Set<String> getSystemKnownHosts() {
    try {
      // The first access here triggers the holder's static initializer. A failure in its query is
      // logged there and leaves the hosts null.
      return KnownHostsUtil.systemKnownAppUrls;
    } catch (Exception re) {
      logger.error(re);
      return null;
    }
  }

  /**
   * Holder class. The static block runs once, on first access, so registrations are read one time
   * and never refreshed. If the first query throws, the failure is logged and the fields stay null.
   */
  private static class KnownHostsUtil {
    private static @Nullable
    Set<String> systemKnownAppUrls;
	private static @Nullable
    Map<String,String> external2InternalUrlMap;    

    static {
      try {
      // Get system-level known apps (applications known to the system for cross-domain support)
      ConfigurationServiceInterface configService = WIPBeans.instance().getConfigService();

      if (null != configService) {
        systemKnownAppUrls = getSystemKnownHosts(configService);
		// The external-to-internal map is built only when the system property
		// sas.retry.internal.url is "true". Otherwise it stays null.
		if( Boolean.getBoolean("sas.retry.internal.url") )
			external2InternalUrlMap = getExternalToInternalUrlMap(configService);
      }
      } catch (Exception re) {
        logger.error(re);
      }
    }

    static Set<String> getSystemKnownHosts(ConfigurationServiceInterface configService) {
      List<ApplicationRegistration> registrations = configService.getRegistrations();
      // About two entries per registration: external and internal, each possibly doubled by the
      // default-port form.
      Set<String> knownHosts = new HashSet<String>(registrations.size() * 2);

      for (ApplicationRegistration registration : registrations) {
        knownHosts.addAll(getAppKnownHosts(registration));
      }

      return knownHosts;
    }

    static Set<String> getAppKnownHosts(ApplicationRegistration registration) {
      Set<String> knownHosts = new HashSet<String>(2);

      // Add the external URLs
      knownHosts.addAll(getKnownHosts(registration.getExternalProtocol(), 
          registration.getExternalHost(), registration.getExternalPort()));

      // Add the internal URLs
      knownHosts.addAll(getKnownHosts(registration.getProtocol(), registration.getHost(),
          registration.getPort()));

      return knownHosts;
    }

    static Set<String> getKnownHosts(String protocol, String host, int port) {
      Set<String> referers = new HashSet<String>(2);
      StringBuilder sb = new StringBuilder(protocol.toLowerCase(Locale.ENGLISH));
      sb.append("://");
      sb.append(host.toLowerCase(Locale.ENGLISH));
      String excludingPort = sb.toString();
      referers.add(excludingPort + ":" + port + "/");

      // The protocol is compared as given, not lower-cased, so "HTTP" on port 80 gets no portless
      // form.
      if ((80 == port && "http".equals(protocol)) || (443 == port && protocol.equals("https"))) {
        referers.add(excludingPort + "/");
      }

      return referers;
    }
    
	static Map<String,String> getExternalToInternalUrlMap( 
								ConfigurationServiceInterface configService ){
		List<ApplicationRegistration> registrations = configService.getRegistrations();
		// Hashtable rejects null values, so a registration with a null internal URL would throw.
		// That exception is caught below and only that registration is skipped.
		Map<String,String> ext2IntUrls = new Hashtable<String,String>( registrations.size() * 2 );
		for( ApplicationRegistration registration : registrations ){
			try
			{
				Map<String,String> curRegMap = mapExternal2InternalUrl( registration );
				if( null != curRegMap )
				{
					ext2IntUrls.putAll( curRegMap );
				}
			}
			catch( Exception e )
			{
				// Registrations that cannot be mapped, such as those missing external parts or
				// with an empty context, are dropped quietly, with a log only at debug level.
				if( logger.isDebugEnabled() )
				{
					logger.debug( "Couldn't map external url to internal url", e );
				}
			}
		}		
		
		return ext2IntUrls;
	}
	
	static @Nullable Map<String,String> mapExternal2InternalUrl( ApplicationRegistration registration ){
		// If they do not supply an external URL, we cannot map to an internal
		if( null == registration.getExternalUrl() || null == registration.getUrl() )
			return null;
			
		Map<String,String> map = new Hashtable<String,String>( 2 );	// Need a max size of 2
		String extProtocol = registration.getExternalProtocol().toLowerCase( Locale.ENGLISH );
		String extHost = registration.getExternalHost().toLowerCase( Locale.ENGLISH );
		int extPort = registration.getExternalPort();
		StringBuilder extUrl = new StringBuilder( extProtocol );
		extUrl.append( "://" );
		extUrl.append( extHost );
		String extUrlExcludingPort = extUrl.toString();
		String extCntxt = registration.getExternalContext();
		
		map.put(
			extUrlExcludingPort + ":" + extPort + 
				('/' != extCntxt.charAt(0) ? "/" + extCntxt : extCntxt ),
			registration.getUrl() );
		
		// Unlike getKnownHosts, the protocol here is lower-cased first, so case does not matter.
		if( (80 == extPort && "http".equals(extProtocol)) || 
				(443 == extPort && extProtocol.equals("https")) )
		{
			map.put(
				extUrlExcludingPort + ('/' != extCntxt.charAt(0) ? "/" + extCntxt : extCntxt), 
				registration.getUrl() );
		}
		
		return map;
	}
  }

  /**
   * Takes a comma delimited list and creates a Set
   */
  public static @Nullable
  HashSet<String> commaDelimitedListToSet(String input) {
    // Returns null, not an empty set, when the input is empty or only a single comma.
    if (StringUtils.isEmpty(input)) {
      return null;
    }

    // Remove leading comma
    if (input.charAt(0) == ',') {
      input = input.substring(1);
    }

    // Remove trailing comma
    if (input.length() > 0 && input.charAt(input.length() - 1) == ',') {
      input = input.substring(0, input.length() - 1);
    }

    // Check for null or empty string again after comma trimming
    if (StringUtils.isEmpty(input)) {
      return null;
    }

    String[] values = org.springframework.util.StringUtils.commaDelimitedListToStringArray(input);

    if (null == values) {
      return null;
    }

    HashSet<String> resultSet = new HashSet<String>(values.length);

    for (String val : values) {
      resultSet.add(val);
    }

    return resultSet;
  }

  /**
   * Lazy-init the HttpComponentsClientHttpRequestFactory only if needed
   */
  private static class HttpComponentsClientHttpRequestFactoryHolder {
    /**
     * Built once, on first call to the getter.
     */
    static HttpComponentsClientHttpRequestFactory factory;

    static {
      // Get the application's HTTPClient
      factory = WIPBeans.instance().getBean(HttpComponentsClientHttpRequestFactory.class);

      if (factory == null) {
        // Fall back when the application defines no factory bean
        factory = new AuthenticableClientHttpRequestFactory();
      }
    }
  }

  /**
   * Gets the application HTTP client.
   */
  public static HttpComponentsClientHttpRequestFactory getHttpComponentsClientHttpRequestFactory() {
    return HttpComponentsClientHttpRequestFactoryHolder.factory;
  }

  /**
   * Gets a set of all known hosts by URL (for cross-domain proxying of requests) that are configured 
   * for CDPS cookie authentication in the application settings.
   * 
   * NOTE: This method may return null if no known hosts are configured.
   * 
   * @return A set of known hosts, lower-cased, or null
   */
  public static @Nullable
  Set<String> getKnownHostsConfiguredForCrossDomainProxy() {
    Set<String> knownHosts = null;

    ConfigurationServiceInterface configService = WIPBeans.instance().getConfigService();
    ServletContext sc = WIPBeans.instance().getServletContext();

    if (null != configService && null != sc) {
      // Get the application definition
      String applicationName = sc.getInitParameter("application-name");
      Application app = configService.getApplication(applicationName);

      if (null != app) {
        Properties appSettings = app.getSettings();

        if (null != appSettings) {
          String val = appSettings.getProperty("sas.web.cdps.knownHosts");

          if (null != val) {
            // Lower-cased so the set can be matched against lower-cased host URLs.
            knownHosts = CommonsWipUtil.commaDelimitedListToSet(val.toLowerCase());
          }
        }
      }
    }

    return knownHosts;
  }
  /**
   *	Retrieve the mapping of currently-registered externalURLs and 
   *	internalURLs from the Config Service
   */
  public static @Nullable Map<String,String> getSystemExternalToInternalUrlMap(){
	return KnownHostsUtil.external2InternalUrlMap;
  }
  
}

/*
 * Supplies the HTML commons layer with environment data drawn from the Spring application context:
 * the signed-in user, CAS proxy tickets, capabilities, product settings and service URLs. Every
 * platform service is fetched through the WIPBeans singleton, and a service that is not there
 * counts as "no value", so most getters return null, an empty string or zero instead of failing.
 * Values that stay fixed while the server runs are read once, in the static blocks of three nested
 * holder classes. The JVM runs each block on the first read of one of that class's fields.
 * Per-user data comes from the thread's Spring SecurityContext or the HTTP session on each call.
 */
package com.ralnoro.commons.html.wip.util;

import com.ralnoro.commons.html.util.CommonsUtil;
import com.ralnoro.commons.html.util.CommonsUtilHelper;
import com.ralnoro.framework.commons.util.BuildInfo;
import com.ralnoro.framework.commons.util.LocaleUtil;
import com.ralnoro.services.security.ApplicationAuthorization;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.cluster.client.SessionUtilityServiceInterface;
import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ApplicationConfiguration;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.prefs.client.SASPreferences;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;
import com.ralnoro.svcs.webapp.util.ServletUtil;

import java.io.StringWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;
import org.springframework.security.cas.authentication.CasAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * This is the WIP environment implementation of CommonsUtilHelper.
 */
public class WIPAwareUtilHelper extends CommonsUtilHelper {

	private static Logger logger = Logger.getLogger(WIPAwareUtilHelper.class);

	@Override
	public String getThemeUrlPart() {
		return "";
	}

	@Override
	public String getThemeRootContent() {
		return null;	
	}
	
	/**
	 * Returns a CAS proxy ticket for serviceUrl, issued through the principal of the current
	 * thread's CAS authentication. The result is null when the URL is null, when the thread is not
	 * authenticated through CAS, or when the token has no assertion.
	 */
	@Override
	public String generateServiceTicket(String serviceUrl) {
	    if (serviceUrl == null) {
	        return null;
	    }
	    CasAuthenticationToken token = getCASAuthToken();
        if(token != null) {
            Assertion assertion = token.getAssertion(); 
            if(assertion != null) {
                AttributePrincipal principal = assertion.getPrincipal();
                return principal.getProxyTicketFor(serviceUrl);
            }
        }
		return null;
	}

	/**
	 * Reads the Authentication bound to the current thread by Spring Security. It returns it only
	 * when it is a CasAuthenticationToken or a subclass of one; any other login type, or no login
	 * at all, gives null.
	 */
	public CasAuthenticationToken getCASAuthToken() {
        CasAuthenticationToken casToken = null;
        SecurityContext sc = SecurityContextHolder.getContext(); 
        if(sc != null) {
            Authentication auth = sc.getAuthentication();
            if(auth != null && CasAuthenticationToken.class.isAssignableFrom(auth.getClass())) {
                casToken = (CasAuthenticationToken)auth;
            }	
        }
        return casToken;
	}

	
	/**
	 * Builds one flat JSON object describing the current user. It holds "name", then "userid" and
	 * "authorities" for CAS logins, then every top-level property of the identity service's User.
	 * The result is null when there is no principal or when the JSON writer itself fails.
	 */
	@Override
	public String getUserDetailsAsJSON(HttpServletRequest req) {
		
		String jsonizedUser = null;
		
		// Check with the Spring Auth Information to see who is the Logged in user
		// fallback to request principal    
        Principal userPrincipal = null; 
        // The CAS token takes priority; the request principal is used only when there is no CAS
        // login, and only if req is not null.
        CasAuthenticationToken casAuthToken = getCASAuthToken();
        if(casAuthToken != null) {
            userPrincipal = casAuthToken;
        } else if (req != null) {
            userPrincipal = req.getUserPrincipal();
        }

        // If an authenticated context exists then build the JSON description of the user
        if(userPrincipal != null) {
            try {
                StringWriter jsonizedObj = new StringWriter();
                // object() opens the top-level JSON object, so the writer must be closed with
                // endObject before the buffer holds valid JSON.
                JSONWriter jsonw = new JSONWriter(jsonizedObj).object();
				jsonw.key("name").value(userPrincipal.getName());
				// Utilize the getUsername value from security.userdetails if possible
                String userid = userPrincipal.getName();   
                if (CasAuthenticationToken.class.isAssignableFrom(userPrincipal.getClass())) {
                    UserDetails userdetail = ((CasAuthenticationToken) userPrincipal).getUserDetails();
                    // For CAS logins the UserDetails username replaces the principal name as the
                    // key for the identity lookup below.
                    userid = userdetail.getUsername();
					jsonw.key("userid").value(userdetail.getUsername());
    					
                	JSONArray allAuths = new JSONArray();
					for(GrantedAuthority ga : userdetail.getAuthorities()) {
                	    try {
                	        // Each authority is serialised with Jackson and parsed back into a
                	        // JSONObject. An authority that fails to convert is logged and left
                	        // out, so the array can be shorter than the authority list.
                	        allAuths.put( new JSONObject(new ObjectMapper().writeValueAsString(ga)) );
                	    } catch (Exception e) {
                	        logger.error("Error writing JSONizing User: " +e);
                	    }
                	}
                	jsonw.key("authorities").value(allAuths);
                }

				// When the identity service is absent the object keeps only name, userid and
				// authorities.
				IdentityInformationService iis = WIPBeans.instance().getIdentityInformationService();
				if (iis != null) {
					User user = iis.getUser(userid);		
					try {
						// The User bean goes through Jackson and org.json. Any failure here is
						// logged and leaves out all identity properties, but the outer object is
						// still closed and returned.
						JSONObject jsonUser = new JSONObject(new ObjectMapper().writeValueAsString(user));
    					// Setting separate attributes for easier parsing [and defaulting] of attributes
    					for (Iterator i = jsonUser.keys(); i.hasNext();) {
    						String key = (String) i.next();
    						// Each property becomes a top-level key next to "name", so callers
    						// read it directly instead of through a nested object.
    						jsonw.key(key).value(jsonUser.get(key));
    					}
					} catch (Exception e) {
						logger.error("Error writing JSONizing User: " +e);
					}
				}
				jsonw.endObject();	
															
                jsonizedUser = jsonizedObj.toString();
            } catch (JSONException e1) {
                logger.error("UserDetails JSON: " + e1);
            }
        } 
	
		
		return jsonizedUser;
	}

	/**
	 * A simple internal class that is initialized only when necessary and caches the
	 * WIP registry REST location.
	 */
	private static class WIPRegistryInfo {
		/**
		 * Stays null when the registry or the "ServiceRegistry REST" entry cannot be found.
		 * Because the static block runs only once, that null is kept until the class is unloaded.
		 */
		private static String wipRestUrl; 
		static {
			wipRestUrl = null;
			// Retrieve the WIP Access Registry REST location
			ServiceRegistryInterface serviceReg = WIPBeans.instance().getServiceRegistry();
			if (serviceReg == null) {
				logger.debug("Registry service is null. Couldn't retrieve the service registry.");
			} else {
				
				final String REGISTERED_NAME = "ServiceRegistry REST";
		        ServiceParameters parms = new ServiceParameters(REGISTERED_NAME, ServiceType.REST);
				// The lookup asks for the registered name together with the REST service type.
				RegisteredService rs = serviceReg.getService(parms);
				if (rs == null) {
					logger.debug("Registry service " +REGISTERED_NAME +" is null. Couldn't retrieve the REST registry URL");
				} else {
					wipRestUrl = rs.getUrl();
				}				
			}
		}
	}
	
	/**
	 * Reading this field triggers WIPRegistryInfo's one-time registry lookup on the first call.
	 */
	@Override
	public String getWIPClientAccessRegistryURL() {
		return WIPRegistryInfo.wipRestUrl;
	}
	
	/**
	 * A simple internal class that is initialized only when necessary and caches product
	 * and WIP environment information.
	 */
	private static class ProductInfo {
		/**
		 * Each field below keeps its default (null, 0 or false-like) when the servlet context, the
		 * "application-name" init parameter, the configuration service, the application or its
		 * configuration is missing.
		 */
		@Nullable
		static String productName = null;
		@Nullable
		static String productId = null;
		/**
		 * Session timeout warning lead time in seconds. 0 means no warning, which happens when
		 * Policy.DisplaySessionTimeoutWarning is "false" in any letter case.
		 */
		static int timeoutWarningDuration = 0;
		@Nullable
		static String[] rtlSupportedLocales = null;
		@Nullable
        static String url = null;
        static long buildTimeStamp = 0;
        /**
         * Formed as "shcb" followed by the build time in milliseconds. It is never null once the
         * class is initialised.
         */
        static String cacheBusterStamp = null;

		static {
			ServletContext sc = WIPBeans.instance().getServletContext();
			if (sc != null) {
				String applicationName = sc.getInitParameter("application-name");

				// Retrieve the application from the configuration service and parse
				// its settings
				ConfigurationServiceInterface configService = WIPBeans.instance().getConfigService();
				if (applicationName != null && configService != null) {
					Application app = configService.getApplication(applicationName);
                    				if (app != null) {
						ApplicationConfiguration appConfig = app.getConfiguration();
						if (appConfig != null) {
							productName = appConfig.getProductName();
							productId = appConfig.getProductId();
							
							/*
							 * Get the session timeout warning settings from the Configuration Service application settings
							 */
							Properties appSettings = app.getSettings();
							String displayTimeoutWarning = appSettings.getProperty("Policy.DisplaySessionTimeoutWarning");							
							// Only an explicit "false" turns the warning off; a missing or any
							// other value leaves it on.
							if (!StringUtils.equalsIgnoreCase(displayTimeoutWarning, "false")){
								String timeoutWarDurationVal = appSettings.getProperty("App.SessionTimeoutWarningInterval");
				                if (!StringUtils.isEmpty(timeoutWarDurationVal)) {
									// Minutes from the setting become seconds: "5" gives 300, the
									// same as the default below. Surrounding whitespace is ignored;
									// a non-numeric value falls back to that default.
									try {
										timeoutWarningDuration = Integer.parseInt(timeoutWarDurationVal.trim()) * 60;
									} catch (NumberFormatException nfe) {
										logger.error("Invalid App.SessionTimeoutWarningInterval: " + timeoutWarDurationVal, nfe);
										timeoutWarningDuration = 300;
									}
								} else {
									// Default to Session timeout warning enabled with a 5 minutes pre-timeout 
				                    timeoutWarningDuration = 300;
				                }
							}
							
							/*
							 * Get the right to left languages from the Configuration Service application settings
							 */
                            String rtlLocalSetting = appSettings.getProperty("RTL.SupportedLocales");
	                        if(StringUtils.isNotEmpty(rtlLocalSetting)){
	                            // Only the whole setting is trimmed before splitting on commas, so
	                            // "ar,he" gives the two entries "ar" and "he".
	                            rtlSupportedLocales = rtlLocalSetting.trim().split(",");
	                        }

						}
						/*
						 *Obtain Product External Url 
						 */
						ApplicationRegistration appRegistration = configService.getRegistration(applicationName);
						// The registration is looked up even when the application has no
						// configuration. The external URL is preferred and the plain URL is used
						// only when the external one is null.
						if (appRegistration != null) {
							url = appRegistration.getExternalUrl();
							if (null == url){
							    url = appRegistration.getUrl();
							}
						}
					}
				}
			}
			// The build time is read whether or not the configuration lookups succeeded.
			try {
			    BuildInfo buildinfo = new BuildInfo();
			    Date date = buildinfo.getBuildTimeStamp();
                if (null != date){
			        buildTimeStamp = date.getTime();
			    }
			} catch (Exception ise){
			    if (!CommonsUtil.isDevModeON()){
			        logger.error("Could not obtain build time stamp for this product", ise); 
			    }
			    // Without build information the current time is used, so the cache-buster changes
			    // on each restart. A null date leaves 0, which gives "shcb0".
			    buildTimeStamp = System.currentTimeMillis(); 
			}
		    cacheBusterStamp = "shcb" + String.valueOf(buildTimeStamp);

		}
	}

	@Override
	public String getProductName() {
		return ProductInfo.productName;
	}
	
	@Override
	public String getProductId() {
		return ProductInfo.productId;
	}
	
	@Override
	public int getSessionTimeoutWarningDuration() {
		return ProductInfo.timeoutWarningDuration;
	}

	@Override
	public String getPreferredTheme() {
		String defaultTheme = null;
		SASPreferences prefService = WIPBeans.instance().getSASPreferences();
		if (prefService == null) {
			return null;
		}
		// The preference is looked up under "OpenUI.Theme.Default", with null as the default
		// value.
		defaultTheme = (String) prefService.getPreference("OpenUI.Theme.Default", null);
		return defaultTheme;
	}

	/**
	 * Check to see if a given locale is enabled for RTL 
	 * 
	 * @param locale 	The requested locale
	 * @return 			<code>true</code> if the given locale is is enabled for RTL
	 * 					<code>false</code> if the given locale is is not enabled for RTL
	 */
	@Override
	public boolean isRTLEnabled(Locale locale) {
	   // Only the language parts are compared, so an entry "ar_EG" enables RTL for every Arabic
	   // locale. Once any RTL locale is configured, locale must not be null.
	   if (ProductInfo.rtlSupportedLocales != null && ProductInfo.rtlSupportedLocales.length > 0){
	         for (String supportedLocale : ProductInfo.rtlSupportedLocales){
	             Locale tempLocale = LocaleUtil.getLocaleFromString(supportedLocale);
	             if (StringUtils.equalsIgnoreCase(tempLocale.getLanguage(), locale.getLanguage())) {
	                 return true;
	             }
	         }
	   }
	   return false;
	}

    /**
     * Returns the smaller of the session's max inactive interval and the cluster service's
     * sessionCheck value; for example, 1800 and 900 give 900. req.getSession() creates a session
     * if none exists.
     */
    @Override
    public int getSessionMaxInactiveInterval(HttpServletRequest req) {
        HttpSession session = req.getSession();
        int interval = 0;
        if (session != null) { // better not be null
            interval = session.getMaxInactiveInterval();
        } 
        // consult the cluster session utility service; the smaller interval wins
        SessionUtilityServiceInterface sus = WIPBeans.instance().getSessionUtilityService();
        if (sus != null) {
            interval = Math.min(interval, sus.sessionCheck());
        } 
        return interval;
    }
    
    /**
     * External URL of the application registration, or its plain URL as a fallback; null when
     * neither was found.
     */
    @Override
    @Nullable
    public String getProductUrl() {
        return ProductInfo.url;
    }
	
	/**
	 * Holds the webdoc url as a static data member. This way the "lookup" is cached for as long
	 * as the application server is running. If the webdoc server is unavailable/not registered/some
	 * other error, then a null value will cache but an error message will only be logged once.
	 */
	private static class WebDocInfo {
	    /**
	     * Null unless the configuration service reports "Help Viewer for Midtier App" as
	     * registered and the URL generator can resolve its root external URL.
	     */
	    static String webdocURL = null;
	    static {
	        ConfigurationServiceInterface configurationService = WIPBeans.instance().getConfigService();
	        UrlGeneratorInterface urlGeneratorService = WIPBeans.instance().getUrlGenerator();
	        try {
	            if(configurationService != null && urlGeneratorService != null) {
	                if (configurationService.isRegistered("Help Viewer for Midtier App")) { 
	                    webdocURL = urlGeneratorService.getRootExternalUrl("Help Viewer for Midtier App"); 
	        			logger.debug("webdocBaseURL=" + webdocURL);
					}
				}
			} catch (Exception e) {
				// An exception here is logged once, during class initialisation, and leaves
				// webdocURL null.
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	@Override
	public String getWebDocURL() {
		return WebDocInfo.webdocURL;
	}

	@Override
	public String getApplicationThemeRestServiceUrl() {
		String applicationThemeRestServiceUrl = null;
		// Get the service registry
		ServiceRegistryInterface serviceReg = WIPBeans.instance().getServiceRegistry();
		if (serviceReg == null) {
			logger.debug("Registry service is null. Couldn't retrieve the service registry.");
		} else {
			final String REGISTERED_NAME = "HTML Theme Service REST";
			ServiceParameters parameters = new ServiceParameters(REGISTERED_NAME, ServiceType.REST);
			RegisteredService rs = serviceReg.getService(parameters);
			if (rs == null) {
				logger.debug(String.format("Registered service %s is null. Couldn't retrieve the service URL", REGISTERED_NAME));
			} else {
				applicationThemeRestServiceUrl = rs.getUrl();
				// Map a trailing "/rest/" root onto the "/sasui" root
				if (applicationThemeRestServiceUrl.endsWith("/rest/")) {
					applicationThemeRestServiceUrl = applicationThemeRestServiceUrl.replace("/rest/", "/sasui");
				}
				applicationThemeRestServiceUrl = applicationThemeRestServiceUrl + "/themes/themes";
			}
		}
		return applicationThemeRestServiceUrl;
	}

	/**
	 * Builds a CapabilitiesUtil for the session's user context. The component list has the
	 * application's "application-name" first, then the extra components, and inherited
	 * capabilities are included. It returns null when there is no user context. req.getSession()
	 * creates a session if none exists.
	 */
	private CapabilitiesUtil getCapabilitiesUtil(HttpServletRequest req, List<String> additionalSoftwareComponents) {
		CapabilitiesUtil capabilitiesUtil = null;
        HttpSession session = req.getSession();
        final SecurityContext sc = SecurityContextHolder.getContext(); 
        if(sc != null) {
            // The user context is looked up under "sasUserContext_s" first, then under
            // "sasRemote.UserContext_s".
            UserContextInterface userContext = (UserContextInterface)session.getAttribute("sasUserContext_s");

			// Fall back to the remote user context attribute
			if (userContext == null) {
				userContext = (UserContextInterface) session.getAttribute("sasRemote.UserContext_s");
			}

            if (userContext != null) {
				ArrayList<String> capabilitiesSoftwareComponentsList = new ArrayList<String>();
				String mainSoftwareComponent = session.getServletContext().getInitParameter("application-name");
				if (mainSoftwareComponent != null) {
					capabilitiesSoftwareComponentsList.add(mainSoftwareComponent);
				}
				if (additionalSoftwareComponents != null) {
					capabilitiesSoftwareComponentsList.addAll(additionalSoftwareComponents);
				}
				final boolean inheritCapabilities = true;
                capabilitiesUtil = new CapabilitiesUtil(userContext,capabilitiesSoftwareComponentsList.toArray(new String[capabilitiesSoftwareComponentsList.size()]),inheritCapabilities);
            } else {
            	logger.info("Unable to determine user capabilities.");
            }
        }
		return capabilitiesUtil;
	}

	@Override
	public String getCapabilitiesAsJSON(HttpServletRequest req, List<String> additionalSoftwareComponents) {
		// Gives an empty string, not null, when there is no user context or the lookup fails.
		String capabilitiesJSON = "";
		CapabilitiesUtil capabilitiesUtil = getCapabilitiesUtil(req,additionalSoftwareComponents);
		if (capabilitiesUtil != null) {
			try {
				capabilitiesJSON =  capabilitiesUtil.getCapabilitiesAsJSON();
			} catch (Exception e) {
				logger.error("Error looking up user capabilities.",e);
			}
		}				
    	return capabilitiesJSON;
	}
	
	/**
	 * Convenience form with no extra software components; only the main application component is
	 * searched.
	 */
	@Override
	public String getCapabilityName(HttpServletRequest req, String capability) {
		return getCapabilityName(req, capability, new ArrayList<String>());
	}

	/**
	 * Returns the name of the matching capability authorization. It returns null when there is no
	 * user context or when the lookup throws.
	 */
	@Override
	public String getCapabilityName(HttpServletRequest req, String capability, List<String> additionalSoftwareComponents) {
		ApplicationAuthorization capabilityAuthorization = null;
		String capabilityName = null;
		CapabilitiesUtil capabilitiesUtil = getCapabilitiesUtil(req,additionalSoftwareComponents);
		if (capabilitiesUtil != null) {
			try {
				capabilityAuthorization = capabilitiesUtil.getCapability(capability);
				capabilityName = capabilityAuthorization.getName();
			} catch (Exception e) {
				logger.error("Error determining capability authorization for " +capability,e);
			}
		}

		return capabilityName;
	}

	/**
	 * Convenience form with no extra software components.
	 */
	@Override
	public boolean hasCapability(HttpServletRequest req, String capabilityName) {
		return hasCapability(req, capabilityName, new ArrayList<String>());
	}

	/**
	 * False when there is no user context or the check throws; errors are logged, not rethrown.
	 */
	@Override
	public boolean hasCapability(HttpServletRequest req, String capabilityName, List<String> additionalSoftwareComponents) {
		boolean capabilityAuthorization = false;
		CapabilitiesUtil capabilitiesUtil = getCapabilitiesUtil(req,additionalSoftwareComponents);
		if (capabilitiesUtil != null) {
			try {
				capabilityAuthorization = capabilitiesUtil.hasCapability(capabilityName);
			} catch (Exception e) {
				logger.error("Error determining capability authorization for " +capabilityName,e);
			}
		}
		return capabilityAuthorization;
	}
	
	@Override
	@Nullable
    public String getTimeoutUrl(HttpServletRequest req) {
		String url = ServletUtil.getTimeoutUrl(req);
		return url;
	}

    @Override
    public boolean isDevModeON() {
        // Boolean.getBoolean is true only when the JVM system property "sas.development.mode"
        // equals "true", ignoring case.
        boolean devMode = Boolean.getBoolean("sas.development.mode");
        return devMode;
    }
    
    public long getBuildTimeStamp() {
        long buildts = 0;
        return buildts;
    }
    
    @Override
    public String getCacheBusterStamp() {
        return ProductInfo.cacheBusterStamp;
    }
    
    @Override    
    public String getHtmlCommonsExternalContextPath(HttpServletRequest req, String configuredPath) {
        String extCommonPath = super.getHtmlCommonsExternalPath(req, configuredPath);
        if (extCommonPath != null) {
            String res = extCommonPath + "/";
            try {
                // skip past the server:port/
                int indexOfDslash = res.indexOf("//");
                if (indexOfDslash > 0) {
                    res = res.substring(0, res.indexOf("/", res.indexOf("/", indexOfDslash + 2) + 1));
                } else {
                    // With no scheme the path is taken to start with "/", so the cut ends at the
                    // next slash.
                    res = res.substring(0, res.indexOf("/", 1));
                }
            } catch (RuntimeException re) {
                // path has no context segment
                res = null;
            }
            if (StringUtils.isNotEmpty(res)) {
                return res;
            } else {
                // do not make matters worse, return should be valid
                return extCommonPath;
            }
        } else {
            return null;
        }
    }
    
}

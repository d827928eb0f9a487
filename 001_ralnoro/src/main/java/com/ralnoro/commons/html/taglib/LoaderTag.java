package com.ralnoro.commons.html.taglib;

import com.ralnoro.commons.html.util.CommonsUtil;
import com.ralnoro.commons.html.util.CustomThemeServiceUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.apache.velocity.tools.view.WebappResourceLoader;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * <p>
 * Base JSP tag class which fills a Velocity context with the page's Html
 * Commons settings and merges it into a template at the end of the tag.<br>
 * The class also adds/sets 'HTML Commons-related properties' to the
 * configuration used to set global properties for this page.<br>
 * This class allows users to alter the values put onto Velocity's context, and
 * the configuration, by extending it and being able to override the default
 * values set by {@link LoaderTag}.
 * </p>
 */
public class LoaderTag extends BodyTagSupport implements TryCatchFinally {

	private static final long serialVersionUID = 1L;

	/**
	 * The logger instance for writing logging messages
	 */
	private static Logger logger = Logger.getLogger(LoaderTag.class);

	/**
	 * Default config name constant
	 */
	private static final String DEFAULT_CONFIGNLS_FILE = "confignls.js";

	/**
	 * Default JS path constant
	 */
	private static final String VAL_JS_BASE_PATH = "resources";

	/**
	 * Default config filepath constant
	 */
	private static final String VAL_CONFIG_FILE = null;

	/**
	 * Openui5 core javascript filename constant
	 */
	private static final String VAL_OPENUI_CORE_JS = "sap-ui-core.js";

	/**
	 * WIP-based solutions.
	 */
	private static final String VAL_WIP_PLATFORM = "WIP";

	/**
	 * Petrichor-based solutions.
	 */
	private static final String VAL_PETRICHOR_PLATFORM = "PETRICHOR";

	/**
	 * Velocity variable telling where to find the JS files
	 */
	private static final String VAR_JS_BASE_PATH = "js-base-path";

	/**
	 * Velocity variable telling where to find the configuration file
	 */
	private static final String VAR_CONFIG_FILE = "config-file";

	/**
	 * Velocity variable telling where to find the localized configuration file
	 */
	private static final String VAR_CONFIGNLS_FILE = "confignls-file";

	/**
	 * Application context path at run-time
	 */
	private static final String VAR_APP_CONTEXT_PATH = "sas.contextPath";

	/**
	 * Configuration parameters Velocity variable name. This holds/defines the
	 * page's configuration.
	 */
	private static final String VAR_CONFIG_PARAMETERS = "config-parameters";

	/**
	 * Velocity variable holding the name of the current application in plain
	 * text
	 */
	private static final String VAR_APPLICATION_NAME = "sas-appName";

	/**
	 * Configuration variable holding the application's ID.
	 */
	protected static final String VAR_APPLICATION_ID = "sas.appId";

    /**
     * Configuration key for the page language, for example "en-us" (see populateVelocityContext).
     */
    private static final String VAR_LOCALE = "language";
    
	/**
	 * Velocity variable holding the name of the WIP REST Registry.
	 */
	private static final String VAR_WIP_REST_REGISRTY = "sas.wipRegistryUrl";


	/**
	 * Velocity variable holding the service platform.
	 */
	private static final String VAR_SERVICE_PLATFORM = "sas.servicePlatform";

	/**
	 * The name of the velocity variable which tells that an externalized
	 * version of commons is used
	 */
	private static final String VAR_COMMONS_EXTERNALISED = "commons-externalized";

	/**
	 * Velocity variable pointing to the base URI of the local registry
	 *
	 */
	private static final String VAR_COMMONS_REST_REGISRTY = "sas.commonsRegistryUrl";

	/**
	 * Velocity/configuration variable holding the cross domain proxy URI for
	 * this application
	 */
	private static final String VAR_CROSS_DOMAIN_PROXY = "sas.crossDomainProxy";

	/**
	 * Velocity variable holding the REST end-point of the active deployment's
	 * webdoc
	 */
	private static final String VAR_WEBDOC_URL = "sas.webdocUrl";

	/**
	 * Velocity variable holding the name of the current software component
	 */
	private static final String VAR_SOFT_COMP_NAME = "sas.softwareComponentName";

	/**
	 * Velocity/configuration variable holding the location from which the
	 * theme resources are loaded.
	 */
	private static final String VAR_SAS_DOT_THEME_URL = "sas.themeUrl";

	/**
	 * The Velocity variable holding the openui5 core script file name. By
	 * default this variable's value will be set to "sap-ui-core.js".
	 * 
	 */
	private static final String VAR_OPENUI_CORE_JS = "openui-core";

	/**
	 * Boolean configuration key telling whether the request locale is right-to-left.
	 */
	private static final String VAR_RTL = "rtl";

	/**
	 * Boolean configuration key telling whether the page can be hosted through Application
	 * Switcher.
	 */
	private static final String VAR_APPLICATION_SWITCHER_ENABLED = "sas.applicationSwitcherEnabled";

	/**
	 * The name of the local configuration variable for the location from which
	 * required javascript files would be fetched. In normal scenarios, it is
	 * expected to match the 'local-js-base-path' value. When Commons
	 * externalization is enabled, js-base-path reflects the location of
	 * externalized commons, while this variable denotes the local base path.
	 */
	private static final String VAR_SAS_LOCAL_BASEPATH = "sas.localJSBasePath";

	/**
	 * name of the configuration variable for the js-base-path in case commons
	 * are externalized
	 */
	private static final String VAR_SAS_COMMONS_URL = "sas.commonsUrl";

	/**
	 * The name of the velocity variable for the local resources base dir to be
	 * used if js-base-path is different from it (e.g. points to externalized
	 * commons).
	 */
	private static final String VAR_LOCAL_JS_BASE_PATH = "local-js-base-path";

	/**
	 * The name of the velocity variable for context path of externalized
	 * commons
	 */
	private static final String VAR_SAS_COMMONS_CONTEXT_URL = "sas.commonsContextUrl";

	/**
	 * The name of the velocity variable used to set the cache buster of
	 * externalized commons
	 */
	private static final String VAR_SAS_COMMONS_CACHEBUSTER = "sas.commonsCachebuster";

	/**
	 * The name of the velocity variable used to set the version of externalized
	 * commons
	 */
	private static final String VAR_SAS_COMMONS_VERSION = "sas.commonsVersion";

	
	/**
	 * The configuration variable listing the supported theme
	 * identifiers
	 */
	private static final String VAR_SAS_SUPPORTED_THEME_IDS = "sas.supportedThemeIds";
	
	/**
	 * Local handle to the webresources JS base path
	 */
	private String jsBasePath;

	/**
	 * When null at end tag, the product name from CommonsUtil is used instead.
	 */
	private String applicationName;

	/**
	 * Returns the JavaScript base path
	 *
	 * @return The JS base path
	 */
	public String getJSBasePath() {
		return jsBasePath;
	}

	/**
	 * Sets the application name which is set on page
	 *
	 * @param name
	 */
	public void setApplicationName(String name) {
		applicationName = name;
	}

	private boolean htmlCommonsExternalized = false;

	/**
	 * @return true if Html Commons externalization is in effect for the
	 *         current request, as decided by {@link CommonsUtil}.
	 */
	public boolean isHtmlCommonsExeternalized() {
		// The tag attribute is only one input; CommonsUtil also looks at the request, so the
		// result can differ per request.
		return CommonsUtil.isHtmlCommonsExternalized((HttpServletRequest) pageContext.getRequest(),
			htmlCommonsExternalized);
	}

	/**
	 * Sets the on/off switch for Html Commons externalization. The request is
	 * also taken into account when checking if Html Commons externalization
	 * should be allowed.
	 */
	public void setHtmlCommonsExternalized(boolean htmlCommonsExternalized) {
		this.htmlCommonsExternalized = htmlCommonsExternalized;
	}

	private boolean themeDecentralized = false;

	private String softwareComponentName;

	/**
	 * The path to the configuration JS file name.
	 */
	private String configFile;

	/**
	 * Name of the localized configuration file
	 */
	private String confignlsFile;

	/**
	 * Local handle to application ID
	 */
	protected String applicationId;

	/**
	 * Local handle to the cross domain proxy URI
	 */
	private String crossDomainProxy;

	/**
	 * The openui5 core script file name
	 */
	private String openUICoreScript;

	/**
	 * Configuration (initialized using {@link #initialize()}) parameters list
	 */
	Map<String, String> configProperties;

	/**
	 * Setter for "themeDecentralized" property.
	 * 
	 * @param themeDecentralized
	 *            - boolean value, if true then the theme is decentralized.
	 */
	public void setThemeDecentralized(boolean themeDecentralized) {
		this.themeDecentralized = themeDecentralized;
	}

	/**
	 * test if theme is decentralized. A request parameter overrides the
	 * property.
	 * 
	 * @return true if theme is decentralized.
	 */
	public boolean isThemeDecentralized() {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		// A present request parameter always overrides the attribute. Any value other than "true"
		// (ignoring case) gives false.
		if (req != null && req.getParameter("sas-commons-decentralizedThemes") != null) {
			return Boolean.parseBoolean(req.getParameter("sas-commons-decentralizedThemes"));
		}
		return themeDecentralized;
	}

	/**
	 * Reinitializes a page
	 */
	protected void initialize() {
		// Runs from the constructor and from doFinally, so a pooled handler starts each use with
		// defaults. The map is cleared in place rather than replaced.
		jsBasePath = VAL_JS_BASE_PATH;
		configFile = VAL_CONFIG_FILE;
		confignlsFile = DEFAULT_CONFIGNLS_FILE;
		if (configProperties != null)
			configProperties.clear();
		else
			configProperties = new LinkedHashMap<String, String>();

		// The proxy is reset to the global default, not to null, so pages without the attribute
		// still get a proxy.
		crossDomainProxy = CommonsUtil.getCrossdomainProxy();
		applicationId = null;
		applicationName = null;
		openUICoreScript = null;
		// Resets to whether externalization is supported, not to false. Externalization stays on
		// unless the page turns it off.
		htmlCommonsExternalized = CommonsUtil.isHtmlCommonsExternalizationSupported();
		_applicationSwitcherEnabled = false;
	}

	/**
	 * Create a new tag handler.
	 */
	public LoaderTag() {
		super();
		initialize();
	}

	/**
	 * Initialize Apache Velocity
	 *
	 * @throws Exception
	 */
	private static void initializeVelocity() throws Exception {
		// Loaders must be set before Velocity.init(). "class" is listed first, so classpath
		// templates take priority over webapp ones.
		Velocity.setProperty("resource.loader", "class");
		Velocity
			.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
		Velocity.setProperty("runtime.log.logsystem.class",
			"org.apache.velocity.runtime.log.Log4JLogChute");
		Velocity.setProperty("runtime.log.logsystem.log4j.logger", "org.apache.velocity");

		// cache class path resources
		Velocity.setProperty("class.resource.loader.cache", true);

		// try to get the root spring web application context (which
		// encompasses all servlets and filters)
		WebApplicationContext wac = ContextLoader.getCurrentWebApplicationContext();

		// The webapp loader needs the ServletContext, so it is only added when a root Spring
		// context is available.
		if (wac != null) {
			Velocity.setProperty("resource.loader", "class,webapp");
			Velocity.setApplicationAttribute(ServletContext.class.getName(), wac.getServletContext());
			Velocity.setProperty("webapp.resource.loader.class",
				WebappResourceLoader.class.getName());
			Velocity.setProperty("webapp.resource.loader.cache", true);
		}

		// Called once from the static initializer. If this throws, the class fails to load and no
		// tag of this type can be used.
		Velocity.init();
	}

	/**
	 * Sets the JS base path
	 *
	 * @param basePath
	 *            The JS base path
	 */
	public void setJsBasePath(String basePath) {
		// Only one slash is stripped: a leading slash if present, otherwise a trailing one. For
		// example "/res/" becomes "res/" and "res/" becomes "res". A null argument throws
		// NullPointerException.
		jsBasePath = basePath.startsWith("/") ? basePath.substring(1) : (basePath.endsWith("/") ? basePath.substring(0,
			basePath.length() - 1) : basePath);
	}

	/**
	 * @return Path to the configuration JS file
	 */
	public String getConfigFile() {
		return configFile;
	}

	/**
	 * @param configFile
	 *            Path to the configuration JS file
	 */
	public void setConfigFile(String configFile) {
		// A leading slash is removed because the value is appended to jsBasePath after a "/".
		this.configFile = configFile.startsWith("/") ? configFile.substring(1) : configFile;
	}

	/**
	 * @return Path to the localized configuration JS file
	 */
	public String getConfignlsFile() {
		return confignlsFile;
	}

	/**
	 * @param confignlsFile
	 *            Path to the localized configuration JS file
	 */
	public void setConfignlsFile(String confignlsFile) {
		this.confignlsFile = confignlsFile.startsWith("/") ? confignlsFile.substring(1) : confignlsFile;
	}

	/**
	 * Sets the application ID
	 *
	 * @param id
	 *            Identifies the application uniquely
	 */
	public void setApplicationId(String id) {
		applicationId = id;
	}

	/**
	 * Overrides the tag's cross domain proxy URI. This will set the value of
	 * the 'sas.crossDomainProxy' config property.
	 * 
	 * @param cdp
	 *            Full URI to the cross domain proxy
	 */
	public void setCrossDomainProxy(String cdp) {
		crossDomainProxy = cdp;
	}

	/**
	 * @param openUICoreScript
	 *            the openui5 core script
	 */
	public void setOpenUiCoreScript(String openUICoreScript) {
		this.openUICoreScript = openUICoreScript;
	}

	public void doCatch(Throwable t) throws Throwable {
		// Rethrows so the JSP error still propagates; doFinally still resets the handler state.
		throw t;
	}

	public void doFinally() {
		initialize();
	}

	public int doStartTag() throws JspException {
		// Use software component context param if present
		if (softwareComponentName == null) {
			// Only filled when unset. initialize() does not reset this field, so a value read here
			// stays for later uses of the same handler.
			softwareComponentName = pageContext.getServletContext().getInitParameter("application-name");
		}
		return super.doStartTag();
	}

	public int doEndTag() throws JspException {
		VelocityContext velocityCtx = new VelocityContext();
		populateVelocityContext(velocityCtx);
		try {
			// The context is populated fully before the merge. Any merge failure is logged and
			// rethrown as JspException.
			Template vt = Velocity.getTemplate(getTemplatePath(), "UTF-8");
			vt.merge(velocityCtx, pageContext.getOut());
		} catch (Exception e) {
			logger.error("Couldn't merge velocity context into the template", e);
			throw new JspException(e);
		}
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		res.setHeader("Cache-Control", "no-store");
		return super.doEndTag();
	}

	/**
	 * Adds a configuration property to this page.
	 *
	 * @param name
	 *            The configuration parameter key
	 * @param val
	 *            The configuration parameter value. Caller is responsilbe for
	 *            insuring that any string val parameters will be quoted
	 *            properly
	 */
	public void addConfigProperty(String name, String val) {
		// Overwrites any earlier value. val is written to the template exactly as given, with no
		// quoting.
		configProperties.put(name, val);
	}

	/**
	 * Adds a configuration property to this page, only if it has not been set
	 * already. Nothing is added if name or value is null.
	 *
	 * @param name
	 *            The configuration parameter key
	 * @param val
	 *            The configuration parameter value, which gets wrapped in
	 *            single quotes
	 */
	protected void addConfigPropertyIfNotPresent(String name, String val) {
		// Both null checks make this a no-op. val is wrapped in single quotes but not escaped, so
		// callers must escape it first.
		if (name == null || val == null)
			return;
		if (configProperties.get(name) == null) {
			addConfigProperty(name, "'" + val + "'");
		}
	}

	/**
	 * Adds a configuration property to this page, only if it has not been set
	 * already. An already set value must be an integer.
	 *
	 * @param name
	 *            The configuration parameter key
	 * @param val
	 *            The configuration parameter value
	 */
	protected void addConfigPropertyIfNotPresent(String name, int val) {
		// An existing value is kept but must parse as an integer. Otherwise NumberFormatException
		// is thrown naming the key.
		if (name == null)
			return;
		try {
			String currentVal = configProperties.get(name);
			if (currentVal == null) {
				addConfigProperty(name, String.valueOf(val));
			} else
				Integer.parseInt(currentVal); // verify that this can be
			// converted into integer
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException("Illegal value for integer config property " + name);
		}
	}

	/**
	 * Adds a configuration property to this page, only if it has not been set
	 * already.
	 *
	 * @param name
	 *            The configuration parameter key
	 * @param val
	 *            The configuration parameter value
	 */
	protected void addConfigPropertyIfNotPresent(String name, boolean val) {
		if (name == null)
			return;
		if (configProperties.get(name) == null) {
			addConfigProperty(name, String.valueOf(val));
		}
	}

	/**
	 * Sets all fields (including predetermined configuration properties) onto
	 * the Velocity context
	 *
	 * @param velocityCtx
	 *            The velocity context to hold all the page fields and
	 *            configuration properties
	 */
	protected void populateVelocityContext(VelocityContext velocityCtx) {
		// Defaults here use addConfigPropertyIfNotPresent, so values set earlier (config-property
		// tags, subclasses) win. The exceptions are sas.localJSBasePath and sas.commonsUrl, which
		// are always overwritten.
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();

		// the default global app context path
		addConfigPropertyIfNotPresent(VAR_APP_CONTEXT_PATH,
			CommonsUtil.getProductUrl() != null && !CommonsUtil.isDevModeON() ? CommonsUtil.getProductUrl() : req
				.getContextPath());

		// append the cache buster stamp, whether or not jsBasePath has a
		// trailing slash
		String cacheBusteredBasePath = jsBasePath;
		// For example "resources" with stamp S becomes "resources/S", and "resources/" also
		// becomes "resources/S".
		if (cacheBusteredBasePath.endsWith("/"))
			cacheBusteredBasePath += CommonsUtil.getCacheBusterStamp();
		else
			cacheBusteredBasePath += "/" + CommonsUtil.getCacheBusterStamp();

		String localBasePath = CommonsUtil.getLocalBasePath(req, cacheBusteredBasePath);
		velocityCtx.put(VAR_LOCAL_JS_BASE_PATH, localBasePath);

		// Check if externalized commons are used
		// in this case js commons base URL will be different from the product js base URL
		String hcPath = CommonsUtil
			.getHtmlCommonsExternalPath(req, unquote(configProperties.get(VAR_SAS_COMMONS_URL)));
		if (isHtmlCommonsExeternalized() && StringUtils.isNotEmpty(hcPath)) {
			velocityCtx.put(VAR_COMMONS_EXTERNALISED, true);
			// Overwrites any page value with the resolved, quoted path so the client sees the path
			// actually in use.
			addConfigProperty(VAR_SAS_LOCAL_BASEPATH, "'" + localBasePath + "'");
			addConfigProperty(VAR_SAS_COMMONS_URL, "'" + hcPath + "'");
			String hcContextPath = CommonsUtil.getHtmlCommonsExternalContextPath(req,
				unquote(configProperties.get(VAR_SAS_COMMONS_URL)));
			if (StringUtils.isNotEmpty(hcContextPath)) {
				addConfigPropertyIfNotPresent(VAR_SAS_COMMONS_CONTEXT_URL, hcContextPath);
			}

			addConfigPropertyIfNotPresent(VAR_SAS_COMMONS_CACHEBUSTER,
				CommonsUtil.getHtmlCommonsExternalCacheBusterId());
			addConfigPropertyIfNotPresent(VAR_SAS_COMMONS_VERSION, CommonsUtil.getHtmlCommonsExternalVersion());
			velocityCtx.put(VAR_JS_BASE_PATH, hcPath);
		} else {
			// put global commons base paths onto this page base path
			velocityCtx.put(VAR_JS_BASE_PATH, localBasePath);
			addConfigProperty(VAR_SAS_LOCAL_BASEPATH, "'" + localBasePath + "'");
		}

		// An empty or null value falls back to "sap-ui-core.js".
		if (StringUtils.isEmpty(openUICoreScript))
			openUICoreScript = VAL_OPENUI_CORE_JS;
		velocityCtx.put(VAR_OPENUI_CORE_JS, openUICoreScript);

		// The config file is exposed only when Velocity can resolve it, so the template must
		// handle the variable being absent.
		if (Velocity.resourceExists("/" + jsBasePath + "/" + configFile)) {
			velocityCtx.put(VAR_CONFIG_FILE, jsBasePath + "/" + configFile);
		}

		if (Velocity.resourceExists("/" + jsBasePath + "/" + confignlsFile)) {
			velocityCtx.put(VAR_CONFIGNLS_FILE, jsBasePath + "/" + confignlsFile);
		}

		// put values onto velocity context
		velocityCtx.put(VAR_CONFIG_PARAMETERS, configProperties);

		String appName = applicationName != null ? applicationName : CommonsUtil.getProductName();
		velocityCtx.put(VAR_APPLICATION_NAME, appName);
		// Either id is passed through toJavaIdentifier before being quoted.
		addConfigPropertyIfNotPresent(
			VAR_APPLICATION_ID,
			applicationId != null ? CommonsUtil.toJavaIdentifier(applicationId) : CommonsUtil
				.toJavaIdentifier(CommonsUtil.getProductId()));

		// Builds a lowercase tag. For example Locale("iw","IL") gives "he-il", and en_US_pseudo
		// gives "en-us-pseudo". The "pseudo" variant is only appended when a country is present.
		Locale locale = req.getLocale();
		String localeString = locale.getLanguage();
		// Java reports Hebrew with the legacy code "iw"
		if ("iw".equals(localeString)) {
			localeString = "he";
		}
		if (locale.getCountry() != null && locale.getCountry().length() != 0) {
			localeString += ("-" + locale.getCountry().toLowerCase());
			if (locale.getVariant() != null && locale.getVariant().length() == 6
				&& locale.getVariant().equalsIgnoreCase("pseudo")) {
				localeString += ("-" + locale.getVariant().toLowerCase());
			}
		}
		// Escaped because the value is placed inside single quotes in generated JavaScript.
		localeString = StringEscapeUtils.escapeEcmaScript(localeString);
		addConfigPropertyIfNotPresent(VAR_LOCALE, localeString);

		// rtl
		addConfigPropertyIfNotPresent(VAR_RTL, CommonsUtil.isRTLEnabled(req.getLocale()));

		// cross domain proxy, registries and service platform
		addConfigPropertyIfNotPresent(VAR_CROSS_DOMAIN_PROXY, crossDomainProxy);
		addConfigPropertyIfNotPresent(VAR_COMMONS_REST_REGISRTY, CommonsUtil.getLocalRestEndpoint(req));
		addConfigPropertyIfNotPresent(VAR_WIP_REST_REGISRTY, CommonsUtil.getWIPClientAccessRegistryURL());
		addConfigPropertyIfNotPresent(VAR_SERVICE_PLATFORM, CommonsUtil.getServicePlatform());

		String themeUrl = CommonsUtil.getThemeUrl(req, cacheBusteredBasePath, isHtmlCommonsExeternalized() ? hcPath
			: null);
		addConfigPropertyIfNotPresent(VAR_SAS_DOT_THEME_URL, themeUrl);

		String preferredTheme = CommonsUtil.getPreferredTheme();
		CustomThemeServiceUtil themeServiceUtil = CustomThemeServiceUtil.getInstance();

		addConfigPropertyIfNotPresent(VAR_SAS_SUPPORTED_THEME_IDS, null);
		
		List<String> supportThemeIds = null;
		// A page may set the list wrapped in double quotes, which are stripped. Items are not
		// trimmed: "\"a,b\"" gives [a, b], but "a, b" gives [a,  b].
		String themeIds = configProperties.get(VAR_SAS_SUPPORTED_THEME_IDS);
		if (themeIds != null) {
			if(themeIds.startsWith("\"")){
				themeIds = themeIds.substring(1);
			}
			
			if(themeIds.endsWith("\"")){
				themeIds = themeIds.substring(0, themeIds.length()-1);
			}
			
			
			supportThemeIds = Arrays.asList(themeIds.split(","));
		}
		
		// theme properties
		themeServiceUtil.setThemeProperties(velocityCtx, req, preferredTheme, true, themeUrl, isThemeDecentralized(),
			supportThemeIds);

		addConfigPropertyIfNotPresent(VAR_WEBDOC_URL, CommonsUtil.getWebDocURL());
		addConfigPropertyIfNotPresent(VAR_SOFT_COMP_NAME, softwareComponentName);
		// tells whether this page can be launched via the application switcher
		addConfigPropertyIfNotPresent(VAR_APPLICATION_SWITCHER_ENABLED, getApplicationSwitcherEnabled());

		// if configURL set, put on velocity context
	    String configUrl = req.getParameter("sas-commons-configUrl");
        if (StringUtils.isNotEmpty(configUrl)) {
             // Request input is escaped for JavaScript before reaching the template.
             velocityCtx.put("sas-commons-configUrl", StringEscapeUtils.escapeEcmaScript(configUrl));
        }

	}

	/**
	 * @return The path to the template that should be used for this JSP page
	 */
	protected String getTemplatePath() {
		// Subclasses override this to render a different template from the same context.
		return "com/ralnoro/commons/html/taglib/templates/loader.vt";
	}

	/**
	 * Initialize the variable which hold the state of application switcher
	 * enablement
	 */
	protected Boolean _applicationSwitcherEnabled = false;

	// Initialize Apache Velocity
	static {
		// Velocity is global, so it is configured once per class loader. A failure aborts class
		// loading.
		try {
			initializeVelocity();
		} catch (Exception e) {
			logger.fatal("Couldn't initialize velocity engine.", e);
			throw new RuntimeException(new JspException(e));
		}

	}

	/**
	 * If true, the page can be opened within a containing application using
	 * Application Switcher. Default is false.
	 * 
	 * @return true if page can be hosted in a containing application using
	 *         Application Switcher
	 */
	public Boolean getApplicationSwitcherEnabled() {
		return _applicationSwitcherEnabled;
	}

	/**
	 * If true, the page can be opened within a containing application using
	 * Application Switcher. Default is false.
	 * 
	 * @param applicationSwitcherEnabled
	 *            true if this application should be available to other
	 *            applications opened using Application Switcher
	 */
	public void setApplicationSwitcherEnabled(Boolean applicationSwitcherEnabled) {
		_applicationSwitcherEnabled = applicationSwitcherEnabled;
	}

    /**
     * Adds a configuration property to this page.
     *
     * @param name   The configuration parameter key
     * @param val    The configuration parameter value.
     * @param quotes if quotes is true, val is quoted
     */
	public void addConfigProperty(String name, String val, boolean quotes) {
	    if (quotes) {
			addConfigProperty(name, "\'" + val + "\'");
	    } else {
			addConfigProperty(name, val);
	    }
	}

	/**
	 * Strips one matching pair of double or single quotes. For example "'x'" gives "x"; "'x\"" is
	 * returned unchanged.
	 */
	protected String unquote(String val) {
	    if ((StringUtils.isNotEmpty(val))
	    		&& ((val.startsWith("\"") && val.endsWith("\""))
	    				|| (val.startsWith("\'") && val.endsWith("\'")))) {
	    	return val.substring(1, val.length() - 1);
	    }
	    return val;	    	
    }
}

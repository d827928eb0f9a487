/*
 * Renders the application page by filling a Velocity context and choosing one of three templates
 * on top of LoaderTag. populateVelocityContext reads the request, the config properties, the
 * resource bundle RB and this tag's attributes. It also writes session timeout, timeout URL and
 * capability config properties, and sets the session's max inactive interval. HeadContentTag and
 * AppswitcherHeadContentTag hand their bodies to this tag through setHeadContent and
 * setAppswitcherHeadContent, so that content reaches the context only if they ran before
 * populateVelocityContext. getTemplatePath and populateVelocityContext both check the
 * authorization capability and the switcher state on their own, so each must give the same answer
 * for one request.
 */
package com.ralnoro.commons.html.taglib;

import com.ralnoro.commons.html.util.CommonsUtil;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * This class represents the desktop application tag.
 *
 */
public class ApplicationTag extends LoaderTag implements TryCatchFinally {


	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(ApplicationTag.class);

	/**
	 * Keys of entries that populateVelocityContext puts into the Velocity context for the
	 * templates.
	 */
	private static final String VAR_JS_VIEW_CLASS = "js-view-class";

	private static final String VAR_TAG_BODY = "tag-body";

	private static final String VAR_TAG_HEAD_CONENT = "tag-head";

	private static final String VAR_IOS = "ios";

	private static final String VAR_TRANSITION_SPLASH = "transitionSplash";

	/**
	 * These three are config property names, read from or written to configProperties, not
	 * Velocity context keys.
	 */
	private static final String VAR_SESSION_MAX_INACTIVE_INTERVAL = "sas.sessionMaxInActiveInterval";
	private static final String VAR_SESSION_TIMEOUT_WARNING_DURATION = "sas.sessionTimeoutWarningDuration";
	private static final String VAR_TIMEOUT_URL = "sas.sessionTimeoutUrl";

	/**
	 * Context keys set only on the app switcher path, when the switcher is enabled and the app was
	 * not launched from it.
	 */
	private static final String VAR_APPSWITCHER_MSG_DISCARD_CHANGES = "msg_discard_changes";
	private static final String VAR_APPSWITCHER_MSG_UNSAVED_CHANGES = "msg_unsaved_changes";
	private static final String VAR_APPSWITCHER_GOTO_APP = "appswitch-goto-app";

	private static final String VAR_USER_CAPABILITIES = "sas.userCapabilities";

	private static final String VAR_SPLASH_LOADING_TEXT = "splash-loading";

	private static final String VAR_SPLASH_STILL_LOADING_TEXT = "splash-still-loading";

	private static final String VAR_SPLASH_COPYRIGHT = "splash-copyright";
	
	private static final String VAR_TAG_APPSWITCH_HEAD_CONTENT = "appswitcher-tag-head";

	/**
	 * jsViewClass, headContent and appSwitchHeadContent are cleared in initialize; the two head
	 * contents are filled by nested child tags.
	 */
	private String jsViewClass;
	private String additionalCapabilitiesSoftwareComponent;
	private String authorizationCapability;

	private String headContent;
	private String appSwitchHeadContent;

	public String getAdditionalCapabilitiesSoftwareComponent() {
		return additionalCapabilitiesSoftwareComponent;
	}

	/**
	 * additional software components to be included in the list of capabilities
	 * (the capabilities derived from the web app server are included 
	 * by default)
	 * 
	 * additionalCapabilitiesSoftwareComponent - a comma-separated list of
	 * software components to add
	 */
	public void setAdditionalCapabilitiesSoftwareComponent(
			String additionalCapabilitiesSoftwareComponent) {
		this.additionalCapabilitiesSoftwareComponent = additionalCapabilitiesSoftwareComponent;
	}

	public String getAuthorizationCapability() {
		return authorizationCapability;
	}

	/**
	 * capability to check before displaying the application.
	 * 
	 * capabilityName - a string representing the capability
	 */
	public void setAuthorizationCapability(String capabilityName) {
		this.authorizationCapability = capabilityName;
	}

	/**
	 * Builds a new mutable list on each call, so populateVelocityContext can append to it without
	 * touching the attribute; parts are not trimmed, so "a, b" yields "a" and " b", and "" yields
	 * one empty entry.
	 */
	private List<String> getAdditionalCapabilitiesSoftwareComponents() {
		if (getAdditionalCapabilitiesSoftwareComponent() == null)
			return new ArrayList<String>();

		ArrayList<String> componentsList = new ArrayList<String>();
		String[] arr = getAdditionalCapabilitiesSoftwareComponent().split("[,]");
		componentsList.addAll(Arrays.asList(arr));

		return componentsList;
	}

	/**
	 * name of the JS view class
	 * 
	 * jsViewClass - name of the class
	 */
	public void setJsViewClass(String jsViewClass) {
		this.jsViewClass = jsViewClass;
	}

	/**
	 * Initialize all member variables
	 */
	protected void initialize() {
		// Lets the base class reset its own state before this tag clears its fields.
		super.initialize();

		// initialize ourselves
		jsViewClass = null;
		headContent = null;
		appSwitchHeadContent = null;
	}

	/** {@inheritDoc} */
	protected void populateVelocityContext(VelocityContext velocityCtx) {
		super.populateVelocityContext(velocityCtx);

		// set-up application variables
		if (jsViewClass != null)
			velocityCtx.put(VAR_JS_VIEW_CLASS, jsViewClass);
		// Body content is null when the tag has no buffered body; then no VAR_TAG_BODY entry is
		// set.
		BodyContent bodyContent = getBodyContent();
		if (bodyContent != null)
			velocityCtx.put(VAR_TAG_BODY, bodyContent.getString());
		if (headContent != null)
			velocityCtx.put(VAR_TAG_HEAD_CONENT, headContent);

		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		
		// VAR_IOS is only ever set to true; for other clients the entry is absent rather than
		// false.
		if ( CommonsUtil.isFromIos(req) )
			velocityCtx.put(VAR_IOS, Boolean.valueOf(true));
		
		// Only the presence of the parameter counts, so "?useTransitionSplash=false" also turns
		// the transition splash on.
		if ( req.getParameter("useTransitionSplash") != null ) {
			velocityCtx.put(VAR_TRANSITION_SPLASH, Boolean.valueOf(true));
		}
		
		/*
		 * Adding the timeout url config property.
		 */
		try {
			// The URL is percent-encoded as UTF-8 before it is stored; any failure in the lookup
			// or the encoding is logged at info, and the page renders without the property.
			String timeoutUrl = CommonsUtil.getTimeoutUrl(req);
			if ( !StringUtils.isEmpty(timeoutUrl) )	{
				addConfigPropertyIfNotPresent(VAR_TIMEOUT_URL, URLEncoder.encode(timeoutUrl, "UTF-8"));
			}
		} catch ( Exception e ) {
			logger.info( e.getMessage());
		}
		
		// A value set by the page is applied to the HTTP session, which getSession() creates if
		// needed; "30m" raises a NumberFormatException naming the property, while an absent value
		// is filled in from CommonsUtil so the client still sees it.
		String val = configProperties.get(VAR_SESSION_MAX_INACTIVE_INTERVAL);
		if ( val != null ) {
			try {
				req.getSession().setMaxInactiveInterval( Integer.parseInt(val) );
			} catch ( NumberFormatException nfe ) {
				throw new NumberFormatException(
						"Illegal value for config property " + VAR_SESSION_MAX_INACTIVE_INTERVAL);
			}
		} else {
			addConfigProperty(VAR_SESSION_MAX_INACTIVE_INTERVAL,
				String.valueOf(CommonsUtil.getSessionMaxInactiveInterval(req)) );
		}
		
		addConfigPropertyIfNotPresent(VAR_SESSION_TIMEOUT_WARNING_DURATION, 
			CommonsUtil.getSessionTimeoutWarningDuration() );
		
		// The two messages are escaped for a JavaScript string literal. The current app id is read
		// before "sas.appId" is overwritten with the bootstrap id, so the template still learns
		// which app to open; reversing the two steps would lose it.
		if ( getApplicationSwitcherEnabled() && !isLaunchedFromAppSwitcher() ) {
			velocityCtx.put(VAR_APPSWITCHER_MSG_DISCARD_CHANGES, StringEscapeUtils
					.escapeJavaScript(RB.getStringResource("ApplicationSwitcherTag.discardUnsavedChanges.txt", req.getLocale())));
			velocityCtx.put(VAR_APPSWITCHER_MSG_UNSAVED_CHANGES, StringEscapeUtils
					.escapeJavaScript(RB.getStringResource("ApplicationSwitcherTag.unsavedChangesNotification.txt", req.getLocale())));
			// Null when the page set no "sas.appId" config property.
			String appId = configProperties.get("sas.appId");
			velocityCtx.put(VAR_APPSWITCHER_GOTO_APP, appId);
			addConfigProperty("sas.appId", "SASApplicationSwitcherBootstrap", true);
			
			if ( null != appSwitchHeadContent ) {
				velocityCtx.put(VAR_TAG_APPSWITCH_HEAD_CONTENT, appSwitchHeadContent);
			}
		}
		
		// include the Theme Designer API version
		List<String> additionalSoftwareComponents = getAdditionalCapabilitiesSoftwareComponents();
		// Appended to the fresh list only, so the capabilities JSON lists the page's components
		// plus this entry, and only if no VAR_USER_CAPABILITIES property exists yet.
		additionalSoftwareComponents.add("Theme Designer API 2.5");
		addConfigPropertyIfNotPresent(VAR_USER_CAPABILITIES, CommonsUtil.getCapabilitiesAsJSON(req, additionalSoftwareComponents));
		
		velocityCtx.put(VAR_SPLASH_LOADING_TEXT, RB.getStringResource("Splash.loading.txt", req.getLocale()));
		velocityCtx.put(VAR_SPLASH_STILL_LOADING_TEXT, RB.getStringResource("Splash.stillLoading.txt", req.getLocale()));
		velocityCtx.put(VAR_SPLASH_COPYRIGHT, "\u00a9");

		//variable defining the name of the capability tied to the application
		//this variable is put into the context in case access to the application is not allowed. 
		//this can then be used in the template
		velocityCtx.put("unauthorized-application-name", "");

		// The title is always set; the message and the close-browser text are added only when an
		// authorization capability is configured.
		velocityCtx.put("unauthorized-application-title", RB.getStringResource("Application.unauthorizedAccess.header.txt", req.getLocale() ) );
		if ( getAuthorizationCapability() != null ) {
			Object[] subs = { getAuthorizationCapability() };
			String capability = getAuthorizationCapability();
			
			// Falls back to the raw capability id when no display name is found, so the message
			// pattern's placeholder is filled with, for example, the id itself.
			String capabilityName =  CommonsUtil.getCapabilityName((HttpServletRequest) pageContext.getRequest(), getAuthorizationCapability(), getAdditionalCapabilitiesSoftwareComponents() );
			if ( capabilityName == null )
				capabilityName = capability;
		
			velocityCtx.put("unauthorized-application-message", java.text.MessageFormat.format(
					RB.getStringResource("Application.unauthorizedAccess.message.fmt", req.getLocale() ) , capabilityName ) );
			
			String increasedSecurity = RB.getStringResource("Application.unauthorizedAccess.increasedSecurity.txt", req.getLocale());
			velocityCtx.put("unauthorized-application-closeBrowser", increasedSecurity);
		}
	}

	/** {@inheritDoc} */
	protected String getTemplatePath() {
		// The unauthorized template wins over the switcher, and the capability check uses the same
		// extra software components that populateVelocityContext passes to getCapabilityName.
		if ( getAuthorizationCapability() != null ) {
			boolean authorized = CommonsUtil.hasCapability((HttpServletRequest) pageContext.getRequest(), getAuthorizationCapability(), getAdditionalCapabilitiesSoftwareComponents() );
			if ( !authorized )
				return "com/ralnoro/commons/html/taglib/templates/unauthorized.vt";
		}
		// Must match the condition in populateVelocityContext, or the switcher template would
		// render without its message and app id entries.
		if ( getApplicationSwitcherEnabled() && !isLaunchedFromAppSwitcher()) {
			return "com/ralnoro/commons/html/taglib/templates/appswitcher.vt";
		}
		return "com/ralnoro/commons/html/taglib/templates/application.vt";
	}
	
	public void setHeadContent(String content) {
		this.headContent = content;
	}
	
	public void setAppswitcherHeadContent(String content) {
		this.appSwitchHeadContent = content;
	}
	
	/**
	 * Check if app has been launched from app switcher
	 * @return true if the switcher is enabled and the request says it launched the app
	 */
	protected boolean isLaunchedFromAppSwitcher() {
		// Logs at info on every call, and both populateVelocityContext and getTemplatePath call
		// this for each request.
		logger.info(this.applicationId + " ApplicationSwitcher enabled=" + getApplicationSwitcherEnabled());
		if ( getApplicationSwitcherEnabled() ) {
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			boolean launchedFromAppSwitcher = false;
			if ( request.getParameter("launchedFromAppSwitcher" ) != null ) {
				// Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" count
				// as not launched from the switcher.
				launchedFromAppSwitcher = Boolean.parseBoolean(request.getParameter("launchedFromAppSwitcher"));
			}
			return launchedFromAppSwitcher;
		} else {
			return false;
		}
	}
}

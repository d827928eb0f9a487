/*
 * Static facade over one CommonsUtilHelper that is created on first use. On its first call,
 * helper() picks the class and caches the instance, and nearly every public method forwards to it
 * unchanged. The class name comes from the servlet context's init parameter when a Spring web
 * application context exists, and otherwise from the default. A helper that cannot be loaded or
 * cast is replaced by an anonymous CommonsUtilHelper, and that choice is kept. Because the choice
 * is cached, a first call made before the web context exists fixes the default helper for the life
 * of the class. getLocalBasePath, isFromIos, toJavaIdentifier and unquote work without the helper.
 */
package com.ralnoro.commons.html.util;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * Static entry to the helper of the platform the pages run on. The helper class is named by the
 * context-param "com.ralnoro.commons.html.util.helper" of web.xml, else the WIP helper.
 */
public class CommonsUtil {

    /**
     * Used only to report a helper class that fails to load.
     */
    private static Logger logger = Logger.getLogger(CommonsUtil.class);

    private static final String DEFAULT_HELPER = "com.ralnoro.commons.html.wip.util.WIPAwareUtilHelper";

    /**
     * Written only inside the synchronized helper(), so it is read and set under the class lock.
     */
    private static CommonsUtilHelper helper;

    /**
     * Synchronized on the class so that two first callers cannot each build a helper; later calls
     * still take the lock for the null check.
     */
    private static synchronized CommonsUtilHelper helper() {
        if (helper == null) {
            String helperName = null;
            // Null outside a web application loaded by Spring, or before its context is up; the
            // code then falls through to the default name.
            WebApplicationContext wac = ContextLoader.getCurrentWebApplicationContext();
            if (wac != null) {
                ServletContext sc = wac.getServletContext();
                if (sc != null) {
                    helperName = sc.getInitParameter("com.ralnoro.commons.html.util.helper");
                }
            }
            // A null or empty parameter value selects the default helper.
            if (StringUtils.isEmpty(helperName)) {
                helperName = DEFAULT_HELPER;
            }
            try {
                // Loaded through this class's own loader and built with the no-argument
                // constructor. A missing class, a constructor that throws an exception, or a class
                // that is not a CommonsUtilHelper all land in the catch; the last arrives as a
                // ClassCastException.
                helper = (CommonsUtilHelper) CommonsUtil.class.getClassLoader().loadClass(helperName).newInstance();
            } catch (Exception e) {
                logger.error("Could not load the commons helper " + helperName, e);
                // The fallback is cached like a loaded helper, so the failure is logged once and
                // loading is not retried; its methods are whatever CommonsUtilHelper itself
                // supplies.
                helper = new CommonsUtilHelper() {
                };
            }
        }
        return helper;
    }

    /** The name of the platform the helper serves: its class name without "AwareUtilHelper"/"UtilHelper". */
    public static String getServicePlatform() {
        // Example: WIPAwareUtilHelper gives WIP, and a name ending only in UtilHelper loses that
        // suffix; the anonymous fallback has an empty simple name, so the result is an empty
        // string.
        String name = helper().getClass().getSimpleName();
        return StringUtils.removeEnd(StringUtils.removeEnd(name, "AwareUtilHelper"), "UtilHelper");
    }

    @Nullable
    public static String generateServiceTicket(String serviceUrl) {
        return helper().generateServiceTicket(serviceUrl);
    }

    @Nullable
    public static String getUserDetailsAsJSON(HttpServletRequest req) {
        return helper().getUserDetailsAsJSON(req);
    }

    @Nullable
    public static String getWIPClientAccessRegistryURL() {
        return helper().getWIPClientAccessRegistryURL();
    }

    @Nullable
    public static String getProductName() {
        return helper().getProductName();
    }

    @Nullable
    public static String getProductId() {
        return helper().getProductId();
    }

    public static int getSessionTimeoutWarningDuration() {
        return helper().getSessionTimeoutWarningDuration();
    }

    @Nullable
    public static String getPreferredTheme() {
        return helper().getPreferredTheme();
    }

    public static boolean isRTLEnabled(Locale locale) {
        return helper().isRTLEnabled(locale);
    }

    public static int getSessionMaxInactiveInterval(HttpServletRequest req) {
        return helper().getSessionMaxInactiveInterval(req);
    }

    @Nullable
    public static String getProductUrl() {
        return helper().getProductUrl();
    }

    @Nullable
    public static String getWebDocURL() {
        return helper().getWebDocURL();
    }

    @Nullable
    public static String getCapabilitiesAsJSON(HttpServletRequest req, List<String> additionalSoftwareComponents) {
        return helper().getCapabilitiesAsJSON(req, additionalSoftwareComponents);
    }

    @Nullable
    public static String getCapabilityName(HttpServletRequest req, String capabilityName,
            List<String> additionalSoftwareComponents) {
        return helper().getCapabilityName(req, capabilityName, additionalSoftwareComponents);
    }

    public static boolean hasCapability(HttpServletRequest req, String capabilityName,
            List<String> additionalSoftwareComponents) {
        return helper().hasCapability(req, capabilityName, additionalSoftwareComponents);
    }

    @Nullable
    public static String getTimeoutUrl(HttpServletRequest req) {
        return helper().getTimeoutUrl(req);
    }

    public static boolean isDevModeON() {
        return helper().isDevModeON();
    }

    public static String getCacheBusterStamp() {
        return helper().getCacheBusterStamp();
    }

    public static String getCrossdomainProxy() {
        return helper().getCrossdomainProxy();
    }

    @Nullable
    public static String getLocalRestEndpoint(HttpServletRequest req) {
        return helper().getLocalRestEndpoint(req);
    }

    public static boolean isHtmlCommonsExternalizationSupported() {
        return helper().isHtmlCommonsExternalizationSupported();
    }

    /** Externalized commons are used when the page asks for them and the platform supports them. */
    public static boolean isHtmlCommonsExternalized(HttpServletRequest req, boolean requested) {
        // req is not used; when requested is false the helper is not consulted, so this call alone
        // does not trigger helper creation.
        return requested && helper().isHtmlCommonsExternalizationSupported();
    }

    @Nullable
    public static String getHtmlCommonsExternalPath(HttpServletRequest req, String htmlCommonsUrl) {
        return helper().getHtmlCommonsExternalPath(req, htmlCommonsUrl);
    }

    @Nullable
    public static String getHtmlCommonsExternalContextPath(HttpServletRequest req, String contextPath) {
        return helper().getHtmlCommonsExternalContextPath(req, contextPath);
    }

    @Nullable
    public static String getHtmlCommonsExternalCacheBusterId() {
        return helper().getHtmlCommonsExternalCacheBusterId();
    }

    @Nullable
    public static String getHtmlCommonsExternalVersion() {
        return helper().getHtmlCommonsExternalVersion();
    }

    /** The application's own path to the (cache-bustered) script folder: context path + "/" + path. */
    public static String getLocalBasePath(HttpServletRequest req, String basePath) {
        // Example: context path /risk and basePath scripts give /risk/scripts; at the root
        // context, where the context path is empty, the result is /scripts.
        return req.getContextPath() + "/" + basePath;
    }

    /**
     * The theme folder: under the externalized commons path when given, else under the local base
     * path; the helper adds its own part.
     */
    public static String getThemeUrl(HttpServletRequest req, String basePath, @Nullable String htmlCommonsPath) {
        // isNotEmpty treats an empty string like null, so an empty externalized path falls back to
        // the local one.
        String root = StringUtils.isNotEmpty(htmlCommonsPath) ? htmlCommonsPath : getLocalBasePath(req, basePath);
        // Example: the local base /risk/scripts gives /risk/scripts/themes followed by whatever
        // getThemeUrlPart returns.
        return root + "/themes" + helper().getThemeUrlPart();
    }

    /** The request comes from an iPad, iPhone or iPod browser. */
    public static boolean isFromIos(HttpServletRequest req) {
        String agent = req.getHeader("User-Agent");
        // A request without a User-Agent header gives false; the match is case-sensitive and finds
        // the word anywhere in the header.
        return agent != null && (agent.contains("iPad") || agent.contains("iPhone") || agent.contains("iPod"));
    }

    /** The value with every character that cannot stand in a Java identifier replaced by '_'; null stays null. */
    @Nullable
    public static String toJavaIdentifier(@Nullable String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only the first character is held to the stricter start rule: 1a-b becomes _a_b and
            // a1 stays a1; an empty value gives an empty string.
            boolean ok = i == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c);
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }

    /** The value without one enclosing pair of single or double quotes. */
    @Nullable
    public static String unquote(@Nullable String val) {
        // Both ends must carry the same kind of quote, and the value needs at least two
        // characters. Example: "x" gives x; a value of just two quotes gives an empty string; a
        // lone quote, or 'x" with mixed quotes, comes back unchanged; ''a'' loses only its outer
        // pair and gives 'a'.
        if (StringUtils.isNotEmpty(val) && val.length() > 1
                && ((val.startsWith("\"") && val.endsWith("\"")) || (val.startsWith("'") && val.endsWith("'")))) {
            return val.substring(1, val.length() - 1);
        }
        return val;
    }
}

package com.ralnoro.commons.html.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class CustomThemeServiceUtil {
    public static final String DEFAULT_THEME_VERSION = "900000";

    /**
     * Built during class initialization, so the context-param lookup uses whatever web application
     * context is current at that moment. If there is none, the WIP default is used.
     */
    private static final CustomThemeServiceUtil ourInstance = new CustomThemeServiceUtil();

    public static CustomThemeServiceUtil getInstance() {
        return ourInstance;
    }

    private CustomThemeServiceUtilHelper helper;

    /**
     * Tries the helper named by the context param, or the WIP default. If that class is missing,
     * of the wrong type or not instantiable, it falls back to the PET helper. If both fail, helper
     * stays null.
     */
    private CustomThemeServiceUtil() {
        ClassLoader classLoader = CustomThemeServiceUtil.class.getClassLoader();
        boolean helperLoaded = false;
        try {
            String utilHelper = null;
            // if it exists, look in the web.xml context-param list
            WebApplicationContext wac = ContextLoader.getCurrentWebApplicationContext();
            if (wac != null) {
                ServletContext sc = wac.getServletContext();
                if (sc != null) {
                    utilHelper = sc.getInitParameter("com.ralnoro.commons.html.theme.util.helper");
                }
            }
            // otherwise, set the default
            if (StringUtils.isEmpty(utilHelper)) {
                utilHelper = "com.ralnoro.commons.html.wip.util.WIPCustomThemeServiceUtilHelper";
            }
            Class<CustomThemeServiceUtilHelper> helperClass = (Class<CustomThemeServiceUtilHelper>)classLoader.loadClass(utilHelper);
            if (helperClass != null) {
                // A class that is not a CustomThemeServiceUtilHelper fails on this assignment with
                // ClassCastException, which is caught below.
                helper = helperClass.newInstance();
                helperLoaded = true;
            }
        }
        catch (ClassCastException e) {} // proceed to default loader
        catch (ClassNotFoundException e) {} // proceed to default loader
        catch (InstantiationException e) {} // proceed to default loader
        catch (IllegalAccessException e) {} // proceed to default loader

        // fall back to the PET helper
        if (!helperLoaded) {
            try {
                String utilHelper = "com.ralnoro.commons.html.pet.util.PETCustomThemeServiceUtilHelper";
                Class<CustomThemeServiceUtilHelper> helperClass = (Class<CustomThemeServiceUtilHelper>)classLoader.loadClass(utilHelper);
                if (helperClass != null) {
                    helper = helperClass.newInstance();
                    helperLoaded = true;
                }
            }
            catch (ClassCastException e) {} // give up completely this time
            catch (ClassNotFoundException e) {} // give up completely this time
            catch (InstantiationException e) {} // give up completely this time
            catch (IllegalAccessException e) {} // give up completely this time
        }
    }

    /**
     * Initialized after ourInstance, so the constructor must not use the logger.
     */
    private static final Logger logger = Logger.getLogger(CustomThemeServiceUtil.class);

    /**
     * Sets all of the custom theme parameters according to the custom theme ID.
     * @param velocityCtx - the Velocity Context, in case any variables need to be set for theming.
     * @param request - the servlet request
     * @param themeId - the ID of the theme
     * @param shouldCacheInSessionIfAvailable - if we should cache the theme root content in session if available
     * @param embeddedThemeUrl - the given embedded theme URL, if it exists
     * @param isThemeDecentralized - if the theme is decentralized
     * @param supportedThemeIds - a list of theme IDs that are available
     */
    public void setThemeProperties(VelocityContext velocityCtx, HttpServletRequest request, String themeId, boolean shouldCacheInSessionIfAvailable, String embeddedThemeUrl, boolean isThemeDecentralized, List<String> supportedThemeIds) {
        // The version is always DEFAULT_THEME_VERSION, so cache keys look like "dark:900000".
        String themeVersion = DEFAULT_THEME_VERSION;
        // A cached root is looked up and passed in only when caching is requested.
        boolean requestThemeIsValid = helper.setThemeProperties(velocityCtx, themeId, embeddedThemeUrl, themeVersion,
            shouldCacheInSessionIfAvailable ? getThemeRootFromCache(request, themeId, themeVersion) : null,
            isThemeDecentralized, supportedThemeIds);

        // if caching is enabled, store the resulting theme root
        if (requestThemeIsValid && shouldCacheInSessionIfAvailable) {
            // Stores whatever the helper left under "themeRoot", which may be null.
            putThemeRootToCache(request, themeId, themeVersion, (String)velocityCtx.get("themeRoot"));
        }
    }

    private String generateKey(String themeId, String version) {
        // Callers must pass a non-null themeId; both cache methods check this first.
        return new StringBuilder(themeId).append(':').append(version).toString();
    }

    private Map<String, String> getCache(HttpServletRequest request) {
        Map<String, String> themeRoots = null;
        // getSession(false) means caching never creates a session. Without a session, lookups
        // return null and puts are dropped.
        HttpSession session = request.getSession(false);
        if (session != null) {
            themeRoots = (Map<String, String>)session.getAttribute("hc.ThemeRoots");
            if (themeRoots == null) {
                themeRoots = new HashMap<String, String>();
                session.setAttribute("hc.ThemeRoots", themeRoots);
            }
        }
        return themeRoots;
    }

    private String getThemeRootFromCache(HttpServletRequest request, String themeId, String version) {
        String themeRoot = null;
        if (themeId != null) {
            Map<String, String> cache = getCache(request);
            if (cache != null) {
                themeRoot = cache.get(generateKey(themeId, version));
            }
        }
        return themeRoot;
    }

    private void putThemeRootToCache(HttpServletRequest request, String themeId, String version, String themeRoot) {
        if (themeId != null) {
            Map<String, String> cache = getCache(request);
            if (cache != null) {
                cache.put(generateKey(themeId, version), themeRoot);
            }
        }
    }
}

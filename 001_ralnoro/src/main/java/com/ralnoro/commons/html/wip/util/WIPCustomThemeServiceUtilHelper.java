/*
 * Resolves a theme for a page render and puts its id, root URL, framework version marker and theme
 * URL into a Velocity context. setThemeProperties first asks the Spring theme service for the
 * requested theme, then for the service's default theme, and finally builds a bare theme with a
 * fixed id. Both lookups fetch the service bean from the current web application context on each
 * call, store it in the themeService field, and filter the result through isThemeSupported. The
 * return value tells only whether the requested theme itself was found and accepted.
 */
package com.ralnoro.commons.html.wip.util;

import com.ralnoro.commons.html.util.ApplicationTheme;
import com.ralnoro.commons.html.util.CommonsUtil;
import com.ralnoro.commons.html.util.CustomThemeServiceUtilHelper;
import com.ralnoro.commons.html.wip.services.WIPThemeServiceInterface;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class WIPCustomThemeServiceUtilHelper extends CustomThemeServiceUtilHelper
{
    private static Logger logger = Logger.getLogger(WIPCustomThemeServiceUtilHelper.class);
    
    private WIPThemeServiceInterface themeService; 
    
    /**
     * A null theme or a null or empty supported list always passes. A theme without a root URL
     * must have its id in the list, while a theme with a root URL needs "custom" in the list: with
     * list ["a"], a theme with id "a" and root "/x" is rejected.
     */
    private boolean isThemeSupported(List<String> supportedThemeIds, ApplicationTheme result)
    {
        if (result == null)
        {
            return true;
        }
        
        if (supportedThemeIds == null || supportedThemeIds.isEmpty())
        {
            return true;
        }
        
        if (result.getRootUrl() == null)
        {
            return supportedThemeIds.contains(result.getId());
        }
        else
        {
            return supportedThemeIds.contains("custom");
        }
    }
    
    private ApplicationTheme getTheme(String themeId, List<String> supportedThemeIds)
    {
        // A null id skips the lookup, so the caller moves straight on to the default theme.
        if (themeId == null)
            return null;
        
        WebApplicationContext wac = ContextLoader.getCurrentWebApplicationContext();  
        
        ApplicationTheme result = null;
        try
        {
            themeService = wac.getBean("htmlThemeServiceDiscovered", WIPThemeServiceInterface.class);
            if (themeService != null)
            {
            	result = themeService.getTheme(themeId);
            }
            else
            {
                logger.error(String.format("Exception occurred getting the theme for themeId '%s' because theme service isn't available.", themeId));
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            logger.error(String.format("Exception occurred getting the theme for themeId '%s'.", themeId), e);
        }
        return isThemeSupported(supportedThemeIds, result) ? result : null;
    }
    
    private ApplicationTheme getDefaultTheme(List<String> supportedThemeIds)
    {
        WebApplicationContext wac = ContextLoader.getCurrentWebApplicationContext();  
        
        ApplicationTheme result = null;
        try
        {
        	themeService = wac.getBean("htmlThemeServiceDiscovered", WIPThemeServiceInterface.class);
            if (themeService != null)
            {
            	result = themeService.getDefaultTheme();
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        return isThemeSupported(supportedThemeIds, result) ? result : null;
    }
    
    @Override
	public boolean setThemeProperties(VelocityContext velocityCtx, String themeId, String embeddedThemeRoot, String themeFrameworkVersion, String thsRoot, boolean staticDirectory, List<String> supportedThemeIds)
    {
        ApplicationTheme theme = getTheme(themeId, supportedThemeIds);
        // This is captured before the fallbacks, so a default or fixed theme still makes the
        // method return false.
        boolean validTheme = theme != null;
        
        // if no theme found with the specified theme id, then use the default theme if one exists
        if (theme == null)
        {
        	theme = getDefaultTheme(supportedThemeIds);
        }

        if (theme == null)
        {
            //no default theme either: use the standard corporate theme.
            logger.error(String.format("Unable to find a valid theme root for theme '%s' or the default theme.", themeId));
            theme = new ApplicationTheme();
            theme.setId("sas_corporate");
        }

        String themeRoot = theme.getRootUrl();
        // The id is escaped for a JavaScript string context before it reaches the template.
        velocityCtx.put("theme", StringEscapeUtils.escapeEcmaScript(theme.getId()));  //provide access to the theme id.
        velocityCtx.put("themeRoot", themeRoot);
        // A non-empty root that differs from embeddedThemeRoot counts as a custom theme; a null,
        // empty or embedded root gets an empty version string.
        if (themeRoot != null && themeRoot.length() > 0 && !themeRoot.equals(embeddedThemeRoot))  //indicates if it's a custom theme
        {
        	velocityCtx.put("sas_themeFrameworkVersion", "900000");
        }
        else
        {
        	velocityCtx.put("sas_themeFrameworkVersion", "");
        }
        
        // Only a null root falls back to embeddedThemeRoot; an empty root is still passed to
        // unquote as the theme URL.
        if (themeRoot == null) //static folder theme
        {
        	velocityCtx.put("sas_themeUrl", CommonsUtil.unquote(embeddedThemeRoot));
        }
        else //custom theme
        {
        	velocityCtx.put("sas_themeUrl", CommonsUtil.unquote(themeRoot));
        }
        return validTheme;
    }
}

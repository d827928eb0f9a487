/*
 * Declares the one hook a theme helper implements: filling the Velocity context for a theme.
 * CustomThemeServiceUtil caches the context's themeRoot only when the hook returns true.
 */
package com.ralnoro.commons.html.util;

import java.util.List;

import org.apache.velocity.VelocityContext;

public abstract class CustomThemeServiceUtilHelper {

    public abstract boolean setThemeProperties(VelocityContext velocityCtx, String themeId, String embeddedThemeUrl,
        String version, String cachedThemeRoot, boolean isThemeDecentralized, List<String> supportedThemeIds);
}

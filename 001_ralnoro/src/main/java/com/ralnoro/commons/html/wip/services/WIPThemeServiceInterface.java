/*
 * Declares theme operations: checking theme versions, storing uploaded zip data under a themes
 * location, and fetching a named or default ApplicationTheme.
 */
package com.ralnoro.commons.html.wip.services;

import com.ralnoro.commons.html.util.ApplicationTheme;

import java.util.List;

public interface WIPThemeServiceInterface {
    
    public List checkVersions( List themes, boolean doStaticTheme);
    public void uploadZip( byte[] data, String themesLocation, String zipFile);
    public ApplicationTheme getTheme( String themeName);
    public ApplicationTheme getDefaultTheme();

}

package com.ralnoro.commons.html.util;

/**
 * A theme of the web pages: its id and, for a custom theme, the URL its files are served from
 * (null for a theme served from the application's own static folder).
 */
public class ApplicationTheme {

    private String id;
    /**
     * Stays null until set. Null is how a theme from the application's own static folder is told
     * apart.
     */
    private String rootUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }
}

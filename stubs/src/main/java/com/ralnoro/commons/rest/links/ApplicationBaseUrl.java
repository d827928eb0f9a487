// Stand-in for the platform's link support: the base URL of the application as the current request reached it, kept per thread.
package com.ralnoro.commons.rest.links;

import java.net.MalformedURLException;
import java.net.URL;

public class ApplicationBaseUrl {

    private static final ThreadLocal<String> URL = new ThreadLocal<String>();

    public static String getUrl() {
        return URL.get();
    }

    /** Sets the base URL of the current thread; null clears it. */
    public static void setUrl(String url) throws MalformedURLException {
        if (url != null) {
            new URL(url);
        }
        URL.set(url);
    }
}

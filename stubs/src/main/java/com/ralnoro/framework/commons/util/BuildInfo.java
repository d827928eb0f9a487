// Stand-in for the platform's build information: version and build time of the running application, from build-info.properties on the classpath.
package com.ralnoro.framework.commons.util;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class BuildInfo {

    private final Properties props = new Properties();

    public BuildInfo() {
        try (InputStream in = BuildInfo.class.getResourceAsStream("/build-info.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (Exception e) {
            // no build information: the getters give null
        }
    }

    public String getBuildInfoVersion() {
        return props.getProperty("version");
    }

    /** A value of the application data ("app_version", ...), or null. */
    public String getApplicationDataValue(String key) {
        return props.getProperty(key);
    }

    /** The build time (property "timestamp", an instant such as 2024-01-31T12:00:00Z), or null. */
    public Date getBuildTimeStamp() {
        String ts = props.getProperty("timestamp");
        return ts == null ? null : new Date(java.time.Instant.parse(ts).toEpochMilli());
    }

    public String getFormattedBuildTimeStamp(Locale locale) {
        Date date = getBuildTimeStamp();
        return date == null ? null : DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale).format(date);
    }
}

package com.ralnoro.commons.html.wip.themeSourceUpload;

/**
 * A theme library shipped with the application: its name and version.
 */
public class ThemeContent {

    private String name;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Either part prints as "null" when unset. Name "base" and version "2.0" give "base 2.0".
        return name + " " + version;
    }
}

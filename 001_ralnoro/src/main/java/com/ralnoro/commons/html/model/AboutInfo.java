/*
 * Holder of the about-box strings, filled through setters and read through getters; every field
 * stays null until it is set, and no value is checked.
 */
package com.ralnoro.commons.html.model;

/**
 * What the about box shows: release, build date, the commons release and the site.
 */
public class AboutInfo {

    private String release;
    /**
     * The build date arrives as text that is already formatted, so no date formatting or locale
     * handling happens here.
     */
    private String formattedBuildDate;
    private String commonsRelease;
    /**
     * The site number is kept as a string next to the site name and is never parsed.
     */
    private String siteNumber;
    private String siteName;

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public String getFormattedBuildDate() {
        return formattedBuildDate;
    }

    public void setFormattedBuildDate(String formattedBuildDate) {
        this.formattedBuildDate = formattedBuildDate;
    }

    public String getCommonsRelease() {
        return commonsRelease;
    }

    public void setCommonsRelease(String commonsRelease) {
        this.commonsRelease = commonsRelease;
    }

    public String getSiteNumber() {
        return siteNumber;
    }

    public void setSiteNumber(String siteNumber) {
        this.siteNumber = siteNumber;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }
}

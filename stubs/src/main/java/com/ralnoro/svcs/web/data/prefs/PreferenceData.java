// Stand-in for the platform's preferences web data: one preference of a user (key and value).
package com.ralnoro.svcs.web.data.prefs;

public class PreferenceData {
    private String key;
    private String value;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}

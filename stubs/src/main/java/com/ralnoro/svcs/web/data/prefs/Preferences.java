// Stand-in for the platform's preferences web data: the preferences the preferences service returns.
package com.ralnoro.svcs.web.data.prefs;

import java.util.ArrayList;
import java.util.List;

public class Preferences {
    private List<PreferenceData> preferences = new ArrayList<PreferenceData>();

    public List<PreferenceData> getPreferences() { return preferences; }
    public void setPreferences(List<PreferenceData> preferences) { this.preferences = preferences; }
}

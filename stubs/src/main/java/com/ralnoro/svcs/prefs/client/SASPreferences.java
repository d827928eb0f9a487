// Stand-in for the platform's preferences client: reads a preference of the current user.
package com.ralnoro.svcs.prefs.client;

public interface SASPreferences {

    /** The preference's value, or the default when it is not set. */
    Object getPreference(String name, Object defaultValue);
}

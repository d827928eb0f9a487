package com.ralnoro.risk.modimp.services.directory;

/**
 * Holds the query filter key names that callers may pass when filtering libraries.
 */
public class LibraryFilter {

    // Query filter key for the data type of a library
    public static final String DATA_TYPE = "dataType";
}

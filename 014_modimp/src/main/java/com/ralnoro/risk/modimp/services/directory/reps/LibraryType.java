package com.ralnoro.risk.modimp.services.directory.reps;

/**
 * Possible values for a library's type.
 */
public enum LibraryType {
    /**
     * Built-in libraries.
     */
    builtIn,
    /**
     * User-defined libraries.
     */
    userDefined,
    /**
     * Shared libraries.
     */
    shared;
}

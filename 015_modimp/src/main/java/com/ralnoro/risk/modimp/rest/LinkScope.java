/*
 * Declares three link scopes, details, list and embedded, as plain enum constants.
 */
package com.ralnoro.risk.modimp.rest;

public enum LinkScope {
    DETAILS,
    LIST,
    EMBEDDED
}

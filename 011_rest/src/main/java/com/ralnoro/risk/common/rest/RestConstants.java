/*
 * Shared string constants: a JSON media-type suffix and a current-user placeholder.
 */
package com.ralnoro.risk.common.rest;

public class RestConstants
{
    public static final String JSON_VALUE = "+json";

    public static final String CURRENT_USER = "@currentUser";
}

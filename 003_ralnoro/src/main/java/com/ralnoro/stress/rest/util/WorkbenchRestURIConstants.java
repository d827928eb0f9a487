/*
 * Holds the application's base path, the REST path built by appending /rest, and a JSON suffix.
 */
package com.ralnoro.stress.rest.util;

public class WorkbenchRestURIConstants {

    public static final String SAS_STRESS_APP_JSON_VALUE = ("+json");

    public static final String APPLICATION_BASE_URL = "/SASRiskandFinanceWorkbench";

    public static final String APPLICATION_REST_BASE_URL = APPLICATION_BASE_URL + "/rest";

}

/*
 * Shared REST constants: the REST path segment, the link relation names, and the accepted media
 * types for named-entity collections.
 */
package com.ralnoro.risk.modinv.rest;

import com.ralnoro.commons.rest.util.ResourceCollection;

public interface RestURIConstants
{
    String REST_URL_PART = "/rest";
    String SAS_MIM_APP_JSON_VALUE = "+json";

    // relations
    String REL_SELF = "self";
    String REL_HELP = "help";
    String REL_DELETE = "delete";
    String REL_UPDATE = "update";
    String REL_CREATE = "create";
    String REL_CODE = "code";
    String REL_FILE = "file";

    /**
     * Computed once, when the interface is initialised, from these two media types.
     */
    String NAMED_ENTITY_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.modinv.rest.named.entity+json", "application/json");
}

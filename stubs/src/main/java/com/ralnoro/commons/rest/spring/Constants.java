// Stand-in for the platform's REST constants: the media type of a collection.
package com.ralnoro.commons.rest.spring;

import org.springframework.http.MediaType;

public class Constants {

    public static final MediaType COLLECTION_JSON = MediaType.valueOf("application/vnd.sas.collection+json");
}

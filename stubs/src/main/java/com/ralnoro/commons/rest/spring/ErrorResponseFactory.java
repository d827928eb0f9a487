// Stand-in for the platform's error response helper: the headers of an error response.
package com.ralnoro.commons.rest.spring;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public final class ErrorResponseFactory {
    /** Media type of an error body. */
    public static final MediaType ERROR_MEDIA_TYPE = MediaType.valueOf("application/vnd.sas.error+json;charset=UTF-8");

    private ErrorResponseFactory() {
    }

    /**
     * Headers for an error response: the given content type, else the error media type, or plain
     * JSON when the request accepts JSON but not the error type.
     */
    public static HttpHeaders errorContentTypeHeader(HttpServletRequest request, MediaType contentType) {
        MediaType type = contentType;
        if (type == null) {
            type = ERROR_MEDIA_TYPE;
            String accept = request != null ? request.getHeader(HttpHeaders.ACCEPT) : null;
            if (accept != null && !accept.contains("vnd.sas.error") && accept.contains("application/json")) {
                type = MediaType.APPLICATION_JSON_UTF8;
            }
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        return headers;
    }
}

package com.ralnoro.risk.modinv.util;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.risk.modinv.rest.reps.ErrorDetailsRep;
import com.ralnoro.risk.modinv.services.MimException;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Static methods for working with /RESTful requests and entities.
 * 
 */
public class RestUtils {

	/** Response header for a date (time) at which a resource or entity was modified */
	public static final String LAST_MODIFIED = "Last-Modified";

	/** Prefix for a weak eTag */
	public static final String WEAK_ETAG_PREFIX = "W/";


	@NonNull
	public static String hashCodeToWeakETag(int hashCode) {
		// For example, hash 255 gives W/"ff".
		return buildETag(hashCode, true);
	}

	@NonNull
	public static String hashCodeToETag(int hashCode) {
		return buildETag(hashCode, false);
	}

	public static String toETag(long value) {
		// Decimal, unlike the hex used by hashCodeToETag, so the two kinds of tag for the same
		// number never compare equal.
		return "\"" + value + "\"";
	}

	private static String buildETag(int hashCode, boolean weak) {
		// The capacity of 10 covers up to eight hex digits plus two quotes.
		StringBuilder b = new StringBuilder(10 + (weak ? WEAK_ETAG_PREFIX.length() : 0));
		if (weak) b.append(WEAK_ETAG_PREFIX);

		b.append('"')
		 .append(Integer.toHexString(hashCode))
		 .append('"');

		return b.toString();
	}

	@NonNull
	public static HttpHeaders addHeaders(@Nullable HttpHeaders headers, long lastModified, @Nullable String etag) {
		if (headers == null)
			headers = new HttpHeaders();
		// Zero or a negative time means unknown, so no Last-Modified header is added.
		if (lastModified > 0)
			headers.add(LAST_MODIFIED, Timestamp.headerTimestamp(new DateTime(lastModified)));
		if (etag != null)
			headers.setETag(etag);
		return headers;
	}

	@NonNull
	public static String getUrlWithParams(@NonNull HttpServletRequest request, @NonNull String resourceUrl) {
		// The query string is appended as it comes from the request, without any decoding.
		String params = request.getQueryString() == null ? "" :  ("?" + request.getQueryString());
		String uri = resourceUrl + params;
		return uri;
	}

	/**
	 * Gets the REST resource path for a parameterized resource (e.g. /rest/textVariables/{id}).
	 * 
	 * @param resource
	 * @param parameter
	 * @return
	 */
	@NonNull
	public static String getRestPath(@NonNull String resource, int parameter) {
		return resource + "/" + parameter;
	}

	/**
	 * Gets the REST resource path for a subresource (e.g. /rest/modelobjects/linked).
	 * 
	 * @param resource
	 * @param subresources
	 * @return
	 */
	@NonNull
	public static String getRestPath(@NonNull String resource, Object... subresources) {
		StringBuilder sb = new StringBuilder(resource);
		for (Object object: subresources) {
			// A null subresource throws NullPointerException. A leading slash is not doubled, but
			// a trailing slash on resource is.
			final String text = object.toString();
			if (!text.startsWith("/")) {
				sb.append("/");
			}
			sb.append(text);
		}
		return sb.toString();
	}

	@NonNull
	public static String getFullInventoryRestPath(@NonNull String resource, Object... subresources) {
		// Prefixes the application's fixed context and REST root.
		return "/SASRiskModelExecutionLibrary/rest" + getRestPath(resource, subresources);
	}

	@NonNull
	public static String getRelativeRestPath(@NonNull String resource) {
		return resource;
	}

	/**
	 * Create the standard "self" link for a ResourceCollection.
	 * @param collection
	 * @param uri
	 * @return
	 */
	public static Link createSelfLink(ResourceCollection<?> collection, String uri) {
		final Link selfLink = new Link(HttpMethod.GET.name(), "self", uri);
		selfLink.setType("application/vnd.sas.collection+json");
		selfLink.setTitle(collection.getName());
		return selfLink;
	}
	/**
	 * Add a self link.
	 */
	public static void addSelfLink(ResourceCollection<?> collection, String uri) {
		final Link selfLink = createSelfLink(collection, uri);
		List<Link> links = collection.getLinks();
		// Creates the links list when the collection has none, so the self link is never lost.
		if (links == null) {
			links = new ArrayList<Link>();
			collection.setLinks(links);
		}
		links.add(selfLink);
	}
	/*
	 * Builds the JSON error details listing each name under the given field name.
	 */
	public static String getErrorDetailsJson(List<String> names, String fieldName)
	{
		ErrorDetailsRep errorDetailsRep = new ErrorDetailsRep();
		errorDetailsRep.setPrimaryFieldName(fieldName);
		ArrayList<ErrorDetailsRep.Item> items = new ArrayList<ErrorDetailsRep.Item>(names.size());
		for (String name : names)
		{
			ErrorDetailsRep.Item map = new ErrorDetailsRep.Item();
			map.put(fieldName, name);
			items.add(map);
		}
		// With an empty names list the items array is empty, not null.
		errorDetailsRep.setItems(items.toArray(new ErrorDetailsRep.Item[0]));
		try
		{
			return new ObjectMapper().writeValueAsString(errorDetailsRep);
		}
		catch (Exception e)
		{
			// Serialization failures are wrapped as unchecked exceptions so callers need not
			// declare them.
			throw new RuntimeException(e);
		}
	}
	/*
	 *  Convenience variant of the one above for a single int id.
	 */
	public static String getErrorDetailsJson(int id, String idField)
	{
		return getErrorDetailsJson(Arrays.asList(String.valueOf(id)), idField);
	}
	/*
	 * Creates an error that conforms to the more generalized error structure.
	 */
	public static com.ralnoro.commons.rest.util.Error createError(MimException e)
	{
		Links links = new Links();
		com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(e.getHttpStatus().value(), e.getErrorType().getCode(), e.getMessage(),
					e.getDetails(),e.getRemedy(), links);
		return error;
	}
	
	public static ResponseEntity<com.ralnoro.commons.rest.util.Error> createErrorResponseEntity(MimException e,  HttpServletRequest request) {
		com.ralnoro.commons.rest.util.Error error = createError(e);
		return createErrorResponseEntity(error,request);
	}
	
	public static ResponseEntity<com.ralnoro.commons.rest.util.Error> createErrorResponseEntity(com.ralnoro.commons.rest.util.Error error,  HttpServletRequest request) {
	
		// The response status comes from the error's own code, which must be a valid HttpStatus or
		// valueOf throws.
		return new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error,  ErrorResponseFactory.errorContentTypeHeader(request,null) ,HttpStatus.valueOf(error.getHttpStatusCode()));
	}
	/*
	 * Creates a RestException with a message text that generically describes
	 * the nature of the error, e.g. "Failed to find metadata for data set X in
	 * inventory.", taking status, code, details and remedy from the given exception.
	 */
	public static RestException createRestException(MimException e,String message)
		throws RestException
	{
		Links links = new Links();
		// The message given here replaces the message of e, but e is kept as the cause.
		RestException restException = new RestException(new com.ralnoro.commons.rest.util.Error(e.getHttpStatus().value(), e.getErrorType().getCode(), message,
				e.getDetails(),e.getRemedy(), links), e);
		return restException;
	}

}

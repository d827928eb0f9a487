package com.ralnoro.risk.modimp.util;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.risk.modimp.rest.reps.ErrorDetailsRep;
import com.ralnoro.risk.modimp.rest.reps.ErrorDetailsRep.Item;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Utility methods used to support the construction of REST APIs.
 */
public class RestUtils {

	public static final String LAST_MODIFIED = "Last-Modified";
	public static final String WEAK_ETAG_PREFIX = "W/";

	private static final String ID_FIELD = "id";

	private static final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Calculates a weak ETag of the provided hashcode.
	 */
	@Nonnull
	public static String hashCodeToWeakETag(int hashCode) {
		return buildETag(hashCode, true);
	}

	/**
	 * Calculates a <strong>strong</strong> ETag of the provided hashcode.
	 */
	@Nonnull
	public static String hashCodeToETag(int hashCode) {
		return buildETag(hashCode, false);
	}

	/**
	 * Calculates a strong ETag of the provided long value
	 */
	public static String toETag(long value) {
		// Uses decimal, not hex, so 255 yields "255" in quotes; these tags never match ones built
		// from hash codes.
		return '\"' + Long.toString(value) + '\"';
	}

	private static String buildETag(int hashCode, boolean weak) {
		// Capacity covers up to 8 hex digits of an int plus two quotes and the optional "W/"
		// prefix, e.g. -1 gives "ffffffff" and the weak form W/"ffffffff" is 12 chars.
		StringBuilder b = new StringBuilder(8 + 2 + (weak ? WEAK_ETAG_PREFIX.length() : 0));
		if (weak) {
			b.append(WEAK_ETAG_PREFIX);
		}
		b.append('\"');
		// Negative hash codes print as unsigned hex, so -1 becomes "ffffffff" rather than "-1".
		b.append(Integer.toHexString(hashCode));
		b.append('\"');
		return b.toString();
	}

	/**
	 * Returns the given headers (or a new set if passed headers are null) updated with the values provided.
	 *
	 * @param headers      Optional. The headers to update. Will new instance of HttpHeaders if null.
	 * @param lastModified Optional. The "last modified" header to set. Specify 0 to skip setting this header.
	 * @param etag         Optional. The etag header to set. Specify null to skip setting this header. Note that use of weak etags is
	 *                     preferred; see {@link #hashCodeToWeakETag(int)}
	 * @return The created or updated headers (same instance as passed, if any).
	 */
	@Nonnull
	public static HttpHeaders addHeaders(@Nullable HttpHeaders headers, long lastModified, @Nullable String etag) {
		if (headers == null) {
			headers = new HttpHeaders();
		}
		// Zero or any negative value skips the header, so the epoch itself can never be sent as
		// Last-Modified.
		if (lastModified > 0) {
			// Uses add, so calling twice on the same headers yields two Last-Modified values.
			headers.add(RestUtils.LAST_MODIFIED, Timestamp.headerTimestamp(new DateTime(lastModified)));
		}
		if (etag != null) {
			headers.setETag(etag);
		}
		return headers;
	}

	/**
	 * Post-pends the current servlet request's paramaters to the given URL.  If there aren't any parameters, the original URL is returned.
	 * The parameters are postpended with '?' as the first delimiter, followed by all parameters delimited by '&'.
	 */
	@Nonnull
	public static String getUrlWithParams(@Nonnull final HttpServletRequest request, @Nonnull final String resourceUrl) {
		// The query string is appended as received, without re-encoding; an empty but non-null
		// query string still yields a trailing "?".
		String s = request.getQueryString() == null ? "" : "?" + request.getQueryString();

		return resourceUrl + s;
	}

	/**
	 * Post-pends the given parameters to the given URL.  If the parameters String array is null or empty, the original URL is returned.  The
	 * parameters are postpended with '?' as the first delimiter followed by all parameters delimited by '&'.
	 */
	@Nonnull
	public static String getUrlWithParams(@Nonnull final String resourceUrl, @Nonnull final String... parameters) {
		// Null or empty entries inside the array are still joined, so {"a", null} yields "?a&".
		String s = parameters == null || parameters.length == 0 //
				? "" //
				: "?" + StringUtils.join(parameters, "&");

		return resourceUrl + s;
	}

	/*
	 * (non-Javadoc)
	 *
	 * Ensures that a string will be formatted to "/root/index".
	 */
	@Nonnull
	public static String getRestPath(@Nonnull String resource, int parameter) {
		return resource +
				"/" +
				parameter;
	}

	/*
	 * (non-Javadoc)
	 *
	 * Ensures that a string will be formatted to "/root/segment1/segment2/...".
	 *
	 * @param resource the initial resource @param subresources optional path to append
	 *
	 * @return the reformatted resource
	 */
	@Nonnull
	public static String getRestPath(@Nonnull final String resource, final Object... subresources) {
		StringBuilder sb = new StringBuilder(resource);
		for (final Object object : subresources) {
			// A null subresource throws NullPointerException here.
			String text = object.toString();
			// A leading slash is added only when missing, so "x" and "/x" both give "/root/x"; a
			// trailing slash on the resource is not trimmed and can yield "//".
			if (!text.startsWith("/")) {
				sb.append("/");
			}
			sb.append(text);
		}

		return sb.toString();
	}

	/**
	 * Returns a fully qualified REST API path for any MIP inventory resource given a sub-service, e.g., /catalogs
	 *
	 * @param resource    to formatted with the full path
	 * @param subresources optional path to append
	 * @return the full inventory REST path
	 */
	@Nonnull
	public static String getFullInventoryRestPath(@Nonnull final String resource, final Object... subresources) {
		// The root prefix is prepended to the joined path, e.g. "/catalogs", 5 gives
		// "/SASModelImplementationPlatform/rest/catalogs/5".
		return "/SASModelImplementationPlatform/rest" + RestUtils.getRestPath(resource, subresources);
	}

	/*
	 * (non-Javadoc)
	 *
	 * Given a resource, this method will return the same resource. It is mainly used to distinguish between fully qualified REST APIs and
	 * relative ones.
	 *
	 */
	@Nonnull
	public static String getRelativeRestPath(@Nonnull final String resource) {
		return resource;
	}

	public static Link createSelfLink(ResourceCollection<?> collection, String uri) {
		Link selfLink = new Link(HttpMethod.GET.name(), "self", uri);
		selfLink.setType("application/vnd.sas.collection+json");
		selfLink.setTitle(collection.getName());
		return selfLink;
	}

	/**
	 * Creates the link list if absent; otherwise appends, so repeated calls add duplicate self
	 * links.
	 */
	public static void addSelfLink(ResourceCollection<?> collection, String uri) {
		Link selfLink = createSelfLink(collection, uri);
		List<Link> links = collection.getLinks();
		if (links == null) {
			links = new ArrayList<Link>();
			collection.setLinks(links);
		}
		links.add(selfLink);
	}

	public static String getErrorDetailsJson(List<String> names, String fieldName, String itemTitle) {
		ErrorDetailsRep errorDetailsRep = new ErrorDetailsRep();
		errorDetailsRep.setPrimaryFieldName(fieldName);
		errorDetailsRep.setItemTitle(itemTitle);

		// Each name becomes one item keyed by fieldName; an empty list produces an empty items
		// array.
		ArrayList<ErrorDetailsRep.Item> items = new ArrayList<ErrorDetailsRep.Item>(names.size());
		for (String name : names) {
			Item map = new Item();
			map.put(fieldName, name);
			items.add(map);
		}

		Item[] array = items.toArray(new Item[0]);
		errorDetailsRep.setItems(array);

		// Serialization failures surface as unchecked exceptions so callers need no throws clause.
		try {
			return objectMapper.writeValueAsString(errorDetailsRep);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getErrorDetailsWithIdJson(List<Integer> ids) {
		ArrayList<String> strings = new ArrayList<String>(ids.size());
		for (Integer id : ids) {
			strings.add(String.valueOf(id));
		}
		return getErrorDetailsJson(strings, ID_FIELD, null);
	}

	public static String getErrorDetailsJson(Map<String, List<String>> names, String fieldName, String itemTitle) {
		ErrorDetailsRep errorDetailsRep = new ErrorDetailsRep();
		errorDetailsRep.setPrimaryFieldName(fieldName);
		errorDetailsRep.setItemTitle(itemTitle);

		ArrayList<ErrorDetailsRep.Item> items = new ArrayList<ErrorDetailsRep.Item>(names.size());
		for (Entry<String, List<String>> name : names.entrySet()) {
			Item map = new Item();
			// Each entry becomes one item whose text is the key plus the comma-joined users,
			// formatted by the localized pattern; map iteration order decides item order.
			map.put(fieldName,
					MessageFormat.format(Messages.getString("Common.IsUsedBy.fmt"), name.getKey(), StringUtils.join(
							name.getValue(), ", ")));
			items.add(map);
		}

		Item[] array = items.toArray(new Item[0]);
		errorDetailsRep.setItems(array);

		try {
			return objectMapper.writeValueAsString(errorDetailsRep);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getErrorDetailsJson(int id, String idField) {
		return getErrorDetailsJson(Arrays.asList(String.valueOf(id)), idField, null);
	}

	public static Error createError(MimException e) {
		Links emptyLinks = new Links();
		// Links are always empty; status, code, details and remedy come from the exception.
		Error error = new Error(e.getHttpStatus().value(), e.getErrorType().getCode(), e.getMessage(), e.getDetails(), e.getRemedy(),
				emptyLinks);
		return error;
	}

	public static ResponseEntity<Error> createErrorResponseEntity(MimException e, HttpServletRequest request) {
		Error error = createError(e);
		return createErrorResponseEntity(error, request);
	}

	/**
	 * Only use this version if can't pass opaque MimException.
	 */
	public static ResponseEntity<Error> createErrorResponseEntity(Error error, HttpServletRequest request) {
		// The response status is taken from the error's own code; HttpStatus.valueOf throws for a
		// code it does not know.
		return new ResponseEntity<Error>(error, ErrorResponseFactory.errorContentTypeHeader(request, null), HttpStatus.valueOf(error
				.getHttpStatusCode()));
	}

	public static RestException createRestException(MimException e, String message) throws RestException {
		Links emptyLinks = new Links();
		// Same as createError but with the caller's message in place of the exception's.
		return new RestException(new Error(e.getHttpStatus().value(), e.getErrorType().getCode(), message, e.getDetails(), e
				.getRemedy(), emptyLinks), e);
	}

	/**
	 * URL-encodes the given value using UTF-8.
	 */
	public static String encodeUrl(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String decodeUrl(final String name) {
		try {
			return URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * URL-encodes a path, replacing each '/' with a tab character first.
	 */
	public static String encodePathUrl(final String name) {
		// Slashes become tabs before encoding so the value encodes as one path segment;
		// decodePathUrl reverses this, so a literal tab in the input comes back as '/'.
		String temp = name.replace("/", "\t");
		return encodeUrl(temp);
	}

	/**
	 * URL-decodes a path, turning tab characters back into '/'.
	 */
	public static String decodePathUrl(final String name) {
		// Decoding happens before the tab swap, so "%09" also turns into '/'.
		return decodeUrl(name).replace("\t", "/");
	}

	/**
	 * Rejects the whole collection as a bad request on the first null; an empty collection passes.
	 */
	public static void assertNoNullIds(Collection<?> collection) {
		for (Object id : collection) {
			if (id == null) {
				throw new MimBadRequestException(MimErrorType.BAD_ID, Messages.getString("Common.Error.InvalidId.txt"));
			}
		}
	}

	public static Link findLink(List<Link> rootLinks, String linkRel, boolean throwIfNotFound) throws Exception {
		for (Link link : rootLinks) {
			// Comparison is case-sensitive; the first matching rel wins.
			if (link.getRel().equals(linkRel)) {
				return link;
			}
		}
		// When throwIfNotFound is false, callers must handle a null result.
		if (throwIfNotFound)
			throw new Exception("Failed to find rel \"" + linkRel + "\", links: " + rootLinks);

		return null;
	}

}

package com.ralnoro.risk.modimp.util;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.risk.common.rest.utils.CacheControlUtils;
import com.ralnoro.risk.modimp.rest.reps.ErrorDetailsRep;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.model.reps.LoadStatusRep;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.InputStream;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FileInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.StreamUtils;

/**
 * This class contains all the utility methods to create URLs, ETags, media type guesser based od against URL
 */
public class RestUtils {

	private static final Logger logger = Logger.getLogger(RestUtils.class);

	public static final String NO_CACHE="no-cache";
    public static final String CONSTANT_ETAG ="\"constant\"";
    public static final String HEADER_ETAG ="ETag";
    public static final String HEADER_CONTENT_DISPOSITION ="Content-Disposition";
    public static final String HEADER_IF_MATCH="If-Match";
    public static final String HEADER_CACHE_CONTROL="Cache-Control";
    public static final String HEADER_CONTENT_ATTACHMENT="attachment";
    public static final int HTTP_PRECON_REQUIRED = 428;
    private static final String ID_FIELD = "id";
	private static final ObjectMapper objectMapper = new ObjectMapper();

    public static String buildETag(SecuredMipEntityBase entity) {
    	return CacheControlUtils.buildETag(entity.getUpdatedTime());
    }

	public static final String LAST_MODIFIED = "Last-Modified";
	public static final String WEAK_ETAG_PREFIX = "W/";

	/**
	 * Calculates a weak ETag of the provided hashcode.
	 */
	@Nonnull
	public static String hashCodeToWeakETag(int hashCode) {
		StringBuilder b = new StringBuilder(WEAK_ETAG_PREFIX);
		// Negative hash codes print as unsigned hex, so -1 becomes "ffffffff" rather than "-1".
		return b.append('\"').append(Integer.toHexString(hashCode)).append('\"').toString();
	}

	/**
	 * Calculates a strong ETag of the provided long value
	 */
	public static String toETag(long value) {
		return '\"' + Long.toString(value) + '\"';
	}

	/**
	 * Returns the given headers (or a new set if passed headers are null) updated with the values provided.
	 *
	 * @param headers      Optional. The headers to update. Will new instance of HttpHeaders if null.
	 * @param lastModified Optional. The "last modified" header to set. Specify 0 to skip setting this header.
	 * @param etag         Optional. The etag header to set. Specify null to skip setting this header.
	 * @return The created or updated headers (same instance as passed, if any).
	 */
	@Nonnull
	public static HttpHeaders addHeaders(@Nullable HttpHeaders headers, long lastModified, @Nullable String etag) {
		if (headers == null) {
			headers = new HttpHeaders();
		}
		if (lastModified > 0) {
			headers.add(LAST_MODIFIED, Timestamp.headerTimestamp(new DateTime(lastModified)));
		}
		if (etag != null) {
			headers.setETag(etag);
		}
		return headers;
	}

	/**
	 * Creates the link list if absent; otherwise appends, so repeated calls add duplicate self
	 * links.
	 */
	public static void addSelfLink(ResourceCollection<?> collection, String uri) {
		Link selfLink = new Link(HttpMethod.GET.name(), "self", uri);
		selfLink.setType("application/vnd.sas.collection+json");
		selfLink.setTitle(collection.getName());
		List<Link> links = collection.getLinks();
		if (links == null) {
			links = new ArrayList<Link>();
			collection.setLinks(links);
		}
		links.add(selfLink);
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


    /**
     * Add query parameters to a URL
     * @param request current HTTP request
     * @param resourceUrl the URL to inject query parameters
     * @return modified (if appropriate) resourceUrl
     */
    @Nonnull
    public static String getUrlWithParams(@Nonnull HttpServletRequest request, @Nonnull String resourceUrl) {

		// The raw query string is appended unchanged, so any encoding the client used is kept.
		String params = request.getQueryString() == null ? "" : "?" + request.getQueryString();

		String uri = resourceUrl + params;
		return uri;
	}

    /**
     * Add query parameters to a URL
     * @param resourceUrl the URL to inject query parameters
     * @param params nullable array of query parameters such as "viewSuccessorsAndLeaves=true"
     * @return modified (if appropriate) resourceUrl
     */
    @Nonnull
	public static String getUrlWithParams(@Nonnull String resourceUrl, @Nonnull String ... params) {

		// A null or empty varargs array adds no "?", and parameters are joined as they are,
		// without encoding.
		String paramsStr = params == null || params.length == 0 ? "" : "?" + StringUtils.join(params, "&");

		String uri = resourceUrl + paramsStr;
		return uri;
	}
    
    /**
     * Build a REST URL from two parts
     * @param resource the resource path such as "/models"
     * @param parameter the ID of the entity
     * @return built URL
     */
    @Nonnull
    public static String getRestPath(@Nonnull String resource, int parameter) {
    	// Only an int ID is accepted here, so the result is always resource plus a single "/" and
    	// the number, e.g. "/models" and 6 give "/models/6".
    	return resource + "/" + parameter;
    }

    /**
     * Build a REST URL such as "/models/6/uris/123"
     * @param resource first part of the path such as "/models"
     * @param subresources any number of subresources (such as strings or numbers) that follow the path such as {6, "uris", 123}
     * @return the built URL
     */
    @Nonnull
    public static String getRestPath(@Nonnull String resource, Object... subresources) {
    	// Each subresource is joined with "/" unless its text already starts with one, so {6,
    	// "/uris", 123} and {6, "uris", 123} both give "/models/6/uris/123". A null element fails
    	// on toString().
    	StringBuilder sb = new StringBuilder(resource);
    	for (Object object : subresources) {
			String text = object.toString();
			if (!text.startsWith("/")) {
				sb.append("/");
			}
			sb.append(text);
		}
    	return sb.toString();
    }
    
    @Nonnull
    public static String getFullInventoryRestPath(@Nonnull String resource, Object... subresources) {
    	// Fixed context prefix, e.g. "/models", 6 gives
    	// "/SASModelImplementationPlatform/rest/models/6".
    	return "/SASModelImplementationPlatform/rest" +
				   RestUtils.getRestPath(resource, subresources);
	}

    /**
     * @param resource first part of the path such as "/models"
     * @return the given path unchanged
     */
    @Nonnull
    public static String getRelativeRestPath(@Nonnull String resource) {
        return resource;
    }

    public static String getErrorDetailsJson(List<String> names, String fieldName, String itemTitle) {
    	ErrorDetailsRep errorDetailsRep = new ErrorDetailsRep();
		errorDetailsRep.setPrimaryFieldName(fieldName);
		errorDetailsRep.setItemTitle(itemTitle);
		ArrayList<ErrorDetailsRep.Item> items = new ArrayList<ErrorDetailsRep.Item>(names.size());
		for (String name : names) {
			ErrorDetailsRep.Item map = new ErrorDetailsRep.Item();
			map.put(fieldName, name);
			items.add(map);
		}
		// An empty input list yields an empty items array, not a null one.
		errorDetailsRep.setItems(items.toArray(new ErrorDetailsRep.Item[0]));
		try {
			return objectMapper.writeValueAsString(errorDetailsRep);
		} catch (Exception e) {
			// Serialization failures are rethrown unchecked so callers do not have to declare
			// them.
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
		for (Map.Entry<String, List<String>> name : names.entrySet()) {
			ErrorDetailsRep.Item map = new ErrorDetailsRep.Item();
			// One item per map entry, in the map's iteration order; the key and the comma-joined
			// value list fill the format pattern.
			map.put(fieldName, MessageFormat.format(Messages.getString("Common.IsUsedBy.fmt"), name.getKey(), StringUtils.join(name.getValue(), ", ")));
			items.add(map);
		}
		errorDetailsRep.setItems(items.toArray(new ErrorDetailsRep.Item[0]));

		try {
			return objectMapper.writeValueAsString(errorDetailsRep);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getErrorDetailsJson(ArrayList<LoadStatusRep> failedLoadStatuses, String fieldName,
			String itemTitle) {
		ErrorDetailsRep errorDetailsRep = new ErrorDetailsRep();
		errorDetailsRep.setPrimaryFieldName(fieldName);
		errorDetailsRep.setItemTitle(itemTitle);
		ArrayList<ErrorDetailsRep.Item> items = new ArrayList<ErrorDetailsRep.Item>(failedLoadStatuses.size());
		for (LoadStatusRep failedLoadStatus : failedLoadStatuses) {
			ErrorDetailsRep.Item map = new ErrorDetailsRep.Item();
			map.put(fieldName,
					MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"), failedLoadStatus.getLoadId(),
							failedLoadStatus.getMessage() + ", "));
			items.add(map);
		}
		errorDetailsRep.setItems(items.toArray(new ErrorDetailsRep.Item[0]));

		try {
			return objectMapper.writeValueAsString(errorDetailsRep);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getErrorDetailsJson(int id, String idField) {
		return getErrorDetailsJson(Arrays.asList(String.valueOf(id)), idField, null);
	}

	public static RestException createRestException(MimException e, String message) throws RestException {
		Links links = new Links();
		return new RestException(new com.ralnoro.commons.rest.util.Error(e.getHttpStatus().value(), e.getErrorType().getCode(), message, e.getDetails(), e.getRemedy(), links), e);
	}

	public static String encodeUrl(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 encoder is a default
			throw new IllegalArgumentException(e);
		}
	}

	public static String decodeUrl(String name) {
		try {
			return URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String encodePathUrl(String name) {
		// Slashes are swapped for tabs before encoding, so a name such as "a/b" becomes "a%09b"
		// and cannot be read as extra path segments. decodePathUrl reverses this, which means a
		// name that really contains a tab comes back with a slash instead.
		return encodeUrl(name.replace("/", "\t"));
	}

	public static String decodePathUrl(String name) {
		// Decoding happens before the tab-to-slash swap, the exact reverse of encodePathUrl,
		// because the tab only appears once "%09" has been decoded.
		return decodeUrl(name).replace("\t", "/");
	}
   
	/**
	 * Finds a given link
	 * @param rootLinks list of links to search within
	 * @param linkRel rel (such as "steps") to find
	 * @param throwIfNotFound should an exception be thrown if link is not found
	 * @return the found link or null if no such link exists and <tt>throwIfNotFound == false</tt>
	 * @throws Exception if the link is not found and <tt>throwIfNotFound == true</tt> 
	 */
	public static Link findLink(List<Link> rootLinks, String linkRel, boolean throwIfNotFound) throws Exception {
		for (Link link : rootLinks) {
			// Returns the first link with a matching rel; a link whose rel is null causes a
			// NullPointerException.
			if (link.getRel().equals(linkRel)) {
				return link;
			}
		}
		if (throwIfNotFound) {
			throw new Exception("Failed to find rel \"" + linkRel + "\", links: " + rootLinks);
		}
		return null;
	}

	/**
	 * Sends the contents of the given file to the given response (consumer of given filerefServiceInterface)
	 * @param fileToRead handle to the file
	 * @param transferFileName the name of the file being downloaded
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param mediaType a media type like "text/plain" or "text/html"
	 * @throws MimException        on any problems
	 */
	public static void streamFile(FilerefServiceInterface fileToRead, String transferFileName, HttpServletRequest request,
			HttpServletResponse response, String mediaType) throws MimException {

		InputStream stream = null;

		try {
			StreamOpenModeType mode = StreamOpenModeType.READ;
			BinaryStreamServiceInterface binaryStream = fileToRead.openBinaryStream(mode);
			stream = new InputStream(binaryStream);

			FileInfo fileInfo = fileToRead.getFileInfo();

			response.setContentType(mediaType);
			// The size is set as a long so that files of 2 GB or more keep their full length.
			response.setContentLengthLong((long) fileInfo.getFilesize());

			// build the filename appropriately for the browser
			String fname = RestUtils.encodeUrl(transferFileName).replace("+", "%20");
			// The filename uses the extended filename*=UTF-8'' form, so it has to be
			// percent-encoded first. URLEncoder turns spaces into "+", so those are changed to
			// "%20".
			response.addHeader(RestUtils.HEADER_CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + fname);

			// add ETag to the response
			response.addHeader(HEADER_ETAG, CacheControlUtils.buildETag(fileToRead.getFileInfo().getModifiedTime().getTimeInMillis()));

			// Headers must be set before copying starts, because writing to the output stream can
			// commit the response.
			StreamUtils.copy(stream, response.getOutputStream());
		} catch (Exception e) {
			logger.error(String.format("Exception encountered when attempting to stream file %s", transferFileName), e);
			// Every failure in opening, reading or writing, including errors after part of the
			// body was already sent, is reported as 409 CONFLICT with a download error, and the
			// original exception is only logged.
			throw new MimException(HttpStatus.CONFLICT,
					MimErrorType.UNABLE_DOWNLOAD,
					MessageFormat.format(Messages.getString("RestUtils.Error.DownloadFileException.fmt"),
							transferFileName),
					Messages.getString("Common.Remedy.ContactSystemAdministrator.txt"));
		} finally {
			// Errors on close are swallowed so they cannot replace the exception thrown from the
			// catch block or hide a successful download.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}

	}
	

	public static void validatePreconditionNotNull(String ifMatch) {
		// Only a missing header is rejected here, with 428. An empty string passes and is left for
		// validatePreconditionMatches to compare.
		if (ifMatch == null) {
			throw new MimException(HttpStatus.PRECONDITION_REQUIRED,
					MimErrorType.PRECONDITION_FAILED,
					Messages.getString("Common.Error.PreconditionRequiredForPut.txt"),
					(String) null
			);
		}
	}

	/**
	* Ensure that the given path id and the object id (from JSON) match
	* @param programId id representing path id
	* @param id id representing object id
	* @throws MimBadRequestException if the given id(s) doesn't match
	*/
	public static void validateIdsMatch(int programId, int id) {
		if (programId != id) {
			throw new MimBadRequestException(MimErrorType.BAD_ID,
					Messages.getString("Common.Error.ItemIdAndPathIdDontMatch.txt")
			);
		}
	}
	/**
	 * Validate that preconditon parameter matches given modified date
	 * @param entity
	 * @param ifMatch
	 * @throws MimException
	 */
	public static void validatePreconditionMatches(SecuredMipEntityBase entity, String ifMatch) {
		// check if the given precondition matches
		String etag = RestUtils.buildETag(entity);

		// The ETag is rebuilt from the entity's updated time and compared as an exact string, so a
		// missing If-Match (null) also fails here with 412. validatePreconditionNotNull is the
		// check that gives 428 for a missing header.
		if (!etag.equals(ifMatch)) {
			// precondition failed
			logger.info(String.format("Precondition failed on %s, modTime: %d, ifMatch: %s", entity, entity.getUpdatedTime().getTime(), ifMatch));
			throw new MimException(HttpStatus.PRECONDITION_FAILED,
					MimErrorType.PRECONDITION_FAILED,
					Messages.getString("Common.Error.PreconditionFailedForPut.txt"),
					Messages.getString("Common.Error.PreconditionFailedForPut.Remedy.txt")
			);
		}
	}

	/**
	 * Replace each {.*} pattern in <tt>path</tt> in turn with the next value from <tt>values</tt>
	 * @param path path with values replaced <p>For example, calling with "/models/{modelId}" and "3" returns "/models/3"</p>
	 * @param values values to use
	 */
	public static String replacePathvars(String path, String ... values) {
		for (String val : values) {
			// The reluctant ".*?" matches one placeholder at a time, e.g.
			// "/models/{modelId}/runs/{runId}" with "3","7" gives "/models/3/runs/7". Extra values
			// are ignored once no placeholder is left, and values are used as regex replacement
			// text, so "$" or "\" in a value is interpreted.
			path = path.replaceFirst("\\{.*?\\}", val);
		}
		return path;
	}

	/**
	 * Guesses the media type based on the provided filename
	 * @param path assumed filename
	 */
	public static String guessMediaType(String path) {
		String mediaTypeString;
		// The extension check is case-sensitive, so "X.PDF" falls through to
		// application/octet-stream.
		if (path.endsWith(".pdf")) {
			mediaTypeString = "application/pdf";
		} else if (path.endsWith(".log")) {
			mediaTypeString = "text/plain";
		} else if (path.endsWith(".sas")) {
			mediaTypeString = "text/vnd.sas.source.sas";
		} else {
		    mediaTypeString = "application/octet-stream";
		}
		return mediaTypeString;
	}

	/**
	 * Throws an exception if given modeling system mip entity base is not saveable externally (due to POST, PUT or DELETE from the front end),
	 * that is it is a part of a different modeling system
	 * @param modelingSystemMipEntityBase
	 * @throws MimBadRequestException if given entity is not saveable externally
	 */
	public static void validateExternalSave(ModelingSystemMipEntityBase modelingSystemMipEntityBase) {
		// Any non-null modeling system id blocks external saves, whatever its value.
		if (modelingSystemMipEntityBase.getModelingSystemId() != null) {
			throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM,
					Messages.getString("Common.Error.CantModifyItemInModelingSystem.txt"));
		}
	}

	public static String getCollectionAccepts(String mediaTypeJson) {
		return ResourceCollection.accepts(mediaTypeJson, "application/json");
	}
}

/*
 * Builds links and URIs and searches link lists. makeLink and rewriteLink both produce StressLink
 * objects, and the shorter overloads fill the missing trailing type fields with null. findLink
 * adds an exception on top of findOptionalLink for callers that need the link to exist, and
 * matching treats null and empty alike and ignores case.
 */
package com.ralnoro.stress.rest.util;

import com.ralnoro.commons.rest.links.Link;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A set of methods for building and finding links.
 *
 */
public class LinkUtils {
    
    /**
     * Makes a URI by appending a path and a query to a base URI.
     * @param baseUri URI to start from, possibly with its own query
     * @param path path appended to the base URI
     * @param query query appended after any query of the base URI
     * @return generated uri
     */
    public static String makeRelativeUri(String baseUri, String path, String query) {
        // The limit of 2 splits only at the first "?", so a query holding another "?" stays whole
        // in parts[1]; baseUri must not be null.
        String[] parts = baseUri.split("\\?", 2);
        StringBuilder sb = new StringBuilder();
        sb.append(parts[0]);
        if (StringUtils.isNotBlank(path)) {
            if (!parts[0].endsWith("/") && !path.startsWith("/")) {
                sb.append("/");
            }
            sb.append(path);
        }
        String conj = "?";
        // Once the base query is written, any further query text must be joined with "&" instead
        // of "?".
        if (parts.length == 2) {
            sb.append(conj).append(parts[1]);
            conj = "&";
        }
        if (StringUtils.isNotBlank(query)) {
            // A leading "?" or "&" on the query is dropped so that only the chosen joiner appears.
            if (query.startsWith("?") || query.startsWith("&")) {
                sb.append(conj).append(query.substring(1));
            } else {
                sb.append(conj).append(query);
            }
            conj = "&";
        }
        return sb.toString();
    }

    public static Link makeLink(String method, String rel, String uri) {
        return makeLink(method, rel, uri, null, null, null, null);
    }

    public static Link makeLink(String method, String rel, String uri, String type) {
        return makeLink(method, rel, uri, type, null, null, null);
    }

    public static Link makeLink(String method, String rel, String uri, String type, String itemType) {
        return makeLink(method, rel, uri, type, itemType, null, null);
    }

    public static Link makeLink(String method, String rel, String uri, String type, String itemType, String responseType) {
        return makeLink(method, rel, uri, type, itemType, responseType, null);
    }

    @SuppressWarnings("deprecation")
    public static Link makeLink(String method, String rel, String uri, String type, String itemType, String responseType, String responseItemType) {
        Link link = new StressLink(method, rel, uri);
        link.setType(type);
        link.setItemType(itemType);
        link.setResponseType(responseType);
        link.setResponseItemType(responseItemType);
        return link;
    }

    /**
     * Creates StressLink copies of the passed in links.
     * @param links to be copied
     * @return copied links
     */
    public static List<Link> rewriteLinks(List<Link> links) {
        // The input list is left unchanged; links must not be null.
        List<Link> newLinks = new ArrayList<Link>();
        for(Link link : links) {
            newLinks.add(rewriteLink(link));
        }
        return newLinks;
    }

    @SuppressWarnings("deprecation")
    public static Link rewriteLink(Link link) {
        // Copies method, rel and uri through the constructor, and the four type fields through
        // setters, into a new StressLink.
        Link newLink = new StressLink(link.getMethod(), link.getRel(), link.getUri());
        newLink.setType(link.getType());
        newLink.setItemType(link.getItemType());
        newLink.setResponseType(link.getResponseType());
        newLink.setResponseItemType(link.getResponseItemType());
        return newLink;
    }

    public static Link findLink(List<Link> links, String rel) {
        return findLink(links, rel, null, null, null, null);
    }

    public static Link findLink(List<Link> links, String rel, String type) {
        return findLink(links, rel, type, null, null, null);
    }

    public static Link findLink(List<Link> links, String rel, String type, String itemType) {
        return findLink(links, rel, type, itemType, null, null);
    }

    public static Link findLink(List<Link> links, String rel, String type, String itemType, String responseType) {
        return findLink(links, rel, type, itemType, responseType, null);
    }

    public static Link findLink(List<Link> links, String rel, String type, String itemType, String responseType, String responseItemType) {
        Link link = findOptionalLink(links, rel, type, itemType, responseType, responseItemType);
        if (link != null) {
            return link;
        }
        // The uri "/" and null method exist only to build a Link; the exception message uses just
        // rel and the four type fields.
        throw new LinkNotFoundException(makeLink(null, rel, "/", type, itemType, responseType, responseItemType));
    }

    public static Link findOptionalLink(List<Link> links, String rel, String type, String itemType, String responseType, String responseItemType) {
        if (links != null) {
            for(Link link : links) {
                // Returns the first match in list order; a null criterion matches only a null or
                // empty value, not any value, so findLink(links, "self") skips a "self" link whose
                // type is "json".
                if (equivalent(link.getRel(), rel) && equivalent(link.getType(), type)
                    && equivalent(link.getItemType(), itemType) && equivalent(link.getResponseType(), responseType)
                    && equivalent(link.getResponseItemType(), responseItemType)) {
                    return link;
                }
            }
        }
        // Also reached when links is null.
        return null;
    }
    
    /**
     * Null becomes "" before the case-insensitive compare, so null and "" match each other and
     * "JSON" matches "json".
     */
    private static boolean equivalent(String str1,String str2) {
        return StringUtils.equalsIgnoreCase(StringUtils.defaultString(str1, ""), StringUtils.defaultString(str2, ""));
    }
}

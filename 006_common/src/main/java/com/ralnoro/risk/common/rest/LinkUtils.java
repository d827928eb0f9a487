package com.ralnoro.risk.common.rest;

import com.ralnoro.commons.rest.links.Link;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Utility routines for manipulating lists of links.
 */
public class LinkUtils {
  
  /**
   * Make a link from just required manifesto parameters.
   * 
   * @param method the method to invoke the service.
   * @param rel the relationship to the resource.
   * @param uri the URI of the linked resource.
   * 
   * @return a link with the input attributes.
   */
  public static Link makeLink(final String method,
                              final String rel,
                              final String uri) {

    return makeLink(method, rel, uri, null, null, null, null);
  }
  
  /**
   * Make a link from just required manifesto parameters, and the link's type.
   * 
   * @param method the method to invoke the service.
   * @param rel the relationship to the resource.
   * @param uri the URI of the linked resource.
   * @param type the link's type (intended type if link is a list).
   * 
   * @return a link with the input attributes.
   */
  public static Link makeLink(final String method,
                              final String rel,
                              final String uri,
                              final String type) {

    return makeLink(method, rel, uri, type, null, null, null);
  }
  
  /**
   * Make a link from just required manifesto parameters, and the link's type.
   * 
   * @param method the method to invoke the service.
   * @param rel the relationship to the resource.
   * @param uri the URI of the linked resource.
   * @param type the link's type (intended type if link is a list).
   * @param itemType the link's item type (only if link is a list).
   * 
   * @return a link with the input attributes.
   */
  public static Link makeLink(final String method,
                              final String rel,
                              final String uri,
                              final String type,
                              final String itemType) {

    return makeLink(method, rel, uri, type, itemType, null, null);
  }
  
  /**
   * Make a link from just required manifesto parameters, and the link's type.
   * 
   * @param method the method to invoke the service.
   * @param rel the relationship to the resource.
   * @param uri the URI of the linked resource.
   * @param type the link's type (intended type if link is a list).
   * @param itemType the link's item type (only if link is a list).
   * @param responseType the response type (intended type for POST response).
   * 
   * @return a link with the input attributes.
   */
  public static Link makeLink(final String method,
                              final String rel,
                              final String uri,
                              final String type,
                              final String itemType,
                              final String responseType) {

    return makeLink(method, rel, uri, type, itemType, responseType, null);
  }
  
  /**
   * Make a link from just required manifesto parameters, along with the link's
   * type and item type (list's item type).
   * 
   * @param method the method to invoke the service.
   * @param rel the relationship to the resource.
   * @param uri the URI of the linked resource.
   * @param type the link's type.
   * @param itemType the link's item type - only if link is a list.
   * @param responseType the response type (intended type for POST response).
   * @param responseItemType the response item type (intended item type for POST response).
   * 
   * @return a link with the input attributes.
   */
  public static Link makeLink(final String method,
                              final String rel,
                              final String uri,
                              final String type,
                              final String itemType,
                              final String responseType,
                              final String responseItemType) {

    // Null type attributes are stored as given.
    Link link = new Link(method, rel, uri);
    link.setType(type);
    link.setItemType(itemType);
    link.setResponseType(responseType);
    link.setResponseItemType(responseItemType);

    return link;
  }
  
  /**
   * Rewrite a list of links removing any attributes not defined by the manifesto.
   * 
   * @param links the list of links.
   * 
   * @return the rewritten links.
   */
  public static List<Link> rewriteLinks(final List<Link> links) {

    List<Link> newLinks = new ArrayList<Link>();
    // The input list must not be null; the result is a new list in the same order.
    for (Link link : links) {
      newLinks.add(rewriteLink(link));
    }

    return newLinks;
  }
  
  /**
   * Rewrite a link removing any attributes not defined by the manifesto.
   * 
   * @param link the link to rewrite.
   * 
   * @return the rewritten link.
   */
  public static Link rewriteLink(final Link link) {

    // Builds a fresh link holding only method, rel, URI and the four type attributes; anything
    // else on the original is dropped.
    Link newLink = new Link(link.getMethod(), link.getRel(), link.getUri());
    newLink.setType(link.getType());
    newLink.setItemType(link.getItemType());
    newLink.setResponseType(link.getResponseType());
    newLink.setResponseItemType(link.getResponseItemType());

    return newLink;
  }
  
  /**
   * Find a link by relationship.
   * 
   * @param links the list of links.
   * @param rel the link's relationship.
   * 
   * @return the link (if found).
   * @throws LinkNotFoundException if a link could not be found.
   */
  public static Link findLink(final List<Link> links,
                              final String rel) {

    return findLink(links, rel, null, null, null, null);
  }
  
  /**
   * Find a link by relationship and type.
   * 
   * @param links the list of links.
   * @param rel the search relationship.
   * @param type the search type.
   * 
   * @return the link (if found).
   * @throws LinkNotFoundException if a link could not be found.
   */
  public static Link findLink(final List<Link> links,
                              final String rel,
                              final String type) {

    return findLink(links, rel, type, null, null, null);
  }
  
  /**
   * Find a link by relationship, type and item type.
   * 
   * @param links the list of links.
   * @param rel the search relationship.
   * @param type the search type.
   * @param itemType the item type.
   * 
   * @return the link (if found).
   * @throws LinkNotFoundException if a link could not be found.
   */
  public static Link findLink(final List<Link> links,
                              final String rel,
                              final String type,
                              final String itemType) {

    return findLink(links, rel, type, itemType, null, null);
  }
  
  /**
   * Find a link by relationship, type and item type.
   * 
   * @param links the list of links.
   * @param rel the search relationship.
   * @param type the search type.
   * @param itemType the item type.
   * @param responseType the response type.
   * 
   * @return the link (if found).
   * @throws LinkNotFoundException if a link could not be found.
   */
  public static Link findLink(final List<Link> links,
                              final String rel,
                              final String type,
                              final String itemType,
                              final String responseType) {

    return findLink(links, rel, type, itemType, responseType, null);
  }

  /**
   * Find a link by relationship, type and item type.
   * 
   * @param links the list of links.
   * @param rel the search relationship.
   * @param type the search type.
   * @param itemType the item type.
   * @param responseType the response type.
   * @param responseItemType the response item type.
   * 
   * @return the link (if found).
   * @throws LinkNotFoundException if a link could not be found.
   */
  public static Link findLink(final List<Link> links,
                              final String rel,
                              final String type,
                              final String itemType,
                              final String responseType,
                              final String responseItemType) {

    Link link = findOptionalLink(links, rel, type, itemType, responseType, responseItemType);
    if (link != null) {
      return link;
    }
    
    // Build up an empty link with the correct attributes for the message.
    Link fakeLink = makeLink(null, rel, "/", type, itemType, responseType, responseItemType);
    throw new LinkNotFoundException(fakeLink);
  }

  /**
   * Find a link by relationship, type and item type.
   * 
   * @param links the list of links.
   * @param rel the search relationship.
   * @param type the search type.
   * @param itemType the item type.
   * @param responseType the response type.
   * @param responseItemType the response item type.
   * 
   * @return the link, or null if not found.
   */
  public static Link findOptionalLink(final List<Link> links,
                                      final String rel,
                                      final String type,
                                      final String itemType,
                                      final String responseType,
                                      final String responseItemType) {

    // A null list is treated as empty and yields null here, or LinkNotFoundException from
    // findLink.
    if (links != null) {
    for (Link link : links) {

      // Every attribute must match, and a null search value only matches a link whose attribute is
      // null or empty, so omitting a criterion does not act as a wildcard.
      if (equivalent(link.getRel(), rel) && equivalent(link.getType(), type)
        && equivalent(link.getItemType(), itemType) 
        && equivalent(link.getResponseType(), responseType)
        && equivalent(link.getResponseItemType(), responseItemType)) {
        // Returns the first match in list order, so duplicates later in the list are never seen.
        return link;
      }
    }
    }

    return null;
  }

  // Check to see if the two strings are equivalent (case insensitive, null same as empty)
  private static boolean equivalent(final String value1,
                                    final String value2) {

    // Comparison ignores case and treats null and "" the same, e.g. null matches "" and "JSON"
    // matches "json".
    return StringUtils.equalsIgnoreCase(StringUtils.defaultString(value1, ""),
      StringUtils.defaultString(value2, ""));
  }

}

/*
 * Static helpers that build Link objects, copy lists of links, and look a link up by its
 * descriptors. Every makeLink and findLink overload fills its missing trailing arguments with null
 * and delegates to the widest form. rewriteLink copies a link through makeLink. findLink returns
 * the first link, in list order, whose rel and four type fields all match case-insensitively. If
 * none match it throws a RuntimeException naming the criteria.
 */
package com.ralnoro.risk.common.rest;

import com.ralnoro.commons.rest.links.Link;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LinkUtils
{
  public static Link makeLink (String method, String rel, String uri)
  {
    // The four type fields are set to null on the new link.
    return makeLink (method, rel, uri, null, null, null, null);
  }

  public static Link makeLink (String method, String rel, String uri, String type)
  {
    return makeLink (method, rel, uri, type, null, null, null);
  }

  public static Link makeLink (String method, String rel, String uri, String type, String itemType)
  {
    return makeLink (method, rel, uri, type, itemType, null, null);
  }

  public static Link makeLink (String method, String rel, String uri, String type, String itemType, String responseType)
  {
    return makeLink (method, rel, uri, type, itemType, responseType, null);
  }

  public static Link makeLink (String method, String rel, String uri, String type, String itemType, String responseType, String responseItemType)
  {
    Link link = new Link (method, rel, uri);
    link.setType (type);
    link.setItemType (itemType);
    link.setResponseType (responseType);
    link.setResponseItemType (responseItemType);
    return link;
  }

  /**
   * Rewrite a series of links as new link instances.
   * @param links
   * @return List<Link>
   */
  public static List<Link> rewriteLinks (List<Link> links)
  {
    List<Link> newLinks = new ArrayList<Link> ();
    // An empty list gives an empty new list. A null list fails in the for-each loop with a
    // NullPointerException.
    for (Link link: links)
      newLinks.add (rewriteLink (link));
    return newLinks;
  }

  /**
   * Rewrite a link as a new link instance.
   * @param link
   * @return Link
   */
  public static Link rewriteLink (Link link)
  {
    // Only the seven values that makeLink accepts are carried over to the new instance.
    return makeLink (link.getMethod(), link.getRel(), link.getUri(), link.getType(), link.getItemType(), link.getResponseType(), link.getResponseItemType());
  }

  public static Link findLink (List<Link> links, String rel)
  {
    // A null criterion matches only a null field. For example, a link with rel "self" and a
    // non-null type is not found by this overload.
    return findLink (links, rel, null, null, null, null);
  }

  public static Link findLink (List<Link> links, String rel, String type)
  {
    return findLink (links, rel, type, null, null, null);
  }

  public static Link findLink (List<Link> links, String rel, String type, String itemType)
  {
    return findLink (links, rel, type, itemType, null, null);
  }

  public static Link findLink (List<Link> links, String rel, String type, String itemType, String responseType)
  {
    return findLink (links, rel, type, itemType, responseType, null);
  }

  public static Link findLink (List<Link> links, String rel, String type, String itemType, String responseType, String responseItemType)
  {
    if (links != null)
    {
      for (Link link : links)
      {
        // StringUtils.equalsIgnoreCase treats two nulls as equal, and null against any string as
        // unequal.
        if (StringUtils.equalsIgnoreCase (link.getRel(), rel) && StringUtils.equalsIgnoreCase (link.getType(), type) &&
            StringUtils.equalsIgnoreCase (link.getItemType(), itemType) && StringUtils.equalsIgnoreCase (link.getResponseType(), responseType) &&
            StringUtils.equalsIgnoreCase (link.getResponseItemType(), responseItemType))
          return link;
      }
    }

    // This is reached when links is null or nothing matched. Only the non-null criteria are added,
    // giving a message like "Cannot find link with rel=self, type=x".
    StringBuilder sb = new StringBuilder ("Cannot find link with rel=").append (rel);
    if (type != null)
      sb.append (", type=").append (type);
    if (itemType != null)
      sb.append (", itemType=").append (itemType);
    if (responseType != null)
      sb.append (", responseType=").append (responseType);
    if (responseItemType != null)
      sb.append (", responseItemType=").append (responseItemType);
    throw new RuntimeException (sb.toString ());
  }
}

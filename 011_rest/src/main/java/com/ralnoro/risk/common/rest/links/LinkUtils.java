package com.ralnoro.risk.common.rest.links;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.error.LinkNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpMethod;

/**
 * A collection of static helper methods for working with internal links
 */
public class LinkUtils
{   
	/**
	 * The collection argument is not read here; the link is a GET with rel "self" typed as a SAS
	 * collection whose items have the given media type.
	 */
	public static Link createSelfLink(ResourceCollection<?> collection, String uri, String itemType)
   {
      Link selfLink = new Link(HttpMethod.GET.name(), LinkConstants.REL_SELF, uri);
      selfLink.setType("application/vnd.sas.collection");
      selfLink.setItemType(itemType);
      return selfLink;
   }

   public static void addSelfLink(ResourceCollection<?> collection, String uri, String itemMediaType)
   {
      Link selfLink = LinkUtils.createSelfLink(collection, uri, itemMediaType);
      List<Link> links = collection.getLinks();
      links.add(selfLink);
   }

   public static void addCreateLink(ResourceCollection<?> collection, String uri, String itemMediaType)
   {
      Link createLink = createCreateLink(uri, itemMediaType);
      collection.getLinks().add(createLink);
   }

   public static Link createCreateLink(String uri, String itemMediaType) {
      Link createLink = new Link(HttpMethod.POST.name(), LinkConstants.REL_CREATE, uri);
      createLink.setType(itemMediaType);
      return createLink;
   }

   public static Link createBatchDeleteLink(String baseUri) {
      // POSTs a selection of ids to the base URI plus "/deletions"; a null base URI yields
      // "null/deletions".
      Link batchDeleteLink = new Link(HttpMethod.POST.name(), LinkConstants.REL_BATCH_DELETE, baseUri + LinkConstants.URI_DELETIONS, null);
      batchDeleteLink.setType("application/vnd.sas.selection");
      batchDeleteLink.setResponseType("application/json");
      return batchDeleteLink;
   }

   public static void addBatchDeleteLink(ResourceCollection<?> collection, String baseCollectionUri)
	{
      Link createLink = createBatchDeleteLink(baseCollectionUri);
      collection.getLinks().add(createLink);
	}
   
   /**
    * Matches rel exactly and case-sensitively, unlike findOptionalLink; returns the first match or
    * null, and a link with a null rel throws.
    */
   public static Link findLinkByRel(List<Link> links, String linkRel)
   {
      for (Link link : links)
      {
         if (link.getRel().equals(linkRel))
         {
            return link;            
         }
      }

      return null;
   }
   
   /**
    * Make a path and query parameter into a relative URI
    */
   public static String makeRelativeUri(final String baseUri, final String path,
                                        final String query) {
      // Limit 2 keeps any later "?" inside the query part, so "a?x=1?y" splits into "a" and
      // "x=1?y".
      String[] split = baseUri.split("\\?", 2); // split off any existing query parameters
      StringBuilder sb = new StringBuilder();
      sb.append(split[0]); // first component is base part, which may or may not end in slash
      
      if (StringUtils.isNotBlank(path)) {
         // only care about the slash if we have a path
         if (!split[0].endsWith("/") && !path.startsWith("/")) {
            sb.append("/"); // ensure we have a slash separator
         }
         sb.append(path);  // now have base plus path
      }
      
      String conj = "?";  // start off with question mark
      if (split.length == 2) {
         // if we had a query parameter on the base part
         sb.append(conj).append(split[1]);
         conj = "&"; // use ampersand from now on as we have at least one parameter.
      }
      
      if (StringUtils.isNotBlank(query)) {
          // A leading "?" or "&" on the query is replaced by the right joiner; for example base
          // "a?x=1" with query "?y=2" gives "a?x=1&y=2".
          if (!query.startsWith("?") && !query.startsWith("&")) {
             sb.append(conj).append(query);  // no conjunction in hand
          } else {
             sb.append(conj).append(query.substring(1)); // already have conjunction
          }
          conj = "&"; // now have at least one param
      }

      return sb.toString();    
   }
   
   public static Link makeLink(final String method, final String rel, final String uri) {
      return makeLink(method, rel, uri, null, null, null, null);
   }
   
   public static Link makeLink(final String method,
                               final String rel,
                               final String uri,
                               final String type) {
      return makeLink(method, rel, uri, type, null, null, null);
   }
   
   public static Link makeLink(final String method,
                               final String rel,
                               final String uri,
                               final String type,
                               final String itemType) {
      return makeLink(method, rel, uri, type, itemType, null, null);
   }
   
   public static Link makeLink(final String method,
                               final String rel,
                               final String uri,
                               final String type,
                               final String itemType,
                               final String responseType) {
      return makeLink(method, rel, uri, type, itemType, responseType, null);                           
   }

   /**
    * Null for any of the type fields leaves that field null on the link.
    */
   public static Link makeLink(final String method,
                               final String rel,
                               final String uri,
                               final String type,
                               final String itemType,
                               final String responseType,
                               final String responseItemType) {
      Link link = new Link(method, rel, uri);
      link.setType(type);
      link.setItemType(itemType);
      link.setResponseType(responseType);
      link.setResponseItemType(responseItemType); 
      return link;
   }
   
   /**
    * Given a list of links, copy them all into new Link objects.
    * 
    * @return The list of new links.
    */
   public static List<Link> rewriteLinks(final List<Link> links) {
      ArrayList<Link> newLinks = new ArrayList<Link>();      
      for (Link link: links) {
         newLinks.add(rewriteLink(link));
      }     
      return newLinks;
   }
   
   /**
    * Creates a new link from the old link, copying method, rel, uri and the type fields.
    */
   public static Link rewriteLink(final Link link) {
      // Only method, rel, URI and the four type fields carry over; any other link field is
      // dropped.
      Link newLink = new Link(link.getMethod(), link.getRel(), link.getUri());
      newLink.setType(link.getType());
      newLink.setItemType(link.getItemType());
      newLink.setResponseType(link.getResponseType());
      newLink.setResponseItemType(link.getResponseItemType());      
      return newLink;
   } 
 
   /**
    * Retrieve a link from a list by rel. If it is not found then throw a LinkNotFoundException
    * 
    * @param links
    *           list containing links to search through
    * @param rel
    *           link relationship
    * @return link that matches query
    */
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
   
   /**
    * The exception carries a placeholder link with URI "/" and no method that describes the
    * criteria searched for.
    */
   public static Link findLink(List<Link> links, String rel, String type, String itemType, String responseType, String responseItemType) {
      Link link = findOptionalLink(links, rel, type, itemType, responseType, responseItemType);
      if (link != null) {
         return link;
      }
      throw new LinkNotFoundException(makeLink(null, rel, "/", type, itemType, responseType, responseItemType));
   }
   
   /**
    *  Retrieve a link from a list by rel, type, item-type, response-type and response-item-type.
    *  If the link is not found it will return null.
    */
   public static Link findOptionalLink(List<Link> links, String rel, String type, String itemType, String responseType, String responseItemType) {
      if (links != null) {
         for (Link link : links) {
            if (equivalent(link.getRel(), rel)
                  && equivalent(link.getType(), type)
                  && equivalent(link.getItemType(), itemType)
                  && equivalent(link.getResponseType(), responseType)
                  && equivalent(link.getResponseItemType(), responseItemType)
                  ) {
               return link;
            }
         }
      }
      return null;      
   }
   
   /**
    * Null and empty are treated alike and case is ignored, so null matches "" and "Self" matches
    * "self".
    */
   private static boolean equivalent(String str1, String str2) {      
      return StringUtils.equalsIgnoreCase(
            StringUtils.defaultString(str1, ""), 
            StringUtils.defaultString(str2, ""));
   }
}

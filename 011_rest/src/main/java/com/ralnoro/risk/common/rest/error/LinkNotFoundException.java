/*
 * Unchecked exception for a link lookup that found no match, with the usual message and cause
 * constructors plus one that describes the missing Link.
 */
package com.ralnoro.risk.common.rest.error;

import com.ralnoro.commons.rest.links.Link;

public class LinkNotFoundException extends RuntimeException
{
    private static final long serialVersionUID = 8553643408668440157L;

    /**
     * Always starts with the rel, then appends type, itemType, responseType and responseItemType
     * in that order, each only when non-null; e.g. rel self with only type json set gives "Cannot
     * find link with rel=self, type=json".
     */
    private static String makeLinkMessage(Link link)
    {
        StringBuilder sb = new StringBuilder("Cannot find link with rel=").append(link.getRel());

        if (link.getType() != null) sb.append(", type=").append(link.getType());

        if (link.getItemType() != null) sb.append(", itemType=").append(link.getItemType());

        if (link.getResponseType() != null) sb.append(", responseType=").append(link.getResponseType());

        if (link.getResponseItemType() != null) sb.append(", responseItemType=").append(link.getResponseItemType());

        return sb.toString();
    }

    public LinkNotFoundException()
    {
    }

    public LinkNotFoundException(Link link)
    {
        this(makeLinkMessage(link));
    }

    public LinkNotFoundException(String message)
    {
        super(message);
    }

    public LinkNotFoundException(Throwable cause)
    {
        super(cause);
    }

    public LinkNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

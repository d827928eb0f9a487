/*
 * Unchecked exception for a link lookup that found no match; its Link constructor turns the search
 * criteria into the message.
 */
package com.ralnoro.stress.rest.util;

import com.ralnoro.commons.rest.links.Link;

public class LinkNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 8553643408668440157L;

    
    /**
     * Always starts with rel, printing "null" if it is unset, then adds each non-null type field;
     * for rel "self" and type "json" the message is "Cannot find link with rel=self, type=json".
     */
    private static String makeLinkMessage(Link link) {
        StringBuilder sb = new StringBuilder("Cannot find link with rel=").append(link.getRel());
        if (link.getType() != null) {
            sb.append(", type=").append(link.getType());
        }
        if (link.getItemType() != null) {
            sb.append(", itemType=").append(link.getItemType());
        }
        if (link.getResponseType() != null) {
            sb.append(", responseType=").append(link.getResponseType());
        }
        if (link.getResponseItemType() != null) {
            sb.append(", responseItemType=").append(link.getResponseItemType());
        }
        return sb.toString();
    }

    public LinkNotFoundException() {
        super();
    }

    /**
     * The link must not be null, since makeLinkMessage calls getRel on it first.
     */
    public LinkNotFoundException(Link link) {
        this(makeLinkMessage(link));
    }

    public LinkNotFoundException(String message) {
        super(message);
    }

    public LinkNotFoundException(Throwable cause) {
        super(cause);
    }

    public LinkNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}

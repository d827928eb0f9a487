/*
 * Unchecked exception raised when a link lookup finds no match. The Link constructor builds its
 * message from the searched link's rel plus whichever type attributes are set. The other
 * constructors hand message and cause straight to RuntimeException.
 */
package com.ralnoro.risk.common.rest;

import com.ralnoro.commons.rest.links.Link;

/**
 * A requested link was not found.
 */
public class LinkNotFoundException extends RuntimeException {
  
  private static final long serialVersionUID = 8553643408668440157L;
  
  /**
   * Only non-null attributes are appended, so rel=self with type=text and nothing else gives
   * "Cannot find link with rel=self, type=text"; rel itself is always appended.
   */
  private static String makeLinkMessage(final Link link) {
    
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

  }

  public LinkNotFoundException(final Link link) {

    this(makeLinkMessage(link));
  }

  public LinkNotFoundException(final String message) {

    super(message);
  }

  public LinkNotFoundException(final Throwable cause) {

    super(cause);
  }

  public LinkNotFoundException(final String message,
                               final Throwable cause) {

    super(message, cause);
  }

}

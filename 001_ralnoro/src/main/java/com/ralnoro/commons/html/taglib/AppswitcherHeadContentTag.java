/*
 * Captures its body at the end tag and passes it to the enclosing ApplicationTag as app switcher
 * head content, which reaches the template only on the switcher path.
 */
package com.ralnoro.commons.html.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.apache.log4j.Logger;

public class AppswitcherHeadContentTag extends BodyTagSupport implements TryCatchFinally  {

	private static final long serialVersionUID = 1L;
	
	Logger logger = Logger.getLogger(HeadContentTag.class);

	
	public int doEndTag() throws JspException {
		// Only the nearest LoaderTag ancestor is checked; if it is not an ApplicationTag, or there
		// is none, the page fails with a JspException.
		Tag tag = findAncestorWithClass(this, LoaderTag.class);
		if (tag == null
				|| !ApplicationTag.class.isAssignableFrom(tag.getClass())) {
			String message = "appswitcher-head-content must be nested within Application.";
			logger.error(message);
			
			throw new JspException(message);
		}
		
		BodyContent bodyContent = getBodyContent();
        if(bodyContent != null) {
        	ApplicationTag parentTag = (ApplicationTag)tag;
        	parentTag.setAppswitcherHeadContent(bodyContent.getString() );
        }
        return super.doEndTag();
	}
	
	/**
	 * Any exception thrown in the body or the end tag is rethrown wrapped in a JspException.
	 */
	public void doCatch(Throwable t) throws Throwable {
        throw new JspException(t);
    }

	public void doFinally() {
	}

}

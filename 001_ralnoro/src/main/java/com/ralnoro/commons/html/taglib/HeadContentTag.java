/*
 * Runs nested in an ApplicationTag: the body buffered by BodyTagSupport is stored with
 * setHeadContent at the end tag, and ApplicationTag later puts it into the Velocity context under
 * VAR_TAG_HEAD_CONENT.
 */
package com.ralnoro.commons.html.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.apache.log4j.Logger;

/**
 * Reads the content of its body and hands it to the enclosing application tag
 * as head content. No parsing is performed.
 * 
 */
public class HeadContentTag extends BodyTagSupport implements TryCatchFinally {

	private static final long serialVersionUID = 1L;
	
	Logger logger = Logger.getLogger(HeadContentTag.class);


	/** {@inheritDoc} */
	public int doEndTag() throws JspException {
		// Only the closest LoaderTag counts, so another LoaderTag subclass nested between this tag
		// and an ApplicationTag still causes a JspException.
		Tag tag = findAncestorWithClass(this, LoaderTag.class);
		if (tag == null
				|| !ApplicationTag.class.isAssignableFrom(tag.getClass())) {
			String message = "head-content must be nested within Application.";
			logger.error(message);
			
			throw new JspException(message);
		}
		
		BodyContent bodyContent = getBodyContent();
        // With no body content nothing is stored, so the parent keeps whatever head content it
        // already held.
        if(bodyContent != null) {
        	ApplicationTag parentTag = (ApplicationTag)tag;
        	parentTag.setHeadContent(bodyContent.getString() );
        }
        return super.doEndTag();
	}

	/** {@inheritDoc} */
    public void doCatch(Throwable t) throws Throwable {
        // Wraps every throwable from the body or the end tag in a JspException.
        throw new JspException(t);
    }

    /** {@inheritDoc} */
    public void doFinally() {
    }
}

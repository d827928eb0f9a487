package com.ralnoro.commons.html.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * This class represents a class that adds a configuration property to the page
 * in javascript format.
 * 
 * see LoaderTag/ApplicationTag/WidgetTag.
 * 
 */
public class ConfigPropertyTag extends TagSupport {

	private static Logger logger = Logger.getLogger(ConfigPropertyTag.class);

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private Boolean quote = Boolean.TRUE;

	/**
	 * constructor
	 */
	public ConfigPropertyTag() {
		initializeAttributes();
	}

	/**
	 * Initialize the member variables for this tag
	 */
	private void initializeAttributes() {
		name = null;
		value = null;
		quote = Boolean.TRUE;
	}

	/** {@inheritDoc} */
	public int doEndTag() throws JspException {
		Tag parent = findAncestorWithClass(this, LoaderTag.class);
		// Any LoaderTag ancestor is accepted, so this tag works inside application, widget or
		// plain loader tags.
		if (parent == null
				|| !LoaderTag.class.isAssignableFrom(parent.getClass())) {
			String message = "config-property must be nested within loader.";
			logger.error(message);
			throw new JspException(message);
		}

		String val = value;
		// if string, surround it with quotes
		if (quote.booleanValue())
			val = "\"" + val + "\"";
		((LoaderTag) parent).addConfigProperty(name, val);

		return super.doEndTag();

	}

	/** {@inheritDoc} */
	public void release() {
		// reset all attributes so this tag instance can be reused
		initializeAttributes();

		super.release();
	}

	/**
	 * name of the config property
	 * 
	 * name - name of the property
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * value of the config property
	 * 
	 * value - value of the property
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * quote the value of the config property
	 * 
	 * quote - boolean value - true if the value should be quoted
	 */
	public void setQuote(boolean quote) {
		// The boolean is stored as a Boolean, so release and the constructor can reset it to TRUE.
		this.quote = quote ? Boolean.TRUE : Boolean.FALSE;
	}

}

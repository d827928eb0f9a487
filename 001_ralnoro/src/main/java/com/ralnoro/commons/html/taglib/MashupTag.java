package com.ralnoro.commons.html.taglib;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Tag for pages launched as mashups through Application Switcher. The application id comes from
 * the request, and the switcher is always enabled.
 */
public class MashupTag extends ApplicationTag implements TryCatchFinally {

	private static final long serialVersionUID = 1L;

	/**
	 * The logger instance for writing logging messages
	 */
	private static Logger logger = Logger.getLogger(MashupTag.class);

	/**
	 * Velocity/configuration variable holding the id of the mashup
	 */
	private static final String VAR_MASHUP_ID = "sas.mashupId";

	/**
	 * Velocity/configuration variable holding the type of the mashup
	 */
	private static final String VAR_MASHUP_TYPE = "sas.mashupType";

	/**
	 * Velocity/configuration variable holding the id of the containing application
	 */
	private static final String VAR_MASHUP_CONTAINING_APPID = "sas.mashupContainingAppId";

	/**
	 * The application that contains the mash up, when mash up is launched into this page
	 */
	private String containingAppId;
	
	/**
	 * The type of the mash up for this page
	 */
	private String mashupType;

	/**
	 * Initialize internal state, a MashupTag always has application switcher enabled by default. This cannot be changed.
	 */
	protected void initialize() {
		// Forced on after every reset, including the one in doFinally. The public setter throws,
		// so this is the only way the flag is set.
		super.initialize();
		// MashupTag - always on
		_applicationSwitcherEnabled = true;
	}

	/**
	 * At end tag, check if the page is being opened from application switcher if not, throw an exception
	 *
	 * @return the result of the parent's end tag processing
	 * @throws JspException
	 */
	public int doEndTag() throws JspException {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		// if a mashup was opened from the app switcher, sas-mashupAppId should be set
		String mashupId = req.getParameter("sas-mashupAppId");
		if (StringUtils.isNotEmpty(mashupId)) {
			// Assigned to the field directly because setApplicationId is blocked for mashups. A
			// missing or empty parameter aborts rendering.
			applicationId = mashupId;
			return super.doEndTag();
		}
		throw new JspTagException("Mashup appears to have been launched directly rather than via Application Switcher. This is not supported");
	}

	/**
	 * Not supported for MashupTag, reported error
	 */
	public void setApplicationId(String id) {
		throw new UnsupportedOperationException("applicationId cannot be statically set for mashups");
	}

	/**
	 * A Mashup always has app switcher enabled.
	 *
	 * Throws an error.
	 */
	public void setApplicationSwitcherEnabled(Boolean applicationSwitcherEnabled) {
		throw new UnsupportedOperationException("applicationSwitcherEnabled cannot be modified for mashups");
	}

	/**
	 * Return the type of the mashup
	 *
	 * @return the mashup type
	 */
	public String getMashupType() {
		return mashupType;
	}

	/**
	 * Define the type of the mashup
	 *
	 * @param mashupType the mashup type
	 */
	public void setMashupType(String mashupType) {
		this.mashupType = mashupType;
	}

	/**
	 * Adds mashup velocity variables and call super's context population mechnism.
	 * @param velocityCtx
	 */
	protected void populateVelocityContext(VelocityContext velocityCtx) {
		super.populateVelocityContext(velocityCtx);
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		// These run after super, so they overwrite any page values. They still reach the template
		// because the map is shared by reference.
		addConfigProperty(VAR_MASHUP_TYPE,"'" + getMashupType() + "'");
		addConfigProperty(VAR_MASHUP_ID,"'" + StringEscapeUtils.escapeEcmaScript(applicationId) + "'");
		
		// This local shadows the containingAppId field; only the request value is used.
		String containingAppId = req.getParameter("sas-containingAppId");
		if (StringUtils.isNotEmpty(containingAppId)) {
			addConfigProperty(VAR_MASHUP_CONTAINING_APPID,"'"+StringEscapeUtils.escapeEcmaScript(containingAppId)+"'");		
		}
	}

	/**
	 * @return The path to the template that should be used for this unit
	 * of operation
	 */
	protected String getTemplatePath() {
		return "com/ralnoro/commons/html/taglib/templates/application.vt";
	}
}

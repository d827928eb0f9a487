/*
 * Supplies default behaviour for an abstract helper whose methods subclasses can override. Most
 * methods return null, false, 0 or a fixed string, so callers must treat those values as "not
 * available". Three methods hold real logic: one reads the session timeout from the request's
 * session, one builds the local REST endpoint from CommonsUtil settings or the context path, and
 * one takes an external commons path from a request parameter or an argument and drops one
 * trailing slash. The class has no fields, so its methods can be called in any order.
 */
package com.ralnoro.commons.html.util;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public abstract class CommonsUtilHelper {

	@Nullable
    public String generateServiceTicket(String serviceUrl){ return null; }
	
	@Nullable
	public String getUserDetailsAsJSON(HttpServletRequest req){ return null;}
	
	@Nullable
	public String getWIPClientAccessRegistryURL(){ return null; }
	
	@Nullable
	public String getProductName(){ return null; }
	
	@Nullable
	public String getProductId(){ return null; }

	public int getSessionTimeoutWarningDuration() { return 0; }
	
	@Nullable
	public String getPreferredTheme() { return null; }

	public boolean isRTLEnabled(java.util.Locale locale) {
    	return false;
    }
	
	/**
	 * Returns the session's max inactive interval in seconds, or 0 when no session is obtained;
	 * the no-argument getSession() can create a session if the request had none.
	 */
	public int getSessionMaxInactiveInterval(HttpServletRequest req) {
		int intervalt = 0;
		HttpSession session = req.getSession();
		if(session !=null){
			intervalt = session.getMaxInactiveInterval();
		}
		return intervalt;
	}

	@Nullable
	public String getProductUrl() { return null; }

	@Nullable
	public String getWebDocURL() {
		return null;
	}
	
	@Nullable
	public String getApplicationThemeRestServiceUrl() { return null; }

	@Nullable
	public String getCapabilitiesAsJSON(HttpServletRequest req,
			List<String> additionalSoftwareComponents) {
        return null;
	}
	
	@Nullable
	public String getCapabilityName(HttpServletRequest request, String capability) {
		return null;
	}
	
	@Nullable
	public String getCapabilityName(HttpServletRequest req, String capabilityName, List<String> additionalSoftwareComponents) {
		return null;
	}
	
	@Nullable
	public boolean hasCapability(HttpServletRequest req, String capabilityName){
		return false;
	}
	
	@Nullable
	public boolean hasCapability(HttpServletRequest req, String capabilityName, List<String> additionalSoftwareComponents){
		return false;
	}

	@Nullable
	public String getTimeoutUrl(HttpServletRequest req) {
		return null;
	}

	public boolean isDevModeON() {
		return false;
	}

	public String getCacheBusterStamp()
	{
	    return null;
	}

        public boolean isHtmlCommonsExternalizationSupported() {
            return false;
        }

        /**
         * Fixed proxy name returned to any subclass that does not override it.
         */
        public String getCrossdomainProxy() {
            return "CASedCrossDomainProxy";
        }
        
        @Nullable
        public String getLocalRestEndpoint(HttpServletRequest req){
            // Uses CommonsUtil's product URL only when it is set and dev mode is off, and the
            // request context path otherwise; for example, context path "/app" gives "/app/rest".
            return (CommonsUtil.getProductUrl() != null && !CommonsUtil.isDevModeON() ? CommonsUtil.getProductUrl() : req.getContextPath())+ "/rest";
        }
        
        public String getThemeUrlPart(){
            return "";
        }
        
        public String getThemeRootContent(){
            return null;
        }
        
        @Nullable
        public String getHtmlCommonsExternalPath(HttpServletRequest req, String htmlCommonsUrl){
        	String ret = null;
            String htmlCommonsUrlParamValue = req.getParameter("sas-commons-url");

            if (StringUtils.isNotEmpty(htmlCommonsUrlParamValue)){
                ret = ((htmlCommonsUrlParamValue.charAt(htmlCommonsUrlParamValue.length() - 1) == '/')  
                        ? htmlCommonsUrlParamValue.substring(0, htmlCommonsUrlParamValue.length() - 1) : htmlCommonsUrlParamValue);                
            } else if (StringUtils.isNotEmpty(htmlCommonsUrl)){
                ret = ((htmlCommonsUrl.charAt(htmlCommonsUrl.length() - 1) == '/')  
                        ? htmlCommonsUrl.substring(0, htmlCommonsUrl.length() - 1) : htmlCommonsUrl);   
            } 
        	return ret;
        }
        
        @Nullable
    	public String getHtmlCommonsExternalContextPath(HttpServletRequest req, String contextPath){
        	return null;
        }

			@Nullable
			public String getHtmlCommonsExternalCacheBusterId() {
				return null;
			}

			@Nullable
			public String getHtmlCommonsExternalVersion() {
				return null;
			}
	
}

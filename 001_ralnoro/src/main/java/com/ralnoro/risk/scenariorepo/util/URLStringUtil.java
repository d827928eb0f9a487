/*
 * Builds a URL query string from a parameter map in one of two shapes: run-instance keys (swcName,
 * swcProperty, runInstance) or application, workGroup and relPath keys. getQueryString appends the
 * values as given and may add a type pair. getEncodedQueryString picks the same shape but passes
 * each value through encode and never adds type. Both return an empty string when nothing
 * qualifies.
 */
package com.ralnoro.risk.scenariorepo.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class URLStringUtil {

	public final static String QM = "?";
	public final static String AMP = "&";
	public final static String EQ = "=";	
	
	/* Shared URL Conventions
	 * ?swcName=[swcName]&swcProperty=[property ID]&runInstance=[run instance ID]
	 * OR
	 * ?application=[application name]&workGroup=[workgroup category name]&relPath=[cube name reference]
	 */
	
	public static String getQueryString(Map<String,Object> parms) {
	
		StringBuilder sb = new StringBuilder();
		
		// A null or empty map skips all building, so the result is an empty string rather than a
		// lone "?".
		if (parms != null && parms.size() > 0) {
			
    		// Each value is cast to String, so a non-String value under any of these keys throws
    		// ClassCastException.
    		String swcName = (String)parms.get("swcName");
    		String swcProperty = (String)parms.get("swcProperty");
    		String runInstance = (String)parms.get("runInstance");
    		String application = (String)parms.get("application");
    		String workGroup = (String)parms.get("workGroup");
    		String relPath = (String)parms.get("relPath");
    		
    		// The run-instance form is used only when all three keys are non-empty. For example,
    		// if swcName and swcProperty are set but runInstance is empty, control falls to the
    		// second form, which writes nothing unless application, workGroup or relPath is set.
    		if (StringUtils.isNotEmpty(swcName) && StringUtils.isNotEmpty(swcProperty) && StringUtils.isNotEmpty(runInstance)) {
    			sb.append(QM).append("swcName").append(EQ).append(swcName);
    			sb.append(AMP).append("swcProperty").append(EQ).append(swcProperty);
    			sb.append(AMP).append("runInstance").append(EQ).append(runInstance);
    			if (StringUtils.isNotEmpty(workGroup)) {
    				sb.append(AMP).append("workGroup").append(EQ).append(workGroup);
    			}
    		} else if (StringUtils.isNotEmpty(application) || StringUtils.isNotEmpty(workGroup) || StringUtils.isNotEmpty(relPath)) {
    			
    			sb.append(QM);
    			// needAMP records whether a pair has been written, so "&" goes only between pairs.
    			// For example, only workGroup=A and relPath=B gives "?workGroup=A&relPath=B".
    			boolean needAMP = false;
    			if (StringUtils.isNotEmpty(application)) {
    				sb.append("application").append(EQ).append(application);
    				needAMP = true;
    			}
    			if (StringUtils.isNotEmpty(workGroup)) {
    				if (needAMP) sb.append(AMP);
    				sb.append("workGroup").append(EQ).append(workGroup);
    				needAMP = true;
    			}
    			if (StringUtils.isNotEmpty(relPath)) {
    				if (needAMP) sb.append(AMP);
    				sb.append("relPath").append(EQ).append(relPath);
    			}
    		}
	
    		// type can follow either form or stand alone. An empty builder means no "?" has been
    		// written yet, so a map holding only type=X yields "?type=X".
    		String cubeType = (String)parms.get("type");
                if (StringUtils.isNotEmpty(cubeType)) {
    		    sb.append(sb.length()==0 ? QM : AMP).append("type").append(EQ).append(cubeType);
    		}
		}

		return sb.toString();
	}

    /**
     * Uses the same form selection as getQueryString, but encodes every value and omits the type
     * pair.
     */
    public static String getEncodedQueryString(Map<String,Object> parms) {
        
        StringBuilder sb = new StringBuilder();
        
        if (parms != null && parms.size() > 0) {
            
            String swcName = (String)parms.get("swcName");
            String swcProperty = (String)parms.get("swcProperty");
            String runInstance = (String)parms.get("runInstance");
            String application = (String)parms.get("application");
            String workGroup = (String)parms.get("workGroup");
            String relPath = (String)parms.get("relPath");
            
            if (StringUtils.isNotEmpty(swcName) && StringUtils.isNotEmpty(swcProperty) && StringUtils.isNotEmpty(runInstance)) {
                sb.append(QM).append("swcName").append(EQ).append(encode(swcName));
                sb.append(AMP).append("swcProperty").append(EQ).append(encode(swcProperty));
                sb.append(AMP).append("runInstance").append(EQ).append(encode(runInstance));
                if (StringUtils.isNotEmpty(workGroup)) {
                    sb.append(AMP).append("workGroup").append(EQ).append(encode(workGroup));
                }
            } else if (StringUtils.isNotEmpty(application) || StringUtils.isNotEmpty(workGroup) || StringUtils.isNotEmpty(relPath)) {
                
                sb.append(QM);
                boolean needAMP = false;
                if (StringUtils.isNotEmpty(application)) {
                    sb.append("application").append(EQ).append(encode(application));
                    needAMP = true;
                }
                if (StringUtils.isNotEmpty(workGroup)) {
                    if (needAMP) sb.append(AMP);
                    sb.append("workGroup").append(EQ).append(encode(workGroup));
                    needAMP = true;
                }
                if (StringUtils.isNotEmpty(relPath)) {
                    if (needAMP) sb.append(AMP);
                    sb.append("relPath").append(EQ).append(encode(relPath));
                }
            }
 
        }

        return sb.toString();
    }
	
    /**
     * URLEncoder uses form encoding, so a space becomes "+". Java requires every platform to
     * support UTF-8, so the catch branch, which returns the raw value, is not expected to run.
     */
    public static String encode(String value) {
        try {
        	return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException x) {
        	return value;
        }
    }
}

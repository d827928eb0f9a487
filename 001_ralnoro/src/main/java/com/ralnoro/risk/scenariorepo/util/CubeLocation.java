/*
 * Parses a location string of '&'-separated name=value pairs into six string fields, and turns
 * those fields back into a parameter map. Keys match case-insensitively, unknown keys are ignored,
 * and a later duplicate overwrites an earlier one. Fields start empty, so getParms omits any key
 * that never received a value.
 */
package com.ralnoro.risk.scenariorepo.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CubeLocation {
	public String application = "";
	public String workGroup = "";
	public String relPath = "";
	public String swcName = "";
	public String swcProperty = "";
	public String runInstance = "";
	
	/**
	 * create a CubeLocation object from an '&'-separated list of name=value pairs.
	 */
	public CubeLocation(String compressedArgs) {
		// StringUtils.split drops empty tokens, so "application=x&&relPath=y" yields two pairs.
		String[] args = StringUtils.split(compressedArgs, "&");
		for (String arg : args) {
			// Splitting on "=" keeps only the text up to the next "="; for example, "relPath=a=b"
			// sets relPath to "a".
			String[] parts = arg.split("=");
			// a pair without a value leaves the field unchanged
			if (parts.length < 2) continue;
			if (parts[0].equalsIgnoreCase("application")) this.application = parts[1];
			if (parts[0].equalsIgnoreCase("workGroup")) this.workGroup = parts[1];
			if (parts[0].equalsIgnoreCase("relPath")) this.relPath = parts[1];
			if (parts[0].equalsIgnoreCase("swcName")) this.swcName = parts[1];
			if (parts[0].equalsIgnoreCase("swcProperty")) this.swcProperty = parts[1];
			if (parts[0].equalsIgnoreCase("runInstance")) this.runInstance = parts[1];
		}
	}
	
	
	public Map<String, Object> getParms() {
		Map<String, Object> parms = new HashMap<String, Object>();
		if (StringUtils.isNotEmpty(this.application)) parms.put("application", this.application);
		if (StringUtils.isNotEmpty(this.workGroup)) parms.put("workGroup", this.workGroup);
		if (StringUtils.isNotEmpty(this.relPath)) parms.put("relPath", this.relPath);
		if (StringUtils.isNotEmpty(this.swcName)) parms.put("swcName", this.swcName);
		if (StringUtils.isNotEmpty(this.swcProperty)) parms.put("swcProperty", this.swcProperty);
		if (StringUtils.isNotEmpty(this.runInstance)) parms.put("runInstance", this.runInstance);
    	// Added unconditionally, so the returned map always holds at least this entry.
    	parms.put("supportsScenarios", "true");
		return parms;
	}
}

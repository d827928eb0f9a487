package com.ralnoro.stress.taxonomy;

public class DpmUtil {
	public static final int CODE_LEN = 3;
	
	public static enum Dim {
		 X("column")
		,Y("row")
		,Z("sheet")
		;
		 
		final String table;
		 
		Dim(String table) {
			this.table = table;
		}
	
		public String getTable() {return table;} 
	}
	
	/**
	 * Generates data key without modifying the passed in values
	 * @param name
	 * @param dim
	 * @param code - is left-padded with zeros when the pad param is true
	 * @param pad - determines whether or not the code is padded
	 * @return
	 */
	public static String getLiKey(String name, Dim dim, String code, boolean pad) {
		if(code != null) {
			code = code.trim();
			
			if(pad) { //used for axis X and Y
				// Codes are padded to at least three characters, e.g. "7" becomes "007"; longer
				// codes stay as they are.
				while(code.length() < CODE_LEN)
					code = "0"+code;
			}
		}
		else {
			code = "";
		}
		// For example name "T 01.a", axis X, code "5" give "T_01_A_X_005".
		return getTemplateCode(name)+"_"+dim+"_"+code;
	}
	
	public static String getTemplateCode(String name) {
		// Spaces and dots become underscores before upper-casing.
		return name.trim().replaceAll("[ \\.]", "_").toUpperCase();
	}
	
	public static String getReportId(String name) {
		return name.trim().replaceAll("[ ]", "_").toLowerCase();
	}
	
	public static String getCode(String liKey) {
		String code = "";
		int idx = liKey.lastIndexOf('_');
		if(idx != -1) {
			// Returns everything after the last underscore, or an empty string when there is none.
			code = liKey.substring(idx+1);
		}
		return code;
	}

	public static String replaceCode(String dataKey, Dim dim, String newCode) {
		int idx = dataKey.indexOf("_"+dim+"_");
		if(idx != -1) {
			// Keeps the prefix through the one-letter axis marker, since idx+3 covers "_X_", then
			// appends the new code.
			String newDataKey = dataKey.substring(0, idx+3) + newCode.trim().toUpperCase(); //code needs to be upper case
			// Any suffix starting at "@" after the marker is kept.
			int endIdx = dataKey.indexOf("@", idx+1);
			if(endIdx != -1) {
				newDataKey += dataKey.substring(endIdx);
			}
			
			dataKey = newDataKey;
		}
		
		return dataKey;
	}


}

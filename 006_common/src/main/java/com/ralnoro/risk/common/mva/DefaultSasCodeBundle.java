/*
 * Mutable holder for the run code, post-run code, result query, result fileref and id of one
 * parsed bundle. The three code setters turn each tab into a space and trim the result, while the
 * fileref and id are stored exactly as given.
 */
package com.ralnoro.risk.common.mva;

public class DefaultSasCodeBundle implements SasCodeBundle {
	
    /**
     * Regex for one tab character, so a tab between a and b becomes a single space between them.
     */
    private static final String TABS = "\\\t";
    private static final String BLANK = " ";

    private String _runCode;
	private String _postRunCode;
	private String _query;
	private String _fileref;
	private String _id;
	
	private String stripTabsAndTrim(String code){
		if (code != null){
			code = code.replaceAll(TABS, BLANK).trim();
		}
		return code;
	}

	public void setRunCode(String code){
		_runCode = stripTabsAndTrim(code);
	}
	
	public String getRunCode(){
		return _runCode;
	}
	
	public void setPostRunCode(String code){
		_postRunCode = stripTabsAndTrim(code);
	}
	
	public String getPostRunCode(){
		return _postRunCode;
	}
	
	public void setResultQuery(String query){
		_query = stripTabsAndTrim(query);
	}
	
	public void setResultFileref(String fileref){
		_fileref = fileref;
	}
	
	public String getResultFileref(){
		return _fileref;
	}

	public String getResultQuery(){
		return _query;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}
	
	/**
	 * Shows only the three code sections; the fileref and id are left out.
	 */
	public String toString(){
		return  "run code: \n" +
		_runCode +
		"\nquery:\n" +
		_query +
		"\npost-run:\n" +
		_postRunCode;
	}	
 
}

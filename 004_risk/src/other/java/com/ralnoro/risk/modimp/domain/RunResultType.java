package com.ralnoro.risk.modimp.domain;

/** Contains run result types, each with its media type.
 */
public enum RunResultType {

	/**
	 * Each constant carries the media type used for that result.
	 */
	sasCode("text/vnd.sas.source.sas"), 
	genCodeLog("text/plain"), 
	runLog("text/plain"),
	execSummaryFile("application/pdf"),
	runErrorsFile("text/plain"),
	genErrorsFile("text/plain"),
	/**
	 * Tables carry no specific type, so they use a generic binary type.
	 */
	scenResultsTable("application/octet-stream"),
	scenSummaryTable("application/octet-stream");
	
	private String mediaTypeString;
	
	private RunResultType(String mediaType) {
		this.mediaTypeString = mediaType;
	}
	
	public String getMediaTypeString() {
		return mediaTypeString;
	}

	/**
	 * Exact name match first, then a case-insensitive scan. If nothing matches, the original
	 * IllegalArgumentException is rethrown.
	 */
	public static RunResultType fromString(String s) {
		try {
			// Try the normal way (should succeed)
			return valueOf(s);
		} catch (IllegalArgumentException iae_) {
			// Match any case
			for (int i = 0, n = values().length; i < n; ++i) {
				if (String.valueOf(values()[i]).equalsIgnoreCase(s)) {
					return values()[i];
				}
			}
			throw iae_;
		}
	}
}

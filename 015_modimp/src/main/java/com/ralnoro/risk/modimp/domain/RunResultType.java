/*
 * Enumerates the kinds of output a run produces and pairs each with a media type string. Every
 * table kind shares the generic octet-stream type.
 */
package com.ralnoro.risk.modimp.domain;

public enum RunResultType {
	
	//Code and logs
	sasCode("text/vnd.sas.source.sas"),
	genCodeLog("text/plain"),
	runLog("text/plain"),
	postExecutionProgramLog("text/plain"),
	postExecutionProgramSasCode("text/vnd.sas.source.sas"),
	scenarioRegistrationLog("text/plain"),
	
	//Reports
	execSummaryFile("application/pdf"),
	
	//Error File
	runErrorsFile("text/plain"),
	genErrorsFile("text/plain"),
	
	//Tables
	scenResultsTable("application/octet-stream"),
	summaryTable("application/octet-stream"),
	transbalanceSummaryTable("application/octet-stream"),
	econSimSummaryTable("application/octet-stream"),
	simstatTable("application/octet-stream"),
	simvalTable("application/octet-stream"),
	otherSasTable("application/octet-stream"),
	/**
	 * otherPdfFile is grouped with the tables but carries the same PDF media type as
	 * execSummaryFile.
	 */
	otherPdfFile("application/pdf");
	
	private String mediaTypeString;
	
	RunResultType(String mediaType) {
		mediaTypeString = mediaType;
	}
	
	/**
	 * Returns the media type fixed by the constructor, which no setter can change later.
	 */
	public String getMediaTypeString() {
		return mediaTypeString;
	}

}

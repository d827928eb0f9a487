/*
 * Names each kind of file or table a run can produce and ties it to the media type string used for
 * its content. Several kinds share one media type, such as "text/plain" for the logs and
 * "application/octet-stream" for the tables, so the media type alone cannot tell which kind a
 * result is.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

public enum RunResultType {
	
	// Valid text files
	sasCode ("text/vnd.sas.source.sas"),
	genCodeLog ("text/plain"),
	runLog ("text/plain"),
	postExecutionProgramLog  ("text/plain"),
	postExecutionProgramSasCode ("text/vnd.sas.source.sas"),
    scenarioRegistrationLog ("text/plain"),
	// PDF summary file
	execSummaryFile ("application/pdf"),
	// Error files
	runErrorsFile ("text/plain"),
	genErrorsFile ("text/plain"),
	// Table datasets
	scenResultsTable ("application/octet-stream"),
	summaryTable ("application/octet-stream"),
	transbalanceSummaryTable ("application/octet-stream"),
	econSimSummaryTable ("application/octet-stream"),
	simstatTable ("application/octet-stream"),
	simvalTable ("application/octet-stream"),
	otherSasTable ("application/octet-stream"),
	otherPdfFile ("application/pdf"),
	// Kinds the newer services name too
	mrmDataExportLog ("text/plain"),
	scenSummaryTable ("application/octet-stream"),
	attributionResultsTable ("application/octet-stream"),
	backtestMetricsTable ("application/octet-stream"),
	riskCube ("application/octet-stream")
	;

	private String mediaTypeString;
	
	/**
	 * Each constant stores its media type once at creation; getMediaTypeString returns it
	 * unchanged.
	 */
	private RunResultType(String mediaType) {
		this.mediaTypeString = mediaType;
	}
	
	public String getMediaTypeString() {
		return mediaTypeString;
	}
	
}

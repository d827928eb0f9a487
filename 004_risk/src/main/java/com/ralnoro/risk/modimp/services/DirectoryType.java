package com.ralnoro.risk.modimp.services;

/**
 * Represents a Risk Implementation Metadata property that identifies the upper-level folder
 * that contains either Input or Output folders for the Risk Model Implementation engine to use.
 */
public enum DirectoryType {
	/**
	 * The INPUT or OUTPUT parent tells which upper-level folder holds this directory. Only
	 * OUTPUT_RUNS lives under OUTPUT.
	 */
	INPUT_PORFOLIO(ParentDirectoryType.INPUT),
	INPUT_ECONOMIC_DATA(ParentDirectoryType.INPUT),
	OUTPUT_RUNS(ParentDirectoryType.OUTPUT),
	SAS_ENV(ParentDirectoryType.INPUT),
	CUSTOMER_BASE_ENV(ParentDirectoryType.INPUT),
	SUMMARY_REPORT_CFG(ParentDirectoryType.INPUT);
	
	private final ParentDirectoryType parentDirType;
	
	/**
	 * Parent folder kinds, used to decide which base directory a directory type resolves against.
	 */
	public enum ParentDirectoryType { INPUT, OUTPUT };
	DirectoryType(ParentDirectoryType subType) {
		this.parentDirType = subType;
	}	
	public ParentDirectoryType getParentDirType() {
		return this.parentDirType;
	}
}

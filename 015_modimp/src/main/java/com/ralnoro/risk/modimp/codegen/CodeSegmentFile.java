/*
 * Describes one generated code segment: its segment type, name, file name and paths, description,
 * position in the program, and whether it is included in the main program. Each String getter
 * turns a null field into an empty string, so callers never get null names or paths, while getType
 * can still return null. populate copies another instance's values into this one through those
 * getters.
 */
package com.ralnoro.risk.modimp.codegen;

public class CodeSegmentFile {
	
	protected CodeSegmentType segmentType;
	protected String name;
	protected String fileName;
	protected String fileFullPath;
	protected String mainIncludedFilePath;
	protected String description;
	/**
	 * Defaults to 0 when never set; no ordering or uniqueness among segments is enforced here.
	 */
	protected int programPosition;
	protected boolean includedInMain = false;
	
	/**
	 * A null source leaves this object unchanged. Values are read through the getters, so null
	 * strings in the source arrive here as empty strings. mainIncludedFilePath is not copied and
	 * keeps this object's current value.
	 */
	public void populate(CodeSegmentFile fromThis) {
		if (fromThis == null)
			return;
		setDescription(fromThis.getDescription());
		setFileFullPath(fromThis.getFileFullPath());
		setFileName(fromThis.getFileName());
		setName(fromThis.getName());
		setProgramPosition(fromThis.getProgramPosition());
		setType(fromThis.getType());
		this.includedInMain = fromThis.includedInMain;
	}
	
	public String getName() {
		return name == null? "" : name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getFileName() {
		return fileName == null? "" : fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFileFullPath() {
		return fileFullPath == null? "" : fileFullPath;
	}
	
	public void setFileFullPath(String fileFullPath) {
		this.fileFullPath = fileFullPath;
	}
	
	public String getDescription() {
		return description == null ? "" : description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public int getProgramPosition() {
		return programPosition;
	}
	
	public void setProgramPosition(int programPosition) {
		this.programPosition = programPosition;
	}
	
	public CodeSegmentType getType() {
		return segmentType;
	}
	
	public void setType(CodeSegmentType segmentType) {
		this.segmentType = segmentType;
	}

	/**
	 * @return the includedInMain
	 */
	public boolean isIncludedInMain() {
		return includedInMain;
	}

	/**
	 * @param includedInMain the includedInMain to set
	 */
	public void setIncludedInMain(boolean includedInMain) {
		this.includedInMain = includedInMain;
	}

	/**
	 * @return the mainIncludedFilePath
	 */
	public String getMainIncludedFilePath() {
		return mainIncludedFilePath == null? "" : mainIncludedFilePath;
	}

	/**
	 * @param mainIncludedFilePath the mainIncludedFilePath to set
	 */
	public void setMainIncludedFilePath(String mainIncludedFilePath) {
		this.mainIncludedFilePath = mainIncludedFilePath;
	}

}

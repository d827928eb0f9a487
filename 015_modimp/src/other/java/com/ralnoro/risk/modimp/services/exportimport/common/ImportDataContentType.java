/*
 * Names the three kinds of import content, each with a main file extension and an alternative one;
 * blackBoxModelGroup has no alternative.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;

public enum ImportDataContentType {
	alaCarte("mipex", "zip"),
	modelingSystem("mipms", "zip"),
	blackBoxModelGroup("mipcp", null);
	
	public String fileExtension;
	public String altFileExtension;
	
	private ImportDataContentType(String fileExtension, String altFileExtension) {
		this.fileExtension = fileExtension;
		this.altFileExtension = altFileExtension;
	}
}

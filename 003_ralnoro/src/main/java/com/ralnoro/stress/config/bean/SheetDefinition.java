/*
 * Serializable bean describing one sheet template by name, template key, category and version,
 * plus a separate sheet key. It is filled through the setters, or in part through the
 * three-argument constructor.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;

public class SheetDefinition implements Serializable{
	private static final long serialVersionUID = 1287968171415996815L;
	private String sheetTemplateName;
	private String sheetVersion;
	private int sheetTemplateKey;
	private String sheetCategory;
	private int sheetKey;
	
	public SheetDefinition(){
		
	}
	
	/**
	 * Leaves sheetVersion null and sheetKey at 0, so callers needing those must call their setters
	 * afterwards.
	 */
	public SheetDefinition(String sheetTemplateName, int sheetTemplateKey, String sheetCategory){
		this.sheetTemplateName = sheetTemplateName;
		this.sheetTemplateKey = sheetTemplateKey;
		this.sheetCategory = sheetCategory;
	}
	
	public String getSheetTemplateName() {
		return sheetTemplateName;
	}
	
	public void setSheetTemplateName(String sheetTemplateName) {
		this.sheetTemplateName = sheetTemplateName;
	}
	
	public String getSheetVersion() {
		return sheetVersion;
	}
	
	public void setSheetVersion(String sheetVersion) {
		this.sheetVersion = sheetVersion;
	}
	
	public int getSheetTemplateKey() {
		return sheetTemplateKey;
	}
	
	public void setSheetTemplateKey(int sheetTemplateKey) {
		this.sheetTemplateKey = sheetTemplateKey;
	}
	
	public String getSheetCategory() {
		return sheetCategory;
	}
	
	public void setSheetCategory(String sheetCategory) {
		this.sheetCategory = sheetCategory;
	}

	public int getSheetKey() {
		return sheetKey;
	}

	public void setSheetKey(int sheetKey) {
		this.sheetKey = sheetKey;
	}
	
}

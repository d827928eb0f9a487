/*
 * Immutable pair linking a sheet template axis key to one liKey, which getMember returns; there
 * are no setters.
 */
package com.ralnoro.stress.config.bean;

public class SheetTemplateAxisMember {
	private int sheetTemplateAxisKey;
	private String liKey;
	public SheetTemplateAxisMember (int sheetTemplateAxisKey, String liKey) {
		this.sheetTemplateAxisKey = sheetTemplateAxisKey;
		this.liKey = liKey;
	}
	public int getSheetTemplateAxisKey() {
		return sheetTemplateAxisKey;
	}
	public String getMember() {
		return liKey;
	}
}

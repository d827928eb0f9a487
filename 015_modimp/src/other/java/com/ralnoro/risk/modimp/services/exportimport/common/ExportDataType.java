/*
 * Lists the kinds of export data. Each kind carries the entry file name it is written under and,
 * for entity kinds, a group name. A static block gathers those group names into one shared list.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public enum ExportDataType {
	model("model.jexp", "models"), 
	modelGroup("model_group.jexp", "model_groups"), 
	modelGroupMap("model_group_map.jexp", "model_group_maps"), 
	postProcessMethod("post_process_method.jexp", "postprocess_methods"),
	computedMethod("computed_method.jexp", "computed_methods"), 
	preExecutionProgram("pre_execution_program.jexp", "pre_exe_programs"), 
	postExecutionProgram("post_execution_program.jexp", "post_exe_programs"), 
	mitigationMap("mitigation_map.jexp", "mitigation_maps"), 
	mitigationMethod("mitigation_method.jexp", "mitigation_methods"), 

	dataExpSummary("data_export_summary.jexp", null),
	modelingSysSummary("modeling_system_summary.jexp", null),
	/**
	 * This value holds two %s placeholders, so it is a format pattern rather than a fixed entry
	 * name.
	 */
	contentPkgSummary("%s%s-package_summary.jexp", null),
	
	checkSums("checksums.jexp", null);
	
	public String externalRef;
	public String externalGroupName;
	private static final List<String> groupNames = new ArrayList<String>();

	ExportDataType(@Nullable String externalRef, @Nullable String externalGroupName) {
		this.externalRef = externalRef;
		this.externalGroupName = externalGroupName;
	}

	/**
	 * Tries the exact constant name first, then a case-insensitive match, so "MODELGROUP" yields
	 * modelGroup. With no match, the original IllegalArgumentException is rethrown.
	 */
	public static ExportDataType fromString(String s) {
		try {
			return valueOf(s);
		} catch (IllegalArgumentException e) {
			for (ExportDataType dt : values()) {
				if (String.valueOf(dt).equalsIgnoreCase(s)) {
					return dt;
				}
			}
			throw e;
		}
	}
	
	public static String entryName(String entityId) {
		// For example, "abc" becomes "abc.jexp".
		return String.format("%s.jexp", entityId);
	}
	
	public static List<String> getGroupNames() {
		return groupNames;
	}

	static {
		// Runs after all constants exist. It adds the nine non-null group names in declaration
		// order and then "functions", for ten entries in all. getGroupNames hands out this same
		// mutable list.
		ExportDataType[] types = ExportDataType.values();
		for (int i = 0; i < types.length; i++) {
			String groupName = types[i].externalGroupName;
			if (groupName != null) {
				groupNames.add(groupName);
			}
		}
		groupNames.add("functions");
	}
}

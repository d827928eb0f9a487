/*
 * Summary of a mitigation map: its name and its items as a list of string-to-string maps, written
 * with name before items.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({ "name", "mitigationMapItems" })
public class MitigationMapContentSummary24 {
	
	private String name;

    private List<Map<String, String>> mitigationMapItems;
    
	public MitigationMapContentSummary24() {
	}
	
	// Stores the given list itself, so later changes the caller makes show in this summary.
	public MitigationMapContentSummary24(String name, List<Map<String, String>> mitigationMapItems) {
		this.name = name;
		this.mitigationMapItems = mitigationMapItems;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Map<String, String>> getMitigationMapItems() {
		return mitigationMapItems;
	}

	public void setMitigationMapItems(List<Map<String, String>> mitigationMapItems) {
		this.mitigationMapItems = mitigationMapItems;
	}

}

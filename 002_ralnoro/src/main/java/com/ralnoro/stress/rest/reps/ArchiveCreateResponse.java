/*
 * Carries the outcome of creating an archive: its brief metadata, a list of per-dimension
 * line-item changes, and a text log built line by line.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ArchiveCreateResponse {
	public ArchiveMetaBrief meta;
	
	private List<DimensionChanges> dimensionChanges = new ArrayList<DimensionChanges>();
	
	private StringBuilder log = new StringBuilder();
	
	public void addLogLine(String s) {
		// Ends every line with a newline, so getLog returns all lines with one newline after each.
		log.append(s).append('\n');
	}
	
	public ArchiveMetaBrief getMeta() {
		return meta;
	}
	public void setMeta(ArchiveMetaBrief meta) {
		this.meta = meta;
	}
	
	public String getLog() {
		return log.toString();
	}
	public void setLog(String s) {
		// Replaces the whole log, treating null as empty. Later addLogLine calls append to this
		// text.
		log = new StringBuilder((s == null)? "" : s);
	}
	public List<DimensionChanges> getDimensionChanges() {
		return dimensionChanges;
	}
	public void setDimensionChanges(List<DimensionChanges> dimensionChanges) {
		this.dimensionChanges = dimensionChanges;
	}

	/**
	 * For one dimension, counts the line items dropped for lack of authority and lists those whose
	 * work groups changed.
	 */
	public static class DimensionChanges   {
		public String dimensionName;
		
		public int lineItemsDroppedBecauseNoAuthority = 0;
		public List<String> lineItemsWithChangedWorkGroups = new ArrayList<String>();
	}
	
	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}

/*
 * Describes a cell's position in one hierarchy: its key, its name, its version and an ordered list
 * of Level objects. In JSON, null or empty properties are left out and the rest are written in the
 * declared order.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonPropertyOrder({"hierarchyKey", "hierarchy", "hierarchyVersion", "levels"})
public class Cell {

	private int hierarchyKey;
	private String hierarchy;
	private String hierarchyVersion;
	// Starts as an empty list, but setLevels can replace it with null, after which addLevel throws
	// a NullPointerException.
	private List<Level> levels = new ArrayList<Level>();

	public Cell() {}
	
	public Cell(String hierarchy, String hierarchyVersion) {
		this.hierarchy = hierarchy;
		this.hierarchyVersion = hierarchyVersion;
	}

	public String getHierarchy() {
		return hierarchy;
	}
	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public String getHierarchyVersion() {
		return hierarchyVersion;
	}
	public void setHierarchyVersion(String hierarchyVersion) {
		this.hierarchyVersion = hierarchyVersion;
	}

	public List<Level> getLevels() {
		return levels;
	}
	public void setLevels(List<Level> levels) {
		this.levels = levels;
	}

	@JsonIgnore
	public void addLevel( Level level ){
		// Inserts at the front, so levels end up in reverse call order. Adding A and then B gives
		// [B, A].
		levels.add(0, level);
	}

	public int getHierarchyKey() {
		return hierarchyKey;
	}
	public void setHierarchyKey(int hierarchyKey) {
		this.hierarchyKey = hierarchyKey;
	}

	@Override
	public String toString(){
		return Utils.toLogString(this);
	}
	
}

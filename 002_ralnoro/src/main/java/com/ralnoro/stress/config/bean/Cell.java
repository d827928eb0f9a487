/*
 * A Jackson bean pairing a hierarchy, its key and a dimension key with an ordered list of levels.
 * Null and empty values are left out when serialized. addLevel prepends, so levels end up in the
 * reverse of the order they were added.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Cell Class.
 * 
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonPropertyOrder({"hierarchyKey","hierarchy","hierarchyVersion","levels"})
public class Cell {
	
	private int hierarchyKey;
	private String hierarchy;
	private int dimensionKey;
	// The list starts empty so addLevel works on a new Cell. Passing null to setLevels makes a
	// later addLevel throw NullPointerException.
	private List<Level> levels = new ArrayList<Level>();


	public Cell() {
	}	
	// The hierarchy key stays 0 until setHierarchyKey is called.
	public Cell(String hierarchy, int dimensionKey) {
		this.hierarchy = hierarchy;
		this.dimensionKey = dimensionKey;
	}
	public String getHierarchy() {
		return hierarchy;
	}
	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}
	public int getDimensionKey() {
		return dimensionKey;
	}
	public void setDimensionKey(int dimensionKey) {
		this.dimensionKey = dimensionKey;
	}
	public List<Level> getLevels() {
		return levels;
	}
	public void setLevels(List<Level> levels) {
		this.levels = levels;
	}

	/**
	 * Add level at top of list
	 * @param level
	 */
	@JsonIgnore
	public void addLevel(Level level) {
		// Inserting at index 0 means adding A and then B gives [B, A].
		levels.add(0,level);
	}
	public int getHierarchyKey() {
		return hierarchyKey;
	}
	public void setHierarchyKey(int hierarchyKey) {
		this.hierarchyKey = hierarchyKey;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}

}

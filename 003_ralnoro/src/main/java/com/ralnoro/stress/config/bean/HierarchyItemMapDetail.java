/*
 * Represents one mapping from a from-key to a to-key inside the map identified by an integer key,
 * and defines equality, hashing and a sort order over those three fields. equals checks for the
 * exact class and then delegates to isDuplicate. hashCode mixes the same three fields, so equal
 * objects hash alike. In JSON only fromLiKey and then toLiKey appear, because the map key is
 * ignored in both directions.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@JsonPropertyOrder({ "fromLiKey", "toLiKey" })
@JsonIgnoreProperties("hierarchyMapKey")
public class HierarchyItemMapDetail implements Serializable, Comparable<HierarchyItemMapDetail>{

	private static final long serialVersionUID = -429248741336598361L;

	private int hierarchyMapKey;
	private String fromLiKey;
	private String toLiKey;
	
	public HierarchyItemMapDetail(){}
	
	public HierarchyItemMapDetail(int hierarchyMapKey, String fromLiKey, String toLiKey){
		super();
		this.hierarchyMapKey = hierarchyMapKey;
		this.fromLiKey = fromLiKey;
		this.toLiKey = toLiKey;
	}

	public int getHierarchyMapKey() {
		return hierarchyMapKey;
	}
	
	public void setHierarchyMapKey(int hierarchyMapKey) {
		this.hierarchyMapKey = hierarchyMapKey;
	}
	
	public String getFromLiKey() {
		return fromLiKey;
	}
	
	public void setFromLiKey(String fromLiKey) {
		this.fromLiKey = fromLiKey;
	}
	
	public String getToLiKey() {
		return toLiKey;
	}
	
	public void setToLiKey(String toLiKey) {
		this.toLiKey = toLiKey;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fromLiKey == null) ? 0 : fromLiKey.hashCode());
		result = prime * result + hierarchyMapKey;
		result = prime * result + ((toLiKey == null) ? 0 : toLiKey.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HierarchyItemMapDetail other = (HierarchyItemMapDetail) obj;
		return isDuplicate(other);
	}

	// Matches field by field on fromLiKey, hierarchyMapKey and toLiKey, and two null keys count as
	// equal. A null argument returns false. Unlike equals, it accepts any instance without
	// checking the class.
	public boolean isDuplicate(HierarchyItemMapDetail other) {
		if (other == null)
			return false;
		if (fromLiKey == null) {
			if (other.fromLiKey != null)
				return false;
		} else if (!fromLiKey.equals(other.fromLiKey))
			return false;
		if (hierarchyMapKey != other.hierarchyMapKey)
			return false;
		if (toLiKey == null) {
			if (other.toLiKey != null)
				return false;
		} else if (!toLiKey.equals(other.toLiKey))
			return false;
		return true;
	}

	/**
	 * Orders in descending order by map key, then by from key and then by to key,
	 * the keys compared case insensitive.
	 */
	@Override
	public int compareTo(HierarchyItemMapDetail o) {
		// BEFORE means this object sorts first. Example: if this map key is 5 and o's is 3, then 3
		// < 5 gives BEFORE, so the higher key comes first.
		final int BEFORE = -1;
		final int EQUAL = 0;
		final int AFTER = 1;
		
		if ( o.hierarchyMapKey != hierarchyMapKey ) {
			if ( o.hierarchyMapKey < hierarchyMapKey ) {
				return BEFORE;
			} else {
				return AFTER;
			}
		}
	
		// Comparing o against this, rather than this against o, reverses the order, so from keys
		// also sort descending: with this "b" and o "a" the result is negative and this goes
		// first. Both from keys, and below both to keys, must be non-null. Keys that differ only
		// in case compare as EQUAL here, although isDuplicate treats them as different.
		int fromCompare = o.fromLiKey.compareToIgnoreCase(fromLiKey);
		if ( fromCompare != EQUAL ) {
			return fromCompare;
		}
		
		// perform to compares
		int toCompare = o.toLiKey.compareToIgnoreCase(toLiKey);
		if ( toCompare != EQUAL ) {
			return toCompare;
		}
		return EQUAL;
	}


	public String toString(){
		return Utils.toLogString(this);
	 }
}

package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One map key with its from and to line item pairs; the pair list is filled in on demand.
 */
public class HierarchyItemMap implements Serializable{

	private static final long serialVersionUID = 5103154746018331704L;

	private int hierarchyMapKey;
	List<HierarchyItemMapDetail> itemMapPairs;
	
	public int getHierarchyMapKey() {
		return hierarchyMapKey;
	}
	
	public void setHierarchyMapKey(int hierarchyMapKey) {
		this.hierarchyMapKey = hierarchyMapKey;
	}

	/**
	 * Returns the Item map pairs. Guaranteed to return a non null value
	 */
	public List<HierarchyItemMapDetail> getItemMapPairs() {
		// Created on first read, so callers may add to the returned list directly; it is the live
		// internal list.
		if ( itemMapPairs == null ) { itemMapPairs = new ArrayList<HierarchyItemMapDetail>(); }
		return itemMapPairs;
	}
	/**
	 * sets the item map pairs. If null is passed in, the itemMapPairs will be set to new array list.
	 * Otherwise it will be set to the given argument.
	 */
	public void setItemMapPairs(List<HierarchyItemMapDetail> itemMapPairs) {
		// Null becomes an empty list, so itemMapPairs is never null after a set.
		if ( itemMapPairs == null ) { itemMapPairs = new ArrayList<HierarchyItemMapDetail>(); }
		this.itemMapPairs = itemMapPairs;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hierarchyMapKey;
		// itemMapPairs may still be null if it was never read or set, so the null check is kept.
		result = prime * result + ((itemMapPairs == null) ? 0 : itemMapPairs.hashCode());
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
		HierarchyItemMap other = (HierarchyItemMap) obj;
		if (hierarchyMapKey != other.hierarchyMapKey)
			return false;
		if (itemMapPairs == null) {
			if (other.itemMapPairs != null)
				return false;
		} else if (!itemMapPairs.equals(other.itemMapPairs))
			return false;
		return true;
	}

	public String toString(){
		 return Utils.toLogString(this);
	 }	
	
}

/*
 * Bundles a Hierarchy with its line items and keeps a separate copy of the hierarchy key.
 * setHierarchy copies the key from a non-null hierarchy, while setHierarchyKey sets it directly,
 * so calling setHierarchyKey after setHierarchy can leave the two disagreeing. equals and hashCode
 * use the hierarchy, the key and the line-item list together.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.List;

public class HierarchyDetail implements Serializable{
	
	private static final long serialVersionUID = -5107812281087224066L;

	int hierarchyKey;
	Hierarchy hierarchy;
	List<HierarchyLineItem> lineItems;
	
	public int getHierarchyKey() {
		return hierarchyKey;
	}
	public void setHierarchyKey(int hierarchyKey) {
		this.hierarchyKey = hierarchyKey;
	}
	
	
	public Hierarchy getHierarchy() {
		return hierarchy;
	}
	public void setHierarchy(Hierarchy hierarchy) {
		this.hierarchy = hierarchy;
		// A null hierarchy leaves hierarchyKey at its previous value instead of clearing it.
		if ( hierarchy != null ) { hierarchyKey = hierarchy.getHierarchyKey(); }
	}
	public List<HierarchyLineItem> getLineItems() {
		return lineItems;
	}
	public void setLineItems(List<HierarchyLineItem> lineItems) {
		this.lineItems = lineItems;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hierarchy == null) ? 0 : hierarchy.hashCode());
		result = prime * result + hierarchyKey;
		result = prime * result + ((lineItems == null) ? 0 : lineItems.hashCode());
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
		HierarchyDetail other = (HierarchyDetail) obj;
		if (hierarchy == null) {
			if (other.hierarchy != null)
				return false;
		} else if (!hierarchy.equals(other.hierarchy))
			return false;
		if (hierarchyKey != other.hierarchyKey)
			return false;
		if (lineItems == null) {
			if (other.lineItems != null)
				return false;
		} else if (!lineItems.equals(other.lineItems))
			return false;
		return true;
	}

	public String toString(){
		// Example: key 7 with no hierarchy gives "HierarchyDetail : key = 7 name = null". For a
		// subclass, that subclass's simple name appears instead.
		return this.getClass().getSimpleName()+" : key = "+ hierarchyKey +" name = "+(hierarchy != null ? hierarchy.getName() : null);
	}

}

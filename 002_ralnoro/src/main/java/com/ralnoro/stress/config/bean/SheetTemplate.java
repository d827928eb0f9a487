package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.Artifact;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.services.archive.ArchDep;
import com.ralnoro.stress.rest.services.archive.ArchDepResources;
import com.ralnoro.stress.rest.services.archive.ArchUtils;
import com.ralnoro.stress.rest.services.archive.Archivable;
import com.ralnoro.stress.rest.services.archive.ObjRelationship;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class SheetTemplate extends NameItem implements Serializable, Archivable {

	private static final long serialVersionUID = 3647893846339682554L;

	private List<SheetTemplateAxis> axes = new ArrayList<SheetTemplateAxis>();
	private int numHistoryPeriods;
	private int numFuturePeriods;
	private int categoryKey;
	private String periodType;
	private Set<String> taxPackOwners;
	private List<Artifact> projectOwners;
	private String version;
	/**
	 * Missing values are aggregated unless this is turned off.
	 */
	private boolean aggregateMissingValues = true;

	public SheetTemplate() {
		super(ObjectType.SheetTemplate);
	}

	public int getCategoryKey() { return categoryKey; }
	public void setCategoryKey(int categoryKey) { this.categoryKey = categoryKey; }

	public int getNumHistoryPeriods() { return numHistoryPeriods; }
	public void setNumHistoryPeriods(int numHistoryPeriods) { this.numHistoryPeriods = numHistoryPeriods; }

	public int getNumFuturePeriods() { return numFuturePeriods; }
	public void setNumFuturePeriods(int numFuturePeriods) { this.numFuturePeriods = numFuturePeriods; }

	public void addAxis(SheetTemplateAxis axis) { axes.add(axis); }
	public List<SheetTemplateAxis> getAxes() { return axes; }
	public void setAxes(List<SheetTemplateAxis> axes) { this.axes = axes; }

	@Deprecated
	public String getPeriodType() { return periodType; }
	@Deprecated
	public void setPeriodType(String periodType) { this.periodType = periodType; }

	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	public Set<String> getTaxonomyPackageOwners()
	{
		// Created on first access, so callers never get null, even after setting null.
		if (taxPackOwners == null) {
			taxPackOwners = new HashSet<String>();
		}
		return taxPackOwners;
	}

	public void setTaxonomyPackageOwners(Set<String> taxPackOwners) {
		this.taxPackOwners = taxPackOwners;
	}
	public void addTaxonomyPackageOwner(String owner) {
		getTaxonomyPackageOwners().add(owner);
	}
	public List<Artifact> getProjectOwners()
	{
		if (projectOwners == null) {
			projectOwners = new ArrayList<Artifact>();
		}
		return projectOwners;
	}

	public void setProjectOwners(List<Artifact> projectOwners) {
		this.projectOwners = projectOwners;
	}
	public void addProjectOwner(Artifact owner) {
		getProjectOwners().add(owner);
	}

	public void setAggregateMissingValues(boolean aggregateMissingValues) {
		this.aggregateMissingValues = aggregateMissingValues;
	}
	public boolean isAggregateMissingValues() {
		return aggregateMissingValues;
	}
	
	/**
	 * Returns the aggregate missing values flag as a string (0 = no, 1 = yes).
	 */
	@JsonIgnore
	public String getAggregateMissingValuesFlag()
	{
		// The flag is given as "1" or "0" for consumers that need a character flag. It is left out
		// of JSON, which already carries the boolean.
		return aggregateMissingValues ? "1" : "0";
	}
	

	public String toString() { return Utils.toLogString(this); }

	/** Returns true if this sheet template has different axes or a different aggregate missing values
	 * setting than the other one. */

	@JsonIgnore
	public boolean isSubstantiallyDifferent(SheetTemplate other) {
		// Must have the same number of axes.
		if (axes.size() != other.axes.size()) {
			// Equal counts together with the per-axis check below mean each axis of this template
			// has a match by hierarchy key in the other. If hierarchy keys repeat, one axis of the
			// other can match more than one here.
			return true;
		}
		// Must have the same aggregate missing values setting.
		if (aggregateMissingValues != other.aggregateMissingValues) {
			return true;
		}
		// Check all the axes from this object are present and correct in the other object.
		for (SheetTemplateAxis sta : axes) {
			boolean found = false;
			for (SheetTemplateAxis otherSta : other.axes) {
				// Test for same hierarchy key.
				if (otherSta.getHierarchyKey() == sta.getHierarchyKey()) {
					found = true;
					// Must have the same type.
					if (otherSta.getAxis() != sta.getAxis()) {
						return true;
					}
					// Must be in the same order on the axis.
					if (otherSta.getOrder() != sta.getOrder()) {
						return true;
					}
					// Must be the same number of selected members.
					if (otherSta.getMembers().size() != sta.getMembers().size()) {
						return true;
					}
					// Must be the same depth range chosen.
					if (otherSta.getStartLevel() != sta.getStartLevel() || otherSta.getEndLevel() != sta.getEndLevel()) {
						return true;
					}
					// Must contain all the same members.
					for (String member : sta.getMembers()) {
						boolean memberFound = false;
						for (String otherMember : otherSta.getMembers()) {
							if (member.equals(otherMember)) {
								memberFound = true;
								break;
							}
						}
						if (!memberFound) {
							return true;
						}
					}
					break;
				}
			}
			if (!found) {
				return true;
			}
		}
		return false;
	}

	
	@Override
	@JsonIgnore
	public List<ArchDep> getDependencies(ArchDepResources resources) {
		// The category is always recorded as a dependency, even when its key is still the default
		// of zero.
		List<ArchDep> dependencies = new ArrayList<ArchDep>();
		// Category
		ArchUtils.addDependency(dependencies, ObjRelationship.OBJECT_CATEGORY, ObjectType.SheetTemplateCategory,
				categoryKey);
		// Axes - the hierarchies of all axes
		List<Integer> ids = new ArrayList<Integer>();
		// Hierarchy keys are gathered from every axis in axis order, including any repeats.
		for (SheetTemplateAxis sta : axes) {
			ids.add(sta.getHierarchyKey());
		}
		ArchUtils.addDependency(dependencies, ObjRelationship.AXIS_HIERARCHIES, ObjectType.Hierarchy, ids);
		return dependencies;
	}
}

/*
 * Sheet template that extends NameItem with an ordered list of axis placements, history and future
 * period counts, a category key, a version, owner collections and an aggregate-missing-values
 * flag. The owner collections are created on first get, and the add methods go through those
 * getters so that adds persist. isSubstantiallyDifferent compares two templates only by their axes
 * and the flag, ignoring name, periods, owners and version.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.Artifact;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Describes a grid of values (a sheet) laid out along its axes: 
 * an X axis (columns), a Y axis (rows), a Slicer axis (filters) 
 * and hidden hierarchies.
 */
@JsonSerialize
public class SheetTemplate extends NameItem implements Serializable{

	private static final long serialVersionUID = 3647893846339682554L;

	/**
	 * Created eagerly and returned directly by getAxes, so callers edit it in place; addAxis does
	 * not reject duplicates.
	 */
	private List<SheetTemplateAxis> axes = new ArrayList<SheetTemplateAxis>();
	private int numHistoryPeriods;
	private int numFuturePeriods;
	private int categoryKey;
	private String periodType;
	private Set<String> taxPackOwners;
	private List<Artifact> projectOwners;
	private String version;
	/**
	 * Defaults to true; getAggregateMissingValuesFlag renders it as "1" or "0".
	 */
	private boolean aggregateMissingValues = true;
	
	public SheetTemplate(){
		super(ObjectType.SheetTemplate);
	}
	
	public int getCategoryKey() {
		return this.categoryKey;
	}
	
	public void setCategoryKey(int categoryKey) {
		this.categoryKey = categoryKey;
	}
	
	public int getNumHistoryPeriods() {
		return numHistoryPeriods;
	}
	
	public void setNumHistoryPeriods(int numHistoryPeriods) {
		this.numHistoryPeriods = numHistoryPeriods;
	}
	public int getNumFuturePeriods() {
		return numFuturePeriods;
	}
	
	public void setNumFuturePeriods(int numFuturePeriods) {
		this.numFuturePeriods = numFuturePeriods;
	}
	
	/**
	 * Adds a single axis to this sheet.
	 */
	public void addAxis( SheetTemplateAxis axis ){
		axes.add( axis );
	}
	
	/**
	 * Gets the list of axes for this sheet.
	 */
	public List<SheetTemplateAxis> getAxes(){ return axes; }
	
	@Deprecated
	public String getPeriodType() {
		return periodType;
	}
	@Deprecated
	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}
	
	/**
	 * Gets the version of this sheet.
	 */
	public String getVersion(){ return version; }
	public void setVersion(String version){ this.version = version; }
	
	public Set<String> getTaxonomyPackageOwners() {
		if (taxPackOwners == null)
			taxPackOwners = new HashSet<String>();
		return taxPackOwners;
	}
	
	public void setTaxonomyPackageOwners(Set<String> taxPackOwners) {
		this.taxPackOwners = taxPackOwners;
	}
	
	public void addTaxonomyPackageOwner(String owner){
		getTaxonomyPackageOwners().add(owner);
	}
	
	public List<Artifact> getProjectOwners() {
		if (projectOwners == null)
			projectOwners = new ArrayList<Artifact>();
		return projectOwners;
	}
	
	public void setProjectOwners(List<Artifact> projectOwners) {
		this.projectOwners = projectOwners;
	}
	
	public void addProjectOwner(Artifact owner){
		getProjectOwners().add(owner);
	}
	
	public void setAggregateMissingValues(boolean aggregateMissingValues) {
		this.aggregateMissingValues = aggregateMissingValues;
	}
	
	public boolean isAggregateMissingValues() {
		return this.aggregateMissingValues;
	}
	
	@JsonIgnore
	public String getAggregateMissingValuesFlag() {
		return this.aggregateMissingValues ? "1" : "0";
	}
	
	
	public String toString(){ 
		return Utils.toLogString(this); 
	}
	
	@JsonIgnore
	public boolean isSubstantiallyDifferent(SheetTemplate other) {
		
		// The count check comes first so that the loop below only needs to look for each of this
		// template's axes in the other one.
		if (axes.size() != other.axes.size()) {
			return true;
		}
		
		if (aggregateMissingValues != other.aggregateMissingValues) {
			return true;
		}
		
		// Only the first axis in the other template with the same hierarchy key is compared,
		// because of the break below. Template and axis keys, hierarchy name and subtotal code are
		// not compared.
		for (SheetTemplateAxis sta : axes) {
			boolean matched = false;
			for (SheetTemplateAxis otherSta : other.axes) {
				if (otherSta.getHierarchyKey() == sta.getHierarchyKey()) {
					matched = true;
					if ((otherSta.getAxis() != sta.getAxis()) || 
							(otherSta.getOrder() != sta.getOrder()) ||
							(otherSta.getMembers().size() != sta.getMembers().size()) ||
							(otherSta.getStartLevel() != sta.getStartLevel()) || 
							(otherSta.getEndLevel() != sta.getEndLevel())) {
						return true;
					}
					
					// Member order is ignored: [A, B] against [B, A] counts as equal, because each
					// member only has to appear somewhere in the other list and the sizes already
					// match.
					for (String member : sta.getMembers()) {
						boolean memberMatched = false;
						for (String otherMember : otherSta.getMembers()) {
							if (member.equals(otherMember)) {
								memberMatched = true;
								break;
							}
						}
						if (!memberMatched) {
							return true;
						}
					}
					break;
				}
			}
			if (!matched) {
				return true;
			}
		}
		
		return false;
	}
}

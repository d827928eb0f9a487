/*
 * Holds the lists of TaxonomyValue choices for each taxonomy field: entity hierarchies, legal
 * entity ids, currencies, jurisdictions, taxonomies, modules, templates, time hierarchies and time
 * ids. Every list is null until its setter is called, and nothing here fills them in, so callers
 * must set each list they use.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.util.List;

public class TaxonomyValues {
	/**
	 * Media type string for this representation.
	 */
	public static final String TAXONOMY_VALUES_MEDIA_TYPE = "application/vnd.sas.stress.rest.taxonomy.values";

	private List<TaxonomyValue> entityHierarchies;
	private List<TaxonomyValue> legalEntityIds;
	private List<TaxonomyValue> currencies;
	private List<TaxonomyValue> jurisdictions;
	private List<TaxonomyValue> taxonomies;
	private List<TaxonomyValue> modules;
	private List<TaxonomyValue> templates;
	private List<TaxonomyValue> timeHierarchies;
	private List<TaxonomyValue> timeIds;

	public List<TaxonomyValue> getEntityHierarchies() {
		return entityHierarchies;
	}

	public void setEntityHierarchies(List<TaxonomyValue> entityHierarchies) {
		this.entityHierarchies = entityHierarchies;
	}

	public List<TaxonomyValue> getLegalEntityIds() {
		return legalEntityIds;
	}

	public void setLegalEntityIds(List<TaxonomyValue> legalEntityIds) {
		this.legalEntityIds = legalEntityIds;
	}

	public List<TaxonomyValue> getCurrencies() {
		return currencies;
	}

	public void setCurrencies(List<TaxonomyValue> currencies) {
		this.currencies = currencies;
	}

	public List<TaxonomyValue> getJurisdictions() {
		return jurisdictions;
	}

	public void setJurisdictions(List<TaxonomyValue> jurisdictions) {
		this.jurisdictions = jurisdictions;
	}

	public List<TaxonomyValue> getTaxonomies() {
		return taxonomies;
	}

	public void setTaxonomies(List<TaxonomyValue> taxonomies) {
		this.taxonomies = taxonomies;
	}

	public List<TaxonomyValue> getModules() {
		return modules;
	}

	public void setModules(List<TaxonomyValue> modules) {
		this.modules = modules;
	}

	public List<TaxonomyValue> getTemplates() {
		return templates;
	}

	public void setTemplates(List<TaxonomyValue> templates) {
		this.templates = templates;
	}

	public List<TaxonomyValue> getTimeHierarchies() {
		return timeHierarchies;
	}

	public void setTimeHierarchies(List<TaxonomyValue> timeHierarchies) {
		this.timeHierarchies = timeHierarchies;
	}

	public List<TaxonomyValue> getTimeIds() {
		return timeIds;
	}

	public void setTimeIds(List<TaxonomyValue> timeIds) {
		this.timeIds = timeIds;
	}

	@Override
	public String toString() {
		// Delegates to Utils.toLogString, so the log format of every list is decided there.
		return Utils.toLogString(this);
	}

}

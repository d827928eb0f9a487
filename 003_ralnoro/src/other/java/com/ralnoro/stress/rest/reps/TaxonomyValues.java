/*
 * Bundles eight lists of TaxonomyValue choices, covering entity hierarchies, legal entity ids,
 * currencies, jurisdictions, taxonomy codes, modules, time hierarchies and time ids, into one
 * representation tied to its media type constant. Unlike TaxonomyPackage, it has no add methods
 * and no lazy creation: each list is null until its setter runs.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.util.List;

/**
 * Holds no logic beyond accessors; nothing checks that the lists are non-empty or free of
 * duplicates.
 */
public class TaxonomyValues {

    /* The media type detailing the JSON representation of a TaxonomyValues */
    public static final String TAXONOMY_VALUES_MEDIA_TYPE = "application/vnd.sas.stress.rest.taxonomy.values";

    /* List of entity hierarchies */
    private List<TaxonomyValue> entityHierarchies;

    /* List of legal entity ids */
    private List<TaxonomyValue> legalEntityIds;

    /* List of currencies */
    private List<TaxonomyValue> currencies;

    /* List of jurisdictions */
    private List<TaxonomyValue> jurisdictions;

    /* List of taxonomy codes */
    private List<TaxonomyValue> taxonomies;

    /* List of modules */
    private List<TaxonomyValue> modules;

    /* List of time hierarchies */
    private List<TaxonomyValue> timeHierarchies;

    /* List of time ids */
    private List<TaxonomyValue> timeIds;


    /**
     * Getters hand back the stored list itself and setters keep the passed reference, so edits
     * made by a caller show up in this object.
     */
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

    /**
     * Logging text is produced by Utils.toLogString rather than by listing the eight fields here.
     */
    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}

/*
 * Describes a package as a NameItem whose object type is fixed to ObjectType.Package, adding its
 * project and hierarchy keys, entity, currency, jurisdiction, taxonomy and module codes, filing
 * status, a filter, a job status, and lists of sheet, hierarchy and report configuration
 * artifacts. The three lists start null and are created on the first add call, or replaced
 * wholesale by their setters. Several accessors are named differently from their fields, so the
 * time and entity hierarchy keys are reached through getTimeHierarchy, getTimeHierarchyLevel and
 * getEntityHierarchyKey.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class TaxonomyPackage extends NameItem {

    /* The media type detailing the JSON representation of a TaxonomyPackage */
    public static final String TAXONOMY_PACKAGE_MEDIA_TYPE = "application/vnd.sas.stress.rest.taxonomy.package";

    /* The project key associated to this package */
    private int projectKey;

    /* The key of the time hierarchy */
    private int timeHierKey;

    /* The level of the time hierarchy being used */
    private int timeHierLevel;


    /* The key of the entity hierarchy */
    private int entityHierKey;

    /* The legal entity code of this package */
    private String legalEntityCode;

    /* The currency code of this package */
    private String currencyCode;

    /* The jurisdiction code of this package */
    private String jurisdictionCode;

    /* The taxonomy code */
    private String taxonomyCode;

    /* The module code */
    private String moduleCode;

    /* The filing status */
    private String filingStatus;

    /* The current status of the package */
    private JobStatus packageStatus;

    /* The sheets that make up this package */
    private List<SheetArtifact> sheets;

    /* The hierarchy artifacts */
    private List<Artifact> hierarchies;

    /* The report config artifacts */
    private List<ReportConfigArtifact> reportConfigs;

    /** The filter of this package **/
    private String filter;

    /**
     * This no-argument constructor is the only one, so every instance carries ObjectType.Package.
     */
    public TaxonomyPackage() {
        super(ObjectType.Package);
    }

    public int getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(int projectKey) {
        this.projectKey = projectKey;
    }

    /**
     * Returns timeHierKey; with Jackson's default getter-based naming, the exposed property is
     * timeHierarchy rather than the field name.
     */
    public int getTimeHierarchy() {
        return timeHierKey;
    }

    public void setTimeHierarchy(int timeHierKey) {
        this.timeHierKey = timeHierKey;
    }

    public int getTimeHierarchyLevel() {
        return timeHierLevel;
    }

    public void setTimeHierarchyLevel(int timeHierLevel) {
        this.timeHierLevel = timeHierLevel;
    }

    public int getEntityHierarchyKey() {
        return entityHierKey;
    }

    public void setEntityHierarchyKey(int entityHierKey) {
        this.entityHierKey = entityHierKey;
    }

    public String getLegalEntityCode() {
        return legalEntityCode;
    }

    public void setLegalEntityCode(String legalEntityCode) {
        this.legalEntityCode = legalEntityCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getJurisdictionCode() {
        return jurisdictionCode;
    }

    public void setJurisdictionCode(String jurisdictionCode) {
        this.jurisdictionCode = jurisdictionCode;
    }

    public String getTaxonomyCode() {
        return taxonomyCode;
    }

    public void setTaxonomyCode(String taxonomyCode) {
        this.taxonomyCode = taxonomyCode;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public String getFilingStatus() {
        return filingStatus;
    }

    public void setFilingStatus(String filingStatus) {
        this.filingStatus = filingStatus;
    }

    public JobStatus getPackageStatus() {
        return packageStatus;
    }

    public void setPackageStatus(JobStatus packageStatus) {
        this.packageStatus = packageStatus;
    }

    /**
     * Derived from packageStatus and kept out of JSON by JsonIgnore; it yields null rather than
     * failing when no status is set.
     */
    @JsonIgnore
    public String getPackageStatusCode() {
        return (packageStatus != null) ? packageStatus.getCode() : null;
    }


    public List<SheetArtifact> getSheets() {
        return sheets;
    }

    /**
     * Stores the given list as is, so later addSheet calls append into the caller's list; passing
     * null makes the next addSheet start a new ArrayList.
     */
    public void setSheets(List<SheetArtifact> sheets) {
        this.sheets = sheets;
    }

    /**
     * Creates the list lazily, so getSheets returns null until a sheet is added or a list is set;
     * duplicates and null elements are appended without checks.
     */
    public void addSheet(SheetArtifact sheet) {
        if (sheets == null) {
            sheets = new ArrayList<>();
        }
        sheets.add(sheet);
    }

    public List<Artifact> getHierarchies() {
        return hierarchies;
    }

    public void setHierarchies(List<Artifact> hierarchies) {
        this.hierarchies = hierarchies;
    }

    /**
     * Same lazy creation as addSheet, here for hierarchy artifacts.
     */
    public void addHierarchy(Artifact hier) {
        if (hierarchies == null) {
            hierarchies = new ArrayList<>();
        }
        hierarchies.add(hier);
    }

    public List<ReportConfigArtifact> getReportConfigs() {
        return reportConfigs;
    }

    public void setReportConfigs(List<ReportConfigArtifact> reportConfigs) {
        this.reportConfigs = reportConfigs;
    }

    /**
     * Same lazy creation for report configuration artifacts; getReportConfigs stays null until the
     * first call or a setter.
     */
    public void addReportConfig(ReportConfigArtifact rc) {
        if (reportConfigs == null) {
            reportConfigs = new ArrayList<>();
        }
        reportConfigs.add(rc);
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}

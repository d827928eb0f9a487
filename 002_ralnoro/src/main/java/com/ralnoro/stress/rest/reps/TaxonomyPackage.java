/*
 * REST representation of a filing package, built as object type Package through NameItem. It
 * groups a project key, time and entity hierarchy keys and a time level, legal entity, currency,
 * jurisdiction, taxonomy, module and template codes, a filing status, a job status and the sheet,
 * hierarchy and report-config artifacts it holds. The add methods create their list on first use,
 * so getSheets, getHierarchies and getReportConfigs return null until something is added or set,
 * while getTemplateCodes builds an empty list even on a read.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class TaxonomyPackage extends NameItem {
	/**
	 * Media type string for this representation.
	 */
	public static final String TAXONOMY_PACKAGE_MEDIA_TYPE = "application/vnd.sas.stress.rest.taxonomy.package";

	private int projectKey;
	private int timeHierKey;
	private int timeHierLevel;
	private int entityHierKey;
	private String legalEntityCode;
	private String currencyCode;
	private String jurisdictionCode;
	private String taxonomyCode;
	private String moduleCode;
	private List<String> templateCodes;
	private String filingStatus;
	/**
	 * Its code is also available on its own through getPackageStatusCode.
	 */
	private JobStatus packageStatus;
	private List<SheetArtifact> sheets;
	private List<Artifact> hierarchies;
	private List<ReportConfigArtifact> reportConfigs;
	private String filter;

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
	 * JSON property names follow the getter names, so this key appears as timeHierarchy rather
	 * than timeHierKey.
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

	public List<String> getTemplateCodes() {
		// Never returns null: a null list, including one passed to setTemplateCodes(null), is
		// replaced by a new empty one.
		if (templateCodes == null) {
			templateCodes = new ArrayList<String>();
		}
		return templateCodes;
	}

	public void setTemplateCodes(List<String> templateCodes) {
		this.templateCodes = templateCodes;
	}

	@JsonIgnore
	public void addTemplateCode(String templateCd) {
		// Goes through the getter so the list exists before the add.
		getTemplateCodes().add(templateCd);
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

	@JsonIgnore
	public String getPackageStatusCode() {
		// Null when no status is set; @JsonIgnore keeps this derived value out of the JSON.
		return packageStatus != null ? packageStatus.getCode() : null;
	}

	public List<SheetArtifact> getSheets() {
		return sheets;
	}

	public void setSheets(List<SheetArtifact> sheets) {
		this.sheets = sheets;
	}

	public void addSheet(SheetArtifact sheet) {
		// Created on the first add; duplicates are kept because it is a List.
		if (sheets == null) {
			sheets = new ArrayList<SheetArtifact>();
		}

		sheets.add(sheet);
	}

	public List<Artifact> getHierarchies() {
		return hierarchies;
	}

	public void setHierarchies(List<Artifact> hierarchies) {
		this.hierarchies = hierarchies;
	}

	public void addHierarchy(Artifact hier) {
		if (hierarchies == null) {
			hierarchies = new ArrayList<Artifact>();
		}

		hierarchies.add(hier);
	}

	public List<ReportConfigArtifact> getReportConfigs() {
		return reportConfigs;
	}

	public void setReportConfigs(List<ReportConfigArtifact> reportConfigs) {
		this.reportConfigs = reportConfigs;
	}

	public void addReportConfig(ReportConfigArtifact rc) {
		if (reportConfigs == null) {
			reportConfigs = new ArrayList<ReportConfigArtifact>();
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

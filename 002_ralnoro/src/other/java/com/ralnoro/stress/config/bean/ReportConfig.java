/*
 * Describes one report configuration in a project: its name, template, generator and data class
 * names, output name, parameters, category, visibility flag and an optional key of a config it
 * depends on. Runtime collaborators (the owning Project, an input stream, a sheet data cache and
 * an identity service) are kept out of JSON. In the output, key, reportName and template come
 * first. Most string getters turn null into "", and the history and owner collections are created
 * on first access, so callers can add to them without null checks.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.risk.output.data.PackageLandingAreaData;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.svcs.identity.client.IdentityInformationService;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@JsonPropertyOrder({ "key", "reportName", "template" })
public class ReportConfig extends NameItem implements Serializable, Cloneable {

	// Sentinel for "no dependency". The no-argument constructor leaves dependentConfigKey at this
	// value, while the full constructor stores whatever the caller passes.
	public static final int NO_DEPENDENT_CONFIG_KEY = 0;

	private static final long serialVersionUID = -3552395863160469166L;

	private int projectKey;
	@JsonIgnore
	private Project project;
	private int reportConfigCategoryKey;
	private String reportConfigCategory;
	private String template;
	private String outputName;
	private String parms;
	private List<ReportHistory> history;
	private String generatorName;
	private String dataName;
	private String dependentTemplate;
	// This can be 0 or an actual value
	private int dependentConfigKey = NO_DEPENDENT_CONFIG_KEY;

	@JsonIgnore
	private InputStream inputStream;
	/*
	 * 0 means visible, 1 means hidden
	 */
	private int hidden;
	@JsonIgnore
	private SheetDataCache dataCache;
	@JsonIgnore
	private IdentityInformationService idInfoService;
	private Set<String> taxPackOwners;
	private boolean exportable;
	private boolean templateSynthesized;
	// Created eagerly, unlike history and taxPackOwners; in this class it is filled only through
	// addUsedLiKey. Being a set, it collapses repeated keys.
	private Set<String> usedLiKeys = new HashSet<String>();
	private AppSettings.AppDir requiresFileFrom;
	private String fileId;

	// This constructor sets exportable to true. The full constructor does not, so configs built
	// through it start as not exportable.
	public ReportConfig() {
		super(ObjectType.ReportConfig);
		this.exportable = true;
	}

	// cat must not be null, because only its key is read. The category name, output name and parms
	// stay null, and their getters report them as "".
	public ReportConfig(String reportName, String template, String generatorName, String dataName, int projectKey,
			int dependentConfigKey, int hidden, ReportConfigCategory cat) {
		super(ObjectType.ReportConfig);
		setName(reportName);
		this.template = template;
		this.generatorName = generatorName;
		this.dataName = dataName;
		this.projectKey = projectKey;
		this.dependentConfigKey = dependentConfigKey;
		this.hidden = hidden;
		this.reportConfigCategoryKey = cat.getKey();
	}

	// The key and the inherited id are one value: setKey writes through setId, so reading either
	// name gives the same number.
	@Override
	public int getKey() {
		return getId();
	}

	@Override
	public void setKey(int key) {
		setId(key);
	}

	public int getProjectKey() {
		return this.projectKey;
	}

	public void setProjectKey(int projectKey) {
		this.projectKey = projectKey;
	}

	@JsonIgnore
	public Project getProject() {
		return this.project;
	}

	@JsonIgnore
	public void setProject(Project project) {
		this.project = project;
	}

	// reportName is an alias for the inherited name, so both JSON and callers go through getName
	// and setName.
	public String getReportName() {
		return getName();
	}

	public void setReportName(String reportName) {
		setName(reportName);
	}

	public int getReportConfigCategoryKey() {
		return this.reportConfigCategoryKey;
	}

	public void setReportConfigCategoryKey(int reportConfigCategoryKey) {
		this.reportConfigCategoryKey = reportConfigCategoryKey;
	}

	public String getReportConfigCategory() {
		return this.reportConfigCategory;
	}

	public void setReportConfigCategory(String reportConfigCategory) {
		this.reportConfigCategory = reportConfigCategory;
	}

	public String getTemplate() {
		// Maps null to "", so after setTemplate(null) this returns "" and callers can compare
		// strings without null checks.
		return this.template == null ? "" : this.template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getOutputName() {
		return this.outputName == null ? "" : this.outputName;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	public String getParms() {
		return this.parms == null ? "" : this.parms;
	}

	public void setParms(String parms) {
		this.parms = parms;
	}

	public List<ReportHistory> getHistory() {
		if (this.history == null) {
			this.history = new ArrayList<ReportHistory>();
		}
		return this.history;
	}

	public void addHistory(ReportHistory history) {
		// Inserting at index 0 keeps the newest entry first. Each add shifts every existing entry
		// one place along.
		getHistory().add(0, history); // add at front of array so the latest entry shows on top
	}

	public String getGeneratorName() {
		return this.generatorName == null ? "" : this.generatorName;
	}

	public void setGeneratorName(String generatorName) {
		this.generatorName = generatorName;
	}

	public String getDataName() {
		return this.dataName == null ? "" : this.dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	@JsonIgnore
	public boolean isPreviewLandingAreaReport() {
		boolean isPreviewLandingArea = false;
		// Compares the stored data class name with the fully qualified name of
		// PackageLandingAreaData. A null dataName reads as "" here, so it gives false.
		if (PackageLandingAreaData.class.getName().equals(getDataName())) {
			// This is a report based off the preview landing area
			isPreviewLandingArea = true;
		}
		return isPreviewLandingArea;
	}

	public void setDependentTemplate(String dependentTemplate) {
		this.dependentTemplate = dependentTemplate;
	}

	public String getDependentTemplate() {
		return this.dependentTemplate == null ? "" : this.dependentTemplate;
	}

	public void setDependentConfigKey(int dependentConfigKey) {
		this.dependentConfigKey = dependentConfigKey;
	}

	public int getDependentConfigKey() {
		return this.dependentConfigKey;
	}

	public void setHidden(int hidden) {
		this.hidden = hidden;
	}

	public int getHidden() {
		return this.hidden;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public InputStream getInputStream() {
		return this.inputStream;
	}

	@JsonIgnore
	public void setIIS(IdentityInformationService idInfoService) {
		this.idInfoService = idInfoService;
	}

	@JsonIgnore
	public IdentityInformationService getIIS() {
		return this.idInfoService;
	}

	@JsonIgnore
	public void setDataCache(SheetDataCache dataCache) {
		this.dataCache = dataCache;
	}

	@JsonIgnore
	public SheetDataCache getDataCache() {
		return this.dataCache;
	}

	// If a setter stored null, the next read replaces it with an empty set, so
	// addTaxonomyPackageOwner always has a set to add to.
	public Set<String> getTaxonomyPackageOwners() {
		if (this.taxPackOwners == null) {
			this.taxPackOwners = new HashSet<String>();
		}
		return this.taxPackOwners;
	}

	public void setTaxonomyPackageOwners(Set<String> taxPackOwners) {
		this.taxPackOwners = taxPackOwners;
	}

	public void addTaxonomyPackageOwner(String owner) {
		getTaxonomyPackageOwners().add(owner);
	}

	public void setExportable(boolean exportable) {
		this.exportable = exportable;
	}

	public boolean isExportable() {
		return this.exportable;
	}

	// The flag form stays out of JSON, so only the boolean exportable is serialized. True gives
	// "1" and false gives "0".
	@JsonIgnore
	public String getExportableFlg() {
		return this.exportable ? "1" : "0";
	}

	public void setTemplateSynthesized(boolean templateSynthesized) {
		this.templateSynthesized = templateSynthesized;
	}

	public boolean isTemplateSynthesized() {
		return this.templateSynthesized;
	}

	// Both accessors are hidden from JSON, so the collected keys are used only at runtime.
	@JsonIgnore
	public void addUsedLiKey(String likey) {
		this.usedLiKeys.add(likey);
	}

	@JsonIgnore
	public Set<String> getUsedLiKeys() {
		return this.usedLiKeys;
	}

	@JsonIgnore
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	@JsonIgnore
	public String getFileId() {
		return this.fileId;
	}

	public void setRequiresLandingAreaFile(AppSettings.AppDir requiresFileFrom) {
		this.requiresFileFrom = requiresFileFrom;
	}

	public AppSettings.AppDir getRequiresFileFrom() {
		return this.requiresFileFrom;
	}

	@Override
	public final ReportConfig clone() {
		ReportConfig rc = null;
		try {
			// super.clone copies field references. The history list, owner and key sets, input
			// stream, data cache and project are therefore shared with the original, and adding to
			// one copy's collections changes the other's.
			rc = (ReportConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			// not expected, the class implements Cloneable
		}
		return rc;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}

}

package com.ralnoro.stress.config.bean;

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

/**
 * A report configuration object.
 */
@JsonSerialize
@JsonPropertyOrder(value={"key", "reportName", "template"})
public class ReportConfig extends NameItem implements Serializable, Cloneable {
  
  /** constant denoting the report config record does not have a value
   *  for its dependend report config key to another report config record 
   *  in its table.  its default value assigns the current report config record 
   *  to report config key value (a root of the dependend key tree).
   *  When a report is dependent on another report.  then its dependent 
   *  report config key will be set to that other config key */
  public static final int NO_DEPENDENT_CONFIG_KEY = 0;
  // Pinned serial version id; serialized forms stay readable only while this value is unchanged.
  private static final long serialVersionUID = -3552395863160469166L;
  
  /** key of the project this report belongs to */
  private int projectKey;
  
  // Excluded from JSON; callers relate a config to its project through projectKey, and this
  // reference is filled in separately.
  @JsonIgnore
  private Project project;
  
  /** report configuration category **/
  private int reportConfigCategoryKey;
  
  /** report configuration category description**/
  private String reportConfigCategory;

  /** name of the template excel file used to create a new report for a given value of AsOfDTTM */
  private String template;

  /** current output excel file for this report */
  private String outputName;

  /** parameters data associated with this configured report */
  private String parms;

  /** list of report history summaries */
  private List<ReportHistory>history;
  
  /** the path name of java code to generate the output record
   * to be copied into the appropriate tabs and into row and column data cache.*/
  private String generatorName;
  
  /** the path name of java code to get data needed by the specified template */
  private String dataName;
  
  /** key value pointing to another ReportConfig */
  private int dependentConfigKey = NO_DEPENDENT_CONFIG_KEY;
  
  /** If this is a dependent reportConfig, then it has one dependent template */
  private String dependentTemplate;
  
  /** used to save in the workspace */
  @JsonIgnore
  private InputStream inputStream;
  
  // Stored as an int flag rather than a boolean; passed through unchanged by the constructor and
  // setter.
  private int hidden;

  // Runtime service handle, excluded from JSON so it never appears in serialized output.
  @JsonIgnore
  private IdentityInformationService idInfoService;
  
  // Working cache for sheet data, excluded from JSON; it lives only for the current generation
  // run.
  @JsonIgnore
  private SheetDataCache dataCache;
  
  // Created lazily by getTaxonomyPackageOwners, so it may be null until first read or if set to
  // null.
  private Set<String> taxPackOwners;
  
  // Defaults to true only through the no-argument constructor; the full constructor leaves it
  // false.
  private boolean exportable;
  
  private boolean templateSynthesized;
  
  // Always initialized and never replaced, so addUsedLiKey cannot hit a null set; duplicates
  // collapse.
  private Set <String> usedLiKeys = new HashSet<String>();
  
  // Attributes for files
  private AppSettings.AppDir requiresFileFrom;
  
  /** we need to know the fileId for this current report config.  Sometimes 
   * the ReportDef in data cache is created from another configuration's fileId
   * to produce its report. */
  private String fileId;
  
  /**
   * Create a new ReportConfig.
   */
  public ReportConfig() {
    // Tags this item with its object type for the shared NameItem base.
    super(ObjectType.ReportConfig);
    // New configs built this way are exportable unless a caller clears the flag.
    exportable = true;
  }
  
  /**
   * Create a new ReportConfig.
   * 
   * @param reportName - name of the report config
   * @param template - file name of the excel template
   * @param generatorName - path name of the output generator
   * @param dataName - path name of the data generator
   * @param projectKey - key of the project
   * @param dependentConfigKey - key of the report config this one depends on
   * @param hidden - hidden flag
   * @param cat - report config category
   */
  public ReportConfig(String reportName,
                      String template,
                      String generatorName,
                      String dataName,
                      int projectKey,
                      int dependentConfigKey,
                      int hidden,
                      ReportConfigCategory cat) {
    super(ObjectType.ReportConfig);
    setName(reportName);
    this.template = template;
    this.generatorName = generatorName;
    this.dataName = dataName;
    this.projectKey = projectKey;
    this.dependentConfigKey = dependentConfigKey;
    this.hidden = hidden;
    // Only the category key is copied; a null cat throws NullPointerException here, and the
    // category description stays null.
    this.reportConfigCategoryKey = cat.getKey();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getKey() {
    // The key is the base id, so getKey and getId always agree.
    return getId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setKey(int key) {
    setId(key);
  }
  
  public int getProjectKey() {
    return projectKey;
  }

  public void setProjectKey(int projectKey) {
    this.projectKey = projectKey;
  }

  @JsonIgnore
  public Project getProject() {
    return project;
  }
  
  @JsonIgnore
  public void setProject(Project project) {
    this.project = project;
  }

  /**
   * Set the report name.
   * 
   * @param reportName - report name
   */
  public void setReportName(String reportName) {
    setName(reportName);
  }

  /**
   * Get report name
   * 
   * @return report name
   */
  public String getReportName() {
    return getName();
  }
  
  public int getReportConfigCategoryKey() {
    return reportConfigCategoryKey;
  }

  public void setReportConfigCategoryKey(int reportConfigCategoryKey) {
    this.reportConfigCategoryKey = reportConfigCategoryKey;
  }
  
  
  public String getReportConfigCategory() {
    return reportConfigCategory;
  }
  public void setReportConfigCategory(String reportConfigCategory) {
    this.reportConfigCategory = reportConfigCategory;
  }

  /**
   * Set the template excel file name
   * 
   * @param template - template excel file name
   */
  public void setTemplate(String template) {
    this.template = template;
  }

  /**
   * Get template excel file name
   * 
   * @return template excel file name
   */
  public String getTemplate() {
    // Null is reported as an empty string so callers can use the name without a null check; the
    // other string getters follow the same rule.
    return template == null ? "" : template;
  }

  /**
   * Set the output excel file name
   * 
   * @param outputName - output excel file name
   */
  public void setOutputName(String outputName) {
    this.outputName = outputName;
  }

  /**
   * Get out excel file name
   * 
   * @return output excel file name
   */
  public String getOutputName() {
    return outputName == null ? "" : outputName;
  }

  /**
   * Set report parameters JSON string
   * 
   * @param parms - report parameters JSON string
   */
  public void setParms(String parms) {
    this.parms = parms;
  }

  /**
   * Get report parameters JSON string
   * 
   * @return report parameters JSON string
   */
  public String getParms() {
    return parms == null? "" : parms;
  }

  /**
   * Returns the list of historical report generation events
   * for this report configuration.
   * Historical report events cover deletes, updates and creates, and attachments
   * for each recorded event. Attachments are generator files used to update 
   * report content, parameters used for the update, and the output of 
   * the report update. 
   * This results in report iteration over time as a report is generated,
   * the parameters change, and the report reiterated.
   * 
   * @return a list of historical report generation events.
   */
  public List<ReportHistory> getHistory() {
    // Lazy creation means getHistory never returns null, even after deserialization left the field
    // unset.
    if (history == null) {
      history = new ArrayList<ReportHistory>();
    }
    return history;
  }

  /**
   * Add a report iteration to the list of historical report generation events
   * @param history current report iteration (Event content)
   */
  public void addHistory(ReportHistory history) {
    // Inserts at index 0, so the newest event is first; after adding A then B the list reads B, A.
    getHistory().add(0, history);
  }

  public void setGeneratorName(String generatorName) {
    this.generatorName = generatorName;
  }

  public String getGeneratorName() {
    return generatorName == null ? "" : generatorName;
  }
  
  public void setDataName(String dataName) {
    this.dataName = dataName;
  }

  public String getDataName() {
    return dataName == null ? "" : dataName;
  }
  
  public void setDependentTemplate(String dependentTemplate) {
    this.dependentTemplate = dependentTemplate;
  }

  public String getDependentTemplate() {
    return dependentTemplate  == null ? "" : dependentTemplate;
  }
  public void setDependentConfigKey(int dependentConfigKey) {
    this.dependentConfigKey = dependentConfigKey;
  }

  public int getDependentConfigKey() {
    return dependentConfigKey;
  }
  
  public void setHidden(int hidden) {
    this.hidden = hidden;
  }

  public int getHidden() {
    return hidden;
  }
  
  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  public InputStream getInputStream() {
    return inputStream;
  }
  
  @JsonIgnore
  public void setIIS(IdentityInformationService idInfoService) {
    this.idInfoService = idInfoService;
  }
  
  @JsonIgnore
  public IdentityInformationService getIIS() {
    return idInfoService;
  }
  
  @JsonIgnore
  public void setDataCache(SheetDataCache dataCache) {
    this.dataCache = dataCache;
  }
  
  @JsonIgnore
  public SheetDataCache getDataCache() {
    return dataCache;
  }
 
  public Set<String> getTaxonomyPackageOwners() {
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
  
  public void setExportable(boolean exportable) {
    this.exportable = exportable;
  }

  public boolean isExportable() {
    return this.exportable;
  }
  
  @JsonIgnore
  public String getExportableFlg() {
    // Flag form for persistence: true gives "1", false gives "0".
    return this.exportable ? "1" : "0";
  }
  
  public void setTemplateSynthesized(boolean templateSynthesized) {
    this.templateSynthesized = templateSynthesized;
  }

  public boolean isTemplateSynthesized() {
    return this.templateSynthesized;
  }
  
  @JsonIgnore
  public void addUsedLiKey(String likey) {
    usedLiKeys.add(likey);
  }
  
  @JsonIgnore
  public Set<String> getUsedLiKeys() {
    // Returns the live set, so changes made by callers are seen by this config.
    return usedLiKeys;
  }
  
  @JsonIgnore
  public void setFileId(String fileId) {
    this.fileId  = fileId;
  }
  
  @JsonIgnore
  public String getFileId() {
    return fileId;
  }

  // The setter name differs from the getter name; both work on requiresFileFrom.
  public void setRequiresLandingAreaFile(AppSettings.AppDir requiresFileFrom) {
    this.requiresFileFrom = requiresFileFrom;
  }
  
  public AppSettings.AppDir getRequiresFileFrom() {
    return this.requiresFileFrom;
  }
  
  @Override
  public ReportConfig clone() {
    ReportConfig rc = null;
    try {
      // A shallow copy: history, the owner and used key sets, the stream and the cache are shared
      // with the original.
      rc = (ReportConfig)super.clone();
    }
    catch (CloneNotSupportedException e) {
    }
    // Cloneable is implemented, so the catch is not reached in practice and rc is the copy.
    return rc;
  }
  
  /**
   * Returns a string representation of this object.
   */
  @Override
  public String toString() {
    return Utils.toLogString(this);
  }
}

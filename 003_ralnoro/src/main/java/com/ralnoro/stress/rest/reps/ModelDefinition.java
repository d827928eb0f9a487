package com.ralnoro.stress.rest.reps;

import com.ralnoro.risk.modinv.rest.reps.types.ExecutionType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * REST representation of a model.
 */
@JsonIgnoreProperties("storedCode")
public class ModelDefinition implements Serializable {
  /**
   * Fixed serial version. Changing it stops previously serialized instances from deserializing.
   */
  private static final long serialVersionUID = 2351629347246012145L;

  /**
   * Media type that identifies this representation in REST exchanges.
   */
  public static final String MODEL_MEDIA_TYPE = "application/vnd.sas.modinv.rest.model";
  
  /**
   * Database Key
   */
  private int id;

  /**
   * Unique Model ID
   */
  private String modelId;

  private String name;
  
  private String version;
  
  /**
   * Determines model algorithm
   */
  private ModelFormType formType;

  /**
   * Description of the model
   */
  private String description;
  
  private String createdBy;
  
  /**
   * Model creation date and time
   */
  private Timestamp createdTime;
  
  /**
   * Starts empty, and the setter keeps it non-null and upper case; "month" is stored as "MONTH".
   */
  private String dateInterval = "";

  /**
   * Determines how the model execution code is invoked
   */
  private ExecutionType executionType;

  /**
   * Stored exactly as set, not derived from executionType, so the two can disagree if only one is
   * updated.
   */
  private String executionTypeText;
  
  /**
   * URL of the model implementation code.
   */
  private String codeLocation;

  /**
   * Set to <code>true</code> to include the model history in model
   * runs.
   */
  private boolean loadHistoryFlag;

  private String businessUnit;

  private String category;

  private String dependencies;

  private String sourceType;

  private ModelResultVariableForm resultVariableForm;

  private String resultVariableName;

   private String developer;

  private String fitStats;

  /**
   * URL locating the model documentation
   */
  private String docUrl;

  /**
   * The external input variables required to execute this model
   */
  private List<String> rootInputVariables;

  /**
   * The output variables of this model
   */
 private List<String> outputVariables;

  /**
   * Model RK in MRM (Model Risk Manager)
   */
  private int mrmRk;

  /**
   * Stored code; excluded from JSON.
   */
  private String storedCode = "";

  /**
   * The workgroup to which this model belongs.
   */
  private String workgroupName = "";

  /**
   * @return the id
   */
  public int getId() {
    return id;
  }

  /**
   * @param id the id to set
   */
  public void setId(int id) {
    this.id = id;
  }

  /**
   * @return name
   */
  public String getName() {
    return name;
  }

  /**
   * @param modelName
   */
  public void setName(String modelName) {
    this.name = modelName;
  }
  
  /**
  *
  * @return description
  */
  public String getDescription()
  {
    return description;
  }

  /**
   *
   * @param description
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * @return createdTime as a timestamp string
   */
  public String getCreatedTimeStamp() {
    // JSON carries the creation time as this string. A null time gives a null string.
    return (createdTime != null) ? com.ralnoro.commons.rest.util.Timestamp.timestamp(createdTime) : null;
  }

  /**
   * @param timestamp timestamp string to parse into createdTime
   */
  public void setCreatedTimeStamp(String timestamp) {
    // Keeps only the millisecond instant of the parsed value. A null string clears the time.
    createdTime = (timestamp != null) ? new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(timestamp).getMillis()) : null;
  }

  /**
   * Hidden from JSON so the time travels only in string form, through createdTimeStamp.
   */
  @JsonIgnore
  public Timestamp getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(Timestamp updatedTime) {
    this.createdTime = updatedTime;
  }

  /**
   * @return createdBy
   */
  public String getCreatedBy() {
    return createdBy;
  }

  /**
   * @param updatedByUser createdBy to set
   */
  public void setCreatedBy(String updatedByUser) {
    this.createdBy = updatedByUser;
  }

  /**
   * @return modelId
   */
  public String getModelId() {
    return modelId;
  }

  /**
   * @param modelId the modelId to set
   */
  public void setModelId(String modelId) {
    this.modelId = modelId;
  }

  /**
   * @return the formType
   */
  public ModelFormType getFormType() {
    return formType;
  }

  /**
   * @param modelForm
   */
  public void setFormType(ModelFormType modelForm) {
    this.formType = modelForm;
  }

  /**
   * Get a description of the model form.
   * @returns String
   */
  @SuppressWarnings("incomplete-switch")
  public String getFormTypeText() {
      String out = "";
      // Text is resolved through I18NResolver on each call. Form types not listed give an empty
      // string.
      if (formType == null) {
          return out;
      }
      switch (formType) {
      case linear:
          out = I18NResolver.getText("services.model.form.linear.txt");
          break;
      case timeSeries:
          out = I18NResolver.getText("services.model.form.time.series.txt");
          break;
      case logit:
          out = I18NResolver.getText("services.model.form.logit.txt");
          break;
      case fractionalLogit:
          out = I18NResolver.getText("services.model.form.fractional.logit.txt");
          break;
      case external:
          out = I18NResolver.getText("services.model.form.external.txt");
          break;
      default:
          out = "";
          break;
      }
      return out;
  }

  // Accepts and ignores the derived text so that it can be read from JSON
  public void setFormTypeText(String formText) {  }

  /**
   * @return rootInputVariables
   */
  public List<String> getRootInputVars() {
    return this.rootInputVariables;
  }

  /**
   * @param rootInputVariables the rootInputVariables to set
   */
  public void setRootInputVars(List<String> rootInputVariables) {
    this.rootInputVariables = rootInputVariables;
  }

  /**
   * @return the outputVariables
   */
  public List<String> getOutputVars() {
    return outputVariables;
  }

  /**
   * @param outputVariables
   */
  public void setOutputVars(List<String> outputVariables) {
    this.outputVariables = outputVariables;
  }

  /**
   * @return dateInterval
   */
  public String getDateInterval() {
    return dateInterval;
  }

  /**
   * @param dateInterval converted to upper case; null becomes an empty String
   */
  public void setDateInterval(String dateInterval) {
    this.dateInterval = dateInterval == null ? "" : dateInterval.toUpperCase();
  }

  /**
   * @return the executionType
   */
  public ExecutionType getExecutionType() {
    return executionType;
  }

  /**
   * @param executionType the executionType to set
   */
  public void setExecutionType(ExecutionType executionType) {
    this.executionType = executionType;
  }

  /**
   * @return codeLocation
   */
  public String getCodeLocation() {
    return codeLocation;
  }

  /**
   * @param codeLocation
   */
  public void setCodeLocation(String codeLocation) {
    this.codeLocation = codeLocation;
  }

  /**
   * @return the version
   */
  public String getVersion() {
    return version;
  }

  /**
   * @param version the version to set
   */
  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * @return loadHistoryFlag
   */
  public boolean getLoadHistoryFlag() {
    return loadHistoryFlag;
  }

  /**
   * @param loadHistoryFlag the loadHistoryFlag to set
   */
  public void setLoadHistoryFlag(boolean loadHistoryFlag) {
    this.loadHistoryFlag = loadHistoryFlag;
  }

  /**
   * @return businessUnit
   */
  public String getBusinessUnit() {
    return businessUnit;
  }

  /**
   * @param businessUnit the businessUnit to set
   */
  public void setBusinessUnit(String businessUnit) {
    this.businessUnit = businessUnit;
  }

  /**
   * @return category
   */
  public String getCategory() {
    return category;
  }

  /**
   * @param category the category to set
   */
  public void setCategory(String category) {
    this.category = category;
  }

  /**
   * @return dependencies
   */
  public String getDependencies() {
    return dependencies;
  }

  /**
   * @param dependencies the dependencies to set
   */
  public void setDependencies(String dependencies) {
    this.dependencies = dependencies;
  }

  /**
   * @return sourceType
   */
  public String getSourceType() {
    return sourceType;
  }

  /**
   * @param sourceType the sourceType to set
   */
  public void setSourceType(String sourceType) {
    this.sourceType = sourceType;
  }

  /**
   * @return resultVariableForm
   */
  public ModelResultVariableForm getResultVariableForm() {
    return resultVariableForm;
  }

  /**
   * @param resultVariableForm the resultVariableForm to set
   */
  public void setResultVariableForm(ModelResultVariableForm resultVariableForm) {
    this.resultVariableForm = resultVariableForm;
  }

  /**
   * @return resultVariableName
   */
  public String getResultVariableName() {
    return resultVariableName;
  }

  /**
   * @param resultVariableName the resultVariableName to set
   */
  public void setResultVariableName(String resultVariableName) {
    this.resultVariableName = resultVariableName;
  }

  /**
   * @return developer
   */
  public String getDeveloper() {
    return developer;
  }

  /**
   * @param developer the developer to set
   */
  public void setDeveloper(String developer) {
    this.developer = developer;
  }

  /**
   * @return fitStats
   */
  public String getFitStats() {
    return fitStats;
  }

  /**
   * @param fitStats the fitStats to set
   */
  public void setFitStats(String fitStats) {
    this.fitStats = fitStats;
  }

  /**
   * @return docUrl
   */
  public String getDocUrl() {
    return docUrl;
  }

  /**
   * @param docUrl
   */
  public void setDocUrl(String docUrl) {
    this.docUrl = docUrl;
  }

/**
   * Get the execution type defined in human readable format.
   * @returns String
   */
  public String getExecutionTypeText() {
    return executionTypeText;
  }

  public void setExecutionTypeText(String executionTypeText) {
    this.executionTypeText = executionTypeText;
  }

  /**
   * @return mrmRk
   */
  public int getMrmRk() {
    return mrmRk;
  }

  /**
   * @param mrmRk the mrmRk to set
   */
  public void setMrmRk(int mrmRk) {
    this.mrmRk = mrmRk;
  }

  /**
   * @return the stored code, never null
   */
  public String getStoredCode() {
    return storedCode;
  }

  /**
   * @param storedCode the stored code, trimmed; null becomes an empty String
   */
  public void setStoredCode(String storedCode) {
    this.storedCode = Utils.nonNullTrim(storedCode);
  }

  public String getWorkgroupName() {
    return workgroupName;
  }

  public void setWorkgroupName(String workgroupName) {
    // Trimmed, and null becomes an empty String, so the name is never null.
    this.workgroupName = Utils.nonNullTrim(workgroupName);
  }

  @Override
  public String toString() {
    return Utils.toLogString(this);
  }

}

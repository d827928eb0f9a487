package com.ralnoro.stress.rest.reps;

import com.ralnoro.risk.codegen.types.ExecutionType;
import com.ralnoro.risk.codegen.types.ModelFormType;
import com.ralnoro.risk.codegen.types.ModelResultVariableForm;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * JavaBean representing a Model Definition.
 */
@JsonIgnoreProperties({"storedCode"})
public class ModelDefinition implements Serializable {

	// Changing this value breaks deserialization of model definitions serialized earlier.
	private static final long serialVersionUID = 2351629347246012145L;

	/**
	 * The MIME type for model definitions
	 */
	public static final String MODEL_MEDIA_TYPE = "application/vnd.sas.modinv.rest.model";
	
	/**
	 * The row id of the model definition
	 */
	private int id;
	
	/**
	 * The model id of the model definition
	 */
	private String modelId;
	
	/**
	 * The name of the model definition
	 */
	private String name;
	
	/**
	 * The version of the model definition.
	 */
	private String version;
	
	/**
	 * The model form
	 */
	private ModelFormType formType;

	/**
	 * A description of the model definition
	 */
	private String description;

	/**
	 * The name of the user who created the model definition.
	 */
	private String createdBy;

	/**
	 * The creation timestamp of the model definition.
	 */
	private Timestamp createdTime;

	/**
	 * The date interval of the model definition
	 */
    private String dateInterval = "";
    
	/**
	 * The execution type enum of model
	 */
	private ExecutionType executionType;

	/**
	 * The execution type as a string for REST API client access
	 */
	private String executionTypeText;
	
	/**
	 * The location of the model code
	 */
	private String codeLocation;
	
	/**
	 * Whether historical data is loaded for the model.
	 */
	private boolean loadHistoryFlag;
	
	/**
	 * The business unit
	 */
	private String businessUnit;
	
	/**
	 * The category name for the model definition
	 */
	private String category;
	
	/**
	 * The dependencies for the model definition
	 */
	private String dependencies;
	
	/**
	 * The source type for the model definition
	 */
	private String sourceType;
	
	/**
	 * The result variable form for the model definition.
	 */
	private ModelResultVariableForm resultVariableForm;
	
	/**
	 * The result variable name for the model definition.
	 */
	private String resultVariableName;
	
	/**
	 * The name of the developer of this model definition
	 */
	private String developer;
	
	/**
	 * The fit stats for the model definition
	 */
	private String fitStats;
	
	/**
	 * The doc URL for the model definition
	 */
	private String docUrl;

	/**
	 * The names of the independent variables 
	 */
	private List<String> rootInputVariables;

	/**
	 * The names of the dependent variables 
	 */
	private List<String> outputVariables;

	private int mrmRk;

	/**
	 * The stored code of the model.
	 */
    private String storedCode = "";
    
    /**
     * The name of the model workgroup with which this model definition is associated
     */
    private String workgroupName = "";


	public ModelDefinition() {
	}

	/**
	 * @return the row id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets this row id
	 * @param id The row id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param modelName
	 *            the name to set
	 */
	public void setName(String modelName) {
		name = modelName;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the createdTimeStamp
	 */
	public String getCreatedTimeStamp() {
		// Serializes createdTime as a text timestamp for the REST representation, and returns null
		// when no creation time is set.
		return (createdTime != null) ? 
				com.ralnoro.commons.rest.util.Timestamp.timestamp(createdTime) : null;
	}

	/**
	 * @param timestamp 
	 *            The createdTimeStamp to set
	 */
	public void setCreatedTimeStamp(String timestamp) {
		// The text is parsed back to a date-time and stored as a SQL Timestamp via its
		// milliseconds, and null clears the creation time. A string in another format fails in the
		// parse call rather than being stored.
		createdTime = (timestamp != null) ? 
				new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(timestamp).getMillis()) : null;
	}

	/**
	 * @return the createdTime
	 */
	@JsonIgnore
	public Timestamp getCreatedTime() {
		return createdTime;
	}

	/**
	 * @param updatedTime
	 *            The createdTime to set
	 */
	public void setCreatedTime(Timestamp updatedTime) {
		createdTime = updatedTime;
	}

	/**
	 * @return the creating user
	 */
	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * @param updatedByUser
	 *            The user who created the model definition
	 */
	public void setCreatedBy(String updatedByUser) {
		createdBy = updatedByUser;
	}

    public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public ModelFormType getFormType() {
		return formType;
	}

	public void setFormType(ModelFormType modelForm) {
		formType = modelForm;
	}

	// Derives localized display text from formType. A null formType, or any form without a case
	// here, yields an empty string.
	public String getFormTypeText() {
		String out = "";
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
		}
		return out;
	}

	// Accepts formTypeText on input and discards it, so a client can send back a representation it
	// received without the derived text changing formType.
	public void setFormTypeText(String formText) {
	    // does nothing
    }
	
	public List<String> getRootInputVars() {
		return rootInputVariables;
	}

	public void setRootInputVars(List<String> vars) {
		this.rootInputVariables = vars;
	}

	public List<String> getOutputVars() {
		return outputVariables;
	}

	public void setOutputVars(List<String> vars) {
		this.outputVariables = vars;
	}
    
    public String getDateInterval() {
		return dateInterval;
	}

	public void setDateInterval(String dateInterval) {
		// Stored upper-cased, and null becomes an empty string, so getDateInterval never returns
		// null. For example, "quarter" is kept as "QUARTER".
		this.dateInterval = (dateInterval == null? "" : dateInterval.toUpperCase());
	}

	public ExecutionType getExecutionType() {
		return executionType;
	}

	public void setExecutionType(ExecutionType executionType) {
		this.executionType = executionType;
	}

	public String getCodeLocation() {
		return codeLocation;
	}

	public void setCodeLocation(String codeLocation) {
		this.codeLocation = codeLocation;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean getLoadHistoryFlag() {
		return loadHistoryFlag;
	}

	public void setLoadHistoryFlag(boolean loadHistoryFlag) {
		this.loadHistoryFlag = loadHistoryFlag;
	}

	public String getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(String businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDependencies() {
		return dependencies;
	}

	public void setDependencies(String dependencies) {
		this.dependencies = dependencies;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public ModelResultVariableForm getResultVariableForm() {
		return resultVariableForm;
	}

	public void setResultVariableForm(ModelResultVariableForm resultVariableForm) {
		this.resultVariableForm = resultVariableForm;
	}

	public String getResultVariableName() {
		return resultVariableName;
	}

	public void setResultVariableName(String resultVariableName) {
		this.resultVariableName = resultVariableName;
	}

	public String getDeveloper() {
		return developer;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	public String getFitStats() {
		return fitStats;
	}

	public void setFitStats(String fitStats) {
		this.fitStats = fitStats;
	}

	public String getDocUrl() {
		return docUrl;
	}

	public void setDocUrl(String docUrl) {
		this.docUrl = docUrl;
	}

	// Kept separately from executionType for REST clients. The two setters never sync each other,
	// so callers must set both together.
	public String getExecutionTypeText() {
		return executionTypeText;
	}

	public void setExecutionTypeText(String executionTypeText) {
		this.executionTypeText = executionTypeText;
	}

	public int getMrmRk() {
		return mrmRk;
	}

	public void setMrmRk(int mrmRk) {
		this.mrmRk = mrmRk;
	}

	public String getStoredCode() {
		return storedCode;
	}

	public void setStoredCode(String storedCode) {
		// Null is turned into an empty string so getStoredCode never returns null. The class-level
		// JsonIgnoreProperties leaves this property out of JSON.
		this.storedCode = storedCode == null ? "" : storedCode;
	}

	public String getWorkgroupName() {
		return workgroupName;
	}

	public void setWorkgroupName(String workgroupName) {
		// Trimmed and never null through Utils.nonNullTrim, so the field keeps its empty-string
		// default when null is given.
		this.workgroupName = Utils.nonNullTrim(workgroupName);
	}

    @Override
    public String toString() {
        // The log form comes from Utils.toLogString, so it changes whenever this bean gains or
        // loses properties.
        return Utils.toLogString(this);
    }
}

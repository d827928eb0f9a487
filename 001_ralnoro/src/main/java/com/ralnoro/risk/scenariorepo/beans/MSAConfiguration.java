package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.risk.scenariorepo.api.PerturbType;
import com.ralnoro.risk.scenariorepo.api.VariableType;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Defines a task specification.
 * The JSON representation of this class contains, among others, the following elements:
 * <br>
 * <dl>
 * <dt>packageName</dt>
 * <dd>Specifies the risk analysis package to process</dd>
 * </dl>
 * <dl>
 * <dt>items</dt>
 * <dd>List of MSAConfigurationEntrys, each of which defines a single scenario within the package</dd>
 * </dl>
 * <dl>
 * <dt>baselineDataSet</dt>
 * <dd>Relative or absolute path to a SAS data set containing baseline values (optional)</dd>
 * </dl>
 * <dl>
 * <dt>outputDataSet</dt>
 * <dd>Relative or absolute path to a SAS data set that will contain scenario values (optional)</dd>
 * </dl>
 * 
 */
@JsonDeserialize(using=MSAConfigurationReader.class)
@JsonSerialize(using=MSAConfigurationWriter.class)
public class MSAConfiguration {
    /**
     * Setter calls are logged at debug level to trace what the reader fills in.
     */
    private static final Log log = LogFactory.getLog(MSAConfiguration.class);
    
    /** String literal argument for package name. */
    public static final String PACKAGE_NAME = "packageName";
    /** String literal argument for item list. */
    public static final String ITEMS = "items";
    /** String literal argument for item entry. */
    public static final String SCENARIO_NAME = "scenarioName";
    /** String literal argument for item entry. */
    public static final String NAME = "sourceName";
    /** String literal argument for item entry. */
    public static final String TYPE = "sourceType";
    /** String literal argument for item entry. */
    public static final String PERTURB_TYPE = "perturbType";
    /** String literal argument for item entry. */
    public static final String VALUE = "shockValue";
    /** String literal argument for item entry. */
    public static final String FADE_IN = "fadeIn";
    /** String literal argument for item entry. */
    public static final String FADE_OUT = "fadeOut";
    /** String literal argument for item entry. */
    public static final String CAP = "cap";
    /** String literal argument for item entry. */
    public static final String FLOOR = "floor";
    /** String literal argument for baseline data set. */
    public static final String BASELINE_DATA_SET = "baselineDataSet";
    /** String literal argument for baseline data id. */
    public static final String BASELINE_ID = "baselineId";
    /** String literal argument for baseline data version. */
    public static final String BASELINE_VERSION = "baselineVersion";
    /** String literal argument for baseline name. */
    public static final String BASELINE_NAME = "baselineName";
    /** String literal argument for output data set. */
    public static final String OUTPUT_DATA_SET = "outputDataSet";
    /** String literal argument for package version. */
    public static final String VERSION = "version";
    
    
    private String packageName;
    private List<MSAConfigurationEntry> items;
    private String baselineDataSet;
    private String baselineId;
    private String baselineVersion;
    private String baselineName;
    private String outputDataSet;
    /**
     * Kept as an Integer so that a missing version stays null and is left out of toString.
     */
    private Integer version;


    /**
     * Default constructor.
     */
    public MSAConfiguration() {

    }

    /**
     * Returns the package name as it appears in the JSON auxiliaries file.
     * 
     * @return package name
     */
    public String getPackageName() {
        return packageName;
    }
    
    /**
     * Sets the package name as it appears in the JSON auxiliaries file.
     * 
     * @param packageName package name
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        log.debug(String.format("Setting package name to %s",packageName));
    }
    
    /**
     * Returns the set of scenario definitions contained in the package as it appears in the JSON auxiliaries file.
     * 
     * @return list of scenario configuration entries
     * 
     * @see MSAConfigurationEntry
     */
    public List<MSAConfigurationEntry> getItems() {
        return items;
    }
    
    /**
     * Sets the set of scenario definitions in the package as it appears in the JSON auxiliaries file.
     * 
     * @param items list of scenario configuration entries
     * 
     * @see MSAConfigurationEntry
     */
    public void setItems(List<MSAConfigurationEntry> items) {
        this.items = items;
        // The guard skips walking the list entirely when debug logging is off.
        if(log.isDebugEnabled()) {
        	log.debug("Setting items to the following:");
        	int i =0;
        	for(MSAConfigurationEntry entry:items) {
        		log.debug(String.format("%d: %s",i, entry));
        		i++;
        	}
        }
    }

    /**
     * Returns the relative or absolute path to a SAS data set containing baseline values as it appears in the JSON auxiliaries file.
     * 
     * @return SAS baseline data set name
     */
    public String getBaselineDataSet() {
        return baselineDataSet;
    }
    
    /**
     * Sets the relative or absolute path to a SAS data set containing baseline values as it appears in the JSON auxiliaries file.
     * 
     * @param baselineDataSet SAS baseline data set name
     */
    public void setBaselineDataSet(String baselineDataSet) {
        this.baselineDataSet = baselineDataSet;
        log.debug(String.format("Setting baseline dataset to %s",baselineDataSet));
    }
    
    /**
     * Returns the baseline data id as it appears in the JSON auxiliaries file.
     * 
     * @return baseline id
     */
    public String getBaselineId() {
        return baselineId;
    }

    /**
     * Sets the baseline data id as it appears in the JSON auxiliaries file.
     * 
     * @param baselineId baseline id
     */
    public void setBaselineId(String baselineId) {
        this.baselineId = baselineId;
        log.debug(String.format("Setting baseline ID to %s", baselineId));
    }

    /**
     * Returns the baseline data version as it appears in the JSON auxiliaries file.
     * 
     * @return baseline version
     */
    public String getBaselineVersion() {
        return baselineVersion;
    }

    /**
     * Sets the baseline data version as it appears in the JSON auxiliaries file.
     * 
     * @param baselineVersion baseline version
     */
    public void setBaselineVersion(String baselineVersion) {
        this.baselineVersion = baselineVersion;
        log.debug(String.format("Setting baseline version to %s", baselineVersion));
    }
    
    /**
     * Returns the baseline name as it appears in the JSON auxiliaries file.
     * 
     * @return baseline name
     */
    public String getBaselineName() {
        return baselineName;
    }

    /**
     * Sets the baseline name as it appears in the JSON auxiliaries file.
     * 
     * @param baselineName baseline name
     */
    public void setBaselineName(String baselineName) {
        this.baselineName = baselineName;
        log.debug(String.format("Setting baseline name to %s", baselineName));
    }

    /**
     * Returns the relative or absolute path to a SAS data set to contain scenario values as it appears in the JSON auxiliaries file.
     * 
     * @return output data set
     */
    public String getOutputDataSet() {
        return outputDataSet;
    }
    
    /**
     * Sets the relative or absolute path to a SAS data set to contain scenario values as it appears in the JSON auxiliaries file.
     * 
     * @param outputDataSet output data set
     */
    public void setOutputDataSet(String outputDataSet) {
        this.outputDataSet = outputDataSet;
        log.debug(String.format("Setting output data set to %s",outputDataSet));
    }

    /**
     * Returns the package version number
     * 
     * @return package version number
     */
    public Integer getVersion() {
    	return version;
    }
    
    /**
     * Sets the package version number
     * 
     * @param version package version number
     */
    public void setVersion(Integer version) {
    	this.version = version;
    	log.debug(String.format("Setting version to %d",version));
    }
    
    /**
     * Produces a multi-line dump. Null values are omitted, string values are quoted, and entries
     * are indented one tab deeper than the top level.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getSimpleName())
        .append("=").append("{\n");
        
        appendToString(sb,PACKAGE_NAME,getPackageName());

        // Counts the entries written so that commas can be placed and the total logged.
        int n = 0;
        if(getItems()!=null) {
            sb.append(ITEMS).append("=").append("[");
            
            for (MSAConfigurationEntry item : getItems()) {
                // The comma goes before every entry except the first, so no trailing comma is
                // written.
                if(++n > 1) sb.append(",");
                sb.append("\n");
                sb.append("\t" + MSAConfigurationEntry.class.getSimpleName()).append("=").append("{\n");
                // Entry fields get two tabs so they nest under the entry header.
                appendToString(2, sb, SCENARIO_NAME, item.getScenarioName());
                appendToString(2, sb, NAME, item.getName());
                appendToString(2, sb, TYPE, item.getType());
                appendToString(2, sb, PERTURB_TYPE, item.getPerturbType());
                appendToString(2, sb, VALUE, item.getValue());
                appendToString(2, sb, FADE_IN, item.getFadeIn());
                appendToString(2, sb, FADE_OUT, item.getFadeOut());
                appendToString(2, sb, CAP, item.getCap());
                appendToString(2, sb, FLOOR, item.getFloor());
                sb.append("\t").append("}");
            }
            
            sb.append("]\n");
        }
        // Logs 0 when there are no items.
        log.debug(String.format("Found %d configuration entries in package",n));
        
        appendToString(sb,BASELINE_DATA_SET,getBaselineDataSet());
        appendToString(sb,BASELINE_ID,getBaselineId());
        appendToString(sb,BASELINE_VERSION,getBaselineVersion());
        appendToString(sb,BASELINE_NAME,getBaselineName());
        appendToString(sb,OUTPUT_DATA_SET,getOutputDataSet());
        appendToString(sb,VERSION,getVersion());
        
        sb.append("}");
        
        return sb.toString();
    }
    
    /**
     * Top-level fields carry no indentation.
     */
    private void appendToString(StringBuffer sb, String name, Object value) {
        appendToString(0,sb,name,value);
    }
    
    /**
     * Null values write nothing at all, not even the name. A VariableType is written as its
     * numeric code, matching how the reader parses it. A PerturbType is written through toString.
     */
    private void appendToString(int tabs, StringBuffer sb, String name, Object value) {
        if(value == null) return;
        for(int i=0;i<tabs;i++) sb.append("\t");
        sb.append(name);
        sb.append("=");
        if(value instanceof String) sb.append("\"").append(value).append("\"");
        else if (value instanceof Number) sb.append(String.valueOf(value));
        else if (value instanceof VariableType) {
            VariableType vt = (VariableType)value;
            sb.append(vt.getCode());
            
        }
        else if (value instanceof PerturbType) {
            PerturbType pt = (PerturbType)value;
            sb.append(pt.toString());
        }
        else sb.append(String.valueOf(value));
        sb.append("\n");
    }
}

/*
 * Carries a time bucket scheme between the REST layer and the services. It holds a name and
 * description, a default distribution method with its rate, a cash flow bucket type, and
 * TimePointsRep groups of range expressions. Swagger annotations describe the wire model. Fields
 * marked JsonIgnore stay out of JSON and hold the largest time point as a unit and a number. The
 * display and summary fields (names, count, label, order) are set on their own; no setter here
 * derives one field from another.
 */
package com.ralnoro.risk.modimp.services.timebucket.rep;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.PackagableMipEntityBase;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowBucketType;
import com.ralnoro.risk.modimp.services.runinstance.reps.DistributionMethod;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

@ApiModel(description = "A time bucket scheme")
public class TimeBucketSchemeRep extends PackagableMipEntityBase implements ComparableRep {   
    
    /**
     * Default for the version field, so each new instance reports version 1 unless setVersion
     * overrides it.
     */
    public static final int API_VERSION = 1;    
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.time.bucket.scheme"; //$NON-NLS-1$    
    /**
     * MEDIA_TYPE with the +json suffix appended.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json"; //$NON-NLS-1$
    
    /**
     * TimeBucketSchemeValidator passes these limits to ValidationHelper.validateLength, so
     * changing them changes what validate accepts.
     */
    public static final int NAME_MAX_LENGTH = 256;
    public static final int DESCRIPTION_MAX_LENGTH = 256;
            
    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = API_VERSION;   
        
    @ApiModelProperty(value = "Time bucket scheme name", required = false)
    private String name;
    
    @ApiModelProperty(value = "Time bucket scheme description", required = false)
    private String description;
    
    @ApiModelProperty(value = "Default distribution method", required = false)
    private DistributionMethod defaultDistributionMethod;
    
    /**
     * Not derived from defaultDistributionMethod in this class, so it can disagree with the method
     * until it is set.
     */
    @ApiModelProperty(value = "Default distribution method name", readOnly = true)
    private String defaultDistributionMethodName;
    
    /**
     * Read only when the method is ratio; the validator then requires it and bounds it to 0
     * through 1 inclusive.
     */
    @ApiModelProperty(value = "Distribution Rate", readOnly = true)
    private BigDecimal distributionRate;
    
    /**
     * Starts as CashFlowBucketType.all, so an instance that never has it set reports all.
     */
    @ApiModelProperty(value = "Cash flow bucket type", required = false)
    private CashFlowBucketType bucketType = CashFlowBucketType.all;
    
    @ApiModelProperty(value = "Cash flow bucket type name", readOnly = true)
    private String bucketTypeName;
    
    /**
     * Starts as an empty list, not null. The validator rejects an empty list, and also a null one
     * set through setTimePoints, since CollectionUtils.isEmpty treats null as empty.
     */
    @ApiModelProperty(value = "Time points", required = false)
    private List<TimePointsRep> timePoints = new ArrayList<TimePointsRep>();    
    
    /**
     * Not kept in step with timePoints here; whoever fills the list must also set this count.
     */
    @ApiModelProperty(value = "Number of time points", required = false)
    private int timePointCount = 0;
    
    @ApiModelProperty(value = "Localized maximum time point", required = false, readOnly = true)
    private String maxTimePointLabel;

    /**
     * Not computed in this class, only carried.
     */
    @ApiModelProperty(value = "The order number in all time bucket schemes based on their maximum time points", required = false, readOnly = true)
    private int maxTimePointOrder;
    
    /**
     * Kept out of JSON by the annotations on the field and its accessors. Together with
     * maxTimePointValue it gives the largest time point as a unit and a number.
     */
    @JsonIgnore
    private Interval maxTimePointUnit;
    
    @JsonIgnore
    private int maxTimePointValue;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
  
    public DistributionMethod getDefaultDistributionMethod() {
        return defaultDistributionMethod;
    }

    public void setDefaultDistributionMethod(DistributionMethod defaultDistributionMethod) {
        this.defaultDistributionMethod = defaultDistributionMethod;
    }
    
    public String getDefaultDistributionMethodName() {
        return defaultDistributionMethodName;
    }

    public void setDefaultDistributionMethodName(String defaultDistributionMethodName) {
        this.defaultDistributionMethodName = defaultDistributionMethodName;
    }
    
    public CashFlowBucketType getBucketType() {
        return bucketType;
    }

    public void setBucketType(CashFlowBucketType bucketType) {
        this.bucketType = bucketType;
    }

    public String getBucketTypeName() {
        return bucketTypeName;
    }

    public void setBucketTypeName(String timeBucketTypeName) {
        this.bucketTypeName = timeBucketTypeName;
    }
    
    
    public BigDecimal getDistributionRate() {
        return distributionRate;
    }

    public void setDistributionRate(BigDecimal distributionRate) {
        this.distributionRate = distributionRate;
    }
    
    public List<TimePointsRep> getTimePoints() {
        return timePoints;
    }

    public void setTimePoints(List<TimePointsRep> timePoints) {
        this.timePoints = timePoints;
    }
    
    @Override
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
          
    /**
     * The ComparableRep identity is the name, not the id, and it is null until a name is set.
     */
    @Override
    @JsonIgnore
    public String getCompareId() {        
        return this.name;
    }
    
    @Override
    public String toString() {
        return "TimeBucketSchemeRep [id=" + getId() + ", name=" + name + ", defaultDistributionMethod=" + defaultDistributionMethod + "]";
    }
    
    public int getTimePointCount() {
        return timePointCount;
    }

    public void setTimePointCount(int timePointCount) {
        this.timePointCount = timePointCount;
    }
    
    public String getMaxTimePointLabel() {
        return maxTimePointLabel;
    }

    public void setMaxTimePointLabel(String maxTimePointLabel) {
        this.maxTimePointLabel = maxTimePointLabel;
    }
    
    public int getMaxTimePointOrder() {
        return maxTimePointOrder;
    }

    public void setMaxTimePointOrder(int maxTimePointOrder) {
        this.maxTimePointOrder = maxTimePointOrder;
    }
    
    //---------------------------------------------------------------
    // helper methods
    //--------------------------------------------------------------- 
    @JsonIgnore
    public Interval getMaxTimePointUnit() {
        return maxTimePointUnit;
    }

    @JsonIgnore
    public void setMaxTimePointUnit(Interval maxTimePointUnit) {
        this.maxTimePointUnit = maxTimePointUnit;
    }
    
    /**
     * Calls toString on maxTimePointUnit directly, so that unit must be set first.
     */
    @JsonIgnore
    public String getMaxTimePointUnitString() {
        return this.maxTimePointUnit.toString();
    }

    @JsonIgnore
    public int getMaxTimePointValue() {
        return maxTimePointValue;
    }

    @JsonIgnore
    public void setMaxTimePointValue(int maxTimePointValue) {
        this.maxTimePointValue = maxTimePointValue;
    }          
}

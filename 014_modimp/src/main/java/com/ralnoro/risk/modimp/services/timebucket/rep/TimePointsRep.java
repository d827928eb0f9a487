/*
 * Groups the range expressions that share one time unit. The expressions are stored as plain
 * strings and are only parsed, through TimePoint, when getExpandedTimePointValues runs.
 * addTimePoint appends the rebuilt text of an already parsed TimePoint. Equality and hashing use
 * the ordered list together with the unit, while getCompareId uses the unit alone.
 */
package com.ralnoro.risk.modimp.services.timebucket.rep;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.services.timebucket.TimePoint;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

@ApiModel(description = "Time point")
public class TimePointsRep implements ComparableRep {
    @JsonIgnore
    public static String RANGE_SEPARATOR = ",";
    
    @ApiModelProperty(value = "Time unit range expressions", required = true)
    private List<String> rangeExpressions = new ArrayList<String>();
        
    @ApiModelProperty(value = "Time unit", required = true)
    private Interval unit;
    
    @ApiModelProperty(value = "Time unit name", readOnly = true)
    private String unitName;
    
    @JsonIgnore
    public String rangeExpressionStrings;
    
    public List<String> getRangeExpressions() {
        return rangeExpressions;
    }

    public void setRangeExpressions(List<String> rangeExpressions) {
        this.rangeExpressions = rangeExpressions;
    }

    public Interval getUnit() {
        return unit;
    }

    public void setUnit(Interval timeUnit) {
        this.unit = timeUnit;
    }
    
    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }
    
    @JsonIgnore
    public String getRangeExpressionStrings() {
        return rangeExpressionStrings;
    }

    @JsonIgnore
    public void setRangeExpressionStrings(String rangeExpressionStrings) {
        this.rangeExpressionStrings = rangeExpressionStrings;
    }
    
    /**
     * 
     * @return expanded/unfolded values
     * i.e. ["1-2", "3-4"]  --> ["1", "2", "3", "4"]
     */
    @JsonIgnore
    public List<String> getExpandedTimePointValues() {
        // Each expression is parsed in turn, so one bad entry throws MimBadRequestException and
        // nothing is returned. Overlapping ranges are not merged: ["1-3", "2"] yields "1", "2",
        // "3", "2".
        List<String> expandedTimePointValues = new ArrayList<String>();
        
        for (String rangeExpression : rangeExpressions) {
            TimePoint tp = new TimePoint();
            tp.setRangeExpression(rangeExpression);
            for (int i = tp.getMin(); i <= tp.getMax(); i++) {
                expandedTimePointValues.add(String.valueOf(i));
            }
        }
        
        return expandedTimePointValues;
    }
    
    @Override
    @JsonIgnore
    public String getCompareId() { 
        // name() is called on the unit, so the unit must be non-null. Two groups with the same
        // unit share one compare id.
        return this.unit.name();
    }    
    
    public void addTimePoint(TimePoint timePoint) {
        // A point with a different unit is dropped without error. The stored text is the rebuilt
        // form, so a point parsed from "05" is added as "5".
        if (timePoint.getUnit() == this.unit) {
            this.rangeExpressions.add(timePoint.getRangeExpression());
        }
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + rangeExpressions.hashCode();
        result = prime * result + ((unit == null) ? 0 : unit.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimePointsRep other = (TimePointsRep) obj;
        // List equality is order-sensitive: ["1", "2"] and ["2", "1"] differ even though they
        // cover the same points.
        if (!rangeExpressions.equals(other.rangeExpressions))
            return false;
        if (unit != other.unit)
            return false;
        return true;
    }

    @Override
    public String toString() {
        String result = "";
        for (String expression : rangeExpressions) {
            result += expression + ", ";
        }
        
        return "TimePointsRep [unit=" + unit + ", rangeExpressions=" + result + "]";
    }    
}

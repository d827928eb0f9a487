/*
 * Models one range of time points in one unit and parses its text form. setRangeExpression turns
 * text such as "2-5" or "3" into a TimePointRange with positive bounds; anything else throws
 * MimBadRequestException. getMin, getMax, size, getRangeExpression, equals and hashCode all go
 * through that range, so setRangeExpression must run before them. The static helpers sort a list
 * of points by start and reject a list whose ranges touch or overlap.
 */
package com.ralnoro.risk.modimp.services.timebucket;

import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimePoint {
    /**
     * This text is also passed to String.split as a regular expression; a single hyphen matches
     * itself literally there.
     */
    public static String RANGE_VALUE_SEPARATOR = "-"; //$NON-NLS-1$
    // "1-2" or "1" (means 1-1)
    
    private int timeBucketSchemeSk; 
    /**
     * Null until setRangeExpression runs. Each call then replaces it with a newly parsed range.
     */
    private TimePointRange range;
    private Interval unit;
    
    public TimePoint() {
        // Do Nothing
    }        
        
    public int getTimeBucketSchemeSk() {
        return timeBucketSchemeSk;
    }

    public void setTimeBucketSchemeSk(int timeBucketSchemeSk) {
        this.timeBucketSchemeSk = timeBucketSchemeSk;
    }

    public String getRangeExpression() {
        return range.getExpression();
    }
    
    public void setRangeExpression(String rangeExpression) {
        this.range = new TimePointRange(rangeExpression);
    }

    public Interval getUnit() {
        return unit;
    }

    public void setUnit(Interval timeUnit) {
        this.unit = timeUnit;
    }
        
    public static class TimePointRange {
        private int min;
        private int max;    
        
        /**
         * expression must be non-null: trim on null throws NullPointerException, and the catch
         * below handles only NumberFormatException.
         */
        public TimePointRange(String expression) {
            // rangeExpression is a range
            // for two values, "1-2", the 2nd must be larger than the 1st
            // for single value, "1", it means "1-1"
            try {
                expression = expression.trim();
                // A trailing separator is refused up front because split drops trailing empty
                // pieces, so "3-" would otherwise parse as plain "3".
                if (expression.startsWith(RANGE_VALUE_SEPARATOR) 
                        || expression.endsWith(RANGE_VALUE_SEPARATOR)) {
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        MessageFormat.format(
                            Messages.getString("TimeBucketSchemeServiceImpl.Error.IncorrectTimePointRangeFormat.fmt"),  //$NON-NLS-1$
                            expression));
                }
                String[] elements = expression.split(RANGE_VALUE_SEPARATOR); 
                
                // One or two pieces are allowed. "1-2-3" splits into three and fails; an empty
                // text splits into one empty piece and fails at parsing.
                if (elements.length < 1 || elements.length > 2) {
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        MessageFormat.format(
                            Messages.getString("TimeBucketSchemeServiceImpl.Error.IncorrectTimePointRangeFormat.fmt"),  //$NON-NLS-1$
                            expression));
                }
            
                // Only the whole text was trimmed, not each piece. "1 - 2" therefore splits into
                // "1 " and " 2", which throw NumberFormatException, while "01-03" parses as 1 to
                // 3.
                min = Integer.valueOf(elements[0]);
                max = elements.length == 2 ? Integer.valueOf(elements[1]) : min;
                
                if (min <= 0) {
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        MessageFormat.format(
                            Messages.getString("TimeBucketSchemeServiceImpl.Error.IncorrectTimePointRangeFormat.fmt"),  //$NON-NLS-1$
                            expression));
                }
                
                if (max <= 0) {
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        MessageFormat.format(
                            Messages.getString("TimeBucketSchemeServiceImpl.Error.IncorrectTimePointRangeFormat.fmt"),  //$NON-NLS-1$
                            expression));
                }
                
                // A two-part range must strictly increase, so "2-2" and "5-3" fail. The single
                // value "2" is still allowed and means 2 to 2.
                if (elements.length == 2 && max <= min) {
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        MessageFormat.format(
                            Messages.getString("TimeBucketSchemeServiceImpl.Error.IncorrectTimePointRangeFormat.fmt"),  //$NON-NLS-1$
                            expression));
                }
            } catch (NumberFormatException e) {
                // Non-numeric pieces, and numbers outside the int range, end here and get the same
                // format message as the other rules.
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    MessageFormat.format(
                        Messages.getString("TimeBucketSchemeServiceImpl.Error.IncorrectTimePointRangeFormat.fmt"),  //$NON-NLS-1$
                        expression));
            }
        }
        
        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
        
        /**
         * Rebuilds the text from the parsed bounds rather than returning the input, so "01-03"
         * comes back as "1-3" and "7" stays "7".
         */
        public String getExpression() {
            return (min == max) ? String.valueOf(min) : String.valueOf(min) + RANGE_VALUE_SEPARATOR + String.valueOf(max);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + min;
            result = prime * result + max;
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
            TimePointRange other = (TimePointRange) obj;
            // Ranges are equal by their bounds alone, matching hashCode, so ranges parsed from "3"
            // and "03" are equal.
            return min == other.min && max == other.max;
        }
    }
    
    /**
     * Sorts the caller's list in place by start, then walks it holding the end of the previous
     * range. A point whose start is at or below that end fails: 1-3 then 4-6 passes, but 1-3 then
     * 3-5 fails because 3 >= 3. Parsed ranges always end at 1 or more, so max == 0 marks only the
     * first element. Units are not compared here; the message names the unit of the failing point.
     */
    public static void validateOverlappingTimePointsWithSameUnit(List<TimePoint> timePoints) {
        timePoints = TimePoint.sortTimePoints(timePoints);
        
        int max = 0;
        for (TimePoint point : timePoints) {
            if (max == 0) {
                max = point.getMax();
                continue;
                
            } else {                
                if (max >= point.getMin()) {
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        MessageFormat.format(
                            Messages.getString("TimeBucketSchemeServiceImpl.Error.OverlappingPointRange.fmt"),  //$NON-NLS-1$
                            point.getRangeExpression(),
                            Messages.getDbString(point.unit)));                
                }
                max = point.getMax();
            }
        }
    }
    
    public static List<TimePoint> sortTimePoints(List<TimePoint> timePoints) {
        Collections.sort(timePoints, new Comparator<TimePoint>() {

            @Override
            public int compare(TimePoint obj1, TimePoint obj2) {
                // Orders by start only. Points with equal starts keep their list order, because
                // Collections.sort is stable.
                return (obj1.getMin() - obj2.getMin());
            }
            
        });
        
        return timePoints;
    }
            
    public TimePointRange getTimePointRange() {
        return this.range;
    }       
    
    public int getMin() {
        return this.range.getMin();
    }
    
    public int getMax() {
        return this.range.getMax();
    }
    
    /**
     * Counts the integers the range covers, inclusive at both ends: 3-5 gives 3.
     */
    public int size() {
        return getMax() - getMin() + 1;
    }
    
    //-------------------------------------------------------
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + range.hashCode();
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
        TimePoint other = (TimePoint) obj;
        if (!range.equals(other.range))
            return false;
        // Units are compared by reference rather than with equals; two null units count as equal.
        if (unit != other.unit)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "TimePointRep [rangeExpression=" + getRangeExpression() + ", unit=" + unit + "]";
    }
    
    //-----------------------------------------------
    // Some usefull static functions
    //-----------------------------------------------   
    private static String QUANTITY_UNIT_SEPARATOR = " ";
    
    /**
     * Joins a count and the text Messages.getDbString returns for the unit, with a single space
     * between them.
     */
    public static String getString(int maxIntervalValue, Interval maxIntervalUnit) {
        return String.valueOf(maxIntervalValue) + QUANTITY_UNIT_SEPARATOR + Messages.getDbString(maxIntervalUnit);
    }
}

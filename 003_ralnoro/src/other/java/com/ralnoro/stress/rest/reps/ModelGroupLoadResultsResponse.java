/*
 * Reports the outcome of loading model-group results: whether only part of the data was loaded,
 * how many data values were loaded, and one sample data point. The sample names its line items by
 * hierarchy name, line-item key and name. It also gives the interval, its start and end dates, and
 * the value as text. Every field is public and also has a getter and a setter, so it can be
 * reached either way. No field has a default, so the count starts at 0, the flag at false and
 * every reference at null.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.sql.Date;
import java.util.List;

public class ModelGroupLoadResultsResponse {
    
    public boolean partialDataLoad;
    public int dataValuesCountLoaded;
    /**
     * Only a sample: one point stands for the loaded set, not for every value counted in
     * dataValuesCountLoaded.
     */
    public LoadedDataPoint sampleDataPointLoaded;
    
    public static class DataPointLineItem {
        public String hierarchyName;
        public String liKey;
        public String name;
        
        public String getHierarchyName() {
            return hierarchyName;
        }
        public void setHierarchyName(String hierarchyName) {
            this.hierarchyName = hierarchyName;
        }
        public String getLiKey() {
            return liKey;
        }
        public void setLiKey(String liKey) {
            this.liKey = liKey;
        }
        
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        
        @Override
        public String toString() {
            return Utils.toLogString(this);
        }
    }
    
    /**
     * A point may name several line items, one per entry of lineItems; the list stays null until
     * setLineItems is called.
     */
    public static class LoadedDataPoint {
        public List<DataPointLineItem> lineItems;
        public String interval;
        public Date intervalStartDate;
        public Date intervalEndDate;
        /**
         * Held as a String rather than a number, so the value is passed on in the text form given
         * to setValue.
         */
        public String value;
        
        public List<DataPointLineItem> getLineItems() {
            return lineItems;
        }
        public void setLineItems(List<DataPointLineItem> lis) {
            this.lineItems = lis;
        }
        
        public String getInterval() {
            return interval;
        }
        public void setInterval(String interval) {
            this.interval = interval;
        }
        
        public Date getIntervalStartDate() {
            return intervalStartDate;
        }
        public void setIntervalStartDate(Date intervalStartDate) {
            this.intervalStartDate = intervalStartDate;
        }
        
        public Date getIntervalEndDate() {
            return intervalEndDate;
        }
        public void setIntervalEndDate(Date intervalEndDate) {
            this.intervalEndDate = intervalEndDate;
        }
        
        public String getValue() {
            return value;
        }
        public void setValue(String value) {
            this.value = value;
        }
        
        @Override
        public String toString() {
            return Utils.toLogString(this);
        }
    }
    
    public boolean isPartialDataLoad() {
        return partialDataLoad;
    }
    public void setPartialDataLoad(boolean partialDataLoad) {
        this.partialDataLoad = partialDataLoad;
    }
    public int getDataValuesCountLoaded() {
        return dataValuesCountLoaded;
    }
    public void setDataValuesCountLoaded(int dataValuesCountLoaded) {
        this.dataValuesCountLoaded = dataValuesCountLoaded;
    }
    
    public LoadedDataPoint getSampleDataPointLoaded() {
        return sampleDataPointLoaded;
    }
    public void setSampleDataPointLoaded(LoadedDataPoint sampleDataPointLoaded) {
        this.sampleDataPointLoaded = sampleDataPointLoaded;
    }
    
    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}

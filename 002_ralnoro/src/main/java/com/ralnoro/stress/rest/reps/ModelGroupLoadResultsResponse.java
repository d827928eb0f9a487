/*
 * Carries the result of loading data for a model group run: the run itself and one sample data
 * point that was loaded. A LoadedDataPoint holds its value as text, its interval with start and
 * end dates, and a list of DataPointLineItem entries naming the hierarchy, dimension, key and name
 * that locate the point. Fields are public and also have accessors. No setter checks or normalizes
 * its input, so every field can be null.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.sql.Date;
import java.util.List;

public class ModelGroupLoadResultsResponse {

	/**
	 * Has no accessor; Jackson's default visibility detects public fields, so it is still read and
	 * written.
	 */
	public ModelGroupRun run;
	
    public LoadedDataPoint sampleDataPointLoaded;

    public ModelGroupLoadResultsResponse()
    {
    }
    
    public LoadedDataPoint getSampleDataPointLoaded()
    {
    	return sampleDataPointLoaded;
    }
    
    public void setSampleDataPointLoaded(LoadedDataPoint ldp)
    {
    	this.sampleDataPointLoaded = ldp;
    }
    
    public static class LoadedDataPoint
    {
    	/**
    	 * The entries together place the sample value along its hierarchies; the list is not
    	 * created by default and stays null until set.
    	 */
    	public List<DataPointLineItem> lineItems;
    	public String interval;
    	public Date intervalStartDate;
    	public Date intervalEndDate;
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
	   public String toString()
	   {
	       return Utils.toLogString(this);
	   }

    }
    
    public static class DataPointLineItem
    {
    	public String hierarchyName;
    	public String dimName;
    	public String liKey;
    	public String name;
    	
    	public String getHierarchyName() {
			return hierarchyName;
		}
		public void setHierarchyName(String hierarchyName) {
			this.hierarchyName = hierarchyName;
		}
		public String getDimName() {
			return dimName;
		}
		public void setDimName(String dimName) {
			this.dimName = dimName;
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
	   public String toString()
	   {
	       return Utils.toLogString(this);
	   }
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}

/*
 * Holds a time series of risk factor values: a list of dates plus, for each risk factor name, a
 * TreeMap from date to value kept sorted by date. The dates list and the per-name maps are filled
 * separately. add registers the name and stores the value. The JSON reader pairs each name's
 * values with the dates list by position.
 */
package com.ralnoro.analytics.riskhp.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using = RiskFactorHistoryWriter.class)
@JsonDeserialize(using = RiskFactorHistoryReader.class)
public class RiskFactorHistory implements Serializable {
	private static final long serialVersionUID = 8499617217119859597L;
	
	/**
	 * Defaults to 1 until set.
	 */
	private int version = 1;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	private List<Double> dates = new ArrayList<Double>();
	
	public List<Double> getDates() {
		return dates;
	}
	public void setDates(List<Double> dates) {
		this.dates = dates;
	}
	public void addDate(Double date) {
		dates.add(date);
	}
	
	private Map<String, TreeMap<Double, Double>> data = new HashMap<String, TreeMap<Double, Double>>();
	
	public void setData(Map<String, TreeMap<Double, Double>> data){
		this.data = data;
	}
	
	public Map<String, TreeMap<Double, Double>> getData(){
		return data;
	}
	
	public List<String> getRiskFactorNames(){
		return new ArrayList<String>(data.keySet());
	}
	
	/**
	 * An unknown name yields a new empty map that is not stored, so writes to it are lost. Values
	 * are stored only through add or the map from getData.
	 */
	public TreeMap<Double, Double> getRiskFactorData(String rfName) {
		
		TreeMap<Double, Double> rfData = data.get(rfName);
		if(rfData == null) {
			rfData = new TreeMap<Double, Double>();
		}
		
		return rfData;
	}
	
	public void addRiskFactorName(String rfName){
		
		TreeMap<Double, Double> rfData = data.get(rfName);
		if(rfData == null) {
			rfData = new TreeMap<Double, Double>();
			data.put(rfName, rfData);
		}
	}

	/**
	 * A second value for the same name and date replaces the first one.
	 */
	public void add(String rfName, double date, double value){
		
		addRiskFactorName(rfName);
		data.get(rfName).put(date, value);
	}
}

package com.ralnoro.risk.output.data;

import com.ralnoro.stress.config.bean.ReportConfig;

import java.util.List;

/**
 * This interface describes the key methods that each data store 
 * implementation will have to implement. 
 * 
 * @see TupleValue
 */
public interface IOutputGeneratorData {

	public void initialize(ReportConfig config);

	/**
	 * Returns the value at a sheet/column/row tuple, or null when no value is available.
	 */
	public TupleValue<?> get(Tuple tuple);
	
	/**
	 * Resolves a report keyword such as a date or user detail; unknown keywords return null.
	 */
	public Object get(String keyword);
	
	public String[] listUniqueTuple3s(String scenarioId);
	
	public String migrate21TimePeriodsTo22Dates(String cols);
	
	public List<String> getRowRange(String sourceTable, String fromRowId, String toRowId);
	
	public List<String> getColumnRange(String sourceTable, String fromColId, String toColId);

}

package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Describes cell values to be used to override the values in a sheet,
 * together with the filters they apply to.
 */
@JsonSerialize
public class SheetCellValueOverride implements Serializable{
	private static final long serialVersionUID = 3977662311165484904L;

	private Integer sheetId = null;
	private List<CellValue> values;
	private List<SheetFilter> filters;
	
	public SheetCellValueOverride(){
		
	}
	
	public SheetCellValueOverride(int sheetId, List<CellValue> values, List<SheetFilter> filters){
		this.sheetId = sheetId;
		this.values = values;
		this.filters = filters;
	}

	/**
	 * Null when no sheet id has been set, because the field defaults to null.
	 */
	public Integer getSheetId() {
		return sheetId;
	}

	public void setSheetId(Integer sheetKey) {
		this.sheetId = sheetKey;
	}

	/**
	 * Creates and keeps an empty list on first access, so callers can add to the result without a
	 * null check.
	 */
	public List<CellValue> getValues() {
		if (values == null)
			values = new ArrayList<CellValue>();
		return values;
	}

	public void setValues(List<CellValue> values) {
		this.values = values;
	}

	public List<SheetFilter> getFilters() {
		if (filters == null)
			filters = new ArrayList<SheetFilter>();
		return filters;
	}

	public void setFilters(List<SheetFilter> filters) {
		this.filters = filters;
	}
	
	public String toString(){
		return Utils.toLogString(this);
	}
}

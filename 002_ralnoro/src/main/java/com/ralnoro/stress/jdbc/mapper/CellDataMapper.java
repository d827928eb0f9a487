/*
 * Turns data point rows, or values passed in directly, into CellValue objects and stores each one
 * in the project sheet data. It goes into the visible or the hidden map, chosen by a flag that can
 * change between queries. When the sheet layout maps a "period@key" string to cells, one CellValue
 * is stored for each such cell, keyed by that cell's content. The type of the data point decides
 * which detail slot of the CellValue is filled.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.SheetData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

public class CellDataMapper implements RowMapper<CellValue> {
	private final ProjectSheetData projSheetData;
	private final SheetData sheetData;
	/**
	 * Not final, so one mapper can switch between the visible and the hidden map through
	 * setUseHiddenCellValueMap.
	 */
	private boolean useHiddenCellValuesMap;
	public CellDataMapper(ProjectSheetData projSheetData, SheetData sheetData, boolean useHiddenCellValuesMap) {
		this.projSheetData = projSheetData;
		this.sheetData = sheetData;
		this.useHiddenCellValuesMap = useHiddenCellValuesMap;
	}
	@Override
	public CellValue mapRow(ResultSet rs, int rowNum) throws SQLException {
		//grow the dynamic fetch size
		if (rowNum == 0) {
			rs.setFetchSize(50);
		} else if (rowNum == 50) {
			rs.setFetchSize(500);
		} else if (rowNum == 1000) {
			rs.setFetchSize(1000);
		}
		String value = rs.getString("data_point_val");
		// The lookup key joins the period and the data point key with '@', for example "P1" and
		// "K9" give "P1@K9".
		String dataKey = rs.getString("period_id") + '@' + rs.getString("data_point_key");
		DataPointValue.DataPointType dataPointType = DataPointValue.DataPointType.valueOfCode(rs.getString("data_point_value_cd"));
		Timestamp timestamp = rs.getTimestamp("created_dttm");
		String user = rs.getString("created_user_id");
		// The property key is read only for numeric points; every other type stores 0.
		int propertyKey = dataPointType == DataPointValue.DataPointType.numeric ? rs.getInt("property_def_sk") : 0;
		DataPointValue.DataPointScope dataPointScope = DataPointValue.DataPointScope.valueOfCode(rs.getString("scope_cd"));
		return mapRow(value, dataKey, dataPointType, timestamp, user, propertyKey, dataPointScope);
	}
	public void setUseHiddenCellValueMap(boolean useHiddenCellValuesMap) {
		this.useHiddenCellValuesMap = useHiddenCellValuesMap;
	}
	/**
	 * Returns the last CellValue stored. When several cells match, which one that is depends on
	 * the iteration order of the set.
	 */
	public CellValue mapRow(String value, String dataKey, DataPointValue.DataPointType dataPointType, Timestamp timestamp, String user, int propertyKey, DataPointValue.DataPointScope dataPointScope) {
		CellValue cellValue = null;
		Set<int[]> indicesSet = null;
		if (sheetData != null) {
			indicesSet = sheetData.getKeysToIndices().get(dataKey);
		}
		if (indicesSet != null) {
			for (int[] indices : indicesSet) {
				// Each matched cell's layout content replaces the lookup key, so the stored key is
				// what the sheet holds at that row and column.
				dataKey = sheetData.getData()[indices[0]][indices[1]];
				cellValue = putCellValue(value, dataKey, dataPointType, timestamp, user, propertyKey, dataPointScope);
			}
		} else {
			cellValue = putCellValue(value, dataKey, dataPointType, timestamp, user, propertyKey, dataPointScope);
		}
		return cellValue;
	}
	private CellValue putCellValue(String value, String dataKey, DataPointValue.DataPointType dataPointType, Timestamp timestamp, String user, int propertyKey, DataPointValue.DataPointScope dataPointScope) {
		CellValue cellValue = new CellValue();
		cellValue.setDataKey(dataKey);
		// Numeric and formula details both go into the value slot, but formula text is stored as
		// the formula, and only numeric details carry the property key.
		if (dataPointType == DataPointValue.DataPointType.numeric) {
			CellValueDetail numeric = new CellValueDetail();
			numeric.setDataPointScope(dataPointScope);
			numeric.setValue(value);
			numeric.setTimestamp(timestamp);
			numeric.setUser(user);
			numeric.setPropertyKey(propertyKey);
			cellValue.setValue(numeric);
		} else if (dataPointType == DataPointValue.DataPointType.formula) {
			CellValueDetail formula = new CellValueDetail();
			formula.setDataPointScope(dataPointScope);
			formula.setFormula(value);
			formula.setTimestamp(timestamp);
			formula.setUser(user);
			cellValue.setValue(formula);
		} else if (dataPointType == DataPointValue.DataPointType.comment) {
			CellValueDetail comment = new CellValueDetail();
			comment.setDataPointScope(dataPointScope);
			comment.setValue(value);
			comment.setTimestamp(timestamp);
			comment.setUser(user);
			cellValue.setComment(comment);
		} else if (dataPointType == DataPointValue.DataPointType.validationError) {
			CellValueDetail validationError = new CellValueDetail();
			validationError.setDataPointScope(dataPointScope);
			validationError.setValue(value);
			validationError.setTimestamp(timestamp);
			validationError.setUser(user);
			cellValue.setValidationError(validationError);
		}
		// Any other type still stores a CellValue that holds only its key.
		if (useHiddenCellValuesMap) {
			// add to the hidden map
			projSheetData.putHiddenCellValue(cellValue);
		} else {
			projSheetData.putCellValue(cellValue);
		}
		return cellValue;
	}
}

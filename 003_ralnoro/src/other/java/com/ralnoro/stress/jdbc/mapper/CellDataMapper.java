/*
 * Turns data point rows into CellValue objects and stores them in a ProjectSheetData, in its
 * visible or hidden cell map depending on a flag. The row key is looked up in the sheet data to
 * find every sheet position that uses it, and one CellValue is stored per position. The ResultSet
 * overload only reads columns and delegates to the value-based overload, which can also be called
 * directly.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.SheetData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

public class CellDataMapper implements RowMapper<CellValue> {
    private final ProjectSheetData projSheetData;
    private final SheetData sheetData;
    private boolean useHiddenCellValuesMap;

    public CellDataMapper(final ProjectSheetData projSheetData, final SheetData sheetData, final boolean useHiddenCellValuesMap) {
        this.projSheetData = projSheetData;
        this.sheetData = sheetData;
        this.useHiddenCellValuesMap = useHiddenCellValuesMap;
    }

    @Override
    public CellValue mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        final String value = rs.getString("data_point_val");
        // For period P1 and data point key X the lookup key is P1@X.
        final String dataKey = rs.getString("period_id") + "@" + rs.getString("data_point_key");
        final DataPointType dataPointType = DataPointType.valueOfCode(rs.getString("data_point_value_cd"));
        final Timestamp timestamp = rs.getTimestamp("created_dttm");
        final String user = rs.getString("created_User_id");
        // The property key is read only for numeric rows; every other type passes 0.
        final int propertyKey = dataPointType == DataPointType.numeric ? rs.getInt("property_def_sk") : 0;
        return mapRow(value, dataKey, dataPointType, timestamp, user, propertyKey);
    }

    /**
     * The flag is read as each value is stored, so changing it affects only rows mapped
     * afterwards.
     */
    public void setUseHiddenCellValueMap(final boolean useHiddenCellValuesMap) {
        this.useHiddenCellValuesMap = useHiddenCellValuesMap;
    }

    public CellValue mapRow(final String value, String dataKey, final DataPointType dataPointType, final Timestamp timestamp, final String user, final int propertyKey) {
        CellValue cellValue = null;
        Set<int[]> indicesSet;
        // Without sheet data the key is not resolved: one placeholder position runs the loop once
        // with dataKey unchanged.
        if (sheetData == null) {
            indicesSet = new HashSet<>();
            indicesSet.add(new int[] { 0, 0 });
        } else {
            // A key not found on the sheet gives null, so nothing is stored and null is returned.
            indicesSet = sheetData.getKeysToIndices().get(dataKey);
        }
        if (indicesSet != null) {
            for (final int[] indices : indicesSet) {
                if (sheetData != null) {
                    // Each position's sheet text becomes the key, so one value can be stored under
                    // several keys.
                    dataKey = sheetData.getData()[indices[0]][indices[1]];
                }
                cellValue = new CellValue();
                cellValue.setDataKey(dataKey);
                // Numeric and formula rows fill the value slot, comments fill the comment slot,
                // and validation errors fill their own slot; any other type stores a CellValue
                // carrying only its key.
                if (dataPointType == DataPointType.numeric) {
                    final CellValueDetail numeric = new CellValueDetail();
                    numeric.setValue(value);
                    numeric.setTimestamp(timestamp);
                    numeric.setUser(user);
                    numeric.setPropertyKey(propertyKey);
                    cellValue.setValue(numeric);
                } else if (dataPointType == DataPointType.formula) {
                    final CellValueDetail formula = new CellValueDetail();
                    formula.setFormula(value);
                    formula.setTimestamp(timestamp);
                    formula.setUser(user);
                    cellValue.setValue(formula);
                } else if (dataPointType == DataPointType.comment) {
                    final CellValueDetail comment = new CellValueDetail();
                    comment.setValue(value);
                    comment.setTimestamp(timestamp);
                    comment.setUser(user);
                    cellValue.setComment(comment);
                } else if (dataPointType == DataPointType.validationError) {
                    final CellValueDetail validationError = new CellValueDetail();
                    validationError.setValue(value);
                    validationError.setTimestamp(timestamp);
                    validationError.setUser(user);
                    cellValue.setValidationError(validationError);
                }

                if (useHiddenCellValuesMap) {
                    projSheetData.putHiddenCellValue(cellValue);
                } else {
                    projSheetData.putCellValue(cellValue);
                }
            }
        }
        // Only the last CellValue built is returned, and with a HashSet of positions which one
        // comes last is not fixed; the others are reachable only through projSheetData.
        return cellValue;
    }
}

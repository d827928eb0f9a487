/*
 * Supplies scenario rows from an Excel workbook held in memory by wrapping the bytes in an
 * ExcelResultSet, which the inherited getScenarios then walks. Before delegating, getScenarios
 * passes the list of expected column names to that result set.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.beans.ScenarioDetails;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Reads scenario data from an Excel workbook */
public class ExcelScenarioReader extends ScenarioReader {

    /**
     * Created once in the constructor. getResultSet returns this same instance on every call.
     */
    private ExcelResultSet xlrs;

    /**
     * Create an Excel scenario reader using the raw bytes given, interpreted as
     * an Excel workbook.
     */
    public ExcelScenarioReader(byte[] excelBytes) throws IOException {
        xlrs = new ExcelResultSet(excelBytes);
    }

    @Override
    public ResultSet getResultSet() {
        return xlrs;
    }

    @Override
    public List<ScenarioDetails> getScenarios(Date historyDate) throws SQLException {
        // Fourteen columns. CHANGE_VALUE_CHAR, RULE_TYPE and RULE_VALUE are not among them.
        ScenarioColumn[] columns = new ScenarioColumn[] { ScenarioColumn.SCENARIO_NAME,
                ScenarioColumn.SCENARIO_VERSION, ScenarioColumn.LABEL, ScenarioColumn.LONGLABEL,
                ScenarioColumn.BASELINE, ScenarioColumn.BASELINE_VERSION, ScenarioColumn.SOURCE_NAME,
                ScenarioColumn.SOURCE_VERSION, ScenarioColumn.DATE,
                ScenarioColumn.VARIABLE_NAME, ScenarioColumn.CHANGE_TYPE, ScenarioColumn.CHANGE_VALUE,
                ScenarioColumn.INTERVAL, ScenarioColumn.HORIZON };
        // Passes false as the order flag to setSelectVariables, along with the column names.
        setColumns(false, columns);

        return super.getScenarios(historyDate);
    }

    /**
     * Converts constants to the names the base reader looks up via toString, e.g. CHANGE_TYPE
     * becomes "Change_type" and DATE becomes "date".
     */
    private void setColumns(boolean order, ScenarioColumn[] columns) {
        List<String> names = new ArrayList<String>();
        for (ScenarioColumn column : columns) {
            names.add(column.toString());
        }
        xlrs.setSelectVariables(order, names);
    }
}

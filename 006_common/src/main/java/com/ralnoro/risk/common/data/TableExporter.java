package com.ralnoro.risk.common.data;

import com.ralnoro.risk.common.RiskSession;

import java.io.OutputStream;
import java.util.List;

/**
 * This class exports a data set from SAS into an OutputStream
 * 
 *
 */
public interface TableExporter {

    /**
     * Export a table
     *
     * @param session the RiskSession against which to execute the export request
     * @param table the fully qualified name of the table to export.
     * @param useLabel set to true if column labels should be used, otw. column names will be used
     * @param format the format of the rendered file
     * @param variableSelection restrict the columns to export to the values in this object.  May be null.
     * @param filter the where clause expression in the SAS language to apply when selecting exported data. May be null.
     * @param order the order by variable expressions to apply when selecting exported data. May be null or elements may contain ASC or DESC keywords within the order by expression
     * @param stream the OutputStream into which the rendered file should be written
     *
     * @throws Exception whenever an error occurs during the export operation
     */
    public void exportTable
    (
        RiskSession session,
        String table,
        boolean useLabel,
        TableExportFormat format,
        VariableSelection variableSelection,
        String filter,
        List<String> order,
        OutputStream stream
    ) throws Exception;
}

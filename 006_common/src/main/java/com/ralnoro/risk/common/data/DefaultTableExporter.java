package com.ralnoro.risk.common.data;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.mva.SasCodeExecutor;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exports a table from SAS into an OutputStream
 *
 */
public class DefaultTableExporter implements TableExporter {

    private static final String SPACE = " ";
    private static final String NO = "N";
    private static final String YES = "Y";
    private static final String COMMA = ",";
    private static final String TABLE_EXPORTER = "classpath:/com/ralnoro/risk/common/bundles/tableExporter";
    private static final String VARS_ROLE_ARG = "VARS_ROLE";
    private static final String VARS_ARG = "VARS";
    private static final String ORDER_ARG = "ORDER";
    private static final String FILTER_ARG = "FILTER";
    private static final String FORMAT_ARG = "FORMAT";
    private static final String LABEL_ARG = "LABEL";
    private static final String TABLE_ARG = "TABLE";
    private SasCodeExecutor _executor;

    /**
     * Export a data set
     *
     * @param session the RiskSession against which to execute the export request
     * @param table the fully qualified name of the table to export
     * @param useLabel set to true if column labels should be used, otw. column names will be used
     * @param format the format of the rendered file
     * @param variableSelection restrict the columns to export to the values in this object. May be null.
     * @param filter the where clause expression in the SAS language to apply when selecting exported data. May be null.
     * @param order the order by variable expressions to apply when selecting exported data. May be null or elements may contain ASC or DESC keywords within the order by expression
     * @param stream the OutputStream into which the rendered file should be written
     *
     * @throws Exception whenever an error occurs during the export operation
     */

    @Override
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
    ) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put(TABLE_ARG, table);
        args.put(LABEL_ARG, useLabel ? YES : NO);
        args.put(FORMAT_ARG, format);
        if (filter != null) {
            args.put(FILTER_ARG, filter);
        }
        // An empty list is treated like null and no ORDER argument is sent.
        if (order != null && !order.isEmpty()) {
            // Entries are joined with commas and the trailing comma is trimmed, e.g. ["a
            // DESC","b"] becomes "a DESC,b".
            StringBuffer orderBy = new StringBuffer();
            for (String orderByVar : order) {
                // Each entry is passed through as written, so ASC or DESC inside an entry reaches
                // the SAS code unchanged.
                orderBy.append(orderByVar).append(COMMA);
            }
            orderBy.setLength(orderBy.length()-1);
            args.put(ORDER_ARG, orderBy.toString());
        }
        // Variables are joined with spaces, unlike the comma-joined order list.
        if (variableSelection != null) {
            List<String> variables = variableSelection.getVariables();
            StringBuffer vars = new StringBuffer();
            for (String variable : variables) {
                vars.append(variable).append(SPACE);
            }
            // The guard keeps an empty selection from calling setLength(-1), which would throw; an
            // empty VARS string is still sent.
            if (vars.length() > 0) {
                vars.setLength(vars.length()-1);
            }
            args.put(VARS_ARG, vars.toString());
            args.put(VARS_ROLE_ARG,variableSelection.getRole().toString());
        }
        // This throws NullPointerException unless setSasCodeExecutor has been called first.
        _executor.executeAndWriteToStream(session, TABLE_EXPORTER, stream, args);
    }

    /**
     * @param executor a SasCodeExecutor implementation that this class should use to execute the export request. This value is required.
     */
    public void setSasCodeExecutor(SasCodeExecutor executor) {
        _executor = executor;
    }
}

/*
 * Writes scenarios as CSV rows, with an optional header line naming the exported columns.
 * doWriteLoop puts the header into the line buffer, lets the base loop fill rows through the
 * writeRow overrides, and then writes the buffer to a file only when the export report records no
 * failures. Each writeRow override lets the base class append fields to the shared current line,
 * then moves that line into the buffer and clears it.
 */
package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.api.Period;
import com.ralnoro.risk.scenariorepo.api.RuleType;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.services.IScenarioRepoService;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This writes computer-readable CSV scenario data into a CSV file.
 */
public class CSVScenWriteHelper extends AbstractCSVScenWriteHelper
{
	/**
     * Constructs a CSV scenario writer helper
     * @param scenarioService The scenario service to read values from
     */
	public CSVScenWriteHelper(IScenarioRepoService scenarioService, SASWorkspaceHandler workspaceHandler, ExportReport targetReport){
		super(scenarioService, workspaceHandler, targetReport);
	}

	@Override
	protected void doWriteLoop(List<ScenarioDetails> scenarios, ExportReport results) {
		// using CSV format
		this.writeColumnHeaders();
		super.doWriteLoop(scenarios, results);
		// Any per-scenario failure or body exception returns before writeToFile, so a partial
		// export is not written to the server.
		Map<String,Exception> failures = getExportReport().getScenarioExceptions();
		if (failures != null && failures.size() > 0){
			return;
		}
		if(this.getExportReport().getBodyException() != null){
			return;
		}
		this.writeToFile();
	}

	/**
	 * Write the column heading line with the names of the columns being exported.
	 */
	protected void writeColumnHeaders()
	{
		// Header names are written bare, unlike string values, which writeString wraps in quotes.
		if (this.isWriteColumnHeading()){
			ScenarioColumn[] columnsToWrite = getColumns();
			StringBuilder line = getCurrentLine();
			    
			for(ScenarioColumn column : columnsToWrite){
				if (line.length() > 0){
					line.append(',');
				}
				line.append(column.name());
			}
			this.getLines().add(line.toString());
			// Rows reuse this builder; without clearing it, the header text would prefix the first
			// row and the first field would get a leading comma.
			line.setLength(0);
		}
	}

	@Override
	protected void writeRow(int rowNumber, ScenarioDetails scenario, String variableName, Period period, ScenarioColumn[] columns) throws Exception {
    	super.writeRow(rowNumber, scenario, variableName, period, columns);
		// now output this row
        StringBuilder currentLine = getCurrentLine();
        // Rows are only buffered here; they reach the file in a single writeToFile call after the
        // loop.
        this.getLines().add(currentLine.toString());
        currentLine.setLength(0);
	}
	
	@Override
    protected void writeRow(int rowNumber, ScenarioDetails scenario,
            String variableName, Period period, RuleType ruleType, String ruleValue, ScenarioColumn[] columns) throws Exception
    {
        super.writeRow(rowNumber, scenario, variableName, period, ruleType, ruleValue, columns);
        // now output this row
        StringBuilder currentLine = getCurrentLine();
        this.getLines().add(currentLine.toString());
        currentLine.setLength(0);
    }
	

	@Override
	protected void writeDate(ScenarioColumn column, String scenarioNameVersion, int columnIndex, Date value) throws ExportException {
		// A null date still gets its separating comma but an empty field, which keeps later
		// columns aligned.
		String dateStr = value == null ? "" : getDateFormat().format(value);
		StringBuilder line = getCurrentLine();
		if (line.length() > 0){
			line.append(',');
		}
		if (value != null){
			line.append(dateStr);
		}
	}

	protected DateFormat getDateFormat()
    {
        if (_dateFormat != null) 
            return _dateFormat;
        
            // dates are written as e.g. 01JAN2020
        _dateFormat = new SimpleDateFormat("ddMMMyyyy", new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry()));

        return _dateFormat;
    }

	private DateFormat _dateFormat;
}

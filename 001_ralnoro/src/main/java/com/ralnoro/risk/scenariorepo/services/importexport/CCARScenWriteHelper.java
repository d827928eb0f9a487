package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.common.rest.utils.JsonUtils;
import com.ralnoro.risk.scenariorepo.api.IntervalType;
import com.ralnoro.risk.scenariorepo.api.Period;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.services.IScenarioRepoService;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tomcat.util.collections.CaseInsensitiveKeyMap;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Used by CCARScenarioWriter to write scenarios to a CSV file.
 * Each row holds a scenario, a period date and the values of all variables.
 */
public class CCARScenWriteHelper extends AbstractCSVScenWriteHelper
{
    /**
     * Constructs a CCAR scenario writer helper
     * @param scenarioService The scenario service to read values from
     */
    public CCARScenWriteHelper(IScenarioRepoService scenarioService, SASWorkspaceHandler workspaceHandler, ExportReport targetReport)
    {
        super(scenarioService, workspaceHandler, targetReport);
    }

    /**
     * Variable names are collected over all scenarios first, so every row has the same columns as
     * the heading.
     */
    @Override
    protected void doWriteLoop(List<ScenarioDetails> scenarios, ExportReport results)
    {
        try
        {
            _varNames  = getAllVariableNames(scenarios);
            this.writeColumnHeaders();
            super.doWriteLoop(scenarios, results);
            Map<String, Exception> failures = getExportReport().getScenarioExceptions();
            // The file is written only when no scenario and no body failed; otherwise nothing is
            // written.
            if (failures != null && failures.size() > 0)
                return;
            if(this.getExportReport().getBodyException() != null)
                return;
            //Want to write the file for it to be considered a success.
            this.writeToFile();
        }
        finally
        {
            // Cleared even on failure so names from one export are not reused by the next.
            _varNames = null;
        }
    }

    @Override
    protected void writeScenario(ScenarioDetails scenario, ScenarioColumn[] columns, boolean writeValues) throws ExportException
    {
        // A scenario without risk factors is skipped; writeRow would otherwise fail
        if(CollectionUtils.isEmpty(scenario.getRiskFactors()))
            return;
        
        try 
        {
            // writeDate reads the period type from this field, so it must be set before any row is
            // written.
            _crntScenario = scenario;
            

            // write one row per period
            for (Period period : scenario.getPeriods())
            {
                this.writeRow(scenario, period);
            }
        }
        finally
        {
            _crntScenario = null;
        }
    }

    /**
     * Write the column heading line: scenario name, date and then each variable name.
     */
    protected void writeColumnHeaders()
    {
        if (this.isWriteColumnHeading())
        {
            StringBuilder line = getCurrentLine();

            // Fixed columns are unquoted; variable names are quoted with embedded quotes doubled.
            line.append(ScenarioColumn.SCENARIO_NAME).append(",").append(ScenarioColumn.DATE);
            // now write variable names out in fixed format
            for (String varName : this._varNames)
            {
                line.append(",\"");
                line.append(varName.replaceAll("\"", "\"\"")).append('"');
            }
            this.getLines().add(line.toString());
            line.setLength(0);
        }

    }
    
    private ScenarioDetails _crntScenario;
    private void writeRow(ScenarioDetails scenario, Period period)throws ExportException
    {
        // loop through variable names and write row's data
        int col = 0;
        String scenarioName = scenario.getName();
        // With name and version combined, a scenario "Base" version "2" is written as "Base/2"; an
        // empty version leaves just the name.
        if (isCombineNameVersion())
        {
        	String scenarioVersion = scenario.getVersion();
        	if(!StringUtils.isEmpty(scenarioVersion)){
        		scenarioName += ("/" + scenario.getVersion());
            }
        }
        
        this.writeString(ScenarioColumn.SCENARIO_NAME, scenarioName, ++col, scenarioName);
        this.writeDate(ScenarioColumn.DATE, scenarioName, ++col, period.getDate());

        // now write column data for each variable out
        for (String rfName : this._varNames ){
            double val = Double.NaN;
            try
            {
                // Variables this scenario lacks, or that fail to read, stay NaN and are written as
                // an empty field.
                val = scenario.getValue(rfName, period);
             }
            catch (Exception x)
            {
                // a value that cannot be read is written as an empty field
            }
            this.writeDouble(ScenarioColumn.CHANGE_VALUE, scenarioName, ++col, val);
        }

        // now output this row
        StringBuilder currentLine = getCurrentLine();
        this.getLines().add(currentLine.toString());
        currentLine.setLength(0);
    }

    /**
     * Write a date. This format for this output depends on the interval type of the scenario.
     * <ul>
     * <li>Yearly -- Output year, <code>YYYY</code>.</li>
     * <li>Quarterly -- Output year and quarter, <code>YYYY-Qq</code></li>
     * <li>Monthly -- Output is <code>YYYY-MM</code>.</li>
     * <li>Weekly -- Output is <code>YYYY-Www</code>.</li>
     * <li>Others -- Output is the ISO date.</li>
     * </ul>
     * @param column
     * @param scenarioNameVersion
     * @param columnIndex
     * @param value
     * @throws ExportException 
     */
    @Override
    protected void writeDate(ScenarioColumn column, String scenarioNameVersion,
            int columnIndex, Date value) throws ExportException
    {
        StringBuilder line = this.getCurrentLine();
        if (line.length() > 0)
            line.append(',');
        
        // The date layout follows the scenario's period type, not the individual date.
        IntervalType ivalType = IntervalType.fromSASInterval(this._crntScenario.getPeriodType());
        
        switch (ivalType)
        {
            case YEAR:
            {
                // Joda way to get yyyy
                line.append(ISODateTimeFormat.year().print(new LocalDate(value)));
                break;
            }
            case QUARTER:
            {
                // convert date value to LocalDate
                LocalDate local = LocalDate.fromDateFields(value);
                int yr = local.getYear();
                
                // convert the month (1-12) to a quarter 1-4
                int mo = local.getMonthOfYear();
                // Month to quarter: (mo-1)/3+1 turns May (5) into 2, giving e.g. "2020-Q2".
                line.append(yr).append("-Q").append((mo - 1) / 3 + 1);
                break;
            }
            case MONTH:
            {
                // Joda way to get yyyy-mm
                line.append(ISODateTimeFormat.yearMonth().print(new LocalDate(value)));
                break;
            }
            case WEEK:
            {
                // Joda way to get yyyy-Www
                line.append(ISODateTimeFormat.weekyearWeek().print(new LocalDate(value)));
                break;
            }
            default:
            {
                line.append(JsonUtils.javaDateToISO(value));
                break;
            }
        }
    }
    
    /**
     * Collect the risk factor names of all scenarios, ignoring case duplicates.
     * @param scenarios
     * @return the distinct variable names in order of first appearance
     */
    private List<String> getAllVariableNames(List<ScenarioDetails> scenarios)
    {
        // Names differing only in case count as one; the first spelling seen is the one kept.
        CaseInsensitiveKeyMap<String> existingNames = new CaseInsensitiveKeyMap<String>();
        List<String> allNames = new ArrayList<String>();
        
        for(ScenarioDetails scen : scenarios){
            for(String rf: scen.getRiskFactors())
            {
                // check if risk factor exists already
                if(existingNames.containsKey(rf))
                    continue;
                
                allNames.add(rf);
                existingNames.put(rf, rf);
            }
        }

        return allNames;
    }
    
    private List<String> _varNames;

    
}

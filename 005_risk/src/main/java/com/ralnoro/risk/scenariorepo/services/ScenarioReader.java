package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.beans.IntervalType;
import com.ralnoro.risk.scenariorepo.beans.Period;
import com.ralnoro.risk.scenariorepo.beans.PerturbType;
import com.ralnoro.risk.scenariorepo.beans.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDate;

abstract class ScenarioReader {
    
    private static final Log log = LogFactory.getLog(ScenarioReader.class);
    
    /** The result set for the scenario data */
    public abstract ResultSet getResultSet() throws SQLException;

    
    /**
     *  Reads the scenario details from the database ResultSet, with 
     *  the member ResultSet pointing before the first row of interest.
     */
    public List<ScenarioDetails> getScenarios(Date historyDate) throws SQLException {
        List<ScenarioDetails> scenarios = new ArrayList<ScenarioDetails>();
        ResultSet rs = getResultSet();
        
        // Scenario metadata must be trimmed of blanks!!
        
        // The resultset is initially positioned before the first row.
        // Do we have any rows?
        if (!rs.next()) {
            return scenarios;
        }
        
        ScenarioDetails history = null;
        // The first row's name and version start the first scenario; later rows with the same
        // pair, compared case-insensitively, join it.
        String scenName = getString(ScenarioColumn.SCENARIO_NAME);
        String scenVersion = getOptionalString(ScenarioColumn.SCENARIO_VERSION);
        
        // While we are still on rows...
        while (!rs.isAfterLast()) {
            ScenarioDetails scenario = new ScenarioDetails();
            // Fill in the header data
            scenario.setName(scenName);
            scenario.setVersion(scenVersion);
            scenario.setLabel(getOptionalString(ScenarioColumn.LABEL));
            // Fall back to the name when no label is given
            if (StringUtils.isEmpty(scenario.getLabel())) {
                scenario.setLabel(scenario.getName());
            }
            scenario.setDescription(getOptionalString(ScenarioColumn.LONGLABEL));
            
            String baseline_name = getOptionalString(ScenarioColumn.BASELINE);
            String baseline_var = getOptionalString(ScenarioColumn.BASELINE_VERSION);
            // A blank version yields just the name as the key, for example "base" rather than
            // "base/".
            scenario.setBaselineKey(StringUtils.isNotBlank(baseline_var) ? baseline_name+"/"+baseline_var : baseline_name);
            String source_name = getOptionalString(ScenarioColumn.SOURCE_NAME);
            String source_var = getOptionalString(ScenarioColumn.SOURCE_VERSION);
            scenario.setSourceKey(StringUtils.isNotBlank(source_var) ? source_name+"/"+source_var : source_name);

            // For each scenario row, as long as we have one...
            while (
                    StringUtils.equalsIgnoreCase(scenName, scenario.getName())
                    && StringUtils.equalsIgnoreCase(scenVersion, scenario.getVersion())
                    ) {

                String varName = getString(ScenarioColumn.VARIABLE_NAME);
                // wasNull applies to the last column read, here the variable name.
                if (rs.wasNull()) {
                    throw new SQLException(I18NResolver.getText("scenario.import.missing.variable.txt"));
                }
                varName = varName.trim();

                // Create a period 
                
                Period period = getPeriod();
                if (period == null) {
                    throw new SQLException(I18NResolver.getText("scenario.import.missing.period.fmt", varName));
                }

                // Parse and validate change value given for this period
                
                double value = getNumber(ScenarioColumn.CHANGE_VALUE);
                if (rs.wasNull()) {
                    throw new SQLException(I18NResolver.getText("scenario.import.missing.change.fmt", scenName, varName, period));
                }

                // Get Change Type
                
                String chgType = getString(ScenarioColumn.CHANGE_TYPE);
                if (rs.wasNull()) {
                    chgType = PerturbType.VALUE.name();
                }

                // Determine if this is history and handle it accordingly
                
                if (historyDate != null && isHistorical(historyDate, period, chgType)) {
                    if (history == null) {
                        history = ScenarioDetails.makeVariableHistory(scenario.getNameVersion(), historyDate);
                    }
                    history.setValue(varName, period, value);
                }
                
                // Set the value for this variable
                
                scenario.setValue(varName, period, value);
                
                scenario.getStress(varName).setPertType(PerturbType.fromString(chgType));
                
                // Iterate to the next row
                // If no next row, we are at the end
                if (!rs.next()) {
                    break;
                }

                scenName = getString(ScenarioColumn.SCENARIO_NAME);
                scenVersion = getOptionalString(ScenarioColumn.SCENARIO_VERSION);
            }
                        
            // Look over timeline to determine timeline type
            List<Period> periods = scenario.getPeriods();
            // The interval is guessed from the first two period dates only when the periods were
            // implicit.
            if (IntervalType.isImplicit(scenario.getPeriodType()) && periods.size() > 1) {
                IntervalType type = IntervalType.guess(periods.get(0).getDate(), periods.get(1).getDate());
                if (type != null) {
                    scenario.setPeriodType(type.name());
                }
            }
            
            // Make sure all values provided
            
            for (String var : scenario.getVariables()) {
                for (Period p : periods) {
                    try {
                        if (Double.isNaN(scenario.getValue(var, p))) {
                            throw new SQLException(I18NResolver.getText("scenario.import.missing.change.fmt", scenario.getName(), var, p));
                        }
                    } catch (IllegalArgumentException x) {
                        // This is like Double.isNaN if no value at that index
                        throw new SQLException(I18NResolver.getText("scenario.import.missing.change.fmt", scenario.getName(), var, p));
                    }
                }
            }
            
            // Record
            
            scenarios.add(scenario);
            
            // Add history if found
            
            if (history != null) {
                scenarios.add(history);
                history = null;
            }
        }
        

        return scenarios;
    }
    
    /**
     * Gets current period from multiple inputs:
     * date: The date when the scenario period starts 
     * horizon: The number of periods since the start of the simulation 
     * interval_type: The interval type that defines how to interpret the start date and how to extrapolate subsequent dates 
     */
    private Period getPeriod() throws SQLException {
        int horizon = getInt(ScenarioColumn.HORIZON);
        String ivalName = getOptionalString(ScenarioColumn.INTERVAL);
        IntervalType type = IntervalType.fromSASInterval(ivalName);
        // A positive horizon wins over the date; a 0 or null horizon falls back to the DATE
        // column.
        if (horizon > 0) {
            if (type == IntervalType.IMPLICIT) {
                log.warn("Strange combination: IMPLICIT horizon type, non-zero horizon");
            }
            return new Period(ivalName, horizon);
        }
        Date date = getDate(ScenarioColumn.DATE);
        if (date != null) {
            return new Period(ivalName, date);
        }
        // With no horizon, no date and an implicit interval, the row is treated as the
        // mark-to-market period.
        if (type == IntervalType.IMPLICIT) {
            return Period.MTM_PERIOD;
        }
        return null;
    }

    private String getString(ScenarioColumn column) throws SQLException {
        // Values are trimmed, and a null value stays null.
        return StringUtils.trim(getResultSet().getString(column.toString()));
    }
    
    private String getOptionalString(ScenarioColumn column) throws SQLException {
        return hasColumn(getResultSet(), column) ? getString(column) : null;
    }
    
    private double getNumber(ScenarioColumn column) throws SQLException {
        return getResultSet().getDouble(column.toString());
    }
    
    private int getInt(ScenarioColumn column) throws SQLException {
        return getResultSet().getInt(column.toString());
    }
    
    private Date getDate(ScenarioColumn column) throws SQLException {
        double sasDate = getResultSet().getDouble(column.toString());
        if (getResultSet().wasNull()) return null;
        // SAS dates count days from the SAS epoch; the value is truncated to whole days first, so
        // 1.9 becomes day 1.
        LocalDate localDate = new LocalDate(ExcelResultSet.SAS_EPOCH.getMillis()+(long)sasDate*24*60*60*1000);
        return localDate.toDate();        
    }

    private boolean hasColumn(ResultSet rs, ScenarioColumn column) {
        try {
            // A missing column throws SQLException, which is taken to mean the column is absent.
            return rs.findColumn(column.toString()) >= 0;
        } catch (SQLException x) {
            log.warn("No column found with name:" + column.toString());
            return false;
        }
    }

    private boolean isHistorical(Date historyDate, Period period, String chgType) {
        if (!chgType.equalsIgnoreCase(PerturbType.VALUE.name())) {
            return false;
        }
        if (historyDate == null || period == null) {
            return false;
        }
        Date periodDate = period.getDate();
        // A period dated on historyDate counts as history; periods without a date never do.
        return periodDate != null && !historyDate.before(periodDate);
    }

}

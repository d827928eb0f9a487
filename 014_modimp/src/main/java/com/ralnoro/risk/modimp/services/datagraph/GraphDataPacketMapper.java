package com.ralnoro.risk.modimp.services.datagraph;

import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataRep;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.springframework.jdbc.core.RowMapper;

/**
 * Spring calls mapRow once per result set row, and each call builds one packet holding the date,
 * the optional scenario name and the variable values of that row.
 */
public class GraphDataPacketMapper implements RowMapper<EconomicGraphDataRep.GraphDataPacket> {
	public static final String DATE_FIELD = "date";
	public static final String SCENARIO_NAME_FIELD = "scenario_name";
	
	private Collection<String> referenceColumnNames;
	private Collection<String> variableColumnNames;
	private Map<String, Map<String, HashSet<String>>> variablesMap;
	private boolean includeScenarioNames = true;
	
	/*
	 * The map passed in contains:
	 * Key - Variable name
	 * Value - Map with the reference name as the key and the list of values of the reference allowed as the value
	 * For example:
	 * key=X, value= {BANK_ID: ['1', '2', '3'], SECURITY_ID: ['23', '25'], SETTLE_CCY: ['USD','EUR']}
	 */
	public GraphDataPacketMapper(Collection<String> referenceColumnNamesCase, 
								 Collection<String> variableColumnNamesCase,
								 Map<String, Map<String, HashSet<String>>> variablesMap) {
		// Both name collections are upper-cased in place, so the caller's collections change too
		// and must be modifiable. Null entries stay null and are skipped later on.
		CollectionUtils.transform(referenceColumnNamesCase, new Transformer() {
			@Override
			public Object transform(Object value) {
				if (value != null) {
					return ((String) value).toUpperCase();
				}
				return null;
			}
		});
		this.referenceColumnNames = referenceColumnNamesCase;
		CollectionUtils.transform(variableColumnNamesCase, new Transformer() {
			@Override
			public Object transform(Object value) {
				if (value != null) {
					return ((String) value).toUpperCase();
				}
				return null;
			}
		});
		this.variableColumnNames = variableColumnNamesCase;
		// The map is kept as given, and its lookups below use the upper-cased column names, so its
		// keys must already be upper case to match.
		this.variablesMap = variablesMap;
	}
	
	@Override
	public EconomicGraphDataRep.GraphDataPacket mapRow(ResultSet rs, int rowNum) throws SQLException {
		EconomicGraphDataRep.GraphDataPacket gdp = new EconomicGraphDataRep.GraphDataPacket();
		String referenceVar = null;
		
		// Grab the date as a Timestamp and convert it for output
		Timestamp date = rs.getTimestamp(DATE_FIELD);
		if (!rs.wasNull()) {
			// The date is stored as epoch milliseconds in a double, so a timestamp of 1000 ms
			// after the epoch becomes 1000.0.
			gdp.setDate(new Long(date.getTime()).doubleValue());
		}
		
		// Scenarios are added for predictive graph data
		if (includeScenarioNames) {
			// The scenario column is read only while includeScenarioNames is true, so a query
			// without that column must turn it off first.
			String valStr = rs.getString(SCENARIO_NAME_FIELD);
			if (!rs.wasNull()) {
				gdp.setScenarioName(valStr.trim().toUpperCase());
			}
		}
		
		List<EconomicGraphDataRep.VariableValuePacket> variables = new ArrayList<EconomicGraphDataRep.VariableValuePacket>();
		
		// We can have no reference values to consume. In this case, all of the data in the result set is for just the one
		// set of variable values. If we do have one or more references to a value of some reference, we can have more than
		// one set of variable values in the result set.
		if (CollectionUtils.isNotEmpty(referenceColumnNames)) {
			// The reference value carries over between iterations, so a null column name or a SQL
			// NULL value reuses the value read for the previous reference column.
			for (String referenceColumnName : referenceColumnNames) {
				if (referenceColumnName != null) {
					referenceVar = rs.getString(referenceColumnName);
					if (!rs.wasNull()) {
						referenceVar = referenceVar.trim().toUpperCase();
					}
				}
				for (String variableColumnName : variableColumnNames) {
					// We need to check the value that comes back compared to the map to see if it should be added
					if ((referenceVar != null) &&
						(variablesMap.containsKey(variableColumnName)) &&
						(variablesMap.get(variableColumnName).containsKey(referenceColumnName)) &&
						(variablesMap.get(variableColumnName).get(referenceColumnName).contains(referenceVar.toUpperCase()))) {
						BigDecimal value = rs.getBigDecimal(variableColumnName);
						EconomicGraphDataRep.VariableValuePacket vvPacket = new EconomicGraphDataRep.VariableValuePacket(referenceColumnName, referenceVar.toUpperCase(), variableColumnName, value);
						variables.add(vvPacket);
					}
				}
			}
		} else {
			// Without reference columns every variable column is emitted. The reference name is ""
			// and the reference value is null, because referenceVar is never set on this path.
			for (String variableColumnName : variableColumnNames) {
				BigDecimal value = rs.getBigDecimal(variableColumnName);
				EconomicGraphDataRep.VariableValuePacket vvPacket = new EconomicGraphDataRep.VariableValuePacket("", referenceVar, variableColumnName, value);
				variables.add(vvPacket);
			}
		}
		
		gdp.setVariables(variables);
		
		return gdp;
	}		

	/**
	 * Set this to false for historic queries whose rows have no scenario_name column.
	 */
	public void setIncludeScenarioNames(boolean includeScenarioNames) {
		this.includeScenarioNames = includeScenarioNames;
	}
}

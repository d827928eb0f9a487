/*
 * Turns the rows of an arrays dataset into variable tree nodes for risk factor arrays and their
 * groups. isArrayDataset checks a column set for ARRAYNAM, TYPE and CONTENT, and
 * buildSelectStatement builds the query over all ArrayColumn columns. readVariables then walks the
 * result set given to the constructor, one array attribute per row: TYPE picks the attribute and
 * CONTENT holds its value. Array nodes are listed in the order they first appear, followed by the
 * group nodes from getGroupMap.
 */
package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.analytics.riskhp.api.ItemType;
import com.ralnoro.analytics.riskhp.api.RiskFactorArray;
import com.ralnoro.analytics.riskhp.api.RiskFactorGroup;
import com.ralnoro.analytics.riskhp.api.VariableTree;
import com.ralnoro.risk.scenariorepo.api.Variable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ReadArraysDatasetReader extends VariableDatasetReader {

	private Map<String, Variable> variableMap;

	enum ArrayColumn {
		ARRAYNAM, TYPE, CONTENT;

		private static ArrayColumn[] required = { ARRAYNAM, TYPE, CONTENT };

		public static ArrayColumn[] getRequired() {
			return ArrayColumn.required;
		}

		/**
		 * Matching ignores case by upper-casing the input, so "arraynam" gives ARRAYNAM; an
		 * unknown name gives null, and a null value throws NullPointerException from toUpperCase.
		 */
		public static ArrayColumn fromString(String value) {
			String upstr = value.toUpperCase();
			for (ArrayColumn col : ArrayColumn.values()) {
				if (upstr.equals(col.name())) {
					return col;
				}
			}
			return null;
		}
	}
	enum ArrayType {
	    ROLE, GROUP, LABEL, ELEMENT, DESC, CURRENCY, FROMCUR, INTERPOLATE, EXTRAPOLATE;
	    private static ArrayType[] stored = {LABEL, DESC, GROUP, ELEMENT};
	    public static ArrayType[] getStored() {
	      return stored;
	    }
	    /**
	     * Same case-insensitive lookup as ArrayColumn.fromString: "element" gives ELEMENT, an
	     * unknown TYPE gives null.
	     */
	    public static ArrayType fromString(String value) {
	      String upstr = value.toUpperCase();
	      for ( ArrayType col : ArrayType.values() ) {
	        if ( upstr.equals(col.name()) )
	          return col;
	      }
	      return null;
	    }
	  }
	public static boolean isArrayDataset(Set<String> names) {
		return isDatasetType(names, ArrayColumn.getRequired());
	}

	public static String buildSelectStatement(Set<String> names, String dataset) {
		return VariableDatasetReader.buildSelectStatement(ArrayColumn.values(),
				names, dataset);
	}

	
	public ReadArraysDatasetReader(ResultSet rs) {
		super(rs);
	}

	public Map<String, Variable> getVariableMap() {
		return variableMap;
	}

	public List<VariableTree.Node> readVariables() throws SQLException {
		List<VariableTree.Node> variables = new ArrayList<VariableTree.Node>();
		RiskFactorArray array = null;
		VariableTree.Node arrayNode = null;
		while (getResultSet().next()) {
			String name = getString(ArrayColumn.ARRAYNAM);
			String type = getString(ArrayColumn.TYPE);
			String value = getString(ArrayColumn.CONTENT);
			
			// A new array starts whenever ARRAYNAM differs, ignoring case, from the previous
			// row's, so rows of one array must be adjacent: rows named A, B, A give three array
			// nodes, two of them named A.
			if ( array  == null || !StringUtils.equalsIgnoreCase(array.getName(),name) ) {
				array = new RiskFactorArray();
				array.setName(name);
				array.setItemType(ItemType.riskFactorArray);
				arrayNode = new VariableTree.Node(ItemType.riskFactorArray,array);
				variables.add(arrayNode);
			}
			ArrayType key = ArrayType.fromString(type);
			// A TYPE value not in ArrayType gives a null key; such a row is skipped.
			if ( key == null ) {
				continue;
			}
			// ROLE, GROUP, LABEL and ELEMENT are stored on the current array; DESC, CURRENCY,
			// FROMCUR, INTERPOLATE and EXTRAPOLATE rows are read and dropped.
			switch ( key ) {
			case ROLE:
				array.setRole(value);
				break;
			// The array node stays in the top-level list and is also hung under its group node,
			// with its name added to the group's array names; each GROUP row adds both once more.
			case GROUP:
		        array.setGroup(value);
	      	    VariableTree.Node groupNode = getGroupNode(value);
	      	    RiskFactorGroup group = (RiskFactorGroup) groupNode.getVariable();
	      	    group.getRiskFactorArrayNames().add(array.getName());
	      	    groupNode.addChild(arrayNode);
				break;
			case LABEL:
				array.setLabel(value);
				break;
			case DESC:
		        break;
			// Elements append in row order, so the order of ELEMENT rows is the order of the
			// array's risk factor names.
			case ELEMENT:
				array.getRiskFactorNames().add(value);
				break;
			case CURRENCY:
				break;
			case FROMCUR:
				break;
			case INTERPOLATE:
				break;
			case EXTRAPOLATE:
				break;
			}
		
		
		}
	    // Group nodes come last, after every array node.
	    for (VariableTree.Node groupNode : getGroupMap().values() ) {
	        variables.add(groupNode);
	    }
		return variables;
	}

}

/*
 * Fills template cells with plus-delimited strings read from an Excel workbook. get takes a
 * two-part tuple of sheet name and data name and routes on the data name. VAR_NAMES reads a
 * definitions sheet into varNamesToDescriptions, and VAR_DEFS, VAR_ACTUAL_VALUES and
 * MULTI_LINE_VARS_PROJECTED_VALUES read that map. VAR_NAMES must therefore be asked for first, or
 * the other three return only padding or nothing. Lists are padded with trailing "+" to a fixed
 * number of slots.
 */
package com.ralnoro.risk.output.data;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * For scenario, the getData uses the sheet name and the data name to return the value.
 * Uses VAR_NAMES, VAR_DEFS for Macro Variable and MULTI_LINE_VARS_PROJECTED_VALUES for Projected Value 
 * data names.
 */
public class ScenarioExcelDataForPlusDelim extends BaseData {
	/**
	 * Set only by the workbook constructor; lookups through the no-argument constructor have no
	 * workbook to read.
	 */
	private XSSFWorkbook _workbook;
  /**
   * Groups thousands and drops decimals, rounding half-even: 1234567.8 becomes "1,234,568".
   */
  private Format doubleFormatter = new DecimalFormat("###,###");

  
  /**
   * Keeps names in sheet row order, and that order fixes each variable's slot and its 1-based line
   * prefix. The map is never cleared, so later VAR_NAMES reads add to it. A repeated name keeps
   * its first position and takes the newer description.
   */
  private Map<String, String> varNamesToDescriptions = new LinkedHashMap<String, String>();
  
  // Number of slots the variable lists are padded to
  private final static int MAX_VAR_NAMES = 120;

  
	public ScenarioExcelDataForPlusDelim() { }
	
	public ScenarioExcelDataForPlusDelim(XSSFWorkbook workbook) {
		_workbook = workbook;
	}

	/**
	 * Get the data to fill a cell from the sheet name and the data name
	 */
	@Override
	public TupleValue<?> get(Tuple tuple) {
		String sheetName = tuple.getTuple(0);
		// Any tuple that is not exactly sheet name plus data name yields an empty string.
		if (tuple.getNumTuples() != 2) {
			return new TupleValue<String>("", tuple);
		}
		String dataName = tuple.getTuple(1);

		// Get plus-delimited value
    String dataValue = getPlusDelimitedDataValue(sheetName, dataName);
		
		return new TupleValue<String>(dataValue, tuple);
	}

	
	/**
	 * Get the plus-delimited data value
	 */
	private String getPlusDelimitedDataValue(String sheetName, String dataName) {
	  String out = "";

	  // Unknown data names give "". VAR_NAMES for a missing sheet also gives "" and leaves the map
	  // unfilled.
	  if ("VAR_NAMES".equalsIgnoreCase(dataName)) {
      XSSFSheet sheet = _workbook.getSheet(sheetName);
      if (sheet != null) {
        out = getVarNames(sheet);
      }
	  }
    else if ("VAR_DEFS".equalsIgnoreCase(dataName)) {
      out = getVarDefinitions();
    }

    else if ("VAR_ACTUAL_VALUES".equalsIgnoreCase(dataName)) {
      out = getVarActualValues(sheetName); 
    }
    
    else if ("MULTI_LINE_VARS_PROJECTED_VALUES".equalsIgnoreCase(dataName)) {
      out = getVarProjectedValues(sheetName);
    }
   
	  return out;
	}

  /**
   * Get plus-delimited variable names
   */
  private String getVarNames(XSSFSheet sheet) {
    extractVarNamesAndDescriptions_fromScenVarsDefsSheet(sheet);
    
    // Two names A and B with 120 slots give "A+B" followed by 118 '+'.
    return plusDelimitValues( new ArrayList<String>(this.varNamesToDescriptions.keySet()),
        MAX_VAR_NAMES);
  }

  /**
   * Get plus-delimited variable definitions
   */
  private String getVarDefinitions() {
    return plusDelimitValues( new ArrayList<String>(this.varNamesToDescriptions.values()),
        MAX_VAR_NAMES);
  }

  /**
   * Get plus-delimited actual values of the variables, looked up in the '|'-separated sheets
   */
  private String getVarActualValues(String sheetNames) {
    // "Base|Adverse" searches Base and then Adverse for each variable. A variable not found gets
    // an empty slot, so positions stay aligned with VAR_NAMES.
    String[] names = sheetNames.split("\\|");
    List<String> vars = new ArrayList<String>(this.varNamesToDescriptions.keySet());
    List<String> values = new ArrayList<String>();
    for (String var : vars) {
      Double value = findActualValue(var, names);
      values.add(value == null ? "" : doubleFormatter.format(value));
    }
    return plusDelimitValues(values, MAX_VAR_NAMES);
  }

  /**
   * Find the actual value of a variable in any of the given sheets
   */
  private Double findActualValue(final String var, String[] sheetNames) {
    for (String sheetName : sheetNames) {
      XSSFSheet sheet = _workbook.getSheet(sheetName);
      if (sheet != null) {
        XSSFRow row = null;
        int iRow = 0;
        // getRow returns null for an undefined row, so the scan stops at the first gap, and rows
        // after an empty row are never read.
        do {
          row = sheet.getRow(iRow++);
          if (row != null) {
            XSSFCell varNameCell = row.getCell(0, Row.RETURN_BLANK_AS_NULL);
            if (varNameCell != null && varNameCell.getCellType() == Cell.CELL_TYPE_STRING) {
              String cellText = varNameCell.getStringCellValue();
              cellText = cellText == null ? "" : cellText.trim();
              // The name is compared trimmed and ignoring case. A match whose column B is not
              // numeric is passed over, and the search goes on.
              if (var.equalsIgnoreCase(cellText)) {
                XSSFCell actualValueCell = row.getCell(1, Row.RETURN_BLANK_AS_NULL);
                if (actualValueCell != null && actualValueCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                  return actualValueCell.getNumericCellValue();
                }
              }
            }
          }
        } while (row != null);
      }
    }
    return null;
  }

  /**
   * Get one line of plus-delimited projected values per known variable
   */
  private String getVarProjectedValues(String sheetName) {
    List<String> orderedVars = new ArrayList<String>(this.varNamesToDescriptions.keySet());
    String out = "";
    XSSFSheet sheet = _workbook.getSheet(sheetName);
    if (sheet != null) {
      XSSFRow row = null;
      int iRow = 0;
      do {
        row = sheet.getRow(iRow++);
        if (row != null) {
          XSSFCell varNameCell = row.getCell(0, Row.RETURN_BLANK_AS_NULL);
          if (varNameCell != null && varNameCell.getCellType() == Cell.CELL_TYPE_STRING) {
            String cellText = varNameCell.getStringCellValue();
            cellText = cellText == null ? "" : cellText.trim();
            // Unlike findActualValue, this match is case-sensitive.
            if (this.varNamesToDescriptions.containsKey(cellText)) {
              int varIndex = orderedVars.indexOf(cellText);
              List<String> projValues = new ArrayList<String>();
              XSSFCell projValueNumCell = null;
              // Projected values start in column C and run up to the first blank cell. A non-blank
              // cell that is not numeric is skipped without ending the run.
              int col = 2;
              
              do {
                projValueNumCell = row.getCell(col++, Row.RETURN_BLANK_AS_NULL);
                if (projValueNumCell != null && projValueNumCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                  Double d = projValueNumCell.getNumericCellValue();
                  String textValue = d == null ? "" : doubleFormatter.format(d);
                  projValues.add(textValue);
                }
              } while (projValueNumCell != null);
              
              // Lines are joined with "\n". The first variable with values 10 and 20 gives
              // "LCSVIV001+10+20+++++++", padded to nine slots.
              out += ( out.length() == 0 ? "" : "\n") +
                  projVarNameLinePrefix(varIndex+1) + "+" +
                  plusDelimitValues(projValues, 9);
            }
          }
        }
      } while (row != null);
    }
    return out;
  }

  
  private String projVarNameLinePrefix(int varIndex) {
    // The index is zero-padded to three digits, so 7 becomes "007"; values above 999 simply grow
    // wider.
    return "LCSVIV" + String.format("%03d", varIndex);
  }

	/**
	 * If sheet appears to be a Scenario Variables Definitions sheet, get var names and desc. in order
	 */
	private void extractVarNamesAndDescriptions_fromScenVarsDefsSheet(XSSFSheet sheet) {
	  XSSFRow row = null;
	  int iRow = 0;
	  do {
	    row = sheet.getRow(iRow++);
	    if (row != null) {
        XSSFCell varNumCell = row.getCell(0, Row.RETURN_BLANK_AS_NULL);
	      // Only rows whose column A holds a positive number and whose column B holds a non-empty
	      // text name are taken. The description in column C is optional and defaults to "".
	      if (varNumCell != null && varNumCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
	        double d = varNumCell.getNumericCellValue();
	        if (d > 0) {
	          XSSFCell varNameCell = row.getCell(1, Row.RETURN_BLANK_AS_NULL);
	          if (varNameCell != null && varNameCell.getCellType() == Cell.CELL_TYPE_STRING) {
	            String varName = varNameCell.getStringCellValue();
	            if (varName != null) {
	              varName = varName.trim();
	              if (varName.length() > 0) {
	                XSSFCell varDefCell = row.getCell(2, Row.RETURN_BLANK_AS_NULL);
	                String varDef = "";
	                if (varDefCell != null && varDefCell.getCellType() == Cell.CELL_TYPE_STRING) {
	                  varDef = varDefCell.getStringCellValue();
	                  if (varDef == null) {
	                    varDef = "";
	                  } 
	                }
	                varDef = varDef.trim();
	                varNamesToDescriptions.put(varName,  varDef);
	              }
	            }
	          }
	        }
	      } 
	    }
	  } while (row != null);
	}

	/**
	 * Plus-delimit values, padding with trailing "+" for values < maxValues.
	 */
	private String plusDelimitValues(List<String> varNames, Integer maxValues) {
	  StringBuilder sb = new StringBuilder();
	  for (int i = 0; i < varNames.size(); i++) {
	    if (i != 0) {
	      sb.append('+');
	    }
	    String varName = varNames.get(i);
	    sb.append(varName);
	  }
	  // Values [a, b, c] with 5 slots give "a+b+c++". Lists longer than maxValues are not cut
	  // down.
	  if (maxValues != null && maxValues > varNames.size()) {
	    for (int i = 0; i < maxValues - varNames.size(); i++) {
	      sb.append('+');
	    }
	  }
	  return sb.toString();
	}
	
	/**
	 * Unlike the package data classes, these lookups return empty results rather than null.
	 */
	@Override
	public String[] listUniqueTuple3s(String scenarioId) {
		return new String[0];
	}

	@Override
	public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
	  List<String>rowRange = new ArrayList<String>();

	  return rowRange;
	}

	@Override
	public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
	  List<String> colRange = new ArrayList<String>();

	  return colRange;
	}
}

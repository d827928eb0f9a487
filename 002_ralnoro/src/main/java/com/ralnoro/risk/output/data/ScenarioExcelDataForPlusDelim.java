/*
 * Turns a scenario workbook into plus-delimited text, chosen by a two-part tuple of sheet name and
 * data kind. A VAR_NAMES request reads a definitions sheet into a shared, ordered map of names to
 * descriptions. VAR_DEFS, VAR_ACTUAL_VALUES and MULTI_LINE_VARS_PROJECTED_VALUES read only that
 * map, so until a VAR_NAMES request has filled it they return padding alone or nothing. Actual
 * values are found in name/value rows across pipe-separated sheets, and projected values in rows
 * of one sheet, each prefixed by the variable's map position.
 */
package com.ralnoro.risk.output.data;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ScenarioExcelDataForPlusDelim extends BaseData {
  private XSSFWorkbook _workbook;
  /**
   * Groups thousands with commas and keeps no fraction digits, so 1234567.6 becomes 1,234,568.
   */
  private Format doubleFormatter = new DecimalFormat("###,###");

  /**
   * Insertion order fixes each variable's slot in every output list; entries are only ever added,
   * so names from earlier sheets stay, and a repeated name keeps its first slot while its
   * description is replaced.
   */
  private Map<String, String> varNamesToDescriptions = new LinkedHashMap<String, String>();

  // number of slots in the plus-delimited variable lists
  private static final int MAX_VAR_NAMES = 120;

  /**
   * Leaves the workbook null, so requests that look up a sheet need the other constructor.
   */
  public ScenarioExcelDataForPlusDelim() {
  }

  public ScenarioExcelDataForPlusDelim(XSSFWorkbook workbook) {
    _workbook = workbook;
  }

  // note: tuple is (sheetNamesPipeDelimited|VAR_NAMES) or (sheetNamesPipeDelimited|VAR_DEFS) or (sheetNamesPipeDelimited|VAR_ACTUAL_VALUES)
  // or (sheetName|MULTI_LINE_VARS_PROJECTED_VALUES)
  @Override
  public TupleValue<?> get(Tuple tuple) {
    // A tuple without exactly two parts yields an empty string; otherwise part 0 names the sheet
    // or sheets and part 1 the kind of data.
    String sheetName = tuple.getTuple(0);
    if (tuple.getNumTuples() != 2) {
      return new TupleValue<String>("", tuple);// empty string as output
    }
    String dataName = tuple.getTuple(1);
    String dataValue = getPlusDelimitedDataValue(sheetName, dataName);
    return new TupleValue<String>(dataValue, tuple);
  }

  // TODO: parm could be enum instead of string
  private String getPlusDelimitedDataValue(String sheetName, String dataName) {
    // Kinds match ignoring case; an unknown kind, or VAR_NAMES for an absent sheet, gives an empty
    // string and leaves the map unchanged.
    String out = "";
    if ("VAR_NAMES".equalsIgnoreCase(dataName)) {
      XSSFSheet sheet = _workbook.getSheet(sheetName);
      if (sheet != null) {
        out = getVarNames(sheet);
      }
    } else if ("VAR_DEFS".equalsIgnoreCase(dataName)) {
      out = getVarDefinitions();
    } else if ("VAR_ACTUAL_VALUES".equalsIgnoreCase(dataName)) {
      out = getVarActualValues(sheetName); // sheets can be pipe delim'ed in sheetName
    } else if ("MULTI_LINE_VARS_PROJECTED_VALUES".equalsIgnoreCase(dataName)) {
      out = getVarProjectedValues(sheetName);// simple sheetname is needed for this one
    }
    return out;
  }

  private String getVarNames(XSSFSheet sheet) {
    // note: improvement: could cache after first get - there are multiple calls per scenario, but we can't rely on call order so we call
    // getVarNames each time we get 'actuals' or 'projected'
    extractVarNamesAndDescriptions_fromScenVarsDefsSheet(sheet);
    return plusDelimitValues(new ArrayList<String>(varNamesToDescriptions.keySet()), MAX_VAR_NAMES);
  }

  private String getVarDefinitions() {
    // Same order as getVarNames, so slot n of both lists describes one variable.
    return plusDelimitValues(new ArrayList<String>(varNamesToDescriptions.values()), MAX_VAR_NAMES);
  }

  // sheetNames is pipe delimited string array of actuals sheets to search
  private String getVarActualValues(String sheetNames) {
    // A variable with no numeric match gives an empty slot so later values keep their positions,
    // e.g. names A,B,C with only B at 5000 gives "+5,000+" before padding.
    String[] names = sheetNames.split("\\|");
    List<String> vars = new ArrayList<String>(varNamesToDescriptions.keySet());
    List<String> values = new ArrayList<String>();
    for (String varName : vars) {
      Double value = findActualValue(varName, names);
      values.add(value == null ? "" : doubleFormatter.format(value));
    }
    return plusDelimitValues(values, MAX_VAR_NAMES);
  }

  // search variable names in name/value pairs in sheets for a match, returning a defined value after the first match, returning null
  // if no value found in sheets provided
  private Double findActualValue(String varName, String[] sheetNames) {
    // Sheets are tried in the given order and rows from the top; a trimmed column-0 name matching
    // ignoring case returns the numeric column 1, while a match with no number there lets the
    // search go on. Absent sheets are skipped.
    for (String sheetName : sheetNames) {
      XSSFSheet sheet = _workbook.getSheet(sheetName);
      if (sheet != null) {
        XSSFRow row = null;
        int iRow = 0;
        // The scan stops at the first missing row, so rows after a gap are never read.
        do {
          row = sheet.getRow(iRow++);
          if (row != null) {
            XSSFCell varNameCell = row.getCell(0, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
            if (varNameCell != null && varNameCell.getCellTypeEnum() == CellType.STRING) {
              String cellText = varNameCell.getStringCellValue();
              cellText = (cellText == null) ? "" : cellText.trim();
              if (varName.equalsIgnoreCase(cellText)) {
                XSSFCell actualValueCell = row.getCell(1, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                if (actualValueCell != null && actualValueCell.getCellTypeEnum() == CellType.NUMERIC) {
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

  private String getVarProjectedValues(String sheetName) {
    List<String> orderedVars = new ArrayList<String>(varNamesToDescriptions.keySet());
    String out = "";
    XSSFSheet sheet = _workbook.getSheet(sheetName);
    if (sheet != null) {
      XSSFRow row = null;
      int iRow = 0;
      do {
        row = sheet.getRow(iRow++);
        if (row != null) {
          XSSFCell varNameCell = row.getCell(0, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
          if (varNameCell != null && varNameCell.getCellTypeEnum() == CellType.STRING) {
            String cellText = varNameCell.getStringCellValue();
            cellText = (cellText == null) ? "" : cellText.trim();
            // Unlike findActualValue, the trimmed name must match a map key exactly, including
            // case.
            if (varNamesToDescriptions.containsKey(cellText)) {
              // Zero-based map position; the prefix adds one, so the first defined variable gets
              // LCSVIV001.
              int varIndex = orderedVars.indexOf(cellText);

              // read projected values across a row
              List<String> projValues = new ArrayList<String>();
              XSSFCell projValueNumCell = null;
              // Projections start at column 2 and run to the first blank or missing cell;
              // non-numeric cells are skipped without ending the row.
              int col = 2;
              do {
                projValueNumCell = row.getCell(col++, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                if (projValueNumCell != null && projValueNumCell.getCellTypeEnum() == CellType.NUMERIC) {
                  Double d = projValueNumCell.getNumericCellValue();
                  String textValue = d == null ? "" : doubleFormatter.format(d);
                  projValues.add(textValue);
                }
              } while (projValueNumCell != null);

              // Each matched row becomes one newline-separated line padded to 9 slots, e.g. the
              // first variable with projections 100 and 2500 gives LCSVIV001+100+2,500 then seven
              // pluses.
              out += (out.length() == 0 ? "" : "\n") + projVarNameLinePrefix(varIndex + 1) + "+" + plusDelimitValues(projValues, 9);
            }
          }
        }
      } while (row != null);
    }
    return out;
  }

  private String projVarNameLinePrefix(int varIndex) {
    return "LCSVIV" + String.format("%03d", varIndex);
  }

  /**
   * Reads rows from the top to the first missing row: a positive number in column 0 marks a
   * definition, column 1 gives the trimmed, non-empty name, and column 2 an optional trimmed text
   * description, else empty.
   */
  private void extractVarNamesAndDescriptions_fromScenVarsDefsSheet(XSSFSheet sheet) {
    XSSFRow row = null;
    int iRow = 0;
    do {
      row = sheet.getRow(iRow++);
      if (row != null) {
        XSSFCell varNumCell = row.getCell(0, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
        if (varNumCell != null && varNumCell.getCellTypeEnum() == CellType.NUMERIC) {
          double d = varNumCell.getNumericCellValue();
          if (d > 0) {
            XSSFCell varNameCell = row.getCell(1, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
            if (varNameCell != null && varNameCell.getCellTypeEnum() == CellType.STRING) {
              String varName = varNameCell.getStringCellValue();
              if (varName != null) {
                varName = varName.trim();
                if (varName.length() > 0) {
                  XSSFCell varDefCell = row.getCell(2, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                  String varDef = "";
                  if (varDefCell != null && varDefCell.getCellTypeEnum() == CellType.STRING) {
                    varDef = varDefCell.getStringCellValue();
                    if (varDef == null) {
                      varDef = ""; 
                    }
                  }
                  varDef = varDef.trim();
                  varNamesToDescriptions.put(varName, varDef);
                }
              }
            }
          }
        }
      }
    } while (row != null);

  }

  /**
   * Joins with '+' and adds one '+' per unused slot, e.g. [a,b] with 4 gives "a+b++"; an empty
   * list gives maxPluses pluses, and a longer list gets no padding.
   */
  private String plusDelimitValues(List<String> values, Integer maxPluses/* no trailing pluses if null */) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.size(); i++) {
      if (i != 0) {
        sb.append('+');
      }
      String varName = values.get(i);
      sb.append(varName);
    }
    // add trailing pluses if necessary
    if (maxPluses != null && maxPluses > values.size()) {
      for (int i = 0; i < maxPluses - values.size(); i++) {
        sb.append('+');
      }
    }
    return sb.toString();
  }

  @Override
  public String[] listUniqueTuple3s(String scenarioId) {
    return new String[] {};
  }

  @Override
  public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
    // Both range lookups return a new empty list whatever sheet and bounds are passed.
    List<String> rowRange = new ArrayList<String>();
    return rowRange;
  }

  @Override
  public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
    List<String> colRange = new ArrayList<String>();
    return colRange;
  }

}

/*
 * Describes one generic validation rule read from a spreadsheet row. The constructor takes the row
 * and a map from label to column index, and reads the id, xbrl flag, type, severity, row, column
 * and sheet selectors and formula from it. It also collects table names from every column between
 * the tables and rows columns. From these it builds a Rule that pairs an Expression of the formula
 * with a Scope of the tables and selectors. A row with an empty id yields an object with only the
 * id and an empty table set filled in. isNonBlocking classifies the rule by severity text.
 */
package com.ralnoro.risk.common.regrpt.genericval;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class GenericValidation 
{
	
	private String id;
	/**
	 * Raw text of the xbrl column; only "Y", in any case, sets notImplementedInXbrl.
	 */
	private String xbrl;
	private boolean notImplementedInXbrl;
	private String type;
	private String severity;
	private String rowString;
	private String colString;
	private String sheetString;
	private String formula;
	/**
	 * Table names with spaces turned into underscores, the same names passed to the scope's report
	 * list.
	 */
	private Set<String> tables;
	
	private Rule rule;
	public static final String ID = "id";
	public static final String XBRL = "xbrl";
	public static final String TYPE = "type";
	public static final String SEV = "severity";
	public static final String TABLES = "tables";
	public static final String ROWS = "rows";
	public static final String COLUMNS = "columns";
	public static final String SHEETS = "sheets";
	public static final String FORMULA = "formula";
	/**
	 * Header substrings that ValidationExcelReader matches against the first two sheet rows to
	 * find each column.
	 */
	public static final String Labels[]={ID, XBRL, TYPE, SEV, TABLES, ROWS, COLUMNS, SHEETS,FORMULA };

	private String readStringCellValue(Cell cell){
		String cellValue = null ;
		// Numeric cells come back as the double's text, so 12 becomes "12.0"; blank cells give "".
		if(cell.getCellTypeEnum() == CellType.NUMERIC){
				cellValue = String.valueOf(cell.getNumericCellValue());
		} else {	
			cellValue = cell.getStringCellValue();
		}
		return cellValue;
	}
	
	public GenericValidation(Row row,Map<String,Integer> locatorMap)
	{	
		tables= new HashSet<String>();
		// Every label in Labels must be in locatorMap, since each get result is unboxed to an int
		// column index.
		id = readStringCellValue( row.getCell(locatorMap.get(ID),Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) ;
		// An empty id marks a filler row: nothing else is read, rule stays null, and the reader
		// drops such rows.
		if(!id.isEmpty())
		{
		  Scope scope= new Scope();
      xbrl = readStringCellValue(row.getCell(locatorMap.get(XBRL),Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
      type = readStringCellValue(row.getCell(locatorMap.get(TYPE),Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
      severity = readStringCellValue(row.getCell(locatorMap.get(SEV),Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
      rowString = readStringCellValue(row.getCell(locatorMap.get(ROWS),Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
      colString = readStringCellValue(row.getCell(locatorMap.get(COLUMNS),Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
      sheetString = readStringCellValue(row.getCell(locatorMap.get(SHEETS),Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
      formula =readStringCellValue(row.getCell(locatorMap.get(FORMULA),Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
      	// table columns lie between the "tables" and "rows" columns
      	for(int count=locatorMap.get(TABLES);count<locatorMap.get(ROWS);count++)
      	{
      	 String masterTable = readStringCellValue(row.getCell(count,Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
      	 if(!masterTable.equals("")){
      	   // For example "C 01.00" becomes "C_01.00"; blank cells are ignored.
      	   masterTable=masterTable.replace(" ", "_");
      	   tables.add(masterTable);
      	   scope.addReport(masterTable);
      	 }
      	} 
      	
      // Any value other than "Y" leaves notImplementedInXbrl at its default of false.
      if(xbrl.equalsIgnoreCase("Y")){
        notImplementedInXbrl=true; 
      }
      
      scope.setColString(colString);
      scope.setRowString(rowString);
      scope.setSheetString(sheetString);
      
      Expression expression = new Expression();
      expression.set(formula);
      
     
      // The rule is the only link from this row to evaluation; the processor reads its scope and
      // expression.
      rule = new Rule(expression,scope);
		}
	
	}
	
	
	/**
	 * Leaves every field null, including tables and rule, until setters are called.
	 */
	public GenericValidation() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isNotImplementedInXbrl() {
		return notImplementedInXbrl;
	}

	

	public void setNotImplementedInXbrl(boolean notImplementedInXbrl) {
		this.notImplementedInXbrl = notImplementedInXbrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getRowString() {
		return rowString;
	}

	public void setRowString(String rowString) {
		this.rowString = rowString;
	}

	public String getColString() {
		return colString;
	}

	public void setColString(String colString) {
		this.colString = colString;
	}

	public String getSheetString() {
		return sheetString;
	}

	public void setSheetString(String sheetString) {
		this.sheetString = sheetString;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public Rule getRule() {
		return rule;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ValidationInfo [id=");
		builder.append(id);
		builder.append(", xbrl=");
		builder.append(xbrl);
		builder.append(", notImplementedInXbrl=");
		builder.append(notImplementedInXbrl);
		builder.append(", type=");
		builder.append(type);
		builder.append(", severity=");
		builder.append(severity);
		builder.append(", rowString=");
		builder.append(rowString);
		builder.append(", colString=");
		builder.append(colString);
		builder.append(", sheetString=");
		builder.append(sheetString);
		builder.append(", formula=");
		builder.append(formula);
		builder.append(", tables=");
		builder.append(tables);
		builder.append(", rule=");
		builder.append(rule);
		builder.append("]");
		return builder.toString();
	}

	public void setRule(Rule passedRule) 
	{
		rule=passedRule;
	}


	public boolean isNonBlocking() {
		// both "non-blocking" and "warning" severities count as non-blocking
		if(severity==null)
		{
			return false;
		}
		// Case-insensitive substring test, so "Warning" and "NON-BLOCKING error" count, while
		// "Blocking" or a null severity do not.
		if(severity.toLowerCase().contains("non-blocking")
			|| severity.toLowerCase().contains("warning"))
		{
			return true;
		}
		return false;
	}


	public Set<String> getTables() {
		return tables;
	}


	public void setTables(Set<String> tables) {
		this.tables = tables;
	}
	
	
	
}

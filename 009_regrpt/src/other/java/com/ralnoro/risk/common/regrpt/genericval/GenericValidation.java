/*
 * Builds one validation definition from a spreadsheet row read with Apache POI, taking each field
 * from the column index that the locator map gives for one of the Labels keys. When the id cell is
 * not blank, it also gathers table names from the columns between "tables" and "rows", passes them
 * with the row, column and sheet strings to a Scope, wraps the formula in an Expression, and joins
 * both into a Rule. A row with a blank id sets only id and tables, so rule stays null. The
 * no-argument constructor and the setters allow filling an instance by hand.
 */
package com.ralnoro.risk.common.regrpt.genericval;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class GenericValidation {


	private String id;
	private String xbrl;
	/**
	 * Set to true by the row constructor only when the xbrl cell reads Y in any letter case;
	 * otherwise it stays false.
	 */
	private boolean notImplementedInXbrl;
	private String type;
	private String severity;
	private String rowString;
	private String colString;
	private String sheetString;
	private String formula;
	private Set<String> tables;


	private Rule rule;

	// variables containing the strings that describe the columns corresponding
	// to the various
	// elements of the validation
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
	 * Lists every key the row constructor looks up in locatorMap; a missing key gives a null
	 * Integer, and unboxing it throws NullPointerException.
	 */
	public static String[] Labels = { ID, XBRL, TYPE, SEV, TABLES, ROWS, COLUMNS, SHEETS, FORMULA };

	/**
	 * Numeric cells come back as Double text, so a cell holding 5 reads as "5.0"; any other cell
	 * type goes through getStringCellValue.
	 */
	private String readStringCellValue(Cell cell) {
		String cellValue = null;
		if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			cellValue = String.valueOf(cell.getNumericCellValue());
		} else {
			cellValue = cell.getStringCellValue();
		}
		return cellValue;
	}

	public GenericValidation(Row r, Map<String, Integer> locatorMap) {
		
		tables = new HashSet<String>();
		// CREATE_NULL_AS_BLANK turns an absent cell into a blank one, so the equals checks below
		// get "" rather than a null reference.
		this.id = readStringCellValue(
				r.getCell(locatorMap.get(ID), Row.CREATE_NULL_AS_BLANK));

		if (!this.id.equals("")) {
			Scope scope = new Scope();
			xbrl = readStringCellValue(r.getCell(locatorMap.get(XBRL).intValue(),
					Row.CREATE_NULL_AS_BLANK));
			type = readStringCellValue(r.getCell(locatorMap.get(TYPE).intValue(),
					Row.CREATE_NULL_AS_BLANK));
			severity = readStringCellValue(r.getCell(locatorMap.get(SEV).intValue(),
					Row.CREATE_NULL_AS_BLANK));
			
			rowString = readStringCellValue(r.getCell(locatorMap.get(ROWS).intValue(),
					Row.CREATE_NULL_AS_BLANK));
			colString = readStringCellValue(r.getCell(locatorMap.get(COLUMNS).intValue(),
					Row.CREATE_NULL_AS_BLANK));
			sheetString = readStringCellValue(r.getCell(locatorMap.get(SHEETS).intValue(),
					Row.CREATE_NULL_AS_BLANK));
			
			formula = readStringCellValue(r.getCell(locatorMap.get(FORMULA).intValue(),
					Row.CREATE_NULL_AS_BLANK));
			
			
			// the table columns lie between the "tables" column and the "rows" column
			for (int count = locatorMap.get(TABLES); count < locatorMap.get(ROWS).intValue(); count++) {
				String masterTable = readStringCellValue(r.getCell(count, 
								Row.CREATE_NULL_AS_BLANK));
				
				if(!masterTable.equals(""))
				{
					// Spaces become underscores, so "C 01.00" is stored as "C_01.00"; the set
					// drops repeated names, but scope.addReport is called once for each non-blank
					// cell.
					masterTable = masterTable.replace(" ", "_");
					tables.add(masterTable);
					scope.addReport(masterTable);
				}
			}
			
			
			if(this.xbrl.equalsIgnoreCase("Y"))
			{
				this.notImplementedInXbrl = true;
			}
			
			scope.setColString(colString);
			scope.setRowString(rowString);
			scope.setSheetString(sheetString);
			
			Expression expression = new Expression();
			expression.set(formula);
			
			// This is the only place the constructor creates a Rule, so instances built without a
			// non-blank id have a null rule unless setRule is called.
			this.rule = new Rule(expression, scope);
		}

	}
	
	public GenericValidation()
	{
		
	}
	
	
	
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

	public void setRule(Rule passedRule) {
		this.rule = passedRule;
		
	}
	
	/**
	 * Matches by case-insensitive substring, so "Non-Blocking warning" gives true; a null severity
	 * gives false.
	 */
	public boolean isNonBlocking()
	{
		if(this.severity == null)
		{
			return false;
		}
		if(this.severity.toLowerCase().contains("non-blocking"))
		{
			return true;
		}
		return false;
	}

}

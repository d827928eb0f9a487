/*
 * Builds one validation rule from a spreadsheet row read with Apache POI, where locatorMap gives
 * the column index for each label. The row constructor reads the id first and stops if it is
 * empty. Otherwise it reads the remaining text columns and collects table ids from the columns
 * between TABLES and ROWS into both tables and a Scope. It then parses the formula with
 * Expression.set and joins expression and scope into the Rule returned by getRule. The no-arg
 * constructor and setters fill the same fields without a row.
 */
package com.ralnoro.risk.common.regrpt.genericval;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

/**
 * 
 * Holds generic validation and related info
 * 
 */
public class GenericValidation {
	private String id;
	private String xbrl;
	private boolean notImplementedInXbrl; // column xbrl has a value 'Y'
	private String type;
	private String severity;
	private String rowString;
	private String colString;
	private String sheetString;
	private String formula;
	// report tables referenced by the formula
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
	 * Once the id is non-empty the row constructor looks up every label here in locatorMap; a
	 * missing key unboxes null and throws NullPointerException.
	 */
	public static String[] Labels = { ID, XBRL, TYPE, SEV, TABLES, ROWS, COLUMNS, SHEETS, FORMULA };

	/**
	 * Numeric cells come back as Double text, so 12 becomes "12.0"; blank cells, which
	 * CREATE_NULL_AS_BLANK supplies for missing ones, give an empty string.
	 */
	private String readStringCellValue(Cell cell) {
		String cellValue = null;

		if (cell.getCellTypeEnum() == CellType.NUMERIC) {
			cellValue = String.valueOf(cell.getNumericCellValue());
		} else {
			cellValue = cell.getStringCellValue();
		}

		return cellValue;
	}

	public GenericValidation(Row row, Map<String, Integer> locatorMap) {
		this.tables = new HashSet<String>();
		id = readStringCellValue(row.getCell(locatorMap.get(ID), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
		// An empty id returns early, leaving tables empty and every other field null, so getRule
		// returns null for such rows.
		if (id.isEmpty()) {
			return;
		}

		Scope scope = new Scope();

		xbrl = readStringCellValue(row.getCell(locatorMap.get(XBRL), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
		type = readStringCellValue(row.getCell(locatorMap.get(TYPE), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
		severity = readStringCellValue(row.getCell(locatorMap.get(SEV), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
		rowString = readStringCellValue(row.getCell(locatorMap.get(ROWS), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
		colString = readStringCellValue(row.getCell(locatorMap.get(COLUMNS),
				Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
		sheetString = readStringCellValue(row.getCell(locatorMap.get(SHEETS),
				Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
		formula = readStringCellValue(row.getCell(locatorMap.get(FORMULA),
				Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
		// read tables from the cells that fall between TABLES to ROW
		for (int count = locatorMap.get(TABLES); count < locatorMap.get(ROWS); count++) {
			String masterTable = readStringCellValue(row.getCell(count, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
			if (!masterTable.equals("")) {
				// remove spaces from master table id
				masterTable = masterTable.replace(" ", "_");
				tables.add(masterTable);
				scope.addReport(masterTable);
			}
		}

		// The check ignores case, so "y" also sets the flag; any other text leaves it false.
		if (xbrl.equalsIgnoreCase("Y")) {
			notImplementedInXbrl = true;
		}

		scope.setColString(colString);
		scope.setRowString(rowString);
		scope.setSheetString(sheetString);
		// The formula is parsed here in the constructor, so the Rule holds the already substituted
		// expression and its operand map.
		Expression expression = new Expression();
		expression.set(formula);
		this.rule = new Rule(expression, scope);

	}

	/**
	 * Leaves every field null, including tables and rule, until the setters and setRule fill them.
	 */
	public GenericValidation() {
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
		return this.rule;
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
	 * Matches case-insensitively by substring: "Non-Blocking" or "WARNING" give true, "Blocking"
	 * gives false because it lacks the "non-" part, and null gives false.
	 */
	public boolean isNonBlocking() {
		if (severity == null) {
			return false;
		} else {
			if (severity.toLowerCase().contains("non-blocking") || severity.toLowerCase().contains("warning")) {
				return true;
			}
		}
		return false;
	}

}

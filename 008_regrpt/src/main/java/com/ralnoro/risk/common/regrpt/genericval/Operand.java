/*
 * Turns one operand text from a rule into lists of row, column, sheet and report tokens, or into a
 * bracketed literal, and later resolves it into cell values for a single context. The constructor
 * parses the text once, and getValues reuses those lists for every context. For report data,
 * getValues walks rows, then columns, then sheets, and adds one CellValue for each combination.
 * Each token list is first expanded against the keys the report actually holds.
 */
package com.ralnoro.risk.common.regrpt.genericval;

import com.ralnoro.risk.common.regrpt.rptrend.content.MultiReportsData;
import com.ralnoro.risk.common.regrpt.rptrend.content.ReportData;
import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;
import com.ralnoro.risk.common.regrpt.xbrlval.DomainValuesMap;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

/**
 * Extracts the operand values referenced by a rule.
 * 
 *
 */
public class Operand {

	private String operandExpr;
	private List<String> rowList;
	private List<String> colList;
	private List<String> reportList;
	private List<String> sheetList;
	/**
	 * Set only when the whole expression is wrapped in square brackets; when non-null, getValues
	 * returns the literal instead of reading report data.
	 */
	private String paramValue;

	public Operand(String passedExpr) {
		this.operandExpr = passedExpr;
		this.rowList = new ArrayList<String>();
		this.colList = new ArrayList<String>();
		this.reportList = new ArrayList<String>();
		this.sheetList = new ArrayList<String>();
		popOperandLists();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Operand [operandExpr=");
		builder.append(operandExpr);					
		builder.append(", rowList=");
		builder.append(rowList);						
		builder.append(", colList=");
		builder.append(colList);					
		builder.append(", reportList=");
		builder.append(reportList);
		builder.append(", sheetList=");
		builder.append(sheetList);
		builder.append("]");
		return builder.toString();
	}



	/**
	 * A bracketed literal still falls through to the token split below, so its text also ends up
	 * in one of the lists, but getValues returns before reading them. Example: "(r010-030, c020)"
	 * gives rowList ["010-030"] and colList ["020"].
	 */
	private void popOperandLists() {
		// if it is an explicitly defined value in the rule
		if	(this.operandExpr.startsWith("[") && this.operandExpr.endsWith("]")) {
			this.paramValue = operandExpr.replace("[", "").replace("]", "");
		} 
		String modValue = this.operandExpr.replace("(", "").replace(")", "");
		modValue = modValue.replace("{", "").replace("}", "");
		String[] tokList = modValue.split(",");
		for (String tok : tokList) {
			tok = tok.trim();		
			// Tokens are tested by first letter in the order row, column, sheet, and anything else
			// is taken as a report name.
			if (isRow(tok)) {
				this.rowList.add(trimRow(tok));
			} else if (isCol(tok)) {
				this.colList.add(trimCol(tok));
			} else if (isSheet(tok)) {
				this.sheetList.add(this.trimSheet(tok));
			} else {
				this.reportList.add(tok);
			}
		}
	}
	/**
	 * Removes every 'r' in the token, not only the leading one.
	 */
	private String trimRow(String tok) {
		return tok.replace("r", "");
	}
	private String trimCol(String tok) {
		return tok.replace("c", "");
	}
	private String trimSheet(String tok) {
		return tok.replace("s", "");
	}
	private boolean isRow(String tok) {
		return tok.startsWith("r");
	}
	private boolean isCol(String tok) {
		return tok.startsWith("c");
	}
	private boolean isSheet(String tok) {
		return tok.startsWith("s");
	}
	/**
	 * A literal of the form "domain:member" is split on the colon and looked up as a member label;
	 * it needs at least one colon or the index access fails.
	 */
	public List<CellValue> getValues(Context ctx, MultiReportsData data, DomainValuesMap dom) throws ValidationException {
		List<CellValue> values = new ArrayList<CellValue>();
		if (this.paramValue != null) {
			String[] domArr = this.paramValue.split(":");
			String value = dom.getLabelForMember(domArr[0], domArr[1]);						
			values.add(new CellValue(null,null, value));
			return values;
		}
		String locReport = null;
		// Only the first report token is used; with none, the context's report is read.
		if (this.reportList.size() > 0) {			
			locReport = this.reportList.get(0);
		}
		if (locReport == null) {
			locReport = ctx.getReport(); // default to the report for the context
		}
		// Spaces become underscores before the report lookup.
		locReport = locReport.replace(" ", "_");
		ReportData oneReportData = Scope.getDataForReport(locReport, data);	
		getDataWithRows(values, oneReportData, ctx, locReport);
		return values;
	}

	/**
	 * An empty token list yields a single "" meaning "no explicit item", which the caller later
	 * replaces with the context value or "000". "NNN" expands to every key, and "a-b" keeps the
	 * keys in that inclusive numeric range. Example: "010-030" with keys ["010","020","040"] gives
	 * ["010","020"].
	 */
	List<String> getItems(List<String> items, List<String> dataKeys) {
		List<String> itemList = new ArrayList<String>();
		if (items.size() == 0) {
			itemList.add("");
			return itemList;
		}
		for (String item : items) {
			if (item.contains("NNN")) {
				List<String> tokList = allDataToTokens(dataKeys);
				itemList.addAll(tokList);
			} else if (item.contains("-")) {
				List<String> tokList = buildTokensWithData(item, dataKeys);
				itemList.addAll(tokList);
			} else {
				itemList.add(item);
			}
		}
		return itemList;
	}

	private List<String> allDataToTokens(List<String> rows) {
		List<String> dataList = new ArrayList<String>();
		for (String data : rows) {
			dataList.add(data);
		}
		return dataList;
	}

	/**
	 * Keys that do not parse as integers count as 0, so they pass only ranges that begin at 0 or
	 * below.
	 */
	private List<String> buildTokensWithData(String tok, List<String> rows) {
		List<String> dataList = new ArrayList<String>();
		String[] tokList = tok.split("-");
		int begin = Integer.parseInt(tokList[0]);
		int end = Integer.parseInt(tokList[1]);
		for (String data : rows) {
			int dataInt = 0;
			try {
				dataInt = Integer.parseInt(data);
			} catch (NumberFormatException ex) {
				dataInt = 0;
			}			
			if (begin <= dataInt && end >= dataInt) {
				dataList.add(data);
			} 
		}
		return dataList;
	}

	private void getDataWithRows (List<CellValue> values, ReportData reportData, Context ctx, String locReport) {
		List<String> rows = getItems(this.rowList, getKeyList(reportData.getRows()));
		for (String row : rows) {
			getDataWithRowCols(values, reportData, row, ctx, locReport);
		}
	}
	// get one value for the provided row/col  combination otherwise add "0" as the value.
	private void getDataWithRowCols(List<CellValue> values, ReportData reportData, String row, Context ctx, String locReport) {
		List<String> cols = getItems(this.colList, getKeyList(reportData.getColumns()));
		for (String col : cols) {
			getDataWithRowColSheets(values, reportData, row, col, ctx, locReport);
		}
	}

	// get one value for the provided row/col/sheet combination otherwise add "0" as the value.
	private void getDataWithRowColSheets(List<CellValue> values, ReportData reportData, String row, String col, Context ctx, String locReport) {
		List<String> sheets = getItems(this.sheetList, getKeyList(reportData.getSheets()));
		for (String sheetItem : sheets) {

			// Non-empty row, column or sheet values on the context take precedence over the
			// iterated ones.
			String locCol = ctx.getCol();
			if (locCol.equals("")) {
				locCol = col;
			}
			String locRow = ctx.getRow();
			if (locRow.equals("")) {
				locRow = row;
			}
			String locSheet = ctx.getSheet();
			if (locSheet.equals("")) {
				locSheet = sheetItem;
			}
			// "000" matches the key getKeyList supplies when a report has no sheet list.
			if (locSheet.equals("")) {
				locSheet = "000";
			}

			// Missing cells, "." and "" are all stored as "0", so expressions always receive a
			// number-like string.
			String value = reportData.getValue(locCol, locRow, locSheet);
			if (value == null) {
				value = "0";
			}
			if (value.equals(".")) {
				value = "0";
			}
			if (value.equals("")) {
				value = "0";
			}
			CellLocator loc = new CellLocator(locCol, locRow, locSheet);
			// The report id is lowercased here, and getReportErrors groups failures by this id.
			values.add(new CellValue(locReport.toLowerCase(), loc, value));
		}
	}

	/**
	 * A null list yields the single key "000" rather than an empty list, so the row, column and
	 * sheet loops still run once.
	 */
	private List<String> getKeyList(List<Entry<String, String>> keyValList) {
		List<String> keyList = new ArrayList<String>();
		if (keyValList == null) {
			keyList.add("000");
			return keyList;
		}
		for (Entry<String, String> key : keyValList) {
			keyList.add(key.getKey());
		}
		return keyList;
	}
}

package com.ralnoro.risk.common.regrpt.genericval;

import com.ralnoro.risk.common.regrpt.rptrend.content.MultiReportsData;
import com.ralnoro.risk.common.regrpt.rptrend.content.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Scope of a regulatory validation rule 
 * Scope lists the set of reports, columns, rows and sheets over which
 * the rule must be validated
 */
public class Scope {

	private List<String> reports;
	private String colString;
	private String rowString;
	private String sheetString;


	private List<Context> ctxList;

	public void addReport(String report)
	{
		if(reports == null)
		{
			reports = new ArrayList<String>();
		}
		reports.add(report);
	}

	/* 
	 * skipRule - Checks if the guide must be converted into rule for the given report
	 * Reads the set of reports that this guide must be applied over
	 * If no reports are set, or none of them matches the reportId, the rule is skipped
	 */

	public boolean skipRule(String reportId)
	{
		boolean skip = true;
		if(reports == null)
		{
			return skip;
		}

		for(String report:reports)
		{
			if(report.toLowerCase().contains(reportId.toLowerCase()))
			{
				skip = false;
				break;
			}
		}

		return skip;
	}
	
	
	/* 
	 * skipRule - Checks if the guide must be converted into rule for the given report data
	 * Reads the set of reports that this guide must be applied over
	 * If no reports are set, or any of them has no matching data, the rule is skipped
	 */

	public boolean skipRule(MultiReportsData data)
	{
		boolean skip = true;
		if(reports == null)
		{
			return skip;
		}

		for(String report:reports)
		{
			skip = true;	
			for(Map.Entry<String, ReportData> dataItem : data.getDataList())
			{
				if(report.toLowerCase().contains(dataItem.getKey().toLowerCase()))
				{
					skip = false;
					break;
				}				
			}
			
			if(skip)
			{
				return skip;
			}
		}

		return skip;
	}	

	/**
	 * The setters trim, so null input throws NullPointerException; a never-set string keeps
	 * splitScope's null branch.
	 */
	public void setColString(String col)
	{
		this.colString = col.trim();
	}

	public void setRowString(String row)
	{
		this.rowString = row.trim();
	}

	public void setSheetString(String sheet)
	{
		this.sheetString = sheet.trim();
	}


	/**
	 * Breaks the colString into the list of columns it covers
	 */
	List<String> getCols(List<String> rows)
	{
		return splitScope(colString, rows);

	}

	/**
	 * Breaks the rowString into the list of rows it covers
	 */
	List<String> getRows(List<String> rows)
	{
		return splitScope(rowString, rows);
	}

	List<String> getSheets(List<String> rows)
	{
		return splitScope(sheetString, rows);
	}


	/**
	 * Strips braces, splits on ';' and expands ranges "a-b" and "All" against the available keys.
	 * Always returns at least one entry, "" when nothing matched, so nested loops run once.
	 * Example: "(1-3;7)" with keys 1,2,5 gives 1,2,7.
	 */
	private List<String> splitScope(String item, List<String> rows)
	{
		List<String> splitList = new ArrayList<String>();

		if(item == null)
		{
			splitList.add(""); // so that each loop can execute for atleast once
			return splitList;
		}

		String rawItem = stripItem(item);
		String[] tokens = rawItem.split(";");
		// String.split never returns null, so this branch never runs.
		if(tokens == null)
		{
			tokens = new String[1];
			tokens[0] = rawItem;
		}

		for(String tok:tokens)
		{		  
			if(tok.contains("-")) //this exists in case the scope is a range
			{
				List<String> tokList = buildTokensWithData(tok, rows);
				splitList.addAll(tokList);
			}
			else if(tok.contains("All")) //this exists in case the scope is All
			{
				List<String> tokList = allDataToTokens(rows);
				splitList.addAll(tokList);	  
			}		
			else
			{
				splitList.add(tok);
			}
		}

		if(splitList.size() == 0)
		{
			splitList.add(""); // so that each loop can execute for atleast once
		}

		return splitList;

	}

	private List<String> allDataToTokens(List<String> rows) {
		List<String> dataList = new ArrayList<String>();
		for(String data:rows)
		{
			dataList.add(data);
		}
		return dataList;
	}

	/**
	 * Bounds are trimmed; a non-numeric bound throws IllegalArgumentException, and a non-numeric
	 * key is treated as 0.
	 */
	private List<String> buildTokensWithData(String tok, List<String> rows) {
		List<String> dataList = new ArrayList<String>();
		String[] tokList = tok.split("-");
		int begin = 0, end =0;
		try {
			// Interpret as numeric
			begin = Integer.parseInt(tokList[0].trim());
			end = Integer.parseInt(tokList[1].trim());
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid scope range: " + tok, ex);
		}
		for(String data:rows)
		{
			int dataInt = 0;
			try {
				// Interpret as numeric
				dataInt = Integer.parseInt(data);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
			if(begin <= dataInt && end >=dataInt)
				dataList.add(data);
		}
		return dataList;
	}

	private String stripItem(String item) {
		String rawItem = item.replace("(","");
		rawItem = rawItem.replace(")","");
		return rawItem;
	}



	//Build context based on reports - rows, cols and sheets
	public List<Context> getContexts(
			MultiReportsData reportData) 
	{
		// ctxList is null until built and accumulates across calls, so repeated calls append
		// duplicate contexts.
		if(reports == null)
		{
			return ctxList;
		}

		if(skipRule(reportData))
		{
			return ctxList;
		}

		// Only the first report is expanded; other reports only take part in the skip check.
		String report = reports.get(0);
		ReportData oneReportData = Scope.getDataForReport(report, reportData);

		buildContextsForRows(report, oneReportData);

		return ctxList;
	}

	private void buildContextsForRows(String report, ReportData oneReportData) 
	{
		List<String> rows = getRows(getKeyList(oneReportData.getRows()));
		for(String row:rows)
		{
			buildContextForRowCols(report, oneReportData, row);
		}
	}

	private void buildContextForRowCols(String report,
			ReportData oneReportData, String row) 
	{
		List<String> cols = getCols(getKeyList(oneReportData.getColumns()));
		for(String col:cols)
		{
			buildContextForRowColSheets(report, oneReportData, row, col);
		}
	}

	private void buildContextForRowColSheets(String report,
			ReportData oneReportData, String row, String col) 
	{
		if(ctxList == null)
		{
			ctxList = new ArrayList<Context>();
		}

		List<String> sheets = getSheets(getKeyList(oneReportData.getSheets()));
		for(String sheet:sheets)
		{
			Context ctx = new Context();
			ctx.setCol(col);
			ctx.setRow(row);
			ctx.setSheet(sheet);
			ctx.setReport(report);
			ctxList.add(ctx);
		}
	}

	/**
	 * @param keyValList - key/value entries, may be null
	 * @return the keys of the entries, or "000" when there are none
	 */
	private List<String> getKeyList(List<Map.Entry<String, String>> keyValList)
	{
		List<String> keyList = new ArrayList<String>();
		if(keyValList == null)
		{
			keyList.add("000");
			return keyList;
		}

		for(Map.Entry<String, String> key:keyValList)
		{
			keyList.add(key.getKey());
		}

		return keyList;
	}

	public static ReportData getDataForReport(String report, MultiReportsData multiData) {
		ReportData data = null;
		for(Map.Entry<String, ReportData> dataItem : multiData.getDataList())
		{
			if(report.toLowerCase().contains(dataItem.getKey().toLowerCase()))
			{
				data = dataItem.getValue();
				break;
			}				
		}
		return data;
	}

	public List<String> getReports()
	{
		return reports;
	}

	@Override
	public String toString() 
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Scope [reports=");
		builder.append(reports);
		builder.append(", colString=");
		builder.append(colString);
		builder.append(", rowString=");
		builder.append(rowString);
		builder.append(", sheetString=");
		builder.append(sheetString);
		builder.append("]");
		return builder.toString();
	}


}

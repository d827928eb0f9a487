/*
 * Wraps an XSSF workbook to read its custom document properties and to fetch sheets, rows and
 * cells, creating any that are missing. Both property lookups scan the workbook's custom property
 * list in order. One returns the first exact name match and the other returns every property whose
 * name starts with a prefix; the typed getters and the map builder sit on top of those two scans.
 * The sheet, row and cell getters take their parent object from the caller and change that
 * workbook in place when they create something.
 */
package com.ralnoro.stress.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

/**
 * ExcelLoader is a wrapper around a XSSFWorkbook and has convenience methods that simplify dealing with this type of
 * workbook. A workbook can be created either using an InputStream or an existing XSSFWorkbook.
 */
public class ExcelLoader {

	protected final int SHEET_ID = 0;
	protected final int COLUMN_ID = 1;
	protected final int ROW_ID = 2;
	protected XSSFWorkbook _excelWorkbook;

	/**
	 * The stream is buffered before XSSFWorkbook parses the whole package, and parse or read
	 * failures reach the caller as the declared exceptions.
	 */
	public ExcelLoader(InputStream in) throws InvalidFormatException, IOException {
		BufferedInputStream is = new BufferedInputStream(in);
		_excelWorkbook = new XSSFWorkbook(is);
	}

	public ExcelLoader(XSSFWorkbook excelWorkbook) {
		_excelWorkbook = excelWorkbook;
	}

	/**
	 * Reads the property's 32-bit integer value; null means that no property has exactly this
	 * name.
	 */
	public Integer getCustomPropertyInt(String name) {
		CTProperty pItem = findCustomProperty(name);
		return pItem != null ? Integer.valueOf(pItem.getI4()) : null;
	}

	public String getCustomPropertyString(String name) {
		CTProperty pItem = findCustomProperty(name);
		return pItem != null ? pItem.getLpwstr() : null;
	}

	/**
	 * Keys are full property names, so if two matching properties share a name, the later one in
	 * the list replaces the earlier one in the map.
	 */
	public Map<String, String> startsWithCustomPropertyString(String name) {
		Map<String, String> foundProps = new HashMap<>();

		List<CTProperty> pItems = startsWithCustomProperty(name);
		for (CTProperty pItem : pItems) {
			foundProps.put(pItem.getName(), pItem.getLpwstr());
		}

		return foundProps;
	}

	public CTProperty findCustomProperty(String name) {
		// Get custom property
		POIXMLProperties props = _excelWorkbook.getProperties();

		POIXMLProperties.CustomProperties custProps = props.getCustomProperties();
		List<CTProperty> propertyList = custProps.getUnderlyingProperties().getPropertyList();
		for (int i = 0; i < propertyList.size(); i++) {
			CTProperty pItem = propertyList.get(i);
			// The match is exact and case-sensitive, and the first hit wins, so a later duplicate
			// is never returned.
			if (pItem.getName().equals(name)) {
				return pItem;
			}
		}
		return null;
	}

	public List<CTProperty> startsWithCustomProperty(String name) {
		List<CTProperty> foundPItems = new ArrayList<>();

		// Get custom property
		POIXMLProperties props = _excelWorkbook.getProperties();

		POIXMLProperties.CustomProperties custProps = props.getCustomProperties();
		List<CTProperty> propertyList = custProps.getUnderlyingProperties().getPropertyList();
		for (int i = 0; i < propertyList.size(); i++) {
			CTProperty pItem = propertyList.get(i);
			if (pItem.getName().startsWith(name)) {
				foundPItems.add(pItem);
			}
		}
		return foundPItems;
	}

	protected XSSFSheet getExcelSheet(XSSFWorkbook excelWorkbook, String name) {
		XSSFSheet sheet = excelWorkbook.getSheet(name);
		if (sheet == null) {
			sheet = excelWorkbook.createSheet(name);
		}
		return sheet;
	}

	/**
	 * The id is parsed as a decimal 0-based index, so "3" gives the fourth row. A non-numeric id
	 * throws NumberFormatException before the sheet is touched.
	 */
	protected XSSFRow getExcelRow(XSSFSheet excelSheet, String id) {
		int index = Integer.parseInt(id);
		XSSFRow row = excelSheet.getRow(index);
		if (row == null) {
			row = excelSheet.createRow(index);
		}
		return row;
	}

	protected XSSFCell getExcelCell(XSSFRow excelRow, String id) {
		int index = Integer.parseInt(id);
		XSSFCell cell = excelRow.getCell(index);
		if (cell == null) {
			cell = excelRow.createCell(index);
		}
		return cell;
	}
}

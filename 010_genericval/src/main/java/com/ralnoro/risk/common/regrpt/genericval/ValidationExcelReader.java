/*
 * Loads generic validations from the first sheet of an .xlsx workbook into a map keyed by
 * validation id. setValFileName finds the file in the master validation directory, or in the
 * validation files directory when no master directory is set. It reads the header rows into a
 * label-to-column map, then builds one GenericValidation per data row with that map. Repeated
 * calls add to the same maps. A missing file leaves them unchanged without an error.
 * getNonBlockingValidations filters the loaded rules by severity.
 */
package com.ralnoro.risk.common.regrpt.genericval;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ValidationExcelReader 
{
	private RegulatoryContext context;
	/**
	 * Keyed by id; a repeated id keeps the last row read.
	 */
	private Map<String, GenericValidation> validationInfoMap;
	/**
	 * Label to column index, filled from the header rows before any data row is parsed.
	 */
	private Map<String, Integer> labelMap;
	
	private static Logger logger = Logger.getLogger(ValidationExcelReader.class);
	/**
	 * Each value is the text form of the rule's table set, such as "[C_01, C_02]", in the set's
	 * iteration order.
	 */
	private Map<String,String> ruleIdToTables= new HashMap<String,String> ();
	public ValidationExcelReader(RegulatoryContext passedContext) 
	{
		this.context = passedContext;
		validationInfoMap = new HashMap<String, GenericValidation>();
		labelMap = new HashMap<String, Integer>();
	}

	public void setValFileName(String validationXlsFileName)
			throws ValidationException {
		// The master directory takes precedence; the other directory is only a fallback when the
		// master one is null.
		String valDir = context.getMasterValDir();
		if(valDir==null)
		{
			valDir=context.getValFilesDir();
		}
		File valFile = new File(valDir, validationXlsFileName);
		// A file that does not exist is ignored quietly, so callers see whatever the maps already
		// held.
		if(valFile.exists())
		{
			try {
				populateValidationXlsFile(valFile);
			} catch (IOException e) {
				// I/O failures, including an unreadable workbook, reach callers as
				// ValidationException.
				throw new ValidationException(e);
			}
		}
	}
	
	public Map<String, GenericValidation> 
	getValInfo()
	{
	return validationInfoMap;
	}

	public List<String> getNonBlockingValidations()
	{
		List<String> nonBlockingVals =new ArrayList<String>();
		if(validationInfoMap==null)
		{
			return nonBlockingVals;
		}
		
		for(Map.Entry<String,GenericValidation> val:validationInfoMap.entrySet())
		{
			if(val.getValue().isNonBlocking()){
				nonBlockingVals.add(val.getKey());
			}
		}
		return nonBlockingVals;
	}
	
	private void populateValidationXlsFile(File validationXlsFile)
	throws IOException 
	{
		try (FileInputStream fileStream = new FileInputStream(validationXlsFile);
				XSSFWorkbook workBook = new XSSFWorkbook(fileStream)) {
			// Only the first sheet is read; other sheets are ignored.
			Sheet workSheet = workBook.getSheetAt(0);
			if (workSheet != null) {
				// Order matters: GenericValidation looks up every column in labelMap, so it must
				// be filled first.
				populateLabelMap(workSheet);
				populateValidationInfoMap(workSheet);
			}
		}
	}

	/**
	 * Reads every row up to getLastRowNum, the index of the last row. When ids repeat, the later
	 * row replaces the earlier one.
	 */
	private void populateValidationInfoMap(Sheet workSheet) {
		// data rows start after the two label rows
		for (int count = workSheet.getFirstRowNum()+2; count <= workSheet
				.getLastRowNum(); count++) {
			GenericValidation info = new GenericValidation(
					workSheet.getRow(count), labelMap);
				// Rows with an empty id are left out of both maps.
				if(!info.getId().isEmpty())
				{
					ruleIdToTables.put(info.getId(),info.getTables().toString());
				validationInfoMap.put(info.getId(), info);
				}
			}
	}

	/**
	 * A column's label may sit in either of the first two rows, and matching is a case-insensitive
	 * substring match. Later matching columns overwrite earlier ones, and a column matching
	 * several labels is mapped to each of them. A cell missing from either row counts as blank.
	 */
	private void populateLabelMap(Sheet workSheet) {
		int labelRowNum = workSheet.getFirstRowNum();
		Row labelRowOne = workSheet.getRow(labelRowNum);
		Row labelRowTwo = workSheet.getRow(labelRowNum + 1);
		// Only the cell range of the first label row is scanned, so a label in the second row past
		// the first row's last cell is never found; with first-row cells 0 to 8, getLastCellNum is
		// 9 and columns 0 to 8 are checked.
		for (int count = labelRowOne.getFirstCellNum(); count < labelRowOne
				.getLastCellNum(); count++) {
			Cell labelCellOne = labelRowOne.getCell(count);
			Cell labelCellTwo = labelRowTwo.getCell(count);
			String cellOneValue = labelCellOne == null ? "" : labelCellOne.getStringCellValue();
			String cellTwoValue = labelCellTwo == null ? "" : labelCellTwo.getStringCellValue();
			for (int i = 0; i < GenericValidation.Labels.length; i++) {
				if (!cellOneValue.isEmpty()) {
					// Because the match is by substring, a header such as "Validation type"
					// contains both "type" and "id" and maps to both labels; the rightmost
					// matching column wins each label.
					if (cellOneValue.toLowerCase().contains(
							GenericValidation.Labels[i].toLowerCase())) {
						labelMap.put(GenericValidation.Labels[i], count);
					}
				}
				if (!cellTwoValue.isEmpty()) {
					if (cellTwoValue.toLowerCase().contains(
							GenericValidation.Labels[i].toLowerCase())) {
						labelMap.put(GenericValidation.Labels[i], count);
					}
				}
			}
		}
	}

	public Map<String, String> getRuleIdToTables() {
		return ruleIdToTables;
	}

	public void setRuleIdToTables(Map<String, String> ruleIdToTables) {
		this.ruleIdToTables = ruleIdToTables;
	}
}

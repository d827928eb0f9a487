/*
 * Loads validation definitions from an xlsx workbook, reading only its first sheet. The first two
 * rows are header rows: each column whose header text contains one of GenericValidation.Labels is
 * recorded in labelMap. Each later row is then turned into a GenericValidation using that map and
 * stored by its id. setValFileName must be called before getValInfo or getNonBlockingValidations
 * return anything. If the file does not exist, both stay empty and no error is raised.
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

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads the Validation xlsx file and collects the validation definitions contained in it
 */

public class ValidationExcelReader {

	private RegulatoryContext context;
	private Map<String, GenericValidation> validationInfoMap;
	private Map<String, Integer> labelMap;
	
	public ValidationExcelReader(RegulatoryContext passedContext) {
		context = passedContext;
		validationInfoMap = new HashMap<String, GenericValidation>();
		labelMap = new HashMap<String, Integer>();
	}

	/**
	 * The master validation directory is preferred, and the validation files directory is used
	 * only when it is null. Calling this again adds to the same maps, so an id already loaded is
	 * replaced by the newer row.
	 */
	public void setValFileName(String validationXlsFileName) throws ValidationException {
		String valDir = context.getMasterValDir();
		if(valDir == null)
			valDir = context.getValFilesDir();
		File valFile = new File(valDir, validationXlsFileName);

		if (valFile.exists()) {
			try {
				/*
				 * Get the data from the validation xls file and fill these data
				 * into data structures
				 */
				populateValidationXlsFile(valFile);
			} catch (IOException e) {
				throw new ValidationException(e);
			}
		}

	}

	public Map<String, GenericValidation> getValInfo() {
		return validationInfoMap;
	}
	
	public List<String> getNonBlockingValidations()
	{
		List<String> nonBlockingVals = new ArrayList<String>();
		if(validationInfoMap == null)
			return nonBlockingVals;
		// The ids come back in HashMap iteration order, not in sheet row order.
		for (Map.Entry<String, GenericValidation> val : validationInfoMap
				.entrySet()) 
		{
			if(val.getValue().isNonBlocking())
				nonBlockingVals.add(val.getKey());
		}
		return nonBlockingVals;
	}

	private void populateValidationXlsFile(File validationXlsFile)
			throws IOException {
		try (FileInputStream fileStream = new FileInputStream(validationXlsFile)) {
			XSSFWorkbook workBook = new XSSFWorkbook(fileStream);
			Sheet workSheet = workBook.getSheetAt(0);		
			if (workSheet != null) {
				 // The label map must be filled first, because every GenericValidation row is
				 // built from it.
				 populateLabelMap(workSheet);
				 populateValidationInfoMap(workSheet);
			}
		}
	}

	private void populateValidationInfoMap(Sheet workSheet)
	{
		// The first two rows hold the labels
		for(int count = workSheet.getFirstRowNum() + 2; count <= workSheet.getLastRowNum(); count++) 
		{
			GenericValidation info = new GenericValidation(workSheet.getRow(count), labelMap);
			// Rows with an empty id are dropped. A repeated id overwrites the earlier entry, so
			// the lowest such row in the sheet wins.
			if(!info.getId().isEmpty())
				validationInfoMap.put(info.getId(), info);
		}
	}
	
	private void populateLabelMap(Sheet workSheet)
	{
		int labelRowNum = workSheet.getFirstRowNum();
		// Get the rows that are used to derive the labels for the GenericGuide
		Row labelRowOne = workSheet.getRow(labelRowNum);
		// Columns are scanned only across label row one's cell range. Header cells must hold text,
		// since POI's getStringCellValue throws on numeric cells.
		Row labelRowTwo = workSheet.getRow(labelRowNum + 1);

		// Go over all the labels and update the labelMap with the cell number
		// where this label occurs
		for (int count = labelRowOne.getFirstCellNum(); count < labelRowOne
				.getLastCellNum(); count++) {
			Cell labelCellOne = labelRowOne.getCell(count);
			Cell labelCellTwo = labelRowTwo.getCell(count);			

			String cellOneValue = labelCellOne == null ? "" : labelCellOne.getStringCellValue();
			String cellTwoValue = labelCellTwo == null ? "" : labelCellTwo.getStringCellValue();

			// Matching is a case-insensitive substring test, so one header can match several
			// labels. When several columns match the same label, the rightmost column wins because
			// each later put overwrites the earlier one.
			for (int i = 0; i < GenericValidation.Labels.length; i++) {
				if (!cellOneValue.isEmpty()
						&& cellOneValue.toLowerCase().contains(
								GenericValidation.Labels[i].toLowerCase())) {
					labelMap.put(GenericValidation.Labels[i], count);
				}
                if (!cellTwoValue.isEmpty()
						&& cellTwoValue.toLowerCase().contains(
								GenericValidation.Labels[i].toLowerCase())) {
					labelMap.put(GenericValidation.Labels[i], count);
				}

			}

		}
	}
}

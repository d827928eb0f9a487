/*
 * Builds an XLSX workbook from a table tree whose X axis gives the column headers, Y axis the row
 * labels and Z axis the sheets, then fills it with report values and error or warning comments.
 * Callers set the table, data, errors and output options through the setters and then call render.
 * render first lays out every sheet and records a column and row locator for each data cell in the
 * per-sheet cols and rows maps. It then fills cells through those locators, removes sheets that
 * got no value, renames sheets from the sheet code map and writes the workbook to the given stream
 * or to a file.
 */
package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.rptrend.content.ReportData;
import com.ralnoro.risk.common.regrpt.rptrend.content.ReportErrors;
import com.ralnoro.risk.common.regrpt.rptrend.content.ReportErrorsAndWarnings;
import com.ralnoro.risk.common.regrpt.rptrend.elements.AxisLocator;
import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;
import com.ralnoro.risk.common.regrpt.rptrend.elements.KeyValue;
import com.ralnoro.risk.common.regrpt.rptrend.elements.Node;
import com.ralnoro.risk.common.regrpt.rptrend.elements.TableAxis;
import com.ralnoro.risk.common.regrpt.rptrend.elements.TableTree;
import com.ralnoro.risk.common.regrpt.xbrlrend.DuplicateDataPoints;
import com.ralnoro.risk.common.regrpt.xbrlval.DimensionValuesMap;
import com.ralnoro.risk.common.regrpt.xbrlval.DomainValuesMap;
import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ResourceBundleEnum;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TaxonomyExcelRenderer {

	private RegulatoryContext	context;

	private Workbook			template;

	private TableTree			reportTable;

	private ExcelCellStyle		style;

	/**
	 * Number of leaf columns on the X axis; it sets how many data columns each sheet gets and how
	 * far label rows extend.
	 */
	private int					colLabelLength;

	/**
	 * Height of the X axis tree, which is the number of column heading rows above the column code
	 * row.
	 */
	private int					colLabelDepth;

	private String				fileName;

	// report start
	private int					reportStartX;

	/**
	 * Both start values are reset for each sheet by initCoordinates, so the constructor's values
	 * are overwritten before any layout uses them.
	 */
	private int					reportStartY;

	/**
	 * Column locators per sheet name, added in render order while headers are built; the fill
	 * phase creates one cell for each of them.
	 */
	private Map<String, List<AxisLocator>>	cols;

	/**
	 * Row locators per sheet name; each id is the sheet row index that the fill phase reads back
	 * with getRow.
	 */
	private Map<String, List<AxisLocator>>	rows;

	/**
	 * Sheets where at least one cell got a non-null value; sheets missing here are removed after
	 * filling.
	 */
	private Set<String>			sheetsWithData;

	/**
	 * Sheet names in creation order, which is the order the fill phase visits them.
	 */
	private List<String>		sheetList;

	private ReportData			reportData;

	private ReportErrors		reportErrors;

	private OutputStream		outStream;

	private String				reportLabel;

	private String				filePath;

	private Set<String>			reportWarnings;

	/**
	 * One map per addErrors call; every map is consulted for every cell.
	 */
	private List<Map<CellLocator, List<ErrorMsg>>>				miscErrors;

	private List<DuplicateDataPoints>	dupValues;
	
	private DimensionValuesMap	dimMap;
	
	private DomainValuesMap		domMap;

	/**
	 * When set, only cells in this list keep their value and get error comments; all others are
	 * greyed and emptied.
	 */
	private List<CellLocator>	validCells;
		
	/**
	 * Outer key is the output file name without extension, as getFileName returns it; inner map
	 * goes from current sheet name to new sheet name.
	 */
	private Map<String, Map<String, String>>	sheetCodeMap;

	public static String		DEFAULT_SHEET_CODE = "000";
	
	private static Logger logger = Logger.getLogger(TaxonomyExcelRenderer.class);

	/**
	 * Creates the empty workbook and its styles up front, so the color setters can change styles
	 * before render.
	 */
	public TaxonomyExcelRenderer(RegulatoryContext paramContext)
			throws ValidationException {
		this.context = paramContext;
		this.template = new XSSFWorkbook();
		this.style = new ExcelCellStyle(this.template);
		this.reportStartX = 5;
		this.reportStartY = 5;

		this.cols = new HashMap<>();
		this.rows = new HashMap<>();

		this.sheetList = new ArrayList<>();
		this.sheetsWithData = new HashSet<>();
		
		this.dimMap = new DimensionValuesMap(this.context);
		this.domMap = new DomainValuesMap(this.context);
	}

	public void setReportTable(TableTree reportTree) {
		this.reportTable = reportTree;
	}

	public void setErrorColor(Color color) {
		this.style.setErrorColor(color);
	}

	public void setWarnColor(Color color) {
		this.style.setWarnColor(color);
	}

	public void setReportLabel(String passedReportLabel) {
		this.reportLabel = passedReportLabel;
	}

	public void setReportFileName(String paramFileName) {
		this.fileName = paramFileName + ".xlsx";
	}

	public void setReportPath(String reportPath) {
		this.filePath = reportPath;
	}

	public void setOutputStream(OutputStream passedOutputStream) {
		this.outStream = passedOutputStream;
	}

	/**
	 * Returns the bare file name when no path is set, otherwise the absolute path of the file
	 * inside that directory.
	 */
	private String getFileName() {
		if (this.filePath == null)
			return this.fileName;
		File reportFile = new File(this.filePath, this.fileName);
		return reportFile.getAbsolutePath();
	}

	/**
	 * A file name is required even when a stream was supplied, because the sheet renaming step
	 * matches against it.
	 */
	private void writeReportToStream() throws ValidationException {

		if (this.fileName == null)
			throw new ValidationException(
					ResourceBundleEnum.INVALID_REPORT.getResource(this.context
							.getLocale()));
		OutputStream fileStream = null;
		try {
			// Only a stream opened here is closed and cleared afterwards; a caller-supplied stream
			// is written to and left open.
			if (this.outStream == null)
				this.outStream = fileStream = new FileOutputStream(getFileName());
			// Renaming must happen before write, since sheet names are fixed once the workbook is
			// serialized.
			renameSheetCodes();
			this.template.write(this.outStream);
			if (fileStream != null)
				fileStream.close();
		} catch (Exception e) {
			// Any failure, including a file that cannot be opened, reaches the caller as a
			// ValidationException.
			throw new ValidationException(e);
		} finally {
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (Exception e) {
					logger.warn("Could not close the report file.", e);
				}
				this.outStream = null;
			}
		}
	}
	
    private void renameSheetCodes(){
    	Map<String, String> cdMapping = null;
    	if (getSheetCodeMap() == null || getSheetCodeMap().isEmpty())
    		return;
    	
    	for(Map.Entry<String, Map<String, String>> sheetCodeEntry : getSheetCodeMap().entrySet()){
    		// The key must equal the file name minus its extension, ignoring case; e.g. with no
    		// path and name C_01.xlsx the key is C_01, but with a path set it must be the full
    		// absolute path minus .xlsx. If several keys match, the last one iterated wins.
    		if(sheetCodeEntry.getKey().equalsIgnoreCase(getFileName().substring(0 , getFileName().lastIndexOf(".")))){
    			cdMapping = sheetCodeEntry.getValue();
    		}
    	}
    	if (cdMapping == null || cdMapping.isEmpty())
    		return;
    	
    	for(Map.Entry<String, String> sheetEntry : cdMapping.entrySet()){
    		int sheetIndex = this.template.getSheetIndex(sheetEntry.getKey());
    		// Mapping entries for sheets that do not exist, such as sheets removed for lacking
    		// data, are skipped.
    		if (sheetIndex < 0)
    			continue;
    		this.template.setSheetName(sheetIndex, sheetEntry.getValue());
    	}
    }

	// Start of actual rendering logic

	public void render() throws ValidationException {
		// Layout must run before filling, because filling finds cells only through the locators
		// recorded during layout.
		renderReportStructure();
		fillDataIntoReport();
		if(this.template.getNumberOfSheets() != 0)
			writeReportToStream();
		else{ 
			logger.info("The report has no sheets. Check the data.");
			logger.info(this.fileName);
			Sheet dummySheet = this.template.createSheet(DEFAULT_SHEET_CODE);
			renderStructureForASheet(TaxonomyExcelRenderer.DEFAULT_SHEET_CODE, dummySheet);
			writeReportToStream();
		}
	}

	/**
	 * A sheet is removed right after its own fill when none of its cells received a value.
	 */
	private void fillDataIntoReport() throws ValidationException {
		for (String sheetName : this.sheetList) {
			fillDataIntoSheet(sheetName);
			if (!this.sheetsWithData.contains(sheetName)) {
				this.template.removeSheetAt(template.getSheetIndex(sheetName));
			}
		}
	}

	// Fill the sheet row by row
	private void fillDataIntoSheet(String sheetName) throws ValidationException {
		Sheet sheet = this.template.getSheet(sheetName);
		List<AxisLocator> rowsList = this.rows.get(sheetName);
		// Duplicate row codes are checked only when a Y axis exists, since dynamic rows come from
		// the report data instead.
		if (this.reportTable.getYAxis() != null)
			checkLocatorList(rowsList);
		if (rowsList == null)
			return;

		for (AxisLocator row : rowsList)
			fillDataIntoRow(row, sheet);
	}

	/**
	 * Throws on the first code seen twice in the list; the list order itself is not checked.
	 */
	private void checkLocatorList(List<AxisLocator> locList)
			throws ValidationException {
		AxisLocator prevLoc = null;
		Set<String> locSet = new HashSet<>();
		for (AxisLocator loc : locList) {
			if (locSet.contains(loc.getCode()))
				throw new ValidationException(
						ResourceBundleEnum.ROW_COL_DUP.getResource(this.context));
			locSet.add(loc.getCode());
			prevLoc = loc;
		}
	}

	private void fillDataIntoRow(AxisLocator row, Sheet sheet)
			throws ValidationException {
		List<AxisLocator> colsList = this.cols.get(sheet.getSheetName());
		// Column codes are checked for duplicates only when there is no report data or it has no
		// rows.
		if (this.reportData == null || this.reportData.getRows() == null)
			checkLocatorList(colsList);
		for (AxisLocator col : colsList) {
			fillDataIntoCell(col, row, sheet);
		}
	}

	/**
	 * Data is written first and errors afterwards, so an error or warning style replaces the data
	 * style set on the same cell.
	 */
	private void fillDataIntoCell(AxisLocator col, AxisLocator row, Sheet sheet) {
		Row cellRow = sheet.getRow(row.getId());
		Cell cell = cellRow.createCell(col.getId());
		CellLocator loc = new CellLocator(col.getCode(), row.getCode(),
				sheet.getSheetName());
		if (this.reportData != null)
			setCellData(loc, cell);
		if (this.reportErrors != null)
			setCellErrors(sheet, loc, cell);
		if (this.miscErrors != null)
			setMiscCellErrors(sheet, loc, cell);
	}
	
	// Errors added through addErrors
	
	private void setMiscCellErrors(Sheet sheet, CellLocator loc, Cell cell){

		// Cells outside the valid list get no comment and keep their grey style.
		if (!isValidCell(loc))
			return;
		
		for(Map<CellLocator, List<ErrorMsg>> errorMap : this.miscErrors){
			
			List<ErrorMsg> valueList = errorMap.get(loc);
			if (valueList == null)
				continue;
			// The flag stays true only while every message so far in this map is a warning, so one
			// error turns the rest of the map's messages into error styling; it starts over as
			// true for each map.
			boolean isWarning = true;
			for (ErrorMsg value : valueList) {
				
				if (value.isWarning()){
					if(isWarning)
						isWarning = true;
					else
						isWarning = false;
				}
				else{
					isWarning = false;
				}
				// Each call also restyles the cell, so the last message processed decides the
				// final style.
				putErrorInCell(value.getMessage(), isWarning, sheet, loc, cell);
				
			}
		}
		
	}

	/**
	 * A message counts as a warning only if it appears in the warning set; with no warning set
	 * every message is styled as an error.
	 */
	private void setCellErrors(Sheet sheet, CellLocator loc, Cell cell) {

		if (!isValidCell(loc))
			return;

		List<String> valueList = this.reportErrors.getErrors(loc.getCol(),
				loc.getRow(), loc.getSheet());
		if (valueList == null)
			return;
		// Same rule as for the miscellaneous errors: once a non-warning message is met, all later
		// messages for this cell are styled as errors.
		boolean isWarning = true;
		for (String value : valueList) {
			if (this.reportWarnings != null
					&& this.reportWarnings.contains(value))
				if(isWarning)
					isWarning = true;
				else
					isWarning = false;
			else
				isWarning = false;
			putErrorInCell(value, isWarning, sheet, loc, cell);
		}
	}

	/**
	 * Collects every message for a cell into one comment, one message per line, and restyles the
	 * cell on every call.
	 */
	private void putErrorInCell(String value, boolean isWarning, Sheet sheet,
			CellLocator loc, Cell cell) {
		CreationHelper factory = this.template.getCreationHelper();

		Comment cellComment = cell.getCellComment();

		if (cellComment == null) {

			Drawing drawing = sheet.createDrawingPatriarch();

			// The comment box is anchored from the cell across 12 columns and down 6 rows; e.g. a
			// cell at column 7, row 10 spans columns 7 to 19 and rows 10 to 16.
			ClientAnchor anchor = factory.createClientAnchor();
			anchor.setCol1(cell.getColumnIndex());
			anchor.setCol2(cell.getColumnIndex() + 12);
			anchor.setRow1(cell.getRowIndex());
			anchor.setRow2(cell.getRowIndex() + 6);

			Comment comment = drawing.createCellComment(anchor);

			RichTextString richText = factory.createRichTextString(value);
			comment.setString(richText);
			cell.setCellComment(comment);

			// apply style for cell

			if (isWarning)
				cell.setCellStyle(this.style.getWarnCellStyle());
			else
				cell.setCellStyle(this.style.getErrorCellStyle());

		} else {
			// An existing comment is extended with a newline and the new message instead of being
			// replaced.
			String currentComment = cellComment.getString().toString();
			RichTextString richText = factory
					.createRichTextString(currentComment + "\n" + value);
			cellComment.setString(richText);
			// apply style for cell
			if (isWarning)
				cell.setCellStyle(this.style.getWarnCellStyle());
			else
				cell.setCellStyle(this.style.getErrorCellStyle());
		}
	}

	private void setCellData(CellLocator loc, Cell cell) {
		String value = this.reportData.getValue(loc.getCol(), loc.getRow(),
				loc.getSheet());
		// removing duplicates.
		if (this.dupValues != null) {
			// A suppressed duplicate data point shows the value that was kept for it instead of
			// its own value.
			String susValue = sustainedValue(loc);
			if (susValue != null)
				value = susValue;
		}

		// Any non-null value, even one later blanked as invalid, marks the sheet as having data.
		if (value != null) {
			this.sheetsWithData.add(loc.getSheet());
			// Values that parse as a double are stored as numbers with the data style; other text
			// is stored as a string with no style change.
			try {
				cell.setCellValue(Double.parseDouble(value));
				cell.setCellStyle(this.style.getDataCellStyle());
			} catch (NumberFormatException ex) {
				cell.setCellValue(value);
			}
		}
		
		// Invalid cells are greyed and emptied after the value is written, so they never show
		// data.
		if (!isValidCell(loc)) {
			cell.setCellStyle(this.style.getGreyCellStyle());
			cell.setCellValue("");
		}

	}

	// A cell is valid when no valid-cell list is set or the list contains it
	private boolean isValidCell(CellLocator loc) {

		if (this.validCells == null)
			return true;

		if (this.validCells.contains(loc))
			return true;

		return false;
	}

	/**
	 * Returns the kept value of the first duplicate whose suppressed cell equals this cell, or
	 * null when none matches.
	 */
	private String sustainedValue(CellLocator loc) {
		for (DuplicateDataPoints dup : this.dupValues) {
			if (dup.getSuppressedLocator().getCell().equals(loc))
				return dup.getSustainedValue();
		}
		return null;
	}

	/**
	 * Builds the sheet code and label pairs: one default sheet without a Z axis, the leaf nodes of
	 * a closed Z axis, or the sheet entries of the report data for an open Z axis.
	 */
	private List<KeyValue> getSheetList() throws ValidationException {
		List<KeyValue> sheets = new ArrayList<>();
		// No Z-Axis
		if (this.reportTable.getZAxis() == null) {
			sheets.add(new KeyValue(DEFAULT_SHEET_CODE, DEFAULT_SHEET_CODE));
			return sheets;
		}

		// Z-Axis present but closed
		if (!this.reportTable.getZAxis().isOpen())
			for (Node child : this.reportTable.getZAxis().getLeafNodes()) {
				// Leaves are read only up to the first one without a report code; it and all later
				// leaves get no sheet.
				if (child.getData().getReportCode() == null)
					break;
				sheets.add(new KeyValue(child.getData().getReportCode(), child
						.getData().getReportLabel()));
			}
		else {
			// An open Z axis needs report data to be set, since its sheets come from the data.
			for (Map.Entry<String, String> sheetData : this.reportData.getSheets()) {
				String locLabel = null;
				// The open dimension key is split on a colon, and with exactly two parts the
				// second part gives the domain whose member label names the sheet; e.g. a key of
				// form P:Q looks up the domain for Q.
				String key = ReportMetaData
						.getOpenDimFromLocator(this.reportTable.getZAxis()
								.getData().getData().getLocator());
				if (key != null) {
					String[] domItems = key.split(":");
					if (domItems.length == 2) {
						String domId = this.dimMap.getDomainIdWithoutPrefix(domItems[1]);
						if (domId != null) locLabel = this.domMap.getLabelForMember(domId, sheetData.getKey());
					}
				}
				// Without a domain label the sheet label stored in the report data is used.
				if (locLabel == null) locLabel = sheetData.getValue();
				sheets.add(new KeyValue(sheetData.getKey(), locLabel));
			}
		}

		// An empty sheet list is rejected, so at least one sheet is always created.
		if (sheets.size() == 0)
			throw new ValidationException(
					ResourceBundleEnum.SHEET_DATA_NULL.getResource(this.context
							.getLocale()));

		return sheets;

	}

	/**
	 * Default sheets get no sub-label; every other sheet gets its label below the report label.
	 */
	private void renderReportStructure() throws ValidationException {

		for (KeyValue sheet : getSheetList()) {
			Sheet templateSheet = this.template.createSheet(sheet.getKey());
			renderStructureForASheet(sheet.getKey(), templateSheet);
			if (!sheet.getKey().equals(TaxonomyExcelRenderer.DEFAULT_SHEET_CODE))
				setReportSubLabel(templateSheet, sheet);
			this.sheetList.add(sheet.getKey());
		}

	}

	// Render the structure of one sheet
	private void renderStructureForASheet(String sheetName, Sheet templateSheet)
			throws ValidationException {
		// Coordinates are reset first and dimensions set next, because the column, row and label
		// steps all read them.
		initCoordinates(sheetName);
		setDimensions();
		generateColumnLabels(this.reportTable.getXAxis(), templateSheet);
		generateRowLabels(this.reportTable.getYAxis(), templateSheet);
		setReportLabel(templateSheet);
	}

	/**
	 * Starts at column 5 and row 5; the default sheet moves both back by 2, and a missing Y axis
	 * moves the column back by 2 more because no row label and code columns are drawn. E.g. a
	 * default sheet without Y axis starts at column 1, row 3.
	 */
	private void initCoordinates(String sheetName) {
		this.reportStartX = 5;
		this.reportStartY = 5;
		if (sheetName.equals(TaxonomyExcelRenderer.DEFAULT_SHEET_CODE)) {
			this.reportStartX -= 2;
			this.reportStartY -= 2;
		}
		if (this.reportTable.getYAxis() == null) {
			this.reportStartX -= 2;
		}
	}

	/**
	 * Recomputed for every sheet from the same X axis, so all sheets share the same column layout.
	 */
	private void setDimensions() {
		this.colLabelLength = this.reportTable.getXAxis().getData()
				.numLeaves();
		this.colLabelDepth = this.reportTable.getXAxis().getData()
				.height();
	}

	/**
	 * The sheet label sits one column right of and two rows below the report label position.
	 */
	private void setReportSubLabel(Sheet templateSheet, KeyValue sheet)
			throws ValidationException {
		String locLabel = sheet.getValue();
		putReportLabel(templateSheet, this.style.getLabelX() + 1,
				this.style.getLabelY() + 2,
				locLabel);
	}
	
	/**
	 * A label given through setReportLabel overrides the table's own verbose label.
	 */
	private void setReportLabel(Sheet templateSheet) {
		String label = (this.reportLabel == null) ? this.reportTable
				.getVerboseReportLabel() : this.reportLabel;
		putReportLabel(templateSheet, this.style.getLabelX(),
				this.style.getLabelY(), label);
	}

	private void putReportLabel(Sheet templateSheet, int labelX, int labelY,
			String value) {
		Row labelRow = templateSheet.createRow(labelY);
		Cell labelCell = null;
		// Cells run from labelX to the last data column; e.g. labelX 1, start 5 and 3 columns fill
		// cells 1 to 7, with 1 as begin, 2 to 6 as middle and 7 as end. A single cell ends with
		// the end style, and if labelX is past the last column no cell is created.
		for (int x = labelX; x <= this.reportStartX + this.colLabelLength - 1; x++) {
			labelCell = labelRow.createCell(x);
			if (x == labelX) {
				labelCell
				.setCellStyle(this.style.getReportLabelBegin());
				labelCell.setCellValue(value);
			} else {
				labelCell
				.setCellStyle(this.style.getReportLabelInt());
			}
		}
		if (labelCell != null)
			labelCell.setCellStyle(this.style.getReportLabelEnd());
	}

	// Column Labels
	private Row[] createRowsForColumnLabels(int ht, Sheet templateSheet) {
		// Creates one row per heading level plus one extra row for the column codes; only heading
		// rows get the heading height.
		Row[] rowArr = new Row[ht + 1];
		for (int y = 0; y <= ht; y++) {
			rowArr[y] = templateSheet.createRow(this.reportStartY + y);
			if (y < ht)
				rowArr[y].setHeightInPoints(this.style.headingHeight());
		}
		return rowArr;
	}
	
	/**
	 * Writes each leaf's ancestor labels top-down so each heading row holds one tree level, then
	 * puts the leaf code in the code row and records the column locator.
	 */
	private void fillColumnLabels(Node data, int width, Row[] rowArr, int ht,
			Sheet templateSheet) {
		List<Node> leafNodeList = data.getLeafNodeList();
		for (int x = 0; x < width; x++) {
			Node leafNode = leafNodeList.get(x);
			// E.g. a leaf under root, A and A1 with three heading rows gives A in row 0, A1 in row
			// 1, and a blank cell with the end style in row 2.
			List<String> labelList = getLabelList(leafNode);
			String leafCode = leafNode.getData().getReportCode();
			for (int y = 0; y < ht; y++) {
				String label = null;
				Cell cell = rowArr[y].createCell(this.reportStartX + x);

				templateSheet.setColumnWidth(this.reportStartX + x,
						this.style.dataColumnWidth());

				if (y < labelList.size())
					label = labelList.get(y);
				if (label != null) {
					cell.setCellValue(label);
					cell.setCellStyle(this.style.getColLabBegin());
				} else {
					if (y == ht - 1)
						cell.setCellStyle(this.style.getColLabEnd());
					else
						cell.setCellStyle(this.style.getColLabOth());
				}
			}
			// Column code
			Cell cell = rowArr[ht].createCell(this.reportStartX + x);
			templateSheet.setColumnWidth(this.reportStartX + x,
					this.style.dataColumnWidth());
			cell.setCellValue(leafCode);
			cell.setCellStyle(this.style.getGeneric());
			// The recorded column index is the one the fill phase later writes data into for this
			// code.
			addColLoc(templateSheet.getSheetName(), new AxisLocator(leafCode,
					this.reportStartX + x));
		}
	}

	// Check if the cell is blank
	private boolean isBlank(Cell cell) {
		// Cells created without a value read back as an empty string, so they count as blank here.
		return cell.getStringCellValue().equals("");
	}

	// Column
	private void mergeParentColumns(Node data, int width, Row[] rowArr, int ht,
			Sheet templateSheet) {
		// Merges runs of equal, non-blank labels next to each other in each heading row into one
		// region; the extra code row keeps the row below any heading row present for the style
		// checks.
		for (int y = 0; y < ht; y++) {
			// The scan stops one column before the last, so that the next cell to the right always
			// exists; with a single column nothing is merged.
			for (int x = this.reportStartX; x < this.reportStartX - 1 + width; x++) {
				Cell cell = rowArr[y].getCell(x);
				String cellLabel = cell.getStringCellValue();
				if (!isBlank(cell)) {
					Cell nextCell = rowArr[y].getCell(x + 1);
					String nextCellLabel = nextCell.getStringCellValue();
					if (!isBlank(nextCell)) {
						int mergeStart = x;
						int mergeEnd = x;
						// mergeEnd ends one past the last matching cell; the break stops the run
						// at the last data column.
						while (!isBlank(nextCell) && cellLabel.equals(nextCellLabel)) {
							x++;
							mergeEnd++;
							if (x >= this.reportStartX + width)
								break;
							// The first step styles the run's start cell; later steps style the
							// cells inside it, choosing the alternate styles when the cell below
							// is blank.
							if (mergeStart == mergeEnd - 1) {
								CellStyle cellStyle;
								Cell belowCell = rowArr[y + 1].getCell(x - 1);
								if (isBlank(belowCell))
									cellStyle = this.style.getMergeBeginAlt();
								else
									cellStyle = this.style.getMergeBegin();
								cell.setCellStyle(cellStyle);
							} else {
								CellStyle cellStyle;
								Cell belowCell = rowArr[y + 1].getCell(x);
								if (isBlank(belowCell))
									cellStyle = this.style.getMergeIntAlt();
								else
									cellStyle = this.style.getMergeInt();
								nextCell.setCellStyle(cellStyle);
							}
							nextCell = rowArr[y].getCell(x);
							nextCellLabel = nextCell.getStringCellValue();
						}
						// E.g. equal labels at columns 5 and 6 end with mergeEnd 7, so column 6
						// gets the end style and columns 5 to 6 are merged.
						if (mergeStart != mergeEnd) {
							nextCell = rowArr[y].getCell(mergeEnd - 1);
							Cell belowCell = rowArr[y + 1]
									.getCell(mergeEnd - 1);
							CellStyle cellStyle;
							if (isBlank(belowCell))
								cellStyle = this.style.getMergeEndAlt();
							else
								cellStyle = this.style.getMergeEnd();
							nextCell.setCellStyle(cellStyle);
							templateSheet.addMergedRegion(new CellRangeAddress(y
									+ this.reportStartY, y + this.reportStartY,
									mergeStart, mergeEnd - 1));
							// Stepping back one lets the loop's increment continue at the first
							// cell after the run.
							x--;
						}
					}
				}
			}
		}
	}

	/**
	 * The merge step reads the labels written by the fill step, so their order must stay.
	 */
	private void generateColumnLabels(TableAxis axis, Sheet templateSheet) {
		Row[] rowArr = createRowsForColumnLabels(this.colLabelDepth,
				templateSheet);
		fillColumnLabels(axis.getData(), this.colLabelLength, rowArr,
				this.colLabelDepth, templateSheet);
		mergeParentColumns(axis.getData(), this.colLabelLength, rowArr,
				this.colLabelDepth, templateSheet);
	}

	// Row Labels
	private void generateRowLabels(TableAxis axis, Sheet templateSheet)
			throws ValidationException {
		// Row labels start below the heading rows and the code row; e.g. start row 5 with two
		// heading levels gives first row 8, with labels in column 3 and codes in column 4 for
		// start column 5.
		int Y_START_Y = this.reportStartY + this.colLabelDepth + 1;
		int Y_START_X = this.reportStartX - 2;
		if (axis != null) {
			createRowLabels(Y_START_X, Y_START_Y, axis.getData(), 0,
					templateSheet);
			templateSheet.setColumnWidth(Y_START_X, this.style.labelColumnWidth());
		} else
			createRowsForDynamicRows(Y_START_Y, templateSheet);
	}

	// Check if the row can be skipped
	private boolean skipRow(String row, String sheet) {
		// A row is skipped when no column of the sheet has a value for it in the report data.
		List<AxisLocator> colsList = this.cols.get(sheet);
		boolean skip = true;
		for (AxisLocator col : colsList) {
			String value = this.reportData
					.getValue(col.getCode(), row, sheet);
			if (value != null) {
				skip = false;
				break;
			}
		}
		return skip;
	}

	// Row
	private void createRowsForDynamicRows(int rowPos, Sheet templateSheet)
			throws ValidationException {
		// Without a Y axis the rows come only from the report data, so missing rows are an error.
		if (this.reportData.getRows() == null)
			throw new ValidationException(
					ResourceBundleEnum.ROW_DATA_NULL.getResource(this.context
							.getLocale()));
		for (Map.Entry<String, String> row : this.reportData.getRows()) {
			if (skipRow(row.getKey(), templateSheet.getSheetName()))
				continue;
			// Skipped rows take no position, so the rows kept stay next to each other.
			createRow(row.getKey(), templateSheet, rowPos++);
		}
	}

	// Row
	private Row createRow(String key, Sheet templateSheet, int rowPos) {
		// The row locator keeps the same index used here, so the fill phase finds this row with
		// getRow.
		Row row = templateSheet.createRow(rowPos);
		addRowLoc(templateSheet.getSheetName(), new AxisLocator(key, rowPos));
		return row;
	}

	// Row
	private int createRowLabels(int x, int y, Node data, int i, Sheet templateSheet) {
		// Writes the children depth-first, each on the next row, and returns the next free row;
		// the node passed in is not written itself.
		if (data == null)
			return 0;
		for (Node child : data.getChildren()) {
			int rowPos = y++;
			Row row = createRow(child.getData().getReportCode(), templateSheet,
					rowPos);
			Cell cell = row.createCell(x);
			Cell cellCode = row.createCell(x + 1);
			cell.setCellValue(child.getData().getReportLabel());
			cellCode.setCellValue(child.getData().getReportCode());
			cell.setCellStyle(this.style.getRowLabel(i));
			cellCode.setCellStyle(this.style.getRowCode());
			// Abstract rows get no code and an abstract label style, but still get a row locator.
			if (child.getData().isAbstract()) {
				cellCode.setCellValue("");
				cell.setCellStyle(this.style.getRowLabelAbs(i));
			}
			// The depth argument grows by one per level, which the row label styles receive.
			if (child.getChildren() != null)
				y = createRowLabels(x, y, child, i + 1, templateSheet);
		}
		return y;
	}

	/**
	 * Creates the per-sheet list on first use and appends, so locators keep their render order.
	 */
	private void addLoc(Map<String, List<AxisLocator>> locMap,
			String templateSheet, AxisLocator axisLocator) {
		List<AxisLocator> locator = locMap.get(templateSheet);
		if (locator == null) {
			locator = new ArrayList<>();
			locMap.put(templateSheet, locator);
		}
		locator.add(axisLocator);
	}

	private void addColLoc(String templateSheet, AxisLocator axisLocator) {
		addLoc(this.cols, templateSheet, axisLocator);
	}

	private void addRowLoc(String templateSheet, AxisLocator axisLocator) {
		addLoc(this.rows, templateSheet, axisLocator);
	}

	/**
	 * Returns the labels from the top ancestor down to the leaf, leaving out the root, which has
	 * no parent.
	 */
	private List<String> getLabelList(Node leafNode) {
		List<String> labelList = new ArrayList<>();
		String label = leafNode.getData().getReportLabel();
		// With debug logging the code is appended to each label, which also changes which headers
		// count as equal when merging.
		if (logger.isDebugEnabled())
			label = label + "-" + leafNode.getData().getReportCode();
		labelList.add(label);

		Node parent = leafNode.getParent();
		while (parent != null) {
			String parentLabel = parent.getData().getReportLabel();
			if (logger.isDebugEnabled())
				parentLabel = parentLabel + "-" + parent.getData().getReportCode();
			if (parent.getParent() != null)
				labelList.add(parentLabel);
			parent = parent.getParent();
		}
		Collections.reverse(labelList);
		return labelList;
	}

	public void setReportData(ReportData passedReportData) {
		this.reportData = passedReportData;
	}

	public void setReportErrors(ReportErrors passedReportErrors) {
		this.reportErrors = passedReportErrors;
	}

	/**
	 * Replaces any earlier errors; the warning set is never left null, so every message not in it
	 * is styled as an error.
	 */
	public void setReportErrorsAndWarnings(ReportErrorsAndWarnings errorNWarn) {
		this.reportErrors = errorNWarn.getReportErrors();
		this.reportWarnings = errorNWarn.getWarnings();
		if (this.reportWarnings == null)
			this.reportWarnings = new HashSet<>();
	}

	// Method to add new type of a miscellaneous error
	public void addErrors(Map<CellLocator, List<ErrorMsg>> passedErrors) {
		// A null map is ignored; every other map is kept and checked in order for each cell.
		if (passedErrors == null)
			return;
		if (this.miscErrors == null)
			this.miscErrors = new ArrayList<>();
		this.miscErrors.add(passedErrors);
	}

	public void setDuplicateValues(List<DuplicateDataPoints> dupChkList) {
		this.dupValues = dupChkList;
	}

	/**
	 * Cells in this list are the valid ones; any cell not in it is greyed, emptied and gets no
	 * comments.
	 */
	public void setValidCells(List<CellLocator> passedGreyCells) {
		this.validCells = passedGreyCells;
	}
	
	public Map<String, Map<String, String>> getSheetCodeMap() {
		return sheetCodeMap;
	}

	/**
	 * Used only when writing the report, where the entry for the output file name renames its
	 * sheets.
	 */
	public void setSheetCodeMap(Map<String, Map<String, String>> sheetCodeMap) {
		this.sheetCodeMap = sheetCodeMap;
	}

}

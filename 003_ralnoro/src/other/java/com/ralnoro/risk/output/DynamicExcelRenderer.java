/*
 * Fills an XSSF workbook from an iterator of tuple values through the Renderer base class, then
 * styles every sheet once the iterator runs out. render installs a 13-point Calibri font before
 * delegating, and hasNext triggers the styling pass whenever the base iterator reports no more
 * values. That pass evaluates all formulas, then uses the SheetIterator's per-sheet header extents
 * to set column widths and to give row-header, data and column-header cells shared fills and
 * borders. Borders depend on cell content: empty cells are treated as continuations of a label
 * above or beside them, so the borders imitate merged regions without merging cells.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.risk.output.generators.XlsxGenerator;

import java.awt.Color;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Renders tuple values into an XSSF workbook and, once all values are written,
 * applies widths, borders and fill styles to the header cells of every sheet.
 */
public class DynamicExcelRenderer extends Renderer {

	// Instance of the logs for debugging
	private static final Log logger = LogFactory.getLog(XlsxGenerator.class);

	/**
	 * Looked up by sheet name during styling to find how many row-header columns and column-header
	 * rows each sheet has.
	 */
	private SheetIterator _sheetIterator;
	
	/**
	 * Creates a renderer writing into the given workbook, using the sheet iterator
	 * to look up the header extents of each sheet.
	 */
    public DynamicExcelRenderer(SheetIterator sheetIterator, XSSFWorkbook excelWorkbook) {
    	
    	// The workbook is kept as the base class template; getTemplate later returns it for font
    	// and cell-style creation.
    	this.setTemplate(excelWorkbook);
    	this._sheetIterator = sheetIterator;

    }
    
    @Override
    public void render(Iterator<TupleValue<?>> it) {
    	
		// The font is created and set before super.render so that every style built during styling
		// can share it; setFont is called only here in this class, so styling relies on render
		// having run first.
		Font font = getTemplate().createFont();
		font.setFontHeightInPoints((short) 13);
		font.setFontName("Calibri");
		this.setFont(font);
				
    	super.render(it);
    }
		
	@Override
	public boolean hasNext(final Iterator<TupleValue<?>> it) {
		
		// Styling is tied to the iterator's exhaustion so it runs after every value has been
		// written. It runs each time this returns false, so a repeated call styles again and adds
		// more cell styles to the workbook.
		boolean hasNext = super.hasNext(it);
		
		if(!hasNext)
			this.applyStyles();

    	return hasNext;
	}
		
    private void applyStyles() {
    	
    	XSSFWorkbook workbook = this.getTemplate();
    	
    	try {
    		/**
    		 * Evaluate all formula cells before styling; styling is skipped if this fails.
    		 */
    		XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
    	}
    	catch (Exception e) {
   			// The exception is logged and not rethrown, so the workbook keeps its values but no
   			// sheet is styled, and hasNext still returns false.
   			logger.error("ERROR: Evaluating Formula Cells threw an exception:");
   			logger.error(e);
   			return;
    	}

        
    	/**
    	 * Run through the sheets in the workbook and apply styles
    	 */
    	for(int s=0; s < workbook.getNumberOfSheets(); s++) {
            XSSFSheet sheet = workbook.getSheetAt(s);
            
            // The row-header extent is treated as a zero-based column index, hence the +1 to get a
            // count: a maximum index of 2 gives three row-header columns, 0 to 2.
            int numRowHeaderColumns = _sheetIterator.getRowHeaderMaxColumnIndex(sheet.getSheetName()) + 1;
            // This value is used directly as a row count without +1, so rows 0 to
            // numColumnHeaderRows-1 are styled as column headers; a value of 2 covers rows 0 and
            // 1.
            int numColumnHeaderRows = _sheetIterator.getColumnHeaderMaxRowIndex(sheet.getSheetName());

            /**
    		 * Initial column widths
    		 */
    		for(int i=0; i< numRowHeaderColumns; i++)
    			sheet.setColumnWidth(i, (10)*128);
    		// Widths are in 1/256 of a character, so 10*128 is five characters and 36*128 is
    		// eighteen; the row-header widths set just above are replaced by the row-header pass
    		// below.
    		sheet.setColumnWidth(numRowHeaderColumns, (36)*128);
            
            boolean parentHeaderFlags[] = null;
            
            int numCols = 0;
    		for(int r=0; r< numColumnHeaderRows; r++) {
    			// getLastCellNum is one past the last cell index, so numCols is an exclusive bound
    			// on data columns. Every column-header row must exist, because a missing row makes
    			// getRow return null here.
    			numCols = Math.max(numCols, sheet.getRow(r).getLastCellNum());
    		}
    		// One flag per column, set when a column-header cell in that column has text and kept
    		// across header rows, so empty cells lower down know a parent label sits above them.
    		parentHeaderFlags = new boolean[numCols];
    		for(int c=numRowHeaderColumns; c < numCols; c++) {
    			sheet.setColumnWidth(c, (36)*128);
    		}
            
            
    		// The styles in each group share fill, wrapped text, the renderer's font and top
    		// alignment and differ only in which borders are thin. They are created anew for each
    		// sheet, so every sheet adds its own set to the workbook.
    		XSSFCellStyle singleCellCS = workbook.createCellStyle();
    		singleCellCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		singleCellCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		singleCellCS.setWrapText(true);
    		singleCellCS.setFont(this.getFont());
    		singleCellCS.setBorderBottom(XSSFCellStyle.BORDER_THIN);
    		singleCellCS.setBorderTop(XSSFCellStyle.BORDER_THIN);
    		singleCellCS.setBorderRight(XSSFCellStyle.BORDER_THIN);
    		singleCellCS.setBorderLeft(XSSFCellStyle.BORDER_THIN);
    		singleCellCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
    		
    		// Without a bottom border, a label visually runs down into the empty cells that
    		// continue it.
    		XSSFCellStyle firstMergedCS = workbook.createCellStyle();
    		firstMergedCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		firstMergedCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		firstMergedCS.setWrapText(true);
    		firstMergedCS.setFont(getFont());
    		firstMergedCS.setBorderBottom(XSSFCellStyle.BORDER_NONE);
    		firstMergedCS.setBorderTop(XSSFCellStyle.BORDER_THIN);
    		firstMergedCS.setBorderRight(XSSFCellStyle.BORDER_THIN);
    		firstMergedCS.setBorderLeft(XSSFCellStyle.BORDER_THIN);
    		firstMergedCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            
    		// Also drops the right border, for a label whose next cell hasSubtotal reports as
    		// missing, numeric or empty, so the label joins the subtotal band to its right.
    		XSSFCellStyle firstMergedSubtotalCS = workbook.createCellStyle();
    		firstMergedSubtotalCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		firstMergedSubtotalCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		firstMergedSubtotalCS.setWrapText(true);
    		firstMergedSubtotalCS.setFont(getFont());
    		firstMergedSubtotalCS.setBorderBottom(XSSFCellStyle.BORDER_NONE);
    		firstMergedSubtotalCS.setBorderTop(XSSFCellStyle.BORDER_THIN);
    		firstMergedSubtotalCS.setBorderRight(XSSFCellStyle.BORDER_NONE);
    		firstMergedSubtotalCS.setBorderLeft(XSSFCellStyle.BORDER_THIN);
    		firstMergedSubtotalCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            
    		// Side borders only, for empty cells inside a vertical run.
    		XSSFCellStyle middleMergedCS = workbook.createCellStyle();
    		middleMergedCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		middleMergedCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		middleMergedCS.setWrapText(true);
    		middleMergedCS.setFont(getFont());
    		middleMergedCS.setBorderBottom(XSSFCellStyle.BORDER_NONE);
    		middleMergedCS.setBorderTop(XSSFCellStyle.BORDER_NONE);
    		middleMergedCS.setBorderRight(XSSFCellStyle.BORDER_THIN);
    		middleMergedCS.setBorderLeft(XSSFCellStyle.BORDER_THIN);
    		middleMergedCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            
    		// Closes a vertical run with a bottom border.
    		XSSFCellStyle lastMergedCS = workbook.createCellStyle();
    		lastMergedCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		lastMergedCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		lastMergedCS.setWrapText(true);
    		lastMergedCS.setFont(getFont());
    		lastMergedCS.setBorderBottom(XSSFCellStyle.BORDER_THIN);
    		lastMergedCS.setBorderTop(XSSFCellStyle.BORDER_NONE);
    		lastMergedCS.setBorderRight(XSSFCellStyle.BORDER_THIN);
    		lastMergedCS.setBorderLeft(XSSFCellStyle.BORDER_THIN);
    		lastMergedCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            
    		// Top and bottom only, so neighbouring subtotal cells read as one horizontal band;
    		// lastSubtotalCS adds the right border in the final row-header column.
    		XSSFCellStyle subtotalCS = workbook.createCellStyle();
    		subtotalCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		subtotalCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		subtotalCS.setWrapText(true);
    		subtotalCS.setFont(getFont());
    		subtotalCS.setBorderBottom(XSSFCellStyle.BORDER_THIN);
    		subtotalCS.setBorderTop(XSSFCellStyle.BORDER_THIN);
    		subtotalCS.setBorderRight(XSSFCellStyle.BORDER_NONE);
    		subtotalCS.setBorderLeft(XSSFCellStyle.BORDER_NONE);
    		subtotalCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            
    		XSSFCellStyle lastSubtotalCS = workbook.createCellStyle();
    		lastSubtotalCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		lastSubtotalCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		lastSubtotalCS.setWrapText(true);
    		lastSubtotalCS.setFont(getFont());
    		lastSubtotalCS.setBorderBottom(XSSFCellStyle.BORDER_THIN);
    		lastSubtotalCS.setBorderTop(XSSFCellStyle.BORDER_THIN);
    		lastSubtotalCS.setBorderRight(XSSFCellStyle.BORDER_THIN);
    		lastSubtotalCS.setBorderLeft(XSSFCellStyle.BORDER_NONE);
    		lastSubtotalCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            
            /**
    		 * Apply Row Header Styles
    		 */
    		int lastRowNum = sheet.getLastRowNum();
    		// Walks each row-header column down every row below the column headers; each row in
    		// that range must exist, because getRow returns null for a missing row.
    		for(int c=0; c< numRowHeaderColumns; c++) {
    			
    			int maxLen = 0;
    			
    			for(int r=numColumnHeaderRows; r<= lastRowNum; r++) {
    				XSSFRow row = sheet.getRow(r);
    				// CREATE_NULL_AS_BLANK makes missing cells blank, so getStringCellValue yields
    				// an empty string instead of the cell being null.
    				XSSFCell cell = row.getCell(c, Row.CREATE_NULL_AS_BLANK);
    				
    				// Three cases: an empty cell with text to its left is a subtotal, another
    				// empty cell continues the label above, and a cell with text starts a run.
    				// Example: with three row-header columns and a row of "A", "", "", column 0
    				// starts a run and columns 1 and 2 are subtotals, column 2 taking
    				// lastSubtotalCS because c+1 equals 3.
    				boolean isSubtotalCell = isSubtotalCell(cell);
    				
    				if(isSubtotalCell)
    					cell.setCellStyle(c+1==numRowHeaderColumns ? lastSubtotalCS : subtotalCS);
    				else if(cell.getStringCellValue().isEmpty())
        				cell.setCellStyle(isLastMergedCell(cell) ? lastMergedCS : middleMergedCS);
    				else {
    					maxLen = Math.max(maxLen, cell.getStringCellValue().length());
    					// A labeled cell is a run of one, with all four borders, when the next row
    					// already has text to its left or when it sits on the last row.
    					if(isLastMergedCell(cell))
        					cell.setCellStyle(singleCellCS);
        				else
        					cell.setCellStyle(hasSubtotal(cell) ? firstMergedSubtotalCS : firstMergedCS);
    				}

    				
    			}

				// Every row-header column ends at 36*128 in place of the 10*128 set earlier.
				sheet.setColumnWidth(c, (36)*128);
    			
    		}

    		/**
    		 * Apply No Value Styles
    		 */

    		for(int r=1; r <= sheet.getLastRowNum(); r++) {
    			// This pass starts at row 1 whatever the header height, so it also visits
    			// column-header rows; the column-header pass below reassigns only the cells whose
    			// border flags match one of its cases.
    			XSSFRow row = sheet.getRow(r);
    			
    			if(row == null)
    				continue;
    			
    			// A row is blank only if every data column from the first after the row headers up
    			// to numCols is blank; the first non-blank cell ends the scan.
    			boolean isBlank = true;
    			
    			for(int c=numRowHeaderColumns; c< numCols; c++) {
    				XSSFCell cell = row.getCell(c, Row.CREATE_NULL_AS_BLANK);
    				// Only CELL_TYPE_BLANK counts; a cell holding an empty string is a string cell
    				// and makes the row non-blank.
    				if(cell.getCellType() != XSSFCell.CELL_TYPE_BLANK) {
    					isBlank = false;
    					break;
    				}
    			}
    			
    			for(int c=numRowHeaderColumns; c< numCols; c++) {
    				XSSFCell cell = row.getCell(c, Row.CREATE_NULL_AS_BLANK);
    				// Fully blank rows get singleCellCS so empty data still shows the fill and a
    				// grid.
    				if(isBlank)
    					cell.setCellStyle(singleCellCS);
    				else {
    					// The cell's existing style object is changed in place, so every other
    					// cell sharing that style gains the same four borders.
    					XSSFCellStyle xcs = cell.getCellStyle();
    					xcs.setBorderBottom(XSSFCellStyle.BORDER_THIN);
    		    		xcs.setBorderTop(XSSFCellStyle.BORDER_THIN);
    		    		xcs.setBorderRight(XSSFCellStyle.BORDER_THIN);
    		    		xcs.setBorderLeft(XSSFCellStyle.BORDER_THIN);
    				}
    				
    			}
    		}
    		
    		/**
    		 * Apply Column Header Styles
    		 */
    		XSSFCellStyle allCS = workbook.createCellStyle();
    		// allCS and the six styles after it cover the border combinations the flags below can
    		// produce, each named by its thin sides.
    		allCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		allCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		allCS.setWrapText(true);
    		allCS.setFont(getFont());
    		allCS.setBorderBottom(XSSFCellStyle.BORDER_THIN);
    		allCS.setBorderTop(XSSFCellStyle.BORDER_THIN);
    		allCS.setBorderRight(XSSFCellStyle.BORDER_THIN);
    		allCS.setBorderLeft(XSSFCellStyle.BORDER_THIN);
    		allCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            
    		XSSFCellStyle topLeftCS = workbook.createCellStyle();
    		topLeftCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		topLeftCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		topLeftCS.setWrapText(true);
    		topLeftCS.setFont(getFont());
    		topLeftCS.setBorderBottom(XSSFCellStyle.BORDER_NONE);
    		topLeftCS.setBorderTop(XSSFCellStyle.BORDER_THIN);
    		topLeftCS.setBorderRight(XSSFCellStyle.BORDER_NONE);
    		topLeftCS.setBorderLeft(XSSFCellStyle.BORDER_THIN);
    		topLeftCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            
    		XSSFCellStyle leftRightCS = workbook.createCellStyle();
    		leftRightCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		leftRightCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		leftRightCS.setWrapText(true);
    		leftRightCS.setFont(getFont());
    		leftRightCS.setBorderBottom(XSSFCellStyle.BORDER_NONE);
    		leftRightCS.setBorderTop(XSSFCellStyle.BORDER_NONE);
    		leftRightCS.setBorderRight(XSSFCellStyle.BORDER_THIN);
    		leftRightCS.setBorderLeft(XSSFCellStyle.BORDER_THIN);
    		leftRightCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            
    		XSSFCellStyle leftRightBottomCS = workbook.createCellStyle();
    		leftRightBottomCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		leftRightBottomCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		leftRightBottomCS.setWrapText(true);
    		leftRightBottomCS.setFont(getFont());
    		leftRightBottomCS.setBorderBottom(XSSFCellStyle.BORDER_THIN);
    		leftRightBottomCS.setBorderTop(XSSFCellStyle.BORDER_NONE);
    		leftRightBottomCS.setBorderRight(XSSFCellStyle.BORDER_THIN);
    		leftRightBottomCS.setBorderLeft(XSSFCellStyle.BORDER_THIN);
    		leftRightBottomCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            
    		XSSFCellStyle topBottomCS = workbook.createCellStyle();
    		topBottomCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		topBottomCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		topBottomCS.setWrapText(true);
    		topBottomCS.setFont(getFont());
    		topBottomCS.setBorderBottom(XSSFCellStyle.BORDER_THIN);
    		topBottomCS.setBorderTop(XSSFCellStyle.BORDER_THIN);
    		topBottomCS.setBorderRight(XSSFCellStyle.BORDER_NONE);
    		topBottomCS.setBorderLeft(XSSFCellStyle.BORDER_NONE);
    		topBottomCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            
    		XSSFCellStyle topRightBottomCS = workbook.createCellStyle();
    		topRightBottomCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		topRightBottomCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		topRightBottomCS.setWrapText(true);
    		topRightBottomCS.setFont(getFont());
    		topRightBottomCS.setBorderBottom(XSSFCellStyle.BORDER_THIN);
    		topRightBottomCS.setBorderTop(XSSFCellStyle.BORDER_THIN);
    		topRightBottomCS.setBorderRight(XSSFCellStyle.BORDER_THIN);
    		topRightBottomCS.setBorderLeft(XSSFCellStyle.BORDER_NONE);
    		topRightBottomCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
            
    		XSSFCellStyle topLeftBottomCS = workbook.createCellStyle();
    		topLeftBottomCS.setFillForegroundColor(new XSSFColor(new Color(0xF4, 0xF4, 0xF4)));
    		topLeftBottomCS.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    		topLeftBottomCS.setWrapText(true);
    		topLeftBottomCS.setFont(getFont());
    		topLeftBottomCS.setBorderBottom(XSSFCellStyle.BORDER_THIN);
    		topLeftBottomCS.setBorderTop(XSSFCellStyle.BORDER_THIN);
    		topLeftBottomCS.setBorderRight(XSSFCellStyle.BORDER_NONE);
    		topLeftBottomCS.setBorderLeft(XSSFCellStyle.BORDER_THIN);
    		topLeftBottomCS.setVerticalAlignment(XSSFCellStyle.VERTICAL_TOP);
                    
    		for(int r=0; r< numColumnHeaderRows; r++) {
    			XSSFRow row = sheet.getRow(r);
    			
    			for(int c=numRowHeaderColumns; c< numCols; c++) {
    				XSSFCell cell = row.getCell(c, Row.CREATE_NULL_AS_BLANK);
    				
    				
    				boolean drawLeft = false;
    				// The right border defaults on only in the last data column and the bottom
    				// border only in the last column-header row.
    				boolean drawRight = c+1 == numCols;
    				boolean drawTop = false;
    				boolean drawBottom = r+1 == numColumnHeaderRows;
    				
    				
    				// A labeled header cell opens a box with top and left borders and marks its
    				// column as having a parent label for the rows below.
    				if(!cell.getStringCellValue().isEmpty()) {
    					drawTop = true;
    					drawLeft = true;
    					parentHeaderFlags[c] = true;
    				}
    				else {
    					/**
    					 * Below a parent header, draw the left and right borders
    					 */
    					if(parentHeaderFlags[c]) {
    						drawLeft = true;
    						drawRight = true;
    					}
    					// If there has not been a parent header, draw top and bottom borders
    					else {
    						// With no label in this column in this or any earlier header row, the
    						// cell is treated as part of a horizontal span and gets top and bottom
    						// borders.
    						drawTop = true;
    						drawBottom = true;
    					}
    				}
    				
    				
    				// Examples: a label in an inner column of a non-last header row gives left and
    				// top only, so topLeftCS; an empty cell under a label in the last header row
    				// gives left, right and bottom, so leftRightBottomCS. Combinations not listed,
    				// such as a label in the last column of a non-last header row (left, top,
    				// right), keep the style the cell already had.
    				if(drawLeft && drawTop && !drawBottom && !drawRight)
    					cell.setCellStyle(topLeftCS);
    				else if(!drawLeft && drawTop && drawBottom && !drawRight)
    					cell.setCellStyle(topBottomCS);
    				else if(drawLeft && !drawTop && !drawBottom && drawRight)
    					cell.setCellStyle(leftRightCS);
    				else if(drawLeft && drawTop && drawBottom && drawRight)
    					cell.setCellStyle(allCS);
    				else if(drawLeft && !drawTop && drawBottom && drawRight)
    					cell.setCellStyle(leftRightBottomCS);
    				else if(!drawLeft && drawTop && drawBottom && drawRight)
    					cell.setCellStyle(topRightBottomCS);
    				else if(drawLeft && drawTop && drawBottom && !drawRight)
    					cell.setCellStyle(topLeftBottomCS);

    			}
    			
    			
    		}
    	}
    	
    }

	/**
	 * True only for an empty cell with some non-empty cell to its left in the same row; a cell
	 * with text is never a subtotal. Example: in a row "X", "", column 1 is a subtotal, while in
	 * "", "" neither cell is.
	 */
	private boolean isSubtotalCell(XSSFCell cell) {
		boolean rc = false;
		
		if(cell.getStringCellValue().isEmpty()) {
		
			XSSFRow row = cell.getRow();
			for(int i=0; i<cell.getColumnIndex(); i++) {
				// RETURN_BLANK_AS_NULL makes missing and blank cells null, so only cells with text
				// count.
				XSSFCell prevCell = row.getCell(i, Row.RETURN_BLANK_AS_NULL);
				if(prevCell != null && !prevCell.getStringCellValue().isEmpty()) {
					rc = true;
					break;
				}
			}
		
		}
		
		
		return rc;
	}
	
	/**
	 * True on the sheet's last row, or when the next row has text in any column left of this one,
	 * which starts a new group and so ends the current run. In column 0 the loop checks nothing,
	 * so the result is false unless the cell is on the last row.
	 */
	private boolean isLastMergedCell(XSSFCell cell) {

		boolean rc = false;
	
		XSSFSheet sheet = cell.getSheet();
		if(cell.getRowIndex() != sheet.getLastRowNum()) {
			// The next row must exist; a missing row makes getRow return null and the loop below
			// fails on it.
			XSSFRow nextRow = sheet.getRow(cell.getRowIndex()+1);
			for(int i=0; i<cell.getColumnIndex(); i++) {
				XSSFCell nextCell = nextRow.getCell(i, Row.RETURN_BLANK_AS_NULL);
				if(nextCell != null && !nextCell.getStringCellValue().isEmpty()) {
					rc = true;
					break;
				}
			}
		}
		else 
			rc = true;
	
		return rc;
	}
	
	/**
	 * Looks only at the cell directly to the right: true when it is missing or blank (both null
	 * here), numeric, an empty string, or a formula with empty text. Example: a label in column 0
	 * with nothing in column 1 gives true, so it takes the style without a right border.
	 */
	private boolean hasSubtotal(XSSFCell cell) {
		
		boolean rc = false;
		
		XSSFRow row = cell.getRow();
		XSSFCell nextCell = row.getCell(cell.getColumnIndex()+1, Row.RETURN_BLANK_AS_NULL);
		
		if(
			nextCell == null || // Does the Next Cell Exist
			nextCell.getCellType() == XSSFCell.CELL_TYPE_NUMERIC || // or does it hold a number
			(nextCell.getCellType() == XSSFCell.CELL_TYPE_STRING && nextCell.getStringCellValue().isEmpty()) || // or was it a blank string
			// or an empty formula
			(nextCell.getCellType() == XSSFCell.CELL_TYPE_FORMULA && nextCell.getCellFormula().isEmpty())
				) { 
			rc = true;
		}
		
		
		return rc;
	}
}

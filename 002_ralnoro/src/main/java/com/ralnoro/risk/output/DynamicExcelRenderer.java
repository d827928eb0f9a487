package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.risk.output.generators.XlsxGenerator;

import java.awt.Color;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Renders the output as a data matrix to an Excel *.xlsx file.
 * A sheet iterator supplies the header dimensions of each sheet.
 * This class also evaluates any formula cells.
 * Additionally, this class hard codes stylistic formatting.
 *
 */

public class DynamicExcelRenderer extends Renderer
{
   private static final Log logger = LogFactory.getLog(XlsxGenerator.class);

   private SheetIterator _sheetIterator;

   /**
    * Constructor
    * @param sheetIterator - Supplies the row and column header dimensions of each sheet
    * @param excelWorkbook - The XSSFWorkBook to write to
    */
   public DynamicExcelRenderer(SheetIterator sheetIterator, XSSFWorkbook excelWorkbook)
   {
      this.setTemplate(excelWorkbook);
      this._sheetIterator = sheetIterator;
   }

   /**
    * Sets the default font for the workbook and then delegates the work to the
    * super class by calling its render function.
    */
   @Override
   public void render(Iterator<TupleValue<?>> tupleIterator)
   {
      //set default font for workbook
      Font font = this.getTemplate().createFont();
      // Every cell style created in applyStyles reuses this font through getFont, so it must be
      // set before super.render triggers styling.
      font.setFontHeightInPoints((short) 13);
      font.setFontName("Calibri");
      this.setFont(font);
      super.render(tupleIterator);
   }

   @Override
   public boolean hasNext(Iterator<TupleValue<?>> tupleIterator)
   {
      // Each call that finds no more tuples applies styles again and adds new cell styles to the
      // workbook, so callers should stop asking after the first false.
      boolean hasNext = super.hasNext(tupleIterator);
      if (!hasNext)
      {
         // Styling runs once, when the tuple stream is exhausted, so every cell has been written
         // before widths and borders are computed.
         applyStyles();
      }
      return hasNext;
   }


   /**
    * Apply various styles to the sheets in the workbook, and evaluate any and all formula cells.
    */
   private void applyStyles()
   {
       XSSFWorkbook workbook = this.getTemplate();
       try
       {
          // evaluate all formula cells
          XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
       } catch (Exception e) {
           // When evaluation fails, the method returns before any widths or styles are set, so the
           // workbook is left unstyled.
           logger.error("ERROR: Evaluating Formula Cells threw an exception:");
           logger.error(e);
           return;
       }

       for (int sheetIdx = 0; sheetIdx < workbook.getNumberOfSheets(); sheetIdx++)
       {
          XSSFSheet sheet = workbook.getSheetAt(sheetIdx);

          // The row header's max column index is zero based, so adding one gives the count of row
          // header columns, e.g. max index 2 gives a depth of 3.
          int rowHeaderDepth = this._sheetIterator.getRowHeaderMaxColumnIndex(sheet.getSheetName()) + 1;
          // This max row index is used as a row count: header rows 0 to colHeaderHeight-1 are
          // treated as column header, and data starts at colHeaderHeight.
          int colHeaderHeight = this._sheetIterator.getColumnHeaderMaxRowIndex(sheet.getSheetName());

          // set row header columns to a narrow width
          for (int col = 0; col < rowHeaderDepth; col++)
             sheet.setColumnWidth(col, 1280);

          // Sets the first data column's width; the loop below sets it again along with the rest.
          sheet.setColumnWidth(rowHeaderDepth, 4608);

          int maxCols = 0;
          for (int rowNum = 0; rowNum < colHeaderHeight; rowNum++)
          {
             // Assumes every column header row exists; getRow returns null for a row that was
             // never created. getLastCellNum is one past the last cell index, so maxCols is an
             // exclusive bound.
             maxCols = Math.max(maxCols, sheet.getRow(rowNum).getLastCellNum());
          }

          // set data columns width, whole columns of data columns are set with the same width as header columns
          for (int col = rowHeaderDepth; col < maxCols; col++)
          {
             sheet.setColumnWidth(col, 4608);
          }

          // set style for all cell in row headers for row fields and bottom row
          XSSFCellStyle singleCellCS = workbook.createCellStyle();
          // Every style in this method shares the same fill, font, wrapping and top alignment and
          // differs only in which of the four borders are thin.
          singleCellCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          singleCellCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          singleCellCS.setWrapText(true);
          singleCellCS.setFont(this.getFont());
          singleCellCS.setBorderBottom(BorderStyle.THIN);
          singleCellCS.setBorderTop(BorderStyle.THIN);
          singleCellCS.setBorderRight(BorderStyle.THIN);
          singleCellCS.setBorderLeft(BorderStyle.THIN);
          singleCellCS.setVerticalAlignment(VerticalAlignment.TOP);

          // set style for first merged cell in row headers for row fields
          XSSFCellStyle firstMergedCS = workbook.createCellStyle();
          firstMergedCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          firstMergedCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          firstMergedCS.setWrapText(true);
          firstMergedCS.setFont(this.getFont());
          firstMergedCS.setBorderBottom(BorderStyle.NONE);
          firstMergedCS.setBorderTop(BorderStyle.THIN);
          firstMergedCS.setBorderRight(BorderStyle.THIN);
          firstMergedCS.setBorderLeft(BorderStyle.THIN);
          firstMergedCS.setVerticalAlignment(VerticalAlignment.TOP);

          // set style for first merged cell in row headers for subtotal column
          XSSFCellStyle firstMergedSubtotalCS = workbook.createCellStyle();
          firstMergedSubtotalCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          firstMergedSubtotalCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          firstMergedSubtotalCS.setWrapText(true);
          firstMergedSubtotalCS.setFont(this.getFont());
          firstMergedSubtotalCS.setBorderBottom(BorderStyle.NONE);
          firstMergedSubtotalCS.setBorderTop(BorderStyle.THIN);
          firstMergedSubtotalCS.setBorderRight(BorderStyle.NONE);
          firstMergedSubtotalCS.setBorderLeft(BorderStyle.THIN);
          firstMergedSubtotalCS.setVerticalAlignment(VerticalAlignment.TOP);

          // set style for merged cell except last merged cell
          XSSFCellStyle middleMergedCS = workbook.createCellStyle();
          middleMergedCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          middleMergedCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          middleMergedCS.setWrapText(true);
          middleMergedCS.setFont(this.getFont());
          middleMergedCS.setBorderBottom(BorderStyle.NONE);
          middleMergedCS.setBorderTop(BorderStyle.NONE);
          middleMergedCS.setBorderRight(BorderStyle.THIN);
          middleMergedCS.setBorderLeft(BorderStyle.THIN);
          middleMergedCS.setVerticalAlignment(VerticalAlignment.TOP);

          // set style for last merged cell
          XSSFCellStyle lastMergedCS = workbook.createCellStyle();
          lastMergedCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          lastMergedCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          lastMergedCS.setWrapText(true);
          lastMergedCS.setFont(this.getFont());
          lastMergedCS.setBorderBottom(BorderStyle.THIN);
          lastMergedCS.setBorderTop(BorderStyle.NONE);
          lastMergedCS.setBorderRight(BorderStyle.THIN);
          lastMergedCS.setBorderLeft(BorderStyle.THIN);
          lastMergedCS.setVerticalAlignment(VerticalAlignment.TOP);

          // set style for merged cell for subtotal row header except last merged cell
          XSSFCellStyle subtotalCS = workbook.createCellStyle();
          subtotalCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          subtotalCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          subtotalCS.setWrapText(true);
          subtotalCS.setFont(this.getFont());
          subtotalCS.setBorderBottom(BorderStyle.THIN);
          subtotalCS.setBorderTop(BorderStyle.THIN);
          subtotalCS.setBorderRight(BorderStyle.NONE);
          subtotalCS.setBorderLeft(BorderStyle.NONE);
          subtotalCS.setVerticalAlignment(VerticalAlignment.TOP);

          // set style for last merged cell for subtotal row header
          XSSFCellStyle lastSubtotalCS = workbook.createCellStyle();
          lastSubtotalCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          lastSubtotalCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          lastSubtotalCS.setWrapText(true);
          lastSubtotalCS.setFont(this.getFont());
          lastSubtotalCS.setBorderBottom(BorderStyle.THIN);
          lastSubtotalCS.setBorderTop(BorderStyle.THIN);
          lastSubtotalCS.setBorderRight(BorderStyle.THIN);
          lastSubtotalCS.setBorderLeft(BorderStyle.NONE);
          lastSubtotalCS.setVerticalAlignment(VerticalAlignment.TOP);

          // apply border style and color and text value widths
          int lastRowTopCell = sheet.getLastRowNum();

          for (int col = 0; col < rowHeaderDepth; col++)
          {
             int len = 0;
             for (int row = colHeaderHeight; row <= lastRowTopCell; row++)
             {
                XSSFRow rowNext = sheet.getRow(row);
                // CREATE_NULL_AS_BLANK creates any missing cell so the whole row header grid
                // receives a style.
                XSSFCell sourceCell = rowNext.getCell(col, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                if (isSubtotalCell(sourceCell))
                {
                   // apply style for this detected subtotal cell
                   sourceCell.setCellStyle( (sourceCell.getColumnIndex() + 1 == rowHeaderDepth) ?
                                            lastSubtotalCS : subtotalCS);
                }
                else
                {
                   // For a non-subtotal cell, empty text marks a continuation of a merged run from
                   // the row above.
                   if (sourceCell.getStringCellValue().isEmpty())
                   {
                      // apply style for this detected middle merged cell
                      sourceCell.setCellStyle( isLastMergedCell(sourceCell) ?
                                               lastMergedCS : middleMergedCS );
                   }
                   else
                   {
                      // The longest label is tracked, but the width set below is fixed regardless
                      // of it.
                      len = Math.max(len, sourceCell.getStringCellValue().length());
                      // apply style for this detected first merged cell (or last not merged)
                      if (isLastMergedCell(sourceCell))
                      {
                         sourceCell.setCellStyle(singleCellCS);
                      }
                      else
                      {
                         sourceCell.setCellStyle( hasSubtotal(sourceCell) ? firstMergedSubtotalCS : firstMergedCS);
                      }
                   }
                }
             }
             // This fixed width replaces the narrower 1280 set earlier for row header columns.
             sheet.setColumnWidth(col, 4608);
          }

          // apply border to data table cells
          for (int row = 1; row <= sheet.getLastRowNum(); row++)
          {
             XSSFRow rowNext = sheet.getRow(row);
             if (rowNext != null )
             {
                // isContent is true when every data cell in the row is blank, which is the reverse
                // of what its name suggests.
                boolean isContent = true;
                // detect whether every data cell of the row is blank
                for (int col = rowHeaderDepth; col < maxCols; col++)
                {
                   XSSFCell sourceCell = rowNext.getCell(col, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                   // Any non-blank cell, including a numeric or formula cell, marks the row as
                   // having content.
                   if (sourceCell.getCellTypeEnum() != CellType.BLANK)
                   {
                      isContent = false;
                      break;
                   }
                }

                // apply controlled style after differentiation of blank rows and rows with content
                for (int col = rowHeaderDepth; col < maxCols; col++)
                {
                   XSSFCell sourceCell = rowNext.getCell(col, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                   if (isContent)
                   {
                      // whole row is blank: apply the uniform style
                      sourceCell.setCellStyle(singleCellCS);
                   }
                   else
                   {
                      // row has content: add borders to the existing style
                      XSSFCellStyle cs = sourceCell.getCellStyle();
                      cs.setBorderBottom(BorderStyle.THIN);
                      cs.setBorderTop(BorderStyle.THIN);
                      cs.setBorderRight(BorderStyle.THIN);
                      cs.setBorderLeft(BorderStyle.THIN);
                   }
                }
             }
          }

          // detect and apply styles for cells in column header.
          // assume: these cells are always at least one row above top left row header cell.
          //         i.e. there is at least one column header

          XSSFCellStyle allCS = workbook.createCellStyle();
          allCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          allCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          allCS.setWrapText(true);
          allCS.setFont(this.getFont());
          allCS.setBorderBottom(BorderStyle.THIN);
          allCS.setBorderTop(BorderStyle.THIN);
          allCS.setBorderRight(BorderStyle.THIN);
          allCS.setBorderLeft(BorderStyle.THIN);
          allCS.setVerticalAlignment(VerticalAlignment.TOP);

          XSSFCellStyle topLeftCS = workbook.createCellStyle();
          topLeftCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          topLeftCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          topLeftCS.setWrapText(true);
          topLeftCS.setFont(this.getFont());
          topLeftCS.setBorderBottom(BorderStyle.NONE);
          topLeftCS.setBorderTop(BorderStyle.THIN);
          topLeftCS.setBorderRight(BorderStyle.NONE);
          topLeftCS.setBorderLeft(BorderStyle.THIN);
          topLeftCS.setVerticalAlignment(VerticalAlignment.TOP);

          XSSFCellStyle leftRightCS = workbook.createCellStyle();
          leftRightCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          leftRightCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          leftRightCS.setWrapText(true);
          leftRightCS.setFont(this.getFont());
          leftRightCS.setBorderBottom(BorderStyle.NONE);
          leftRightCS.setBorderTop(BorderStyle.NONE);
          leftRightCS.setBorderRight(BorderStyle.THIN);
          leftRightCS.setBorderLeft(BorderStyle.THIN);
          leftRightCS.setVerticalAlignment(VerticalAlignment.TOP);

          XSSFCellStyle leftRightBottomCS = workbook.createCellStyle();
          leftRightBottomCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          leftRightBottomCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          leftRightBottomCS.setWrapText(true);
          leftRightBottomCS.setFont(this.getFont());
          leftRightBottomCS.setBorderBottom(BorderStyle.THIN);
          leftRightBottomCS.setBorderTop(BorderStyle.NONE);
          leftRightBottomCS.setBorderRight(BorderStyle.THIN);
          leftRightBottomCS.setBorderLeft(BorderStyle.THIN);
          leftRightBottomCS.setVerticalAlignment(VerticalAlignment.TOP);

          XSSFCellStyle topBottomCS = workbook.createCellStyle();
          topBottomCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          topBottomCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          topBottomCS.setWrapText(true);
          topBottomCS.setFont(this.getFont());
          topBottomCS.setBorderBottom(BorderStyle.THIN);
          topBottomCS.setBorderTop(BorderStyle.THIN);
          topBottomCS.setBorderRight(BorderStyle.NONE);
          topBottomCS.setBorderLeft(BorderStyle.NONE);
          topBottomCS.setVerticalAlignment(VerticalAlignment.TOP);

          XSSFCellStyle topRightBottomCS = workbook.createCellStyle();
          topRightBottomCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          topRightBottomCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          topRightBottomCS.setWrapText(true);
          topRightBottomCS.setFont(this.getFont());
          topRightBottomCS.setBorderBottom(BorderStyle.THIN);
          topRightBottomCS.setBorderTop(BorderStyle.THIN);
          topRightBottomCS.setBorderRight(BorderStyle.THIN);
          topRightBottomCS.setBorderLeft(BorderStyle.NONE);
          topRightBottomCS.setVerticalAlignment(VerticalAlignment.TOP);

          XSSFCellStyle topLeftBottomCS = workbook.createCellStyle();
          topLeftBottomCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
          topLeftBottomCS.setFillPattern(FillPatternType.SOLID_FOREGROUND);
          topLeftBottomCS.setWrapText(true);
          topLeftBottomCS.setFont(this.getFont());
          topLeftBottomCS.setBorderBottom(BorderStyle.THIN);
          topLeftBottomCS.setBorderTop(BorderStyle.THIN);
          topLeftBottomCS.setBorderRight(BorderStyle.NONE);
          topLeftBottomCS.setBorderLeft(BorderStyle.THIN);
          topLeftBottomCS.setVerticalAlignment(VerticalAlignment.TOP);

          // Records per column whether a labelled header cell has appeared higher up in this
          // sheet's column header. The array is rebuilt for each sheet.
          boolean [] hasParentCell = new boolean[maxCols];
          for (int rowid = 0; rowid < colHeaderHeight; rowid++)
          {
             XSSFRow rowNext = sheet.getRow(rowid);
             for (int col = rowHeaderDepth; col < maxCols; col++)
             {
                boolean isls = false;
                // The right border starts out set only on the last data column; the rules below
                // add it for cells under a label.
                boolean isrs = (col + 1 == maxCols);
                boolean ists = false;
                boolean isbs = (rowid + 1 == colHeaderHeight);
                XSSFCell sourceCell = rowNext.getCell(col, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                // A label opens a new header group: it gets top and left borders and marks the
                // column as having a parent.
                if ( ! sourceCell.getStringCellValue().isEmpty())
                {
                   ists = true;
                   isls = true;
                   hasParentCell[col] = true;
                }
                else
                {
                   // An empty cell below a label continues that group vertically, so it keeps left
                   // and right borders and no top border.
                   if (hasParentCell[col])
                   {
                      isrs = true;
                      isls = true;
                   }
                   else
                   {
                      // An empty cell with no label above continues a group horizontally, so it
                      // keeps top and bottom borders.
                      ists = true;
                      isbs = true;
                   }
                }
                // Each combination of left, right, top and bottom flags maps to one style. A
                // combination not listed, such as a label on the last column that is not on the
                // bottom header row, keeps the cell's existing style.
                if      (isls && ists && !isbs && !isrs) sourceCell.setCellStyle(topLeftCS);
                else if (!isls && ists && isbs && !isrs) sourceCell.setCellStyle(topBottomCS);
                else if (isls && !ists && !isbs && isrs) sourceCell.setCellStyle(leftRightCS);
                else if (isls && ists && isbs && isrs)   sourceCell.setCellStyle(allCS);
                else if (isls && !ists && isbs && isrs)  sourceCell.setCellStyle(leftRightBottomCS);
                else if (!isls && ists && isbs && isrs)  sourceCell.setCellStyle(topRightBottomCS);
                else if (isls && ists && isbs && !isrs)  sourceCell.setCellStyle(topLeftBottomCS);
             }
          }
      }
  }

   // an empty cell is a subtotal cell when some cell to its left in the same row has text
   private boolean isSubtotalCell(XSSFCell cell)
   {
      boolean rc = false;
      // Only an empty cell can be a subtotal cell; a cell with text returns false at once.
      if (cell.getStringCellValue().isEmpty())
      {
         XSSFRow row = cell.getRow();
         for (int col = 0; col < cell.getColumnIndex(); col++)
         {
            // RETURN_BLANK_AS_NULL lets blank and absent cells skip the text check alike;
            // getStringCellValue would throw on a numeric cell.
            XSSFCell c2 = row.getCell(col, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
            if ((c2 != null) && (!c2.getStringCellValue().isEmpty()))
            {
               rc = true;
               break;
            }
         }
      }
      return rc;
   }

   // a cell is the last merged cell when it is on the last row or the next row has text in a column to its left
   private boolean isLastMergedCell(XSSFCell cell)
   {
      boolean rc = false;
      XSSFSheet sheet = cell.getSheet();
      // On the sheet's last row there is no next row to inspect, so the cell always counts as the
      // last of its merge.
      if (cell.getRowIndex() != sheet.getLastRowNum())
      {
         // Assumes every row below the column header exists; a missing next row would make nextRow
         // null here.
         XSSFRow nextRow = sheet.getRow(cell.getRowIndex() + 1);
         // The next row having text in any column to the left means a new group starts there,
         // which ends the current merge.
         for (int col = 0; col < cell.getColumnIndex(); col++)
         {
            XSSFCell c2 = nextRow.getCell(col, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
            if ((c2 != null) && (!c2.getStringCellValue().isEmpty()))
            {
               rc = true;
               break;
            }
         }
      }
      else
      {
         rc = true;
      }
      return rc;
   }

   // assume: all cell of subtotal row will be in column after all the row dimensions cell on one row and first row not merged cell
   private boolean hasSubtotal(XSSFCell cell)
   {
      boolean rc = false;
      XSSFRow row = cell.getRow();
      // Looks one column to the right. A missing cell, a number, or an empty string or formula
      // there means this row header is followed by a subtotal rather than a deeper header level.
      XSSFCell c2 = row.getCell(cell.getColumnIndex()+1, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
      // Operator precedence groups this as: missing OR numeric OR (empty string) OR (empty
      // formula), because && binds tighter than ||.
      if ((c2 == null) ||
          (c2.getCellTypeEnum() == CellType.NUMERIC) ||
          (c2.getCellTypeEnum() == CellType.STRING) && (c2.getStringCellValue().isEmpty()) ||
          (c2.getCellTypeEnum() == CellType.FORMULA) && (c2.getCellFormula().isEmpty()))
      {
         // the next cell is missing, numeric or empty, so this row carries a subtotal
         rc = true;
      }
      return rc;
   }
}

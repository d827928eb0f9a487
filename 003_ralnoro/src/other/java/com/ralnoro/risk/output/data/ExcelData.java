/*
 * Reads single cells from an Apache POI XSSF workbook, addressed by a tuple of sheet name plus
 * either a combined reference such as JP1 or separate column and row parts. String and numeric
 * cells become typed TupleValues, blank cells an empty string, and formula cells are evaluated by
 * a formula evaluator created on first need and kept for later calls. The listing and range
 * methods return empty results.
 */
package com.ralnoro.risk.output.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelData extends BaseData 
{
  private XSSFWorkbook _workbook;
  private FormulaEvaluator _evaluator;

  /**
   * Leaves _workbook null, so get cannot be used on an instance built this way.
   */
  public ExcelData()
  {
    
  }

  public ExcelData(XSSFWorkbook workbook)
  {
    _workbook = workbook;
  }

  /**
   * Retrieve the cell addressed by the given tuple.  Assume tuple has id:cellFrag1,cellFrag2
   * Assume the cell to be from column cellFrag1 and row cellFrag2.  If only 1 cellFrag, then
   * assume the first 1 or more characters are colRef and the following characters are row (number)
   */
  @Override
  public TupleValue<?> get(Tuple tuple)
  {
    String id = tuple.getTuple(0);
    String sourceColumnId;
    String sourceRowId;
    if (tuple.getNumTuples() == 2)
    {
      //Assume this is "One formula param (tuple) per cell" e.g. =context("Excel","JP1","JP")
      //or   =context("Excel","JP2DC","850")
      String colRow = tuple.getTuple(1);
      StringBuilder col = new StringBuilder();
      StringBuilder row = new StringBuilder();
      // Every digit goes to the row and every other character to the column, so "JP1" splits into
      // column "JP" and row "1".
      for (int i = 0; i < colRow.length(); i++)
      {
        char c = colRow.charAt(i);
        if (Character.isDigit(c))
        {
          row.append(c);
        }
        else
          col.append(c);
      }
      sourceColumnId = col.toString();
      sourceRowId = row.toString();
    }
    else
    {
      sourceColumnId = tuple.getTuple(1);
      sourceRowId = tuple.getTuple(2);
    }
    TupleValue<?> cellValue = null;
    
    XSSFSheet sheet = _workbook.getSheet(id);
    if (sheet != null)
    {
      // The row part must parse as an integer or parseInt throws; row "1" becomes index 0. A
      // missing sheet or row leaves the result null.
      XSSFRow row = sheet.getRow(Integer.parseInt(sourceRowId)-1); //row number in excel is 1-based but we want 0-based
      if (row != null)
      {
        // convertColStringToIndex is 0-based, so "A" is 0 and "JP" is 10*26+16-1 = 275;
        // CREATE_NULL_AS_BLANK turns an absent cell into a blank one, which comes back as "".
        XSSFCell cell = row.getCell(CellReference.convertColStringToIndex(sourceColumnId), Row.CREATE_NULL_AS_BLANK);
        if (cell != null)
        {
          switch (cell.getCellType())
          {
            case XSSFCell.CELL_TYPE_STRING:
              cellValue = new TupleValue<String>(cell.getStringCellValue(), tuple);
              break;
            case XSSFCell.CELL_TYPE_NUMERIC:
              cellValue = new TupleValue<Double>(cell.getNumericCellValue(), tuple);
              break;
            case XSSFCell.CELL_TYPE_BLANK:
              cellValue = new TupleValue<String>("", tuple);
              break;
            case XSSFCell.CELL_TYPE_FORMULA:
              // Built once and kept in _evaluator, so later formula cells reuse it.
              if (_evaluator == null)
              {
                _evaluator = _workbook.getCreationHelper().createFormulaEvaluator();
              }
              CellValue excelCellValue = _evaluator.evaluate(cell);
              switch (excelCellValue.getCellType())
              {
                case XSSFCell.CELL_TYPE_NUMERIC:
                  cellValue = new TupleValue<Double>(excelCellValue.getNumberValue(), tuple);
                  break;
                case XSSFCell.CELL_TYPE_STRING:
                  cellValue = new TupleValue<String>(excelCellValue.getStringValue(), tuple);
                  break;
                case XSSFCell.CELL_TYPE_BLANK:
                case XSSFCell.CELL_TYPE_BOOLEAN:
                case XSSFCell.CELL_TYPE_ERROR:
                // Formula results that are blank, boolean or errors yield null, unlike a plain
                // blank cell, which yields "".
                default:
                  cellValue = null; // No type of value
              }
              break;
            // Plain boolean and error cells also leave the result null.
            case XSSFCell.CELL_TYPE_ERROR:
            case XSSFCell.CELL_TYPE_BOOLEAN:
            default:
              break;
          }
        }
      }
    }
   
    return cellValue;
  }

  /**
   * Returns id combinations of columns, rows
   * @param id
   *
   */
  @Override
  public String[] listUniqueTuple3s(String id)
  {
   // Workbooks offer no tuple listing; callers get an empty array rather than null.
   return new String[]{};
  }

  @Override
  public List<String> getRowRange(String sheetName, String fromRowId, String toRowId){
      List<String> rowRange =new ArrayList<String>();
      
      return rowRange;
  }

  @Override
  public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
      List<String> colRange= new ArrayList<String>();
      
      return colRange;
  }

}

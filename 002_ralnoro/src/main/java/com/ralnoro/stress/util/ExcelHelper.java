package com.ralnoro.stress.util;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;

public class ExcelHelper {
	/**
	 * Creates a String Cell with the given string value
	 * 
	 * @param row the row to create the cell in
	 * @param colNum the column number
	 * @param value to be set
	 * @return the new cell
	 */
   public static XSSFCell newStrCell(final XSSFRow row, final int colNum, final String value) {
      final XSSFCell cell = row.createCell(colNum, Cell.CELL_TYPE_STRING);
      cell.setCellValue(value);
      return cell;
   }
   
   /**
    * Creates a Numeric Cell with the given double value
	* 
    * @param row the row to create the cell in
    * @param colNum the column number
	* @param value to be set
	* @return the new cell
    */
   public static XSSFCell newNumCell(final XSSFRow row, final int colNum, final double value) {
      final XSSFCell cell = row.createCell(colNum, Cell.CELL_TYPE_NUMERIC);
      cell.setCellValue(value);
      return cell;
   }
   
   /**
    * Creates a Numeric Cell with the given date value
    * @param row the row to create the cell in
    * @param colNum the column number
    * @param aValue the date to be set
    * @param cellDateStyle the style to apply to the cell
    * @return the new cell
    */
   public static XSSFCell newDateCell(final XSSFRow row, final int colNum, final Date aValue, final CellStyle cellDateStyle){
      final XSSFCell cell = row.createCell(colNum, Cell.CELL_TYPE_NUMERIC);
      cell.setCellValue(aValue);
      cell.setCellStyle(cellDateStyle);
      return cell;
   }

   /**
    * Matches one single-quoted string, ending at the next single quote in the searched span.
    */
   private static Pattern greedyQuotes = Pattern.compile("'[^']*'");
   /**
    * Matches a quoted sheet reference such as 'Sheet 1'!$A$1; its quotes must stay single, as
    * Excel requires.
    */
   private static Pattern sheetNamePattern = Pattern.compile("'([^\\['\\[\\]*/\\\\?:\\]]+)'![\\$]*[a-zA-Z]+[\\$]*[0-9]+"); // allow for abs-formula by checking for $ on front and before row number
   
   
   public static String convertSingleToDouble(String formula) {
	   Matcher m = sheetNamePattern.matcher(formula);
	   int startIdx = 0;
	   StringBuilder resolvedFormula = new StringBuilder(formula);
	   // Only the text between sheet references is rewritten, keeping the quotes of each
	   // reference.
	   while(m.find()) {
		   final int start = m.start();
		   final int end = m.end();
		   swapQuotes(resolvedFormula, startIdx, start);
		   startIdx = end;
	   }
	   swapQuotes(resolvedFormula, startIdx, formula.length());
	      
	   return resolvedFormula.toString(); 
   }
   

   private static void swapQuotes(StringBuilder resolvedFormula, int start, int end) {
	   // 
	   //            1         2         3         4         5         6         7         8
	   //   012345678901234567890123456789012345678901234567890123456789012345678901234567890
       //  "\"" & 'Data Provider Detail '!I3 & " + " & 'Data Provider Detail '!J3 & " + " & 'Data Provider Detail '!K3 & "\""
	   if(start < end) {
		   String search = resolvedFormula.substring(start, end);
		   Matcher m = greedyQuotes.matcher(search);
		   while(m.find()) {
			   final int subStart = m.start();
			   final int subEnd = m.end();
			   // Only the outermost quote pair of each match is swapped; inner single quotes are
			   // left as they are.
			   resolvedFormula.setCharAt(start+subStart, '"');
			   resolvedFormula.setCharAt(start+subEnd-1, '"');
		   }
	   }
   }
   
}

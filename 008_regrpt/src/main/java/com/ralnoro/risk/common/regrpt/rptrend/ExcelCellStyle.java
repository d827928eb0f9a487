/*
 * Builds Apache POI cell styles for a report sheet on first request and returns the same instance
 * on later calls, caching each one in styleMap under its own string key. The column-label, merge
 * and report-label getters combine thin borders with a solid 25% grey fill so that neighbouring
 * cells read as one framed block. The row-label getters also indent by level, and the error, warn
 * and data styles set font colour and number format. setErrorColor and setWarnColor must be called
 * before the first getErrorCellStyle or getWarnCellStyle, because a cached style never picks up a
 * later colour. The width helpers convert pixel sizes into POI column width units.
 */
package com.ralnoro.risk.common.regrpt.rptrend;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class ExcelCellStyle {
	
	/**
	 * Maps a style key to the style built for it; the key is one of the constants below, and for
	 * row labels the indent level is appended, e.g. "ROWLAB2".
	 */
	private Map<String, CellStyle> styleMap;
	private Workbook workbook;
	
	private final String BEGIN = "BEGIN";
	/**
	 * Optional colours; while null, the error and warn styles keep their indexed red and light
	 * orange font colours.
	 */
	private Color warnColor;
	private Color errorColor;

	public ExcelCellStyle(Workbook paramWorkbook) {
		styleMap = new HashMap<String, CellStyle>();
		workbook = paramWorkbook;
	}

	public void setWarnColor(Color passedColor){
		this.warnColor = passedColor;
	}
	
	public void setErrorColor(Color passedColor){
		this.errorColor = passedColor;
	}
	
	/**
	 * Top cell of a vertical column-label run: top, left and right borders, no bottom, so
	 * getColLabOth cells below it and a closing getColLabEnd cell join into one box.
	 */
	public CellStyle getColLabBegin() {
		
		CellStyle styleBegin = styleMap.get(BEGIN);

		if (styleBegin == null) {

			styleBegin = workbook.createCellStyle();

			styleBegin.setWrapText(true);
			styleBegin.setBorderTop(BorderStyle.THIN);
			styleBegin.setBorderLeft(BorderStyle.THIN);
			styleBegin.setBorderRight(BorderStyle.THIN);

			styleBegin.setFillForegroundColor(IndexedColors.GREY_25_PERCENT
					.getIndex());
			styleBegin.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			styleMap.put(BEGIN, styleBegin);
		}
		
		return styleBegin;
	}

	private final String END = "END";

	/**
	 * Bottom cell of a column-label run: bottom, left and right borders, no top, closing the box
	 * opened by getColLabBegin.
	 */
	public CellStyle getColLabEnd() {
		
		CellStyle styleEnd = styleMap.get(END);

		if (styleEnd == null) {

			styleEnd = workbook.createCellStyle();

			styleEnd.setWrapText(true);
			styleEnd.setBorderBottom(BorderStyle.THIN);
			styleEnd.setBorderLeft(BorderStyle.THIN);
			styleEnd.setBorderRight(BorderStyle.THIN);

			styleEnd.setFillForegroundColor(IndexedColors.GREY_25_PERCENT
					.getIndex());
			styleEnd.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			styleMap.put(END, styleEnd);
		}
		
		return styleEnd;
	}

	private final String OTH = "OTH";

	/**
	 * Middle cell of a column-label run: left and right borders only, so any number of these can
	 * sit between the begin and end cells.
	 */
	public CellStyle getColLabOth() {

		CellStyle styleOth = styleMap.get(OTH);

		if (styleOth == null) {

			styleOth = workbook.createCellStyle();

			styleOth.setWrapText(true);
			styleOth.setBorderLeft(BorderStyle.THIN);
			styleOth.setBorderRight(BorderStyle.THIN);

			styleOth.setFillForegroundColor(IndexedColors.GREY_25_PERCENT
					.getIndex());
			styleOth.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			styleMap.put(OTH, styleOth);
		}

		return styleOth;
	}

	private final String MBEG = "MBEG";

	/**
	 * Left cell of a horizontal run: left, top and bottom borders, no right, so getMergeInt and
	 * getMergeEnd cells to its right continue the same outline.
	 */
	public CellStyle getMergeBegin() {

		CellStyle locStyle = styleMap.get(MBEG);

		if (locStyle == null) {

			locStyle = workbook.createCellStyle();

			locStyle.setWrapText(true);
			locStyle.setBorderLeft(BorderStyle.THIN);
			locStyle.setBorderBottom(BorderStyle.THIN);
			locStyle.setBorderTop(BorderStyle.THIN);

			locStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT
					.getIndex());
			locStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			styleMap.put(MBEG, locStyle);
		}

		return locStyle;
	}
	
	private final String MBEGA = "MBEGA";

	/**
	 * Same as getMergeBegin without the bottom border, leaving the run open downward;
	 * getMergeIntAlt and getMergeEndAlt keep the same open bottom.
	 */
	public CellStyle getMergeBeginAlt() {

		CellStyle locStyle = styleMap.get(MBEGA);

		if (locStyle == null) {

			locStyle = workbook.createCellStyle();

			locStyle.setWrapText(true);
			locStyle.setBorderLeft(BorderStyle.THIN);
			locStyle.setBorderTop(BorderStyle.THIN);

			locStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT
					.getIndex());
			locStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			styleMap.put(MBEGA, locStyle);
		}

		return locStyle;
	}

	private final String MEND = "MEND";

	/**
	 * Right cell of a horizontal run: right, top and bottom borders, no left.
	 */
	public CellStyle getMergeEnd() {

		CellStyle locStyle = styleMap.get(MEND);

		if (locStyle == null) {

			locStyle = workbook.createCellStyle();

			locStyle.setWrapText(true);
			locStyle.setBorderRight(BorderStyle.THIN);
			locStyle.setBorderBottom(BorderStyle.THIN);
			locStyle.setBorderTop(BorderStyle.THIN);

			locStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT
					.getIndex());
			locStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			styleMap.put(MEND, locStyle);
		}

		return locStyle;
	}
	
	
	private final String MENDA = "MENDA";

	/**
	 * Right cell of an open-bottom run: right and top borders only.
	 */
	public CellStyle getMergeEndAlt() {

		CellStyle locStyle = styleMap.get(MENDA);

		if (locStyle == null) {

			locStyle = workbook.createCellStyle();

			locStyle.setWrapText(true);
			locStyle.setBorderRight(BorderStyle.THIN);
			locStyle.setBorderTop(BorderStyle.THIN);

			locStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT
					.getIndex());
			locStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			styleMap.put(MENDA, locStyle);
		}

		return locStyle;
	}
	
	private final String MINT = "MINT";

	/**
	 * Inner cell of a horizontal run: top and bottom borders only, so no vertical lines appear
	 * between the cells of the run.
	 */
	public CellStyle getMergeInt() {

		CellStyle locStyle = styleMap.get(MINT);
		if (locStyle == null) {
			locStyle = workbook.createCellStyle();
			locStyle.setWrapText(true);
			locStyle.setBorderBottom(BorderStyle.THIN);
			locStyle.setBorderTop(BorderStyle.THIN);
			locStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT
					.getIndex());
			locStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			styleMap.put(MINT, locStyle);
		}
		
		return locStyle;
	}
	
	private final String MINTA = "MINTA";

	/**
	 * Inner cell of an open-bottom run: top border only.
	 */
	public CellStyle getMergeIntAlt() {

		CellStyle locStyle = styleMap.get(MINTA);
		if (locStyle == null) {
			locStyle = workbook.createCellStyle();
			locStyle.setWrapText(true);
			locStyle.setBorderTop(BorderStyle.THIN);
			locStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT
					.getIndex());
			locStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			styleMap.put(MINTA, locStyle);
		}

		return locStyle;
	}

	
	private final String GEN = "GEN";

	/**
	 * Fully bordered, wrapped cell with no fill.
	 */
	public CellStyle getGeneric() {

		CellStyle locStyle = styleMap.get(GEN);
		if (locStyle == null) {
			locStyle = workbook.createCellStyle();
			locStyle.setWrapText(true);
			locStyle.setBorderLeft(BorderStyle.THIN);
			locStyle.setBorderTop(BorderStyle.THIN);
			locStyle.setBorderBottom(BorderStyle.THIN);
			locStyle.setBorderRight(BorderStyle.THIN);
			styleMap.put(GEN, locStyle);
		}
		
		return locStyle;
	}
	
	private final String ROWLAB = "ROWLAB";

	/**
	 * Grey, fully bordered row label indented by tab levels; each distinct tab gets its own cached
	 * style because the indent belongs to the style, e.g. tab 2 is stored under "ROWLAB2" with
	 * indention 2.
	 */
	public CellStyle getRowLabel(int tab) {

		CellStyle locStyle = styleMap.get(ROWLAB + tab);
		if (locStyle == null) {
			locStyle = workbook.createCellStyle();
			locStyle.setWrapText(true);
			locStyle.setBorderLeft(BorderStyle.THIN);
			locStyle.setBorderTop(BorderStyle.THIN);
			locStyle.setBorderBottom(BorderStyle.THIN);
			locStyle.setBorderRight(BorderStyle.THIN);
			locStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT
					.getIndex());
			locStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			// The int is narrowed to short, so a tab outside the short range wraps.
			locStyle.setIndention((short) tab);
			styleMap.put(ROWLAB + tab, locStyle);
		}
		
		return locStyle;
	}
	
	
	
	private final String ROWLABABS = "ROWLABABS";

	/**
	 * Bold variant of getRowLabel, cached under "ROWLABABS" plus the tab, a key that never matches
	 * a plain row-label key.
	 */
	public CellStyle getRowLabelAbs(int tab) {

		CellStyle locStyle = styleMap.get(ROWLABABS + tab);
		if (locStyle == null) {
			locStyle = workbook.createCellStyle();
			locStyle.setWrapText(true);
			locStyle.setBorderLeft(BorderStyle.THIN);
			locStyle.setBorderTop(BorderStyle.THIN);
			locStyle.setBorderBottom(BorderStyle.THIN);
			locStyle.setBorderRight(BorderStyle.THIN);
			locStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT
					.getIndex());
			locStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			locStyle.setIndention((short) tab);
			
			// Each bold style here and in the report-label getters creates its own font in the
			// workbook.
			Font font = workbook.createFont();
			font.setBold(true);
			locStyle.setFont(font);
			styleMap.put(ROWLABABS + tab, locStyle);
		}
		
		return locStyle;
	}
	
	private final String ROWCOD = "ROWCOD";
	/**
	 * POI measures column widths in 1/256 of a character width; pixelToWidth multiplies whole
	 * 7-pixel steps by this factor.
	 */
	public static final short EXCEL_COLUMN_WIDTH_FACTOR = 256;
	public static final short EXCEL_ROW_HEIGHT_FACTOR = 20;
	/**
	 * Step size in pixelToWidth: a pixel count splits into whole steps of 7 and a remainder from 0
	 * to 6.
	 */
	public static final int UNIT_OFFSET_LENGTH = 7;
	
	/**
	 * Same settings as getGeneric but a separate style object, so changing one leaves the other
	 * alone.
	 */
	public CellStyle getRowCode() {

		CellStyle locStyle = styleMap.get(ROWCOD);
		if (locStyle == null) {
			locStyle = workbook.createCellStyle();
			locStyle.setWrapText(true);
			locStyle.setBorderLeft(BorderStyle.THIN);
			locStyle.setBorderTop(BorderStyle.THIN);
			locStyle.setBorderBottom(BorderStyle.THIN);
			locStyle.setBorderRight(BorderStyle.THIN);
			
			styleMap.put(ROWCOD, locStyle);
		}
		
		return locStyle;
	}
	
	/**
	 * Width units for a pixel remainder r from 0 to 6; each entry is 256 * r / 7 rounded down,
	 * e.g. r = 3 gives 109.
	 */
	public static final int[] UNIT_OFFSET_MAP = { 0, 36, 73, 109, 146, 182, 219 };
	public static final int START_X = 5;
	public static final int START_Y = 5;

	/**
	 * 145 pixels: 145 / 7 gives 20 whole steps, worth 5120 units, and the remainder 5 adds 182, so
	 * 5302.
	 */
	public int dataColumnWidth(){
		return pixelToWidth(145);
	}
	
	/**
	 * 425 pixels: 60 whole steps give 15360 units and the remainder 5 adds 182, so 15542.
	 */
	public int labelColumnWidth(){
		return pixelToWidth(425);
	}
	
	public int headingHeight(){
		return 60;
	}
	
	public int getLabelX(){
		return 1;
	}
	
	public int getLabelY(){
		return 1;
	}
	
   // Converts a pixel count into Excel column width units
   private short pixelToWidth(int pxs) {
		
		// Integer division drops the partial step, which the next line adds back; the cast to
		// short holds only for pxs below 896, since 128 steps give 32768, which wraps negative.
		short widthUnits = (short) (EXCEL_COLUMN_WIDTH_FACTOR * (pxs / UNIT_OFFSET_LENGTH));
		// pxs must be non-negative: a negative remainder would index outside UNIT_OFFSET_MAP and
		// throw.
		widthUnits += UNIT_OFFSET_MAP[pxs % UNIT_OFFSET_LENGTH];
		
		return widthUnits;
   }    
		
	private final String RPTLABBEG = "RPTLABBEG";
 
   /**
    * Left cell of a bold, grey report-label band with left, top and bottom borders;
    * getReportLabelInt fills the middle and getReportLabelEnd closes it. Unlike the column-label
    * styles, these three do not wrap text.
    */
   public CellStyle getReportLabelBegin() {
		CellStyle locStyle = styleMap.get(RPTLABBEG);
		if (locStyle == null) {
			locStyle = workbook.createCellStyle();
			
			locStyle.setBorderLeft(BorderStyle.THIN);
			locStyle.setBorderTop(BorderStyle.THIN);
			locStyle.setBorderBottom(BorderStyle.THIN);
			
			locStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			locStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			
			Font font = workbook.createFont();
			font.setBold(true);
			locStyle.setFont(font);
			
			styleMap.put(RPTLABBEG, locStyle);
		}
		return locStyle;
	}
	
	private final String RPTLABEND = "RPTLABEND";
	 
	   /**
	    * Right cell of the report-label band: top, bottom and right borders with a bold font.
	    */
	   public CellStyle getReportLabelEnd() {
			CellStyle locStyle = styleMap.get(RPTLABEND);
			if (locStyle == null) {
				locStyle = workbook.createCellStyle();
				
				locStyle.setBorderTop(BorderStyle.THIN);
				locStyle.setBorderBottom(BorderStyle.THIN);
				locStyle.setBorderRight(BorderStyle.THIN);
				
				locStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
				locStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				
				Font font = workbook.createFont();
				font.setBold(true);
				locStyle.setFont(font);
				
				styleMap.put(RPTLABEND, locStyle);
			}
			return locStyle;
		}
	
	private final String RPTLABINT = "RPTLABINT";
	 
	   /**
	    * Middle cell of the report-label band: top and bottom borders only.
	    */
	   public CellStyle getReportLabelInt() {
			CellStyle locStyle = styleMap.get(RPTLABINT);
			if (locStyle == null) {
				locStyle = workbook.createCellStyle();
				
				locStyle.setBorderTop(BorderStyle.THIN);
				locStyle.setBorderBottom(BorderStyle.THIN);
				
				locStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
				locStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				
				Font font = workbook.createFont();
				font.setBold(true);
				locStyle.setFont(font);
				
				styleMap.put(RPTLABINT, locStyle);
			}
			return locStyle;
		}
	   
	   private final String ERRCELL = "ERRCELL";
		
	   /**
	    * Font-only style for error values, using built-in data format index 4; it has no border or
	    * fill.
	    */
	   public CellStyle getErrorCellStyle() {
			CellStyle locStyle = styleMap.get(ERRCELL);
			if (locStyle == null) {
				locStyle = workbook.createCellStyle();
			        // The cast requires an XSSF workbook; any other Font implementation throws
			        // ClassCastException here.
			        XSSFFont font = (XSSFFont) workbook.createFont();
			        font.setColor(IndexedColors.RED.getIndex());
			        // If errorColor was set before this style is first built, it replaces the
			        // indexed red with an RGB colour.
			        if(errorColor != null){
			        	font.setColor(new XSSFColor(errorColor));
			        }
			        locStyle.setFont(font);
					locStyle.setDataFormat((short) 4);
					styleMap.put(ERRCELL, locStyle);
			}
			return locStyle;
		}
	   
	   private final String WARNCELL = "WARNCELL";
	   /**
	    * Warning counterpart of getErrorCellStyle: a light orange font by default, replaced by
	    * warnColor if that is set before first use, with the same data format 4.
	    */
	   public CellStyle getWarnCellStyle() {
			CellStyle locStyle = styleMap.get(WARNCELL);
			if (locStyle == null) {
				locStyle = workbook.createCellStyle();
			        XSSFFont font = (XSSFFont) workbook.createFont();
			        font.setColor(IndexedColors.LIGHT_ORANGE.getIndex());
			        if(warnColor != null){
			        	font.setColor(new XSSFColor(warnColor));
			        }
			        locStyle.setFont(font);
					locStyle.setDataFormat((short) 4);
					styleMap.put(WARNCELL, locStyle);
			}
			return locStyle;
		}
	   
	   private final String GREYCELL = "GREYCELL";
	   /**
	    * Grey-filled cell with no borders and no font change.
	    */
	   public CellStyle getGreyCellStyle() {
			CellStyle locStyle = styleMap.get(GREYCELL);
			if (locStyle == null) {
				locStyle = workbook.createCellStyle();
				 locStyle.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
				 locStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
				 locStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				 styleMap.put(GREYCELL, locStyle);
			}
			return locStyle;
		}
	   
	   private final String DATA = "DATACELL";
	   /**
	    * Plain data cell carrying only data format index 4, the same number format the error and
	    * warn styles use.
	    */
	   public CellStyle getDataCellStyle() {
			CellStyle locStyle = styleMap.get(DATA);
			if (locStyle == null) {
				locStyle = workbook.createCellStyle();
				locStyle.setDataFormat((short) 4);
				styleMap.put(DATA, locStyle);
			}
			return locStyle;
		}

}

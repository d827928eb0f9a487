/*
 * Holds the column, row and sheet codes that identify one cell. "999" marks an open column or row
 * and "000" the default sheet. mergeAttributes fills only the fields that still hold these
 * placeholders from another locator, so codes already set keep their value. openCol, openRow and
 * openSheet put the placeholders back so that a later merge can fill those fields again. equals
 * and hashCode cover all three codes, so a locator can serve as a map key as long as it is not
 * changed afterwards.
 */
package com.ralnoro.risk.common.regrpt.rptrend.elements;

/**
 * A class to store the cell identifier for a particular fact
 *
 */

public class CellLocator {

	private String row;
	private String col;
	private String sheet;
	/**
	 * Placeholder for an unset column or row; mergeAttributes tests for it with equals.
	 */
	private final String OPEN_VAL = "999";
	private final String DEF_SHEET = "000";
	
	public CellLocator(){
		col = OPEN_VAL;
		row = OPEN_VAL;
		sheet = DEF_SHEET;
	}
	
	public CellLocator(String passedCol, String passedRow, String passedSheet){
		col = passedCol;
		row = passedRow;
		sheet = passedSheet;
	}
	
	/**
	 * Copy constructor; it copies the three code references.
	 */
	public CellLocator(CellLocator loc){
		col = loc.getCol();
		row = loc.getRow();
		sheet = loc.getSheet();
	}

	/**
	 * corresponds to y-axis code
	 */
	public String getRow() {
		return row;
	}

	public void setRow(String row) {
		this.row = row;
	}

	/**
	 * corresponds to x-axis code
	 */
	public String getCol() {
		return col;
	}

	public void setCol(String col) {
		this.col = col;
	}

	/**
	 * corresponds to the z-axis code
	 */
	public String getSheet() {
		return sheet;
	}

	public void setSheet(String sheet) {
		// A null sheet is ignored and the previous code is kept.
		if(sheet!=null)
			this.sheet = sheet;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((col == null) ? 0 : col.hashCode());
		result = prime * result + ((row == null) ? 0 : row.hashCode());
		result = prime * result + ((sheet == null) ? 0 : sheet.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CellLocator other = (CellLocator) obj;
		if (col == null) {
			if (other.col != null)
				return false;
		} else if (!col.equals(other.col))
			return false;
		if (row == null) {
			if (other.row != null)
				return false;
		} else if (!row.equals(other.row))
			return false;
		if (sheet == null) {
			if (other.sheet != null)
				return false;
		} else if (!sheet.equals(other.sheet))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "CellLocator [col=" + col + ", row=" + row + ", sheet=" + sheet
				+ "]";
	}

	/**
	 * Each field that still holds its placeholder takes the passed locator's value. For example,
	 * this (col 999, row 010, sheet 000) merged with (020, 030, 001) becomes (020, 010, 001), and
	 * row 010 is kept.
	 */
	public void mergeAttributes(CellLocator cell) {
		if(this.col.equals(OPEN_VAL)){
			this.col = cell.getCol();
		}
		if(this.row.equals(OPEN_VAL)){
			this.row = cell.getRow();
		}
		if(this.sheet.equals(DEF_SHEET)){
			this.sheet = cell.getSheet();
		}
		
	}

	public void openCol() {
		this.col = OPEN_VAL;
	}
	
	public void openRow(){
		this.row = OPEN_VAL;
	}
	
	/**
	 * Sets sheet to the default sheet, which mergeAttributes fills; col is left unchanged.
	 */
	public void openSheet(){
		this.sheet = DEF_SHEET;
	}

	
}

/*
 * Pairs one CellValue with two SheetHeaderNode objects, one stored as the column and one as the
 * row. All three fields are plain mutable state with no checks, so any of them may be null.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

public class FormulaValue implements Serializable{

	private static final long serialVersionUID = -3286601307186988587L;
	
	private CellValue cellValue;
	private SheetHeaderNode column;
	private SheetHeaderNode row;

	public FormulaValue() {
	}

	/**
	 * Stores the three arguments as given, without validating or copying them, so the caller's
	 * CellValue and header nodes are shared with this object.
	 */
	public FormulaValue(CellValue cellValue, SheetHeaderNode column,
			SheetHeaderNode row) {
		super();
		this.cellValue = cellValue;
		this.column = column;
		this.row = row;
	}

	public CellValue getCellValue() {
		return cellValue;
	}

	public void setCellValue(CellValue cellValue) {
		this.cellValue = cellValue;
	}

	public SheetHeaderNode getColumn() {
		return column;
	}

	public void setColumn(SheetHeaderNode column) {
		this.column = column;
	}

	public SheetHeaderNode getRow() {
		return row;
	}

	public void setRow(SheetHeaderNode row) {
		this.row = row;
	}
	
	@Override
	public String toString(){
		return Utils.toLogString(this);
	}
}

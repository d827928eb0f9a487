/*
 * Pairs a CellLocator with an XbrlLocator and a value string, so one fact carries both its table
 * cell codes and its element. setCellCode sends a code to the column, row or sheet by comparing
 * the axis with TableTree.X, Y and Z. mergeAttributes fills both parts from another locator.
 */
package com.ralnoro.risk.common.regrpt.rptrend.elements;

import java.util.Map;

import net.sf.saxon.s9api.XdmNode;

public class Locator {
	
	private CellLocator cell;
	private XbrlLocator element;
	private String value;
	
	public CellLocator getCell() {
		return cell;
	}
	
	public Locator(){
		element = new XbrlLocator();		
		cell = new CellLocator();
	}

	/**
	 * Copies the cell and the element through their copy constructors; the value is not copied and
	 * stays null.
	 */
	public Locator(Locator loc) {
		element = new XbrlLocator(loc.getElement());		
		cell = new CellLocator(loc.getCell());
	}
	
	public String getValue(){
		return value;
	}

	public void setValue(String value){
		this.value = value;
	}

	public void setCell(CellLocator cell) {
		this.cell = cell;
	}

	public XbrlLocator getElement() {
		return element;
	}
	
	public void setCol(String col){
		cell.setCol(col);
	}
	
	/**
	 * A locator counts as open when its element reports itself typed.
	 */
	public boolean isOpen(){
		return element.isTyped();
	}

	public void setRow(String row){
		cell.setRow(row);
	}
	
	public void setSheet(String sheet){
		cell.setSheet(sheet);
	}

	public void setElement(XbrlLocator element) {
		this.element = element;
	}

	public void populateXbrlLocator(XdmNode node) {
		
		// Replaces only the element with one built from the node; the cell is left unchanged.
		element = new XbrlLocator(node);
		
	}

	public void mergeAttributes(Locator passed) {
		element.mergeXbrlAttributes(passed.getElement());
		cell.mergeAttributes(passed.getCell());
		
	}

	/**
	 * Axis strings other than the three constants are ignored; a null axis throws
	 * NullPointerException from equals.
	 */
	public void setCellCode(String axis, String code) {
		if(axis.equals(TableTree.X)){
			setCol(code);
		}
		if(axis.equals(TableTree.Y)){
			setRow(code);
		}
		if(axis.equals(TableTree.Z)){
			setSheet(code);
		}
		
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Locator [cell=");
		builder.append(cell);
		builder.append(", element=");
		builder.append(element);
		builder.append(", value=");
		builder.append(value);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * returns true if the element matches the passed metric and dimension members
	 */
	public boolean isSimilar(String metric, Map<String, String> dimMap) {
		return element.isSimilar(metric, dimMap);		
	}


}

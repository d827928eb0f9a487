/*
 * Holds one tree node's label, id, abstract flag, report code and report label, plus the Locator
 * that carries its cell and element. It is built either from an XML node's xlink label, id and
 * abstract attributes, or as a copy of another NodeData. The report code drives ordering and
 * matching for Node through compareTo and isSimilar, and assignAxis writes it into the locator as
 * the column, row or sheet code.
 */
package com.ralnoro.risk.common.regrpt.rptrend.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

public class NodeData {
	
	private String label;
	private String id;
	private boolean absFlag = false;
	private Locator locator;
	private String reportCode;
	private String reportLabel;
	
	public NodeData(XdmNode node) {
		this.label = node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.LABEL.get()));
		this.id = node.getAttributeValue(new QName(XmlResources.ID.get()));
		String absString = node.getAttributeValue(new QName(XmlResources.ABSTRACT.get()));
		// Any value other than "true", or no attribute at all, leaves the node non-abstract.
		if(absString!=null)
			this.absFlag = absString.equals("true");
		locator = new Locator();
		locator.populateXbrlLocator(node);
		
	}

	/**
	 * The copy starts from a fresh default Locator and fills its placeholders through
	 * mergeAttributes, so it shares no locator with the source. The abstract flag is not copied
	 * and starts false.
	 */
	public NodeData(NodeData data) {
		this.label = data.getLabel();
		this.id = data.getId();
		this.reportCode = data.getReportCode();
		this.reportLabel = data.getReportLabel();
		locator = new Locator();
		mergeAttributes(data);
	}

	public boolean isOpen(){
		return locator.isOpen();
	}

	public String getLabel() {
		return label;
	}

	public String getId() {
		return id;
	}

	public void setAbsFlag(boolean passedAbsFlag){
		absFlag = passedAbsFlag;
	}
	
	public boolean isAbstract(){
		return this.absFlag;
	}

	public String getReportCode() {
		return reportCode;
	}

	public String getReportLabel() {
		return reportLabel;
	}
	
	public void setReportCode(String passedReportCode){
		this.reportCode = passedReportCode;
	}

	public void setReportLabel(String passedReportLabel){
		this.reportLabel = passedReportLabel;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NodeData [label=");
		builder.append(label);
		builder.append(", id=");
		builder.append(id);
		builder.append(", absFlag=");
		builder.append(absFlag);
		builder.append(", locator=");
		builder.append(locator);
		builder.append(", reportCode=");
		builder.append(reportCode);
		builder.append(", reportLabel=");
		builder.append(reportLabel);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * A null code on this side sorts first, returning -1 even when both codes are null. Codes that
	 * both parse as integers compare numerically, so "9" comes before "10". Otherwise string order
	 * applies, so "A10" comes before "A9".
	 */
	public int compareTo(NodeData toNodeData) {
		if(reportCode == null)
			return -1;
		else if(toNodeData.getReportCode()==null)
			return 1;
		try{
			int thisCode = Integer.parseInt(reportCode);
			int thatCode = Integer.parseInt(toNodeData.getReportCode());
			return thisCode-thatCode;
		}catch(NumberFormatException ex){
			return reportCode.compareTo(toNodeData.getReportCode());
		}
	}

	/**
	 * Equal codes are similar, two null codes count as similar, and a null argument is never
	 * similar.
	 */
	public boolean isSimilar(NodeData toNodeData) {
		boolean isCodeSimilar = false;
		if(toNodeData == null){
			return false;
		}
		else if(reportCode == null){
			if(toNodeData.getReportCode() != null)
				return false;
			else return true;
		}
		else if(reportCode != null && reportCode.equals(toNodeData.getReportCode())){
			isCodeSimilar = true;
		}
		return isCodeSimilar;
	}

	public Locator getLocator() {
		return locator;
	}

	public void mergeAttributes(NodeData passed) {
		this.locator.mergeAttributes(passed.getLocator());
	}

	/**
	 * Stores this node's report code in the locator slot named by the axis.
	 */
	public void assignAxis(String axis) {
		this.locator.setCellCode(axis, reportCode);
		
	}
	
}

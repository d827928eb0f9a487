package com.ralnoro.risk.common.regrpt.rptrend.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

/**
 * A class to build tree of a table. Table tree can have multiple axes.
 *
 */
public class TableTree {

	private String label;
	private String id;
	//used to store the sub tree for the heirarchy under each axis
	private List<TableAxis> axes;

	//TODO need to support trees with different number of x,y,z axes for merging
	private TableAxis xAxis;
	private TableAxis yAxis;
	private TableAxis zAxis;
	public static String X = "x";
	public static String Y = "y";
	public static String Z = "z";

	private String reportLabel;
	private String verboseReportLabel;

	public TableTree(XdmNode node) {
		this.label = node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.LABEL.get()));
		this.id = node.getAttributeValue(new QName(XmlResources.ID.get()));
	}

	public void addAxis(TableAxis branch) {
		if(axes==null){axes = new ArrayList<TableAxis>();}
		axes.add(branch);
		if(branch.getAxis().equals(X)){
			setXAxis(branch);
		}
		if(branch.getAxis().equals(Y)){
			setYAxis(branch);
		}
		if(branch.getAxis().equals(Z)){
			setZAxis(branch);
		}
	}

	/**
	 * An open x axis is folded into y at once. y must already be set, or this throws.
	 */
	private void setXAxis(TableAxis branch) {
		xAxis = branch;
		if(xAxis.isOpen())
			checkOpenXAxis();
	}

	/**
	 * An open y axis is folded into x. x must already be set when y is added.
	 */
	private void setYAxis(TableAxis branch) {
		yAxis = branch;
		if(yAxis.isOpen())
			checkOpenYAxis();
	}

	private void setZAxis(TableAxis branch) {
		zAxis = branch;
	}

	public TableAxis getXAxis() {
		return xAxis;
	}

	public TableAxis getYAxis() {
		return yAxis;
	}

	public TableAxis getZAxis() {
		return zAxis;
	}

	public String getLabel() {
		return label;
	}

	public String getId() {
		return id;
	}
	
	public List<TableAxis> getAxes(){
		return axes;
	}

	public String getVerboseReportLabel() {
		return verboseReportLabel;
	}

	public void setVerboseReportLabel(String verboseReportLabel) {
		this.verboseReportLabel = verboseReportLabel;
	}

	public String getReportLabel() {
		return reportLabel;
	}

	public void setReportLabel(String reportLabel) {
		this.reportLabel = reportLabel;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Tree [label=");
		builder.append(label);
		builder.append(", id=");
		builder.append(id);
		builder.append(", axes=");
		builder.append(axes);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * merge this tree with the passed tree.
	 * merging is done if the passed tree has the same axes
	 * as this tree
	 * @param child tree to merge into this one
	 * @throws ValidationException if the two trees do not have the same axes
	 */
	public void merge(TableTree child) throws ValidationException {
		if(child == null)
			return;
		// Both trees must have exactly the same set of present axes, or the merge is refused.
		if( 
				(xAxis != null && child.getXAxis() == null) 
				|| (xAxis == null && child.getXAxis() != null)
				|| (yAxis != null && child.getYAxis() == null) 
				|| (yAxis == null && child.getYAxis() != null) 
				|| (zAxis != null && child.getZAxis() == null) 
				|| (zAxis == null && child.getZAxis() != null) 
				) {
			throw new ValidationException("The taxonomy strucutre of reports does not support merging of reports");
		}
		// When an axis merge is rejected and the child axis has more leaves, the child's axis
		// replaces this one as a whole. The axes list is not updated to match.
		if( xAxis != null && !merge(xAxis, child.getXAxis())){
			xAxis = child.getXAxis();
		}
		if( yAxis != null && !merge(yAxis, child.getYAxis())){
			yAxis = child.getYAxis();
		}
		if( zAxis != null && !merge(zAxis, child.getZAxis())){
			zAxis = child.getZAxis();
		}

	}

	/**
	 * Merges the two axes.
	 * Returns false if merging failed and the child axis has more leaf nodes
	 * than the parent axis, true otherwise.
	 */
	private boolean merge(TableAxis parentAxis, TableAxis childAxis) {
		// Returns true when merged, or when not merged but this axis has at least as many leaves.
		// So 3 leaves here against 5 in the child, without a merge, gives false.
		if(parentAxis.merge(childAxis) || parentAxis.getLeafNodes().size() >= childAxis.getLeafNodes().size())
			return true;
		else return false;
	}

	/**
	 * makes sure there is no overlapping open axis
	 * if there is an open axis, the open axis is added as a leaf node to the closed axis
	 */
	private void checkOpenYAxis() {
		if(yAxis.isOpen()){
			// The attributes of the open axis are pushed into the closed axis root first, so its
			// leaves inherit them on the next roll-up.
			xAxis.getData().joinAttributes(yAxis.getData());
			xAxis.addAsLeafNode(yAxis);
			// Once nested, the open axis is dropped from the list and its field, so it is not
			// handled twice.
			axes.remove(yAxis);
			yAxis = null;
		}

	}

	/**
	 * makes sure there is no overlapping open axis
	 * if there is an open axis, the open axis is added as a leaf node to the closed axis
	 */
	private void checkOpenXAxis() {
		if(xAxis.isOpen()){
			yAxis.getData().joinAttributes(xAxis.getData());
			yAxis.addAsLeafNode(xAxis);
			axes.remove(xAxis);
			xAxis = null;
		}
	}



}

package com.ralnoro.risk.common.regrpt.rptrend.elements;

import java.util.List;

/**
 * One axis of a table: its name plus the root of its node tree.
 */
public class TableAxis {

	private String axis;
	private Node data;
	
	public TableAxis(String passedAxis, Node passedData){
		this.axis = passedAxis;
		this.data = passedData;
	}

	public String getAxis() {
		return axis;
	}

	public void setAxis(String passedAxis) {
		this.axis = passedAxis;
	}

	public Node getData() {
		return data;
	}

	public void setData(Node passedData) {
		this.data = passedData;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Branch [axis=");
		builder.append(axis);
		builder.append(", data=");
		builder.append(data);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Each call recomputes the leaves and stamps this axis code into them, changing their
	 * locators.
	 */
	public List<Node> getLeafNodes() {
		List<Node> leafNodeList = data.getLeafNodeList();
		for(Node leaf: leafNodeList){
			leaf.assignAxis(axis);
		}
		return leafNodeList;
	}

	/**
	 * Merges only when no similar leaf sits under a different hierarchy. Returns false when no
	 * change was made.
	 */
	public boolean merge(TableAxis child) {
		if(isValidMerge(child)){
			data.merge(child.getData());
			return true;
		}
		else return false;
	}

	private boolean isValidMerge(TableAxis child) {
		List<Node> childLeafNodes = child.getLeafNodes();
		for(Node childNode: childLeafNodes){
			if(this.invalidNodeExists(childNode))
				return false;
		}

		return true;
	}

	/**
	 *	Check if all similar passed node has the same parent 
	 * @return true if a node with the similar properties exists but the parent is not the same as the parent node
	 */
	private boolean invalidNodeExists(Node childNode) {
		for(Node locNode: this.getLeafNodes()){
			if(locNode.isSimilar(childNode) && !locNode.isSimilarHier(childNode)){
				return true;
			}
		}
		return false;
	}

	/**
	 * add the passed table axis as a leaf node in this table axis.
	 * The leaf node is added in the location it matches with the location of the leaf node labels
	 * @param openAxis
	 */
	public void addAsLeafNode(TableAxis openAxis) {
		// Called first for its side effect: the leaves get their roll-up and axis codes before the
		// open axis is inserted.
		this.getLeafNodes();
		data.addLeafNodeToLeaves(openAxis.getData());
	}

	/**
	 * The openness of the axis comes from its root node's element.
	 */
	public boolean isOpen() {
		return data.getData().isOpen();
	}

	
}

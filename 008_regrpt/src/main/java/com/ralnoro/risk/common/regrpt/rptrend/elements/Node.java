/*
 * Builds ordered trees of NodeData, one node per axis member. Each node caches minChild and
 * maxChild, the smallest and largest node in report-code order as maintained by
 * insertChildToLocation, and addChild uses them to keep children sorted. getLeafNodeList collects
 * the leaves and, as a side effect, merges each ancestor's locator attributes into them. merge
 * folds a second tree in by matching nodes with equal report codes, and height and numLeaves
 * measure the tree.
 */
package com.ralnoro.risk.common.regrpt.rptrend.elements;

import java.util.ArrayList;
import java.util.List;

public class Node {
	
	private NodeData data;
	private Node parent;
	/**
	 * Stays null until the first child is added; throughout the class a null list marks a leaf.
	 */
	private List<Node> children;
	/**
	 * Both start as this node and change only when children are inserted.
	 */
	private Node minChild;
	private Node maxChild;
	
	public Node(){
		minChild = this;
		maxChild = this;
	}

	public NodeData getData() {
		return data;
	}

	public void setData(NodeData passedData) {
		this.data = passedData;
	}

	public Node getParent() {
		return parent;
	}

	private void setParent(Node passedParent) {
		this.parent = passedParent;
	}

	public List<Node> getChildren() {
		return children;
	}

	public void insertChildToLocation(Node child, int location){
		child.setParent(this);
		children.add(location, child);
		// The self check makes the first child always replace the self-reference. After that, min
		// moves only on a strictly smaller code, while the >= lets a later child with an equal
		// code take over max.
		if(this.minChild==this || child.getMinChild().compareTo(minChild.getMinChild())<0){
			this.minChild = child.getMinChild();
		}
		if(this.maxChild==this || child.getMaxChild().compareTo(maxChild.getMaxChild())>=0){
			this.maxChild = child.getMaxChild();
		}

	}
	
	/**
	 * Chooses a parent from the current leaves and then sorts the node in with addChild. For each
	 * leaf's parent P: if the node sorts below P's minimum, it goes under P only when it is
	 * greater than P itself, and the search stops. If it sorts below P's maximum, it goes under P.
	 * If no parent qualifies, it goes under this node. For example, with leaves 010 and 020 under
	 * P, 015 lands under P.
	 */
	public void addLeafNodeToLeaves(Node passedNode){
		if(children==null){
			children = new ArrayList<Node>();
		}
		Node insertLocation = this;

		// getLeafNodeList also rolls ancestor attributes down into the leaves before they are
		// compared.
		for(Node locChild:this.getLeafNodeList()){
			// A leaf here usually has a parent. This node is returned as a leaf only when it is
			// non-abstract, and in that case its parent may be null, so it is skipped.
			Node parent = locChild.getParent();
			if(parent==null){
				continue;
			}
			if(passedNode.compareTo(parent.getMinChild())<0){
				if(passedNode.compareTo(parent) >0){
					insertLocation = parent;
				}
				break;
			}
			else if(passedNode.compareTo(parent.getMaxChild())<0){
				insertLocation = parent;
				break;
			}
		}
		insertLocation.addChild(passedNode);
	}

	public void addChild(Node passedNode) {
		if(children==null){
			children = new ArrayList<Node>();
		}
		int insertLocation = 0;
		// Inserts before the first child with a larger minimum, so equal codes go after the
		// existing ones. For example, children with minima 10 and 30 put a node with minimum 20 at
		// index 1.
		for(Node locChild: children){
			if(passedNode.getMinChild().compareTo(locChild.getMinChild())<0){
				break;
			}
			else{
				insertLocation++;
			}
		}
		insertChildToLocation(passedNode, insertLocation);

	}

	/**
	 * Ordering comes entirely from NodeData.compareTo, so data must be set.
	 */
	public int compareTo(Node passed){
		return data.compareTo(passed.getData());
	}

	public Node getMinChild() {
		return minChild;
	}

	public Node getMaxChild() {
		return maxChild;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Node [data=");
		builder.append(data);
		builder.append(", parent=");
		if(parent!=null)
			builder.append(parent.getData().getLabel());
		else builder.append("null");
		builder.append(", children=");
		builder.append(children);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * get the list of axes that are leaves below this node
	 * data on the leaves is rolled up to the root
	 */
	public List<Node> getLeafNodeList() {
		return getLeafNodeListForNode(this);
	}

	/**
	 * A non-abstract node lists itself. A child without children is listed even if it is abstract.
	 * Inner children are searched recursively, and a deep leaf is rolled up again at each level on
	 * the way back.
	 */
	private List<Node> getLeafNodeListForNode(Node node) {
		List<Node> leafNodeList = new ArrayList<Node>();
		if(!node.getData().isAbstract()){
			leafNodeList.add(node);
		}
		if(node.getChildren()!=null){
			for(Node child:node.getChildren()){
				if(child.getChildren()!=null){
					List<Node> locList = getLeafNodeListForNode(child);
					leafNodeList.addAll(locList);					
				}
				else{
					leafNodeList.add(child);
				}

			}
			for(Node leafNode: leafNodeList){
				leafNode.rollUpToRoot();
			}
		}

		return leafNodeList;
	}

	/**
	 * Applies every ancestor to this node, nearest parent first, so the closest ancestor fills a
	 * placeholder before farther ones can.
	 */
	private void rollUpToRoot() {
		Node child = this;
		Node locParent = this.parent;

		while(locParent!=null){
			child.joinAttributes(locParent);
			locParent = locParent.getParent();
		}
	}

	/**
	 * A node without data takes a full copy of the ancestor's NodeData instead of merging into it.
	 */
	public void joinAttributes(Node locParent) {
		if(locParent!=null){
			if(this.data!=null){
				this.data.mergeAttributes(locParent.getData()); 
			}
			else{
				this.data = new NodeData(locParent.getData());
			}
		}
	}

	/**
	 * A leaf has height 1 and each level adds one; for example, a root whose children are all
	 * leaves has height 2.
	 */
	public int height() {
		int max = 1;
		int height;

		if(children==null){
			return max;
		}

		for(Node child: children){
			height = child.height();
			if(max < height)
				max = height;				
		}

		return max+1;
	}

	/**
	 * Counts childless children, the leaves under inner children, and each non-abstract inner
	 * child, but never this node itself. For example, a root with leaf A and non-abstract B
	 * holding two leaves gives 1 + 2 + 1 = 4.
	 */
	public int numLeaves(){

		int count  = 0;
		if(children==null){
			return 1; 
		}

		for(Node child: children){
			if(child.getChildren()==null){
				count++;
			}
			else{
				int i = child.numLeaves();
				count = count+i;
				if(!child.getData().isAbstract())
					count++;
			}
		}

		return count;
	}

	/**
	 * Runs only when the report codes match. Each child of the passed node either merges into the
	 * child with the same code or is moved under this node by addChild. The result is non-abstract
	 * if either side is non-abstract.
	 */
	public void merge(Node node) {
		if(!this.isSimilar(node)){
			return;
		}
		if(node.getChildren() == null){
			if(!node.getData().isAbstract())
				this.data.setAbsFlag(false);
			return;
		}
		for(Node child: node.getChildren()){
			Node matchingChild = this.getMatchingChild(child);
			if(matchingChild==null){
				this.addChild(child);
			}
			else {
				matchingChild.merge(child);
			}
		}
		if(!node.getData().isAbstract())
			this.data.setAbsFlag(false);
	}

	private Node getMatchingChild(Node node) {
		if(children == null)
			return null;
		for(Node child: children){
			if(child.isSimilar(node))
				return child;
		}
		return null;
	}

	public void assignAxis(String axis){

		data.assignAxis(axis);
	}

	/**
	 * Similarity is decided by report code alone.
	 */
	public boolean isSimilar(Node childNode) {
		if(childNode==null)
			return false;
		return this.data.isSimilar(childNode.getData());
	}


	/**
	 * Checks if the passed node has exactly the same parents as this node
	 * @param childNode
	 */
	public boolean isSimilarHier(Node childNode) {
		Node thisParentNode = getParent();
		Node thatParentNode = childNode.getParent();
		
		boolean similar = true;
		
		// Walks both ancestor chains in step. The nodes are similar only if the chains have the
		// same length and each pair of ancestors has equal report codes; two roots are similar.
		while(thisParentNode!=null || thatParentNode!=null){
			if(thisParentNode==null){
				if(thatParentNode==null){
					similar=true;
				}
				else similar = false;
				break;
			}
			if(thatParentNode==null){
				similar = false;
				break;
			}
			if(!thisParentNode.isSimilar(thatParentNode)){
				similar = false;
				break;
			}
			thisParentNode = thisParentNode.getParent();
			thatParentNode = thatParentNode.getParent();
			
		}
		return similar;
	}






}

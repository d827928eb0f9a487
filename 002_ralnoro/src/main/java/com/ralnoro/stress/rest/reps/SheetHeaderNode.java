/*
 * One node of a sheet template's header tree, holding its line item key, name, order, format,
 * formula, hierarchy and dimension keys and audit values, with @JsonIgnore keeping the internal
 * keys out of JSON. Nodes are linked both ways through addChild and insertChild, and push,
 * getAxisDataKey and hasAggregationType climb those parent links. A node's data key is built by
 * pushing the node, and each ancestor that ends its hierarchy level, into a DataKeyBuilder, and
 * the result is then cached. Read-only state and the format type, scale and precision are derived
 * from other fields, so their setters store nothing.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.config.bean.HierarchyLineItem.AggregationType;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.Axis;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.AxisSubtotalCode;
import com.ralnoro.stress.jdbc.mapper.IVariableShockInfo;
import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * SheetTemplate header node.
 * The "children" of a node should be added using method "addChild" or "insertChild", which also set their parent.
 * 
 */

public class SheetHeaderNode implements Serializable, Cloneable, IVariableShockInfo {
	private static final long serialVersionUID = -1408618631600608308L;

	private String liKey;
	private String cpsMemberCode; // CPS member code
	private String name;
	private int order;
	@JsonIgnore
	private Set<AccessDenyWriteReason> readOnlyReasons;
	@JsonIgnore
	private int hierarchyKey;
	@JsonIgnore
	private DimensionType dimensionType;
	@JsonIgnore
	private int dimensionKey;
	private String periodId;
	private SheetHeaderNode parent;
	/**
	 * There is no setter and clone gives the copy a new list, so this is never null; isLeaf and
	 * isDimLeaf read its size without a null check.
	 */
	private List<SheetHeaderNode> children = new ArrayList<SheetHeaderNode>();
	private String axisDataKey;
	/**
	 * Stays -1 until setCellValueIndex is called.
	 */
	private int cellValueIndex = -1;
	/**
	 * A non-empty value marks this node as a subtotal (see isSubtotal); null and "" both mean a
	 * regular node.
	 */
	private String subtotalLiKey;
	private String format;
	private String formula;
	@JsonIgnore
	private int formulaCode;
	private int contra;
	private AggregationType aggregationType;
	private String updatedUser;
	private Date updatedDate;
	@JsonIgnore
	private int levelNum;
	@JsonIgnore
	private Axis axis;
	@JsonIgnore
	private AxisSubtotalCode subtotalCode;

	/**
	 * Null until the first addVariableShockInfo or setVariableShockInfo call.
	 */
	private List<String> variableShockInfo;

	public String getLiKey() {
		return liKey;
	}

	public void setLiKey(String liKey) {
		this.liKey = liKey;
	}

	@JsonIgnore
	public String getCPSMemberCode() {
		return cpsMemberCode;
	}

	public void setCPSMemberCode(String code) {
		this.cpsMemberCode = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Returns the live list, so reordering or removing through it changes this node's children but
	 * leaves the children's parent links untouched.
	 */
	public List<SheetHeaderNode> getChildren() {
		return children;
	}

	public void addChild(SheetHeaderNode child) {
		children.add(child);
		child.parent = this;
	}

	/**
	 * idx follows ArrayList.add(int, E): 0..size is allowed, anything else throws
	 * IndexOutOfBoundsException; the child stays in any former parent's list.
	 */
	public void insertChild(int idx, SheetHeaderNode child) {
		children.add(idx, child);
		child.parent = this;
	}

	@JsonIgnore
	public SheetHeaderNode getParent() {
		return parent;
	}

	@JsonIgnore
	public void setReadOnly(boolean readOnly) { // no-op; read-only state is derived from the read-only reasons.
	}

	@JsonIgnore
	public boolean isReadOnly() {// calculated flag on if the read-only.
		// Only DENY_WRITE and HISTORY make a node read-only; any other reason in the set has no
		// effect here.
		return isReadOnly(AccessDenyWriteReason.DENY_WRITE) || isReadOnly(AccessDenyWriteReason.HISTORY);
	}

	public void addReadOnlyReason(AccessDenyWriteReason reason) {
		if (readOnlyReasons == null) {
			// A HashSet, so adding the same reason twice keeps a single entry.
			readOnlyReasons = new HashSet<AccessDenyWriteReason>();
		}

		readOnlyReasons.add(reason);
	};

	@JsonIgnore
	public boolean isReadOnly(AccessDenyWriteReason reason) {
		return readOnlyReasons != null && readOnlyReasons.contains(reason);
	}

	public Set<AccessDenyWriteReason> getReadOnlyReasons() {
		return readOnlyReasons;
	}

	public void setReadOnlyReasons(Set<AccessDenyWriteReason> readOnlyReasons) {
		this.readOnlyReasons = readOnlyReasons;
	}

	public void setAxis(Axis axis) {
		this.axis = axis;
	}

	public Axis getAxis() {
		return this.axis;
	}

	public void setSubtotalCode(AxisSubtotalCode subtotalCode) {
		this.subtotalCode = subtotalCode;
	}

	public AxisSubtotalCode getSubtotalCode() {
		return this.subtotalCode;
	}

	public void setAxisDataKey(String axisDataKey) {
		this.axisDataKey = axisDataKey;
	}

	@JsonProperty("dataKey")
	public String getAxisDataKey() {
		// Computed once and cached; later changes to this node or its ancestors do not refresh it
		// unless setAxisDataKey(null) clears the cache first.
		if (axisDataKey == null) {
			DataKeyBuilder dataKeyBuilder = new DataKeyBuilder();
			push(dataKeyBuilder);
			axisDataKey = dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		}

		return axisDataKey;
	}

	@JsonIgnore
	public int push(DataKeyBuilder dataKeyBuilder) {
		SheetHeaderNode node;
		int popLevel = dataKeyBuilder.getLevel();
		for (node = this; node != null; node = node.parent) {
			// This node is always pushed, but an ancestor only if it is a dimension leaf. Example:
			// Region(h5) > Country(h5) > Year(h7) and push on Year pushes Year, then Country,
			// whose first child is in another hierarchy, but not Region, whose child Country
			// shares h5.
			if (node == this || node.isDimLeaf()) {
				if (node.isSubtotal()) {
					// A subtotal is pushed with its parent's dimension type, not its own.
					dataKeyBuilder.push(node.getSubtotalLiKey(), node.getParent().getDimensionType());
				} else if (node.dimensionType == DimensionType.TIME) {
					// Time nodes are keyed by period id rather than line item key.
					dataKeyBuilder.push(node.getPeriodId(), DimensionType.TIME);
				} else {
					dataKeyBuilder.push(node.getLiKey(), node.getDimensionType());
				}
			}
		}
		return popLevel;
	}

	public int getCellValueIndex() {
		return cellValueIndex;
	}

	public void setCellValueIndex(int cellValueIndex) {
		this.cellValueIndex = cellValueIndex;
	}

	@JsonIgnore
	public void setHierarchyKey(int hierarchyKey) {
		this.hierarchyKey = hierarchyKey;
	}

	@JsonIgnore
	public int getHierarchyKey() {
		return hierarchyKey;
	}

	@JsonIgnore
	public void setDimensionType(DimensionType dimensionType) {
		this.dimensionType = dimensionType;
	}

	@JsonIgnore
	public DimensionType getDimensionType() {
		return dimensionType;
	}

	@JsonIgnore
	public void setDimensionKey(int dimensionKey) {
		this.dimensionKey = dimensionKey;
	}

	@JsonIgnore
	public int getDimensionKey() {
		return dimensionKey;
	}

	public void setPeriodId(String periodId) {
		this.periodId = periodId;
	}

	public String getPeriodId() {
		return periodId;
	}

	@JsonIgnore
	public boolean isDimLeaf() {
		// Only the first non-subtotal child is checked; a node with no children or only subtotal
		// children counts as a dimension leaf.
		boolean dimLeaf = true;

		if (children.size() > 0) {
			for (SheetHeaderNode child : children) {
				if (!child.isSubtotal()) {
					// True when that child is in another hierarchy, so this node is the last level
					// of its own hierarchy on the axis.
					dimLeaf = child.hierarchyKey != hierarchyKey;
					break;
				}
			}
		}

		return dimLeaf;
	}

	@JsonIgnore
	public boolean isSubtotal() {
		return subtotalLiKey != null && subtotalLiKey.length() > 0;
	}

	@JsonIgnore
	public boolean isLeaf() {
		return children.size() == 0;
	}

	public String getSubtotalLiKey() {
		return subtotalLiKey;
	}

	public void setSubtotalLiKey(String subtotalLiKey) {
		this.subtotalLiKey = subtotalLiKey;
	}

	public String generateSubtotalLiKey() {
		// Gives the same key push uses for a non-subtotal node: the period id for time nodes, the
		// line item key otherwise.
		return dimensionType == DimensionType.TIME ? periodId : liKey;
	}

	@JsonIgnore
	public SheetHeaderNode getSubtotalChild() {
		// Returns the first subtotal child in list order, or null if there is none.
		SheetHeaderNode subtotal = null;

		for (SheetHeaderNode child : children) {
			if (child.isSubtotal()) {
				subtotal = child;
				break;
			}
		}

		return subtotal;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormatType() {
		// "Percent" only when the format ends in '%'; a null or empty format is "Numeric".
		return (format != null && format.length() > 0 && format.charAt(format.length() - 1) == '%') ? "Percent"
				: "Numeric";
	}

	public void setFormatType(String dummy) {
	}

	public int getFormatScale() {
		// Scale is the integer before the first '.', e.g. "1000.2" gives 1000; with no '.' or a
		// leading '.', it stays 1. Integer.parseInt throws NumberFormatException if that part is
		// not an integer.
		int idx;
		int scale = 1;

		if (format != null && format.length() > 0) {
			idx = format.indexOf('.');

			if (idx > 0) {
				scale = Integer.parseInt(format.substring(0, idx));
			}
		}

		return scale;
	}

	public void setFormatScale(int scale) {
	}

	public int getFormatPrecision() {
		int idx;
		int length;
		int precision = 2;

		// Precision is the integer after the first '.', up to the end minus any trailing '%':
		// "100.1%" has length 6, cut to 5, so substring(4,5) is "1"; "1000.2" gives 2; with no '.'
		// it stays 2.
		length = format != null ? format.length() : 0;

		if (getFormatType().equals("Percent")) {
			length--;
		}

		if (length > 0) {
			idx = format.indexOf('.');

			if (idx > 0) {
				precision = Integer.parseInt(format.substring(idx + 1, length));
			}
		}

		return precision;
	}

	public void setFormatPrecision(int precision) {
	}

	public int getContra() {
		return contra;
	}

	public void setContra(int contra) {
		this.contra = contra;
	}

	@JsonIgnore
	public int getLevelNum() {
		return levelNum;
	}

	@JsonIgnore
	public void setLevelNum(int levelNum) {
		this.levelNum = levelNum;
	}

	public AggregationType getAggregationType() {
		return aggregationType;
	}

	public void setAggregationType(AggregationType aggregationType) {
		this.aggregationType = aggregationType;
	}

	public boolean hasAggregationType(AggregationType aggregationType) {
		// Checks this node and then each ancestor, and a match at any level counts; a null
		// argument matches the first node with no aggregation type set.
		boolean b = false;

		for (SheetHeaderNode n = this; n != null; n = n.parent) {
			if (n.aggregationType == aggregationType) {
				b = true;
				break;
			}
		}

		return b;
	}

	@JsonIgnore
	public boolean isAggregatable() {
		// Time nodes count as aggregatable whatever their aggregation type.
		return aggregationType == AggregationType.Aggregate || aggregationType == AggregationType.Balance
				|| dimensionType == DimensionType.TIME;
	}

	public String getFormula() {
		return formula;
	}

	public String getUpdatedUser() {
		return updatedUser;
	}

	public void setUpdatedUser(String updatedUser) {
		this.updatedUser = updatedUser;
	}

	public Date getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	@JsonIgnore
	public int getFormulaCode() {
		return formulaCode;
	}

	@JsonIgnore
	public void setFormulaCode(int formulaCode) {
		this.formulaCode = formulaCode;
	}

	public List<String> getVariableShockInfo() {
		return variableShockInfo;
	}

	public void setVariableShockInfo(List<String> variableShockInfo) {
		this.variableShockInfo = variableShockInfo;
	}

	@Override
	public void addVariableShockInfo(String variableShockInfo) {
		if (this.variableShockInfo == null) {
			this.variableShockInfo = new ArrayList<String>();
		}

		this.variableShockInfo.add(variableShockInfo);
	}

	@Override
	public SheetHeaderNode clone() {
		SheetHeaderNode clone = null;

		try {
			// Object.clone copies fields shallowly, so parent, the cached axisDataKey,
			// variableShockInfo and updatedDate are shared with the original.
			clone = (SheetHeaderNode) super.clone();
		} catch (CloneNotSupportedException e) {
		}

		// The clone starts with no children; its parent field still names the original's parent,
		// whose children list does not include the clone.
		clone.children = new ArrayList<SheetHeaderNode>();

		if (readOnlyReasons != null) {
			// A fresh set, so reasons added to the clone do not appear on the original.
			clone.readOnlyReasons = new HashSet<AccessDenyWriteReason>();

			for (AccessDenyWriteReason reason : readOnlyReasons) {
				clone.readOnlyReasons.add(reason);
			}
		}

		return clone;
	}

	@Override
	public String toString() {
		// Prints the root line first, then each descendant indented three more spaces per level
		// through the recursive toString(node, prefix).
		String str = "\n" + format(this);

		for (SheetHeaderNode child : children) {
			str += toString(child, "\n   ");
		}

		return str;
	}

	private String toString(SheetHeaderNode node, String prefix) {
		String str = prefix + format(node);

		for (SheetHeaderNode child : node.children) {
			str += toString(child, prefix + "   ");
		}

		return str;
	}

	private String format(SheetHeaderNode node) {
		String s;

		// A node with a non-blank liKey prints its name and key; any other node prints its
		// subtotal key.
		if (node.liKey != null && node.liKey.trim().length() != 0) {
			s = "Name = '" + node.name + "'";
			s += " LiKey = '" + node.liKey + "'";
		} else {
			s = "Subtotal-LiKey = '" + node.subtotalLiKey + "'";
		}

		s += " Order = " + node.order;
		s += " ReadOnly = " + node.isReadOnly();

		return s;
	}

	@Override
	public int hashCode() {
		// Combines the non-null strings, the two enums and the int fields with the 17/37 scheme;
		// null fields are skipped rather than hashed.
		int result = 17;

		for (String s : new String[] { liKey, name, axisDataKey, format, formula }) {
			if (s != null) {
				result = (result * 37) + s.hashCode();
			}
		}

		if (aggregationType != null) {
			result = (result * 37) + aggregationType.hashCode();
		}

		if (axis != null) {
			result = (result * 37) + axis.hashCode();
		}

		result = (37 * result) + order;
		result = (37 * result) + hierarchyKey;
		result = (37 * result) + dimensionKey;
		result = (37 * result) + formulaCode;
		result = (37 * result) + contra;
		result = (37 * result) + levelNum;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj)) {
			return false;
		}

		SheetHeaderNode other = (SheetHeaderNode) obj;

		if (!compare(liKey, other.liKey)) {
			return false;
		} else if (!compare(name, other.name)) {
			return false;
		} else if (!compare(axisDataKey, other.axisDataKey)) {
			return false;
		} else if (!compare(format, other.format)) {
			return false;
		} else if (!compare(formula, other.formula)) {
			return false;
		} else if (order != other.order) {
			return false;
		} else if (hierarchyKey != other.hierarchyKey) {
			return false;
		} else if (dimensionKey != other.dimensionKey) {
			return false;
		} else if (format != other.format) {
			return false;
		} else if (formulaCode != other.formulaCode) {
			return false;
		}

		return true;
	}

	/**
	 * Null-safe string equality: two nulls are equal, and one null is never equal to a non-null.
	 */
	private boolean compare(String s1, String s2) {
		return s1 == null && s2 == null || s1 != null && s2 != null && s1.equals(s2);
	}

}

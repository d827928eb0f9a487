/*
 * Holds one hierarchy's placement in a sheet template: which axis it sits on, its position among
 * other axes, a level range, the chosen members and a subtotal setting. The nested enums map the
 * short codes stored for axis and subtotal values through a shared code lookup. Member lists and
 * subtotal codes are created on first read, so the getters can change the object's state. Cloning
 * copies the member list, and sorting compares only the order field.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SheetTemplateAxis implements Serializable, Comparable<SheetTemplateAxis>, Cloneable {
	private static final long serialVersionUID = -4325299820402296905L;
	private int sheetTemplateKey;
	private int sheetTemplateAxisKey;
	private int hierarchyKey;
	private String hierarchyName;
	private Dimension.DimensionType hierarchyCode;
	private int dimensionId;
	private Axis axis;
	private int order;
	private List<String> members;
	
	/**
	 * X and Y are the two grid axes; Slicer and Hidden only differ from them in how
	 * getSubtotalCode treats them.
	 */
	public static enum Axis implements EnumWithCode<Axis, String> {
		X("X"),
		Y("Y"),
		Slicer("S"),
		Hidden("H");
		
		private final String code;
		Axis(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return code;
		}
		
		public static Axis valueOfCode(String s) {
			// Passes null as the third argument, where AxisSubtotalCode passes NO_SUBTOTALS.
			return Utils.valueOfCode(s, Axis.values(), null);
		}
	}
	public static enum AxisSubtotalCode implements EnumWithCode<AxisSubtotalCode, String> {
		NO_SUBTOTALS("N"),
		YES_SUBTOTALS("Y");
		
		private final String code;
		AxisSubtotalCode(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
		
		public static AxisSubtotalCode valueOfCode(String s) {
			return Utils.valueOfCode(s, AxisSubtotalCode.values(), NO_SUBTOTALS);
		}
	}
	
	/**
	 * Defaults describe an open range: level 1 up to Integer.MAX_VALUE, which isEndLevelSet reads
	 * as "no end level given".
	 */
	private int startLevel = 1;
	private int endLevel = Integer.MAX_VALUE;
	/**
	 * Null means "not chosen yet"; getSubtotalCode replaces it on first read.
	 */
	private AxisSubtotalCode subtotalCode = null; 

	public SheetTemplateAxis() {
	}

	public SheetTemplateAxis(int hierarchyKey, Axis axis, int order) {
		super();
		this.hierarchyKey = hierarchyKey;
		this.axis = axis;
		this.order = order;
	}
	
	public SheetTemplateAxis(int hierarchyKey, Axis axis, int order, AxisSubtotalCode subtotalCode) {
		this(hierarchyKey, axis, order);
		this.subtotalCode = subtotalCode;
	}
	
	public SheetTemplateAxis(int hierarchyKey, Axis axis, int order, int startLevel, int endLevel, String... members) {
		this(hierarchyKey,axis,order);
		this.startLevel = startLevel;
		this.endLevel = endLevel;
		// A caller can pass an explicit null array for the varargs, so it is checked before
		// looping.
		if (members != null) {
			for (String member : members) {
				addMember(member);
			}
		}
	}

	public SheetTemplateAxis(int hierarchyKey, Axis axis, int order, AxisSubtotalCode subtotalCode, int startLevel, int endLevel, String... members) {
		this(hierarchyKey,axis,order,startLevel,endLevel,members);
		this.subtotalCode = subtotalCode;
	}
	
	public int getSheetTemplateAxisKey() {
		return sheetTemplateAxisKey;
	}

	public void setSheetTemplateAxisKey(int sheetTemplateAxisKey) {
		this.sheetTemplateAxisKey = sheetTemplateAxisKey;
	}

	public int getSheetTemplateKey() {
		return sheetTemplateKey;
	}
	
	public void setSheetTemplateKey(int sheetTemplateKey) {
		this.sheetTemplateKey = sheetTemplateKey;
	}
	
	public int getHierarchyKey() {
		return hierarchyKey;
	}
	
	public void setHierarchyKey(int hierarchyKey) {
		this.hierarchyKey = hierarchyKey;
	}
	
	public String getHierarchyName() {
		return hierarchyName;
	}

	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
	}
		
	public Dimension.DimensionType getHierarchyCode() {
		return hierarchyCode;
	}
	
	public void setHierarchyCode(Dimension.DimensionType hierarchyCode) {
		this.hierarchyCode = hierarchyCode;
	}

	public int getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(int dimensionId) {
		this.dimensionId = dimensionId;
	}

	public Axis getAxis() {
		return axis;
	}

	public void setAxis(Axis axis) {
		this.axis = axis;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getStartLevel() {
		return startLevel;
	}

	public void setStartLevel(int startLevel) {
		this.startLevel = startLevel;
	}
	
	public int getEndLevel() {
		return endLevel;
	}
	
	public void setEndLevel(int endLevel) {
		this.endLevel = endLevel;
	}

	@JsonIgnore
	public boolean isEndLevelSet() {
		return endLevel != Integer.MAX_VALUE; 
	}
	
	public void setMembers(List<String> members) {
		this.members = members;
	}
	
	/**
	 * Goes through getMembers so the list is created on first use.
	 */
	public void addMember(String... members) {
		for (String member : members) {
			getMembers().add(member);
		}
	}

	public List<String> getMembers() {
		if (members == null) {
			members = new ArrayList<String>();
		}
		return members;
	}

	/**
	 * The axis must be set first, since switching on a null enum throws NullPointerException. Y
	 * always ends as YES_SUBTOTALS and Slicer or Hidden always end as NO_SUBTOTALS, whatever was
	 * set; only X keeps an explicit value, and X defaults to NO_SUBTOTALS. The result is written
	 * back to the field.
	 */
	public AxisSubtotalCode getSubtotalCode() {
		if (subtotalCode == null) {
			switch (axis) {
			case X:
				subtotalCode = AxisSubtotalCode.NO_SUBTOTALS;
				break;
			case Y:
				subtotalCode = AxisSubtotalCode.YES_SUBTOTALS;
				break;
			default:
				subtotalCode = AxisSubtotalCode.NO_SUBTOTALS;
				break;
			}
		} else {
			switch (axis) {
			case X:
				break;
			case Y:
				subtotalCode = AxisSubtotalCode.YES_SUBTOTALS;
				break;
			default:
				subtotalCode = AxisSubtotalCode.NO_SUBTOTALS;
				break;
			}
		}

		return subtotalCode;
	}

	public void setSubtotalCode(AxisSubtotalCode code) {
		subtotalCode = code;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
	
	@Override
	@JsonIgnore
	public SheetTemplateAxis clone() {
		SheetTemplateAxis clonedAxis = null; 
		try {
			// Object.clone copies the fields shallowly, so the member list is rebuilt to keep the
			// clone from sharing it; a null list stays null.
			clonedAxis = (SheetTemplateAxis)super.clone();
			if (members != null) {
				clonedAxis.members = new ArrayList<String>();
				for (String member : members)
					clonedAxis.members.add(member);
			}
		} catch (CloneNotSupportedException e) {
			//not feasible, this class implements Cloneable
		}
		return clonedAxis;
	}

	@Override
	@JsonIgnore
	public int compareTo(SheetTemplateAxis o) {
		// Axes with equal order compare as 0 even when their other fields differ.
		if (this.order < o.order) {
			return -1;
		} else if (this.order > o.order) {
			return 1;
		} else {
			return 0;
		}
	}
}

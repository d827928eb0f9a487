/*
 * One hierarchy's placement on a sheet template: its axis (X, Y, Slicer or Hidden), its order
 * position, a level range, selected member names and a subtotal setting. The richer constructors
 * chain to the three-argument one, then add subtotal, levels and members. compareTo sorts
 * instances by order. clone copies the member list so a clone can change members independently.
 * getSubtotalCode derives the effective code from the axis and writes it back into the field.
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
	
	/**
	 * Defines the axis and its single-letter code.
	 */
	public static enum Axis implements EnumWithCode<SheetTemplateAxis.Axis, String>{
		X("X"), Y("Y"), Slicer("S"), Hidden("H");
		private final String code;
		private Axis(String code){ this.code = code; }
		public String getCode(){ return code; }
		public static SheetTemplateAxis.Axis valueOfCode(String code) {
			return Utils.valueOfCode(code, Axis.values(), null);
		}
	}
	
	/**
	 * Defines the Subtotal setting for this particular hierarchy.
	 */
	public static enum AxisSubtotalCode implements EnumWithCode<SheetTemplateAxis.AxisSubtotalCode, String>{
		NO_SUBTOTALS("N"), YES_SUBTOTALS("Y");
		private static final SheetTemplateAxis.AxisSubtotalCode UNKNOWN = NO_SUBTOTALS;
		private final String code;
		private AxisSubtotalCode(String code){ this.code = code; }
		public String getCode(){ return code; }
		public static SheetTemplateAxis.AxisSubtotalCode valueOfCode(String code) {
			return Utils.valueOfCode(code, AxisSubtotalCode.values(), UNKNOWN);
		}
	}
	
	private int sheetTemplateKey;
	private int sheetTemplateAxisKey;
	private int hierarchyKey;
	private String hierarchyName;
	private HierarchyCategory.HierarchyCategoryCode hierarchyCode;
	private Axis axis;
	private int order;
	/**
	 * Levels default to 1 through Integer.MAX_VALUE. isEndLevelSet treats MAX_VALUE as unset, so
	 * explicitly setting that value reads as not set.
	 */
	private int startLevel = 1;
	private int endLevel = Integer.MAX_VALUE;  // Yes: '2147483647' is the default end level.
	private java.util.List<String> members;
	/**
	 * Null means unset; the first getSubtotalCode call replaces it with a code chosen by axis.
	 */
	private AxisSubtotalCode subtotalCode = null;
	
	public SheetTemplateAxis(){
		
	}
	
	public SheetTemplateAxis(int hierarchyKey, Axis axis, int order){
		this.hierarchyKey = hierarchyKey;
		this.axis = axis;
		this.order = order;
	}
	
	public SheetTemplateAxis(int hierarchyKey, Axis axis, int order, AxisSubtotalCode subtotalCode){
		this(hierarchyKey, axis, order);
		this.subtotalCode = subtotalCode;
	}
	
	/**
	 * For example, (5, Axis.Y, 2, 1, 3, "A", "B") gives levels 1 to 3 and members [A, B]. With no
	 * members the list stays null until getMembers creates it, and a null array is skipped.
	 */
	public SheetTemplateAxis(int hierarchyKey, Axis axis, int order, int startLevel, int endLevel, String... members){
		this(hierarchyKey, axis, order);
		this.startLevel = startLevel;
		this.endLevel = endLevel;
		if (members != null){
			for (String member : members){
				this.addMember(member);
			}
		}
	}
	
	public SheetTemplateAxis(int hierarchyKey, Axis axis, int order, AxisSubtotalCode subtotalCode, int startLevel, int endLevel, String... members){
		// Runs the levels-and-members constructor first, then stores the subtotal code, since that
		// constructor does not set it.
		this(hierarchyKey, axis, order, startLevel, endLevel, members);
		this.subtotalCode = subtotalCode;
	}
	
	public int getSheetTemplateAxisKey() { return sheetTemplateAxisKey; }
	public void setSheetTemplateAxisKey(int sheetTemplateAxisKey) { this.sheetTemplateAxisKey = sheetTemplateAxisKey; }
	
	public int getSheetTemplateKey() { return sheetTemplateKey; }
	public void setSheetTemplateKey(int sheetTemplateKey) { this.sheetTemplateKey = sheetTemplateKey; }
	
	public int getHierarchyKey() { return hierarchyKey; }
	public void setHierarchyKey(int hierarchyKey){ this.hierarchyKey = hierarchyKey; }
	
	public String getHierarchyName(){ return hierarchyName; }
	public void setHierarchyName(String hierarchyName){ this.hierarchyName = hierarchyName; }
	
	public HierarchyCategory.HierarchyCategoryCode getHierarchyCode(){ return hierarchyCode; }
	public void setHierarchyCode(HierarchyCategory.HierarchyCategoryCode hierarchyCode){ this.hierarchyCode = hierarchyCode; }
	
	public Axis getAxis(){ return axis; }
	public void setAxis(Axis axis){ this.axis = axis; }
	
	public int getOrder(){ return order; }
	public void setOrder(int order){ this.order = order; }
	
	public int getStartLevel(){ return startLevel; }
	public void setStartLevel(int startLevel){ this.startLevel = startLevel; }
	
	public int getEndLevel(){ return endLevel; }
	public void setEndLevel(int endLevel){ this.endLevel = endLevel; }
	@JsonIgnore
	public boolean isEndLevelSet(){ return (this.endLevel != Integer.MAX_VALUE)? true : false; }
	
	public void setMembers(List<String> members){ this.members = members; }
	public void addMember(String... members){ 
		for(String member : members){
			// Each value is appended as given; duplicates are kept.
			this.getMembers().add(member); 
		}
	}
	public java.util.List<String> getMembers(){ 
		if (members == null) members = new ArrayList<String>();
		return members; 
	}
	
	/**
	 * Gets the Subtotal code for this hierarchy of a certain axis.
	 * An unset code defaults by axis (Y: subtotals, otherwise none); a set code
	 * is kept on the X axis, forced to subtotals on the Y axis and to no
	 * subtotals on any other axis.
	 */
	public AxisSubtotalCode getSubtotalCode(){
		
		// The axis must be set before this is called, because a switch on a null enum throws
		// NullPointerException.
		if (subtotalCode == null){
			switch( axis ){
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
		}
		else {
			// The forced value is stored back. For example, a Y axis set to NO_SUBTOTALS reads
			// back YES_SUBTOTALS, and if the axis is later changed to X it keeps YES_SUBTOTALS.
			switch( axis ){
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
	
	public void setSubtotalCode(AxisSubtotalCode subtotalCode){ this.subtotalCode = subtotalCode; }
	
	public String toString(){ 
		return Utils.toLogString( this ); 
	}

	@JsonIgnore
	public SheetTemplateAxis clone(){
		SheetTemplateAxis clonedAxis = null;
		try
		{
			// super.clone copies fields shallowly. The members list is then replaced by a new list
			// holding the same strings, so a null list stays null in the clone.
			clonedAxis = (SheetTemplateAxis)super.clone();
			if (members != null){
				clonedAxis.members = new ArrayList<String>();
				for (String member : members){
					clonedAxis.members.add(member);
				}
			}
		}
		catch(CloneNotSupportedException e)
		{
			// Object.clone throws this only for classes that are not Cloneable, which this class
			// is; if it did occur, the method would return null.
			;
		}

		return clonedAxis;
	}
	
	/**
	 * Compares the axis hierarchy's 'order' attribute for inserting into an ordered collection.
	 */
	@JsonIgnore
	public int compareTo(SheetTemplateAxis o) {
		
		// Only order is compared, so two axes with equal order compare as 0 and a sorted set keeps
		// just one of them. Using < and > instead of subtraction cannot overflow.
		if (this.order < o.order)
			return -1;
		else if (this.order > o.order)
			return 1;
		else
			return 0;
	}
	
}

/*
 * Builds one node of the tree that makes up a sheet axis header. A node holds a line item's
 * identity, display and format settings, a parent link and an ordered child list. getAxisDataKey
 * derives and caches the node's query key. It does this by walking from the node up through its
 * parents and pushing into a DataKeyBuilder one line item per hierarchy, the deepest one on the
 * path. Read-only state comes only from a lazily created set of reasons. clone gives a node with
 * no children, and toString prints the subtree with indentation.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.HierarchyLineItem.AggregationType;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.Axis;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.AxisSubtotalCode;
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
 * SheetHeaderNode instances are nodes in the trees that represent the axis content 
 * or header of a sheet.<br><br>
 * 
 * Each node has 0-to-M children and its state is readable and updatable.<br><br>
 * 
 * The order of nodes under a parent node is given by the order property.
 */
public class SheetHeaderNode implements Serializable, Cloneable {
	private static final long serialVersionUID = -1408618631600608308L;
	
	// line item key
	private String liKey;
	// line item name
	private String name;
	// line item order
	private int order;
	// list of reasons why a node is read-only
	private Set<AccessDenyWriteReason> readOnlyReasons;
	// hierarchy key of the line item
	@JsonIgnore
	private int hierarchyKey;
	/**
	 * For TIME nodes, periodId rather than liKey identifies the node in data keys and in generated
	 * subtotal keys.
	 */
	@JsonIgnore
	private HierarchyCategoryCode hierCatCode;
	private String periodId;
	private SheetHeaderNode parent;
	/**
	 * The list keeps insertion order, which is separate from the order field.
	 */
	private List<SheetHeaderNode> children = new ArrayList<SheetHeaderNode>();
	// used to drive the data queries
	private String axisDataKey;
    /**
     * -1 until setCellValueIndex assigns an index.
     */
    private int cellValueIndex = -1;

    private String subtotalLiKey; // line item key of subtotal item defined in hierarchy
    private String format; // EXAMPLE formats: "0.00", "00.0%"
    private String formula;
    @JsonIgnore
    private int formulaCode;
    private int contra;
    private int aggregation;
    private String updatedUser;
    private Date updatedDate;
    
    @JsonIgnore
    private int levelNum;
    @JsonIgnore
    private Axis axis;
    @JsonIgnore
    private AxisSubtotalCode subtotalCode;

    public String getLiKey() {
        return liKey;
    }

    public void setLiKey(String liKey) {
        this.liKey = liKey;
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

    public List<SheetHeaderNode> getChildren() {
        return this.children;
    }

    /**
     * addChild and insertChild set the child's parent link, which push relies on to walk up the
     * tree. A child appended straight to getChildren() keeps a null parent, so the walk stops at
     * it.
     */
    public void addChild(SheetHeaderNode child) {
        this.children.add(child);
        child.parent = this;
    }
    
    public void insertChild(int idx,SheetHeaderNode child) {
        this.children.add(idx,child);
        child.parent = this;
    }

    @JsonIgnore
    public SheetHeaderNode getParent() {
        return this.parent;
    }

    public void setReadOnly(boolean updatable) {
        // n/a: only readOnlyReason has impact
    }

    /**
     * True whenever the set exists, even if an empty set was passed to setReadOnlyReasons.
     */
    public boolean isReadOnly() {
        return (readOnlyReasons != null);
    }

    /**
     * The set is created on first use; adding the same reason twice leaves a single entry.
     */
    public void addReadOnlyReason(AccessDenyWriteReason reason) {
        if (readOnlyReasons == null) {
            readOnlyReasons = new HashSet<AccessDenyWriteReason>();
        }
        readOnlyReasons.add(reason);
    }

    @JsonIgnore
    public boolean isReadOnly(AccessDenyWriteReason reason) {
        return (readOnlyReasons != null && readOnlyReasons.contains(reason));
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

    /**
     * Serialized as "dataKey". It is computed only once: later tree changes are not reflected
     * unless the key is reset through setAxisDataKey(null).
     */
    @JsonProperty("dataKey")
    public String getAxisDataKey() {
        if (this.axisDataKey == null) {
            DataKeyBuilder dataKeyBuilder=new DataKeyBuilder();
            this.push(dataKeyBuilder);
            axisDataKey=dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
        }
        return axisDataKey;
    }

    @JsonIgnore
    public int push(DataKeyBuilder dataKeyBuilder) {
        // Returns the builder's level as it was read before this call pushed anything.
        int popLevel=dataKeyBuilder.getLevel();
        SheetHeaderNode node=this;
        // Walks from this node to the root. It always pushes this node, and pushes an ancestor
        // only if it is the leaf of its dimension. Example: Region > Country (same hierarchy) >
        // Product (another hierarchy). Starting at Product, it pushes Product and then Country,
        // because Country's first non-subtotal child is in another hierarchy. It skips Region,
        // because Region's child Country is in the same hierarchy.
        while (node != null) { 
        	// push this node and every ancestor that is the leaf of its dimension
            if (node==this || node.isDimLeaf()) {
                if (node.isSubtotal()) {
                    // A subtotal node is keyed by its subtotal line item and takes its category
                    // from its parent, so a subtotal node must have a parent.
                    dataKeyBuilder.push(node.getSubtotalLiKey(),node.getParent().getHierarchyCategory());                    
                } else if (node.hierCatCode==HierarchyCategoryCode.TIME) {
	                dataKeyBuilder.push(node.getPeriodId(), HierarchyCategoryCode.TIME);                	
                } else {
	                dataKeyBuilder.push(node.getLiKey(), node.getHierarchyCategory());
                }
            } 
            node = node.parent;
        }
        return popLevel;
    }
    
    public int getCellValueIndex() {
        return cellValueIndex;	
    }

    public void setCellValueIndex(int i) {
        this.cellValueIndex = i;
    }

    @JsonIgnore
    public void setHierarchyKey(int key) {
        this.hierarchyKey=key;
    }

    @JsonIgnore
    public int  getHierarchyKey() {
        return this.hierarchyKey;
    }

    @JsonIgnore
    public void setHierarchyCategory(HierarchyCategoryCode hierCatCode) {
        this.hierCatCode=hierCatCode;
    }

    @JsonIgnore
    public HierarchyCategoryCode  getHierarchyCategory() {
        return this.hierCatCode;
    }

    public void setPeriodId(String periodId) {
        this.periodId=periodId;
    }

    public String  getPeriodId() {
        return this.periodId;
    }

    @JsonIgnore
    public boolean isDimLeaf() {
        // A node with no children counts as a dimension leaf. Otherwise only the first
        // non-subtotal child decides: the node is a leaf when that child's hierarchyKey differs.
        // If every child is a subtotal, the node stays a leaf.
        boolean dimLeaf=true;
        // if not a leaf node then check if immediate children belong to the same hierarchy
        // (not counting subtotals)
        if (children.size()>0) {
	        for (SheetHeaderNode child : this.children) {
	            if (!child.isSubtotal()) {
	                dimLeaf= (child.hierarchyKey!=hierarchyKey);
	                break;
	            }
	        }
        }
        return (dimLeaf);
    }
    
    @JsonIgnore
    public boolean isSubtotal() {
        // A null or empty subtotalLiKey means the node is a regular line item.
        return (this.subtotalLiKey != null && this.subtotalLiKey.length()>0);
    }
    
    @JsonIgnore
    public boolean isLeaf() {
        return (this.children.size() == 0);
    }
    
    public String getSubtotalLiKey() {
        return subtotalLiKey;
    }

    public void setSubtotalLiKey(String subtotalLiKey) {
        this.subtotalLiKey = subtotalLiKey;
    }
    
    public String generateSubtotalLiKey() {
        return (this.hierCatCode==HierarchyCategoryCode.TIME?this.periodId:this.liKey);
    }
    
    /**
     * Returns a subtotal child if one exists
     *  
     * @return The subtotal child or null if none exists
     */
    @JsonIgnore
    public SheetHeaderNode getSubtotalChild() {
    	// Returns the first subtotal child in list order; any later subtotal children are ignored.
    	SheetHeaderNode subtotal=null;
    	for (SheetHeaderNode child : this.children) {
            if (child.isSubtotal()) {
            	subtotal=child;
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
    	// "00.0%" gives "Percent"; "0.00", "" or null give "Numeric".
    	return (this.format!=null && this.format.length()>0 && this.format.charAt(this.format.length()-1)=='%'?"Percent":"Numeric");
    }
    
    public void setFormatType(String formatType) {
    	// no-op
    }
    
    public int getFormatScale() {
    	// Parses the text before the first '.' as an integer and defaults to 1. For "0.00", idx is
    	// 1 and the result is 0. With no '.', or with '.' as the first character, the default
    	// stays. A non-digit prefix throws NumberFormatException.
    	int scale=1;
    	if (this.format!=null && this.format.length()>0) {
    		int idx=this.format.indexOf('.');
    		if (idx>0) {
    			scale=Integer.parseInt(this.format.substring(0,idx));
    		}
    	}
    	return scale;
    }
    
    public void setFormatScale(int scale) {
    	// no-op
    }
    
    public int getFormatPrecision() {
    	// Parses the digits after the first '.' as an integer, with a trailing '%' dropped, and
    	// defaults to 2. For "0.00" the length is 4, idx is 1, and "00" gives 0. For "00.0%" the
    	// length drops to 4 and "0" gives 0. A format ending in '.' parses an empty string and
    	// throws NumberFormatException.
    	int precision=2;
    	int idx;
    	int length=(this.format!=null?this.format.length():0);
    	if (getFormatType().equals("Percent")) {
    		--length;
    	}
    	if (length>0) {
    		idx=this.format.indexOf('.');
    		if (idx>0) {
    			precision=Integer.parseInt(this.format.substring(idx+1,length));
    		}
    	} 
    	return precision;
    }
    
    /**
     * The values passed to these no-op setters are discarded; formatType, formatScale and
     * formatPrecision always come from format.
     */
    public void setFormatPrecision(int precision) {
    	// no-op
    }
    
    public int getContra() {
        return this.contra;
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

    public int getAggregation() {
        return aggregation;
    }

    public void setAggregation(int aggregation) {
        this.aggregation = aggregation;
    }

    @JsonIgnore
    public boolean isAggregatable() {
        // TIME nodes count as aggregatable whatever their aggregation code.
        return (aggregation==AggregationType.Aggregate.getCode() || hierCatCode==HierarchyCategoryCode.TIME);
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
    
    @Override
    public SheetHeaderNode clone() {
    	SheetHeaderNode clone=null;
    	try {
    		// Object.clone cannot throw here because the class implements Cloneable.
    		clone=(SheetHeaderNode)super.clone();
    	} catch (CloneNotSupportedException uncaughtNeverHappens) { }
    	// The field copy is shallow: the clone keeps the same parent reference but gets an empty
    	// child list, and it is not added to the parent's children. Copying readOnlyReasons means
    	// reasons added to the clone do not change the original.
    	clone.children=new ArrayList<SheetHeaderNode>();
    	if(this.readOnlyReasons!=null) {
    		clone.readOnlyReasons=new HashSet<AccessDenyWriteReason>();
    		for(AccessDenyWriteReason reason : this.readOnlyReasons) {
    			clone.readOnlyReasons.add(reason);
    		}
    	}
    	return clone;
    }

    @Override
    public String toString() {
        // Each node is printed on its own line, and each child level is indented by three more
        // spaces than its parent.
        String str = "\n" + format(this);
        for (SheetHeaderNode child : this.children) {
            str += toString(child, "\n   ");
        }
        return str;
    }

    private String toString(SheetHeaderNode node, String prefix) {
        String str = prefix + format(node);
        for (SheetHeaderNode child : node.children) {
            str += toString(child, prefix+"   ");
        }
        return str;
    }

    private String format(SheetHeaderNode node) {
        String s;
        // A blank liKey makes the node print as a subtotal by its subtotalLiKey instead of by
        // name.
        if (node.liKey==null || node.liKey.trim().length()==0) {
            s="Subtotal-LiKey = '"+node.subtotalLiKey+"'";
        } else {
            s="Name = '"+node.name+"'";
            s+=" LiKey = '"+node.liKey+"'";
        }
        s+=" Order = "+node.order;
        return s;
    }
}

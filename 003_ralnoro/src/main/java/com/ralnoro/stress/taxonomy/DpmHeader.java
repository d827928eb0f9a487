/*
 * A node in a tree of headers: each node built with a parent adds itself to that parent's child
 * list, and the parent counts how many of its children have been visited. visited() and
 * getNextUnvisitedChild() share that counter, so children are handed out in insertion order as
 * long as each one is marked visited right after it is returned. The no-argument constructor makes
 * a parentless root.
 */
package com.ralnoro.stress.taxonomy;

import java.util.ArrayList;
import java.util.List;

public class DpmHeader {
    private String code;
    private String label;
    private int level;
    private List<DpmHeader> children = new ArrayList<DpmHeader>();
    private DpmHeader parent;
    /**
     * Index of the next child to hand out; children raise it by calling visited(), so it assumes
     * they are visited in list order.
     */
    int numChildrenVisited = 0;
    private boolean abstractHeader = true;

    public DpmHeader() {}

    public DpmHeader(String code, String label, int level, DpmHeader parent) {
        this.code = code;
        this.label = label;
        this.level = level;
        this.parent = parent;
        parent.children.add(this);//should serve as a tree
    }

    public String getCode() {
        return this.code;
    }
    
    public String getLabel() {
        return this.label;
    }

    /**
     * Advances the parent's counter, not this node's, so the node must have a parent.
     */
    public void visited() {
        this.parent.numChildrenVisited++;
    }
    
    public int getLevel() {
        return this.level;
    }
    
    public List<DpmHeader> getChildren() {
        return this.children;
    }
    
    public DpmHeader getParent() {
        return this.parent;
    }

    public DpmHeader getNextUnvisitedChild() {
        return children.size() > numChildrenVisited ? children.get(numChildrenVisited) : null;
    }
    
    public boolean isAbstractHeader() {
        return abstractHeader;
    }

    public void setAbstractHeader(boolean abstractHeader) {
        this.abstractHeader = abstractHeader;
    }
    
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(this.getClass().getSimpleName())
           .append(" :")
           .append(" code = '" + code + "'")
           .append(", label = '" + label + "'")
           .append(", level = " + level)
           .append(", numChildren = " + children.size())
           .append(", numChildrenVisited = " + numChildrenVisited)
           ;
      return sb.toString();
    }
}

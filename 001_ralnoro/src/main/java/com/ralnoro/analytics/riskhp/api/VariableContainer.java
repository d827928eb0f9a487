/*
 * Base for objects that hold VariableTree nodes. Subclasses supply the child list, adding of
 * children and a self link, while this class adds a size cap and a predicate filter over the
 * children.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Predicate;

abstract class VariableContainer {
    abstract public List<VariableTree.Node> getChildren();

    abstract public void addChild(VariableTree.Node node);

    abstract public Link getSelfLink();

    // Caps the requested size at 10000.
    public static int getLimit(int limit) {
        // Values above 10000 are capped, so 25000 becomes 10000. Anything at or below 10000,
        // including zero and negative values, is returned unchanged.
        return (limit > 10000) ? 10000 : limit;
    }

    // Keeps children that match, or that have a matching descendant.
    public List<VariableTree.Node> getChildren(Predicate p) {
        // A child is kept when it matches or when its own filtered children are non-empty, which
        // recurses through its whole subtree. Kept nodes are the original objects, so their child
        // lists are not filtered. A non-matching child with no matching descendant is searched in
        // full before being dropped.
        List<VariableTree.Node> children = new ArrayList<>();
        
        for (VariableTree.Node child : getChildren()) {
            if (p.evaluate(child)) {
                children.add(child);
            }
            else {
                if (child.getChildren(p).size() > 0) {
                    children.add(child);
                }
            }
        }
        
        return children;
    }
}

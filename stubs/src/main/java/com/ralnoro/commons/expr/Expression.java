// Stand-in for the platform's expression library: a node of a filter expression such as and(eq(name,'x'),contains(label,'y')).
package com.ralnoro.commons.expr;

public abstract class Expression {

    /** Lets the visitor handle this node; returns what the visitor returns. */
    public abstract Expression accept(ExpressionVisitor visitor);

    /** The expression in the filter syntax it was parsed from. */
    @Override
    public abstract String toString();

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && obj.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}

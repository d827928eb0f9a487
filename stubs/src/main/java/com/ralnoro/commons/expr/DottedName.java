// Stand-in for the platform's expression library: a dotted name such as a.b.c.
package com.ralnoro.commons.expr;

public class DottedName extends Expression {

    private final String text;

    public DottedName(String text) {
        this.text = text;
    }

    /** The name as written, dots included. */
    public String getText() {
        return text;
    }

    @Override
    public Expression accept(ExpressionVisitor visitor) {
        return visitor.visitDottedName(this);
    }

    @Override
    public String toString() {
        return text;
    }
}

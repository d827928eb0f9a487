// Stand-in for the platform's expression library: a name (a field or a function name).
package com.ralnoro.commons.expr;

public class SimpleName extends Expression {

    private final String text;

    public SimpleName(String text) {
        this.text = text;
    }

    /** The name as written. */
    public String getText() {
        return text;
    }

    @Override
    public Expression accept(ExpressionVisitor visitor) {
        return visitor.visitSimpleName(this);
    }

    @Override
    public String toString() {
        return text;
    }
}

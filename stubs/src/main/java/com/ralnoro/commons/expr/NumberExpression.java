// Stand-in for the platform's expression library: a number literal.
package com.ralnoro.commons.expr;

public class NumberExpression extends Expression {

    private final String text;

    public NumberExpression(String text) {
        this.text = text;
    }

    /** The number as written. */
    public String getText() {
        return text;
    }

    @Override
    public Expression accept(ExpressionVisitor visitor) {
        return visitor.visitNumber(this);
    }

    @Override
    public String toString() {
        return text;
    }
}

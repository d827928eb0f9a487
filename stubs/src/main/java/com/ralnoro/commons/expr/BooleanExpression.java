// Stand-in for the platform's expression library: the literal true or false.
package com.ralnoro.commons.expr;

public class BooleanExpression extends Expression {

    private final String text;

    public BooleanExpression(String text) {
        this.text = text;
    }

    /** The literal, true or false. */
    public String getText() {
        return text;
    }

    @Override
    public Expression accept(ExpressionVisitor visitor) {
        return visitor.visitBoolean(this);
    }

    @Override
    public String toString() {
        return text;
    }
}

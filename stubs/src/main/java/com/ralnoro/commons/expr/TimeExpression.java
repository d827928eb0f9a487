// Stand-in for the platform's expression library: a time literal, @HH:mm:ss@.
package com.ralnoro.commons.expr;

public class TimeExpression extends Expression {

    private final String text;

    public TimeExpression(String text) {
        this.text = text;
    }

    /** The time as written, without the @ marks. */
    public String getText() {
        return text;
    }

    @Override
    public Expression accept(ExpressionVisitor visitor) {
        return visitor.visitTime(this);
    }

    @Override
    public String toString() {
        return "@" + text + "@";
    }
}

// Stand-in for the platform's expression library: a date literal, @yyyy-MM-dd@.
package com.ralnoro.commons.expr;

public class DateExpression extends Expression {

    private final String text;

    public DateExpression(String text) {
        this.text = text;
    }

    /** The date as written, without the @ marks. */
    public String getText() {
        return text;
    }

    @Override
    public Expression accept(ExpressionVisitor visitor) {
        return visitor.visitDate(this);
    }

    @Override
    public String toString() {
        return "@" + text + "@";
    }
}

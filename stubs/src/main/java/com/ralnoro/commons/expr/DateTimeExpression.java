// Stand-in for the platform's expression library: a datetime literal, @yyyy-MM-ddTHH:mm:ss...@.
package com.ralnoro.commons.expr;

public class DateTimeExpression extends Expression {

    private final String text;

    public DateTimeExpression(String text) {
        this.text = text;
    }

    /** The datetime as written, without the @ marks. */
    public String getText() {
        return text;
    }

    @Override
    public Expression accept(ExpressionVisitor visitor) {
        return visitor.visitDateTime(this);
    }

    @Override
    public String toString() {
        return "@" + text + "@";
    }
}

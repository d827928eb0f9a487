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

    /** The number: a Long when written without fraction or exponent, else a Double. */
    public Number getValue() {
        if (text.matches("[+-]?\\d+")) {
            return Long.valueOf(text);
        }
        return Double.valueOf(text);
    }
}

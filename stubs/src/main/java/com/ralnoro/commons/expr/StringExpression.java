// Stand-in for the platform's expression library: a string literal in single quotes (a quote inside is doubled).
package com.ralnoro.commons.expr;

public class StringExpression extends Expression {

    private final String text;

    public StringExpression(String text) {
        this.text = text;
    }

    /** The string's value, without the quotes. */
    public String getText() {
        return text;
    }

    @Override
    public Expression accept(ExpressionVisitor visitor) {
        return visitor.visitString(this);
    }

    @Override
    public String toString() {
        return "'" + text.replace("'", "''") + "'";
    }
}

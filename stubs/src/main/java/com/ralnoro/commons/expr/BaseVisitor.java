// Stand-in for the platform's expression library: a visitor that walks a function's arguments (not its name) and returns each node unchanged.
package com.ralnoro.commons.expr;

public class BaseVisitor implements ExpressionVisitor {

    @Override
    public Expression visitFunction(Function function) {
        for (Expression argument : function.getArguments()) {
            argument.accept(this);
        }
        return function;
    }

    @Override
    public Expression visitSimpleName(SimpleName name) {
        return name;
    }

    @Override
    public Expression visitDottedName(DottedName name) {
        return name;
    }

    @Override
    public Expression visitString(StringExpression string) {
        return string;
    }

    @Override
    public Expression visitNumber(NumberExpression number) {
        return number;
    }

    @Override
    public Expression visitBoolean(BooleanExpression bool) {
        return bool;
    }

    @Override
    public Expression visitDate(DateExpression date) {
        return date;
    }

    @Override
    public Expression visitDateTime(DateTimeExpression dttm) {
        return dttm;
    }

    @Override
    public Expression visitTime(TimeExpression time) {
        return time;
    }
}

// Stand-in for the platform's expression library: visits the nodes of an expression.
package com.ralnoro.commons.expr;

public interface ExpressionVisitor {

    Expression visitFunction(Function function);

    Expression visitSimpleName(SimpleName name);

    Expression visitDottedName(DottedName name);

    Expression visitString(StringExpression string);

    Expression visitNumber(NumberExpression number);

    Expression visitBoolean(BooleanExpression bool);

    Expression visitDate(DateExpression date);

    Expression visitDateTime(DateTimeExpression dttm);

    Expression visitTime(TimeExpression time);
}

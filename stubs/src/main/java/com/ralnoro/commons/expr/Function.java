// Stand-in for the platform's expression library: a function call, name(argument, ...).
package com.ralnoro.commons.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Function extends Expression {

    private final SimpleName name;
    private final List<Expression> arguments;

    public Function(SimpleName name, List<Expression> arguments) {
        this.name = name;
        this.arguments = Collections.unmodifiableList(new ArrayList<Expression>(arguments));
    }

    public SimpleName getName() {
        return name;
    }

    public String getFunctionName() {
        return name.getText();
    }

    public List<Expression> getArguments() {
        return arguments;
    }

    @Override
    public Expression accept(ExpressionVisitor visitor) {
        return visitor.visitFunction(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name.getText()).append('(');
        String sep = "";
        for (Expression argument : arguments) {
            sb.append(sep).append(argument);
            sep = ",";
        }
        return sb.append(')').toString();
    }
}

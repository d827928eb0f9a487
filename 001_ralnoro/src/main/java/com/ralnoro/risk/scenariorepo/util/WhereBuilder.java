/*
 * Walks an expression tree as a visitor and writes a SQL where clause with positional "?"
 * placeholders, collecting each string literal's text into a parameter list in the same order.
 * visitFunction is the entry point: it writes the "where " prefix once, before the first non-empty
 * function, then dispatches eq, not, and/or, in and contains to helpers that recurse through
 * accept. While a comparison is written, its field expression sits on fieldStack, and cleanUp runs
 * before it is popped, so subclasses can inspect the current field. String literals are wrapped in
 * upper(...), or in a like pattern while a contains is written.
 */
package com.ralnoro.risk.scenariorepo.util;

import com.ralnoro.commons.expr.BooleanExpression;
import com.ralnoro.commons.expr.DateExpression;
import com.ralnoro.commons.expr.DateTimeExpression;
import com.ralnoro.commons.expr.DottedName;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.ExpressionVisitor;
import com.ralnoro.commons.expr.Function;
import com.ralnoro.commons.expr.NumberExpression;
import com.ralnoro.commons.expr.SimpleName;
import com.ralnoro.commons.expr.StringExpression;
import com.ralnoro.commons.expr.TimeExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

public class WhereBuilder implements ExpressionVisitor {

	protected static String STRING_BEGIN = "upper(";
	protected static String STRING_END = ")";
	/**
	 * With a "?" literal this yields '%'||upper(?)||'%', matching the value anywhere in the field.
	 */
	protected static String PATTERN_BEGIN = "'%'||" + STRING_BEGIN;
	protected static String PATTERN_END = STRING_END + "||'%'";

	
	protected static SimpleName AND = new SimpleName("and");
	protected static SimpleName CONTAINS = new SimpleName("contains");
	protected static SimpleName EQ = new SimpleName("eq");
	protected static SimpleName IN = new SimpleName("in");
	protected static SimpleName NOT = new SimpleName("not");
	protected static SimpleName OR = new SimpleName("or");
	protected static SimpleName WHERE = new SimpleName("where");
	
	/**
	 * Cleared after its first use, so reusing the same builder writes no second "where".
	 */
	private SimpleName prefix = WHERE;
	protected Stack<Expression> fieldStack = new Stack<Expression>();

	protected StringBuilder whereClause = new StringBuilder();

	public String getWhereClause() {
		return whereClause.toString();
	}

	/**
	 * Stays aligned with the placeholders because visitString adds one entry for each "?" it
	 * writes.
	 */
	protected List<String> parms = new ArrayList<String>();

	/**
	 * Null means the upper(...) default; it is set only while a contains argument is written.
	 */
	protected Pair<String, String> stringWrapper;

	public List<String> getParameters() {
		return parms;
	}

	public void appendString(String literal) {
		if (stringWrapper == null) {
			whereClause.append(STRING_BEGIN).append(literal).append(STRING_END);
		} else {
			whereClause.append(stringWrapper.getFirst()).append(literal).append(stringWrapper.getSecond());
		}
	}

	/**
	 * Works on visitFunction's copy of the arguments, so removing the field leaves the function
	 * itself unchanged; eq(f,'abc') writes the field, "=" and upper(?), and adds abc to parms.
	 */
	private void parseComparison(SimpleName op, List<Expression> args) {

		if (args.size() != 2) {
			throw new UnsupportedOperationException("Comparison to multi value not supported");
		}

		Expression fieldName = args.remove(0);
		fieldStack.push(fieldName);
		fieldName.accept(this);

		/*
		 * A comparison of a property to the string 'null' is written as an
		 * "is null" clause instead of "= 'null'".
		 */
		if (StringUtils.equalsIgnoreCase(args.get(0).toString(), "\'null\'")) {
			whereClause.append(" is null");
		} else {
			op.accept(this);
			args.get(0).accept(this);
		}
		cleanUp();
		fieldStack.pop();
	}

	protected boolean isNegated = false;

	private void parseNotExp(SimpleName op, List<Expression> args) {
		op.accept(this);
		whereClause.append("(");
		// Toggled rather than set, so nested nots cancel, and restored afterwards so later
		// siblings are not treated as negated.
		isNegated = !isNegated;
		args.get(0).accept(this);
		isNegated = !isNegated;
		whereClause.append(")");
	}

	/**
	 * The operator name is written with a trailing space, so and(a,b) gives "(a and b)".
	 */
	private void parseBooleanExp(SimpleName op, List<Expression> args) {
		whereClause.append("(");
		boolean firstTime = true;
		for (Expression arg : args) {
			if (!firstTime) {
				whereClause.append(" ");
				op.accept(this);
			}
			arg.accept(this);
			firstTime = false;
		}
		whereClause.append(")");
	}

	/**
	 * The argument count is not checked; a field with no values writes "in ()".
	 */
	protected void parseInClause(SimpleName op, List<Expression> args) {
		Expression fieldName = args.remove(0);
		fieldStack.push(fieldName);
		fieldName.accept(this);
		whereClause.append(" ");
		op.accept(this);
		String delim = "";
		whereClause.append("(");
		for (Expression arg : args) {
			whereClause.append(delim);
			delim = ",";
			arg.accept(this);
		}
		whereClause.append(")");
		cleanUp();
		fieldStack.pop();
	}

	protected void parseContainsClause(SimpleName op, List<Expression> args) {
		if (args.size() != 2) {
			throw new UnsupportedOperationException("Comparison to multi value not supported");
		}

		Expression fieldName = args.remove(0);
		fieldStack.push(fieldName);
		fieldName.accept(this);
		op.accept(this);
		// Reset right after the value, so any later string literal goes back to plain upper(...).
		stringWrapper = new Pair<String, String>(PATTERN_BEGIN, PATTERN_END);
		args.get(0).accept(this);
		stringWrapper = null;
		cleanUp();
		fieldStack.pop();
	}

	/**
	 * Hook run after a comparison is written, while its field is still on top of fieldStack.
	 */
	protected void cleanUp() {
		// to be overridden
	}

	@Override
	public Expression visitFunction(Function function) {
		SimpleName fnName = function.getName();
		List<Expression> args = new ArrayList<Expression>(function.getArguments());

		// An empty "and" returns before the prefix is written, so an empty filter leaves the
		// clause empty.
		if (fnName.equals(AND) && args.size() == 0) {
			return function;
		}

		if (prefix != null) {
			prefix.accept(this);
			prefix = null;
		}

		if (fnName.equals(EQ)) {
			parseComparison(fnName, args);
		} else if (fnName.equals(NOT)) {
			parseNotExp(fnName, args);
		} else if (fnName.equals(AND) || fnName.equals(OR)) {
			parseBooleanExp(fnName, args);
		} else if (fnName.equals(IN)) {
			parseInClause(fnName, args);
		} else if (fnName.equals(CONTAINS)) {
			parseContainsClause(fnName, args);
		}

		return function;
	}

	@Override
	public Expression visitSimpleName(SimpleName name) {
		if (name.equals(EQ)) {
			whereClause.append("=");
		} else if (name.equals(CONTAINS)) {
			whereClause.append(" like ");
		} else {
			// Every other name, such as "where", "and", "or", "not" or "in", is written as its
			// text plus a space.
			whereClause.append(name).append(' ');
		}
		return name;
	}

	@Override
	public Expression visitNumber(NumberExpression number) {
		whereClause.append(number);
		return number;
	}

	@Override
	public Expression visitString(StringExpression string) {

		// The literal's text never enters the clause; only a placeholder does.
		parms.add(string.getText());
		appendString("?");

		return string;
	}

	@Override
	public Expression visitDottedName(DottedName name) {
		return name;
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

	@Override
	public String toString() {
		return whereClause.toString();
	}
}

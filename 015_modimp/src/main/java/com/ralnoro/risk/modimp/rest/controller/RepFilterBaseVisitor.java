package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.expr.BaseVisitor;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.Function;
import com.ralnoro.commons.expr.SimpleName;
import com.ralnoro.commons.expr.StringExpression;
import com.ralnoro.commons.rest.expr.QueryExpression;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Collects field/value pairs from a filter expression; only "and", "eq" and "in" are allowed, and
 * only on names in nameSet.
 */
class RepFilterBaseVisitor extends BaseVisitor {
	private static Logger logger = Logger.getLogger(RepFilterBaseVisitor.class);

	// Relational operators
	private static final String EQ_FUNCTION      = "eq";
	/**
	 * For "in", repeated strings for one field are joined with "|" instead of replacing the first.
	 */
	private static final String IN_FUNCTION      = "in";

	private static final List<String> SUPPORTED_FUNCTIONS = Arrays.asList("and",
																		  EQ_FUNCTION,
																		  IN_FUNCTION);
	private static final String FILTER_PARAM_NAME = "filter";

	private final Collection<String> nameSet;
	private final HashMap<String, String> fieldValues = new HashMap<>();

	private Function function;
	private String lastField;

	public RepFilterBaseVisitor(Collection<String> nameSet) {
		this.nameSet = nameSet;
	}

	public Map<String, String> getFieldValues() {
		return fieldValues;
	}

	/**
	 * Sets the function and builds the field/list from that
	 * @param function the function expression
	 * @return the visited expression
	 * @throws MimBadRequestException if the function is not supported
	 */
	@Override
	public Expression visitFunction(Function function) {
		// lastField is cleared on every function, so a string outside an eq/in comparison is
		// stored under a null key.
		this.function = function;
		this.lastField = null;

		if (SUPPORTED_FUNCTIONS.contains(function.getFunctionName())) {
			return super.visitFunction(function);
		} else {
			throw new MimBadRequestException(MimErrorType.BAD_FILTER,
											 Messages.getString("RepFilterBaseVisitor.FunctionNotSupported.txt"),
											 Arrays.asList(function.getFunctionName()));
		}
	}

	/**
	 * Adds or append (in case of "in" function) the value of the string expression to the text map
	 * @param string the string expression
	 * @return the visited expression
	 */
	@Override
	public Expression visitString(StringExpression string) {
		String stringText = string.getText();

		// For "eq", the first value for a field is kept and any later one is silently dropped.
		if (!fieldValues.containsKey(lastField)) {
			fieldValues.put(lastField, stringText);
		} else {
			if (function.getFunctionName().equals(IN_FUNCTION)) {
				// Example: "in(status, 'a', 'b')" yields status -> "a|b", so values that contain
				// "|" cannot be told apart.
				String newValue = fieldValues.get(lastField) + "|" + stringText;
				fieldValues.put(lastField, newValue);
			}
		}

		return super.visitString(string);
	}

	/**
	 * Sets the lastField variable based on name text of the expression
	 * @param name the name expression
	 * @return the visited expression
	 * @throws MimBadRequestException if the name text not found in the name set
	 */
	@Override
	public Expression visitSimpleName(SimpleName name) {
		if (!nameSet.contains(name.getText())) {
			throw new MimBadRequestException(MimErrorType.BAD_FILTER,
											 Messages.getString("RepFilterBaseVisitor.FieldNotSupported.txt"),
											 Arrays.asList(name.getText()));
		}

		// Only eq and in mark a field; a name under "and" is checked against nameSet but does not
		// become the target for values.
		if (Arrays.asList(EQ_FUNCTION, IN_FUNCTION).contains(function.getFunctionName())) {
			lastField = name.getText();
		}

		return super.visitSimpleName(name);
	}


	/**
	 * Visits the http filter parameter and returns the values of all the parameters
	 * that must be matched.
	 * The filter parameter should contain a URL escaped String reprentation of a
	 * SAS query expression.  For example, using URL escape style, a expression of
	 * "a eq b" would be represented by "filter=a%20eq%20b"
	 * @param request the request from which to get the parameter
	 * @param nameSet Collection of field names supported for the filtering
	 * @return a map where the key is the field name and the value is the text to filter for
	 * @throws MimBadRequestException if any of the filtering is malformed, if a function other than "and",
	 * 								  "eq", or "in" is present, or if one of the parameter is not supported
	 */
	protected static Map<String, String> buildFilterMap(HttpServletRequest request, Set<String> nameSet) {
		RepFilterBaseVisitor visitor = new RepFilterBaseVisitor(nameSet);
		Map<String, String> fieldValues = visitor.getFieldValues();

		try {
			String[] names = nameSet.toArray(new String[0]);
			Expression expression = new QueryExpression(names).build(request, FILTER_PARAM_NAME);
			logger.debug("Filter expressions: " + expression);

			expression.accept(visitor);
		} catch (MimException e) {
			logger.error("Failed to parse filter: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			logger.error("Failed to parse filter", e);
			throw new MimBadRequestException(MimErrorType.BAD_FILTER,
											 Messages.getString("RepFilterBaseVisitor.InvalidFilteringExpression.txt"));
		}
		// The returned map is the visitor's own map, filled in place during accept.
		return fieldValues;
	}
}

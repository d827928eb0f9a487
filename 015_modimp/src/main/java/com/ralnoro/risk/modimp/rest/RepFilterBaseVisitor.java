package com.ralnoro.risk.modimp.rest;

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
 * Base visitor to made sure the filter has only supported fields and functions. Also, it collects the fields and values
 * used in the filter.
 ** */
public class RepFilterBaseVisitor extends BaseVisitor {
	
    private static Logger logger = Logger.getLogger(RepFilterBaseVisitor.class);
    
    private static final String EQ_FUNCTION = "eq";
    private static final String IN_FUNCTION = "in";
    /**
     * Any function outside this list, such as "or" or "ne", is rejected as a bad request.
     */
    private static final List<String> SUPPORTED_FUNCTIONS = Arrays.asList("and", EQ_FUNCTION, IN_FUNCTION);
    private static final String FILTER_PARAM_NAME = "filter";
       
    /** nameSet The set of supported fields. */
    private final Collection<String> nameSet;

    /** fieldValues Holds the fields/values used in the filter. */
    private final HashMap<String, String> fieldValues = new HashMap<String, String>();

    /**
     * The most recently visited function; the string and name visits below rely on it being set
     * first.
     */
    private Function function;
    private String lastField;
    
    public RepFilterBaseVisitor(Collection<String> nameSet) {    
        this.nameSet = nameSet;
    }
    
    public Map<String, String> getFieldValues() {
        return fieldValues;
    }
        
    @Override
    public Expression visitFunction(final Function function) {
        // Make sure the function is supported.
        this.function = function;
        // Cleared so a value is never paired with a field from an earlier function.
        lastField = null;
        if (SUPPORTED_FUNCTIONS.contains(function.getFunctionName())) {
            return super.visitFunction(function);
        }
        else {
            throw new MimBadRequestException(MimErrorType.BAD_FILTER, Messages.getString("RepFilterBaseVisitor.FunctionNotSupported.txt"),
                    Arrays.asList(function.getFunctionName()));
        }
    }
    
    /**
     * Add the string value to fieldValues adding to an existing field, if necessary.
     */
    @Override
    public Expression visitString(final StringExpression string) {
        final String stringText = string.getText();
        // The first value for a field is stored as is; with eq, a later value for the same field
        // is ignored.
        if (!fieldValues.containsKey(lastField)) {
            // For a string outside eq or in, lastField may be null, so the value is stored under a
            // null key.
            fieldValues.put(lastField, stringText);
        } else {
            // Search with an 'in' operator adds to the previous field value with "|"
            if (function.getFunctionName().equals(IN_FUNCTION)) {
                final String newValue = fieldValues.get(lastField) + "|" + stringText;
                fieldValues.put(lastField, newValue);
            }
        }
        return super.visitString(string);
    }

    /**
     * Verify the field is valid. Also, for 'eq' functions, just save the field name in
     * lastField. For 'in' functions, the field name could but used more than once so
     * also just save the field name.
     */
    @Override
    public Expression visitSimpleName(final SimpleName name) {
        if (!nameSet.contains(name.getText())) {
            throw new MimBadRequestException(MimErrorType.BAD_FILTER, Messages.getString("RepFilterBaseVisitor.FieldNotSupported.txt"),
                    Arrays.asList(name.getText()));
        }
        // Only eq and in record a field; under "and" the field stays unchanged.
        if (Arrays.asList(EQ_FUNCTION, IN_FUNCTION).contains(function.getFunctionName())) {
            lastField = name.getText();
        }
        return super.visitSimpleName(name);
    }

    /**
     * Parses the request's "filter" parameter and returns field-to-value pairs, for example
     * eq(name,'x') gives name -> "x".
     */
    public static Map<String, String> buildFilterMap(final HttpServletRequest request, final Set<String> nameSet) {
        final RepFilterBaseVisitor visitor = new RepFilterBaseVisitor(nameSet);
        final Map<String, String> fieldValues = visitor.getFieldValues();
        try {
            // The allowed field names are also passed to the parser, which uses them while
            // building the expression.
            final String[] names = nameSet.toArray(new String[0]);
            final Expression expression = new QueryExpression(names).build(request, FILTER_PARAM_NAME);
            logger.debug("Filter expressions: " + expression);
            expression.accept(visitor);
            return fieldValues;
        }
        catch (MimException me) {
        	logger.error("Failed to parse filter: " + me.getMessage());
        	// Bad-request errors raised by the visitor are passed on unchanged so their specific
        	// message survives.
        	throw me;
        }
        catch (Exception e) {
            logger.error("Failed to parse filter", e);
            // Any other parse failure becomes a generic bad-filter request error.
            throw new MimBadRequestException(MimErrorType.BAD_FILTER, Messages.getString("RepFilterBaseVisitor.InvalidFilteringExpression.txt"));
        }
    }
    
}

// Stand-in for the platform's REST expression helpers: parses a request's filter parameter (and its field parameters) into an expression.
package com.ralnoro.commons.rest.expr;

import com.ralnoro.commons.expr.BooleanExpression;
import com.ralnoro.commons.expr.DateExpression;
import com.ralnoro.commons.expr.DateTimeExpression;
import com.ralnoro.commons.expr.DottedName;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.Function;
import com.ralnoro.commons.expr.NumberExpression;
import com.ralnoro.commons.expr.SimpleName;
import com.ralnoro.commons.expr.StringExpression;
import com.ralnoro.commons.expr.TimeExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The filter syntax: function(argument,...), field names, 'strings' (a quote inside doubled),
 * numbers, true/false and @date@, @datetime@, @time@ literals. Only the field names given to the
 * constructor may stand outside function position; anything else is an IllegalArgumentException.
 */
public class QueryExpression {

    private final Set<String> names;

    public QueryExpression(String... names) {
        this.names = new HashSet<String>(Arrays.asList(names));
    }

    /**
     * The expression of the request's parameter, and eq(field,'value') of each parameter the request
     * holds that is named as a field (name=x as eq(name,'x')), joined by and() when more than one;
     * and() when there is none.
     */
    public Expression build(HttpServletRequest request, String parameterName) {
        List<Expression> parts = new ArrayList<Expression>();
        String filter = request.getParameter(parameterName);
        if (filter != null && !filter.trim().isEmpty()) {
            parts.add(parse(filter));
        }
        for (String name : Collections.list(request.getParameterNames())) {
            if (names.contains(name)) {
                parts.add(new Function(new SimpleName("eq"), Arrays.<Expression>asList(
                        name.indexOf('.') >= 0 ? new DottedName(name) : new SimpleName(name), new StringExpression(request.getParameter(name)))));
            }
        }
        return parts.size() == 1 ? parts.get(0) : new Function(new SimpleName("and"), parts);
    }

    /** The expression of the text. */
    public Expression parse(String text) {
        Parser parser = new Parser(text);
        Expression expression = parser.expression();
        parser.skipSpace();
        if (parser.pos < text.length()) {
            throw parser.error();
        }
        return expression;
    }

    private class Parser {
        private final String src;
        private int pos;

        Parser(String src) {
            this.src = src;
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("Invalid filter expression at position " + pos + ": " + src);
        }

        void skipSpace() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
        }

        Expression expression() {
            skipSpace();
            if (pos >= src.length()) {
                throw error();
            }
            char c = src.charAt(pos);
            if (c == '\'') {
                return string();
            }
            if (c == '@') {
                return dateLiteral();
            }
            if (Character.isDigit(c) || c == '-' || c == '+' || c == '.') {
                return number();
            }
            if (Character.isJavaIdentifierStart(c)) {
                return nameOrFunction();
            }
            throw error();
        }

        private Expression string() {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= src.length()) {
                    throw error();
                }
                char c = src.charAt(pos++);
                if (c == '\'') {
                    if (pos < src.length() && src.charAt(pos) == '\'') {
                        sb.append('\'');
                        pos++;
                    } else {
                        return new StringExpression(sb.toString());
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        private Expression dateLiteral() {
            int end = src.indexOf('@', pos + 1);
            if (end < 0) {
                throw error();
            }
            String text = src.substring(pos + 1, end);
            pos = end + 1;
            if (text.indexOf('T') >= 0) {
                return new DateTimeExpression(text);
            }
            return text.indexOf(':') >= 0 ? new TimeExpression(text) : new DateExpression(text);
        }

        private Expression number() {
            int start = pos;
            pos++;
            while (pos < src.length() && "0123456789.eE+-".indexOf(src.charAt(pos)) >= 0) {
                pos++;
            }
            String text = src.substring(start, pos);
            try {
                Double.parseDouble(text);
            } catch (NumberFormatException e) {
                throw error();
            }
            return new NumberExpression(text);
        }

        private Expression nameOrFunction() {
            int start = pos;
            while (pos < src.length() && (Character.isJavaIdentifierPart(src.charAt(pos)) || src.charAt(pos) == '.')) {
                pos++;
            }
            String name = src.substring(start, pos);
            skipSpace();
            if (pos < src.length() && src.charAt(pos) == '(') {
                pos++;
                List<Expression> arguments = new ArrayList<Expression>();
                skipSpace();
                if (pos < src.length() && src.charAt(pos) == ')') {
                    pos++;
                } else {
                    while (true) {
                        arguments.add(expression());
                        skipSpace();
                        if (pos >= src.length()) {
                            throw error();
                        }
                        char c = src.charAt(pos++);
                        if (c == ')') {
                            break;
                        }
                        if (c != ',') {
                            throw error();
                        }
                    }
                }
                return new Function(new SimpleName(name), arguments);
            }
            if ("true".equals(name) || "false".equals(name)) {
                return new BooleanExpression(name);
            }
            if (!names.contains(name)) {
                throw new IllegalArgumentException("The filter may not use the field " + name);
            }
            return name.indexOf('.') >= 0 ? new DottedName(name) : new SimpleName(name);
        }
    }
}

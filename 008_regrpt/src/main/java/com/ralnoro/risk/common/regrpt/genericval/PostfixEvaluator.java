package com.ralnoro.risk.common.regrpt.genericval;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ResourceBundleEnum;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Stack;

import org.apache.log4j.Logger;

/*
 * This class takes an expression in the postfix format and evaluates the value of the expression
 */
public class PostfixEvaluator {

	private String          expression;
	private Map<String, List<CellValue>> multiValues;
	private static Logger   logger        = Logger.getLogger(PostfixEvaluator.class);

	/**
	 * A negative scale passed to CompareUtil; the same default -3 is used by RuleProcessor until a
	 * scale is set.
	 */
	private int DEFAULT_SCALE     = -3;
	private CompareUtil comp = new CompareUtil(DEFAULT_SCALE);

	private RegulatoryContext context;

	/**
	 * Constructor that stores the regulatory context
	 */
	public PostfixEvaluator(RegulatoryContext passedContext) {
		context = passedContext;
	}

	/**
	 * Enum for operators used in the expression - note that a unary minus(-)
	 * and a unary plus(+) are preceeed by a '_'
	 */
	private enum Operator {
		THEN(1),
		IF(2),
		EQ(11),
		GT(12),
		LT(13),
		GE(14),
		LE(15),
		ADD(19),
		SUBTRACT(20), 
		MULTIPLY(30), 
		DIVIDE(40),
		SUM(80),
		XSUM(80),
		COUNT(81),
		MAX(82),
		MIN(83),
		ABS(90),
		U_ADD(91),
		U_SUBTRACT(91);
		
		final int precedence;

		Operator(int prec) {
			this.precedence = prec;
		}
	}

	/**
	 * This map is used to check if the operator in an expression is among the
	 * ones that we can support We use a map so that this can potentially be
	 * turned into a map that takes operators and functions as inputs from a
	 * file - This makes it easy to extend the system to support new operators
	 * and functions
	 */
	private static Map<String, Operator> ops = new HashMap<String, Operator>(){
		{
			put("+", Operator.ADD);
			put("_+", Operator.U_ADD);//unary plus
			put("+", Operator.ADD);
			put("-", Operator.SUBTRACT);
			put("_-", Operator.U_SUBTRACT);
			put("*", Operator.MULTIPLY);
			put("/", Operator.DIVIDE);
			put("=", Operator.EQ);
			put(">", Operator.GT);
			put("<", Operator.LT);
			put("==", Operator.EQ);
			put(">=", Operator.GE);
			put("<=", Operator.LE);
			put("sum", Operator.SUM);
			put("xsum", Operator.XSUM);
			put("count", Operator.COUNT);
			put("max", Operator.MAX);
			put("min", Operator.MIN);
			put("abs", Operator.ABS);
			put("if", Operator.IF);
			put("then", Operator.THEN);		
		}
	};

	/**
	 * Converts the tokens once and keeps only the postfix string, so it must be called before
	 * evaluate().
	 */
	public void setInfixList(List<String> infixList) throws ValidationException{
		expression = getPostfix(infixList);
		logger.info(expression);
		
	}

	public void setMultiValues(Map<String, List<CellValue>> values){
		multiValues = values;
	}
	
	public void setScale(int passedScale)
	{
		comp.setScale(passedScale);
	}
	/*
	 * Push a string value onto the valuesStack
	 */
	/**
	 * @param val - String representing the value to be pushed
	 */
	private void pushOnStack(String val)
	{
		List<String> valueList = new ArrayList<String>();
		valueList.add(val);
		valuesStack.push(valueList);	
	}
	
	/**
	 * @param val - a list of Strings holding the values to be pushed
	 */
	private void pushOnStack(List<String> val)
	{
		valuesStack.push(val);
	}

    /*
     * Pop from stack
     */

	/**
	 *
	 * @return - The list of strings popped out of the stack
	 */
	private List<String> popFromStack()
	{
		// Each stack entry is a list so that a cell reference can carry several values for the
		// aggregate functions.
		List<String> val = null;
		val = valuesStack.pop();
		if(val == null)
		{
			val = new ArrayList<String>();
		}
		return val;
	}

	/**
	 *
	 * @return - The single value popped out of the stack as a string
	 */
	private String popFromStackSingle()
	{
		String value = "0";
		List<String> val = valuesStack.pop();
		if(val == null)
		{
			return value;
		}
		value = val.get(0);
		return value;
	}

	/**
	 * Stack of operand values; each entry holds one or more values
	 */
	private Stack<List<String> > valuesStack;
	
	/**
	 * This is the method that starts the evaluation of the expression Note that
	 * we always expect the expression to have tokens separated by white space -
	 * even for braces and parenthesis
	 */
	/**
	 * @return - Value of the expression that is arrived at after the evaluation
	 * @throws ValidationException when an exception occurs during expression evaluation
	 * 
	 */
	public String evaluate() throws ValidationException
	{
		Scanner sc = new Scanner(expression);

		valuesStack = new Stack<List<String> >();

		while (sc.hasNext()) {
			String token = sc.next();
			// Operand tokens are looked up in multiValues; a token missing from the map gives a
			// null list and a NullPointerException in the loop.
			if (token.startsWith(Expression.OPERAND_PREFIX)) 
			{
				List<CellValue> valueList = multiValues.get( token );
				List<String> stringValList = new ArrayList<String>();
				for(CellValue val : valueList) {
					stringValList.add(val.getValue());
				}
				pushOnStack(  stringValList );		
				continue;
			}
			try {
			if (token.equals("+")) {
				_add();
				continue;
			}
			if (token.equals("-")) {
				_subtract();
				continue;
			}
			if (token.equals("*")) {
				_multiply();
				continue;
			}
			if (token.equals("/")) {
				_divide();
				continue;
			}
			if (token.equals("_+")) {
				_uadd();
				continue;
			}
			if (token.equals("_-")) {
				_usubtract();
				continue;
			}
			if (token.equalsIgnoreCase("sum") || token.equalsIgnoreCase("xsum")) {
				_sum();
				continue;
			}
			if (token.equalsIgnoreCase("max")) {
				_max();
				continue;
			}
			if (token.equalsIgnoreCase("min")) {
				_min();
				continue;
			}
			if (token.equalsIgnoreCase("count")) {
				_count();
				continue;
			}
			if (token.equalsIgnoreCase("abs")) {
				_abs();
				continue;
			}
			if (token.equals("=") || token.equals("==")) {
				_eq();
				continue;
			}
			if(token.equals("<=")){
				_le();
				continue;
			}
			if(token.equals("<")){
				_lt();
				continue;
			}
			if(token.equals(">=")){
				_ge();
				continue;
			}
			if(token.equals(">")){
				_gt();
				continue;
			}
			if(token.equalsIgnoreCase("if")){
				_if();
				continue;
			}
			if(token.equalsIgnoreCase("then")){
				_then();
				continue;
			}
			// Any other token is pushed as a literal; a non-numeric literal only fails later, when
			// an operator parses it and throws NumberFormatException.
			pushOnStack(token);// should be a number, might be worth a
			// test?
			}
			catch(NumberFormatException ex)
			{
				ex.printStackTrace();
				logger.info(ResourceBundleEnum.INVALID_EXPR.getResource(context));
				logger.info(expression);
				logger.info(multiValues);
				throw new ValidationException(ResourceBundleEnum.INVALID_EXPR.getResource(context));
			}
			catch(ArithmeticException ex)
			{
				ex.printStackTrace();
				logger.info(ResourceBundleEnum.INVALID_EXPR.getResource(context));
				logger.info(expression);
				logger.info(multiValues);
				throw new ValidationException(ResourceBundleEnum.INVALID_EXPR.getResource(context));
			}
			catch(EmptyStackException ex)
			{
				ex.printStackTrace();
				logger.info(ResourceBundleEnum.INVALID_EXPR.getResource(context));
				logger.info(expression);
				logger.info(multiValues);
				throw new ValidationException(ResourceBundleEnum.INVALID_EXPR.getResource(context));
			}
		}
		sc.close();

		// Only the top of the stack is returned; leftover operands below it are ignored rather
		// than reported.
		String value = null;
		try {
			value = popFromStackSingle();
		} catch (EmptyStackException ex) {
			ex.printStackTrace();
			logger.info(ResourceBundleEnum.INVALID_EXPR.getResource(context));
			logger.info(expression);
			logger.info(multiValues);
			throw new ValidationException(ResourceBundleEnum.INVALID_EXPR.getResource(context));
		}
		return value;
	}
	

	/*
	 * Methods to perform the supported operations
	 */
	/**
	 * Negate an operand
	 */
	private void _usubtract() {
		BigDecimal one = new BigDecimal(popFromStackSingle());
		one = one.negate();
		pushOnStack(one.toString());
	}

	/**
	 * Unary plus - pushes the operand back unchanged
	 */
	private void _uadd() {
		BigDecimal one = new BigDecimal(popFromStackSingle());
		pushOnStack(one.toString());
	}





	/**
	 * Add two numbers
	 */
	private void _add() {
		BigDecimal two = new BigDecimal(popFromStackSingle());
		BigDecimal one = new BigDecimal(popFromStackSingle());
		pushOnStack( one.add(two).toString());
	}
	
	/**
	 * then's value
	 */
	private void _then() {
		BigDecimal two = new BigDecimal(popFromStackSingle());
		BigDecimal one = new BigDecimal(popFromStackSingle());
		BigDecimal numZero = BigDecimal.ZERO;
		int result = one.compareTo(numZero);
		if (result == 0){
			pushOnStack(two.toString());//return other expressions value
		}else{
			pushOnStack(numZero.toString());//else return 0
		}
	}
	
	/**
	 * if's value
	 */
	private void _if() {
		BigDecimal one = new BigDecimal(popFromStackSingle());
		BigDecimal numZero = BigDecimal.ZERO;
		int result = one.compareTo(numZero);
		if(result == 0){
			result = 0;
		}else{
			result = 1;
		}
		pushOnStack(String.valueOf(result));
	}
	
	/**
	 * Compare if one expression's value is greater than other
	 */
	
	private void _gt() {
		BigDecimal two = new BigDecimal(popFromStackSingle());
		BigDecimal one = new BigDecimal(popFromStackSingle());
		pushOnStack(comp.gt(one,two));
	}
	
	/**
	 * Compare if one expression's value is greater than or equal to other
	 */
	private void _ge() {
		BigDecimal two = new BigDecimal(popFromStackSingle());
		BigDecimal one = new BigDecimal(popFromStackSingle());
		pushOnStack(comp.ge(one,two));
	}
	
	/**
	 * Compare if one expression's value is lesser than other
	 */
	private void _lt() {
		BigDecimal two = new BigDecimal(popFromStackSingle());
		BigDecimal one = new BigDecimal(popFromStackSingle());
		pushOnStack(comp.lt(one,two));
	}
	
	/**
	 * Compare if one expression's value is lesser than or equal to other
	 */
	private void _le() {
		BigDecimal two = new BigDecimal(popFromStackSingle());
		BigDecimal one = new BigDecimal(popFromStackSingle());
		pushOnStack(comp.le(one,two));
	}

	/**
	 * Compares the top two elements on the stack for equality Can handle value
	 * comparison involving decimal numbers and strings
	 */
	private void _eq() {
		String twoString = popFromStackSingle();
		String oneString = popFromStackSingle();
		try{
			BigDecimal two = new BigDecimal(twoString);
			BigDecimal one = new BigDecimal(oneString);
			pushOnStack(comp.eq(one,two));
		}
		catch(NumberFormatException ex)
		{
			pushOnStack(String.valueOf(twoString.compareTo(oneString)));
		}
	}

	/**
	 * Divide one operand by the next; a non-terminating quotient is rounded to 34 digits
	 */
	private void _divide() {
		BigDecimal two = new BigDecimal(popFromStackSingle());
		BigDecimal one = new BigDecimal(popFromStackSingle());
		pushOnStack(one.divide(two, MathContext.DECIMAL128).toString());
	}

	/**
	 * Multiply the values of two operands
	 */
	private void _multiply() {
		BigDecimal two = new BigDecimal(popFromStackSingle());
		BigDecimal one = new BigDecimal(popFromStackSingle());
		pushOnStack(one.multiply(two).toString());
	}

	/**
	 * Subtract one operand from the other
	 */
	private void _subtract() {
		BigDecimal two = new BigDecimal(popFromStackSingle());
		BigDecimal one = new BigDecimal(popFromStackSingle());
		pushOnStack(one.subtract(two).toString());
	}

	/**
	 * Function that takes a list and returns the number of items in the list in
	 * the format of an integer
	 */
	private void _count() {
		int result = 0;
		result = popFromStack().size();
		pushOnStack(String.valueOf(result));
	}

	/**
	 * Function that takes a list and returns the minimum value from the list in
	 * the format of a string
	 */
	private void _min() {
		BigDecimal min = null;
		for (String value : popFromStack()) {
			BigDecimal deciVal = new BigDecimal(value);
			if (min == null) {
				min = deciVal;
				continue;
			}
			if (deciVal.compareTo(min) < 0) {
				min = deciVal;
			}
		}
		if (min == null) {
			min = BigDecimal.ZERO;

		}
		pushOnStack(min.toString());
	}

	/**
	 * Function that takes a list and returns the maximum value from the list in
	 * the format of a string
	 */
	private void _max() {
		BigDecimal max = null;
		for (String value : popFromStack()) {
			BigDecimal deciVal = new BigDecimal(value);
			if (max == null) {
				max = deciVal;
				continue;
			}
			if (deciVal.compareTo(max) > 0) {
				max = deciVal;
			}
		}
		if (max == null) {
			max = BigDecimal.ZERO;
		}
		pushOnStack(max.toString());
	}

	/**
	 * Function that takes a list and returns the sum of values from the list in format of a String
	 */
	private void _sum() {
		BigDecimal result = BigDecimal.ZERO;
		for (String value : popFromStack()) {
			result = result.add(new BigDecimal(value));
		}
		pushOnStack(result.toString());
	}

	/**
	 * Function that takes a list and returns the list of absolute values of its items
	 */
	private void _abs() {
		List<String> valList = popFromStack();
		List<String> resultList = new ArrayList<String>();
		for (String value : valList) {
			BigDecimal result = new BigDecimal(value);
			resultList.add(result.abs().toString());
		}
		pushOnStack(resultList);
	}

	/**
	 * An utility function that takes as its input two operators - one of the
	 * operators in an expression(op) and another operator from the stack (sub)
	 * Returns true if sub has higher or equal precedence to op else false
	 * 
	 * Here the higher the int value representing the precedence of the operator
	 * the higher is its precedence
	 */
	private boolean isHigerPrec(String op, String sub) {
		return (ops.containsKey(sub.toLowerCase()) && ops.get(sub.toLowerCase()).precedence >= ops
				.get(op.toLowerCase()).precedence);
	}

	/**
	 * Single character strings are used to optimize on string comparisons 
	 * Note that the unary operators are prefixed with a '_'
	 */
	private static String UNARY_OP = "+-";

	/**
	 * This method takes the list of tokens of an "infix" expression and
	 * converts it to postfix format
	 */
	private String getPostfix(List<String> tokenList) throws ValidationException {

        StringBuilder output = new StringBuilder();
        Deque<String> stack = new LinkedList<String>();
        boolean unaryOperator = true;
        for (String token : tokenList) {
            if (ops.containsKey(token.toLowerCase())) {
            	boolean unarySign = unaryOperator && UNARY_OP.contains(token);
            	while (!unarySign && !stack.isEmpty() && isHigerPrec(token, stack.peek()))
                {
            		output.append(stack.pop()).append(' ');
                }
            	// The "+-".contains check means only single "+" or "-" can become unary; the empty
            	// string would also match but is not an operator key.
            	if(unaryOperator && UNARY_OP.contains(token))
            		stack.push("_" +token);
            	else
            		stack.push(token);
            	// unaryOperator is not reset by "(", so a sign right after an operator and an open
            	// brace is still unary, as is one at the start or right after "(" at the start.
            	unaryOperator=true;
            } else if (token.equals("(")) {
                stack.push(token);
            } else if (token.equals(")")) {
                while (stack.peek() != null && !stack.peek().equals("("))
                    output.append(stack.pop()).append(' ');
                try {
                    // A closing brace with no matching open brace empties the deque, so pop throws
                    // and is reported as an invalid brace.
                    stack.pop();
                } catch(NoSuchElementException ex) {
                    throw new ValidationException(ResourceBundleEnum.INVALID_BRACE.getResource(context));
                }
            } else {
                output.append(token).append(' ');
                unaryOperator = false;
            }

        }

        while (!stack.isEmpty()) {
            output.append(stack.pop()).append(' ');
        }

        return output.toString();

	}
}

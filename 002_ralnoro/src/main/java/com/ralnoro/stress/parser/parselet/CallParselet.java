package com.ralnoro.stress.parser.parselet;

import com.ralnoro.stress.parser.Parser;
import com.ralnoro.stress.parser.Token;
import com.ralnoro.stress.parser.TokenType;
import com.ralnoro.stress.parser.expression.AExpression;
import com.ralnoro.stress.parser.expression.CallExpression;

import java.util.ArrayList;
import java.util.List;

/******************************************************************************************************************
 * 
 *    Description:
 *    File has a list which will contain all arguments passed to the function.
 *    Function arguments will be compiled as AExpression.
 *    
 *
 *****************************************************************************************************************/
public class CallParselet extends AInfixParselet{

	/**
	 * Parses a call's argument list after the opening parenthesis; left is the callee expression.
	 */
	public AExpression parse(Parser parser, AExpression left, Token token) {
		List<AExpression> args = new ArrayList<AExpression>();
		int index = 0;
		// An immediate right parenthesis gives an empty argument list, consumed by match.
		if (!parser.match(TokenType.RIGHT_PAREN)) {
			do {
				AExpression argValue = parser.parseExpression();
				// the second argument of SUMIF/COUNTIF is a criteria expression
				if (index == 1 && left.getName() != null && 
						(left.getName().toString().compareToIgnoreCase("sumif") == 0 || left.getName().toString().compareToIgnoreCase("countif") == 0)) {
					argValue.setCriteriaType(true);
				}
				args.add(argValue);
				index++;
			} while (parser.match(TokenType.COMMA));
			// Arguments are comma-separated; a missing closing parenthesis makes consume fail.
			parser.consume(TokenType.RIGHT_PAREN);
		}

		return new CallExpression(left, args);
	}
	
	public int getPrecedence() {
		// Call binding strength relative to the other infix parselets; changing it alters how f(x)
		// groups with operators.
		return 8;
	}

}

/*
 * Builds a comparison node from the left operand, the token's type and a right operand, at fixed
 * precedence 1.
 */
package com.ralnoro.stress.parser.parselet;

import com.ralnoro.stress.parser.Parser;
import com.ralnoro.stress.parser.Token;
import com.ralnoro.stress.parser.expression.AExpression;
import com.ralnoro.stress.parser.expression.ComparisonExpression;

public class ComparisonParselet extends AInfixParselet
{
  public AExpression parse(Parser parser, AExpression left, Token token)
  {
    // The right side is parsed at 0, below this parselet's own 1, so following comparisons and
    // conditionals are taken into the right operand.
    AExpression right = parser.parseExpression(0);
    return new ComparisonExpression(left, token.getType(), right);
  }

  public int getPrecedence()
  {
    return 1;
  }

}

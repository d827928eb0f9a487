/*
 * Parses a conditional whose condition is the left operand already parsed, then reads a then-arm,
 * a required colon and an else-arm, at fixed precedence 2.
 */
package com.ralnoro.stress.parser.parselet;

import com.ralnoro.stress.parser.Parser;
import com.ralnoro.stress.parser.Token;
import com.ralnoro.stress.parser.TokenType;
import com.ralnoro.stress.parser.expression.AExpression;
import com.ralnoro.stress.parser.expression.ConditionalExpression;

public class ConditionalParselet extends AInfixParselet
{
  public AExpression parse(Parser parser, AExpression left, Token token)
  {
    // The then-arm uses the no-argument form; consume then requires a colon to follow it before
    // the else-arm is read.
    AExpression thenArm = parser.parseExpression();
    parser.consume(TokenType.COLON);
    // one below own precedence, so nested conditionals associate to the right
    AExpression elseArm = parser.parseExpression(1);
    return new ConditionalExpression(left, thenArm, elseArm);
  }

  public int getPrecedence()
  {
    return 2;
  }
}

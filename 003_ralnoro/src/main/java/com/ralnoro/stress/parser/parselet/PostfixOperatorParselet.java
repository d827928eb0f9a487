/*
 * Builds a postfix node from the left operand and the operator token's type, with a precedence set
 * at construction.
 */
package com.ralnoro.stress.parser.parselet;

import com.ralnoro.stress.parser.Parser;
import com.ralnoro.stress.parser.Token;
import com.ralnoro.stress.parser.expression.AExpression;
import com.ralnoro.stress.parser.expression.PostfixExpression;

public class PostfixOperatorParselet extends AInfixParselet
{
  private int precedence;

  public PostfixOperatorParselet(int precedence)
  {
    this.precedence = precedence;
  }

  public AExpression parse(Parser parser, AExpression left, Token token)
  {
    // Nothing past the operator token is consumed; the operand is the left side already parsed.
    return new PostfixExpression(left, token.getType());
  }

  @Override
  public int getPrecedence()
  {
    return precedence;
  }
}

/*
 * Parses a prefix operator: it reads one operand and wraps it with the token's type, using the
 * precedence set at construction.
 */
package com.ralnoro.stress.parser.parselet;

import com.ralnoro.stress.parser.Parser;
import com.ralnoro.stress.parser.Token;
import com.ralnoro.stress.parser.expression.AExpression;
import com.ralnoro.stress.parser.expression.PrefixExpression;

public class PrefixOperatorParselet extends APrefixParselet
{
  private int precedence;

  public PrefixOperatorParselet(int precedence)
  {
    this.precedence = precedence;
  }

  public AExpression parse(Parser parser, Token token)
  {
    // The operand is parsed at this operator's own precedence, so only operators that bind tighter
    // join the operand; a lower-precedence operator after it applies to the whole prefix
    // expression.
    AExpression operand = parser.parseExpression(precedence);
    return new PrefixExpression(token.getType(), operand);
  }

  @Override
  public int getPrecedence()
  {
    return precedence;
  }
}

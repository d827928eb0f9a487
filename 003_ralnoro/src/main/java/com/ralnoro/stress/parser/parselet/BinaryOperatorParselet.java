/*
 * Builds a binary operator node: the token's type sits between the left operand already parsed and
 * a right operand this parselet parses. The operator's precedence and associativity are set once
 * in the constructor.
 */
package com.ralnoro.stress.parser.parselet;

import com.ralnoro.stress.parser.Parser;
import com.ralnoro.stress.parser.Token;
import com.ralnoro.stress.parser.expression.AExpression;
import com.ralnoro.stress.parser.expression.OperatorExpression;

public class BinaryOperatorParselet extends AInfixParselet
{
  private int            precedence;
  private boolean        isRight;

  public BinaryOperatorParselet(int precedence)
  {
    this(precedence, false);
  }

  public BinaryOperatorParselet(int precedence, boolean isRight)
  {
    this.precedence = precedence;
    this.isRight = isRight;
  }

  @Override
  public AExpression parse(Parser parser, AExpression left, Token token)
  {
    // Right-associative operators parse the right side one below their own precedence, so an
    // equal-precedence operator joins the right operand (a op b op c nests to the right);
    // left-associative ones use their full precedence.
    AExpression right = parser.parseExpression(precedence - (isRight ? 1 : 0));
    return new OperatorExpression(left, token.getType(), right);
  }

  public int getPrecedence()
  {
    return precedence;
  }

}

/*
 * Handles a parenthesised sub-expression: it parses the inner expression and requires a closing
 * parenthesis. No node of its own is built.
 */
package com.ralnoro.stress.parser.parselet;

import com.ralnoro.stress.parser.Parser;
import com.ralnoro.stress.parser.Token;
import com.ralnoro.stress.parser.TokenType;
import com.ralnoro.stress.parser.expression.AExpression;

public class GroupParselet extends APrefixParselet
{
  /**
   * Defaults to -1000 unless the constructor that takes a level is used.
   */
  private int precedence = -1000;

  public GroupParselet()
  {}

  public GroupParselet(int level)
  {
    precedence = level;
  }

  public AExpression parse(Parser parser, Token token)
  {
    // The inner expression is returned as is, so the parentheses shape the tree but leave no trace
    // in it.
    AExpression expression = parser.parseExpression();
    parser.consume(TokenType.RIGHT_PAREN);
    return expression;
  }

  public int getPrecedence()
  {
    return precedence;
  }

}

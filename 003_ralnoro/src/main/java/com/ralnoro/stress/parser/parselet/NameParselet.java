/*
 * Turns a name token into a name expression from the token's text, reading no further tokens.
 */
package com.ralnoro.stress.parser.parselet;

import com.ralnoro.stress.parser.Parser;
import com.ralnoro.stress.parser.Token;
import com.ralnoro.stress.parser.expression.AExpression;
import com.ralnoro.stress.parser.expression.NameExpression;

public class NameParselet extends APrefixParselet
{
  /**
   * Fixed at -1000 and never reassigned.
   */
  private int precedence = -1000;

  public AExpression parse(Parser parser, Token token)
  {
    return new NameExpression(token.getText());
  }

  public int getPrecedence()
  {
    return precedence;
  }

}

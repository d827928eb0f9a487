/*
 * Base for parselets that begin an expression from a leading token, with no left operand.
 */
package com.ralnoro.stress.parser.parselet;

import com.ralnoro.stress.parser.Parser;
import com.ralnoro.stress.parser.Token;
import com.ralnoro.stress.parser.expression.AExpression;

public abstract class APrefixParselet extends AParselet
{
  public abstract AExpression parse(Parser parser, Token token);
}

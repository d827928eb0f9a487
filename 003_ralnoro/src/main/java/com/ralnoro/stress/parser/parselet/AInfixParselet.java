/*
 * Base for parselets that extend an already-parsed left operand, given that operand and the
 * operator token.
 */
package com.ralnoro.stress.parser.parselet;

import com.ralnoro.stress.parser.Parser;
import com.ralnoro.stress.parser.Token;
import com.ralnoro.stress.parser.expression.AExpression;

public abstract class AInfixParselet extends AParselet
{
  public abstract AExpression parse(Parser parser, AExpression left, Token token);
}

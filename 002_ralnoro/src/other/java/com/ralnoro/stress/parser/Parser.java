/*
 * Turns a Lexer's token stream into an AExpression tree by precedence climbing. A prefix parselet
 * chosen by the first token builds the left operand. Infix parselets, keyed by the next token's
 * type, then keep extending it while that token binds tighter than the caller's precedence. Tokens
 * are pulled from the lexer lazily into a lookahead buffer and removed as they are consumed. The
 * parselet tables are static, filled once in the static block and shared by every Parser;
 * malformed input surfaces as IllegalArgumentException.
 */
package com.ralnoro.stress.parser;

import com.ralnoro.stress.parser.expression.AExpression;
import com.ralnoro.stress.parser.parselet.AInfixParselet;
import com.ralnoro.stress.parser.parselet.AParselet;
import com.ralnoro.stress.parser.parselet.APrefixParselet;
import com.ralnoro.stress.parser.parselet.BinaryOperatorParselet;
import com.ralnoro.stress.parser.parselet.CallParselet;
import com.ralnoro.stress.parser.parselet.ComparisonParselet;
import com.ralnoro.stress.parser.parselet.ConditionalParselet;
import com.ralnoro.stress.parser.parselet.GroupParselet;
import com.ralnoro.stress.parser.parselet.NameParselet;
import com.ralnoro.stress.parser.parselet.PostfixOperatorParselet;
import com.ralnoro.stress.parser.parselet.PrefixOperatorParselet;

import java.util.ArrayList;
import java.util.HashMap;

public class Parser {
    private Lexer tokens;
    /**
     * Lookahead buffer of tokens read from the lexer but not yet consumed; index 0 is the next
     * token.
     */
    private ArrayList<Token> read = new ArrayList<Token>();

    private static HashMap<TokenType, APrefixParselet> prefixParselets = new HashMap<TokenType, APrefixParselet>();
    private static HashMap<TokenType, AInfixParselet> infixParselets = new HashMap<TokenType, AInfixParselet>();

    static {
        // BANG is registered in both tables: at the start of an operand it takes the prefix entry
        // with precedence 6, and after an operand it takes the postfix entry with precedence 7.
        registerPrefix(TokenType.NAME, new NameParselet());
        registerPrefix(TokenType.LEFT_PAREN, new GroupParselet());
        
        prefix(TokenType.PLUS, 6);
        prefix(TokenType.MINUS, 6);
        prefix(TokenType.TILDE, 6);
        prefix(TokenType.BANG, 6);

        registerInfix(TokenType.EQUAL, new ComparisonParselet());
        registerInfix(TokenType.NOT_EQUAL, new ComparisonParselet());
        registerInfix(TokenType.LESS_THAN, new ComparisonParselet());
        registerInfix(TokenType.LESS_THAN_EQUAL, new ComparisonParselet());
        registerInfix(TokenType.GREATER_THAN, new ComparisonParselet());
        registerInfix(TokenType.GREATER_THAN_EQUAL, new ComparisonParselet());
        registerInfix(TokenType.QUESTION, new ConditionalParselet());
        registerInfix(TokenType.LEFT_PAREN, new CallParselet());

        infixLeft(TokenType.PLUS, 3);
        infixLeft(TokenType.MINUS, 3);
        infixLeft(TokenType.ASTERISK, 4);
        infixLeft(TokenType.SLASH, 4);
        infixRight(TokenType.CARET, 5);

        postfix(TokenType.BANG, 7);
    }

    public Parser(Lexer tokens) {
        this.tokens = tokens;
    }

    public AExpression parseExpression() {
        return parseExpression(0);
    }

    public AExpression parseExpression(int precedence) {
        Token token = consume();
        APrefixParselet prefix = prefixParselets.get(token.getType());

        // Only NAME, LEFT_PAREN and the four prefix operators can start an expression; any other
        // first token, such as a stray ')', is rejected here.
        if (prefix == null) {
            throw new IllegalArgumentException("Could not parse \"" + token.getText() + "\".");
        }

        AExpression left = prefix.parse(this, token);
        // Example: for a*b at precedence 0, the prefix parselet builds a. The lookahead '*' has
        // precedence 4, which is greater than 0, so it is consumed and its parselet receives a as
        // the left operand. A token with no infix parselet yields 0 and stops the loop.
        while (precedence < getPrecedence()) {
            token = consume();
            // Not null for a non-negative precedence, because getPrecedence returns 0 for
            // unregistered types and the loop then does not run.
            AInfixParselet infix = infixParselets.get(token.getType());
            left = infix.parse(this, left, token);
        }

        return left;
    }

    /**
     * Consumes only on a match; on a mismatch the token stays buffered for the next read.
     */
    public boolean match(TokenType expectedType) {
        Token token = lookAhead(0);
        if (token.getType() != expectedType) {
            return false;
        }

        consume();
        return true;
    }

    public Token consume() {
        return consume(null);
    }

    public Token consume(TokenType expectedType) {
        Token token = lookAhead(0);
        if (expectedType != null && token.getType() != expectedType) {
            throw new IllegalArgumentException("Expected token " + expectedType.getName() + " and found " + token.getType().getName());
        }
        // Takes the buffer head, which lookAhead(0) has just made sure exists.
        return read.remove(0);
    }

    public Token lookAhead(int distance) {
        // Reads from the lexer only as far as needed, so peeking at distance N leaves at least N+1
        // tokens buffered.
        while (distance >= read.size()) {
            read.add(tokens.next());
        }

        return read.get(distance);
    }

    /**
     * Precedence of the upcoming token as an infix or postfix operator, or 0 when it has none;
     * that 0 ends the loop in parseExpression at tokens such as ')'.
     */
    public int getPrecedence() {
        AParselet parser = infixParselets.get(lookAhead(0).getType());
        if (parser != null) {
            return parser.getPrecedence();
        }

        return 0;
    }

    public static void registerPrefix(TokenType tokenType, APrefixParselet parselet) {
        prefixParselets.put(tokenType, parselet);
    }

    /**
     * Writes to the static table, so registration changes parsing for every Parser, existing ones
     * included; a later registration for the same type replaces the earlier one.
     */
    public static void registerInfix(TokenType tokenType, AInfixParselet parselet) {
        infixParselets.put(tokenType, parselet);
    }

    public static void prefix(TokenType tokenType, int precedence) {
        registerPrefix(tokenType, new PrefixOperatorParselet(precedence));
    }

    public static void infixLeft(TokenType tokenType, int precedence) {
        registerInfix(tokenType, new BinaryOperatorParselet(precedence));
    }

    /**
     * Differs from infixLeft only by the true flag passed to BinaryOperatorParselet; CARET is the
     * only operator registered this way.
     */
    public static void infixRight(TokenType tokenType, int precedence) {
        registerInfix(tokenType, new BinaryOperatorParselet(precedence, true));
    }

    /**
     * Postfix operators go into the infix table because, like infix operators, they follow an
     * operand.
     */
    public static void postfix(TokenType tokenType, int precedence) {
        registerInfix(tokenType, new PostfixOperatorParselet(precedence));
    }
}

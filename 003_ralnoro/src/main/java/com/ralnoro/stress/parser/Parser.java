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

/**
 * Simplified expression parser
 * 
 * <p>This is a Pratt (top down operator precedence) parser.</p>
 * 
 */
public class Parser
{
    /**
     * Lexical analyzer
     */
    private Lexer tokens;
    
    /**
     * List of tokens read
     */
    private ArrayList<Token> read = new ArrayList<Token>();
    
    /**
     * Prefix parser map
     */
    private static HashMap<TokenType, APrefixParselet> prefixParselets = new HashMap<TokenType, APrefixParselet>();

    /**
     * Infix parser map
     */
    private static HashMap<TokenType, AInfixParselet> infixParselets = new HashMap<TokenType, AInfixParselet>();

    /**
     * The maps are static, so these registrations, and any later registerPrefix or registerInfix
     * call, apply to every Parser instance.
     */
    static
    {
        // Register name parselets
        registerPrefix(TokenType.NAME, new NameParselet());

        // Register expression grouping parselet (parentheses)
        registerPrefix(TokenType.LEFT_PAREN, new GroupParselet());
        
        // Register prefix operator parselets
        prefix(TokenType.PLUS, 6);
        // PLUS, MINUS, BANG and LEFT_PAREN sit in both maps. The prefix map is used where an
        // expression starts and the infix map after a left operand. So '!' is a prefix operator
        // before an operand and a postfix one after it, and '(' is a group at the start and a call
        // after an operand.
        prefix(TokenType.MINUS, 6);
        prefix(TokenType.TILDE, 6);
        prefix(TokenType.BANG, 6);

        // Register comparison operator parselets
        registerInfix(TokenType.EQUAL, new ComparisonParselet());
        registerInfix(TokenType.NOT_EQUAL, new ComparisonParselet());
        registerInfix(TokenType.LESS_THAN, new ComparisonParselet());
        registerInfix(TokenType.LESS_THAN_EQUAL, new ComparisonParselet());
        registerInfix(TokenType.GREATER_THAN, new ComparisonParselet());
        registerInfix(TokenType.GREATER_THAN_EQUAL, new ComparisonParselet());
        
        // Register conditional  (ternary) operator parselet
        registerInfix(TokenType.QUESTION, new ConditionalParselet());

        // Register function call parselet
        registerInfix(TokenType.LEFT_PAREN, new CallParselet());
        
        // Register left-associative infix operator parselets
        infixLeft(TokenType.PLUS, 3);
        // Higher numbers bind tighter: postfix '!' 7, prefix operators 6, '^' 5, '*' and '/' 4,
        // '+' and '-' 3.
        infixLeft(TokenType.MINUS, 3);
        infixLeft(TokenType.ASTERISK, 4);
        infixLeft(TokenType.SLASH, 4);

        // Register the right-associative operator parselet
        infixRight(TokenType.CARET, 5);

        // Register postfix operator parselet
        postfix(TokenType.BANG, 7);
    }

    public Parser(Lexer tokens)
    {
        this.tokens = tokens;
    }
    
    /**
     * Parse expression using a precedence of zero
     * 
     * @return top-level expression
     */
    public AExpression parseExpression()
    {
        // Tokens left over after the expression, such as a stray ")", are neither consumed nor
        // reported.
        return parseExpression(0);
    }
    
    /**
     * Parse an expression
     * 
     * <p>This is the core of the parser, it parses expressions in a precedence 
     * sensitive way. A prefix parselet must be registered for every token that 
     * can start an expression. Once the prefix parselet is invoked and its result
     * returned to the loop, infix parsing is used to combine and expand the
     * expression into a more complete statement via higher precedence.
     * 
     * <p>Left and right associativity can be implemented in the binary operators via 
     * the precedence values passed to the infix parselet.
     * 
     * @param precedence value of the right-hand expression
     * @return rhs expression tree
     */
    public AExpression parseExpression(int precedence)
    {
        Token token = consume();
        APrefixParselet prefix = prefixParselets.get(token.getType());

        // EOF has no prefix parselet either, so empty input or a dangling operator fails here.
        if (prefix == null)
        {
            throw new RuntimeException("Could not parse \"" + token.getText() + "\".");
        }
        
        // execute the prefix parselet
        AExpression left = prefix.parse(this, token);
        
        // Keep parsing infix and postfix expressions while the next token binds more tightly
        while (precedence < this.getPrecedence())
        {
            // getPrecedence returns 0 for tokens with no infix parselet (")", ",", ":", NAME,
            // EOF), so the loop stops on them and infix is never null here. For example, at
            // precedence 3 on "b*c+d": after b, '*' (4) is taken, then '+' (3) is not above 3 and
            // ends the loop.
            token = consume();
            
            AInfixParselet infix = infixParselets.get(token.getType());
            
            left = infix.parse(this, left, token);
        }
        
        return left;
    }

    /**
     * Match the next token and consume it if succeeded
     * 
     * @param expectedType expected token type
     * @return {@code true} on success otherwise {@code false}
     */
    public boolean match(TokenType expectedType)
    {
        Token token = lookAhead(0);
        
        // On a mismatch the token stays unread.
        if (token.getType() != expectedType)
            return false;
        
        consume();
        
        return true;
    }
    
    /**
     * Consume the next token and return it
     * 
     * @return {@code Token} instance read
     */
    public Token consume()
    {
        return consume(null);
    }

    /**
     * Consume the next token and return it (with element match)
     * 
     * <p>When the expected type is {@code null} then no match test is performed.
     * The token is removed from the read list when returned.
     * 
     * @param expectedType expected token type
     * @return {@code Token} instance read
     */
    public Token consume(TokenType expectedType)
    {
        Token token = lookAhead(0);
        
        // The exception is thrown before removal, so the token stays in the read list.
        if (expectedType != null && token.getType() != expectedType)
        {
            throw new RuntimeException("Expected token " + expectedType.getName() + " and found " + token.getType().getName());
        }
        
        // pull the next item (at position 0)
        return read.remove(0);
    }
    
    /**
     * Look ahead to see the next token
     * 
     * <p>The tokens are read lazily into an ArrayList as they are parsed. When the
     * requested position exceeds the non-scanned section of the list, the lexer is
     * used to parse forward to the requested position for a lookahead operation.
     * The tokens aren't removed but this is a read-ahead operation.
     * 
     * @param distance distance to lookahead
     * @return {@code Token} instance previewed
     */
    public Token lookAhead(int distance)
    {
        // Reads only as many tokens as needed. The lexer keeps returning EOF at the end, so
        // looking past the end yields EOF tokens.
        while (distance >= read.size())
        {
            read.add(tokens.next());
        }
        
        return read.get(distance);
    }
    
    /**
     * Return the parse precedence
     * 
     * <p>Return the parse precedence for the parselet context
     * 
     * @return parse precedence
     */
    public int getPrecedence()
    {
        AParselet parser = infixParselets.get(this.lookAhead(0).getType());

        return (parser != null) ? parser.getPrecedence() : 0;
    }
    
    /**
     * Register the prefix parselet
     * 
     * <p>Map each token type to a parselet in each hash map.
     * 
     * @param tokenType target token type
     * @param parselet parselet to register
     */
    public static void registerPrefix(TokenType tokenType, APrefixParselet parselet)
    {
        // A later registration for the same type replaces the earlier one.
        prefixParselets.put(tokenType, parselet);
    }

    /**
     * Register the infix parselet
     * 
     * <p>Map each token type to a parselet in each hash map.
     * 
     * @param tokenType target token type
     * @param parselet parselet to register
     */
    public static void registerInfix(TokenType tokenType, AInfixParselet parselet)
    {
        infixParselets.put(tokenType, parselet);
    }

    /**
     * Associate the prefix parselet to he token type provided
     * 
     * @param tokenType token type
     * @param precedence parse precedence
     */
    public static void prefix(TokenType tokenType, int precedence)
    {
        registerPrefix(tokenType, new PrefixOperatorParselet(precedence));
    }

    /**
     * Associate the infix parselet to he token type provided
     * 
     * @param tokenType token type
     * @param precedence parse precedence
     */
    public static void infixLeft(TokenType tokenType, int precedence)
    {
        registerInfix(tokenType, new BinaryOperatorParselet(precedence));
    }
    
    /**
     * Associate the infix parselet to he token type provided
     * 
     * @param tokenType token type
     * @param precedence parse precedence
     */

    public static void infixRight(TokenType tokenType, int precedence)
    {
        registerInfix(tokenType, new BinaryOperatorParselet(precedence, true));
    }

    /**
     * Associate the infix parselet to he token type provided
     * 
     * @param tokenType token type
     * @param precedence parse precedence
     */
    public static void postfix(TokenType tokenType, int precedence)
    {
        registerInfix(tokenType, new PostfixOperatorParselet(precedence));
    }
}

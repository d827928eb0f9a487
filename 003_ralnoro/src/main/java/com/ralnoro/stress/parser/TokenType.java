/*
 * Maps each token kind to its display name and to the punctuator text it stands for, and offers a
 * reverse lookup from punctuator string to kind. The lexer calls getByPunctuator on one character,
 * and after '<' or '>' on two, to decide whether the text is a punctuation token.
 */
package com.ralnoro.stress.parser;

import java.util.HashMap;

public enum TokenType
{
    LEFT_PAREN("LEFT_PAREN", "("),
    RIGHT_PAREN("RIGHT_PAREN", ")"),
    COMMA("COMMA", ","),
    
    EQUAL("EQUAL", "="),
    /**
     * A two-character punctuator, so it is found only when the lexer retries its lookup with the
     * character after a '<'.
     */
    NOT_EQUAL("NOT_EQUAL", "<>"),
    LESS_THAN("LESS_THAN", "<"),
    LESS_THAN_EQUAL("LESS_THAN_EQUAL", "<="),
    GREATER_THAN("GREATER_THAN", ">"),
    GREATER_THAN_EQUAL("GREATER_THAN_EQUAL", ">="),
    
    PLUS("PLUS", "+"),
    MINUS("MINUS", "-"),
    ASTERISK("ASTERISK", "*"),
    SLASH("SLASH", "/"),
    CARET("CARET", "^"),
    TILDE("TILDE", "~"),
    BANG("BANG", "!"),
    
    QUESTION("QUESTION", "?"),
    COLON("COLON", ":"),
    
    /**
     * Both of these have no punctuator, so both are stored under the null key; EOF is put last and
     * wins, so getByPunctuator(null) yields EOF.
     */
    NAME("NAME", null),
    EOF("EOF", null);
    
    private String name;
    private String punctuator;
    
    TokenType(String name, String punctuator)
    {
        this.name = name;
        this.punctuator = punctuator;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public String getPunctuator()
    {
        return this.punctuator;
    }
    
    private static HashMap<String, TokenType> puncMap = new HashMap<String, TokenType>();
    
    static
    {
        // Runs once, after every constant exists, so the map covers all kinds.
        for (TokenType t : TokenType.values())
        {
            puncMap.put(t.punctuator, t);
        }
    }
    
    public static TokenType getByPunctuator(String punctuator)
    {
        return puncMap.get(punctuator);
    }
}

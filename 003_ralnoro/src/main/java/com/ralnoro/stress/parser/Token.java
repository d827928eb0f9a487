package com.ralnoro.stress.parser;

/**
 * A token the lexer read: its type and its text.
 */
public class Token
{
    private final TokenType type;
    private final String text;
    
    /**
     * Neither argument is checked; a null text prints as "null" in toString.
     */
    public Token(TokenType type, String text)
    {
        this.type = type;
        this.text = text;
    }
    
    public TokenType getType()
    {
        return this.type;
    }
    
    public String getText()
    {
        return this.text;
    }
    
    @Override
    public String toString()
    {
        return this.type + " " + this.text;
    }
}

package com.ralnoro.stress.parser;

import java.util.regex.Pattern;

/**
 * Simple lexical analyzer
 * 
 * <p>The lexer takes an input string and reads each character. As the characters
 * are scanned each is considered. If it matches a punctuator the token is returned
 * immediately, other recognized characters are accumulated into a name until an
 * unrecognized character or the end of the text is reached.</p>
 * 
 */
public class Lexer
{
    private int index = 0;
    private char[] text;
    private int textLength;
    
    /**
     * Initialize a new lexical analyzer for this input text
     * 
     * @param text input text
     */
    public Lexer(String text)
    {
        this.text = text.toCharArray();
        
        this.textLength = this.text.length;
    }
    
    /**
     * Advance to the next token and return it
     * 
     * <p>The position of the cursor in the text is advanced to point after the
     * current token. If the end of the text has been reached then an EOF token
     * is returned.
     * 
     * @return next {@code Token} instance
     */
    public Token next()
    {
        boolean inQuote = false;
        
        while (this.index < this.textLength)
        {
            // The cursor moves past c before c is classified, so a name below starts at index - 1.
            String c = String.valueOf(this.text[this.index++]);
            
            TokenType tokenType = TokenType.getByPunctuator(c);
            
            if (tokenType != null)
            {
                switch (tokenType)
                {
                    case LESS_THAN:
                    case GREATER_THAN:
                        
                        // A '<' or '>' joins the next character when the pair is a punctuator
                        // ("<=", "<>", ">="). Otherwise the single character is returned.
                        if (this.index < this.textLength)   // is there a next character?
                        {
                            String cc = c + this.text[this.index];  // grab the next character
                            
                            TokenType tt = TokenType.getByPunctuator(cc);
                            
                            if (tt != null)
                            {
                                this.index++;       // succeeded with 2 characters; update cursor position accordingly
                                
                                return new Token(tt, cc);
                            }
                        }
                        
                        break;
                        
                    default:
                        break;
                }
                
                return new Token(tokenType, c);
            }

            // A character that is neither a punctuator nor recognized, such as '#', is skipped
            // without producing a token.
            if (isRecognizedChar(c))
            {
                int start = this.index - 1;
                
                // Leading whitespace is skipped. Whitespace after a name's first character is
                // recognized, so it stays in the NAME text.
                if (c.matches("^\\s*$"))        // is c blank?
                    continue;
                
                inQuote = "\"".equals(c) || "'".equals(c);
                
                while (this.index < this.textLength)
                {
                    String c2 = String.valueOf(this.text[this.index]);

                    // A name that starts with a quote runs to the next matching quote and takes in
                    // punctuators on the way, so "'a+b'" is one NAME including its quotes. An
                    // unclosed quote runs to the end of the text.
                    inQuote = (inQuote && !c.equals(c2)) || (!inQuote && (c2.equals("'") || c2.equals("\"")));
                    
                    // '!' and ':' make BANG and COLON tokens on their own, but inside a name they
                    // are recognized, so "a:b" is one NAME.
                    if (inQuote || isRecognizedChar(c2))
                    {
                        this.index++;
                        continue;
                    }
                    
                    break;
                }
                
                String name = new String(text, start, index - start);
                
                return new Token(TokenType.NAME, name);
            }
        }

        // Once the end is reached, every later call returns EOF again.
        return new Token(TokenType.EOF, "");
    }
    
    /**
     * Returns the lexer's own array, so changing it changes what later calls read.
     */
    public char[] getText()
    {
        return this.text;
    }
    
    private static final Pattern RECOGNIZED_CHAR_REGEX = Pattern.compile("[\\w.$'\"!:@]", Pattern.CASE_INSENSITIVE);
    
    /**
     * Is this a valid character
     * 
     * @param str single character string
     * @return {@code true} if it is a valid character otherwise {@code false}
     */
    private static boolean isRecognizedChar(String str)
    {
        // Tested first, so any whitespace counts as recognized.
        if (str.matches("^\\s*$"))
            return true;
        
        if (str.length() == 1)
        {
            // valid chars are alpha, numeric, '_', '.', '$', quotes, '!', ':' & '@'
            return RECOGNIZED_CHAR_REGEX.matcher(str).matches();
        }
        
        return false;
    }
}

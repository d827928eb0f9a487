package com.ralnoro.stress.parser;

/**
 * Function interface
 * 
 * <p>The arguments ({@code args}) passed to the {@link #execute(Object...)} 
 * method are implementation dependent. There is no type-safety and all 
 * values are treated as objects.
 * 
 */
public interface IFunction
{
    /**
     * Execute the function with the values specified
     * 
     * @param args argument list
     * @return {@code Object} result
     */
    Object execute(Object... args);
}

package com.ralnoro.stress.parser;

/**
 * Evaluation context
 * 
 * <p>This is the container and access mechanism for all variables. At runtime
 * variables are resolved via an evaluation context.
 * 
 */
public interface IContext
{
    /**
     * Get the value of a varaible via its name
     * 
     * @param name variable name
     * @return variable value
     */
    Object evaluate(Object name);
}

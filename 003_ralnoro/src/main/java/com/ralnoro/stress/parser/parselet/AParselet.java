/*
 * Root of both parselet kinds; each reports a precedence that governs binding.
 */
package com.ralnoro.stress.parser.parselet;

public abstract class AParselet
{
    public abstract int getPrecedence();
}

/*
 * Unchecked exception that only carries the rejected id; super() is called with no message, so
 * getMessage() returns null.
 */
package com.ralnoro.risk.common.rest.error;

public class IdFormatException extends RuntimeException
{
    private static final long serialVersionUID = 1107603346894844387L;

    private final String id;

    public IdFormatException(String id)
    {
        super();
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}

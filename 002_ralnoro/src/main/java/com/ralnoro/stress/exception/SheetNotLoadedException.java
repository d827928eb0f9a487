/*
 * Unchecked exception with no data of its own, built only through the implicit no-argument
 * constructor.
 */
package com.ralnoro.stress.exception;

public class SheetNotLoadedException extends RuntimeException {

    private static final long serialVersionUID = 3149288415399598612L;
    
}

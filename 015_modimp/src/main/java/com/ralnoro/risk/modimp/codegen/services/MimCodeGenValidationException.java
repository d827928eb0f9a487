/*
 * Each constructor forwards its arguments unchanged to the code generation exception. Instances
 * therefore carry the same 412 status and CODEGEN_PROBLEM error type, yet stay a separate subtype
 * that callers can catch on its own.
 */
package com.ralnoro.risk.modimp.codegen.services;

import java.util.List;

/**
 * Exception indicating problems with code generation.
 */
public class MimCodeGenValidationException extends MimCodeGenException {

    public MimCodeGenValidationException(String message, List<String> details) {
        super(message, details);
    }

    public MimCodeGenValidationException(String message, String remedy, List<String> details) {
        super(message, remedy, details);
    }

    public MimCodeGenValidationException(String message, String remedy) {
        super(message, remedy); 
    }
 

}

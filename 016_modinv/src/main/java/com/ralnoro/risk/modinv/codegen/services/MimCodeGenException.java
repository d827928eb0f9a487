/*
 * Signals a code-generation problem, and every constructor maps it to HTTP 412 PRECONDITION_FAILED
 * with MimErrorType.CODEGEN_PROBLEM. Callers either pass ready message text, with optional remedy
 * and detail lines, or pass a MimCodeGenErrorType and arguments so the message is built from that
 * type's resource template.
 */
package com.ralnoro.risk.modinv.codegen.services;

import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;

import java.util.List;

import org.springframework.http.HttpStatus;

public class MimCodeGenException extends MimException {

    private static final long serialVersionUID = 3298780805479180363L;

    /**
     * Set only by the two type-based constructors; it stays null when the exception is built from
     * plain text.
     */
    protected MimCodeGenErrorType codeGenErrorType;

    public MimCodeGenException(String message, List<String> details) {
        super(HttpStatus.PRECONDITION_FAILED, MimErrorType.CODEGEN_PROBLEM, message, details);
    }

    public MimCodeGenException(String message, String remedy, List<String> details) {
        super(HttpStatus.PRECONDITION_FAILED, MimErrorType.CODEGEN_PROBLEM, message, remedy, details);
    }

    public MimCodeGenException(String message, String remedy) {
        super(HttpStatus.PRECONDITION_FAILED, MimErrorType.CODEGEN_PROBLEM, message, remedy);
    }

    public MimCodeGenException(MimCodeGenErrorType codeGenErrorType, Object[] args) {
        // The remedy is an empty string, so type-based exceptions carry no remedy text.
        super(HttpStatus.PRECONDITION_FAILED, MimErrorType.CODEGEN_PROBLEM, codeGenErrorType.getErrorMessage(args), "");
        this.codeGenErrorType = codeGenErrorType;
    }

    public MimCodeGenException(MimCodeGenErrorType codeGenErrorType, Object arg) {
        super(HttpStatus.PRECONDITION_FAILED 
    			,MimErrorType.CODEGEN_PROBLEM 
    			, codeGenErrorType.getErrorMessage(new Object[] {arg}) 
    			, "");
        this.codeGenErrorType = codeGenErrorType;
    }
}

/*
 * Exception type for code generation problems. All three constructors report HTTP 412 Precondition
 * Failed with the CODEGEN_PROBLEM error type, and pass the message, the optional remedy and the
 * details list on to MimException.
 */
package com.ralnoro.risk.modimp.codegen.services;

import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;

import java.util.List;

import org.springframework.http.HttpStatus;

public class MimCodeGenException extends MimException {

    private static final long serialVersionUID = 3298780805479180363L;

    public MimCodeGenException(String message, List<String> details) {
        super(HttpStatus.PRECONDITION_FAILED, MimErrorType.CODEGEN_PROBLEM, message, details);
    }

    public MimCodeGenException(String message, String remedy, List<String> details) {
        super(HttpStatus.PRECONDITION_FAILED, MimErrorType.CODEGEN_PROBLEM, message, remedy, details);
    }

    public MimCodeGenException(String message, String remedy) {
        super(HttpStatus.PRECONDITION_FAILED, MimErrorType.CODEGEN_PROBLEM, message, remedy);
    }

}

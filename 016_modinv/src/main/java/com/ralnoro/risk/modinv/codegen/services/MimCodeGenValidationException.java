/*
 * Narrows MimCodeGenException to validation failures, passing every constructor's arguments
 * through to the parent.
 */
package com.ralnoro.risk.modinv.codegen.services;

import java.util.List;

public class MimCodeGenValidationException extends MimCodeGenException {


	public  MimCodeGenValidationException(String message, List<String> details) {
		super(message, details);
	}


	public MimCodeGenValidationException(String message, String remedy, List<String> details) {
		super(message, remedy, details);
	}


	public MimCodeGenValidationException(String message, String remedy) {
		super(message, remedy);
	}

	/**
	 * One non-array argument resolves to the single-Object constructor, because Java prefers the
	 * non-varargs overload. With no arguments, an empty array reaches the formatter.
	 */
	public MimCodeGenValidationException(MimCodeGenErrorType codeGenErrorType, Object... args) {
		super(codeGenErrorType, args);
	}

	public MimCodeGenValidationException(MimCodeGenErrorType codeGenErrorType, Object arg) {
		super(codeGenErrorType, new Object[] { arg });
	}
	
	
}

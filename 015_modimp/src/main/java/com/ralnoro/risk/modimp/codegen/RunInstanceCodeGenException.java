package com.ralnoro.risk.modimp.codegen;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Exception raised during run instance code generation. It carries additional
 * attributes that describe the failure.
 * 
 */
public class RunInstanceCodeGenException extends Exception {
	/**
	 * Extra failure details live in an attribute map rather than fields, keyed by the constants
	 * below.
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * Keys of additional information about the exception. 
	 */
	public static final String RISKCODEGEN_ERROR_TYPE_KEY = "modCodeGenErrorKey";
	public static final String NAME_KEY = "modimpObjectName";
	public static final String OBJECT_TYPE_KEY = "modimpObjectType";
	public static final String OBJECT_TYPE_OUTPUTDIR = "modimpOutputPath";
	public static final String LIB_NAME = "modimpLibrefName";
	public static final String LIB_PATH = "modimpLibrefPath";
	public static final String OUTPUT_PATH = "modimplOutputPath";

	Map<String,Object> attributes = null; 

	/**
	 * Constructor that accepts a code generation error type. 
	 * 
	 * @param pError
	 */
	public RunInstanceCodeGenException(CodeGenErrorType pError) {
		setCodeGenErrorType(pError);
	}
	
	/**
	 * Constructor that accepts a code generation error type and root exception. 
	 * 
	 * @param pError
	 * @param pCause
	 */
	public RunInstanceCodeGenException(CodeGenErrorType pError, Throwable pCause) {
		super(pCause);
		setCodeGenErrorType(pError);
	}

	/**
	 * Constructor that accepts nothing.
	 */
	public RunInstanceCodeGenException() {
	}
	

	
	/**
	 * Constructor that accepts exception message.
	 * 
	 * @param pExceptionMessage
	 */
	public RunInstanceCodeGenException(String pExceptionMessage) {
		super(pExceptionMessage);
	}
	
	/**
	 * Constructor that accepts exception message and root exception.
	 * 
	 * @param pExceptionMessage
	 * @param pChainedException
	 */
	public RunInstanceCodeGenException(String pExceptionMessage, Throwable pChainedException) {
		super(pExceptionMessage,pChainedException);
	}

	/**
	 * Constructor that accepts root exception.
	 * 
	 * @param pChainedException
	 */
	public RunInstanceCodeGenException(Throwable pChainedException) {
		super(pChainedException);
	}

	
	// Explicit setters and getters used to access additional exception information.
	public void setCodeGenErrorType (CodeGenErrorType pcodegenErrorType) {
		// Storing through getAttributes creates the map on demand, so the map is never null once
		// touched.
		getAttributes().put(RISKCODEGEN_ERROR_TYPE_KEY,pcodegenErrorType);	
	}
	
	public CodeGenErrorType getCodeGenErrorType () {
		return (CodeGenErrorType)getAttributes().get(RISKCODEGEN_ERROR_TYPE_KEY);
	}

	public String getObjectType() {
		return (String)getAttributes().get(OBJECT_TYPE_KEY);
	}
	
	public void setObjectType(String objectType) {
		getAttributes().put(OBJECT_TYPE_KEY, objectType);
	}

	public String getObjectName() {
		return (String)getAttributes().get(NAME_KEY);
	}

	public void setObjectName(String objectName) {
		getAttributes().put(NAME_KEY, objectName);
	}

	public Map<String,Object> getAttributes() {
		if ( attributes == null) {
			attributes = new HashMap<String,Object>();
		}
		
		return attributes;
	}
	
	public Object getAttribute(String pAttributeName) {
		return getAttributes().get(pAttributeName);
	}

	public void setAttribute(String pAttributeName,
			Object pAttributeValue) {
		getAttributes().put(pAttributeName, pAttributeValue);
	}


	/**
	 * @return Returns the debugText.
	 */
	public String getDebugText() {
		return (String)getAttributes().get("debugText");
	}
	/**
	 * @param pDebugText The debugText to set.
	 */
	public void setDebugText(String pDebugText) {
		getAttributes().put("debugText",pDebugText);
	}

	/**
	 * Looks only at the direct cause, not deeper in the chain.
	 */
	public boolean isCauseSQL() {
		Throwable parent = getCause();
		if(parent instanceof SQLException) {
			return true;
		}
	
		return false;
	}

	
	@Override
	public String getMessage() {
		// The message always ends with the attribute map, which getAttributes makes non-null; a
		// missing base message prints as "null".
		return super.getMessage() + "\n\n" + getAttributes();
	}
}

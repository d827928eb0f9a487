package com.ralnoro.stress.exception;

/**
 * Rollback signal that carries an object to hand back to the caller.
 */
public class StressRollbackException extends RuntimeException {

	private static final long serialVersionUID = -2810453779767295170L;
	
	private Object returnObject;

	/**
	 * Carries no message or cause; getReturnObject() returns whatever was stored last, which may
	 * be null.
	 */
	public StressRollbackException(Object returnObject) {
		this.returnObject = returnObject;
	}

	/**
	 * @return the object to return to the caller
	 */
	public Object getReturnObject() {
		return returnObject;
	}
	
	public void setReturnObject(Object returnObject) {
		this.returnObject = returnObject;
	}
}

/*
 * Exception for a model that could not be located; each constructor except the last records
 * modelNotFound as the load error type after the superclass constructor runs, so getErrorKey
 * resolves it to the model-not-found message key.
 */
package com.ralnoro.risk.modinv.beans.exceptions;

public class MimLoadDataModelNotFound extends MimLoadDataException
{
	public MimLoadDataModelNotFound(Throwable cause)
	{
		super(cause);
		this.setLoadErrorType(MimLoadDataErrorType.modelNotFound);
	}

	public MimLoadDataModelNotFound()
	{
		this.setLoadErrorType(MimLoadDataErrorType.modelNotFound);
	}

	public MimLoadDataModelNotFound(String message)
	{
		super(message);
		this.setLoadErrorType(MimLoadDataErrorType.modelNotFound);
	}

	public MimLoadDataModelNotFound(String message, Throwable cause)
	{
		super(message, cause);
		this.setLoadErrorType(MimLoadDataErrorType.modelNotFound);
	}

	/**
	 * The type is taken from the argument, so getLoadErrorType() returns the given type for this
	 * constructor.
	 */
	public MimLoadDataModelNotFound(MimLoadDataErrorType modelindexmissing)
	{
		this.setLoadErrorType(modelindexmissing);
	}
}

package com.ralnoro.risk.modinv.beans.exceptions;

public class MimLoadDataModelNotFound extends MimLoadDataException
{
	/**
	 * Every constructor except the last one forces the type to modelNotFound, even when called
	 * with a cause.
	 */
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
	 * The argument is ignored and no type is set, so getLoadErrorType() returns null for this
	 * constructor.
	 */
	public MimLoadDataModelNotFound(MimLoadDataErrorType modelindexmissing)
	{
	}
}

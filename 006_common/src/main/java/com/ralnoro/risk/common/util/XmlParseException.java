/*
 * Checked exception for XML parse failures, built from either a message or an underlying cause.
 */
package com.ralnoro.risk.common.util;

/**
 * An XML parse exception
 */
public class XmlParseException extends Exception 
{
	private static final long serialVersionUID = -1671116745704299520L;

	public XmlParseException(String  message) {
		super(message);
	}

	public XmlParseException(Throwable cause) {
		super(cause);
	}
}

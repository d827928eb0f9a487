/*
 * Base for the service's HTTP-status errors; it hands status, error type, message, optional remedy
 * and details on to RiskException.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.common.rest.error.RiskException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * This class is used to represent exceptions returned by the MIM Services.
 */
public class MimException extends RiskException {
	/**
	 * Uses the RiskException constructor that takes no remedy.
	 */
	public MimException(HttpStatus httpStatus, MimErrorType errorType, String message,
			List<String> details) {
		super(httpStatus, errorType, message, details);
	}

    public MimException(HttpStatus httpStatus, MimErrorType errorType, String message, String remedy, List<String> details) {
        super(httpStatus, errorType, message, remedy, details);
    }

    /**
     * Passes a new empty list as details.
     */
    public MimException(HttpStatus httpStatus, MimErrorType errorType, String message,
			String remedy) {
		this(httpStatus, errorType, message, remedy, new ArrayList<String>());
	}

	/**
	 * Builds an exception from an existing one with a replacement message, leaving to
	 * RiskException what else carries over.
	 */
	public MimException(MimException exception, String message) {
		super(exception, message);
	}
}

package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.regex.Pattern;

public class ValidationHelper {

    /**
     * From 1 to 32 characters, starting with a letter or underscore, with dots allowed after the
     * first character.
     */
    public static final Pattern NAME_WITH_DOTS_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9.]{0,31}$");
    /**
     * The same as NAME_WITH_DOTS_PATTERN but with no dots.
     */
    public static final Pattern SAS_NAME_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9]{0,31}$");

    /**
     * Validates that the value is valid, otherwise throws a {@link MimBadRequestException}.
     * @param mimErrorType error type
     * @param errorMessage error message
     * @param value validated string
     * @throws MimBadRequestException if value is <c>null</c>, empty, or whitespace
     */
    public static void validateNotEmpty(MimErrorType mimErrorType, String errorMessage, String value) throws MimBadRequestException {
        if (value == null || value.trim().isEmpty()) {
            throw new MimBadRequestException(mimErrorType, errorMessage);
        }
    }

    /**
     * Validates that the entity is valid, otherwise throws a {@link MimBadRequestException}.
     * @param mimErrorType error type
     * @param errorMessage error message
     * @param entry validated entity
     * @throws MimBadRequestException if entry is <c>null</c> or its ID is zero
     */
    public static void validateNotEmpty(MimErrorType mimErrorType, String errorMessage, SecuredMipEntityBase entry)
            throws MimBadRequestException {
        // An id of zero counts as an entity that has not been saved.
        if (entry == null || entry.getId() == 0) {
            throw new MimBadRequestException(mimErrorType, errorMessage);
        }
    }

    /**
     * Validates that the value is valid, otherwise throws a {@link MimBadRequestException}.
     * @param mimErrorType error type
     * @param errorMessage error message
     * @param value validated collection
     * @throws MimBadRequestException if value is <c>null</c>, empty
     */
    public static void validateNotEmpty(MimErrorType mimErrorType, String errorMessage, Collection<?> value)
            throws MimBadRequestException {
        if (value == null || value.isEmpty()) {
            throw new MimBadRequestException(mimErrorType, errorMessage);
        }
    }

    /**
     * Validates that the value is valid, otherwise throws a {@link MimBadRequestException}.
     * @param mimErrorType error type
     * @param errorMessage error message
     * @param value validated object
     * @throws MimBadRequestException if value is <c>null</c>
     */
    public static void validateNotNull(MimErrorType mimErrorType, String errorMessage, Object value) throws MimBadRequestException {
        if (value == null) {
            throw new MimBadRequestException(mimErrorType, errorMessage);
        }
    }

    /**
     * Validates that the length of the value is within acceptable range.
     * @param mimErrorType error type
     * @param errorMessageFormat error message, which may contain {0} placeholder for length value
     * @param value validated string
     * @throws MimBadRequestException if length of 'value' is larger than maxStringLength
     */
    public static void validateLength(MimErrorType mimErrorType, String errorMessageFormat, String value, int maxStringLength)
            throws MimBadRequestException {
        // Null passes this check.
        if (value != null && value.length() > maxStringLength) {
            // The placeholder {0} is filled with maxStringLength, not with the actual length.
            // MessageFormat also treats single quotes in the format as escapes.
            throw new MimBadRequestException(mimErrorType, MessageFormat.format(errorMessageFormat, maxStringLength));
        }
    }

    /**
     * Validates that the string matches a specified regex.
     * @param mimErrorType error type
     * @param errorMessageFormat error message
     * @param value validated string
     * @throws MimBadRequestException if string does not match a reqex
     */
    public static void validateFormat(MimErrorType mimErrorType, String errorMessageFormat, String value, Pattern regex)
            throws MimBadRequestException {
        // A null value throws NullPointerException here, not MimBadRequestException, so call
        // validateNotNull first.
        if (!regex.matcher(value).matches()) {
            throw new MimBadRequestException(mimErrorType, errorMessageFormat);
        }
    }
}

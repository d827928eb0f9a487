/*
 * Static checks shared by the validators. Each one throws MimBadRequestException with the caller's
 * error type and message when its rule fails, and returns normally otherwise.
 */
package com.ralnoro.risk.modinv.services;

import java.util.Collection;
import java.util.regex.Pattern;

public class ValidationHelper {
    /**
     * Both patterns allow 1 to 32 characters: a letter or underscore first, then up to 31 more.
     * This one also allows dots after the first character.
     */
    public static final Pattern NAME_WITH_DOTS_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9.]{0,31}$");
    public static final Pattern SAS_NAME_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9]{0,31}$");

    public static void validateNotEmpty(MimErrorType errorType, String message, String value)
            throws MimBadRequestException {
        // A string of only whitespace counts as empty.
        if (value == null || value.trim().isEmpty()) {
            throw new MimBadRequestException(errorType, message);
        }
    }

    public static void validateNotEmpty(MimErrorType errorType, String message, Collection<?> value)
            throws MimBadRequestException {
        if (value == null || value.isEmpty()) {
            throw new MimBadRequestException(errorType, message);
        }
    }

    public static void validateNotNull(MimErrorType errorType, String message, Object value) throws MimBadRequestException {
        if (value == null) {
            throw new MimBadRequestException(errorType, message);
        }
    }

    public static void validateLength(MimErrorType mimErrorType, String message, String text, int maxLength)
            throws MimBadRequestException {
        // Null text passes. The message is used as a format string with maxLength as its argument,
        // so a limit of 32 fills a %d placeholder with 32.
        if (text != null && text.length() > maxLength) {
                throw new MimBadRequestException(mimErrorType, String.format(message, maxLength));
        }
    }

    public static void validateFormat(MimErrorType mimErrorType, String message, String text, Pattern regex)
            throws MimBadRequestException {
        if (!regex.matcher(text).matches()) {
            throw new MimBadRequestException(mimErrorType, message);
        }
    }
}

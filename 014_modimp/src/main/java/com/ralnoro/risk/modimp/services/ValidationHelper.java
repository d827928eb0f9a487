/*
 * Supplies static checks that each throw MimBadRequestException with the given error type and
 * message when a value fails, and return normally otherwise. It also holds regex patterns for
 * names and dotted two-part names. Message templates are filled through MessageFormat, so {0} and
 * {1} in a template receive the limit, the bounds or the offending text.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class ValidationHelper {
    /**
     * Allows 1 to 32 characters: a letter or underscore first, then letters, digits, underscores
     * or dots.
     */
    public static final Pattern NAME_WITH_DOTS_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9.]{0,31}$");
    public static final Pattern SAS_NAME_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9]{0,31}$");
    /**
     * The part before the dot is 1 to 8 characters and the part after it is 1 to 32, each starting
     * with a letter or underscore.
     */
    public static final Pattern SAS_LIBREF_DATASET_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9]{0,7}\\.[a-zA-Z_][a-zA-Z_0-9]{0,31}$");
    /**
     * Matches the same 1 to 8 character prefix followed by a literal ".*".
     */
    public static final Pattern SAS_ECON_LIBREF_DATASET_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9]{0,7}\\.\\*$");

    public static void validateNotEmpty(MimErrorType errorType, String message, String value) throws MimBadRequestException {
        if (value == null || value.trim().isEmpty()) {
            throw new MimBadRequestException(errorType, message);
        }
    }

    public static void validateNotEmpty(final MimErrorType errorType, final String message, SecuredMipEntityBase entry) throws MimBadRequestException {
        // An entity whose sk is 0 is treated as empty, just like a null entity.
        if (entry == null || entry.getSk() == 0) {
            throw new MimBadRequestException(errorType, message);
        }
    }

    public static void validateNotEmpty(final MimErrorType errorType, final String message, final Collection<?> value) throws MimBadRequestException {
        if (value == null || value.isEmpty()) {
            throw new MimBadRequestException(errorType, message);
        }
    }

    public static void validateNotNull(MimErrorType errorType, String message, Object value) throws MimBadRequestException {
        if (value == null) {
            throw new MimBadRequestException(errorType, message);
        }
    }

    public static void validateLength(MimErrorType mimErrorType, String messageFormat, String text, int maxLength) throws MimBadRequestException {
        if (text != null && text.length() > maxLength) {
            // The offending text goes into the details only when it is at most 100 characters;
            // longer text is left out.
            List<String> details = text.length() <= 100 ? Arrays.asList(text) : null;
            // maxLength fills {0}, so a template like "max {0}" with limit 32 reads "max 32".
            throw new MimBadRequestException(mimErrorType, MessageFormat.format(messageFormat, maxLength), details);
        }
    }

    public static void validateSize(MimErrorType mimErrorType, String messageFormat, Collection<?> collection, int maxLength) throws MimBadRequestException {
        if (collection != null && collection.size() > maxLength) {
            throw new MimBadRequestException(mimErrorType, MessageFormat.format(messageFormat, maxLength));
        }
    }

    public static void validateSasName(MimErrorType mimErrorType, String message, String text) throws MimBadRequestException {
        // text must be non-null, since Pattern.matcher throws NullPointerException on null.
        if (!SAS_NAME_PATTERN.matcher(text).matches()) {
            // The message gets the text as {0}, and a remedy string from Messages is passed along
            // with it.
            throw new MimBadRequestException(mimErrorType, MessageFormat.format(message, text), Messages.getString("Common.Error.NameHasInvalidFormat.remedy.txt"), Arrays.asList(text));
        }
    }

    public static void validateFormat(MimErrorType mimErrorType, String message, String text, Pattern regex) throws MimBadRequestException {
        if (!regex.matcher(text).matches()) {
            throw new MimBadRequestException(mimErrorType, MessageFormat.format(message, text), Arrays.asList(text));
        }
    }

    public static void validateInRange(Integer val, int min, int max, String messageFormat) {
        // Null passes, and both bounds are inclusive, so with min 1 and max 10, the values 0 and
        // 11 fail while 1 and 10 pass.
        if (val != null && (val < min || val > max)) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, MessageFormat.format(messageFormat, min, max));
        }
    }

    public static boolean areBothSetOrNull(Object field1, Object field2) {
        // Returns false only when exactly one of the two is null.
        return (field1 != null && field2 != null) // both set
                || (field1 == null && field2 == null); // or both null
    }
}

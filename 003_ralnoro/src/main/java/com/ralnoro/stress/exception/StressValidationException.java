/*
 * Pairs a keyed validation message with a list of I18NMessage errors. Each getValidationErrors
 * call resolves every error through I18NMessage.getMessage for the given locale, where null means
 * the default, and returns the texts in list order.
 */
package com.ralnoro.stress.exception;

import com.ralnoro.stress.nls.I18NMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StressValidationException extends StressException {
    private static final long serialVersionUID = 4136086899110859287L;

    /**
     * Starts as an empty list, so a null errors argument leaves the getters iterating nothing
     * rather than failing.
     */
    List<I18NMessage> errors = new ArrayList<I18NMessage>();

    public StressValidationException(String message) {
        this(message, Collections.<I18NMessage> emptyList());
    }

    public StressValidationException(String message, Object... params) {
        this(message, params, null);
    }

    public StressValidationException(String message, List<I18NMessage> errors) {
        this(message, null, errors);
    }

    public StressValidationException(String message, Object[] params, List<I18NMessage> errors) {
        super(message, params);
        if (errors != null) {
            this.errors = errors;
        }
    }

    public StressValidationException(String message, List<I18NMessage> errors, String remediation) {
        super(message, null, remediation);
        if (errors != null) {
            this.errors = errors;
        }
    }

    public List<String> getValidationErrors() {
        return getValidationErrors(null);
    }

    public List<String> getValidationErrors(Locale locale) {
        List<String> errorStrings = new ArrayList<>();
        for (I18NMessage err : errors) {
            errorStrings.add(err.getMessage(locale));
        }
        return errorStrings;
    }

    /**
     * Returns the held list itself. After the one-argument constructor that is the immutable
     * Collections.emptyList, so adding to it throws.
     */
    public List<I18NMessage> getValidationErrorsRaw() {
        return errors;
    }

}

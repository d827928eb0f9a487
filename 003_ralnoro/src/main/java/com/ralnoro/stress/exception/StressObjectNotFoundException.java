/*
 * Signals a lookup miss with a keyed, parameterised message and no remediation or cause.
 */
package com.ralnoro.stress.exception;

public class StressObjectNotFoundException extends StressException {

    private static final long serialVersionUID = -8987313904582791068L;

    public StressObjectNotFoundException(String messageKey, Object... messageParams) {
        super(messageKey, messageParams, null, null, null);
    }

}

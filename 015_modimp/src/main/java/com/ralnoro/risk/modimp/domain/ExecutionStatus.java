package com.ralnoro.risk.modimp.domain;

/**
 * Holds the various execution (status) values.
 */
public enum ExecutionStatus {
    initialized,
    submitted,
    queued,
    running,
    canceled,
    completedWithErrors,
    completed,
    couldNotExecute;

    /**
     * @return {@code true} if no further work on the associated job should ever happen. Note: will return {@code true} if the job is
     *         {@link #canceled}
     */
    public boolean isDone() {
        return this == completed
            || this == completedWithErrors
            || this == canceled
            || this == couldNotExecute;
    }

    /**
     * Exact constant name is tried first; on a miss, a case-insensitive match such as "Completed"
     * is accepted, otherwise the original IllegalArgumentException is rethrown. A null argument
     * fails in valueOf with an exception that is not caught here.
     */
    public static ExecutionStatus fromString(String s) {
        try {
            return valueOf(s);
        } catch (IllegalArgumentException lenient) {
            ExecutionStatus[] values = values();
            for (int i = 0; i < values.length; i++) {
                if (String.valueOf(values[i]).equalsIgnoreCase(s)) {
                    return values[i];
                }
            }
            throw lenient;
        }
    }
}

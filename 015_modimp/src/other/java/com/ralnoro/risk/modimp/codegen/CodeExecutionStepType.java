/*
 * Lists the steps of a code execution run, each with a number for the database and a message
 * resource key, and converts between those keys and a short form.
 */
package com.ralnoro.risk.modimp.codegen;

public enum CodeExecutionStepType {

    envCreate(1,"execution_status.step.configure_env_and_loans.txt"),
    hpriskInvoke(2,"execution_status.step.invoke_hprisk_analysis.txt"),
    writeSummary(3, "execution_status.step.write_results_summary_report.txt"),
    completed(4, "execution_status.step.completed.txt");

    private final static String KEY_START = "execution_status.step.";
    private final static String KEY_END = ".txt";
    private String resourceKey = null;
    private int dbKey = -1;

    private CodeExecutionStepType(int dbkey, String resourceKey) {
        this.resourceKey = resourceKey;
        this.dbKey = dbkey;
    }

    public int getDBKey() {
        return dbKey;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public String getSimpleKey() {
        String key = resourceKey;
        // The prefix and suffix become spaces and are trimmed away, so
        // execution_status.step.completed.txt gives completed.
        key = resourceKey.replace(KEY_START, " ");
        key = key.replace(KEY_END, " ");
        key = key.trim();
        return key;
    }

    public static CodeExecutionStepType fromSimpleKey(String str) {
        // A null str throws here. Configure_Env_And_Loans becomes configure_env_and_loans, fails
        // valueOf, and then matches envCreate through its full resource key.
        str = str.toLowerCase().trim();
        try {
            return CodeExecutionStepType.valueOf(str);
        } catch (IllegalArgumentException iae) {
            // the simple key is the resource key without its prefix and suffix
            String fullKey = KEY_START + str + KEY_END;
            for (CodeExecutionStepType step : values()) {
                if (step.resourceKey.equals(fullKey)) {
                    return step;
                }
            }
            // No constant is named like a full key, so input that matched nothing ends in
            // IllegalArgumentException.
            return CodeExecutionStepType.valueOf(fullKey);
        }
    }
}

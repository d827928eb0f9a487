/*
 * Enumerates the progress steps of three job tasks: code-data generation, run execution and
 * post-execution. Each constant carries its position within the task, the task's step count, the
 * task name and a message resource key. CodeGenStatusMacroHelper writes these values into
 * %rskmimpl_jobstatus calls. fromSimpleKey maps a constant name, or a short key derived from the
 * resource key, back to a constant.
 */
package com.ralnoro.risk.modimp.codegen;

public enum CodeExecutionStepType {
   /**
    * dbKey counts from 1 within each task, and totalSteps equals the dbKey of that task's last
    * step.
    */
   codeGenDataStart(1, 2, "CODE_GEN_DATA", "execution_status.step.start.txt"),
   codeGenDataCompleted(2, 2, "CODE_GEN_DATA", "execution_status.step.completed.txt"),
   runExecStart(1, 5, "RUN_EXECUTION", "execution_status.step.start.txt"),
   runExecEnvCreate(2, 5, "RUN_EXECUTION", "execution_status.step.configure_env_and_loans.txt"),
   runExecHpriskInvoke(3, 5, "RUN_EXECUTION", "execution_status.step.invoke_hprisk_analysis.txt"),
   runExecWriteSummary(4, 5, "RUN_EXECUTION", "execution_status.step.write_results_summary_report.txt"),
   runExecCompleted(5, 5, "RUN_EXECUTION", "execution_status.step.completed.txt"),
   postExecStart(1, 2, "POST_EXECUTION", "execution_status.step.start.txt"),
   postExecCompleted(2, 2, "POST_EXECUTION", "execution_status.step.completed.txt");

   private static final String KEY_START = "execution_status.step.";
   private static final String KEY_END = ".txt";

   private String resourceKey = null;
   private int dbKey = -1;
   private String taskName = null;
   private int totalSteps = -1;// total number of steps

   /**
    * The arguments come in the order step number, step count, task name, resource key, which
    * differs from the field order.
    */
   CodeExecutionStepType(int dbkey, int totalSteps, String taskName, String resourceKey) {
      this.resourceKey = resourceKey;
      this.dbKey = dbkey;
      this.taskName = taskName;
      this.totalSteps = totalSteps;
   }

   public int getDbKey() {
      return dbKey;
   }

   public String getResourceKey() {
      return resourceKey;
   }

   public String getTaskName() {
      return taskName;
   }

   public int getTotalSteps() {
      return totalSteps;
   }

   /**
    * Strips the shared prefix and suffix: "execution_status.step.configure_env_and_loans.txt"
    * yields "configure_env_and_loans"; the three start steps all yield "start".
    */
   public String getSimpleKey() {
      String key = resourceKey;
      key = resourceKey.replace(KEY_START, " ");
      key = key.replace(KEY_END, " ");
      key = key.trim();
      return key;
   }

   /**
    * Matches the trimmed input against the constant names, then against the simple keys ignoring
    * case (the first in declaration order wins); if both miss it throws IllegalArgumentException.
    */
   public static CodeExecutionStepType fromSimpleKey(String str) {
      // A null argument throws NullPointerException here, before any lookup.
      str = str.trim();
      try {
         return CodeExecutionStepType.valueOf(str);
      }
      catch (IllegalArgumentException w) {
         // can't convert the name example ("start"), so match the simple keys ignoring case
         for (CodeExecutionStepType type : values()) {
            // Because the start and completed keys repeat across tasks, "start" resolves to
            // codeGenDataStart and "Completed" to codeGenDataCompleted; the run and post-execution
            // start and completed steps are reachable only by their constant names.
            if (type.getSimpleKey().equalsIgnoreCase(str)) {
               return type;
            }
         }
         // Rethrows the exception from valueOf, so callers see the failed constant-name lookup.
         throw w;
      }
   }

}

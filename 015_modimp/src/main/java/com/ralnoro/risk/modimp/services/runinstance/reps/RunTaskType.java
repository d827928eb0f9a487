/*
 * Lists the kinds of task in a run, each with a sequence number and a flag for whether it is
 * critical. The attribution-analysis kinds reuse sequence numbers: dataPreparation shares 2 with
 * codeGenData, and queryResult shares 4 with postExecProgram. typesInOrder with an execution type
 * returns a fixed list for each kind of run.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public enum RunTaskType {

  codeGen(1,true), 
  codeGenData(2,true), 
  runExecution(3,true), 
  postExecProgram(4,false),
  // The tasks of an attribution analysis run, in place of code data generation and post-execution
  dataPreparation(2,true),
  queryResult(4,true),
  cleanCube(5,false); 
  
  private int sequence; 
  private boolean criticalTask;
  
  private RunTaskType(int sequence, boolean criticalTask) {
    this.sequence = sequence;
    this.criticalTask = criticalTask;
  } 
  
  public int getSequence() { 
    return sequence;
  }

  public boolean isCriticalTask() {
    return criticalTask;
  }
  
  /**
   * Tries an exact match first and then a case-insensitive one, so "CODEGEN" gives codeGen. With
   * no match it rethrows the original exception, and a null argument fails in valueOf with
   * NullPointerException.
   */
  public static RunTaskType fromString(String s) {
    try {
      return RunTaskType.valueOf(s);
    }  
    catch (IllegalArgumentException e) {
      RunTaskType[] values = RunTaskType.values();
      for (int i=0; i<values.length; i++) {
        if (String.valueOf(values[i]).equalsIgnoreCase(s)) {
          return values[i];
        }
      }
      
      throw e;
    }
  }
  
  public static List<RunTaskType> typesInOrder() {
    
    RunTaskType[] typesInOrder = RunTaskType.values();
    // The sort is stable, so types with equal sequences keep declaration order: codeGen,
    // codeGenData, dataPreparation, runExecution, postExecProgram, queryResult, cleanCube.
    Arrays.sort( typesInOrder , new Comparator<RunTaskType>() {
      public int compare(RunTaskType type1, RunTaskType type2) {
        return new Integer(type1.sequence).compareTo(new Integer(type2.sequence));
      }
    });
    
    return Arrays.asList(typesInOrder);
  }
  

  /** The types of the tasks of a run of the execution type, in the order they run. */
  public static List<RunTaskType> typesInOrder(RunExecutionType executionType) {
    // Any other execution type, null included, gets the standard four-task list.
    if (executionType == RunExecutionType.attributionAnalysisRun) {
      return Arrays.asList(codeGen, dataPreparation, runExecution, queryResult, cleanCube);
    }
    return Arrays.asList(codeGen, codeGenData, runExecution, postExecProgram);
  }
}

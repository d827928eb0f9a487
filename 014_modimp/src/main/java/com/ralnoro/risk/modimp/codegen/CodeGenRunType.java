package com.ralnoro.risk.modimp.codegen;

/**
 * Invocation type of CodeGen
 *
 */
public enum CodeGenRunType {
   /**
    * Used for run mip programs for attribution analysis
    * item based on source run definition (methods, variable outputs) and
    * run data definitions (loan, tranmats data sets) stored in work directory.
    */
   attributionAnalysis,

   /**
    * Used for run mip programs for a run instance based on
    * the current run data definition stored in database.
    */
   runInstnace;
}

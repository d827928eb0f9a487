package com.ralnoro.risk.modinv.codegen.services;

/**
 * The code type is an indicator of the code generation procedure to be used with the generated model code.  
 * 
 *
 */
public enum CodeType {
    /** generate code using PROC COMPILE */
    procCompile,
    
    /** PROC MODEL */
    procModel
}

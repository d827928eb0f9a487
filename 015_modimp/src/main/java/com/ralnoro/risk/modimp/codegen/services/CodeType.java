package com.ralnoro.risk.modimp.codegen.services;

/**
 * Requested Type of code generation for the model
 * 
 */
public enum CodeType {
    /** Code generation within a method */
    procCompile,
    /** Code generation outside of a method */
    procModel
}

/*
 * Defines six method source kinds, with constant names in lower camel case.
 */
package com.ralnoro.risk.modimp.codegen.util;

public enum MethodSourceType {
    model,
    modelGroup,
    postProcessMethod, // only for programs
    mitigationMethod,
    computedMethod,
    overrideMethod
}

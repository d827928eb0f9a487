/*
 * Kinds of parent an output variable can belong to, held in OutputVariableRep.type.
 */
package com.ralnoro.risk.modimp.services.model.reps;

public enum OutputVariableType
{
    modelGroup,
    postProcessMethod,
    computedMethod;
}

package com.ralnoro.risk.modimp.rest.reps;

/**
 * Anything that reports its creating user, used for ownership checks.
 */
public interface SecurityObject {
   
   String getCreatedBy();
}

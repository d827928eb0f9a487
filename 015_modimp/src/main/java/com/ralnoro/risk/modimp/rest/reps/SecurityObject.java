package com.ralnoro.risk.modimp.rest.reps;

/**
 * Anything that reports its creating user, used for ownership checks.
 */
public interface SecurityObject {
   
   /** The key of the object. */
   int getSk();

   String getCreatedBy();
}

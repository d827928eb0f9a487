package com.ralnoro.risk.modimp.rest.reps;

/**
 * Anything that reports its creating user, used for ownership checks.
 */
public interface SecurityObject {
   
   /** The key of the object. */
   int getSk();

   String getCreatedBy();

   /** The API version of the representation; null when it names none. */
   default Integer getVersion() {
      return null;
   }
}

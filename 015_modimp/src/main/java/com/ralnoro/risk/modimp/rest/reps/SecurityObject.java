package com.ralnoro.risk.modimp.rest.reps;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Anything that reports its creating user, used for ownership checks.
 */
public interface SecurityObject {
   
   /** The key of the object. */
   int getSk();

   String getCreatedBy();

   /** The API version of the representation; null when it names none, and then left out of the JSON. */
   @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
   default Integer getVersion() {
      return null;
   }
}

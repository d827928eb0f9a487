package com.ralnoro.risk.modimp.rest.reps;

/**
 * Representation for comparable objects.
 */
public interface ComparableRep {
   
   /**
    * @return the object's id used for comparison.
    */
   public String getCompareId();
}

/*
 * Exposes the creating user; ModelGroupRep and ModelRep implement it.
 */
package com.ralnoro.risk.modinv.rest.reps;

public interface SecurityObject {
    public String getCreatedBy();
}

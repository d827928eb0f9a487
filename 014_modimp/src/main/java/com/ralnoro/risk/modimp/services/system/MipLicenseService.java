package com.ralnoro.risk.modimp.services.system;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Reports which platform license tier is active and which black-box content packages it permits.
 */
public interface MipLicenseService {

    public MipLicenseType getMipLicenseType();

    /**
     * Returns the black-box model groups that are not licensed, or null if
     * none were found.
     */
    @Nullable
    List<ModelGroupRep> validateContentPackages(List<ModelGroupRep> blackboxModelGroups);
}

package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;

/**
 * A cash flow leg of a model group.
 */
public class CashFlowLegRep extends SecuredMipEntityBase implements ComparableRep {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getCompareId() {
        return name;
    }
}

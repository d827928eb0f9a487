/*
 * A model group's cash flow leg, identified by its name alone. The name serves as its compare id,
 * equality test and hash.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;

import org.codehaus.jackson.annotate.JsonIgnore;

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

    /**
     * Marked JsonIgnore, so the compare id is not written as an extra JSON property.
     */
    @Override
    @JsonIgnore
    public String getCompareId() {
        return name;
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    /**
     * Because of the getClass test, an instance of a subclass is never equal to a CashFlowLegRep;
     * two legs with null names are equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass() && java.util.Objects.equals(name, ((CashFlowLegRep) obj).name);
    }
}

package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;

/**
 * The contents of a time bucket scheme, as a content summary lists them.
 */
public class TimeBucketSchemeContentSummaryRep {

    private String name;

    public TimeBucketSchemeContentSummaryRep() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Copies only the scheme's name; a null scheme throws NullPointerException.
     */
    public TimeBucketSchemeContentSummaryRep(TimeBucketSchemeRep timeBucketSchemeRep) {
        this.name = timeBucketSchemeRep.getName();
    }
}

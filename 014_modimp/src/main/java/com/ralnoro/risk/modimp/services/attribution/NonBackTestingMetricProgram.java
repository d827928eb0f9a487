/*
 * Commons-collections predicate that keeps only MipProgramRep objects not flagged as backtesting
 * metrics; any other object type fails the cast.
 */
package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import org.apache.commons.collections.Predicate;

final class NonBackTestingMetricProgram implements Predicate {

    @Override
    public boolean evaluate(Object run) {
        return !((MipProgramRep) run).getBacktestingMetric();
    }

}

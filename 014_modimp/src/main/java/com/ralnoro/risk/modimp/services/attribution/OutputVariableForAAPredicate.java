/*
 * Commons-collections predicate that accepts an OutputVariableRep only when it has no array length
 * and its rollup type is neither exposure nor value; a null rollup type passes.
 */
package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;

import org.apache.commons.collections.Predicate;

class OutputVariableForAAPredicate implements Predicate {

    @Override
    public boolean evaluate(Object element) {
        OutputVariableRep outVar = (OutputVariableRep) element;
        return outVar.getArrayLength() == null && outVar.getRollupType() != OutVarRollUpType.exposure && outVar.getRollupType() != OutVarRollUpType.value;
    }

}

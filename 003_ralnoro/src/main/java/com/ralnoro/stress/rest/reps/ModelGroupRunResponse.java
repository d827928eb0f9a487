/*
 * Wraps the list of model-group runs returned for a request; the list starts empty and setRuns
 * passes its argument through Utils.nonull.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ModelGroupRunResponse {
    private List<ModelGroupRun> runs = new ArrayList<ModelGroupRun>();
    public List<ModelGroupRun> getRuns() {
        return runs;
    }
    
    public void setRuns(List<ModelGroupRun> runs) {
        this.runs = Utils.nonull(runs);
    }
    
    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}

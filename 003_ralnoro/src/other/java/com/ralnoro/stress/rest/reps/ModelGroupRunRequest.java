/*
 * Carries a list of ModelGroupRunInput entries for a run request; the list starts empty and
 * setRunInputs passes its argument through Utils.nonull.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ModelGroupRunRequest {
    private List<ModelGroupRunInput> runInputs = new ArrayList<ModelGroupRunInput>();
    public List<ModelGroupRunInput> getRunInputs() {
        return this.runInputs;
    }
    
    public void setRunInputs(List<ModelGroupRunInput> inputs) {
        this.runInputs = Utils.nonull(inputs);
    }
    
    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}

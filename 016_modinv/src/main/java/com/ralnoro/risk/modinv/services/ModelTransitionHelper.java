package com.ralnoro.risk.modinv.services;

import com.ralnoro.risk.modinv.rest.reps.ModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modinv.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class builds one transition matrix per connected set of states. Only models that have both
 * a from state and a to state are used.
 */
public class ModelTransitionHelper {
    
    private static final Logger logger = Logger.getLogger(ModelTransitionHelper.class);

    public static final String TRANSITION_MATRIX_NAME_BASE = "TM";

    /**
     * The method takes an list of ModelRep and groups the models associated with states based on relations, and
     * generates the corresponding ModelTransitionMatrixReps for representing those transitions.
     * 
     * @param models List of ModelReps for which transitional matrix will be generated.
     * @return List of ModelTransitionMatrixReps representing model transitions.
     * @throws MimException 
     */
    public static List<ModelTransitionMatrixRep> generateTransitionalStates(List<ModelRep> models) throws MimException{
        
        // list of groups of states that are related to each other
        List<Set<String>> unconnectedGroupsOfstates = new ArrayList<>();
        Set<String> fromStateSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Set<String> toStateSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Set<String> terminalStateSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        
        List<ModelRep> transitionModels = new ArrayList<>();
        for(ModelRep model : models){
            String fromState = model.getFromState();
            String toState = model.getToState();
            // A model with either state blank is skipped and takes no part in grouping.
            if(StringUtils.isBlank(fromState) || StringUtils.isBlank(toState)){
                // These are "non-transtional" models which should not be examined here
                continue;
            }
            transitionModels.add(model);
            fromStateSet.add(fromState);
            toStateSet.add(toState);
        }
        
        if(fromStateSet.isEmpty()){
            throw new MimBadRequestException(MimErrorType.BAD_MODEL, Messages.getString("ModelTransitionHelper.Error.NoModelsHaveFromState.txt"));            
        }
        
        if(toStateSet.isEmpty()){
            throw new MimBadRequestException(MimErrorType.BAD_MODEL, Messages.getString("ModelTransitionHelper.Error.NoModelsHaveToState.txt"));            
        }
        
        // Find all the terminal states. A terminal state is a state which is only "to" state and not "from" state.
        terminalStateSet.addAll(toStateSet);
        // Terminal states are those reached by some model but never left. For example, with A->B
        // and B->C, the terminal set is {C}.
        terminalStateSet.removeAll(fromStateSet);

        logger.debug(String.format("Found terminal states: %s", terminalStateSet));
        
        for(ModelRep model : transitionModels){
            String fromState = model.getFromState();
            String toState = model.getToState();
            
            // we have a from and to state ...; find if they belong to already determined groups
            Set<String> containFromStateGroup = findContainingGroup(unconnectedGroupsOfstates, fromState);
            Set<String> containToStateGroup = null;
            // A terminal state is skipped when looking for an existing group to merge. The state
            // is still added to the group of its from state.
            if(!terminalStateSet.contains(toState)){
                // we do not need to search for the toState if it is a terminal state.
                containToStateGroup = findContainingGroup(unconnectedGroupsOfstates, toState);
            }
                       
            if(containFromStateGroup != null){
                // add all the states in the group
                containFromStateGroup.add(fromState);
                containFromStateGroup.add(toState);
                
                // if it is condition when both from and to states are present in different groups,
                // merge them and remove the outer set.
                if(containToStateGroup != null && containFromStateGroup != containToStateGroup ){
                    containFromStateGroup.addAll(containToStateGroup);
                    // The merged group is removed by reference from the list, so that list is left
                    // with the merged group only.
                    unconnectedGroupsOfstates.remove(containToStateGroup);
                }
            }else if(containToStateGroup != null){
                // merge the to and from to the group ...
                containToStateGroup.add(fromState);
                containToStateGroup.add(toState);
            }else{
                // we have a new group
                Set<String> newGroup = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                newGroup.add(fromState);
                newGroup.add(toState);
                unconnectedGroupsOfstates.add(newGroup);
            }
        }
        
        List<ModelTransitionMatrixRep> transitionMatrixes = new ArrayList<>();
        int i = 1; //increment this for each transition matrix
        for(Set<String> aGroup : unconnectedGroupsOfstates){
            ModelTransitionMatrixRep modelTransitionMatrix = new ModelTransitionMatrixRep();
            // Matrices are named TM1, TM2 and so on, in the order their groups were created.
            modelTransitionMatrix.setName(TRANSITION_MATRIX_NAME_BASE + i++);
            List<String> newStatesList = new ArrayList<>();
            // The states are listed in case-insensitive sorted order, because each group is a
            // case-insensitive TreeSet.
            newStatesList.addAll(aGroup);
            modelTransitionMatrix.setToStates(newStatesList);
            transitionMatrixes.add(modelTransitionMatrix);
        }
        
        return transitionMatrixes;
    }
    
    private static Set<String> findContainingGroup(List<Set<String>> unconnectedGroupsOfstates, String stateName){
        
        for(Set<String> aGroup : unconnectedGroupsOfstates){
            if(aGroup.contains(stateName)){
                return aGroup;
            }
        }
        
        return null;
    }
}

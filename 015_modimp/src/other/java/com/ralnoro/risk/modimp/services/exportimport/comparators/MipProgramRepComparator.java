package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Allows for the efficient comparison between a list or collection of MipProgramRep
 * objects, which will further call the compareEntities method for a single MipProgramRep
 * object.
 * 
 */
public class MipProgramRepComparator extends BaseRepComparator {
    /**
     * Per-call state for one program pair; programType, singleName and multipleName stay set
     * across calls on the same instance.
     */
    private MipProgramRep                             compareRep;
    private MipProgramRep                             compareToRep;
    private MipProgramType                            programType;
    private String                                    singleName;
    private String                                    multipleName;

    public MipProgramRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog, String compareEntityName, String compareToEntityName) {
        super(comparisonLog, compareEntityName, compareToEntityName);
    }

    /**
     * Labels are taken from whichever rep is non-null; with both null the labels from the previous
     * call, or null, are kept.
     */
    public void compareReps(MipProgramRep compareRep, MipProgramRep compareToRep) {
        this.compareRep = compareRep;
        this.compareToRep = compareToRep;
        // Set the comment values.  That way, even if an expected object in the comparison
        // is null (e.g., CompareRep), the type of instance will be known, and therefore the
        // strings can be set.
        if (compareRep != null) {
            setCommentStrings(compareRep);
        }
        else if (compareToRep != null) {
            setCommentStrings(compareToRep);
        }
        compareEntities();
    }
    
    /**
     * Types other than the four listed leave singleName and multipleName unchanged.
     */
    private void setCommentStrings(MipProgramRep programRep) {
        programType = programRep.getType();
        if (programType == MipProgramType.preExecutionProgram) {
            singleName = Messages.getString("ComparableRep.PreexecutionProgram.txt");
            multipleName = Messages.getString("ComparableRep.PreexecutionPrograms.txt");
        }
        else if (programType == MipProgramType.postExecutionProgram) {
            singleName = Messages.getString("ComparableRep.PostexecutionProgram.txt");
            multipleName = Messages.getString("ComparableRep.PostexecutionPrograms.txt");
        }
        else if (programType == MipProgramType.mitigationMethod ) {
            singleName = Messages.getString("ComparableRep.MitigationMethod.txt");
            multipleName = Messages.getString("ComparableRep.MitigationMethods.txt");
        }
        else if (programType == MipProgramType.postprocessMethod) {
            singleName = Messages.getString("ComparableRep.PostprocessMethod.txt");
            multipleName = Messages.getString("ComparableRep.PostprocessMethods.txt");
        }
    }
    
    /**
     * Compare two list or collections of program reps.
     * 
     * @param compareReps the list of program reps in the comparison set.
     * @param compareToReps the collection of program reps in the compare-to set.
     */
    public void compareReps(List<MipProgramRep> compareReps, Collection<MipProgramRep> compareToReps) {
        // Set the comment values.  That way, even if all of the objects in the comparison
        // are null (e.g., CompareReps), the type of instance will be known, and therefore the
        // strings can be set.
        for (MipProgramRep programRep : compareReps) {
            if (programRep != null) {
                setCommentStrings(programRep);
                break;
            }
        }
        // The compare-to set is consulted only when programType is still null, i.e. on a fresh
        // instance whose compare list held no non-null rep; otherwise the first non-null compare
        // rep or the earlier type is kept.
        if (programType == null) {
            for (MipProgramRep programRep : compareToReps) {
                if (programRep != null) {
                    setCommentStrings(programRep);
                    break;
                }
            }
        }
        List<ComparableEntityPair<MipProgramRep, MipProgramRep>> postProcessMethodRepsThatCanBeCompared = 
                                         determineComparablePrograms(compareReps, compareToReps);
        for (ComparableEntityPair<MipProgramRep, MipProgramRep> comparablePostprocessMethods : 
             postProcessMethodRepsThatCanBeCompared ) {
            compareReps(comparablePostprocessMethods.getCompareEntity(), 
                        comparablePostprocessMethods.getCompareToEntity());
        }
    }
    
    /**
     * The section comment is added before the null check so even a one-sided pair is logged under
     * its program label.
     */
    private void compareEntities() {
        addComment(singleName);
        
        // Whatever the program type, this label is passed to the null check.
        boolean comparablesNull = checkComparablesNull(compareRep, compareToRep, Messages.getString("ComparableRep.PostprocessMethod.txt"));
        if (comparablesNull) {
            return;
        }
        // Make sure the names are the same, for a proper comparison.
        if (!compareRep.getName().equals(compareToRep.getName())) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(singleName, compareRep, false, true);
            comparisonLog.add(logEntry);
            return;
        }
        
        addComparingComment(getCompareType(compareRep), compareRep.getName(), getCompareType(compareToRep), compareToRep.getName());
        checkEquals(Messages.getString("Common.EntityComparator.Name.txt"), compareRep, compareRep.getName(), compareToRep, compareToRep.getName(), 
                    false);
        // Compare the program type and sequence values.
        checkEquals(Messages.getString("EntityComparator.MipProgam.Type.txt"), compareRep, getLocalizedEnumString(compareRep.getType()), compareToRep, 
                    getLocalizedEnumString(compareToRep.getType()), false);
        // Only postprocess methods carry a meaningful sequence, so sequence is compared just for
        // that type, based on the type of the first rep set.
        if (programType == MipProgramType.postprocessMethod) {
            checkEquals(Messages.getString("EntityComparator.MipProgram.Sequence.txt"), compareRep, compareRep.getSequence(), compareToRep, 
                        compareToRep.getSequence(), false);
        }
        
        checkEqualsUdlText(Messages.getString("Common.EntityComparator.Code.txt"), compareRep, compareRep.getCodeText(), compareToRep, 
                           compareToRep.getCodeText(), false);
        
        // Compare the output variables for every type except mitigation methods.
        if (programType != MipProgramType.mitigationMethod) {
            Collection<OutputVariableRep> compareRepOutputVars = compareRep.getOutputVars();
            Collection<OutputVariableRep> compareToRepOutputVars = compareToRep.getOutputVars();
            boolean okToCompare = checkNotNull(compareRepOutputVars);
            boolean okToCompareTo = checkNotNull(compareToRepOutputVars);
            if (okToCompare) {
                if (okToCompareTo) {
                    // Get the comparable output variables that can be compared.
                    List<ComparableEntityPair<OutputVariableRep, OutputVariableRep>> outVarRepsThatCanBeCompared = 
                                                    determineComparableOutputVariables(compareRepOutputVars, compareToRepOutputVars);
                    OutputVariableRepComparator outVarComparator = new OutputVariableRepComparator(comparisonLog, compareEntityName, 
                                                                                                   compareToEntityName);
                    for (ComparableEntityPair<OutputVariableRep, OutputVariableRep> comparableOutputVariablePair : 
                                                                                    outVarRepsThatCanBeCompared) {
                        outVarComparator.compareReps(comparableOutputVariablePair.getCompareEntity(), comparableOutputVariablePair.getCompareToEntity());
                    }
                }
                else {
                    RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.OutputVariables.txt"), 
                                                                               compareRep, false, false);
                    comparisonLog.add(logEntry);
                }
            }
            else if (okToCompareTo) {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.OutputVariables.txt"), 
                                                                           compareToRep, true, false);
                comparisonLog.add(logEntry);
            }
        }
    }

    /**
     * Determine which programs can be compared between the two sets of program objects.
     * <br><br>
     * Logging results will be created for those that cannot be compared.
     * 
     * @param compareReps the list of programs in the comparison set.
     * @param compareToReps the collection of programs in the compare-to set.
     * @return a list containing the comparable program pairs
     */
    private List<ComparableEntityPair<MipProgramRep, MipProgramRep>> determineComparablePrograms(List<MipProgramRep> compareReps, 
                                                                                                 Collection<MipProgramRep> compareToReps) {
        // Match the programs by name between both sets.
        List<MipProgramRep> repsThatCanNOTBeCompared = new ArrayList<MipProgramRep>();
        List<MipProgramRep> compareToRepsNotMatched = new ArrayList<MipProgramRep>();
        compareToRepsNotMatched.addAll(compareToReps);
        List<ComparableEntityPair<MipProgramRep, MipProgramRep>> comparables 
                                      = new ArrayList<ComparableEntityPair<MipProgramRep, MipProgramRep>>();
        for (MipProgramRep compareRep : compareReps) {
            boolean match = false;
            for (MipProgramRep compareToRep  : compareToReps) {
                if (compareToRep.getName().equals(compareRep.getName())) {
                    ComparableEntityPair<MipProgramRep, MipProgramRep> cePair = 
                            new ComparableEntityPair<MipProgramRep, MipProgramRep>(compareRep, compareToRep);
                    comparables.add(cePair);
                    compareToRepsNotMatched.remove(compareToRep);
                    match = true;
                    break;
                }
            }
            if (!match) {
                // Didn't match it to anything in the compareToReps array.  Add it to 
                // the reps that can't be compared.
                repsThatCanNOTBeCompared.add(compareRep);
            }
        }
        
        // The plural section heading is written once, and only if something is unmatched on either
        // side.
        if (repsThatCanNOTBeCompared.size() > 0 || compareToRepsNotMatched.size() > 0) {
            addComment(multipleName);
        }
        if (repsThatCanNOTBeCompared.size() > 0) {
            for (MipProgramRep compareProgramRep : repsThatCanNOTBeCompared) {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareProgramRep.getCompareId(), compareProgramRep, false, false);
                comparisonLog.add(logEntry);
            }
        }
        
        if (compareToRepsNotMatched.size() > 0) {
            for (MipProgramRep compareToVarRep : compareToRepsNotMatched) {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareToVarRep.getCompareId(), compareToVarRep, true, false);
                comparisonLog.add(logEntry);
            }
        }
        return comparables;
    }
}

/*
 * Compares two model representations field by field and records each difference in the comparison
 * log it shares with its base class. compareReps stores the pair in fields, then compareEntities
 * runs a null check, adds a heading comment, compares the common fields, and then compares the
 * form type. Only when the form types match and neither is null does it go on to checks that
 * depend on the form type. Hazard-curve and variable comparisons go to nested comparators built
 * with the same log and entity names, so their entries follow the model's own entries in order.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modimp.services.model.reps.HazardCurvesRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModelRepComparator extends BaseRepComparator {
	
	/**
	 * Set by each compareReps call and read by compareEntities, so an instance holds one pair at a
	 * time and a new call replaces the old pair.
	 */
	private ModelRep compareRep;
	private ModelRep compareToRep;

	/**
	 * Constructor for a standalone comparison.
	 * 
	 * @param compareEntityName - Name of the entity being compared.
	 * @param compareToEntityName - Name of the entity that is being compared to.
	 */
	public ModelRepComparator(final String compareEntityName, final String compareToEntityName) {
	   super(compareEntityName, compareToEntityName);
	}

	/**
	 * Constructor for comparison as part of a larger compare.
	 * 
	 * @param comparisonLog - Objects to hold comparison errors.
	 * @param compareEntityName - Name of the entity being compared.
	 * @param compareToEntityName - Name of the entity that is being compared to.
	 */
	public ModelRepComparator(final RepComparisonLog<RepComparisonLogEntry> comparisonLog,
                             final String compareEntityName, final String compareToEntityName) {
		// Passing the caller's log lets this model's entries land in the same list as those of the
		// enclosing comparison.
		super(comparisonLog, compareEntityName, compareToEntityName);
	}
	
	/**
	 * Compare the specified model representations for commonality.
	 * 
	 * @param compareRep - Model that is being compared.
	 * @param compareToRep - Model that is being compared to.
	 */
	public void compareReps(final ModelRep compareRep, final ModelRep compareToRep) {
		this.compareRep = compareRep;
		this.compareToRep = compareToRep;
		compareEntities();
	}

	/**
	 * Compare the individual fields of the entity.
	 */
	private void compareEntities() {
	    
	    /* If null values, report and return out of method. */
        final boolean comparablesNull = checkComparablesNull(compareRep, compareToRep, Messages.getString("ComparableRep.Model.txt"));
        // None of the getters below can be called without both models, so the rest of the
        // comparison is skipped.
        if (comparablesNull) {
            return;
        }
        
        // Heads this model's entries with both sides' types and model ids, so the conflicts that
        // follow are grouped under it when the log is turned into comparisons.
        addComparingComment(getCompareType(compareRep), compareRep.getModelId(),
                getCompareType(compareToRep), compareToRep.getModelId());
		checkEquals(Messages.getString("EntityComparator.Model.Name.fmt"), compareRep, compareRep.getName(),
                		   compareToRep, compareToRep.getName(), false);
		// The optional text fields use the empty-as-null check, so an empty value on one side and
		// a null on the other are not reported as different; the name above uses the plain check.
		checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Model.Developer.fmt"), compareRep, compareRep.getDeveloper(),
						   		      compareToRep, compareToRep.getDeveloper(), false);
		checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Model.FromState.fmt"), compareRep, compareRep.getFromState(),
						   		      compareToRep, compareToRep.getFromState(), false);
		checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Model.ToState.fmt"), compareRep, compareRep.getToState(),
						   		      compareToRep, compareToRep.getToState(), false);
		checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Model.FitStatistics.fmt"), compareRep, compareRep.getFitStatistics(),
						   		      compareToRep, compareToRep.getFitStatistics(), false);
		checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Model.DocumentationLink.fmt"), compareRep, compareRep.getDocumentationLink(),
						   		      compareToRep, compareToRep.getDocumentationLink(), false);  
		// Enum values are compared through their localized strings, so the comparison is made on
		// the text that is shown.
		checkEquals(Messages.getString("EntityComparator.Model.ResultVarFormType.fmt"), compareRep, getLocalizedEnumString(compareRep.getResultVariableFormType()), 
						   compareToRep, getLocalizedEnumString(compareToRep.getResultVariableFormType()), false);
		checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Model.ResultVarName.fmt"), compareRep, compareRep.getResultVariableName(),
						   		      compareToRep, compareToRep.getResultVariableName(), false);  
		checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Model.Category.fmt"), compareRep, compareRep.getCategory(),
						   		      compareToRep, compareToRep.getCategory(), false);
		
		/* If form type the same then compare variables specific to the type. */
		final boolean formTypeEqual = checkEquals(Messages.getString("EntityComparator.Model.FormType.fmt"), compareRep, getLocalizedEnumString(compareRep.getFormType()),
				   		  					         compareToRep, getLocalizedEnumString(compareToRep.getFormType()), false);
   		// Fields that depend on the type only apply when both models share a form type, so a
   		// difference in form type ends the comparison here.
   		if (!formTypeEqual) {
   		    return;
   		}
   		
   		final ModelFormType compareRepFormType = compareRep.getFormType();
   		final ModelFormType compareToRepFormType = compareToRep.getFormType();
   		// The string check above can pass while one side still has no form type, and the branches
   		// below need a type to select on, so the missing side is logged and nothing more is
   		// compared.
   		if ((compareRepFormType == null) || (compareToRepFormType == null)) {

   		    // The entry names the side that has a value: compareToRep with the flag true when
   		    // compareRep lacks a form type, and compareRep with false in the other case.
   		    if (compareRepFormType == null) {
   		        final RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("EntityComparator.Model.FormType.fmt"), 
                        compareToRep, true, false);
                comparisonLog.add(logEntry);
   		    } else {
                final RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("EntityComparator.Model.FormType.fmt"), 
                        compareRep, false, false);
                comparisonLog.add(logEntry);
   		    }
   		    return;
   		}

		// The branch is chosen from compareRep's type, which passed the equality check with the
		// other side.
		if (compareRepFormType == ModelFormType.constant) {
			// Both constants are converted to Double, so the comparison is made on their double
			// values rather than on the objects returned by getConstValue.
			checkEquals(Messages.getString("EntityComparator.Model.ConstantValue.fmt"), compareRep, Double.valueOf(compareRep.getConstValue().doubleValue()),
					    compareToRep, Double.valueOf(compareToRep.getConstValue().doubleValue()), false);
		} else if (compareRepFormType == ModelFormType.proportionalHazard || compareRepFormType == ModelFormType.pdCurves) {
			checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Model.BaselineStrataVarName.fmt"), compareRep, compareRep.getBaselineStrataVariableName(), 
									   compareToRep, compareToRep.getBaselineStrataVariableName(), false);
			// The result is kept because the hazard curves are compared only when the age variable
			// names agree, and that name is passed on to the curves comparator.
			final boolean ageVariableNamesMatch = checkEquals(Messages.getString("EntityComparator.Model.AgeVarName.fmt"), compareRep, compareRep.getAgeVariableName(),
										  compareToRep, compareToRep.getAgeVariableName(), false);
			
			/* Hazard curves */
			final HazardCurvesRep compareCurvesRep = compareRep.getHazardCurves();
            // Each side's curves are checked separately, so if both are missing two entries are
            // logged, one against each model.
            boolean okCompareCurves = checkNotNull(compareCurvesRep);
            if (!okCompareCurves) {
                final RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.HazardCurves.txt"), 
                        compareToRep, true, false);
                comparisonLog.add(logEntry);
            }
            final HazardCurvesRep compareToCurvesRep = compareToRep.getHazardCurves();
            boolean okCompareToCurves = checkNotNull(compareToCurvesRep);
            if (!okCompareToCurves) {
                final RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.HazardCurves.txt"), 
                        compareRep, false, false);
                comparisonLog.add(logEntry);
            }
            // Example: when the age names match but compareToRep has no curves, only the entry
            // logged above is recorded and the nested comparison is skipped.
            if (ageVariableNamesMatch && okCompareCurves && okCompareToCurves) {
                HazardCurvesRepComparator comparator = new HazardCurvesRepComparator(comparisonLog, compareEntityName, compareToEntityName);
                comparator.compareReps(compareCurvesRep, compareToCurvesRep, compareRep.getAgeVariableName());
			}
		} else if (compareRepFormType == ModelFormType.timeSeries) {
			checkEquals(Messages.getString("EntityComparator.Model.Interval.fmt"), compareRep, compareRep.getInterval(), 
						compareToRep, compareToRep.getInterval(), false);
		} else if ((compareRepFormType == ModelFormType.linear) || (compareToRepFormType == ModelFormType.logit) || (compareToRepFormType == ModelFormType.cloglog) || (compareToRepFormType == ModelFormType.fractionalLogit)) {
			List<VariableRep> compareVariableReps = compareRep.getVariables();
			// A missing list on compareRep is logged against compareToRep with the flag true, and
			// the compareTo list is not looked at; a missing compareTo list is logged against
			// compareRep with false.
			boolean okToCompare = checkNotNull(compareVariableReps);
            if (okToCompare) {
                final List<VariableRep> compareToVariableReps = compareToRep.getVariables();
                okToCompare = checkNotNull(compareToVariableReps);
                if (okToCompare) {
                    // Variables are paired by name, and any variable without a partner is logged
                    // inside determineComparableVariables, so only matched pairs reach the loop.
                    List<ComparableEntityPair<VariableRep, VariableRep>> variableRepsThatCanBeCompared = 
                            determineComparableVariables(compareVariableReps, compareToVariableReps);
                    // One variable comparator is created and used for every pair, and each call
                    // passes that pair directly.
                    final VariableRepComparator variableComparator = new VariableRepComparator(comparisonLog, compareEntityName, compareToEntityName);
                    for (ComparableEntityPair<VariableRep, VariableRep> comparableVariablePair : variableRepsThatCanBeCompared) {
                        variableComparator.compareReps(comparableVariablePair.getCompareEntity(), comparableVariablePair.getCompareToEntity());
                    }
                } else {
                    RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.Variables.txt"), 
                            compareRep, false, false);
                    comparisonLog.add(logEntry);
                }
            } else {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.Variables.txt"), 
                        compareToRep, true, false);
                comparisonLog.add(logEntry); 
            }
		} else if (compareRepFormType == ModelFormType.emModel) {
			// Models of this type are compared only on their generated code and their model
			// folder.
			checkEquals(Messages.getString("EntityComparator.Model.GeneratedCode.fmt"), compareRep, compareRep.getGeneratedCode(), 
					compareToRep, compareToRep.getGeneratedCode(), false);
			checkEquals(Messages.getString("EntityComparator.Model.EMModelFolder.fmt"), compareRep, compareRep.getEmModelFolder(), 
					compareToRep, compareToRep.getEmModelFolder(), false);
		}
	}

    /**
     * Each compare-side variable is paired with the first compare-to variable that has the same
     * name, and the variables left over on either side are logged. Example: compare [a, b] and
     * compare-to [b, c] give one pair (b, b), then a is logged with the flag false and c with
     * true.
     */
    private List<ComparableEntityPair<VariableRep, VariableRep>> determineComparableVariables(Collection<VariableRep> compareReps, Collection<VariableRep> compareToReps) {
        
        List<VariableRep> repsThatCanNOTBeCompared = new ArrayList<VariableRep>();
        List<VariableRep> compareToRepsNotMatched = new ArrayList<VariableRep>();
        // Working on a copy lets matched variables be removed, so the copy ends up holding only
        // the compare-to variables that had no partner.
        compareToRepsNotMatched.addAll(compareToReps);
        
        List<ComparableEntityPair<VariableRep, VariableRep>> comparables = new ArrayList<ComparableEntityPair<VariableRep, VariableRep>>();
        
        for (VariableRep compareVarRep : compareReps) {
            boolean match = false;
            for (VariableRep compareToVarRep : compareToReps) {
                if (compareToVarRep.getName().equals(compareVarRep.getName())) {
                    ComparableEntityPair<VariableRep, VariableRep> cePair = new ComparableEntityPair<VariableRep, VariableRep>(compareVarRep, compareToVarRep);
                    comparables.add(cePair);
                    compareToRepsNotMatched.remove(compareToVarRep);
                    match = true;
                    // Stopping at the first name match means two compare variables with the same
                    // name both pair with the same compare-to variable.
                    break;
                }
            }
            if (!match) {
                repsThatCanNOTBeCompared.add(compareVarRep);
            }
        }
        
        // Unmatched variables from the compare side are logged before those from the compare-to
        // side, and each entry is labelled with the variable's compare id.
        if (repsThatCanNOTBeCompared.size() > 0) {
            for (VariableRep compareVarRep : repsThatCanNOTBeCompared) {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareVarRep.getCompareId(), 
                        compareVarRep, false, false);
                comparisonLog.add(logEntry); 
            }
        }
        
        if (compareToRepsNotMatched.size() > 0) {
            for (VariableRep compareToVarRep : compareToRepsNotMatched) {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareToVarRep.getCompareId(), 
                        compareToVarRep, true, false);
                comparisonLog.add(logEntry);
            }
        }
        
        return comparables;
    }
}

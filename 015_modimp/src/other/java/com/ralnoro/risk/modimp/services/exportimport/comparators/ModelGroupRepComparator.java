/*
 * Compares two model group representations and writes its findings to a comparison log shared with
 * every nested comparator it creates. compareReps stores the pair and runs compareEntities. After
 * the null check, compareEntities compares name, kind and Monte Carlo flag, then the UDLs, then
 * the model group model entries, then the transition matrices. Last, when includeModels is set, it
 * compares the models inside the matched model group model pairs. Entries are paired by model id
 * and matrices by name, and leftovers on either side are logged instead of compared. The model
 * group model pairs are kept in a local list so the final model step reuses them without matching
 * again.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModelGroupRepComparator extends BaseRepComparator {

	private ModelGroupRep compareRep;
	private ModelGroupRep compareToRep;
	
	/**
	 * Defaults to true, and it is read only at the end of compareEntities, so setIncludeModels
	 * must be called before compareReps for the per-model step to be skipped.
	 */
	private boolean includeModels = true;

	public ModelGroupRepComparator(String compareEntityName,
			String compareToEntityName) {
		super(compareEntityName, compareToEntityName);
	}

	public ModelGroupRepComparator(
			RepComparisonLog<RepComparisonLogEntry> comparisonLog,
			String compareEntityName, String compareToEntityName) {
		super(comparisonLog, compareEntityName, compareToEntityName);
	}

	public void compareReps(ModelGroupRep compareRep, ModelGroupRep compareToRep) {

		this.compareRep = compareRep;
		this.compareToRep = compareToRep;

		compareEntities();
	}

	/**
	 * Public, but it reads only the fields, so calling it directly compares whatever pair the last
	 * compareReps call stored.
	 */
	public void compareEntities() {
		
		boolean comparablesNull = checkComparablesNull(compareRep,
				compareToRep, Messages
						.getString("ComparableRep.ModelGroup.txt")); //$NON-NLS-1$
		if (comparablesNull) {
			return;
		}

		addComparingComment(getCompareType(compareRep), compareRep.getName(),
				getCompareType(compareToRep), compareToRep.getName());

		checkEquals(Messages
				.getString("EntityComparator.ModelGroup.Name.fmt"), //$NON-NLS-1$
				compareRep, compareRep.getName(), compareToRep, compareToRep
						.getName(), false);
				
		checkEquals(Messages
				.getString("EntityComparator.ModelGroup.Kind.fmt"), //$NON-NLS-1$
				compareRep, getLocalizedEnumString(compareRep.getKind()), compareToRep, getLocalizedEnumString(compareToRep.getKind()), false);
		
		checkEquals(Messages
				.getString("EntityComparator.ModelGroup.MonteCarlo.fmt"), //$NON-NLS-1$
				compareRep, getLocalizedBooleanString(compareRep.isMonteCarlo()), compareToRep, getLocalizedBooleanString(compareToRep.isMonteCarlo()), false);
		
		// The UDLs are compared by a UdlRepComparator on the same log only when both are non-null.
		// If only one side has a UDL, one entry labelled with the UDL text is logged for that
		// side; if neither has one, nothing is logged.
		boolean okToCompare = checkNotNull(compareRep.getUdl());
		
		if (okToCompare) {
			okToCompare = checkNotNull(compareToRep.getUdl());
			if (okToCompare) {
				UdlRepComparator udlComparator = new UdlRepComparator(
						comparisonLog, compareEntityName, compareToEntityName);
				udlComparator.compareReps(compareRep.getUdl(), compareToRep.getUdl());
			} else {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						Messages.getString("ComparableRep.UDL.txt"), //$NON-NLS-1$
						compareRep, false, false);
				comparisonLog.add(logEntry);		
			}
			
		} else if (checkNotNull(compareToRep.getUdl())) {
			RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
					Messages.getString("ComparableRep.UDL.txt"), //$NON-NLS-1$
					compareToRep, true, false);
			comparisonLog.add(logEntry);					
		}
		

		// Stays null unless both model group model lists are non-null, and the final models step
		// checks this so that it runs only when pairing took place.
		List<ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep>> modelGroupModelRepsThatCanBeCompared = null;
		
		List<ModelGroupModelRep> compareModelGroupModelReps = compareRep
				.getModelGroupModels();
		List<ModelGroupModelRep> compareToModelGroupModelReps = compareToRep
				.getModelGroupModels();

	
		okToCompare = checkNotNull(compareModelGroupModelReps);
	    boolean okToCompareTo = checkNotNull(compareToModelGroupModelReps);
	    
	    if (okToCompare) {
	    	if (okToCompareTo) {
	    		// Pairs the entries by model id and logs unmatched ones on either side inside the
	    		// call, before the pairs are compared here.
	    		modelGroupModelRepsThatCanBeCompared = determineComparableProductModelGroups(
	    				compareModelGroupModelReps,
	    				compareToModelGroupModelReps);
	    		
	    		// One comparator is reused for every pair and compares only the entries' own
	    		// attributes. The models they point to are compared later, after the transition
	    		// matrices.
	    		ModelGroupModelRepComparator mgmComparator = new ModelGroupModelRepComparator(
						comparisonLog, compareEntityName, compareToEntityName);
	    		for (ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep> compareMgmPair : modelGroupModelRepsThatCanBeCompared) {
	    			mgmComparator.compareReps(compareMgmPair
							.getCompareEntity(), compareMgmPair.getCompareToEntity());    			
	    		}
	    		
	    	} else {
	    		// compare list not null but compare-to list null.
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						Messages.getString("ComparableRep.ModelGroupModels.txt"), //$NON-NLS-1$
						compareRep, false, false);
				comparisonLog.add(logEntry);				
	    	}
	    } else {
	    	// compare list is null
	    	if (okToCompareTo) {
	    		RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						Messages.getString("ComparableRep.ModelGroupModels.txt"), //$NON-NLS-1$
						compareToRep, true, false);
				comparisonLog.add(logEntry);				
	    	}
	    }
	    
		Collection<ModelTransitionMatrixRep> compareRepTransitionMatrices = compareRep.getTransitionMatrices();
		Collection<ModelTransitionMatrixRep> compareToRepTransitionMatrices = compareToRep.getTransitionMatrices();

		okToCompare = checkNotNull(compareRepTransitionMatrices);
	    okToCompareTo = checkNotNull(compareToRepTransitionMatrices);
	    
	    if (okToCompare) {
	    	if (okToCompareTo) { // if both are not null
	    		List<ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep>> transitionMatrixRepsThatCanBeCompared = determineComparableModelTransitionMatrices(
	    				compareRepTransitionMatrices,
	    				compareToRepTransitionMatrices);

	    		// Matched matrix pairs go to one reused ModelTransitionMatrixRepComparator on the
	    		// same log. As with the UDL, a null matrix collection on one side is logged as a
	    		// single entry for the other side.
	    		ModelTransitionMatrixRepComparator transMatrixComparator = new ModelTransitionMatrixRepComparator(
						comparisonLog, compareEntityName, compareToEntityName);
				for (ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep> comparePmgRepPair : transitionMatrixRepsThatCanBeCompared) {
					transMatrixComparator.compareReps(
							comparePmgRepPair.getCompareEntity(),
							comparePmgRepPair.getCompareToEntity());
				}
			} else {
				// compare matrices not null but compare-to matrices null.
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						Messages.getString("ComparableRep.TransitionMatrices.txt"), //$NON-NLS-1$
						compareRep, false, false);
				comparisonLog.add(logEntry);
			}
		} else { // compare matrices null
			if (okToCompareTo) { // compare-to matrices not null
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						Messages.getString("ComparableRep.TransitionMatrices.txt"), //$NON-NLS-1$
						compareToRep, true, false);
				comparisonLog.add(logEntry);
			}
		}
	    
	    // Models are compared last, so their entries follow the transition matrix entries in the
	    // log. Each matched model group model pair passes its two models to one reused
	    // ModelRepComparator.
	    if (includeModels && modelGroupModelRepsThatCanBeCompared != null) {
	    	okToCompare = checkNotNull(compareModelGroupModelReps);
		    okToCompareTo = checkNotNull(compareToModelGroupModelReps);
		    
		    if (okToCompare) {
		    	if (okToCompareTo) {
		    		ModelRepComparator mComparator = new ModelRepComparator(
							comparisonLog, compareEntityName, compareToEntityName);
		    		for (ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep> compareMgmRepPair : modelGroupModelRepsThatCanBeCompared) {
		    			mComparator.compareReps(compareMgmRepPair
								.getCompareEntity().getModel(), compareMgmRepPair.getCompareToEntity().getModel());    			
		    		}
		    		
		    	} else {
		    		// compare list not null but compare-to list null.
					RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
							Messages.getString("ComparableRep.ModelGroupModels.txt"), //$NON-NLS-1$
							compareRep, false, false);
					comparisonLog.add(logEntry);				
		    	}
		    } else {
		    	// compare list is null
		    	if (okToCompareTo) {
		    		RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
							Messages.getString("ComparableRep.ModelGroupModels.txt"), //$NON-NLS-1$
							compareToRep, true, false);
					comparisonLog.add(logEntry);				
		    	}
		    }
	    }
	}

	private List<ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep>> determineComparableModelTransitionMatrices(
			Collection<ModelTransitionMatrixRep> compareReps,
			Collection<ModelTransitionMatrixRep> compareToReps) {
		
		List<ModelTransitionMatrixRep> repsThatCanNOTBeCompared = new ArrayList<ModelTransitionMatrixRep>();
		List<ModelTransitionMatrixRep> compareToRepsNotMatched = new ArrayList<ModelTransitionMatrixRep>();
		// The copy lets matched compare-to matrices be removed while the loops still iterate the
		// original collection, and whatever remains afterwards had no partner.
		compareToRepsNotMatched.addAll(compareToReps);

		List<ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep>> comparables = new ArrayList<ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep>>();

		for (ModelTransitionMatrixRep compareTmRep : compareReps) {
			boolean match = false;
			
			// The first compare-to matrix with an equal name wins. Because the scan covers every
			// compare-to matrix, two compare matrices with the same name both pair with it. For
			// compare {M1, M2} and compare-to {M1, M3}, the result is one pair (M1, M1), with M2
			// logged for the compare side and M3 for the compare-to side.
			for (ModelTransitionMatrixRep compareToTmRep : compareToReps) {
				// Matrices are matched by name.
				if (compareToTmRep.getName().equals(compareTmRep.getName())) {
					
					ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep> cePair = new ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep>(
							compareTmRep, compareToTmRep);
					comparables.add(cePair);
					compareToRepsNotMatched.remove(compareToTmRep);
					match = true;
					break;
				}
			}
			if (!match) {
				repsThatCanNOTBeCompared.add(compareTmRep);
			}
		}

		if(repsThatCanNOTBeCompared.size() > 0) {
			
			for(ModelTransitionMatrixRep compareTmRep : repsThatCanNOTBeCompared) {				
				// Unmatched matrices are logged under their compare id, compare side first with
				// false and then compare-to side with true as third argument.
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry( 
						compareTmRep.getCompareId(),
						compareTmRep, false, false);				
				comparisonLog.add(logEntry);
			}			
		}
		
		if(compareToRepsNotMatched.size() > 0) {
			
			for(ModelTransitionMatrixRep compareToTmRep : compareToRepsNotMatched) {
				RepComparisonLogEntry logEntry= new RepComparisonLogEntry( 
						compareToTmRep.getCompareId(),
						compareToTmRep, true, false);				
				comparisonLog.add(logEntry);
			}
		}		
		
		return comparables;
	}

	private List<ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep>> determineComparableProductModelGroups(
			Collection<ModelGroupModelRep> compareReps,
			Collection<ModelGroupModelRep> compareToReps) {
		
		List<ModelGroupModelRep> repsThatCanNOTBeCompared = new ArrayList<ModelGroupModelRep>();
		List<ModelGroupModelRep> compareToRepsNotMatched = new ArrayList<ModelGroupModelRep>();
		compareToRepsNotMatched.addAll(compareToReps);

		List<ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep>> comparables = new ArrayList<ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep>>();

		for (ModelGroupModelRep compareMgmRep : compareReps) {
		
			boolean match = false;
			// Each compare-to entry needs a non-null model and model id, and each compare entry a
			// non-null model, or the match test below throws a NullPointerException.
			for (ModelGroupModelRep compareToMgmRep : compareToReps) {
				
				// Model group models are matched by model id.
				if (compareToMgmRep.getModel().getModelId().equals(compareMgmRep.getModel().getModelId())) {
					ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep> cePair = new ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep>(
							compareMgmRep, compareToMgmRep);
					comparables.add(cePair);
					compareToRepsNotMatched.remove(compareToMgmRep);
					match = true;
					break;
				}
			}
			if (!match) {
				repsThatCanNOTBeCompared.add(compareMgmRep);
			}
		}

		if(repsThatCanNOTBeCompared.size() > 0) {
			
			for(ModelGroupModelRep compareMgmRep : repsThatCanNOTBeCompared) {	
				// Leftover entries are labelled through ComparableRepData.getCompareId, compare
				// side logged before compare-to side.
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry( 
						ComparableRepData.getCompareId(compareMgmRep),
						compareMgmRep, false, false);
				comparisonLog.add(logEntry);
			}
		}
		
		if(compareToRepsNotMatched.size() > 0) {
			for(ModelGroupModelRep compareToPmgRep : compareToRepsNotMatched) {
				RepComparisonLogEntry logEntry= new RepComparisonLogEntry(
						ComparableRepData.getCompareId(compareToPmgRep),
						compareToPmgRep, true, false);				
				comparisonLog.add(logEntry);
			}
		}		
		
		return comparables;
	}

	public void setIncludeModels(boolean includeModels) {
		this.includeModels = includeModels;
	}
}

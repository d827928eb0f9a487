/*
 * Compares program reps, either one pair or two collections, and records the differences in the
 * shared comparison log. Both entry points first fix the program type and the singular and plural
 * labels from a program rep. The collection form then pairs programs by name and runs the single
 * form on each pair. compareEntities reads the fields set by the latest single call and applies
 * checks that depend on the program type: sequence, rollup, code text, output variables through an
 * OutputVariableRepComparator, and function sets through the inherited function set comparator.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Compare two {@link MipProgramRep} objects
 */
public class MipProgramRepComparator extends BaseRepComparator {
	/**
	 * These rep fields are overwritten on every single compareReps call and then read by
	 * compareEntities and compareFunctionSets, so those methods only run after the fields are set.
	 */
	private MipProgramRep compareRep;
	private MipProgramRep compareToRep;
	/**
	 * Taken from the compare rep when present, otherwise from the compare-to rep; it decides which
	 * checks compareEntities runs.
	 */
	private MipProgramType programType;
	private String singleName;
	private String multipleName;

	public MipProgramRepComparator(
			RepComparisonLog<RepComparisonLogEntry> comparisonLog,
			String compareEntityName, String compareToEntityName) {
		super(comparisonLog, compareEntityName, compareToEntityName);
	}

	public void compareReps(MipProgramRep compareRep, MipProgramRep compareToRep) {
		this.compareRep = compareRep;
		this.compareToRep = compareToRep;

		// With both reps null neither branch runs, so the type and labels keep whatever values
		// earlier calls left in them.
		if (compareRep != null) {
			setCommentStrings(compareRep);

		} else if (compareToRep != null) {
			setCommentStrings(compareToRep);
		}

		compareEntities();
	}

	/**
	 * programType is always assigned here, but a type outside the five listed leaves singleName
	 * and multipleName unchanged.
	 */
	private void setCommentStrings(MipProgramRep programRep) {
		programType = programRep.getType();
		if (programType == MipProgramType.preExecutionProgram) {
			singleName = Messages
					.getString("ComparableRep.PreexecutionProgram.txt");
			multipleName = Messages
					.getString("ComparableRep.PreexecutionPrograms.txt");

		} else if (programType == MipProgramType.postExecutionProgram) {
			singleName = Messages
					.getString("ComparableRep.PostexecutionProgram.txt");
			multipleName = Messages
					.getString("ComparableRep.PostexecutionPrograms.txt");

		} else if (programType == MipProgramType.mitigationMethod) {
			singleName = Messages
					.getString("ComparableRep.MitigationMethod.txt");
			multipleName = Messages
					.getString("ComparableRep.MitigationMethods.txt");

		} else if (programType == MipProgramType.postProcessMethod) {
			singleName = Messages
					.getString("ComparableRep.PostprocessMethod.txt");
			multipleName = Messages
					.getString("ComparableRep.PostprocessMethods.txt");

		} else if (programType == MipProgramType.computedMethod) {
			singleName = Messages.getString("ComparableRep.ComputedMethod.txt");
			multipleName = Messages
					.getString("ComparableRep.ComputedMethods.txt");
		}
	}

	/**
	 * The type comes from the first non-null program in compareReps and, only when programType is
	 * still null, from compareToReps. The labels found here supply the plural heading used in
	 * determineComparablePrograms; each paired comparison then sets them again from its own
	 * compare rep.
	 */
	public void compareReps(List<MipProgramRep> compareReps,
			Collection<MipProgramRep> compareToReps) {

		// Set the comment strings from the first non-null program found.

		for (MipProgramRep programRep : compareReps) {
			if (programRep != null) {
				setCommentStrings(programRep);
				break;
			}
		}

		if (programType == null) {
			for (MipProgramRep programRep : compareToReps) {
				if (programRep != null) {
					setCommentStrings(programRep);
					break;
				}
			}
		}

		List<ComparableEntityPair<MipProgramRep, MipProgramRep>> programRepsThatCanBeCompared = determineComparablePrograms(
				compareReps, compareToReps);

		// Only name-matched pairs reach the single comparison; unmatched programs were already
		// logged by determineComparablePrograms.
		for (ComparableEntityPair<MipProgramRep, MipProgramRep> comparableProgramReps : programRepsThatCanBeCompared) {
			compareReps(comparableProgramReps.getCompareEntity(),
					comparableProgramReps.getCompareToEntity());
		}
	}

	private void compareEntities() {

		addComment(singleName);

		// The comparison stops here, according to checkComparablesNull, before any field of either
		// rep is read.
		boolean comparablesNull = checkComparablesNull(compareRep, compareToRep,
				Messages.getString("ComparableRep.PostprocessMethod.txt"));

		if (comparablesNull) {
			return;
		}

		// Reps with different names are logged once under the singular label and not compared
		// further. Pairs from the collection form always share a name, so this branch only applies
		// to direct single calls.
		if (!compareRep.getName().equals(compareToRep.getName())) {
			RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
					singleName, compareRep, false, true);
			comparisonLog.add(logEntry);
			return;
		}

		addComparingComment(getCompareType(compareRep), compareRep.getName(),
				getCompareType(compareToRep), compareToRep.getName());

		// if we got this far we have the case where we are comparing
		// the same named objects
		checkEquals(Messages.getString("Common.EntityComparator.Name.txt"),
				compareRep, compareRep.getName(), compareToRep,
				compareToRep.getName(), false);
		checkEquals(Messages.getString("EntityComparator.MipProgam.Type.txt"),
				compareRep, getLocalizedEnumString(compareRep.getType()),
				compareToRep,
				getLocalizedEnumString(compareToRep.getType()), false);

		// the following are only for certain programtypes
		if ((programType == MipProgramType.postProcessMethod)
				|| (programType == MipProgramType.computedMethod)) {
			checkEquals(
					Messages.getString("EntityComparator.MipProgram.Sequence.fmt"),
					compareRep, compareRep.getSequence(), compareToRep,
					compareToRep.getSequence(), false);
		}

		if (programType == MipProgramType.computedMethod) {
			checkEquals(
					Messages.getString("EntityComparator.MipProgram.Rollup.fmt"),
					compareRep, compareRep.isRollup(), compareToRep,
					compareToRep.isRollup(), false);
		}

		checkEqualsUdlText(
				Messages.getString("EntityComparator.Udl.Text.Different.txt"),
				compareRep, compareRep.getCode(), compareToRep,
				compareToRep.getCode(), false);

		// Mitigation and Computed Methods do not have output
		// variables
		if ((programType != MipProgramType.mitigationMethod)
				&& (programType != MipProgramType.computedMethod)) {
			Collection<OutputVariableRep> compareRepOutputVars = compareRep
					.getOutputVariables();
			Collection<OutputVariableRep> compareToRepOutputVars = compareToRep
					.getOutputVariables();

			boolean okToCompare = checkNotNull(compareRepOutputVars);
			boolean okToCompareTo = checkNotNull(compareToRepOutputVars);

			// When checkNotNull accepts both collections, they are paired and each pair is
			// compared by one OutputVariableRepComparator that shares this log. When it accepts
			// only one side, a single entry is logged for that side, with the third argument false
			// for compare and true for compare-to. When it accepts neither, nothing is logged.
			if (okToCompare) {
				if (okToCompareTo) {
					List<ComparableEntityPair<OutputVariableRep, OutputVariableRep>> outVarRepsThatCanBeCompared = determineComparableOutputVariables(
							compareRepOutputVars, compareToRepOutputVars);

					OutputVariableRepComparator outVarComparator = new OutputVariableRepComparator(
							comparisonLog, compareEntityName,
							compareToEntityName);
					for (ComparableEntityPair<OutputVariableRep, OutputVariableRep> comparableOutputVariablePair : outVarRepsThatCanBeCompared) {
						outVarComparator.compareReps(
								comparableOutputVariablePair.getCompareEntity(),
								comparableOutputVariablePair.getCompareToEntity());
					}
				} else {
					RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
							Messages.getString("ComparableRep.OutputVariables.txt"),
							compareRep, false, false);
					comparisonLog.add(logEntry);
				}
			} else {
				if (okToCompareTo) {
					RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
							Messages.getString("ComparableRep.OutputVariables.txt"),
							compareToRep, true, false);
					comparisonLog.add(logEntry);
				}
			}
		}
		
		// Function sets are checked only for post-process, computed and mitigation methods.
		if ((programType == MipProgramType.postProcessMethod)
				|| (programType == MipProgramType.computedMethod)
				|| (programType == MipProgramType.mitigationMethod)) {
			compareFunctionSets();
		}
	}

	/**
	 * Pairs programs by exact name, each compare program taking the first compare-to program with
	 * that name, so a duplicate name on the compare-to side stays unmatched and is logged. The
	 * plural heading is added only when at least one program on either side is unmatched, so fully
	 * matched collections add no heading here.
	 */
	private List<ComparableEntityPair<MipProgramRep, MipProgramRep>> determineComparablePrograms(
			List<MipProgramRep> compareReps,
			Collection<MipProgramRep> compareToReps) {
		List<MipProgramRep> repsThatCanNOTBeCompared = new ArrayList<MipProgramRep>();
		List<MipProgramRep> compareToRepsNotMatched = new ArrayList<MipProgramRep>();

		compareToRepsNotMatched.addAll(compareToReps);

		List<ComparableEntityPair<MipProgramRep, MipProgramRep>> comparables = new ArrayList<ComparableEntityPair<MipProgramRep, MipProgramRep>>();
		for (MipProgramRep compareRep : compareReps) {
			boolean match = false;
			for (MipProgramRep compareToRep : compareToReps) {
				if (compareToRep.getName().equals(compareRep.getName())) {

					ComparableEntityPair<MipProgramRep, MipProgramRep> cePair = new ComparableEntityPair<MipProgramRep, MipProgramRep>(
							compareRep, compareToRep);
					comparables.add(cePair);
					compareToRepsNotMatched.remove(compareToRep);

					match = true;
					break;
				}
			}

			if (!match) {
				repsThatCanNOTBeCompared.add(compareRep);
			}
		}

		if ((repsThatCanNOTBeCompared.size() > 0)
				|| (compareToRepsNotMatched.size() > 0)) {
			addComment(multipleName);
		}

		if (repsThatCanNOTBeCompared.size() > 0) {
			RepComparisonLogEntry logEntry;
			for (MipProgramRep compareProgramRep : repsThatCanNOTBeCompared) {
				logEntry = new RepComparisonLogEntry(
						compareProgramRep.getCompareId(), compareProgramRep,
						false, false);
				comparisonLog.add(logEntry);
			}
		}

		if (compareToRepsNotMatched.size() > 0) {
			RepComparisonLogEntry logEntry;
			for (MipProgramRep compareToVarRep : compareToRepsNotMatched) {
				logEntry = new RepComparisonLogEntry(
						compareToVarRep.getCompareId(), compareToVarRep, true,
						false);
				comparisonLog.add(logEntry);
			}
		}

		return comparables;
	}
	
	/**
	 * Both reps having function sets is the only case that looks inside them, and only the compare
	 * rep's set names are passed to the checksum call. When just one side has function sets, a
	 * single entry under the function sets label is logged for that side; when neither does,
	 * nothing is logged.
	 */
	private void compareFunctionSets() {

		boolean okToCompare = compareRep.hasFunctionSets();
		boolean okToCompareTo = compareToRep.hasFunctionSets();

		if (okToCompare) {
			if (okToCompareTo) {
				// functionSetComparator is inherited; when it is null, function sets present on
				// both sides are not checked and nothing is logged for them.
				if (functionSetComparator != null) {
					Map<String, String[]> badCheckSums = functionSetComparator
							.checksumFunctionSets(compareRep.getFunctionSetNames());

					// Each key of the checksum result becomes one conflict comment; the String[]
					// values are not used here.
					if (MapUtils.isNotEmpty(badCheckSums)) {
						for (Map.Entry<String, String[]> entry : badCheckSums.entrySet()) {
							String conflictComment = MessageFormat.format(
									Messages.getString("EntityComparator.FunctionSetsNotSame.fmt"),
									entry.getKey());
							comparisonLog.addConflictCommentEntry(conflictComment);
						}
					}

					// The two missing lists are read after the checksum call and logged with
					// different side labels: importing sets get the loaded-exists text and
					// existing sets the loaded-missing text.
					List<String> missingCompareToFiles = functionSetComparator
							.getMissingImportingSets();
					if (CollectionUtils.isNotEmpty(missingCompareToFiles)) {
						for (String missing : missingCompareToFiles) {
							String conflictComment = MessageFormat
									.format(Messages
											.getString("EntityComparator.FunctionSet.Missing.fmt"),
											missing,
											Messages.getString("EntityComparator.LogEntry.LoadedExistsPublishedMissing.txt"));
							comparisonLog.addConflictCommentEntry(conflictComment);
						}
					}

					List<String> missingCompareFiles = functionSetComparator
							.getMissingExistingSets();
					if (CollectionUtils.isNotEmpty(missingCompareFiles)) {
						for (String missing : missingCompareFiles) {
							String conflictComment = MessageFormat
									.format(Messages
											.getString("EntityComparator.FunctionSet.Missing.fmt"),
											missing,
											Messages.getString("EntityComparator.LogEntry.LoadedMissingPublishedExists.txt"));
							comparisonLog.addConflictCommentEntry(conflictComment);

						}
					}
				}
			} else {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						Messages.getString("ComparableRep.FunctionSets.txt"),
						compareRep, false, false);
				comparisonLog.add(logEntry);
			}
		} else {
			if (okToCompareTo) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						Messages.getString("ComparableRep.FunctionSets.txt"),
						compareToRep, true, false);
				comparisonLog.add(logEntry);
			}
		}
	}
}

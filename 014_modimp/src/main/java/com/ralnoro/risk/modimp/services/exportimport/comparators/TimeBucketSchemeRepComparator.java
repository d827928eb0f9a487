/*
 * Compares two time bucket schemes and their time points, adding every finding to the comparison
 * log. compareReps stores the pair in fields and calls compareEntities, which logs a heading and
 * stops if either side is null. If the names differ it logs one-sided entries and a conflict
 * comment, then stops. For schemes with equal names it checks four scalar fields, pairs time
 * points by unit with determineComparableTimePoints, and compares each pair's range expressions in
 * checkTimePoints. Anything without a partner is logged as present on one side only.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimePointsRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class TimeBucketSchemeRepComparator extends BaseRepComparator
{
	/**
	 * Set by each compareReps call and read by compareEntities, so a later call replaces the pair.
	 */
	private TimeBucketSchemeRep compareRep;
	private TimeBucketSchemeRep compareToRep;

	public TimeBucketSchemeRepComparator(String compareEntityName, String compareToEntityName) {
		super(compareEntityName, compareToEntityName);
	}
	
	public TimeBucketSchemeRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog, 
			String compareEntityName, String compareToEntityName) {
		super(comparisonLog, compareEntityName, compareToEntityName);
	}

	public void compareReps(TimeBucketSchemeRep compareRep, TimeBucketSchemeRep compareToRep) 
	{
		this.compareRep = compareRep;
		this.compareToRep = compareToRep;
		compareEntities();
	}

	private void compareEntities() 
	{
		addComment(Messages.getString("ComparableRep.TimeBucketSchemes.txt"));

		boolean comparablesNull = checkComparablesNull(compareRep, compareToRep,
				Messages.getString("ComparableRep.TimeBucketScheme.txt"));
		if (comparablesNull) { return; }
		
		// can only compare time bucket schemes with same name
		if (!compareRep.getName().equals(compareToRep.getName()))
		{
			// can't compare loaded and published
			RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareRep.getCompareId(), compareRep, false, false);
			// Reached when the names differ; equals is called on the compare scheme's name, so
			// that name must be non-null. The two entries use reverseEntities false for the
			// compare scheme and true for the compare-to scheme, leave out the named type, and no
			// field of either scheme is checked.
			comparisonLog.add(logEntry);
			logEntry =new RepComparisonLogEntry(compareToRep.getCompareId(), compareToRep, true,false);
			comparisonLog.add(logEntry);
			comparisonLog.addConflictCommentEntry(MessageFormat.format(Messages.getString("EntityComparator.TimeBucketScheme.DidNotCompare.fmt"),
					compareRep.getCompareId(), compareToRep.getCompareId()));
			return;
		}
		
		addComparingComment(getCompareType(compareRep), compareRep.getName(), getCompareType(compareToRep), compareToRep.getName());

		// These checks pass false as the trailing flag, unlike the output variable comparator, and
		// the developer check treats an empty value like null.
		checkEquals(Messages.getString("EntityComparator.TimeBucketScheme.DefaultDistributionMethod.fmt"), compareRep, getLocalizedEnumString(compareRep.getDefaultDistributionMethod()), compareToRep, getLocalizedEnumString(compareToRep.getDefaultDistributionMethod()), false);
		checkEquals(Messages.getString("EntityComparator.TimeBucketScheme.DistributionRatio.fmt"), compareRep, compareRep.getDistributionRate(), compareToRep, compareToRep.getDistributionRate(), false);
		checkEquals(Messages.getString("EntityComparator.TimeBucketScheme.BucketType.fmt"), compareRep, getLocalizedEnumString(compareRep.getBucketType()), compareToRep, getLocalizedEnumString(compareToRep.getBucketType()), false);
		checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Model.Developer.fmt"), compareRep, compareRep.getDeveloper(), compareToRep, compareToRep.getDeveloper(), false);

		List<TimePointsRep> compareRepTimePoints = compareRep.getTimePoints();
		List<TimePointsRep> compareToRepTimePoints = compareToRep.getTimePoints();

		boolean okToCompare = checkNotNull(compareRepTimePoints);
		boolean okToCompareTo = checkNotNull(compareToRepTimePoints);		
		// When both lists pass checkNotNull the paired time points are compared. When only one
		// does, a single quoted entry names the time points on that side, and when neither does,
		// nothing is logged.
		if (okToCompare) {
			if (okToCompareTo) {
				List<ComparableEntityPair<TimePointsRep, TimePointsRep>> timePointsRepsThatCanBeCompared = determineComparableTimePoints(compareRepTimePoints, compareToRepTimePoints);
				for (ComparableEntityPair<TimePointsRep, TimePointsRep> timePointsToCompare: timePointsRepsThatCanBeCompared) {
					checkTimePoints(timePointsToCompare);
				}
			}
			else {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.TimePoints.txt"), compareRep,
						false, false, true);
				comparisonLog.add(logEntry);
			}
		}
		else {
			if (okToCompareTo) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.TimePoints.txt"), compareToRep,
						true, false, true);
				comparisonLog.add(logEntry);
			}
		}
	}

	/**
	 * Pairs each compare entry with the first compare-to entry of the same unit and logs the
	 * leftovers from both lists. For units [A, B] against [B, C], B is paired, A is logged as
	 * compare-only and C as compare-to-only.
	 */
	private List<ComparableEntityPair<TimePointsRep, TimePointsRep>> determineComparableTimePoints(
			List<TimePointsRep> compareReps,
			List<TimePointsRep> compareToReps)
	{
		List<TimePointsRep> repsThatCanNOTBeCompared = new ArrayList<TimePointsRep>();
		List<TimePointsRep> compareToRepsNotMatched = new ArrayList<TimePointsRep>();
		compareToRepsNotMatched.addAll(compareToReps);
		List<ComparableEntityPair<TimePointsRep, TimePointsRep>> comparables = new ArrayList<ComparableEntityPair<TimePointsRep, TimePointsRep>>();
		
		for (TimePointsRep compareTpRep : compareReps) {
			boolean match = false;
			// Each compare entry scans the whole compare-to list, so two compare entries with one
			// unit both pair with the same compare-to entry.
			for (TimePointsRep compareToTpRep : compareToReps) {
				if(compareToTpRep.getUnit() != compareTpRep.getUnit()) {continue;}
				ComparableEntityPair<TimePointsRep, TimePointsRep> cePair = new ComparableEntityPair<TimePointsRep, TimePointsRep>(compareTpRep, compareToTpRep);
				comparables.add(cePair);
				// Removing from the copy leaves the list being iterated untouched, and the copy
				// ends up holding the compare-to entries that were never paired.
				compareToRepsNotMatched.remove(compareToTpRep);
				match = true;
				break;
			}
			if (!match) {repsThatCanNOTBeCompared.add(compareTpRep);}
		}
		// sort out non-compareable timePoints
		if (repsThatCanNOTBeCompared.size() > 0) {
			for(TimePointsRep compareTpRep : repsThatCanNOTBeCompared) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareTpRep.getCompareId(),
						compareTpRep, false, false, true);
				comparisonLog.add(logEntry);
			}
		}
		if (compareToRepsNotMatched.size() > 0) {
			for(TimePointsRep compareToRep : compareToRepsNotMatched) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareToRep.getCompareId(),
						compareToRep, true, false, true);
				comparisonLog.add(logEntry);
			}
		}
		return comparables;
	}

	/**
	 * Matches range expressions case-insensitively, so "1M" on one side matches "1m" on the other.
	 * It then logs each unmatched expression prefixed with its time points' compare id.
	 */
	private void checkTimePoints(ComparableEntityPair<TimePointsRep, TimePointsRep> timePoints)
	{
		TimePointsRep compareRep = timePoints.getCompareEntity();
		TimePointsRep compareToRep = timePoints.getCompareToEntity();
		boolean okToCompare = checkNotNull(compareRep.getRangeExpressions());
		boolean okToCompareTo = checkNotNull(compareToRep.getRangeExpressions());
		List<String> expressionsThatCanNOTBeCompared = new ArrayList<String>();
		List<String> compareToExpressionsNotMatched = new ArrayList<String>();
		// The not-matched copy is filled whenever the compare-to side has expressions. So if the
		// compare side has none, each compare-to expression is also logged on its own after the
		// summary entry below.
		if (okToCompareTo) {
			compareToExpressionsNotMatched.addAll(compareToRep.getRangeExpressions());
		}

		if (okToCompare) {
			if (okToCompareTo) {
				// Iterate through the expressions
				for (String compareExpression: compareRep.getRangeExpressions())
				{
					boolean match = false;
					for (String compareToExpression : compareToRep.getRangeExpressions())
					{
						if(compareToExpression.equalsIgnoreCase(compareExpression)) {
							compareToExpressionsNotMatched.remove(compareToExpression);
							match = true;
							break;
						}		
					}
					if (!match) {
						expressionsThatCanNOTBeCompared.add(compareExpression);
					}
				}
			}
			else {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.RangeExpressions.txt"), compareRep,
						false, true, true);
				comparisonLog.add(logEntry);
			}
		}
		else {
			if (okToCompareTo) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.RangeExpressions.txt"), compareToRep,
						true, true, true);
				comparisonLog.add(logEntry);
			}
		}

		// sort out non-compareable expressions
		if (expressionsThatCanNOTBeCompared.size() > 0)
		{
			for (String compareExpression: expressionsThatCanNOTBeCompared)
			{
				// name the expression
				String namedExpression = compareRep.getCompareId()+" "+compareExpression;
				// These entries use includeNamedType false and quoteNamedType true, so the
				// id-prefixed expression appears quoted after the bare compare type.
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(namedExpression, compareRep, false, false, true);
				comparisonLog.add(logEntry);
			}
		}
		if (compareToExpressionsNotMatched.size() > 0)
		{
			for (String compareToExpression : compareToExpressionsNotMatched)
			{
				// name the expression
				String namedExpression = compareToRep.getCompareId()+" "+compareToExpression;
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(namedExpression, compareToRep, true, false, true);
				comparisonLog.add(logEntry);
			}
		}
	}
}

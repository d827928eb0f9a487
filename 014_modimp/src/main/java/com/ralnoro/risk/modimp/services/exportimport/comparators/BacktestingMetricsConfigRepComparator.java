package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares two backtesting metrics configurations: the send-to-MRM flag, the output variable names
 * and the metrics programs, which are matched by name and compared deeply. All entries go to the
 * shared comparison log.
 */
public class BacktestingMetricsConfigRepComparator extends BaseRepComparator
{
   /**
    * Set by each call to compareReps, so one instance compares one pair at a time and must not be
    * shared across threads.
    */
   private BacktestingMetricsConfigRep compareRep;
   private BacktestingMetricsConfigRep compareToRep;

   /**
    * Constructs an BacktestingMetricsConfigRepComparator.
    *
    * @param compareEntityName a name to use in comparison logs and messages for the entity being compared ("first comparator
    *       parm")
    * @param compareToEntityName a name to use in comparison logs and messages for the entity compared to ("second comparator
    *       parm")
    */

   public BacktestingMetricsConfigRepComparator(String compareEntityName, String compareToEntityName)
   {
      super(compareEntityName, compareToEntityName);
   }

   /**
    * Constructs an BacktestingMetricsConfigRepComparator. Used when child rep needs to use parent's comparison log.
    *
    * @param comparisonLog a RepComparisonLog<RepComparisonLogEntry> that is to be used by this comparator
    * @param compareEntityName a name to use in comparison logs and messages for the entity being compared ("first comparator
    *       parm")
    * @param compareToEntityName a name to use in comparison logs and messages for the entity compared to ("second comparator
    *       parm")
    */

   public BacktestingMetricsConfigRepComparator
      (
         RepComparisonLog<RepComparisonLogEntry> comparisonLog,
         String compareEntityName,
         String compareToEntityName
      )
   {
      super(comparisonLog, compareEntityName, compareToEntityName);
   }

   /**
    * Compares two candidate BacktestingMetricsConfigRep objects deeply through all levels of children. Writes accumulated
    * log entries during the scan to the log.
    *
    * @param compareRep the first object to be compared
    * @param compareToRep the second object to be compared
    */

   public void compareReps(BacktestingMetricsConfigRep compareRep, BacktestingMetricsConfigRep compareToRep)
   {
      // The operands are stored in fields because compareEntities takes no parameters. A later
      // call overwrites them.
      this.compareRep = compareRep;
      this.compareToRep = compareToRep;
      compareEntities();
   }  // End compareReps()

   /**
    * Checks run in a fixed order, and entries are added to the log in that order: header comment,
    * null check, flag, output variables, metrics programs.
    */
   private void compareEntities()
   {
      addComment(Messages.getString("ComparableRep.BacktestingMetricsConfig.txt"));
      // When either side is null, this returns true and has already logged the entry. Stopping
      // here keeps the getters below from being called on null.
      boolean comparablesNull = checkComparablesNull(compareRep, compareToRep, Messages.getString("ComparableRep.BacktestingMetricsConfig.txt"));
      if (comparablesNull)
      {
         return;
      }

      // Only the first side's type and name reach the log, because addComparingComment formats
      // compareType and compareName only.
      addComparingComment(getCompareType(compareRep), compareRep.getName(), getCompareType(compareToRep), compareToRep.getName());

      // The boolean overload boxes both flags and compares them. A difference is logged with the
      // plain compare type, not the named one.
      checkEquals(Messages.getString("EntityComparator.BacktestingMetrics.SendResultsToMrmFlag.fmt"), 
         compareRep, compareRep.isSendToMrmFlag(), 
         compareToRep, compareToRep.isSendToMrmFlag(), 
         false);

      // Output Variables:
      List<String> compareRepOutvars = compareRep.getOutputVariables();
      // Both lists are read before either is checked. A null list counts as absent, and
      // checkNotNull with no message logs nothing itself.
      List<String> compareToRepOutvars = compareToRep.getOutputVariables();
      // NOTE: If compareRep and compareToRep were null, should have been caught above
      boolean okToCompare = checkNotNull(compareRepOutvars);
      boolean okToCompareTo = checkNotNull(compareToRepOutvars);
      // If both lists are null, nothing is logged and the check passes. If only one is null, a
      // single entry is logged for the side that has them.
      if (okToCompare)
      {
         if (okToCompareTo)
         {
            compareOutvars(compareRepOutvars, compareToRepOutvars);
         }
         else
         {
            // The boolean arguments mirror the entry at line 103, which sets true for the
            // compareTo side. That makes this one the compare-side-only case.
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.OutputVariables.txt"), 
               compareRep, false, false, true);
            comparisonLog.add(logEntry);
         }
      }
      else if (okToCompareTo)
      {
         RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.OutputVariables.txt"), 
            compareToRep, true, false, true);
         comparisonLog.add(logEntry);
      }

      // METRICS programs:
      List<MipProgramRep> compareRepMetricsPrograms = compareRep.getMetrics();
      // A null metrics list is handled like a null output-variable list. The one-side-only entries
      // below reuse the configuration message key, not a programs key.
      List<MipProgramRep> compareToRepMetricsPrograms = compareToRep.getMetrics();
      // NOTE: If compareRep and compareToRep were null, should have been caught above
      okToCompare = checkNotNull(compareRepMetricsPrograms);
      okToCompareTo = checkNotNull(compareToRepMetricsPrograms);
      if (okToCompare)
      {
         if (okToCompareTo)
         {
            List<ComparableEntityPair<MipProgramRep, MipProgramRep>> metricsProgramRepsThatCanBeCompared;
            // Programs that exist on only one side are logged inside
            // determineComparableMetricsPrograms. Only pairs matched by name are returned here for
            // deep comparison.
            metricsProgramRepsThatCanBeCompared = determineComparableMetricsPrograms(compareRepMetricsPrograms, compareToRepMetricsPrograms);
            for (ComparableEntityPair<MipProgramRep, MipProgramRep> metricsProgramsToCompare : metricsProgramRepsThatCanBeCompared)
            {
               // Each program gets a new comparator that writes into this comparison log, so its
               // entries are interleaved in order with the parent's entries.
               MipProgramRepComparator programComparator = new MipProgramRepComparator(comparisonLog, compareEntityName, compareToEntityName);
               programComparator.compareReps(metricsProgramsToCompare.getCompareEntity(), metricsProgramsToCompare.getCompareToEntity());
            }
         }
         else
         {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.BacktestingMetricsConfig.txt"), 
               compareRep, false, false, true);
            comparisonLog.add(logEntry);
         }
      }
      else if (okToCompareTo)
      {
         RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.BacktestingMetricsConfig.txt"), 
            compareToRep, true, false, true);
         comparisonLog.add(logEntry);
      }
   }  // End compareEntities()

   /**
    * Finds pairs of metrics programs that have the same names, and flags as not matched those in a list that cannot be matched by
    * name.
    */

   private List<ComparableEntityPair<MipProgramRep, MipProgramRep>> determineComparableMetricsPrograms
      (
         List<MipProgramRep> compareReps,
         List<MipProgramRep> compareToReps
      )
   {
      // Pairs programs by exact, case-sensitive name, using the first match in compareToReps.
      // Example: [A, B] against [B, C] pairs B and logs A as compare-only and C as compareTo-only.
      // A null name on a compareTo program throws.
      List<MipProgramRep> repsThatCanNOTBeCompared = new ArrayList<MipProgramRep>();
      List<MipProgramRep> compareToRepsNotMatched = new ArrayList<MipProgramRep>();
      // A working copy is used so matched programs can be removed without changing the caller's
      // list while it is being iterated.
      compareToRepsNotMatched.addAll(compareToReps);
      List<ComparableEntityPair<MipProgramRep, MipProgramRep>> comparables =
         new ArrayList<ComparableEntityPair<MipProgramRep, MipProgramRep>>();

      for (MipProgramRep compareTpRep : compareReps)
      {
         boolean match = false;
         // The search always runs over the full compareToReps list. With duplicate names, every
         // compare program with that name pairs with the same first compareTo program.
         for (MipProgramRep compareToTpRep : compareToReps)
         {
            if (!compareToTpRep.getName().equals(compareTpRep.getName()))
            {
               continue;
            }
            ComparableEntityPair<MipProgramRep, MipProgramRep> cePair =
               new ComparableEntityPair<MipProgramRep, MipProgramRep>(compareTpRep, compareToTpRep);
            comparables.add(cePair);
            // remove uses equals, so it removes the first equal element from the copy, which is
            // not necessarily this exact instance.
            compareToRepsNotMatched.remove(compareToTpRep);
            match = true;
            break;
         }
         if (!match)
         {
            repsThatCanNOTBeCompared.add(compareTpRep);
         }
      }

      if (repsThatCanNOTBeCompared.size() > 0)
      {
         for (MipProgramRep compareRep : repsThatCanNOTBeCompared)
         {
            // The entry text is getCompareId(), and the false flag marks the compare side,
            // matching the convention of the output-variable entries.
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareRep.getCompareId(), compareRep, false, false, true);
            comparisonLog.add(logEntry);
         }
      }
      if (compareToRepsNotMatched.size() > 0)
      {
         for (MipProgramRep compareToRep : compareToRepsNotMatched)
         {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareToRep.getCompareId(), compareToRep, true, false, true);
            comparisonLog.add(logEntry);
         }
      }

      return comparables;
   }  // End determineComparableMetricsPrograms()


   /**
    * Matches output variable names by exact String equality, using the same pairing rules as
    * determineComparableMetricsPrograms. The matched pairs are never used: only the one-sided
    * names are logged.
    */
   private void compareOutvars(List<String> compareOutvars, List<String> compareToOutvars)
   {
      List<String> outvarsThatCanNOTBeCompared = new ArrayList<String>();
      List<String> compareToOutvarsNotMatched = new ArrayList<String>();
      compareToOutvarsNotMatched.addAll(compareToOutvars);
      List<ComparableEntityPair<String, String>> comparables =
         new ArrayList<ComparableEntityPair<String, String>>();

      for (String compareOutvar : compareOutvars)
      {
         boolean match = false;
         for (String compareToOutvar : compareToOutvars)
         {
            if (!compareToOutvar.equals(compareOutvar))
            {
               continue;
            }
            ComparableEntityPair<String, String> cePair = new ComparableEntityPair<String, String>(compareOutvar, compareToOutvar);
            comparables.add(cePair);
            compareToOutvarsNotMatched.remove(compareToOutvar);
            match = true;
            break;
         }
         if (!match)
         {
            outvarsThatCanNOTBeCompared.add(compareOutvar);
         }
      }

      if (outvarsThatCanNOTBeCompared.size() > 0)
      {
         // One OutputVariableRep is reused and renamed on each iteration. Entries that keep a
         // reference instead of copying the name would all show the last name.
         OutputVariableRep ovRep = new OutputVariableRep();
         for (String compareOutvar : outvarsThatCanNOTBeCompared)
         {
            ovRep.setName(compareOutvar);
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareOutvar, ovRep, false, false, true);
            comparisonLog.add(logEntry);
         }
      }
      if (compareToOutvarsNotMatched.size() > 0)
      {
         // The same reuse applies here. A separate instance keeps the compareTo entries apart from
         // the compare-side ones.
         OutputVariableRep ovRep = new OutputVariableRep();
         for (String compareToOutvar : compareToOutvarsNotMatched)
         {
            ovRep.setName(compareToOutvar);
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareToOutvar, ovRep, true, false, true);
            comparisonLog.add(logEntry);
         }
      }
   }  // End compareOutvars()

}  // End class BacktestingMetricsConfigRepComparator

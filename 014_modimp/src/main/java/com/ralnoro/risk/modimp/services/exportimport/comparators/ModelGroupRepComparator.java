/*
 * Compares two ModelGroupRep instances and records every difference in a comparison log held by
 * BaseRepComparator. compareReps stores the pair in fields and then takes one of two paths. When
 * both sides are hidden, it runs a package content checksum followed by a function set check.
 * Otherwise it walks the visible data in this order: hidden flag, name, kind, Monte Carlo flag,
 * UDL, model group models, transition matrices, risk data objects, function sets, cash flow legs,
 * and optionally the models themselves. Child collections are paired by model id or name;
 * unmatched items on either side are logged, and matched pairs go to per-type comparators that
 * write to the same log. The private helpers read the stored fields, so a public entry method must
 * set them first.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Holds one pair at a time: each public compare call overwrites the stored pair, so an instance
 * can be reused for several pairs in turn but must not be shared by concurrent comparisons.
 */
public class ModelGroupRepComparator extends BaseRepComparator {

    /**
     * The left-hand side of the current comparison; log entries about this side are created with
     * the side flag false.
     */
    private ModelGroupRep compareRep;
    private ModelGroupRep compareToRep;
    /**
     * Defaults to true; when false, the final model-by-model comparison in compareEntities is
     * skipped, but model group models are still paired and compared.
     */
    private boolean includeModels = true;

    /**
     * Constructor to create an instance of this class using the provided
     * information.
     *
     * @param compareEntityName the name associated with all
     *    of the entities in the comparison
     * @param compareToEntityName the name associated with all
     *    of the entities in the other comparison
     */
    public ModelGroupRepComparator(String compareEntityName, String compareToEntityName) {

        super(compareEntityName, compareToEntityName);
    }

    /**
     * Constructor to create an instance of this class using the provided
     * information.
     * 
     * @param comparisonLog the comparison log
     * @param compareEntityName the name associated with all of the entities in the
     *        comparison
     * @param compareToEntityName the name associated with all of the entities in
     *        the other comparison
     */
    public ModelGroupRepComparator(
        RepComparisonLog<RepComparisonLogEntry> comparisonLog,
        String compareEntityName, String compareToEntityName) {
        // Passing an existing log lets this comparator append to the same log as its caller, which
        // is how compareEntities chains the UDL, model group model, transition matrix, risk data
        // object and model comparators.
        super(comparisonLog, compareEntityName, compareToEntityName);
    }

    /**
     * Both arguments must be non-null, because isHidden is called on each before the null check in
     * compareEntities can run.
     */
    public void compareReps(ModelGroupRep compareRep, ModelGroupRep compareToRep) {

        this.compareRep = compareRep;
        this.compareToRep = compareToRep;

        // The black-box path needs both sides hidden; if only one side is hidden, the visible
        // comparison runs, logs the hidden flag mismatch and stops there.
        if (compareRep.isHidden() && compareToRep.isHidden()) {
            // if both of the pair are hidden, then we will
            // only inspect their encrypted files.
            PackageContentComparator contentComparator = packageContentComparatorsMap.get(compareRep.getPackageName());
            // If no content comparator is registered for that package, nothing at all is logged
            // for this pair, not even the comparing comment or the function set checks.
            if (contentComparator != null) {
                compareBlackBoxEntities(contentComparator);
            }
        } else {
            // otherwise we compare what's visible
            compareEntities();
        }
    }

    /**
     * Skips the hidden check and the map lookup and uses the caller's content comparator directly;
     * it must be non-null, since checksumContents is called on it outside any null check.
     */
    public void compareBlackBoxReps(ModelGroupRep compareRep, ModelGroupRep compareToRep, PackageContentComparator contentComparator) {

        this.compareRep = compareRep;
        this.compareToRep = compareToRep;

        compareBlackBoxEntities(contentComparator);
    }

    private void compareBlackBoxEntities(PackageContentComparator contentComparator) {

        try {
            // The comparing comment is written first, so any conflict entry from the checksum
            // below follows it in the log.
            this.addComparingComment(this.getCompareType(this.compareRep), compareRep.getName(), 
                    this.getCompareType(this.compareToRep), this.compareToRep.getName());

            // trigger the validation on the underlying files (functionset, encrypted modelcode...)
            contentComparator.checksumContents();
        } catch (MimDataImportException mdie) {
            // Only an encrypted content conflict becomes a conflict comment; any other error type
            // is rethrown, which also skips compareFunctionSets.
            if (mdie.getErrorType() == MimErrorType.ENCRYPTED_CONTENT_CONFLICT) {
                comparisonLog.addConflictCommentEntry(mdie.getMessage());
            } else {
                throw mdie;
            }
        }

        // Runs even after a content conflict has been logged, so function set differences are
        // still reported for hidden groups.
        compareFunctionSets();
    }

    private void compareEntities() {

        // If the base check reports a null side, the method returns before anything else is logged
        // for this pair.
        boolean comparablesNull = this.checkComparablesNull(compareRep, compareToRep, 
            Messages.getString("ComparableRep.ModelGroup.txt"));
        if (comparablesNull) {
            return;
        }

        this.addComparingComment(this.getCompareType(this.compareRep), compareRep.getName(), 
            this.getCompareType(this.compareToRep), this.compareToRep.getName());

        boolean match = checkEquals(Messages.getString("EntityComparator.ModelGroup.Hidden.fmt"),
            compareRep, compareRep.isHidden(), compareToRep, compareToRep.isHidden(), false);
        // For example, a hidden compare side against a visible compareTo side logs only the
        // comparing comment and the hidden flag mismatch.
        if (!match) {
            // hidden flags differ, so there is no point in pursuing further checks.
            return;
        }

        checkEquals(Messages.getString("EntityComparator.ModelGroup.Name.fmt"), 
            compareRep, compareRep.getName(), 
            compareToRep, compareToRep.getName(), false);
        // Kind and Monte Carlo flag are compared as localized strings, so the logged values read
        // the same way as the rest of the user-facing text.
        checkEquals(Messages.getString("EntityComparator.ModelGroup.Kind.fmt"), compareRep, 
            getLocalizedEnumString(compareRep.getKind()), 
            compareToRep, getLocalizedEnumString(compareToRep.getKind()), false);
        checkEquals(Messages.getString("EntityComparator.ModelGroup.MonteCarlo.fmt"), 
            compareRep, getLocalizedBooleanString(compareRep.isMonteCarlo()),
            compareToRep, getLocalizedBooleanString(compareToRep.isMonteCarlo()), false);

        // A null UDL on the compare side is logged against compareToRep with the flag true,
        // only when the other side's UDL is not null. Two null UDLs log nothing, like the
        // collections below.
        boolean okToCompare = checkNotNull(compareRep.getUdl());
        if (okToCompare) {
            okToCompare = checkNotNull(compareToRep.getUdl());
            if (okToCompare) {
                // The child comparator gets this log and these entity names, so its entries appear
                // under this model group's comparing comment.
                UdlRepComparator udlComparator = new UdlRepComparator(this.comparisonLog, this.compareEntityName, this.compareToEntityName);
                udlComparator.compareReps(this.compareRep.getUdl(), this.compareToRep.getUdl());
            } else {
                // The compare side has a UDL but the compareTo side does not, so the entry names
                // compareRep with the side flag false.
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.UDL.txt"), 
                    this.compareRep, false, false);
                this.comparisonLog.add(logEntry);        
            }
        } else if (checkNotNull(compareToRep.getUdl())) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.UDL.txt"), 
                    this.compareToRep, true, false);
            this.comparisonLog.add(logEntry);
        }

        // Stays null unless both model group model lists are non-null; the model comparison at the
        // end relies on this to decide whether to run.
        List<ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep>> modelGroupModelRepsThatCanBeCompared = null;
        List<ModelGroupModelRep> compareModelGroupModelReps = compareRep.getModelGroupModels();
        List<ModelGroupModelRep> compareToModelGroupModelReps = compareToRep.getModelGroupModels();

        okToCompare = checkNotNull(compareModelGroupModelReps);
        boolean okToCompareTo = checkNotNull(compareToModelGroupModelReps);
        if (okToCompare) {
            if (okToCompareTo) {
                // Pairing matches on model id and also logs any model group model that exists on
                // only one side.
                modelGroupModelRepsThatCanBeCompared = determineComparableProductModelGroups(
                    compareModelGroupModelReps, compareToModelGroupModelReps);

                // One child comparator is reused for every matched pair, because each compareReps
                // call replaces the pair it works on.
                ModelGroupModelRepComparator mgmComparator = 
                    new ModelGroupModelRepComparator(this.comparisonLog, this.compareEntityName, this.compareToEntityName);
                for (ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep> compareMgmPair : modelGroupModelRepsThatCanBeCompared) {
                    mgmComparator.compareReps(compareMgmPair.getCompareEntity(), compareMgmPair.getCompareToEntity());
                }
            } else {
                // The same four-way pattern repeats for each collection below: both present means
                // pair and compare; only compare present logs compareRep with false; only
                // compareTo present logs compareToRep with true; both null logs nothing.
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages
                    .getString("ComparableRep.ModelGroupModels.txt"), this.compareRep, false, false);
                this.comparisonLog.add(logEntry);
            }
        } else if (okToCompareTo) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages
                    .getString("ComparableRep.ModelGroupModels.txt"), this.compareToRep, true, false);
            this.comparisonLog.add(logEntry);
        }

        List<ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep>> transitionMatrixRepsThatCanBeCompared = null;
        Collection<ModelTransitionMatrixRep> compareRepTransitionMatrices = compareRep.getTransitionMatrices();
        Collection<ModelTransitionMatrixRep> compareToRepTransitionMatrices = compareToRep.getTransitionMatrices();
        okToCompare = checkNotNull(compareRepTransitionMatrices);
        okToCompareTo = checkNotNull(compareToRepTransitionMatrices);
        if (okToCompare) {
            if (okToCompareTo) {
                // Transition matrices are paired by name, and unmatched names on either side are
                // logged during pairing.
                transitionMatrixRepsThatCanBeCompared = determineComparableModelTransitionMatrices(
                        compareRepTransitionMatrices, compareToRepTransitionMatrices);

                ModelTransitionMatrixRepComparator transMatrixComparator = 
                    new ModelTransitionMatrixRepComparator(this.comparisonLog, this.compareEntityName, this.compareToEntityName, false);
                for (ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep> comparePmgRepPair : transitionMatrixRepsThatCanBeCompared) {
                    transMatrixComparator.compareReps(comparePmgRepPair.getCompareEntity(), comparePmgRepPair.getCompareToEntity());
                }
            } else {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages
                        .getString("ComparableRep.TransitionMatrices.txt"), this.compareRep, false, false);
                this.comparisonLog.add(logEntry);
            }
        } else if (okToCompareTo) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages
                    .getString("ComparableRep.TransitionMatrices.txt"), this.compareToRep, true, false);
            this.comparisonLog.add(logEntry);
        }

        List<ComparableEntityPair<RiskDataObjectRep, RiskDataObjectRep>> riskDataObjectRepsThatCanBeCompared = null;
        List<RiskDataObjectRep> compareRiskDataObjectReps = compareRep.getRiskDataObjects();
        List<RiskDataObjectRep> compareToRiskDataObjectReps = compareToRep.getRiskDataObjects();
        okToCompare = checkNotNull(compareRiskDataObjectReps);
        okToCompareTo = checkNotNull(compareToRiskDataObjectReps);
        if (okToCompare) {
            if (okToCompareTo) {
                // Risk data objects are also paired by name, and the matched pairs are handed to
                // RiskDataObjectRepComparator.
                riskDataObjectRepsThatCanBeCompared = determineComparableRiskDataObjects(
                    compareRiskDataObjectReps, compareToRiskDataObjectReps);

                RiskDataObjectRepComparator rdoComparator = 
                    new RiskDataObjectRepComparator(this.comparisonLog, this.compareEntityName, this.compareToEntityName);
                for (ComparableEntityPair<RiskDataObjectRep, RiskDataObjectRep> compareMgmPair : riskDataObjectRepsThatCanBeCompared) {
                    rdoComparator.compareReps(compareMgmPair.getCompareEntity(), compareMgmPair.getCompareToEntity());
                }
            } else {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages
                    .getString("ComparableRep.RiskDataObject.txt"), this.compareRep, false, false);
                this.comparisonLog.add(logEntry);
            }
        } else if (okToCompareTo) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages
                    .getString("ComparableRep.RiskDataObject.txt"), this.compareToRep, true, false);
            this.comparisonLog.add(logEntry);
        }

        // Function sets are checked between risk data objects and cash flow legs, so their
        // conflict comments appear in the log at that point.
        compareFunctionSets();

        Collection<CashFlowLegRep> compareRepCashFlowLegs = this.compareRep.getCashFlowLegs();
        Collection<CashFlowLegRep> compareToRepCashFlowLegs = this.compareToRep.getCashFlowLegs();
        okToCompare = checkNotNull(compareRepCashFlowLegs);
        okToCompareTo = checkNotNull(compareToRepCashFlowLegs);
        if (okToCompare) {
            if (okToCompareTo) {
                // Cash flow legs are checked only for presence by name on both sides; matched legs
                // are not compared any further.
                this.checkComparableCashFlowLegs(compareRepCashFlowLegs, compareToRepCashFlowLegs);
            } else {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages
                    .getString("ComparableRep.CashFlowLegs.txt"), this.compareRep, false, false);
                this.comparisonLog.add(logEntry);
            }
        } else if (okToCompareTo) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages
                    .getString("ComparableRep.CashFlowLegs.txt"), this.compareToRep, true, false);
            this.comparisonLog.add(logEntry);
        }

        // Models are compared last, after all group-level entries. The pairs list is non-null only
        // when both model group model lists were non-null at the earlier check.
        if (this.includeModels && modelGroupModelRepsThatCanBeCompared != null) {
            okToCompare = checkNotNull(compareModelGroupModelReps);
            okToCompareTo = checkNotNull(compareToModelGroupModelReps);
            if (okToCompare) {
                if (okToCompareTo) {
                    ModelRepComparator mComparator = new ModelRepComparator(this.comparisonLog,
                        this.compareEntityName, this.compareToEntityName);
                    for (ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep> compareMgmRepPair : 
                        modelGroupModelRepsThatCanBeCompared) {
                        // Each paired model group model must hold a model, because getModel() is
                        // dereferenced here just as it was during pairing.
                        mComparator.compareReps(compareMgmRepPair.getCompareEntity().getModel(),
                            compareMgmRepPair.getCompareToEntity().getModel());
                    }
                } else {
                    RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
                        Messages.getString("ComparableRep.ModelGroupModels.txt"), this.compareRep, false, false);
                    this.comparisonLog.add(logEntry);
                }
            } else if (okToCompareTo) {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
                    Messages.getString("ComparableRep.ModelGroupModels.txt"), this.compareToRep, true, false);
                this.comparisonLog.add(logEntry);
            }
        }
    }

    /**
     * Pairs compare items with compareTo items whose names are equal, using nested loops. The
     * first compareTo item with a matching name wins. Because the inner loop scans the full
     * compareTo collection rather than only the unmatched items, one compareTo item can be paired
     * more than once. For example, compare [A, A] against compareTo [A] yields two pairs that
     * share the same compareTo A and leaves no leftovers.
     */
    private List<ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep>> determineComparableModelTransitionMatrices(
        Collection<ModelTransitionMatrixRep> compareReps, Collection<ModelTransitionMatrixRep> compareToReps) {

        // items in the compare list without a corresponding match
        List<ModelTransitionMatrixRep> repsThatCanNOTBeCompared = new ArrayList<ModelTransitionMatrixRep>();

        // for logging out the items that exist in the compare to list without a corresponding match
        List<ModelTransitionMatrixRep> compareToRepsNotMatched = new ArrayList<ModelTransitionMatrixRep>();
        // A working copy, so that removing matched items never changes the caller's collection;
        // whatever remains after the loop is the compareTo side's unmatched items.
        compareToRepsNotMatched.addAll(compareToReps);

        List<ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep>> comparables = 
            new ArrayList<ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep>>();

        for (ModelTransitionMatrixRep compareTmRep : compareReps) {
            boolean match = false;
            for (ModelTransitionMatrixRep compareToTmRep : compareToReps) {
                // The name comparison calls equals on the compareTo item's name, so every
                // compareTo item needs a non-null name whenever the compare side is non-empty.
                if (!compareToTmRep.getName().equals(compareTmRep.getName())) {
                    continue;
                }

                ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep> cePair = 
                    new ComparableEntityPair<ModelTransitionMatrixRep, ModelTransitionMatrixRep>(
                        compareTmRep, compareToTmRep);
                comparables.add(cePair);

                // remove these and see if there are unmatched items left at the end
                compareToRepsNotMatched.remove(compareToTmRep);

                match = true;
                break;
            }

            if (!match) {
                repsThatCanNOTBeCompared.add(compareTmRep);
            }
        }

        // Unmatched compare-side items are logged with the side flag false and unmatched compareTo
        // items with true, matching the convention used in compareEntities. The id comes from each
        // rep's own getCompareId.
        if (repsThatCanNOTBeCompared.size() > 0) {
            for (ModelTransitionMatrixRep compareTmRep : repsThatCanNOTBeCompared) {
                RepComparisonLogEntry logEntry = 
                    new RepComparisonLogEntry(compareTmRep.getCompareId(), compareTmRep, false, false);
                this.comparisonLog.add(logEntry);
            }
        }

        if (compareToRepsNotMatched.size() > 0) {
            for (ModelTransitionMatrixRep compareToTmRep : compareToRepsNotMatched) {
                RepComparisonLogEntry logEntry = 
                    new RepComparisonLogEntry(compareToTmRep.getCompareId(), compareToTmRep, true, false);
                this.comparisonLog.add(logEntry);
            }
        }

        return comparables;
    }

    /**
     * Works the same way as the transition matrix pairing, but the key is the model id reached
     * through getModel(), so every item on both sides needs a model with a non-null id on the
     * compareTo side.
     */
    private List<ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep>> determineComparableProductModelGroups(
        Collection<ModelGroupModelRep> compareReps, Collection<ModelGroupModelRep> compareToReps) {

        // items in the compare list without a corresponding match
        List<ModelGroupModelRep> repsThatCanNOTBeCompared = new ArrayList<ModelGroupModelRep>();

        // for logging out the items that exist in the compare to list without a corresponding match
        List<ModelGroupModelRep> compareToRepsNotMatched = new ArrayList<ModelGroupModelRep>();
        compareToRepsNotMatched.addAll(compareToReps);

        List<ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep>> comparables = 
            new ArrayList<ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep>>();

        for (ModelGroupModelRep compareMgmRep : compareReps) {
            boolean match = false;
            for (ModelGroupModelRep compareToMgmRep : compareToReps) {
                if (!compareToMgmRep.getModel().getModelId().equals(compareMgmRep.getModel().getModelId())) {
                    continue;
                }

                ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep> cePair = 
                    new ComparableEntityPair<ModelGroupModelRep, ModelGroupModelRep>(
                        compareMgmRep, compareToMgmRep);
                comparables.add(cePair);

                // remove these and see if there are unmatched items left at the end
                compareToRepsNotMatched.remove(compareToMgmRep);
                match = true;
                break;
            }

            if (!match) {
                repsThatCanNOTBeCompared.add(compareMgmRep);
            }
        }

        // Log ids here come from the static ComparableRepData.getCompareId, not from a method on
        // the rep.
        if (repsThatCanNOTBeCompared.size() > 0) {
            for (ModelGroupModelRep compareMgmRep : repsThatCanNOTBeCompared) {
                RepComparisonLogEntry logEntry = 
                    new RepComparisonLogEntry(ComparableRepData.getCompareId(compareMgmRep), compareMgmRep, false, false);
                this.comparisonLog.add(logEntry);
            }
        }

        if (compareToRepsNotMatched.size() > 0) {
            for (ModelGroupModelRep compareToPmgRep : compareToRepsNotMatched) {
                RepComparisonLogEntry logEntry = 
                    new RepComparisonLogEntry(ComparableRepData.getCompareId(compareToPmgRep), compareToPmgRep, true, false);
                this.comparisonLog.add(logEntry);
            }
        }
        return comparables;
    }

    /**
     * The same pairing scheme again, keyed on the risk data object name; duplicate names on the
     * compare side can share one compareTo item.
     */
    private List<ComparableEntityPair<RiskDataObjectRep, RiskDataObjectRep>> determineComparableRiskDataObjects(
        Collection<RiskDataObjectRep> compareReps, Collection<RiskDataObjectRep> compareToReps) {

        // items in the compare list without a corresponding match
        List<RiskDataObjectRep> repsThatCanNOTBeCompared = new ArrayList<RiskDataObjectRep>();

        // for logging out the items that exist in the compare to list without a corresponding match
        List<RiskDataObjectRep> compareToRepsNotMatched = new ArrayList<RiskDataObjectRep>();
        compareToRepsNotMatched.addAll(compareToReps);

        List<ComparableEntityPair<RiskDataObjectRep, RiskDataObjectRep>> comparables = 
            new ArrayList<ComparableEntityPair<RiskDataObjectRep, RiskDataObjectRep>>();

        for (RiskDataObjectRep compareRdoRep : compareReps) {
            boolean match = false;
            for (RiskDataObjectRep compareToRdoRep : compareToReps) {
                if (!compareToRdoRep.getName().equals(compareRdoRep.getName())) {
                    continue;
                }

                ComparableEntityPair<RiskDataObjectRep, RiskDataObjectRep> cePair = 
                    new ComparableEntityPair<RiskDataObjectRep, RiskDataObjectRep>(
                        compareRdoRep, compareToRdoRep);
                comparables.add(cePair);

                // remove these and see if there are unmatched items left at the end
                compareToRepsNotMatched.remove(compareToRdoRep);

                match = true;
                break;
            }

            if (!match) {
                repsThatCanNOTBeCompared.add(compareRdoRep);
            }
        }

        // Compare-side leftovers are logged first and compareTo-side leftovers second, so within
        // this block the log order follows the side.
        if (repsThatCanNOTBeCompared.size() > 0) {
            for (RiskDataObjectRep compareMgmRep : repsThatCanNOTBeCompared) {
                RepComparisonLogEntry logEntry = 
                    new RepComparisonLogEntry(ComparableRepData.getCompareId(compareMgmRep), compareMgmRep, false, false);
                this.comparisonLog.add(logEntry);
            }
        }

        if (compareToRepsNotMatched.size() > 0) {
            for (RiskDataObjectRep compareToPmgRep : compareToRepsNotMatched) {
                RepComparisonLogEntry logEntry = 
                    new RepComparisonLogEntry(ComparableRepData.getCompareId(compareToPmgRep), compareToPmgRep, true, false);
                this.comparisonLog.add(logEntry);
            }
        }
        return comparables;
    }

    /**
     * Unlike the pairing helpers, this one builds no pairs and returns nothing. It only logs cash
     * flow legs that exist on one side, with the same first-name-match rule and the same
     * duplicate-name behaviour.
     */
    private void checkComparableCashFlowLegs(Collection<CashFlowLegRep> compareReps, Collection<CashFlowLegRep> compareToReps) {

        // items in the compare list without a corresponding match
        List<CashFlowLegRep> repsThatCanNOTBeCompared = new ArrayList<CashFlowLegRep>();

        // for logging out the items that exist in the compare to list without a corresponding match
        List<CashFlowLegRep> compareToRepsNotMatched = new ArrayList<CashFlowLegRep>();
        compareToRepsNotMatched.addAll(compareToReps);

        for (CashFlowLegRep compareCflRep : compareReps) {

            boolean match = false;
            for (CashFlowLegRep compareToCflRep : compareToReps) {
                if (!compareToCflRep.getName().equals(compareCflRep.getName())) {
                    continue;
                }

                // remove these and see if there are unmatched items left at the end
                compareToRepsNotMatched.remove(compareToCflRep);

                match = true;
                break;
            }

            if (!match) {
                repsThatCanNOTBeCompared.add(compareCflRep);
            }
        }

        if (repsThatCanNOTBeCompared.size() > 0) {
            for (CashFlowLegRep compareCflRep : repsThatCanNOTBeCompared) {
                // These entries use the five-argument log entry constructor with a trailing true,
                // which the other helpers in this class do not use.
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareCflRep.getCompareId(),
                    compareCflRep, false, false, true);
                this.comparisonLog.add(logEntry);
            }
        }

        if (compareToRepsNotMatched.size() > 0) {
            for (CashFlowLegRep compareToCflRep : compareToRepsNotMatched) {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareToCflRep.getCompareId(),
                    compareToCflRep, true, false, true);
                this.comparisonLog.add(logEntry);
            }
        }
    }

    /**
     * Uses hasFunctionSets on each side instead of null checks. It follows the same one-side-only
     * logging pattern, and it reads the stored pair, so compareRep and compareToRep must be set
     * before it runs.
     */
    private void compareFunctionSets() {

        boolean okToCompare = this.compareRep.hasFunctionSets();
        boolean okToCompareTo = this.compareToRep.hasFunctionSets();
        if (okToCompare) {
            if (okToCompareTo) {
                // When both sides have function sets but no function set comparator is set,
                // nothing at all is logged for function sets.
                if (this.functionSetComparator != null) {
                    // Only the compare side's set names are passed in. Each key of the returned
                    // map is formatted into one conflict comment, and a null or empty map adds
                    // nothing.
                    Map<String, String[]> badCheckSums = this.functionSetComparator
                        .checksumFunctionSets(this.compareRep.getFunctionSetNames());
                    if (MapUtils.isNotEmpty(badCheckSums)) {
                        for (Map.Entry<String, String[]> entry : badCheckSums.entrySet()) {
                            String conflictComment = MessageFormat.format(Messages
                                .getString("EntityComparator.FunctionSetsNotSame.fmt"), entry.getKey());
                            this.comparisonLog.addConflictCommentEntry(conflictComment);
                        }
                    }

                    // Missing sets are read back from the comparator after the checksum call.
                    // Names from getMissingImportingSets are paired with the "loaded exists,
                    // published missing" text.
                    List<String> missingCompareToFiles = this.functionSetComparator.getMissingImportingSets();
                    if (CollectionUtils.isNotEmpty(missingCompareToFiles)) {
                        for (String missing : missingCompareToFiles) {

                            String conflictComment = MessageFormat
                                    .format(Messages.getString("EntityComparator.FunctionSet.Missing.fmt"), missing,
                                        Messages.getString("EntityComparator.LogEntry.LoadedExistsPublishedMissing.txt"));
                            this.comparisonLog.addConflictCommentEntry(conflictComment);
                        }
                    }

                    // Names from getMissingExistingSets get the opposite text, "loaded missing,
                    // published exists", using the same message format.
                    List<String> missingCompareFiles = this.functionSetComparator.getMissingExistingSets();
                    if (CollectionUtils.isNotEmpty(missingCompareFiles)) {
                        for (String missing : missingCompareFiles) {

                            String conflictComment = MessageFormat
                                    .format(Messages.getString("EntityComparator.FunctionSet.Missing.fmt"), missing,
                                        Messages.getString("EntityComparator.LogEntry.LoadedMissingPublishedExists.txt"));
                            this.comparisonLog.addConflictCommentEntry(conflictComment);
                        }
                    }
                }
            } else {
                // Only the compare side has function sets, so the entry names compareRep with the
                // side flag false.
                RepComparisonLogEntry logEntry = 
                    new RepComparisonLogEntry(Messages.getString("ComparableRep.FunctionSets.txt"), this.compareRep, false, false);
                this.comparisonLog.add(logEntry);
            }
        } else if (okToCompareTo) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.FunctionSets.txt"), 
                this.compareToRep, true, false);
            this.comparisonLog.add(logEntry);
        }
    }

    /**
     * @param includeModels whether the models contained within the ModelGroupRep should be 
     * included in the comparison.
     */
    public void setIncludeModels(boolean includeModels) {
        // Takes effect on the next compareReps call and stays in force for all later calls on this
        // instance.
        this.includeModels = includeModels;
    }

}

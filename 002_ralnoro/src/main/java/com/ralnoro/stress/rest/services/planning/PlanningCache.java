/*
 * Holds four groups of planning objects, for account, currency, analysis and source, each as a
 * dimension, one of its hierarchies and a member id. Every field starts null and changes only
 * through its setter, which stores the argument without checks, so a getter returning null means
 * that slot was never set or was set to null. The three slots of a group are independent: setting
 * a dimension neither fills nor clears its hierarchy or member id, so callers keep them consistent
 * themselves.
 */
package com.ralnoro.stress.rest.services.planning;

import com.ralnoro.solutions.odcs.representations.CPSDimension;
import com.ralnoro.solutions.odcs.representations.CPSHierarchy;

public class PlanningCache {
    /**
     * Account group; the member id is held as a plain string rather than a resolved member object.
     */
    private CPSDimension accountDim = null;
    private CPSHierarchy accountHier = null;
    private String accountMemberId = null;
    private CPSDimension currencyDim = null;
    private CPSHierarchy currencyHier = null;
    private String currencyMemberId = null;
    private CPSDimension analysisDim = null;
    private CPSHierarchy analysisHier = null;
    private String analysisMemberId = null;
    /**
     * Source group, the last of the four; each group repeats the same dimension, hierarchy and
     * member id layout.
     */
    private CPSDimension sourceDim = null;
    private CPSHierarchy sourceHier = null;
    private String sourceMemberId = null;
    public CPSDimension getAccountDim() {
        return accountDim;
    }

    /**
     * Replaces the stored reference as given; passing null returns the slot to its unset state.
     */
    public void setAccountDim(CPSDimension accountDim) {
        this.accountDim = accountDim;
    }

    public CPSHierarchy getAccountHier() {
        return accountHier;
    }

    public void setAccountHier(CPSHierarchy accountHier) {
        this.accountHier = accountHier;
    }

    public String getAccountMemberId() {
        return accountMemberId;
    }

    public void setAccountMemberId(String accountMemberId) {
        this.accountMemberId = accountMemberId;
    }

    public CPSDimension getCurrencyDim() {
        return currencyDim;
    }

    public void setCurrencyDim(CPSDimension currencyDim) {
        this.currencyDim = currencyDim;
    }

    public CPSHierarchy getCurrencyHier() {
        return currencyHier;
    }

    public void setCurrencyHier(CPSHierarchy currencyHier) {
        this.currencyHier = currencyHier;
    }

    public String getCurrencyMemberId() {
        return currencyMemberId;
    }

    public void setCurrencyMemberId(String currencyMemberId) {
        this.currencyMemberId = currencyMemberId;
    }

    public CPSDimension getAnalysisDim() {
        return analysisDim;
    }

    public void setAnalysisDim(CPSDimension analysisDim) {
        this.analysisDim = analysisDim;
    }

    public CPSHierarchy getAnalysisHier() {
        return analysisHier;
    }

    public void setAnalysisHier(CPSHierarchy analysisHier) {
        this.analysisHier = analysisHier;
    }

    public String getAnalysisMemberId() {
        return analysisMemberId;
    }

    public void setAnalysisMemberId(String analysisMemberId) {
        this.analysisMemberId = analysisMemberId;
    }

    public CPSDimension getSourceDim() {
        return sourceDim;
    }

    public void setSourceDim(CPSDimension sourceDim) {
        this.sourceDim = sourceDim;
    }

    public CPSHierarchy getSourceHier() {
        return sourceHier;
    }

    public void setSourceHier(CPSHierarchy sourceHier) {
        this.sourceHier = sourceHier;
    }

    public String getSourceMemberId() {
        return sourceMemberId;
    }

    public void setSourceMemberId(String sourceMemberId) {
        this.sourceMemberId = sourceMemberId;
    }
}

/*
 * Holds a full scenario: the inherited metadata, a stress matrix of risk factors by periods, and a
 * separate list of per-variable stresses with optional rules. Matrix access goes through a private
 * StressMatrix, and risk factor names are passed through scrubCtrl before each lookup or write;
 * the matrix setValue also checks that the period's type agrees with the scenario's. A variable
 * stress is found by variable name ignoring case together with its rule type and rule value, and
 * it is updated in place when a match exists. Static helpers build and recognise a marker scenario
 * named __VARIABLE_HISTORY_DATA__.
 */
package com.ralnoro.risk.scenariorepo.api;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Represents the entire scenario metadata and matrix, for the CreateScenario and GetScenario REST APIs.
 *
 */
@JsonDeserialize(using = ScenarioDetailReader.class)
@JsonSerialize(using = ScenarioDetailWriter.class)
public class ScenarioDetails extends Scenario
{
    /**
     * Uses an exact, case-sensitive match on the same literal name that makeVariableHistory
     * assigns.
     */
    public static boolean isVariableHistory(Scenario scenario)
    {
        return scenario.getName().equals("__VARIABLE_HISTORY_DATA__");
    }

    public static ScenarioDetails makeVariableHistory(String description, Date historyDate)
    {
        return makeVariableHistory(description, historyDate, new StressMatrix());
    }

    /**
     * The history date is stored as the creation timestamp, not as historyDate, and the given
     * matrix reference replaces the default empty one.
     */
    public static ScenarioDetails makeVariableHistory(String description, Date historyDate, StressMatrix body)
    {
        ScenarioDetails history = new ScenarioDetails();
        history.setName("__VARIABLE_HISTORY_DATA__");
        history.setDescription(description);
        history.setDateCreated(new Timestamp(historyDate.getTime()));
        history._matrix = body;
        return history;
    }

    @Override
    public boolean hasDetails()
    {
        return true;
    }

    @Override
    public String getMediaType()
    {
        return "application/vnd.sas.risk.scenario+json;charset=utf-8";
    }

    /**
     * Keeps every period in the matrix on the scenario's type by pushing the new type down to each
     * period.
     */
    @Override
    public void setPeriodType(String type)
    {
        super.setPeriodType(type);
        for(Period period: this.getPeriods())
        {
            period.setPeriodType(type);
        }
    }

    /*
     * Returns <code>true</code> if the scenario matrix is interval based; otherwise, <code>false</code>.
     */
    public boolean isIntervalBased()
    {
        // Decided by the first period alone, so at least one period must exist: a horizon of 0 or
        // more means interval based.
        return getPeriods().get(0).getHorizon() >= 0;
    }

    /*
     * Returns true if the scenario matrix is mark-to-market; otherwise, false.
     */
    public boolean isMtM()
    {
        List<Period> periods = this.getPeriods();
        // An empty period list counts as mark-to-market; otherwise only the first period is
        // compared with Period.MTM_PERIOD.
        return CollectionUtils.isEmpty(periods) || Period.MTM_PERIOD.equals(this.getPeriods().get(0));
    }

    /**
     * Backs every period and risk factor accessor; only makeVariableHistory replaces it.
     */
    private StressMatrix _matrix = new StressMatrix();

    private StressMatrix getStressMatrix()
    {
        return _matrix;
    }

    public List<Period> getPeriods()
    {
        return getStressMatrix().getPeriods();
    }

    public int addPeriod(Period p)
    {
        return getStressMatrix().addPeriod(p);
    }

    public List<String> getRiskFactors()
    {
        return getStressMatrix().getVariables();
    }

    public RiskFactorStress getRiskFactorStress(String var)
    {
        // The name goes through scrubCtrl, as it does in setValue, so lookups use the same key
        // form that writes stored.
        return getStressMatrix().getStress(scrubCtrl(var));
    }

    public double getValue(String rf, Period period)
    {
        return getStressMatrix().getValue(scrubCtrl(rf), period);
    }

    public void setValue(String rf, Period period, double value)
    {
		// Period type rules before storing. A scenario with a blank type adopts a non-blank period
		// type. An implicit scenario type accepts only implicit periods. Otherwise the period must
		// be non-implicit and have the same type ignoring case: assuming neither is implicit,
		// scenario "M" with period "m" is stored, while "M" with "Q" throws.
		String scenType = this.getPeriodType();
		String periodType = period.getPeriodType();
		if (StringUtils.isBlank(scenType))
		{
			// sanity
			if (StringUtils.isNotBlank(periodType))
				this.setPeriodType(periodType);
		}
		else if (IntervalType.isImplicit(scenType))
		{
			if (!period.isImplicit())
				throw new IllegalArgumentException(I18NResolver.getText("scenario.invalid.periodType.txt"));
		}
		else if (IntervalType.isImplicit(periodType)
		 || !StringUtils.equalsIgnoreCase(periodType, scenType))
		{
			throw new IllegalArgumentException(I18NResolver.getText("scenario.invalid.periodType.txt"));
		}

        getStressMatrix().setValue(scrubCtrl(rf), period, value);
    }

    /*
     * These are methods for operating on the "variable stresses", not to be confused with the
     * scenario matrix.
     */
    @JsonIgnore
    public List<String> getVariables()
    {
        // Projects each VariableStress to its variable name.
        Transformer xform = new Transformer()
        {
            @Override
            public Object transform(Object element)
            {
                VariableStress vs = (VariableStress) element;
                return vs.getVariable();
            }
        };

        // ensure unique
        List<String> list = new ArrayList<>();
        // The LinkedHashSet drops exact duplicate names while keeping first-seen order, so a
        // variable with several rule entries appears once.
        list.addAll(CollectionUtils.collect(this._variableStresses, xform, new LinkedHashSet<>()));

        return list;
    }

    private List<VariableStress> _variableStresses = new ArrayList<>();

    public List<VariableStress> getVariableStresses()
    {
        // Read-only view; within this class only setValue adds to the list.
        return Collections.unmodifiableList(this._variableStresses);
    }

    public VariableStress getVariableStress(String var, RuleType ruleType, String ruleValue)
    {
        for(VariableStress stress : _variableStresses)
        {
            // Variable names match ignoring case, while rule type and rule value must match
            // exactly, with two nulls counting as equal.
            if(stress.getVariable().equalsIgnoreCase(var)
                    && ObjectUtils.equals(stress.getRuleType(), ruleType)
                    && StringUtils.equals(stress.getRuleValue(), ruleValue))
            {
                return stress;
            }
        }
        return null;
    }

    public String getValue(String var, RuleType ruleType, String ruleValue)
    {
        VariableStress stress = getVariableStress(var, ruleType, ruleValue);
        // null means no stress matches that variable and rule pair.
        return stress == null ? null : stress.getChangeValue();
    }

    public void setValue(String var, PerturbType pertType, String value)
    {
        // Stores a stress with a null rule type and a null rule value.
        setValue(var, pertType, value, null, null);
    }

    public void setValue(String var, PerturbType pertType, String value, RuleType ruleType, String ruleValue)
    {
        if(StringUtils.isEmpty(var))
        {
            throw new IllegalArgumentException(I18NResolver.getText("scenario.import.missing.variable.txt"));
        }
        // Acts as an upsert. A matching entry keeps its original name casing and list position,
        // and only its perturb type and change value are replaced; with no match, a new entry is
        // appended.
        VariableStress stress = getVariableStress(var, ruleType, ruleValue);
        if(stress == null)
        {
            stress = new VariableStress(var);
            stress.setRuleType(ruleType);
            stress.setRuleValue(ruleValue);
            this._variableStresses.add(stress);
        }
        stress.setPertType(pertType);
        stress.setChangeValue(value);
    }
}

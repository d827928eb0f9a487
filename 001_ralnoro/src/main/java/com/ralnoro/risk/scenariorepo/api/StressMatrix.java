package com.ralnoro.risk.scenariorepo.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * Grid of stress values indexed by variable and period. Periods are kept sorted so binarySearch
 * can find them. Each variable's perturbation list is parallel to periods: entry i belongs to
 * periods.get(i).
 */
public class StressMatrix
{
	/**
	 * Periods associated with this stress.
	 */
	private List<Period> periods = new ArrayList<>();

	/**
	 * List of Periods associated with this matrix.
	 * 
	 * @return list of Period
	 */
	public List<Period> getPeriods()
	{
		// Read-only view, so callers cannot insert a period without the perturbation lists being
		// widened to match.
		return Collections.unmodifiableList(periods);
	}

	/**
	 * Used to add a new Period to the matrix. The members of existing stresses are
	 * adjusted to account for this addition.
	 * 
	 * @param period
	 *            Period to be added.
	 * @return int index of the identified period (within the periods list).
	 */
	public int addPeriod(Period period)
	{
		// binarySearch needs Period to be Comparable and the list to be sorted. A negative result
		// encodes the insertion point; for example -3 means index 2.
		int pos = Collections.binarySearch(this.periods, period);
		if (pos < 0)
		{
			pos = -pos - 1;
			doAddPeriod(pos, period);
		}
		// If the period is already present, the existing index is returned and nothing is added.
		return pos;
	}

	/**
	 * Matrix of values - one per variable/period.
	 */
	private Map<String, RiskFactorStress> stresses = new LinkedCaseInsensitiveMap();

	/**
	 * Retrieve all the stress values associated with the named variable.
	 * 
	 * @param variable
	 *            String name of the variable.
	 * @return RiskFactorStress the stress data associated with the named variable. If the
	 *         variable is not known, null is returned.
	 */
	public RiskFactorStress getStress(String variable)
	{
		// Lookup ignores case because the map is a LinkedCaseInsensitiveMap, so "GDP" and "gdp"
		// are the same variable.
		return stresses.get(variable);
	}

	/**
	 * List of variables known to the matrix.
	 * 
	 * @return List of String.
	 */
	@Transient
	@JsonIgnore
	public List<String> getVariables()
	{
		// Copied in insertion order, with each variable's case as it was first stored.
		List<String> keys = new ArrayList<String>(stresses.keySet());
		return Collections.unmodifiableList(keys);
	}

	/**
	 * Test if the stressed value has been defined for the named variable at the given
	 * period.
	 * 
	 * @param variable
	 *            String variable name.
	 * @param period
	 *            Period when stress is applied.
	 * @return boolean true if defined, false otherwise
	 */
	public boolean hasValue(String variable, Period period)
	{
		int pos = Collections.binarySearch(this.periods, period);
		if (pos < 0)
		{
			return false;
		}
		RiskFactorStress stress = getStress(variable);
		if (stress == null)
		{
			return false;
		}
		List<Double> perts = stress.getPerturbations();
		// A list may be shorter than periods, so the index is checked first.
		if (pos >= perts.size())
		{
			return false;
		}
		Double value = perts.get(pos);
		// NaN marks a cell that has not been set; doAddPeriod fills new cells with it.
		return value != null && !value.isNaN();
	}

	/**
	 * Retrieve the stressed value associated with the variable at the given period.
	 * 
	 * @param variable
	 *            String variable name.
	 * @param period
	 *            Period when the stress is applied.
	 * @return double stress value
	 * @exception IllegalArgumentException
	 *                if period or variable is not found in the set of known ones
	 */
	public double getValue(String variable, Period period)
	{
		RiskFactorStress stress = getStress(variable);
		if (stress == null)
		{
			throw new IllegalArgumentException();
		}
		List<Double> perts = stress.getPerturbations();

		int pos = Collections.binarySearch(this.periods, period);
		if ((pos < 0) || (pos >= perts.size()))
		{
			throw new IllegalArgumentException("period not found");
		}
		// Can return NaN for a cell that was never set; hasValue separates that case.
		return perts.get(pos).doubleValue();
	}

	/**
	 * Set the stressed value associated with the named variable at a given period. An
	 * unknown period is added to the matrix; an unknown variable gets a new stress entry.
	 * 
	 * @param riskFactor
	 *            String variable name.
	 * @param period
	 *            Period when stress is applied.
	 * @param value
	 *            double stress value to apply to the variable at the time.
	 */
	public void setValue(String riskFactor, Period period, double value)
	{
		int pos = Collections.binarySearch(this.periods, period);
		if (pos < 0)
		{
			pos = -pos - 1;
			doAddPeriod(pos, period);
		}
		else
		{ // replace to be sure to pick up name/start/end
			// Uses the stored instance, which compares equal but may carry a different name, start
			// or end.
			period = this.periods.get(pos);
		}

		RiskFactorStress stress = getStress(riskFactor);
		if (stress == null)
		{
			// A new stress is sized to the current period count. This runs after any period
			// insertion, so pos is always in range.
			stress = new RiskFactorStress(periods.size());
			stress.setRiskFactor(riskFactor);
			stresses.put(riskFactor, stress);
		}

		stress.setPerturbation(pos, value);
	}

	/**
	 * The period is inserted into the list of periods and existing stresses are adjusted
	 * accordingly.
	 * 
	 * @param index
	 *            position in the periods list
	 * @param period
	 *            Period to insert
	 */
	private void doAddPeriod(int index, Period period)
	{
		this.periods.add(index, period);
		// Inserts NaN at the same index in every stress so all lists stay aligned with periods.
		for (RiskFactorStress stress : stresses.values())
		{
			stress.addPerturbation(index, Double.NaN);
		}
	}
}

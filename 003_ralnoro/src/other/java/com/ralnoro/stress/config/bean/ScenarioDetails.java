/*
 * Extends Scenario with a grid of stress values by period and variable, held in a private
 * StressMatrix. Every period, variable and value accessor delegates to that matrix. The class
 * annotations bind this type to ScenarioDetailReader and ScenarioDetailWriter. Period type is
 * shared state. setPeriodType pushes it to every existing period, and setValue either adopts the
 * period's type when none is set or rejects a period of a different type.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.risk.scenarios.Period;
import com.ralnoro.risk.scenarios.Stress;
import com.ralnoro.risk.scenarios.StressMatrix;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.Utils;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.MediaType;

/**
 * Provides the bean representation of a Scenario with its details.
 * 
 * <p>
 * The main things this class does are
 * <ul>
 * <li>Override <code>hasDetails()</code> to return true.
 * <li>Override <code>setPeriodType</code> so that it propagates to the Period instances.
 * <li>Hook up JSON Serializers and Deserializers in class annotations.
 * <li>Provide convenience accessors and mutators for the underlying StressMatrix.
 * </ul>
 */
@JsonDeserialize(using = ScenarioDetailReader.class)
@JsonSerialize(using = ScenarioDetailWriter.class)
public class ScenarioDetails extends Scenario {
	public static final MediaType MEDIA_TYPE = new MediaType("application", "vnd.sas.risk.scenario+json",
			Charset.forName("utf-8"));
	public static final String MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario+json;charset=utf-8";
	public static final String VARIABLE_HISTORY_SCENARIO = "__VARIABLE_HISTORY_DATA__";

	public static boolean isVariableHistory(Scenario scenario) {
		// Compares by name only, so the scenario's name must be non-null.
		return (scenario.getName().equals(VARIABLE_HISTORY_SCENARIO));
	}

	int dateIndex = -1;

	@Override
	public boolean hasDetails() {
		return true;
	}

	@Override
	public void setPeriodType(String type) {
		super.setPeriodType(type);
		// Only periods already added are updated; periods added later keep their own type.
		for (Period period : getPeriods())
			period.setPeriodType(type); // cascade to periods...
	}

	/**
	 * Created per instance, and nothing in this class replaces it.
	 */
	private StressMatrix _matrix = new StressMatrix();

	private StressMatrix getStressMatrix() {
		return _matrix;
	}

	public List<Period> getPeriods() {
		return getStressMatrix().getPeriods();
	}

	public int addPeriod(Period p) {
		return getStressMatrix().addPeriod(p);
	}

	@Transient
	@JsonIgnore
	public List<String> getVariables() {
		return getStressMatrix().getVariables();
	}

	@Transient
	@JsonIgnore
	public Map<String, Stress> getStresses() {
		// Builds a new map on each call, ordered like getVariables.
		LinkedHashMap<String, Stress> map = new LinkedHashMap<String, Stress>();
		for (String key : getVariables())
			map.put(key, getStress(key));
		return map;
	}

	public Stress getStress(String var) {
		return getStressMatrix().getStress(var);
	}

	public double getValue(String var, Period period) {
		return getStressMatrix().getValue(var, period);
	}

	public void setValue(String var, Period period, double value) {
		// With no scenario type set, the period's type is adopted. After that, a period whose type
		// differs from the scenario's throws StressException, with the scenario's type as the
		// message argument, and nothing is stored. The period's own type must be non-null for the
		// comparison.
		String scenType = getPeriodType();
		if (scenType == null)
			setPeriodType(period.getPeriodType());
		else if (!(period.getPeriodType()).equals(scenType))
			throw new StressException("services.scenario.invalid.periodType.fmt.txt", new Object[] {getPeriodType()});
		getStressMatrix().setValue(var, period, value);
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}

/*
 * ScenarioDetails adds a matrix of periods, variables and stress values to the scenario summary,
 * held in one StressMatrix that every period, variable and value accessor delegates to. It
 * serializes with its own reader and writer and a fuller media type than Scenario. setValue keeps
 * the scenario on a single period type: the first value fixes the type when none is set, and
 * setPeriodType pushes the type down to every period already in the matrix.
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

@JsonDeserialize(using = ScenarioDetailReader.class)
@JsonSerialize(using = ScenarioDetailWriter.class)
public class ScenarioDetails extends Scenario {
	
	public final static MediaType MEDIA_TYPE = new MediaType("application","vnd.sas.risk.scenario+json",Charset.forName("utf-8"));
	public final static String MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario+json;charset=utf-8";

	public static final String VARIABLE_HISTORY_SCENARIO = "__VARIABLE_HISTORY_DATA__";
	
	/** check a scenario to see if it is the Variable History baseline
	 * @param scenario
	 * @return
	 */
	public static boolean isVariableHistory(Scenario scenario) {
		// The match is exact and case-sensitive, unlike findByName.
		return scenario.getName().equals(VARIABLE_HISTORY_SCENARIO);
	}
	
	int dateIndex = -1;

	/** indicate that this is a scenario view with periods, variables and values. 
	 * @return true always for Details
	 */
	@Override
	public boolean hasDetails() {
		return true;
	}
	
	/** include propagation of periodType to its periods */
	@Override
	public void setPeriodType(String type) {
		// The stored type is set first, then copied onto the periods already added; periods added
		// later keep whatever type they carry.
		super.setPeriodType(type);
		for (Period period : getPeriods() ) {
			period.setPeriodType(type);
		}
	}

	//-------------------------- scenario matrix wrapper -----------------------------//
	
	// holds periods, variables, stress values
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

	@Transient @JsonIgnore
	public List<String> getVariables() {
		return getStressMatrix().getVariables();
	}

	@Transient @JsonIgnore
	public Map<String, Stress> getStresses() {
		// A LinkedHashMap keeps the stresses in the order getVariables returns.
		LinkedHashMap<String, Stress> map = new LinkedHashMap<String, Stress>();
		for ( String key : getVariables() ) {
			map.put(key, getStress(key));
		}
		return map;
	}

	public Stress getStress(String var) {
		return getStressMatrix().getStress(var);
	}

	public double getValue(String var, Period period) {
		return getStressMatrix().getValue(var, period);
	}
	

	public void setValue(String var, Period period, double value) {
		
		// For example, with no type set, a value on a "Quarter" period makes the scenario
		// "Quarter". A later "quarter" period passes, because case is ignored, while a "Month"
		// period throws.
		String scenType = this.getPeriodType();
		if (scenType==null) {
			this.setPeriodType(period.getPeriodType());
		}
		else if (!period.getPeriodType().equalsIgnoreCase(scenType)) {
			// The check runs before the matrix write, so a rejected value leaves the matrix
			// unchanged.
			throw new StressException("services.scenario.invalid.periodType.fmt.txt", new Object[]{getName(), getPeriodType()});
		}
		
		getStressMatrix().setValue(var, period, value);
	}


	//-------------------------- common members -----------------------------//	
	
	@Override
	public String toString() {
		return Utils.toLogString(this);
	}

}

/*
 * Extends Scenario with a stress matrix that holds periods, variables and one value per variable
 * and period, and hooks the custom JSON reader and writer into Jackson. Values enter through
 * setValue, which keeps every period on the scenario's single period type, while setPeriodType
 * pushes a new type onto the periods already stored. Static helpers build and recognize the
 * internal scenario that stores variable history under a reserved name.
 */
package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.LinkUtils;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.MediaType;

@JsonDeserialize(using=ScenarioDetailReader.class)
@JsonSerialize(using=ScenarioDetailWriter.class)
public class ScenarioDetails extends Scenario {

	public static final MediaType MEDIA_TYPE =
			new MediaType("application", "vnd.sas.risk.scenario+json", Charset.forName("utf-8"));
	/**
	 * The same media type as MEDIA_TYPE, as a plain string for links.
	 */
	public static final String MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario+json;charset=utf-8";

	// internal scenario to store variable history
	public static final String VARIABLE_HISTORY_SCENARIO = "__VARIABLE_HISTORY_DATA__";

	public static boolean isVariableHistory(Scenario scenario) {
		// Compares by exact name, so getName must not return null.
		return scenario.getName().equals(VARIABLE_HISTORY_SCENARIO);
	}
	
	public static ScenarioDetails makeVariableHistory(String description, Date historyDate) {
		ScenarioDetails history = new ScenarioDetails();
		history.setName(VARIABLE_HISTORY_SCENARIO);
		history.setDescription(description);
		// The history date is kept as the creation timestamp.
		history.setDateCreated(new Timestamp(historyDate.getTime()));
		return history;
	}

	@Override
	public boolean hasDetails() {
		return true;
	}

    @Override
    protected String getMediaType() {
        return MEDIA_TYPE_VALUE;
    }

    @Override
	public List<Link> getLinks() {
		List<Link> links = super.getLinks();
		// A restId of 0 means the scenario has no REST id yet, so no update link is offered.
		if (getRestId() != 0 && canUserUpdate()) {
			links.add(LinkUtils.makeLink("PUT", "update", "/scenarios/" + getRestId(), getMediaType()));
		}
		return links;
	}

	@Override
	public void setPeriodType(String type) {
		super.setPeriodType(type);
		// update periods
		for(Period period : getPeriods()) {
			// Keeps each stored period's type equal to the scenario's.
			period.setPeriodType(type);
		}
	}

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

	public Stress getStress(String var) {
		return getStressMatrix().getStress(var);
	}

	public double getValue(String var, Period period) {
		return getStressMatrix().getValue(var, period);
	}

	public void setValue(String var, Period period, double value) {
		// ensure the input period type is the same as the scenario period type
		String scenType = getPeriodType();
		String periodType = period.getPeriodType();
		// The first non-empty period type becomes the scenario's type; later periods must match it
		// ignoring case, e.g. once "Q" is set, "q" passes and "M" throws.
		if (StringUtils.isEmpty(scenType)) {
			if (!StringUtils.isEmpty(periodType)) {
				// define scenario period type
				setPeriodType(periodType);
			}
		} else if (!StringUtils.equalsIgnoreCase(periodType, scenType)) {
			// reject a period type that differs from the scenario's
			throw new IllegalArgumentException(I18NResolver.getText("scenario.invalid.periodType.fmt", getPeriodType()));
		}
		// Reached only after the type check passes, so a rejected period stores nothing.
		getStressMatrix().setValue(var, period, value);
	}
}

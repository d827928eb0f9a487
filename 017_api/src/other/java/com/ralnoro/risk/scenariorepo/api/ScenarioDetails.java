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

@JsonDeserialize(using = ScenarioDetailReader.class)
@JsonSerialize(using = ScenarioDetailWriter.class)
public class ScenarioDetails extends Scenario {

  /** if the internal name is this value, the object is a "variable history" meta-scenario. */
  public static boolean isVariableHistory(final Scenario scenario) {
    // Throws NullPointerException if the name is null, which setName never stores.
    return scenario.getName().equals("__VARIABLE_HISTORY_DATA__");
  }

  /** creates a variable history "scenario" with a specific description, with an empty matrix. */
  public static ScenarioDetails makeVariableHistory(final String description, final Date historyDate) {
    return makeVariableHistory(description, historyDate, new StressMatrix());
  }

  /** creates a variable history "scenario" containing a specified matrix, with the specified description. */
  public static ScenarioDetails makeVariableHistory(final String description, final Date historyDate, final StressMatrix body) {
    final ScenarioDetails history = new ScenarioDetails();
    history.setName("__VARIABLE_HISTORY_DATA__");
    history.setDescription(description);
    // historyDate must be non-null; its millisecond value becomes the creation timestamp.
    history.setDateCreated(new Timestamp(historyDate.getTime()));
    // Assigns the caller's matrix directly, so later changes through either reference are shared.
    history._matrix = body;
    return history;
  }

  @Override
  public boolean hasDetails() {
    return true;
  }

  /** media type denoting variable stress details */
  @Override
  public String getMediaType() {
    return "application/vnd.sas.risk.scenario+json;charset=utf-8";
  }

  //************************************************************************
  //******************** VARIABLE HISTORY PROCESSING

  /**
   * sets the scenario period type and propagates it to all periods of the matrix
   */
  @Override
  public void setPeriodType(final String type) {
    super.setPeriodType(type);
    // The base constructor runs Scenario field setup before _matrix is set, so this override must
    // only be reached after construction; setters called from a superclass constructor would hit a
    // null matrix.
    for (Period period : getPeriods())
      period.setPeriodType(type);
  }

  /** stress matrix version of the scenario */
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

  /** return the list of variables that appear in _matrix */
  public List<String> getRiskFactors() {
    return getStressMatrix().getVariables();
  }

  /** returns a RiskFactorStress object identified by a risk factor name. */
  public RiskFactorStress getRiskFactorStress(final String var) {
    return getStressMatrix().getStress(scrubCtrl(var));
  }

  /** scenario/variable history value lookup */
  public double getValue(final String rf, final Period period) {
    return getStressMatrix().getValue(scrubCtrl(rf), period);
  }

  /** scenario/variable history set a value. */
  public void setValue(final String rf, final Period period, double value) {
	String scenType = getPeriodType();
	String periodType = period.getPeriodType();
	// A scenario with no type takes its type from the first typed period written. An implicit
	// scenario takes only implicit periods, and an explicit one takes only periods of the same
	// type, compared ignoring case; any other mix is rejected before the matrix changes.
	if (StringUtils.isBlank(scenType)) {
		if (StringUtils.isNotBlank(periodType)) {
			setPeriodType(periodType);
		}
	} else if (IntervalType.isImplicit(scenType)) {
		if (!period.isImplicit()) {
			throw new IllegalArgumentException(I18NResolver.getText("scenario.invalid.periodType.fmt", getPeriodType()));
		}
	} else if (IntervalType.isImplicit(periodType)) {
		throw new IllegalArgumentException(I18NResolver.getText("scenario.invalid.periodType.fmt", getPeriodType()));
	} else if (!StringUtils.equalsIgnoreCase(periodType, scenType)) {
		throw new IllegalArgumentException(I18NResolver.getText("scenario.invalid.periodType.fmt", getPeriodType()));
	}
    getStressMatrix().setValue(scrubCtrl(rf), period, value);
  }

  //************************************************************************
  //******************** VARIABLE PROCESSING

  /** @return list of variables referenced by the scenario */
  @JsonIgnore
  public List<String> getVariables() {
    final Transformer xform = new Transformer() {
      @Override
      public Object transform(final Object item) {
        return ((VariableStress) item).getVariable();
      }
    };
    final List<String> list = new ArrayList<String>();
    // The LinkedHashSet keeps first-seen order and drops duplicates when a variable has several
    // rule stresses.
    list.addAll(CollectionUtils.collect(_variableStresses, xform, new LinkedHashSet<String>()));
    return list;
  }

  //******************** VARIABLE STRESS MANIPULATION

  /** stresses on independent variables */
  private List<VariableStress> _variableStresses = new ArrayList<VariableStress>();

  public List<VariableStress> getVariableStresses() {
    // The view is read-only; stresses are added only through setValue.
    return Collections.unmodifiableList(_variableStresses);
  }

  /** search for an existing variable stress. */
  public VariableStress getVariableStress(final String var, final RuleType ruleType, final String ruleValue) {
    for (VariableStress stress : _variableStresses) {
      // The variable name matches ignoring case but the rule value must match exactly, with null
      // equal only to null.
      if (stress.getVariable().equalsIgnoreCase(var)
          && ObjectUtils.equals(stress.getRuleType(), ruleType)
          && StringUtils.equals(stress.getRuleValue(), ruleValue))
        return stress;
    }
    return null;
  }

  /** lookup for existing variable stress value. */
  public String getValue(final String var, final RuleType ruleType, final String ruleValue) {
	  final VariableStress stress = getVariableStress(var, ruleType, ruleValue);
	  return stress == null ? null : stress.getChangeValue();
  }

  /** creates, or modifies, a base scenario variable stress. */
  public void setValue(final String var, final PerturbType pertType, final String value) {
    setValue(var,pertType,value,null,null);
  }

  /** creates, or modifies, a variable stress data. */
  public void setValue(final String var, final PerturbType pertType, final String value, RuleType ruleType, String ruleValue) {
    if (StringUtils.isEmpty(var))
      throw new IllegalArgumentException(I18NResolver.getText("scenario.import.missing.variable.txt"));

    // Lookup key is variable, rule type and rule value together, so the same variable can hold one
    // stress per rule.
    VariableStress stress = getVariableStress(var, ruleType, ruleValue);

    // create new stress for variable if not yet present
    if (stress == null) {
      stress = new VariableStress(var);
      stress.setRuleType(ruleType);
      stress.setRuleValue(ruleValue);
      _variableStresses.add(stress);
    }
    // Type and value are overwritten on every call, so a repeated call updates the existing stress
    // instead of adding a duplicate.
    stress.setPertType(pertType);
    stress.setChangeValue(value);
  }

}

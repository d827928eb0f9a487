package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.analytics.riskhp.api.CubeDetails;
import com.ralnoro.analytics.riskhp.api.CubeInfo;
import com.ralnoro.analytics.riskhp.api.CubeMetadata;
import com.ralnoro.analytics.riskhp.api.ItemType;
import com.ralnoro.analytics.riskhp.api.RiskFactor;
import com.ralnoro.analytics.riskhp.api.RiskFactorArray;
import com.ralnoro.analytics.riskhp.api.RiskFactorBase;
import com.ralnoro.analytics.riskhp.api.RiskFactorDriver;
import com.ralnoro.analytics.riskhp.api.RiskFactorGroup;
import com.ralnoro.analytics.riskhp.api.VariableTree;
import com.ralnoro.risk.scenariorepo.api.Period;
import com.ralnoro.risk.scenariorepo.api.PerturbType;
import com.ralnoro.risk.scenariorepo.api.RiskFactorStress;
import com.ralnoro.risk.scenariorepo.api.Scenario;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.services.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * A service that reads historical and shock data as well as derived variable definitions and creates
 * a fixed format scenario that does not require any further baseline data lookups or processing.
 */

public class FixedFormatService extends BaseService
  {
//============================================================================================
  /**
   * Generate a copy of the given scenario that is in fixed format. The copied scenario will
   * have all of the stress and factor shock data but no information about how to generate
   * that data.
   * @param scenario
   * @param histDate
   * @return
   * @throws java.lang.Exception
   */
  public ScenarioDetails toFixedFormat(ScenarioDetails scenario, Date histDate)
      throws Exception
    {
    // If no history date is passed in then the scenario's, the cube's or the user's is used.
    boolean histDateGiven = histDate != null;
    if (histDate == null)
      histDate = scenario.getHistoryDate();
    // When the scenario has no history date either, the user's history date from the base service
    // is used.
    if (histDate == null) // if still null use the users
      histDate = getUsersHistoryDate();

    CubeDetails cube = null;
    CubeMetadata snapshot = null;
    IntervalService.Alignment align = IntervalService.Alignment.S; // default alignment
    try
      {
      // Cube lookup happens only when the user may see cubes and the scenario names a data source.
      // Otherwise the alignment stays S and definitions come from the variable service.
      if (CubeService.canSeeCubes() && hasCubeAsDataSource(scenario)) // Look up the cube
        {
        cube = findCube(scenario);
        snapshot = cubeService.openCube(cube);
        // Only the first cube info is read; an empty list throws here before any copying starts.
        CubeInfo info = snapshot.getCubeInfos().get(0); // take the first

        align = IntervalService.Alignment.fromString(info.getAlignment());
        // A cube's run date replaces the scenario or user date only when the caller gave no date.
        // The run date is a day count, so it is scaled by 24*60*60 to seconds before conversion.
        if (!histDateGiven)  // Use the rundate (SAS date) as the history date
          histDate = new Date(DateUtil.SASDateTimeToJavaDate(info.getRunDate() * 24.0 * 60.0 * 60.0, null));
        }

      // Copy over the metadata info.
      ScenarioDetails fixed = Scenario.copyScenarioMeta(scenario, new ScenarioDetails());

      // Now need to fill in the periods and stresses
      if (scenario.isIntervalBased())
         doCopyIntervalBased(scenario, fixed, histDate, align);
      else
        doCopyDateBased(scenario, fixed);

      // Returns null when the scenario has no numeric positive baseline key. The copier must
      // tolerate a null baseline.
      ScenarioDetails baseline = loadBaseline(scenario);

      // Process each risk factor in turn.
      List<String> varNames = getVariableNames(scenario, baseline);
      // Definitions are fetched once for the union of stress and baseline names, so later lookups
      // never go back to the server.
      List<VariableTree.Node> nodes = snapshot != null ?
        cubeService.getVariableDefinitions(snapshot, varNames) :
        variableService.getVariableDefinitions(varNames, histDate);

      VariableCopier copier = new VariableCopier(new ContextIndex(nodes), scenario, baseline, fixed);
      // Only the stressed scenario's own risk factors drive copying. Baseline-only factors serve
      // as inputs to base values and are not copied themselves.
      for (String var : scenario.getRiskFactors())
        copier.copyVariable(var);

      return fixed;
      }
    finally
      {
      // The cube is closed only if it was opened, even when copying throws.
      if (snapshot != null)
        closeCube(cube);
      }
    }

  /**
   * Helper method to handle copying of an interval based scenario.
   * @param scenario
   * @param fixed
   * @param histDate
   * @param align
   * @throws java.lang.Exception
   */
  private void doCopyIntervalBased(ScenarioDetails scenario, ScenarioDetails fixed, Date histDate, IntervalService.Alignment align)
        throws Exception
    {
    // Horizons are collected in period order, and computed interval dates are added in the same
    // order. This keeps fixed period i aligned with original period i.
    List<Integer> hzns = new ArrayList();
    List<Period> periods = scenario.getPeriods();

    for (Period p : periods)
      hzns.add(p.getHorizon());

    IntervalService ivalSvc = getIntervalService();
    for (Date date : ivalSvc.computeIntervals(histDate, scenario.getPeriodType(), align, hzns))
      fixed.addPeriod(new Period(scenario.getPeriodType(), date));
    }

  /**
   * helper method for date based scenarios.
   * @param scenario
   * @param fixed
   */
  private void doCopyDateBased(ScenarioDetails scenario, ScenarioDetails fixed)
    {
    for (Period i : scenario.getPeriods())
      fixed.addPeriod(new Period(i.getPeriodType(), i.getDate()));
    }

  /**
   * Get the risk factor names from the stress and baseline scenarios. The union of these
   * two sets will provide the list of variables that must be loaded.
   * @param stress
   * @param baseline
   * @return
   */
  private List<String> getVariableNames(ScenarioDetails stress, ScenarioDetails baseline)
    {
    Set<String> names = new HashSet();
    names.addAll(stress.getRiskFactors());
    if (baseline != null)
      names.addAll(baseline.getRiskFactors());

    List<String> res = new ArrayList();
    res.addAll(names);
    return res;
    }

  /**
   * Does the given scenario have a cube assigned as a data source? If so, return true.
   * @param scenario
   * @return
   */
  private boolean hasCubeAsDataSource(ScenarioDetails scenario)
    {
    // Either a data source name or data source arguments is enough to treat the scenario as cube
    // backed.
    return StringUtils.isNotEmpty(scenario.getDataSourceName()) || StringUtils.isNotEmpty(scenario.getDataSourceArgs());
    }

  /**
   * locate the cube given the cube id and data source arguments specified in the
   * specified scenario.
   * @param scenario
   * @return
   * @throws java.lang.Exception
   */
  private CubeDetails findCube(ScenarioDetails scenario) throws Exception
    {
    // Empty data source arguments are passed as an empty string rather than null.
    return cubeService.getCube(scenario.getCubeId(), StringUtils.defaultIfEmpty(scenario.getDataSourceArgs(), ""));
    }

  /**
   * Close the context cube.
   * @param details
   * @throws java.lang.Exception
   */
  private void closeCube(CubeDetails details) throws Exception
    {
    cubeService.closeCube(details);
    }

  /**
   * Load the baseline scenario given in the specified metadata scenario attributes. If no baseline
   * is defined then return null.
   * @param scenario
   * @return
   * @throws java.lang.Exception
   */
  private ScenarioDetails loadBaseline(Scenario scenario) throws Exception
    {
    String baseline = scenario.getBaselineKey();
    // A non-numeric, empty or null key gives id 0, which means no baseline.
    int id = NumberUtils.isNumber(baseline) ? Integer.valueOf(baseline) : 0;
    return id > 0 ? repoService.getScenarioData(id) : null;
    }

  /**
   * This class stores the variable defintions requested from the cube or historical
   * backing tables to ensure that we need not go to the server for stuff that we've
   * already asked to use.
   */
  private class ContextIndex
    {
    private Map<String, RiskFactorBase> rfIndex;
    public ContextIndex(List<VariableTree.Node> nodes)
      {
      // Keys are matched without regard to case, so names from stresses and definitions need not
      // agree on case. Nodes of other item types are left out of the index.
      rfIndex = new LinkedCaseInsensitiveMap();
      for (VariableTree.Node node : nodes)
        {
        ItemType type = node.getType();
        if (type == ItemType.riskFactor || type == ItemType.riskFactorArray || 
            type == ItemType.riskFactorGroup || type == ItemType.riskFactorDriver)
          rfIndex.put(node.getName(), (RiskFactorBase) node.getVariable());
        }
      }
    public RiskFactorBase lookupRiskFactor(String var)
      {
      return rfIndex.get(var);
      }
    }

  /**
   * This class performs the recursive definitional lookup to determine the full
   * set of variables that we need to copy from the ssource scenario
   */
  private class VariableCopier
    {
    // The following are all instance variables and thus we should
    // not spawn multiple invocations concurrently.

    private ContextIndex index;
    private ScenarioDetails original;
    private ScenarioDetails baseline;
    private ScenarioDetails fixed;
    public VariableCopier(ContextIndex index, ScenarioDetails scenario, ScenarioDetails baseline, ScenarioDetails fixed)
      {
      this.index = index;
      this.original = scenario;
      this.baseline = baseline;
      this.fixed = fixed;
      }

    /**
     * A name with no indexed definition is silently skipped. A composite passes its own stress
     * down to every member it contains.
     */
    public void copyVariable(String var)
      {
      RiskFactorStress stress = original.getRiskFactorStress(var);
      RiskFactorBase rfb = index.lookupRiskFactor(var);
      if (rfb instanceof RiskFactor)
        doHandleRiskFactor(stress, (RiskFactor) rfb);
      else if (rfb instanceof RiskFactorArray)
        doHandleArray(stress, (RiskFactorArray) rfb);
      else if (rfb instanceof RiskFactorGroup)
        doHandleGroup(stress, (RiskFactorGroup) rfb);
      else if (rfb instanceof RiskFactorDriver)
        doHandleDriver(stress, (RiskFactorDriver) rfb);
      }

    private void doHandleRiskFactor(RiskFactorStress stress, RiskFactor rf)
      {
      if (rf == null)
        return;
      String rfName = rf.getName();

      // Skip risk factors that have already been copied
      if (fixed.getRiskFactorStress(rfName) != null)
        return;

      // Process each period in turn.
      List<Period> scenPrds = original.getPeriods();
      List<Period> fixPrds = fixed.getPeriods();
      // The loop assumes fixed has at least as many periods as the original, which the period copy
      // above ensures.
      for (int i=0; i<scenPrds.size(); i++)
        {
        // Passing the stress's own perturbation means a null stress here throws.
        double value = doComputeValue(original, stress, rfName, i, stress.getPerturbation(i));
        fixed.setValue(rfName, fixPrds.get(i), value);
        }
      }

    private void doHandleArray(RiskFactorStress stress, RiskFactorArray array)
      {
      if (array == null)
        return;
      for (String name : array.getRiskFactorNames())
        doHandleRiskFactor(stress, (RiskFactor) index.lookupRiskFactor(name));
      }

    private void doHandleGroup(RiskFactorStress stress, RiskFactorGroup group)
      {
      if (group == null)
        return;
      for (String name : group.getRiskFactorArrayNames())
        doHandleArray(stress, (RiskFactorArray) index.lookupRiskFactor(name));
      for (String name : group.getRiskFactorNames())
        doHandleRiskFactor(stress, (RiskFactor) index.lookupRiskFactor(name));
      }

    private void doHandleDriver(RiskFactorStress stress, RiskFactorDriver driver)
      {
      if (driver == null)
        return;
      // Drivers may nest drivers. A cycle among driver names would recurse without end.
      for (String name : driver.getRiskFactorDriverNames())
        doHandleDriver(stress, (RiskFactorDriver) index.lookupRiskFactor(name));
      for (String name : driver.getRiskFactorArrayNames())
        doHandleArray(stress, (RiskFactorArray) index.lookupRiskFactor(name));
      for (String name : driver.getRiskFactorNames())
        doHandleRiskFactor(stress, (RiskFactor) index.lookupRiskFactor(name));
      }

    private double doComputeValue(ScenarioDetails scen, RiskFactorStress stress, String var, int idx, double chg)
      {
      // A missing stress is resolved through ancestors and then the baseline, and a blank name is
      // taken from the stress. A stress that is still null fails at the base value lookup.
      if (StringUtils.isNotBlank(var) && stress == null)
        stress = lookupStress(scen, var);
      if (stress != null && StringUtils.isBlank(var))
        var = stress.getRiskFactor();
      double base = getBaseValue(scen, stress, var, idx);
      // A negative index means the value before the first period, which is the unstressed base.
      if (idx < 0)
        return base;
      // NaN means use this stress's perturbation for the period. Recursive base computations use
      // this so each earlier period takes its own shock.
      if (Double.isNaN(chg))
        chg = stress.getPerturbation(idx);

      switch (stress.getPertType())
        {
        case NONE:         return base;
        case VALUE:        return chg;
        case ABS:          return base + chg;
        // The time variants compound: the base is the previous period's stressed value. For
        // example, REL_TIME with base 100 and shocks 0.1, 0.1 gives 110 and then 121.
        case ABS_TIME:     return base + chg;
        case REL:          return base * (1 +chg);
        case REL_TIME:     return base * (1 +chg);
        case STD:
          RiskFactor rf = (RiskFactor) index.lookupRiskFactor(var);
          if (rf == null)
            return Double.NaN;
          RiskFactor vb = (RiskFactor) index.lookupRiskFactor(rf.getVolatilityByName());
          if (vb == null)
            return Double.NaN;
          // Level 2 shifts the value by chg volatilities. Level 1 applies the shift in log space;
          // for example, base 100, chg 2 and volatility 0.05 give 100*e^0.1, about 110.5.
          if (rf.getMeasurementLevel() == 2)
            return base + chg * vb.getBaseValue();
          else if (rf.getMeasurementLevel() == 1)
            {
            double delta = chg * vb.getBaseValue();
            // The exponent bounds keep Math.exp inside the double range. A shock outside them
            // gives NaN rather than infinity or zero.
            return (delta > MACLOGSMALL && delta < MACLOGBIG) ? base * Math.exp(delta) : Double.NaN;
            }
        }
      // Unknown measurement levels and missing volatility definitions all yield NaN instead of
      // throwing.
      return Double.NaN;
      }

    private double getBaseValue(ScenarioDetails scen, RiskFactorStress stress, String var, int idx)
      {
      PerturbType type = stress.getPertType();
      if (type == PerturbType.ABS_TIME || type == PerturbType.REL_TIME)
        return idx >=0 ? doComputeValue(scen, stress, var, idx-1, Double.NaN) : getBaseValueFromContext(var);

      int baseId = scen.getBaselineId();
      // A scenario without a baseline id, or the baseline itself, takes its base from the loaded definitions.
      if (baseId == 0 || scen == baseline)
        return getBaseValueFromContext(var);

      if (idx >= 0)
        {
        // The baseline's stressed value for the same period becomes the base. This is the context
        // value when the baseline has no stress for the variable.
        RiskFactorStress baseStress = lookupStress(baseline, var);
        if (baseStress != null)
          return doComputeValue(baseline, baseStress, var, idx, Double.NaN);
        }
      return getBaseValueFromContext(var);
      }

    private double getBaseValueFromContext(String var)
      {
      RiskFactor rf = (RiskFactor) index.lookupRiskFactor(var);
      return rf == null ? Double.NaN : rf.getBaseValue();
      }

    private RiskFactorStress lookupStress(ScenarioDetails scen, String var)
      {
      // Try and find a stress record for the variable we're looking at, otherwise look to see if we have a stress record
      // that is an ancestor (attribute is included in a composite) and use the ancestor's stress, otherwise look to see
      // if there's a baseline scenario and look there.
      RiskFactorStress stress = scen.getRiskFactorStress(var);
      if (stress != null)
        return stress;

      // try and find a ancestor
      for (String rfName : scen.getRiskFactors())
        if (isOrIsAncestor(var, rfName))
          return scen.getRiskFactorStress(rfName);

      // try for the baseline
      return scen.getBaselineId() == 0 || scen == baseline ? null : lookupStress(baseline, var);
      }

    private boolean isOrIsAncestor(String var, String rfName)
      {
      // Name comparison ignores case, matching the index.
      return rfName.equalsIgnoreCase(var) || isAncestorOf(var, rfName);
      }

    private boolean isAncestorOf(String var, String rfName)
      {
      RiskFactorBase rf = index.lookupRiskFactor(rfName);
      if (rf instanceof RiskFactorArray)
        {
        RiskFactorArray array = (RiskFactorArray) rf;
        return findDescendant(array.getRiskFactorNames(), var);
        }
      else if (rf instanceof RiskFactorGroup)
        {
        RiskFactorGroup group = (RiskFactorGroup) rf;
        return findDescendant(group.getRiskFactorNames(), var) || findDescendant(group.getRiskFactorArrayNames(), var);
        }
      else if (rf instanceof RiskFactorDriver)
        {
        RiskFactorDriver driver = (RiskFactorDriver) rf;
        return findDescendant(driver.getRiskFactorNames(), var) || findDescendant(driver.getRiskFactorArrayNames(), var) ||
          findDescendant(driver.getRiskFactorDriverNames(), var);
        }
      else
        return false;
      }

    /**
     * Descent is depth first through nested arrays, groups and drivers. A cyclic definition would
     * not terminate.
     */
    private boolean findDescendant(List<String> childNames, String varName)
      {
      for (String rfName : childNames)
        if (isOrIsAncestor(varName, rfName))
          return true;
      return false;
      }
    private static final double MACLOGBIG   = 709.782712893384;
    private static final double MACLOGSMALL = -708.3964185;
    }

//============================================================================================
  @Autowired
  public void setCubeService(CubeService svc) { cubeService = svc; }
  private CubeService cubeService;

  @Autowired
  public void setVariableService(IVariableService svc) { variableService = svc; }
  private IVariableService variableService;

  @Autowired
  public void setScenarioService(IScenarioRepoService svc) { repoService = svc; }
  private IScenarioRepoService repoService;

  private IntervalService getIntervalService() { return (IntervalService) _appContext.getBean("intervalService"); }
  }

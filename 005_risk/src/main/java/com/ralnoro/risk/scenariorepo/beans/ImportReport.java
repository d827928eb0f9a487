/*
 * Gathers scenarios into four lists as an import runs: added, updated, impacted, and variable
 * histories. Each add method appends without checking for duplicates. addVariableHistory first
 * checks the entry with ScenarioDetails.isVariableHistory and throws if the check fails.
 */
package com.ralnoro.risk.scenariorepo.beans;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.MediaType;

/**
 * Report of a scenario set import, listing the scenarios that were added, updated, or impacted, as well as the
 * variable histories involved in the import.
 */
public class ImportReport
{
  public static final MediaType REPORT_MEDIA_TYPE = new MediaType(
      "application",
      "vnd.sas.risk.scenario.report+json",
      Charset.forName("utf-8"));

  public static final String REPORT_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.report+json;charset=utf-8";

  public List<List<ScenarioDetails>> getReport ()
  {
    // The position in the list is the category: 0 adds, 1 updates, 2 impacts, 3 histories. The
    // outer list from Arrays.asList is fixed-size. It holds the live inner lists, so adds made
    // later still show through it.
    return Arrays.asList (adds, updates, impacts, histories);
  }

  private List<ScenarioDetails> adds = new ArrayList<ScenarioDetails>();
  public void addNewScenario (ScenarioDetails scenario)
  {
    adds.add (scenario);
  }

  private List<ScenarioDetails> updates = new ArrayList<ScenarioDetails>();
  public void addUpdatedScenario (ScenarioDetails scenario)
  {
    updates.add (scenario);
  }

  private List<ScenarioDetails> impacts = new ArrayList<ScenarioDetails>();
  public void addImpactedScenario (ScenarioDetails scenario)
  {
    impacts.add (scenario);
  }

  private List<ScenarioDetails> histories = new ArrayList<ScenarioDetails>();
  public void addVariableHistory (ScenarioDetails scenario)
  {
    // A rejected entry throws IllegalArgumentException and leaves the histories list unchanged.
    if (ScenarioDetails.isVariableHistory (scenario))
      histories.add (scenario);
    else
      throw new IllegalArgumentException ();
  }
}

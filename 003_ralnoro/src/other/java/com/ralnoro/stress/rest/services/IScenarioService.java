/*
 * Declares project-scoped scenario operations: lookup by project, key, name or key list, adding
 * full scenario details or metadata only, removal singly or in bulk, reading or importing Excel
 * uploads for an effective date, and a history lookup that maps time periods to a date and a
 * number.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.scenarios.IntervalType;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.util.Pair;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface IScenarioService {
	public List<Scenario> getScenarios(int projectKey);
	public Scenario getScenario(int scenarioKey);
	public Scenario getScenario(int projectKey, String scenarioName);
	public List<Scenario> getScenarios(List<Integer> scenarioKeys);
	public ScenarioDetails getScenarioData(int scenarioKey);
	/**
	 * Deprecated single add taking name, description and interval type; addScenarios and
	 * addScenarioMetas take lists instead.
	 */
	@Deprecated public Scenario addScenario(int projectKey, String name, String desc, IntervalType intervalType);
	public List<Scenario> addScenarios(int projectKey, List<ScenarioDetails> scenarios) throws Exception;
	public List<Scenario> addScenarioMetas(int projectKey, List<Scenario> scenarios) throws Exception;
	public void removeScenario(int projectKey, int scenarioKey);
	public void removeScenarios(List<Integer> scenarioKeys);
	public List<List<ScenarioDetails>> listExcelScenarios(int projectKey, MultipartFile file, Date effectiveDate) throws Exception;
	public List<Scenario> importExcelScenarios(int projectKey, MultipartFile file, Date effectiveDate) throws Exception;
	public Map<TimePeriod, Pair<Date, Double>> getHistory(String instInfo);
}

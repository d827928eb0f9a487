/*
 * Declares scenario master operations: listing, querying by name, fetching by key, reading or
 * importing Excel uploads for an effective date, adding and removing.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.web.multipart.MultipartFile;

public interface IScenarioMasterService {

	/**
	 * MediaType form of the string constant below; change both together.
	 */
	static final MediaType REPORT_MEDIA_TYPE = new MediaType("application",
			"vnd.sas.risk.scenario.report+json", java.nio.charset.Charset.forName("utf-8"));
	/**
	 * String form for annotation attributes, which accept only compile-time constants, not a
	 * MediaType object.
	 */
	static final String REPORT_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.report+json;charset=utf-8";

	List<ScenarioDetails> getScenarios() throws Exception;

	List<ScenarioDetails> queryScenarioData(String name) throws Exception;

	Scenario getScenarioByKey(int _scenarioKey) throws Exception;

	ScenarioDetails getScenarioData(int _scenarioKey) throws Exception;

	List<List<ScenarioDetails>> listExcelScenarios(MultipartFile file, Date effectiveDate) throws Exception;

	List<Scenario> importExcelScenarios(MultipartFile file, Date effectiveDate) throws Exception;

	List<Scenario> addScenarios(List<ScenarioDetails> scenarioDetails) throws Exception;

	void removeScenario(Scenario scn) throws Exception;
}

/*
 * Declares scenario library operations: listing, querying, fetching, importing from Excel, adding
 * and removing scenarios, plus the media type for scenario reports.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.web.multipart.MultipartFile;

public interface IScenarioMasterService{
	
	/**
	 * Built once when the interface initializes; interface fields are implicitly static final, and
	 * UTF-8 is a charset every Java platform supports.
	 */
	public final static MediaType REPORT_MEDIA_TYPE = new MediaType("application","vnd.sas.risk.scenario.report+json", Charset.forName("utf-8"));
	/**
	 * The same media type as a String, for places such as annotation attributes that need a
	 * compile-time constant.
	 */
	public final static String REPORT_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.report+json;charset=utf-8";
	public List<ScenarioDetails> listScenarioDetails() throws Exception;
	public List<Scenario> listScenarios() throws Exception;
	public List<ScenarioDetails> queryScenarioDetails(String scenarioNames, Date partitionDate) throws Exception;
	public Scenario getScenarioById(int scenarioId) throws Exception;
	public ScenarioDetails getScenarioDetails(int scenarioId, Date partitionDate) throws Exception;
	public List<List<ScenarioDetails>> listExcelScenarios(MultipartFile multipartFile, Date horizon) throws Exception;
	public List<Scenario> importExcelScenarios(MultipartFile multipartFile, Date horizon) throws Exception;
	
	public List<Scenario> addScenarios(List<ScenarioDetails> toAdd) throws Exception;

	public void removeScenario(Scenario scenario) throws Exception;
}

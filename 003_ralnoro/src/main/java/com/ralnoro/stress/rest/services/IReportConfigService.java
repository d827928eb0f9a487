/*
 * Declares a two-level contract: report config categories are listed per project, and report
 * configs are listed per category by its int key. Both name lookups return int keys, and every
 * delete method declares a checked Exception.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportConfigCategory;

import java.util.List;

/**
 * Report Config services
 */
public interface IReportConfigService {

	// Report Config Category
	List<ReportConfigCategory> listReportConfigCategories(int projectId);
	ReportConfigCategory getReportConfigCategory(int reportConfigCategoryKey);
	ReportConfigCategory createReportConfigCategory(ReportConfigCategory category);
	int getReportConfigCategoryKeyByNameCaseInsensitive(int projectId, String name);
	void updateReportConfigCategory(ReportConfigCategory category);
	void deleteReportConfigCategory(int reportConfigCategoryKey) throws Exception;
	void deleteReportConfigCategories(List<Integer> reportConfigCategoryKeys) throws Exception;

	// Report Config
	public ReportConfig createReportConfig(ReportConfig reportConfig)  throws Exception ;
	public List<ReportConfig> listReportConfigs(int reportConfigCategoryKey);
	public ReportConfig getReportConfig(int reportConfigKey);
	/**
	 * Takes a report config type string besides the category key and name, unlike the
	 * category-level lookup, which needs only the project id and name.
	 */
	int getReportConfigKeyByNameCaseInsensitive(int reportConfigCategoryKey, String name, String reportConfigType);
	public ReportConfig updateReportConfig(ReportConfig reportConfig) throws Exception;
	public void deleteReportConfig(int reportConfigKey) throws Exception;

	List<String> listReportTemplates();
}

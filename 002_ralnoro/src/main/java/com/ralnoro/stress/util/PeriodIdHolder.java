/*
 * Fetches the period ids from the hierarchy service on first use and then returns the cached list.
 */
package com.ralnoro.stress.util;

import com.ralnoro.stress.rest.services.HierarchyService;

import java.util.List;

public class PeriodIdHolder {

	private List<String> periodIds;

	public List<String> getPeriodIds() {
		if (periodIds == null) {
			periodIds = HierarchyService.hierarchyService.listPeriodIds();
		}
		return periodIds;
	}
}

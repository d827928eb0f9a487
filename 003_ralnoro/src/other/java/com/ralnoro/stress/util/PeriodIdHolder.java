/*
 * Fetches the period id list from the hierarchy service on the first call and returns that list
 * afterwards.
 */
package com.ralnoro.stress.util;

import com.ralnoro.stress.rest.services.IHierarchyService;

import java.util.List;

public class PeriodIdHolder {

	private final IHierarchyService hierService;
	private List<String> periodIds;

	public PeriodIdHolder(IHierarchyService hierService) {
		this.hierService = hierService;
	}

	public List<String> getPeriodIds() {
		// A null result is not kept, so the next call asks the service again.
		if (periodIds == null) {
			periodIds = hierService.listPeriodIds();
		}

		return periodIds;
	}
}

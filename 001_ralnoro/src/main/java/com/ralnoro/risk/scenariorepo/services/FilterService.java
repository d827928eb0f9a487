/*
 * Declares a service that lists, adds and deletes filters given as strings.
 */
package com.ralnoro.risk.scenariorepo.services;

import java.util.List;

public interface FilterService {

	public List<String> getFilters();
	
	public void addFilters(List<String> filters);
	
	public void deleteFilters(List<String> filters);
}

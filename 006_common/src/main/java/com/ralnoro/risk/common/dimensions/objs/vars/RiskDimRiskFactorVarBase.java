/*
 * Declares the fields shared by risk factor curves and risk factor variables: currency and
 * from-currency strings, a category list and name-pair mappings, each as a get/set pair.
 */
package com.ralnoro.risk.common.dimensions.objs.vars;

import com.ralnoro.risk.common.dimensions.objs.RiskDimNamePair;

import java.util.List;

/**
 * This interface defines a RiskDimRiskFactorVarBase definition object.
 * 
 */
public interface RiskDimRiskFactorVarBase extends RiskDimVariable {

	public String getCurrency();

	public void setCurrency(String szValue);

	public String getFromCurrency();

	public void setFromCurrency(String szValue);
	
	public List<String> getCategories();
	
	public void setCategories (List<String> list);
	
	public RiskDimNamePair[] getMappings();

	public void setMappings(RiskDimNamePair[] pairs);
}

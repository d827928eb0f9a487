/*
 * Builds a selective snapshot of cube metadata, copying only the properties whose key names are
 * passed as selectors. The metadata constructor takes the id from the cube details and takes name,
 * label, type, run date and alignment from the first cube info. It then copies filters, instrument
 * variables, risk factors, arrays, drivers and groups, each gated by include, and an empty
 * selector list keeps everything. The no-arg constructor instead starts every list empty so that
 * setters can fill the bean.
 */
package com.ralnoro.risk.scenariorepo.api;

import com.ralnoro.analytics.riskhp.api.CubeInfo;
import com.ralnoro.analytics.riskhp.api.CubeMetadata;
import com.ralnoro.analytics.riskhp.api.RiskFactor;
import com.ralnoro.analytics.riskhp.api.RiskFactorArray;
import com.ralnoro.analytics.riskhp.api.RiskFactorDriver;
import com.ralnoro.analytics.riskhp.api.RiskFactorGroup;
import com.ralnoro.analytics.riskhp.api.TypedVariable;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class StressContext {
	/**
	 * The metadata constructor always leaves out the risk factor group with this name, and it
	 * compares the name ignoring case, so "EXECUTION CONTROL VARIABLE" is dropped too.
	 */
	private static final String EXECUTION_CONTROL_VARIABLE = "Execution Control Variable";
	
	/**
	 * Selector keys: passing any of these to the metadata constructor limits the copy to those
	 * properties, matched ignoring case, so "RiskFactors" selects riskFactors.
	 */
	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	public static final String LABEL_FIELD = "label";
	public static final String TYPE_FIELD = "type";
	public static final String RUNDATE_FIELD = "runDate";
	public static final String FILTERS_FIELD = "filters";
	public static final String INSTVARS_FIELD = "instrumentVariables";
	public static final String RISK_FACTORS_FIELD = "riskFactors";
	public static final String ARRAYS_FIELD = "riskFactorArrays";
	public static final String GROUPS_FIELD = "riskFactorGroups";
	public static final String DRIVERS_FIELD = "riskFactorDrivers";
	
    private String id;
    private String name;
    private String label;
    private String type;
    private String runDate;
     
    /**
     * Every list starts empty rather than null here, while alignment keeps its default "S" and
     * version keeps 2.
     */
    public StressContext() {
    	filters = new ArrayList<Map<String,String>>(0);
        instrumentVariables = new ArrayList<TypedVariable>(0);
        riskFactors = new ArrayList<RiskFactor>(0);
        riskFactorArrays = new ArrayList<RiskFactorArray>(0);
        riskFactorDrivers = new ArrayList<RiskFactorDriver>(0);
        riskFactorGroups = new ArrayList<RiskFactorGroup>(0);
    }
    
    /**
     * Only the first cube info is read, so the metadata must hold at least one or get(0) throws.
     * Excluded scalar properties are set to null, and excluded lists are never assigned and stay
     * null because this constructor does not run the no-arg one. Alignment and links are copied
     * whatever the selectors.
     */
    public StressContext(CubeMetadata metadata, String ... fields) {
		CubeInfo cubeInfo = metadata.getCubeInfos().get(0);
		id = include(ID_FIELD, metadata.getCubeDetails().getId(), fields);
		name = include(NAME_FIELD, cubeInfo.getName(), fields);
		label = include(LABEL_FIELD, cubeInfo.getLabel(), fields);
		type = include(TYPE_FIELD, cubeInfo.getType(), fields);
		runDate = include(RUNDATE_FIELD, JsonUtils.sasDateToISO(cubeInfo.getRunDate()), fields);
		alignment = cubeInfo.getAlignment();
		
		List<Map<String, String>> metaFilters = metadata.getFilters();
		// Filters stay null when they are not selected and also when the metadata has none.
		if (include(FILTERS_FIELD, fields) && CollectionUtils.isNotEmpty(metaFilters)) {
			filters = new ArrayList<Map<String, String>>(0);
			for (Map<String, String> filter : metaFilters) {
				filters.add(filter);
			}		
		}

		if (include(INSTVARS_FIELD, fields)) {
			instrumentVariables = new ArrayList<TypedVariable>(0);
			for (TypedVariable instrumentVariable : metadata.getInstrumentVariables()) instrumentVariables.add(instrumentVariable);
		}
		
		if (include(RISK_FACTORS_FIELD, fields)) {
			riskFactors = new ArrayList<RiskFactor>(0);
			for (RiskFactor rf : metadata.getRiskFactors()) riskFactors.add(rf);
		}
		
		if (include(ARRAYS_FIELD, fields)) {
			riskFactorArrays = new ArrayList<RiskFactorArray>(0);
			for (RiskFactorArray rfArray : metadata.getRiskFactorArrays()) riskFactorArrays.add(rfArray);
		}
		
		if (include(DRIVERS_FIELD, fields)) {
			riskFactorDrivers = new ArrayList<RiskFactorDriver>(0);
			for (RiskFactorDriver rfDriver : metadata.getRiskFactorDrivers()) riskFactorDrivers.add(rfDriver);
		}
		
		if (include(GROUPS_FIELD, fields)) {
			riskFactorGroups = new ArrayList<RiskFactorGroup>(0);
			for (RiskFactorGroup rfGroup : metadata.getRiskFactorGroups()) {
				// Groups named as the execution control variable are skipped, and so are groups
				// that list neither array names nor risk factor names, so an empty group never
				// reaches callers.
				if (rfGroup.getName().toUpperCase().equals(EXECUTION_CONTROL_VARIABLE.toUpperCase())) continue;
				if (rfGroup.getRiskFactorArrayNames().size() > 0 || rfGroup.getRiskFactorNames().size() > 0) {
					riskFactorGroups.add(rfGroup);
				}
			}			
		}
		
		// Links pass through LinkUtils.rewriteLinks before being copied into this object's own
		// list.
		setLinks(LinkUtils.rewriteLinks(metadata.getLinks()));
	}
    
    /**
     * Returns value when the property is selected, else null; for example, with fields {"name"},
     * include(ID_FIELD, "42", fields) yields null.
     */
    private <T> T include(String property, T value, String ... fields) {
        return include(property,fields) ? value:null;
    }
    
    private boolean include(String property, String ... fields) {
    	// A null or zero-length selector array means every property is included.
    	if (ArrayUtils.isEmpty(fields)) return true;
    	for (String field : fields) {    		
    		if (StringUtils.equalsIgnoreCase(property, field)) return true;
    	}
    	return false;
    }
    

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRunDate() {
		return runDate;
	}

	public void setRunDate(String runDate) {
		this.runDate = runDate;
	}
	
	/**
	 * The "S" default lasts only for beans built by the no-arg constructor, because the metadata
	 * constructor overwrites it.
	 */
	private String alignment = "S";
	private List<TypedVariable> instrumentVariables;
	private List<RiskFactor> riskFactors;
	private List<RiskFactorArray> riskFactorArrays;
	private List<RiskFactorGroup> riskFactorGroups;
	private List<RiskFactorDriver> riskFactorDrivers;
    private List<Map<String, String>> filters;
	
	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public List<TypedVariable> getInstrumentVariables() {
		return instrumentVariables;
	}

	public void setInstrumentVariables(List<TypedVariable> instrumentVariables) {
		this.instrumentVariables = instrumentVariables;
	}

	public List<RiskFactor> getRiskFactors() {
		return riskFactors;
	}

	public void setRiskFactors(List<RiskFactor> riskFactors) {
		this.riskFactors = riskFactors;
	}

	public List<RiskFactorArray> getRiskFactorArrays() {
		return riskFactorArrays;
	}

	public void setRiskFactorArrays(List<RiskFactorArray> riskFactorArrays) {
		this.riskFactorArrays = riskFactorArrays;
	}

	public List<RiskFactorGroup> getRiskFactorGroups() {
		return riskFactorGroups;
	}

	public void setRiskFactorGroups(List<RiskFactorGroup> riskFactorGroups) {
		this.riskFactorGroups = riskFactorGroups;
	}

	public List<RiskFactorDriver> getRiskFactorDrivers() {
		return riskFactorDrivers;
	}

	public void setRiskFactorDrivers(List<RiskFactorDriver> riskFactorDrivers) {
		this.riskFactorDrivers = riskFactorDrivers;
	}

	public List<Map<String, String>> getFilters() {
		return filters;
	}

	public void setFilters(List<Map<String, String>> filters) {
		this.filters = filters;
	}

	private List<Link> links = new ArrayList<Link>();
	
	public List<Link> getLinks() {
		return links;
	}
	/**
	 * Clears and refills the existing list instead of replacing it, so a list obtained earlier
	 * from getLinks sees the new contents.
	 */
	public void setLinks(List<Link> links) {
		this.links.clear();
		this.links.addAll(links);
	}

	/**
	 * Starts at 2 for every new instance, and neither constructor changes it.
	 */
	private int version = 2;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}

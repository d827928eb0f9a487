package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;
import com.ralnoro.risk.common.regrpt.rptrend.elements.Locator;
import com.ralnoro.risk.common.regrpt.validation.input.Result;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationResultList;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.Fact;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 *  The class to convert a list of results to a format that DPM seeds can understand. Using the template
 *  specific report metadata, each individual assertion and its values are matched to the corresponding
 *  location of the cell in the Data point model. This ultimately helps to determine the locations of Error
 *  and warnings within the report.
 *  
 *  <br>Usage:
 * <pre>
 *      adapter = new XbrlDpmAdapter();
 *      adapter.setReportMetaData(metaData);
 *      Map<CellLocator,List<ErrorMsg>> errList = adapter.convertToDpm(valRes);
 * </pre>
 *  
 *  @see ReportMetaData, ValidationResultList, ValidationException, CellLocator, ErrorMsg
 */
public class XbrlDpmAdapter {
	private ReportMetaData metaData;
	private Map<CellLocator, List<ErrorMsg>> resultMap = new HashMap<CellLocator, List<ErrorMsg>>();
	private Set<String> nonBlockingVals;

	/**
	 * based on the assertion id determine if the assertion value is an error or warning
	 * @param res
	 * @return boolean
	 */
	private boolean isWarning(Result res) {
		// Assertions without an id, or with no non-blocking set, are always reported as errors.
		if( res.getAssertionId() == null)
			return false;
		if( nonBlockingVals==null )
			return false;
		else {
			if( nonBlockingVals.contains(res.getAssertionId()) )
				return true;
			return false;
		}
	}
	
	/**
	 * Sets the assertion ids whose failures are reported as warnings instead of errors
	 * @param nonBlockingValsSet
	 */
	public void setNonBlockingVals(Set<String> nonBlockingValsSet) {
		this.nonBlockingVals = nonBlockingValsSet;
	}
	
	/**
	 * Based on the report id, determine if the assertion or the self-validation needs to be converted to xls
	 * @param valReports
	 * @return
	 */
	public boolean checkValidReport(List<String> valReports) {
		// Matches when a validation report name contains the lower-cased part name, so partial
		// names also match.
		for (String metaReport: metaData.getReportParts() ) 
			for (String valRpt: valReports)
				if( valRpt.contains(metaReport.toLowerCase()))
					return true;
		return false;
	}
	
	/**
	 * return a map of CellLocator whose value is a list of error message associated with that location
	 * @param resList
	 * @return
	 * @throws ValidationException 
	 */
	public Map<CellLocator, List<ErrorMsg>> convertToDpm(ValidationResultList resList) throws ValidationException {
		// Results accumulate in the same map across calls; messages from an earlier call remain.
		populateResultMap(resList);
		return resultMap;
	}
	
	/**
	 * For each assertion that failed and is relevant for a specific template, identify the cell values that are associated with the failed
	 * assertion
	 * @param resList - list of all validation results
	 * @throws ValidationException
	 */
	private void populateResultMap(ValidationResultList resList) throws ValidationException  {
		List<Locator> loc;
		// A null result list leaves the map as it was.
		if( resList == null )
			return;
		List<CellLocator> locList;
		List<ErrorMsg> errorList;
		// The locator list is built once per call and shared by every failed assertion.
		loc = metaData.getFlattenedDataMap();
		for (Result valRes : resList.getResultList() ) {
			// Only failed assertions that name at least one report belonging to this metadata's
			// parts are mapped to cells.
			if( valRes.isAssertionPassed() || valRes.getReportList() == null || !checkValidReport(valRes.getReportList()))
				continue;
			locList = getCellLocatorList( valRes.getExpressionMemberValueMap(), loc ); 
			for (CellLocator cell : locList) {
				errorList = resultMap.get(cell);
				if( errorList == null ) {
					errorList = new ArrayList<ErrorMsg>();
					// A cell hit by several assertions gets one message per assertion in its list.
					resultMap.put(cell,errorList);
				}
				errorList.add(new ErrorMsg(valRes.getMessage(), isWarning(valRes)));				
			}
		}
	}

	/**
	 * at the report trend level get a list of CellLocator objects corresponding to the list of facts
	 * @param valueMap
	 * @param loc
	 * @return
	 */
	private List<CellLocator> getCellLocatorList(Map<String, FactValue> valueMap, List<Locator> loc) {
		List<CellLocator> locList = new ArrayList<CellLocator>();
		for (Map.Entry<String, FactValue> dataPoint : valueMap.entrySet()) {
			locList.addAll( getCellLocatorListForFactList(dataPoint.getValue().getFactList(), loc) );
		}
		return locList;
	}

	/**
	 * for each fact get the corresponding cell location in the data point model
	 * @param factList
	 * @param loc - the locator list that was built while building the report trend
	 * @see ReportMetaData
	 * @return
	 */
	private List<CellLocator> getCellLocatorListForFactList(List<Fact> factList, List<Locator> loc ) {
		List<CellLocator> locList = new ArrayList<CellLocator>();
		CellLocator matchingLoc;
		for (Fact locFact : factList) {
			// Facts that match no locator are left out rather than reported.
			matchingLoc = getMatchingCellLoc( locFact.getName(), locFact.getScnMap(), loc );
			if( matchingLoc != null )
				locList.add(matchingLoc);
		}
		return locList;
	}

	/**
	 * based on the metric and scenario to find out if any find that can be associated with a Cell Location
	 * @param metric
	 * @param scnMap
	 * @param loc
	 * @return
	 */
	private CellLocator getMatchingCellLoc(String metric, Map<String, String> scnMap, List<Locator> loc) {
		CellLocator cell = null;
		for ( Locator locator : loc) {
			// strip default domains from within the metadata location object
			locator.getElement().stripDefaultDomains();
			// The first similar locator wins; any other locator matching the same fact is ignored.
			if( locator.getElement().isSimilar(metric, scnMap) ) {
				cell = locator.getCell();
				break;
			}
		}
		return cell;
	}
	
	/**
	 * The report meta data is computed at the individual template level. But the error text based on the assertion
	 * uses the metrics from several templates. Hence this object can be used to identify which template the
	 * error/warning was reported in. Based on this information the error can be converted to a format that can be used by the DPM engine.
	 * @param passedReportMetaData
	 * @see ReportMetaData
	 */
	public void setReportMetaData(ReportMetaData passedReportMetaData) {
		this.metaData = passedReportMetaData;
	}

}

package com.ralnoro.risk.modimp.services.datagraph;

import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataRequestRep;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataScopeRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.FilePermissionException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.http.HttpStatus;

/**
 * Validates economic data requests against a directory or a SAS libname. It is stateful:
 * validating a directory sets economicDataDirectory and economicDatasetNames, and
 * validateDateField and validateVariableCombinations both read those fields. One instance should
 * therefore serve one request at a time.
 */
public class EconomicGraphDataValidator {

	public static final Logger logger = Logger.getLogger(EconomicGraphDataValidator.class);

	DirectoryService directoryService;
	String economicDataDirectory;
	List<String> economicDatasetNames;

	EconomicGraphDataScopeRep checkDataScope;

	public EconomicGraphDataValidator(DirectoryService directoryService) {
		this.directoryService = directoryService;
	}

	public void validateEconomicDataScopeRequest(String econDataDirectoryName) {
		validateEconomicDirectory(econDataDirectoryName);
		validateDateField();
	}

	/**
	 * Resolves the name first as an economic data directory and then as a user libname. A libref
	 * whose path list comes back empty is rejected as an invalid directory.
	 */
	private void validateEconomicDirectory(String econDataDirectoryName) throws MimException{

		//Validate the Input econDataDirectoryName
		ValidationHelper.validateNotEmpty(MimErrorType.VALUE_MISSING,
				Messages.getString("EconomicGraphDataValidator.Error.EconDirectoryMissing.txt"),
				econDataDirectoryName);

		//Check Economic Directory
		boolean econDirExists = false;
		economicDataDirectory = directoryService.getEconDataDirPath(econDataDirectoryName);

		try {
			econDirExists = directoryService.doesFileExist(economicDataDirectory);
		} catch (FilePermissionException e) {
			//No permission for this file/directory - we are denied access
			throw new MimBadRequestException(MimErrorType.PERMISSION, Messages.getString("EconomicGraphDataValidator.Error.EconDirectoryNoPermission.txt"));
		}

		if (econDirExists) {
			//Validate that it has Sas files in it
			economicDatasetNames = directoryService.getEconDataSetNames(econDataDirectoryName);
			if (CollectionUtils.isEmpty(economicDatasetNames)) {
				//No Files found
				throw new MimBadRequestException(MimErrorType.FILE_NOT_FOUND, Messages.getString("EconomicGraphDataValidator.Error.NoDatasets.txt"));
			}

		} else {
			// Directory does not exist
			// Check if its a Libname
			List<String> librefs = directoryService.getUserLibnames();
			if (CollectionUtils.isNotEmpty(librefs) &&
					librefs.contains(econDataDirectoryName)) {
				//Get the path to that Libname
				List<String> libpaths = null;
				try {
					libpaths = directoryService.getSASLibrefDirectoryPaths(econDataDirectoryName);
				} catch (Exception e) {
					// Any failure to resolve a libref path is reported as a server error, not as a
					// bad request.
					logger.error(String.format("Exception encountered getting libref path for libname %s - %s", econDataDirectoryName, e.getMessage()));
					throw new MimException(HttpStatus.INTERNAL_SERVER_ERROR,
							MimErrorType.INTERNAL_ERROR,
							Messages.getString("EconomicGraphDataValidator.Error.EconDirectoryInvalid.txt"),
							(String) null);
				}

				if (CollectionUtils.isNotEmpty(libpaths)) {
					// use the first path
					try
					{
						// Only the first path of a libref is used. Any further concatenated paths
						// are ignored.
						economicDataDirectory = libpaths.get(0);
						econDirExists = directoryService.doesFileExist(economicDataDirectory);
					} catch (FilePermissionException e) {
						//No permission for this file/directory - we are denied access
						throw new MimBadRequestException(MimErrorType.PERMISSION, Messages.getString("EconomicGraphDataValidator.Error.EconDirectoryNoPermission.txt"));
					}

					if (!econDirExists) {
						// Directory does not exist
						throw new MimBadRequestException(MimErrorType.FILE_NOT_FOUND, Messages.getString("EconomicGraphDataValidator.Error.EconDirectoryInvalid.txt"));
					} else {
						//Validate that it has Sas Table in it
						economicDatasetNames = directoryService.getSASTablesInPath(economicDataDirectory);
						if (CollectionUtils.isEmpty(economicDatasetNames)) {
							//No Files found
							throw new MimBadRequestException(MimErrorType.FILE_NOT_FOUND, Messages.getString("EconomicGraphDataValidator.Error.NoDatasets.txt"));
						}
					}
				} else {
					// Libname has no path
					throw new MimBadRequestException(MimErrorType.FILE_NOT_FOUND, Messages.getString("EconomicGraphDataValidator.Error.EconDirectoryInvalid.txt"));
				}
			} else {
				//Not a Libname
				throw new MimBadRequestException(MimErrorType.FILE_NOT_FOUND, Messages.getString("EconomicGraphDataValidator.Error.EconDirectoryInvalid.txt"));
			}
		}
	}
	/**
	 * Checks run in a fixed order. The directory is checked first, so the scope scan below runs
	 * only on a valid directory. Date parsing comes after the name checks. The scope found is
	 * stored in checkDataScope and also returned.
	 */
	public EconomicGraphDataScopeRep validateEconomicDataRequest(EconomicGraphDataRequestRep economicGraphDataRequestRep,EconomicGraphDataHelper graphDataHelper) throws MimException {

		//Validate the Economic Data Request
		ValidationHelper.validateNotNull(MimErrorType.VALUE_MISSING,
				Messages.getString("EconomicGraphDataValidator.Error.RequestMissing.txt"),
				economicGraphDataRequestRep);

		//Check Economic Directory
		validateEconomicDirectory(economicGraphDataRequestRep.getEconomicDataDirectoryName());

		//Validate From Date String
		ValidationHelper.validateNotEmpty(MimErrorType.VALUE_MISSING,
				Messages.getString("EconomicGraphDataValidator.Error.FromDateMissing.txt"),
				economicGraphDataRequestRep.getFromDate());

		//Validate To Date String
		ValidationHelper.validateNotEmpty(MimErrorType.VALUE_MISSING,
				Messages.getString("EconomicGraphDataValidator.Error.ToDateMissing.txt"),
				economicGraphDataRequestRep.getToDate());

		//Validate Variables Collection
		ValidationHelper.validateNotEmpty(MimErrorType.VALUE_MISSING,
				Messages.getString("EconomicGraphDataValidator.Error.VariablesMissingEmpty.txt"),
				economicGraphDataRequestRep.getVariables());

		//Scan Economic data Directory to ensure valid request
		checkDataScope = graphDataHelper.getGraphDataScope(economicGraphDataRequestRep.getEconomicDataDirectoryName());

		//Validate run-as-of date
		if (checkDataScope.getRunAsOfDate() != null &&
				economicGraphDataRequestRep.getRunAsOfDate() != null) {
			if (!checkDataScope.getRunAsOfDate().equals(economicGraphDataRequestRep.getRunAsOfDate())) {
				throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
						MessageFormat.format(Messages.getString("EconomicGraphDataValidator.Error.InvalidRunAsOfDate.fmt"),
								economicGraphDataRequestRep.getRunAsOfDate()));
			}
		}

		// Check requested Scenarios -- Optional Field
		if (CollectionUtils.isNotEmpty(economicGraphDataRequestRep.getScenarioNames())) {
			List<String> unknownScenarioNames = new ArrayList<String>();
			for (String requestScenarioName : economicGraphDataRequestRep.getScenarioNames()) {
				if (!checkDataScope.getScenarioNames().contains(requestScenarioName)) {
					unknownScenarioNames.add(requestScenarioName);
				}
			}
			if (CollectionUtils.isNotEmpty(unknownScenarioNames)) {
				throw new MimBadRequestException(MimErrorType.VALUE_MISSING,
						Messages.getString("EconomicGraphDataValidator.Error.UnknownScenarioNames.txt"),
						unknownScenarioNames);
			}
		}

		// Validate requested Variables
		List<String> unknownVariableNames = new ArrayList<String>();
		for (String requestVariableName : economicGraphDataRequestRep.getRequestedVariableNames()) {
			if (!checkDataScope.getVariableNames().contains(requestVariableName)) {
				unknownVariableNames.add(requestVariableName);
			}
		}
		if (CollectionUtils.isNotEmpty(unknownVariableNames)) {
			throw new MimBadRequestException(MimErrorType.VALUE_MISSING,
					Messages.getString("EconomicGraphDataValidator.Error.UnknownVariableNames.txt"),
					unknownVariableNames);
		}

		// Validate requested Reference Names
		List<String> unknownReferenceNames = new ArrayList<String>();
		for (String requestReferenceName : economicGraphDataRequestRep.getRequestedReferenceNames()) {
			// Empty reference names are skipped so that variables without a reference variable
			// still pass.
			if (!requestReferenceName.equals("")) {
				if (!checkDataScope.getReferenceNames().contains(requestReferenceName)) {
					unknownReferenceNames.add(requestReferenceName);
				}
			}
		}
		if (CollectionUtils.isNotEmpty(unknownReferenceNames)) {
			throw new MimBadRequestException(MimErrorType.VALUE_MISSING,
					Messages.getString("EconomicGraphDataValidator.Error.UnknownReferenceNames.txt"),
					unknownReferenceNames);
		}

		// set up date validators
		DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();

		// set up the available dates
		Date minAvailableDate = dateFormat.parseDateTime(checkDataScope.getMinimumDataDate()).toDate();
		Date maxAvailableDate = dateFormat.parseDateTime(checkDataScope.getMaximumDataDate()).toDate();
		String minAvailableDateStr = dateFormat.print(minAvailableDate.getTime());
		String maxAvailableDateStr = dateFormat.print(maxAvailableDate.getTime());

		// set up the requested from date
		Date requestFromDate = null;
		try {
			requestFromDate = dateFormat.parseDateTime(economicGraphDataRequestRep.getFromDate()).toDate();
		} catch (IllegalArgumentException e) {
			throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
					Messages.getString("EconomicGraphDataValidator.Error.FromDateNotADate.txt"));
		}
		String requestFromDateStr = dateFormat.print(requestFromDate.getTime());

		// set up the requested to date
		Date requestToDate = null;
		try {
			requestToDate = dateFormat.parseDateTime(economicGraphDataRequestRep.getToDate()).toDate();
		} catch (IllegalArgumentException e) {
			throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
					Messages.getString("EconomicGraphDataValidator.Error.ToDateNotADate.txt"));
		}
		String requestToDateStr = dateFormat.print(requestToDate.getTime());

		// validate from date
		if (requestFromDate.before(minAvailableDate) || requestFromDate.after(maxAvailableDate)) {
			throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
					MessageFormat.format(Messages.getString("EconomicGraphDataValidator.Error.InvalidFromDate.fmt"),
							requestFromDateStr,
							minAvailableDateStr,
							maxAvailableDateStr));
		}

		// validate to date
		if (requestToDate.before(minAvailableDate) || requestToDate.after(maxAvailableDate)) {
			throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
					MessageFormat.format(Messages.getString("EconomicGraphDataValidator.Error.InvalidToDate.fmt"),
							requestToDateStr,
							maxAvailableDateStr,
							minAvailableDateStr
					));
		}

		// Ensure that the to-date is not before the from-date
		if (requestToDate.before(requestFromDate)) {
			throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
					MessageFormat.format(Messages.getString("EconomicGraphDataValidator.Error.InvalidFromToDate.fmt"),
							requestFromDateStr, requestToDateStr));
		}

		// Runs last, against the directory and datasets resolved by validateEconomicDirectory.
		validateDateField();

		return checkDataScope;
	}

	/**
	 * Rejects datasets in which the same variable, compared case-insensitively, appears with the
	 * same reference variable in more than one dataset. It also rejects a variable without
	 * reference variables appearing in two datasets. For example, GDP with refvar Region in both A
	 * and B fails. economicDatasetNames must already be set by a directory validation.
	 */
	public void validateVariableCombinations(Map<String, List<String>> varToDatasetMap, Map<String, List<String>> refVarToDatasetMap) {

		// A MultiKeyMap that indexes a variable name combined with a reference variable name, in lowercase.
		// A null reference variable marks a variable that has no reference variables.
		MultiKeyMap var2refvarMap = new MultiKeyMap();

		// Loop over each dataset
		for (String dataset : economicDatasetNames) {

			// Get the variables for that dataset
			List<String> vars = varToDatasetMap.get(dataset);
			if (CollectionUtils.isNotEmpty(vars)) {

				// Loop over each variable
				for (String var : vars) {

					// Get the reference variables associated with this dataset, so that we can loop over them
					List<String> refvars = refVarToDatasetMap.get(dataset);

					// Now we can process
					if (CollectionUtils.isNotEmpty(refvars)) {

						// Loop over each reference variable, if we have reference variables at all
						for (String refvar : refvars) {

							// Check if we've seen this combination before
							if (var2refvarMap.containsKey(var.toLowerCase(), refvar.toLowerCase())) {
								// We've seen this combination before
								throw new MimBadRequestException(MimErrorType.BAD_ECON_GRAPH_DATASET,
										Messages.getString("EconomicGraphDataValidator.Error.DuplicateVarRefvarsDetected.txt"));
							} else {
								// We haven't seen this combination before, so let's put it in!  This will let us detect duplicates with the next iteration
								// The value for the MultiKeyMap doesn't matter - just set it to null
								var2refvarMap.put(new MultiKey(var.toLowerCase(), refvar.toLowerCase()), null);
							}
						}
					} else {

						// This is the case where there are no reference variables.  Mark this combination as seen, first checking if it was already there.
						if (var2refvarMap.containsKey(var.toLowerCase(), null)) {
							// We've seen this combination before
							throw new MimBadRequestException(MimErrorType.BAD_ECON_GRAPH_DATASET,
									Messages.getString("EconomicGraphDataValidator.Error.DuplicateVarNoRefvarsDetected.txt"));
						} else {
							// We haven't seen this combination before, so let's put it in!  This will let us detect duplicates with the next iteration
							// The value for the MultiKeyMap doesn't matter - just set it to null
							var2refvarMap.put(new MultiKey(var.toLowerCase(), null), null);
						}
					}
				}  // end of for var : vars
			}
		}
	}


	/**
	 * Every dataset must have a numeric variable named "date". Validation stops at the first
	 * dataset that does not.
	 */
	private void validateDateField() throws MimException {
		boolean dateExists=false;
		// Validate date field must exists
		for(String datasetName: economicDatasetNames) {
			dateExists=directoryService.doesVariableExist(economicDataDirectory,datasetName,"date","NUM");
			if (!dateExists){
				// This dataset does not have a date Variable
				throw new MimBadRequestException(MimErrorType.BAD_ECON_GRAPH_DATASET, Messages.getString("EconomicGraphDataValidator.Error.DateColumnMissing.txt"));
			}
		}
	}

	public String getEconomicDataDirectory() {
		return economicDataDirectory;
	}

	public List<String> getEconomicDatasetNames() {
		return economicDatasetNames;
	}

	public EconomicGraphDataScopeRep getCheckDataScope() {
		return checkDataScope;
	}
}

/*
 * Checks a run instance request against the datasets it names before the run goes ahead.
 * validateNewRunInstance stores the run instance and both model group mappings in fields. It then
 * checks the portfolio dataset's identifier and product columns, and checks that each
 * predefinedRoot variable of the mapped models appears in the matching datasets. Which checks run
 * depends on the run type. Column facts come from the DirectoryService; when a query fails, the
 * error becomes an internal error, while problems with the data become bad request errors. Because
 * per-call state lives in fields, concurrent calls on one instance would overwrite each other's
 * inputs.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.codegen.generators.VariableUtil;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunInstanceDataValidator {
	private static final Log logger = LogFactory.getLog(RunInstanceDataValidator.class);
	
	/**
	 * Set at the start of each validateNewRunInstance call and read by the private checks, so
	 * those checks only see valid values during or after such a call.
	 */
	private RunInstanceRep runInstanceRep;
	private ModelGroupMapRep modelGroupMapping;
	/**
	 * May be null, in which case the counterparty check is skipped and getModelPreDefinedRootVars
	 * yields an empty list for it.
	 */
	private ModelGroupMapRep scoringModelGroupMapping;	
		
	
	public void validateNewRunInstance(final RunInstanceRep runInstanceRepToValidate,
	                                   final ModelGroupMapRep modelGroupMapping,
	                                   final ModelGroupMapRep scoringModelGroupMapping,
	                                   final DirectoryService directoryService)
		throws MimException {
		this.runInstanceRep = runInstanceRepToValidate;
		this.modelGroupMapping = modelGroupMapping;
		this.scoringModelGroupMapping = scoringModelGroupMapping;
		
		// Scenario runs skip the portfolio column check and create-portfolio runs skip the root
		// variable check; a run of neither type gets both, with portfolio errors reported first.
		if(!runInstanceRep.isRunScenarioType()) {
			validatePortfolioData(directoryService);
		}
		
		if(!runInstanceRep.isCreatePortfolioType()) {
			validatePredefinedRootVariablesExistence(directoryService);
		}
	}
	
	
	/**
	 * Applies the same rule to two column pairs: at least one of INSTID or ID must exist and each
	 * one present must be CHAR, then likewise for INSTTYPE or PRODUCT. For example, INSTID as CHAR
	 * with no ID passes, but a non-CHAR INSTID fails with the BadInstidId message even when ID is
	 * fine.
	 */
	private void validatePortfolioData(final DirectoryService directoryService) throws MimException {
		String portfolioName = runInstanceRep.getPortfolioDataName();
		
		boolean instidExist;
		boolean idExist;
		// Start as true so that an absent column never counts as having the wrong type; the type
		// query only runs for columns that exist.
		boolean isInstidChar = true;
		boolean isIDChar = true;
		
		try {
			instidExist = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "INSTID", null);
			if(instidExist) {
				isInstidChar = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "INSTID", "CHAR");
			}
			
			idExist = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "ID", null);
			if(idExist) {
				isIDChar = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "ID", "CHAR");
			}			
		} catch (final Exception e) {
			logger.error(String.format("Error validating portfolio \"%s\"", portfolioName), e);
			throw new MimInternalErrorException(MessageFormat.format(Messages.getString("RunInstanceValidator.error.cannotValidatePortfolioData.fmt"), portfolioName), e);
		}
		
		// if neither instid nor id is present, then there's an issue
		if (!instidExist && !idExist) {
			throw new MimBadRequestException(MimErrorType.BAD_PORTFOLIO_DATA, 
			                                 MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.badPortfolioData.NoInstidId.fmt"),
			                                                      portfolioName));
		}
		
		// if either instid or id is present but not character, then there's an issue		
		if (!isInstidChar || !isIDChar) {
			throw new MimBadRequestException(MimErrorType.BAD_PORTFOLIO_DATA,
					MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.badPortfolioData.BadInstidId.fmt"),
							portfolioName));
		}
		
		// instid/id validation passed; now validate insttype/product
		boolean instTypeExist;
		// Declared without initial values; the try block assigns both before the checks below read
		// them, because the catch always throws.
		boolean productExist;
		boolean isInsttypeChar = true;
		boolean isProductChar = true;
		
		try {
			instTypeExist = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "INSTTYPE", null);
			if (instTypeExist) {
				isInsttypeChar = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "INSTTYPE", "CHAR");				
			}
			
			productExist = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "PRODUCT", null);	
			if (productExist) {
				isProductChar = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "PRODUCT", "CHAR");
			}			
		} catch (final Exception e) {
			logger.error(String.format("Error validating portfolio \"%s\"", portfolioName), e);
			throw new MimInternalErrorException(MessageFormat.format(Messages.getString("RunInstanceValidator.error.cannotValidatePortfolioData.fmt"), portfolioName), e);
		}
		
		// if neither insttype nor product is present, then there's an issue
		if (!instTypeExist && !productExist){
			throw new MimBadRequestException(MimErrorType.BAD_PORTFOLIO_DATA, 
					MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.badPortfolioData.NoInsttypeProduct.fmt"),
							portfolioName));
		}						
		
		// if either insttype or product is present but not character, then there's an issue		
		if (!isInsttypeChar || !isProductChar) {
			throw new MimBadRequestException(MimErrorType.BAD_PORTFOLIO_DATA,
					MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.badPortfolioData.BadInsttypeProduct.fmt"),
							portfolioName));			
		}		
		
		
	}
	
	
	/**
	 * Validates that all predefined root variables configured in the model implementation are present as variables in the portfolio and/or economic dataset
	 *
	 * @throws com.ralnoro.risk.modimp.services.MimException
	 */
	private void validatePredefinedRootVariablesExistence(final DirectoryService directoryService) throws MimException {
		
		// The required-name lists are CaseInsensitiveList instances, so they are built and
		// compared under that list's matching rules rather than plain String equality.
		List<String> predefinedRootVarsMdlgrp;		
		List<String> portfolioVars;
		List<String> econVars;
		List<String> predefinedRootVarsScrMdlgrp = null;
		List<String> cptyVars = null;
		
		// Create case insensitive list of all the required variables from the model implementation (variableType = predefinedRoot)
		predefinedRootVarsMdlgrp = new CaseInsensitiveList(getModelPreDefinedRootVars(modelGroupMapping));				

		// Create case insensitive list of variables from the portfolio/economic datasets
		portfolioVars = new CaseInsensitiveList(directoryService.getDatasetVariables(DirectoryType.INPUT_PORFOLIO, runInstanceRep.getPortfolioDataName()));
		VariableUtil variableUtil = new VariableUtil();
		// Economic variables come through VariableUtil rather than getDatasetVariables, and the
		// same list is accepted as a source for both the model group and the scoring checks.
		econVars = new CaseInsensitiveList(variableUtil.getVarsFromEconData(directoryService,runInstanceRep.getEconomicDataName()));	
		
		//Scoring Model Group Mappings  
		predefinedRootVarsScrMdlgrp = new CaseInsensitiveList(getModelPreDefinedRootVars(scoringModelGroupMapping));		
		
		// Copies the required names so removeAll does not alter that list. ArrayList.removeAll
		// tests each element with the argument's contains, so matching follows
		// CaseInsensitiveList. Example: required BAL, RATE, GDP; the portfolio has bal and the
		// economic data has GDP; RATE remains and is reported as "RATE".
		ArrayList<String> missingPredefinedRootVars = new ArrayList<String>(predefinedRootVarsMdlgrp);			
		
		// Check to see if any predefinedRoot variables which are configured in the model implementation are missing from both the portfolio and/or economic assumption datasets
		missingPredefinedRootVars.removeAll(portfolioVars);
		missingPredefinedRootVars.removeAll(econVars);	
		
		// If so, then throw exception
		if (missingPredefinedRootVars.size() > 0) {
			throw new MimBadRequestException(MimErrorType.BAD_DATA,
			                                 MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.badPortfolioOrEconVarData.fmt"), StringUtils.join(missingPredefinedRootVars, ',')));			
		}
		
		//Do the same for the Scoring Model Group Mapping
		if (scoringModelGroupMapping != null){			
			// The scoring mapping's variables are matched against the counterparty dataset instead
			// of the portfolio, with economic variables still accepted.
			missingPredefinedRootVars = new ArrayList<String>(predefinedRootVarsScrMdlgrp);
			cptyVars = new CaseInsensitiveList(directoryService.getDatasetVariables(DirectoryType.INPUT_COUNTERPARTY_DATA,runInstanceRep.getCounterpartyDataName()));

			missingPredefinedRootVars.removeAll(cptyVars);
			missingPredefinedRootVars.removeAll(econVars);							
			
			// Several missing names are joined with commas without spaces, for example "RATE,LGD".
			if (missingPredefinedRootVars.size() > 0) {
				throw new MimBadRequestException(MimErrorType.BAD_DATA,
			                                 MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.badCptyOrEconVarData.fmt"), StringUtils.join(missingPredefinedRootVars, ',')));			
			}			
		}
	}
	
	
	/**
	 * Walks the mapping's entries to their model groups, then the models and their variables,
	 * collecting the names of predefinedRoot variables. A null at any level is skipped rather than
	 * failing, and a null mapping or entry collection returns an empty list.
	 */
	private List<String> getModelPreDefinedRootVars(final ModelGroupMapRep modelGroupMapping) {
		List<String> names = new CaseInsensitiveList();
		
		if(modelGroupMapping == null) {
			return names;
		}
		
		final Collection<ProductModelGroupRep> mapEntries = modelGroupMapping.getMapEntries();
		if(mapEntries == null) {
			return names;
		}
		
		List<ModelGroupRep> modelGroups = getModelGroups(mapEntries);
		if(modelGroups == null) {
			return names;
		}
		List<Integer> modelGroupIds = new ArrayList<Integer>();
		ModelGroupRep modelGroup;
		int modelGroupID;
		ModelRep rep;
		VariableRep vr;
		for (int i = 0; i < modelGroups.size(); i++) {
			modelGroup = modelGroups.get(i);
			if(modelGroup != null) {
				modelGroupID = modelGroup.getSk();
				// Model groups are deduplicated by sk, so a group that several products share is
				// scanned only once.
				if (modelGroupIds.contains(modelGroupID) == false){
					modelGroupIds.add(modelGroupID);
					
					List<ModelGroupModelRep> modelReps = modelGroup.getModelGroupModels();
					if(modelReps != null) {
						for (int j = 0; j < modelReps.size(); j++) {
							ModelGroupModelRep modelGroupModel = modelReps.get(j);
							if(modelGroupModel != null) {
								rep = modelGroupModel.getModel();
								if(rep != null) {
									List<VariableRep> vars = rep.getVariables();
									if(vars != null) {
										for (int k = 0; k < vars.size(); k++) {
											vr = vars.get(k);
											if(vr != null) {
												if (vr.getVariableType().equals(VarType.predefinedRoot)) {
												    String name = vr.getName();
													// Adding only names not already collected keeps each
													// variable once when several models in the group
													// share it, and preserves the order in which names
													// are first found.
													if(names.contains(name) == false) {
													   names.add(name);
												    }
												}										
											}
										}
									}							
								}
							}
						}
					}
				}
			}
		}
		
		return names;
	}
	
	/**
	 * Flattens product entries into their model groups in the collection's iteration order. Null
	 * entries and entries without a group are logged and skipped; null or empty input returns an
	 * empty list, and the same group object can appear more than once.
	 */
	private List<ModelGroupRep> getModelGroups(Collection<ProductModelGroupRep> pmg) {
		
		List<ModelGroupRep> modelGroups = new ArrayList<ModelGroupRep>();
		if (pmg == null || pmg.size() == 0){
			return modelGroups;
		}
		
		ModelGroupRep modelGroup;
		ProductModelGroupRep pmgr;
		Iterator<ProductModelGroupRep> pmgri = pmg.iterator();
		while (pmgri.hasNext()) {
			pmgr = pmgri.next();
			if (pmgr == null){
				logger.error("getModelGroups: Null product model group in list. ");
				continue;
			}
			modelGroup = pmgr.getModelGroup();
			if(modelGroup == null) {
				logger.error("getModelGroups: Null model group for product " + pmgr.getMapEntryKey());
				continue;			
			}
			modelGroups.add(modelGroup);
		}
		  	
		
		return modelGroups;
	}


}

/*
 * Checks a new run instance's input data before it is accepted, and reports problems as
 * bad-request or internal-error exceptions. validateNewRunInstance stores the run instance and
 * both model-group mappings in fields, and the private checks then read them. A non-scenario run
 * must have a portfolio with INSTID or ID, and with INSTTYPE or PRODUCT, and each of these columns
 * that is present must be CHAR. A run that does not create a portfolio must have, in its portfolio
 * or economic data, every predefined-root variable of the main mapping's models. If a scoring
 * mapping is given, its variables must be found in the counterparty or economic data.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.codegen.types.VarType;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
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

public class RunInstanceDataValidator
{
	private RunInstanceRep runInstanceRep;
	private ModelGroupMapRep modelGroupMapping;
	private ModelGroupMapRep scoringModelGroupMapping;
	private static final Log logger = LogFactory.getLog(RunInstanceValidator.class);

	/**
	 * Fields are overwritten on each call, and the checks below read them, so they must be set
	 * before either check runs. Scenario runs skip the portfolio check and portfolio-creating runs
	 * skip the variable check; other runs get both.
	 */
	public void validateNewRunInstance(RunInstanceRep runInstanceRepToValidate, ModelGroupMapRep modelGroupMapping,
					ModelGroupMapRep scoringModelGroupMapping, DirectoryService directoryService) throws MimException
	{
		runInstanceRep = runInstanceRepToValidate;
		this.modelGroupMapping = modelGroupMapping;
		this.scoringModelGroupMapping = scoringModelGroupMapping;

		if (!this.runInstanceRep.isRunScenarioType()) {
			validatePortfolioData(directoryService);
		}
		
		if (!this.runInstanceRep.isCreatePortfolioType()) {
			validatePredefinedRootVariablesExistence(directoryService);
		}
		
	}
	
	private void validatePortfolioData(DirectoryService directoryService) throws MimException {
		
		String portfolioName = runInstanceRep.getPortfolioDataName();
		// Flags start true so that an absent column is not treated as a type error; only columns
		// that exist are asked about their type.
		boolean isInstidChar = true;
		boolean isIDChar = true;
		boolean isInsttypeChar = true;
		boolean isProductChar = true;
		
		// check INSTID and id
		boolean instidExist;
		boolean idExist;
		try {
			// Each column is first asked about with no type, and only if found is it asked again
			// with "CHAR".
			instidExist = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "INSTID", null);
			if (instidExist) {
				isInstidChar = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "INSTID", "CHAR");
			}
			idExist = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "ID", null);
			if (idExist) {
				isIDChar = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "ID", "CHAR");
			}
		}
		catch (Exception e) {
			logger.error(String.format("Error validating portfolio \"%s\"", portfolioName), e);
			throw new MimInternalErrorException(MessageFormat.format(
			Messages.getString("RunInstanceValidator.error.cannotValidatePortfolioData.fmt"), portfolioName));
		}
		
		// Needs at least one identifier column: with neither INSTID nor ID the run is rejected,
		// while either one alone is enough.
		if (!instidExist && !idExist) {
			throw new MimBadRequestException(
			MimErrorType.BAD_PORTFOLIO_DATA, 
			MessageFormat.format(
			Messages.getString("ImplementationServiceImpl.error.runinstance.badPortfolioData.NoInstidId.fmt"), portfolioName
			));
		}

		// Example: INSTID absent and ID numeric give idExist true and isIDChar false, so the run
		// is rejected here with the bad-type message.
		if (!isInstidChar || !isIDChar) {
			throw new MimBadRequestException(
			MimErrorType.BAD_PORTFOLIO_DATA, 
			MessageFormat.format(
			Messages.getString("ImplementationServiceImpl.error.runinstance.badPortfolioData.BadInstidId.fmt"), portfolioName
			));
		}
		
		// check INSTTYPE and PRODUCT
		boolean instTypeExist;
		boolean productExist;
		try {
			instTypeExist = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "INSTTYPE", null);
			if (instTypeExist) {
				isInsttypeChar = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "INSTTYPE", "CHAR");
			}
			productExist = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "PRODUCT", null);
			if (productExist) {
				isProductChar = directoryService.doesVariableExist(DirectoryType.INPUT_PORFOLIO, portfolioName, "PRODUCT", "CHAR");
			}
		}
		catch (Exception e) {
			logger.error(String.format("Error validating portfolio \"%s\"", portfolioName), e);
			throw new MimInternalErrorException(MessageFormat.format(
			Messages.getString("RunInstanceValidator.error.cannotValidatePortfolioData.fmt"), portfolioName));
		}
		
		// Same two-step rule as for INSTID and ID, applied to the instrument type and product
		// columns.
		if (!instTypeExist && !productExist) {
			throw new MimBadRequestException(
			MimErrorType.BAD_PORTFOLIO_DATA, 
			MessageFormat.format(
			Messages.getString("ImplementationServiceImpl.error.runinstance.badPortfolioData.NoInsttypeProduct.fmt"), portfolioName
			));
		}

		if (!isInsttypeChar || !isProductChar) {
			throw new MimBadRequestException(
			MimErrorType.BAD_PORTFOLIO_DATA, 
			MessageFormat.format(
			Messages.getString("ImplementationServiceImpl.error.runinstance.badPortfolioData.BadInsttypeProduct.fmt"), portfolioName
			));
		}
	}
	
	private void validatePredefinedRootVariablesExistence(DirectoryService directoryService) throws MimException
	{
		// removeAll below calls contains on the list it is given, so matching names follows
		// CaseInsensitiveList's comparison.
		List<String> predefinedRootVarsMdlgrp = new CaseInsensitiveList(getModelPreDefinedRootVars(this.modelGroupMapping));
		List<String> portfolioVars = new CaseInsensitiveList(directoryService.getDatasetVariables(DirectoryType.INPUT_PORFOLIO, runInstanceRep.getPortfolioDataName()));
		List<String> econVars = new CaseInsensitiveList(directoryService.getDatasetVariables(DirectoryType.INPUT_ECONOMIC_DATA, runInstanceRep.getEconomicDataName()));

		// Built even when there is no scoring mapping; it is then empty and is used only inside
		// the null check below.
		List<String> predefinedRootVarsScrMdlgrp = new CaseInsensitiveList(getModelPreDefinedRootVars(this.scoringModelGroupMapping));
		
		
		// Missing variables are those in neither dataset. Example: root variables PD and LGD, PD
		// in the portfolio and neither in the economic data, give the message with "LGD".
		ArrayList<String> missingPredefinedRootVars = new ArrayList<String>(predefinedRootVarsMdlgrp);
		missingPredefinedRootVars.removeAll(portfolioVars);
		missingPredefinedRootVars.removeAll(econVars);
		if (missingPredefinedRootVars.size() > 0) {
			throw new MimBadRequestException(MimErrorType.BAD_DATA,
							MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.badPortfolioOrEconVarData.fmt"),StringUtils.join(missingPredefinedRootVars,',')));
		}
		
		// Counterparty variables are read only when a scoring mapping is present.
		if(this.scoringModelGroupMapping != null) {
		    missingPredefinedRootVars = new ArrayList<String>(predefinedRootVarsScrMdlgrp);
		    List<String> cptyVars = new CaseInsensitiveList(directoryService.getDatasetVariables(DirectoryType.INPUT_COUNTERPARTY_DATA, runInstanceRep.getCounterpartyDataName()));
		    missingPredefinedRootVars.removeAll(cptyVars);
		    missingPredefinedRootVars.removeAll(econVars);
		    if (missingPredefinedRootVars.size() > 0) {
		        throw new MimBadRequestException(MimErrorType.BAD_DATA,
		            MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.badCptyOrEconVarData.fmt"),StringUtils.join(missingPredefinedRootVars,',')));
                }
            }

	}
	
	/**
	 * Walks mapping, model groups, models and variables and collects the names of predefined-root
	 * variables, each name once. Null entries at any level are skipped and a null mapping gives an
	 * empty list. Groups are tracked by id, so a group mapped to several products is scanned only
	 * once.
	 */
	private List<String> getModelPreDefinedRootVars(ModelGroupMapRep modelGroupMapping) {
        List<String> names = new CaseInsensitiveList();
        if (modelGroupMapping == null) {
            return names;
        }
        
        Collection<ProductModelGroupRep> x = modelGroupMapping.getMapEntries();
        if (x == null) {
            return names;
        }
        List<ModelGroupRep> modelGroups = getModelGroups(x);
        if (modelGroups == null) {
            return names;
        }

        List<Integer> modelGroupIds = new ArrayList<Integer>();
        for (int i=0; i<modelGroups.size(); i++) {
            ModelGroupRep modelGroup = modelGroups.get(i);
            if (modelGroup == null) {
                continue;
            }
            int modelGroupID = modelGroup.getId();
            if (modelGroupIds.contains(modelGroupID)) {
                continue;
            }
            modelGroupIds.add(modelGroupID);
            List<ModelGroupModelRep> modelReps = modelGroup.getModelGroupModels();
            if (modelReps == null) {
                continue;
            }

            for (int j=0; j<modelReps.size(); j++) {
                ModelGroupModelRep mgmr = modelReps.get(j);
                if (mgmr == null) {
                    continue;
                }
                ModelRep rep = mgmr.getModel();
                if (rep == null) {
                    continue;
                }
                
                List<VariableRep> vars = rep.getVariables();
                if (vars == null) {
                    continue;
                }
                
                for (int k=0; k<vars.size(); k++) {
                    VariableRep vr = vars.get(k);
                    if (vr == null) {
                        continue;
                    }
                    if (vr.getVariableType().equals(VarType.predefinedRoot)) {
                        String name = vr.getName();
                        if (!names.contains(name)) {
                            names.add(name);
                        }
                    }
                }
            }
        }
        return names;
    }
	
	/**
	 * Collects each entry's model group in iteration order, logging and skipping null entries and
	 * entries with no group; a null or empty input gives an empty list.
	 */
	private List<ModelGroupRep> getModelGroups(Collection<ProductModelGroupRep> pmg) {
        List<ModelGroupRep> modelGroups = new ArrayList<ModelGroupRep>();
        if (pmg == null || pmg.size() == 0) {
            return modelGroups;
        }
        
        Iterator<ProductModelGroupRep> pmgri = pmg.iterator();
        while (pmgri.hasNext()) {
            ProductModelGroupRep pmgr = pmgri.next();
            if (pmgr == null) {
                logger.error("getModelGroups: Null product model group in list. ");
                continue;
            }
            ModelGroupRep modelGroup = pmgr.getModelGroup();
            if (modelGroup == null) {
                logger.error("getModelGroups: Null model group for product " + pmgr.getMapEntryKey());
                continue;
            }
            modelGroups.add(modelGroup);
        }
        return modelGroups;
    }
	

}

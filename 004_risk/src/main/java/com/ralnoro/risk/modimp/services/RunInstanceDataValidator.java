/*
 * Checks the input data of a new run instance before it is accepted. The portfolio data must hold
 * an identifier variable and a type variable. Every predefined root variable of the mapped models
 * must also appear in either the portfolio or the economic data. validateNewRunInstance stores the
 * run instance and mapping in fields, then runs the portfolio check and the root-variable check in
 * that order. Each failure surfaces as a MimException subtype. The fields are overwritten on every
 * call, so concurrent calls on one instance would share them.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.rest.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.ModelRep;
import com.ralnoro.risk.modinv.rest.reps.VariableRep;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.modinv.services.MimBadRequestException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.services.MimInternalErrorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunInstanceDataValidator {

	private RunInstanceRep runInstanceRep;
	private ModelGroupMappingRep modelGroupMapping;
	
	private static final Log logger = LogFactory.getLog(RunInstanceValidator.class);
	
	public void validateNewRunInstance(
									RunInstanceRep runInstanceRepToValidate,
									ModelGroupMappingRep modelGroupMapping,
									DirectoryService directoryService
									) throws MimException {


		// The private checks read these fields, so they must be set before either check runs.
		runInstanceRep = runInstanceRepToValidate;
		this.modelGroupMapping = modelGroupMapping;
		
		// The portfolio check runs first, and a failure there stops validation before the
		// dataset-variable queries of the second check.
		validatePortfolioData(directoryService);
		validatePredefinedRootVariablesExistence(directoryService);
	}

	private void validatePortfolioData(DirectoryService directoryService) throws MimException {
		
		/*
		* Validate the portfolio data
		* Check that there is an instid or id variable
		* and there is an insttype or product variable
		*/
		
		boolean instidExist, idExist, instTypeExist, productExist;
		String portfolioName = runInstanceRep.getPortfolioDataName();
		try { 
			// Each lookup asks for a CHAR variable of that name. Any exception from the four
			// lookups is logged and rethrown as an internal error carrying the portfolio name and
			// the cause's message.
			instidExist = directoryService.doesVariableExist( DirectoryType.INPUT_PORFOLIO, portfolioName, "INSTID", "CHAR" );
			idExist = directoryService.doesVariableExist( DirectoryType.INPUT_PORFOLIO, portfolioName, "ID", "CHAR" );
			
			instTypeExist = directoryService.doesVariableExist( DirectoryType.INPUT_PORFOLIO, portfolioName, "INSTTYPE", "CHAR" );
			productExist = directoryService.doesVariableExist( DirectoryType.INPUT_PORFOLIO, portfolioName, "PRODUCT", "CHAR" );
		} catch (Exception e) {
			logger.error(e);
			throw new MimInternalErrorException(String.format(Messages.getString("RunInstanceValidator.error.cannotValidatePortfolioData.fmt"), portfolioName, e.getMessage()));
		}
		
		// The rule is (INSTID or ID) and (INSTTYPE or PRODUCT). For example, ID with PRODUCT
		// passes, and INSTID alone fails with the NoInsttype message. Having neither INSTID nor ID
		// fails with the NoInstId message, whatever type variables exist.
		if (instidExist || idExist) {
			if (!instTypeExist && !productExist) {
				throw new MimBadRequestException(MimErrorType.MOD_IMP_BAD_PORTFOLIO_DATA, 
						String.format( Messages.getString( "ImplementationServiceImpl.error.runinstance.badPortfolioData.NoInsttype.fmt"), portfolioName ));
			}
		} else {
			throw new MimBadRequestException(MimErrorType.MOD_IMP_BAD_PORTFOLIO_DATA, 
					String.format( Messages.getString( "ImplementationServiceImpl.error.runinstance.badPortfolioData.NoInstId.fmt"), portfolioName ));
		}
		
	}
	
	// Every predefined root variable of the models must exist in the portfolio or the economic data
	private void validatePredefinedRootVariablesExistence(DirectoryService directoryService) throws MimException {
		
		List<String> predefinedRootVars = new CaseInsensitiveList(getModelPreDefinedRootVars());
		List<String> portfolioVars = new CaseInsensitiveList(directoryService.getDatasetVariables( DirectoryType.INPUT_PORFOLIO, runInstanceRep.getPortfolioDataName()));
		List<String> econVars = new CaseInsensitiveList(directoryService.getDatasetVariables( DirectoryType.INPUT_ECONOMIC_DATA, runInstanceRep.getEconomicDataName()));

		// Stops at the first root variable found in neither dataset; the message does not name it.
		// With no root variables the check passes, and a variable present only in the economic
		// data also passes.
		for (int i=0; i<predefinedRootVars.size(); i++) {
			String predefinedRootVar = predefinedRootVars.get(i);
			if (!portfolioVars.contains(predefinedRootVar) && !econVars.contains(predefinedRootVar)) {
				throw new MimBadRequestException(
									MimErrorType.MOD_IMP_BAD_DATA, 
									Messages.getString("ImplementationServiceImpl.error.runinstance.badPortfolioAndEconData.txt")
									);
			}
		}
	}
	
	// Collects the names of all predefined root variables of the mapped models
	private List<String> getModelPreDefinedRootVars() {
		
		List<String> names = new CaseInsensitiveList();
		
		// A missing mapping, or a mapping without product model groups, yields no names, so the
		// root-variable check passes trivially.
		if (modelGroupMapping == null) {
			return names;
		}
		
		Collection<ProductModelGroupRep> productModelGroups = modelGroupMapping.getProductModelGroups();
		if (productModelGroups == null) {
			return names;
		}
		
		// Groups come back de-duplicated by id, so a group shared by several products is scanned
		// once.
		List<ModelGroupRep> modelGroups = getModelGroups(productModelGroups);
		if (modelGroups == null) {
			return names;
		}

		for (int i=0; i<modelGroups.size(); i++) {
			
			ModelGroupRep modelGroup = modelGroups.get(i);
			// Null groups, model links, models and variable lists are skipped at every level
			// rather than failing the validation.
			if (modelGroup == null) {
				continue;
			}
			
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
				if (vars==null) {
					continue;
				}
				
				for (int k=0; k<vars.size(); k++) {
					
					VariableRep vr = vars.get(k);
					if (vr == null) {
						continue;
					}
					
					// Only predefinedRoot variables are collected; variables of every other type
					// are ignored.
					if (vr.getVariableType().equals(VarType.predefinedRoot)) {
						names.add(vr.getName());
					}
				}
			}
		}
		
		return names;
	}
	
	// Returns the distinct model groups (by id) of the product model groups
	private List<ModelGroupRep> getModelGroups( Collection<ProductModelGroupRep> pmg ) {
		
		List<ModelGroupRep> modelGroups = new ArrayList<ModelGroupRep>();
		// A null or empty collection gives an empty list, never null.
		if( pmg == null || pmg.size() == 0 ) {			
			return modelGroups;
		}
		List<Integer> modelGroupIDs = new ArrayList<Integer>();

		Iterator<ProductModelGroupRep> pmgri = pmg.iterator();
		while( pmgri.hasNext() ) {
			ProductModelGroupRep pmgr = pmgri.next();
			// Null entries and entries without a model group are logged and skipped.
			if( pmgr == null ) {
				logger.error( "getModelGroups: Null product model group in list. " );
				continue;
			}
			ModelGroupRep modelGroup = pmgr.getModelGroup();
			if( modelGroup == null ) {
				logger.error( "getModelGroups: Null model group for product " + pmgr.getProduct() );
				continue;
			}
			Integer modelGroupID = modelGroup.getId();
			// Keeps the first group seen for each id, in input order; ids 5, 7, 5 give groups [5,
			// 7].
			if( modelGroupIDs.contains( modelGroupID ) ) {
				continue;
			}				
			modelGroups.add( modelGroup );
			modelGroupIDs.add( modelGroupID );					
			
		}
		return modelGroups;
	}	
}

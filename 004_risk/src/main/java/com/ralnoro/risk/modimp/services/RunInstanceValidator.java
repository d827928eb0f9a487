/*
 * Checks a run instance that is about to be created and stops at the first rule it breaks by
 * throwing. validateNewRunInstance stores the rep in a field and then calls the private checks in
 * a fixed order. Each check reads that field instead of taking the rep as a parameter. Some checks
 * look only at the rep's own values: the cube descriptor, name format, interval, horizon,
 * simulation count and as-of date. Name uniqueness, the portfolio and economic data names, and the
 * model group mapping are checked against ImplementationService and DirectoryService lookups.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.services.directory.reps.PortfolioRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.Constants;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modinv.services.MimBadRequestException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.services.ValidationHelper;

import java.util.List;

public class RunInstanceValidator {

   /**
    * Holds the rep of the most recent validateNewRunInstance call; each call overwrites it, and
    * every private check depends on it being set first.
    */
   private RunInstanceRep	runInstanceRep;
   
   /**
    * Validates a run instance that is about to be created
    * 
    * @param runInstanceRepToValidate The run instance to be checked
    * @param implementationService Service used to look up existing run instances and model group mappings
    * @param directoryService Service used to look up portfolios and economic data
    * @throws MimException 
    */
   public void validateNewRunInstance (RunInstanceRep runInstanceRepToValidate, ImplementationService implementationService, DirectoryService directoryService) throws MimException {
      
	  // This must be assigned before the checks run, since none of them receives the rep directly.
	  runInstanceRep = runInstanceRepToValidate;
	  
      // The order matters because the first failing check throws and the later ones never run, so
      // a rep with both a bad name and a bad horizon reports only the name.
      validateRiskCubeDescriptorNotSet ();
      validateNameAndUniqueness (implementationService);
      validatePortfolioDataName (directoryService);
      validateEconomicDataName (directoryService);
      validateInterval ();
      validateHorizon ();
      validateNumberSimulations ();
      validateRunAsOfDate ();
      validateModelGroupMapping (implementationService);
   }
   
   
   private void validateRiskCubeDescriptorNotSet () throws MimException {
	   // A null or empty descriptor passes; any non-empty string is rejected, since a descriptor
	   // may not be supplied on creation.
	   if ((runInstanceRep.getCubeDescriptor() != null) && (!runInstanceRep.getCubeDescriptor().isEmpty()))
	         throw new MimBadRequestException (MimErrorType.MOD_IMP_VALUE_INVALID,
	               Messages.getString("ImplementationServiceImpl.error.runinstance.CubeDescriptorSet.txt"));
   }
   
   private void validateNameAndUniqueness (ImplementationService implementationService) throws MimException {
	    // A null name and an empty name give different error types: MISSING for null and INVALID
	    // for "".
	    if (runInstanceRep.getName() == null) {
	        throw new MimBadRequestException (MimErrorType.MOD_IMP_VALUE_MISSING, 
	              Messages.getString("ImplementationServiceImpl.error.runinstance.NameMissing.txt")); //$NON-NLS-1$
	     } else if (runInstanceRep.getName() != null && runInstanceRep.getName().isEmpty()) {
	        throw new MimBadRequestException (MimErrorType.MOD_IMP_VALUE_INVALID, 
	              Messages.getString("ImplementationServiceImpl.error.runinstance.NameEmpty.txt"));
	     }
	     // The name is passed to ValidationHelper.validateFormat with SAS_NAME_PATTERN and the
	     // INVALID_FORMAT type; this runs only after the null and empty cases are ruled out.
	     ValidationHelper.validateFormat (MimErrorType.INVALID_FORMAT,
	                               Messages.getString("ImplementationServiceImpl.error.runinstance.NameHasInvalidFormat.txt"), 
	                               runInstanceRep.getName(), 
	                               ValidationHelper.SAS_NAME_PATTERN);
	     
	     // Uniqueness is checked by fetching the run instances and comparing names one by one in
	     // memory.
	     List<RunInstanceRep> existingRunInstances = implementationService.getRunInstances(false, new RunInstanceFilter());
	     if (existingRunInstances.size() > 0) {
	         String runInstanceNameToCheck = runInstanceRep.getName();
	        for (RunInstanceRep existingInstance : existingRunInstances) {
	           // The comparison ignores case, so a new name "Run1" clashes with an existing
	           // "RUN1".
	           if (existingInstance.getName().equalsIgnoreCase(runInstanceNameToCheck))
	              throw new MimBadRequestException (MimErrorType.MODIMP_DUPLICATE_INSTANCE_NAME, 
	                 String.format (Messages.getString("ImplementationServiceImpl.error.runinstance.name.NotUnique.fmt"), runInstanceNameToCheck)); //$NON-NLS-1$
	        }
	     }
   }
   
   private void validatePortfolioDataName (DirectoryService directoryService) throws MimException {
	  String portfolioDataName = runInstanceRep.getPortfolioDataName();
      // it must not be null
      ValidationHelper.validateNotNull(MimErrorType.MOD_IMP_VALUE_MISSING, 
         Messages.getString("ImplementationServiceImpl.error.runinstance.portfoliodata.NameMissing.txt"), 
         portfolioDataName);    
      // it must not be empty
      ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME, 
         Messages.getString("ImplementationServiceImpl.error.runinstance.portfoliodata.NameEmpty.txt"), 
         portfolioDataName);
      // name must match one of the portfolios
      boolean found = false;
      // The portfolio name must equal some portfolio's name, ignoring case; if the directory
      // returns an empty list, found stays false and the name is rejected.
      List<PortfolioRep> portfolios = directoryService.getPortfolios();
      for (PortfolioRep portfolioRep : portfolios) {
         if (portfolioRep.getName().equalsIgnoreCase(portfolioDataName)) {
            found = true;
            break;
         }
      }
      if (!found) {
         throw new MimBadRequestException (MimErrorType.MOD_IMP_BAD_PORTFOLIO_NAME, 
            String.format (Messages.getString("ImplementationServiceImpl.error.runinstance.portfoliodata.PortfolioNotFound.fmt"), portfolioDataName)); //$NON-NLS-1$
      }
   }
   
   private void validateEconomicDataName (DirectoryService directoryService) throws MimException {
      String economicDataName = runInstanceRep.getEconomicDataName();
      // it must not be null
      ValidationHelper.validateNotNull(MimErrorType.MOD_IMP_VALUE_MISSING, 
         Messages.getString("ImplementationServiceImpl.error.runinstance.economicdata.NameMissing.txt"), 
         economicDataName);    
      // it must not be empty
      ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME, 
         Messages.getString("ImplementationServiceImpl.error.runinstance.economicdata.NameEmpty.txt"), 
         economicDataName);
      // name must match one of the economic data sets
      boolean found = false;
      // The economic data name must match a whole file name from the directory, ignoring case, not
      // just part of one.
      List<String> economicDataNames = directoryService.getEconomicDataFilenames();
      for (String economicName : economicDataNames) {
         if (economicName.equalsIgnoreCase(economicDataName)) {
            found = true;
            break;
         }
      }
      if (!found) {
         throw new MimBadRequestException (MimErrorType.MOD_IMP_BAD_PORTFOLIO_NAME, 
            String.format (Messages.getString("ImplementationServiceImpl.error.runinstance.economicdata.EconomicDataNotFound.fmt"), economicDataName)); //$NON-NLS-1$
      }
   }
   
   /**
    * The interval is only checked for null; its value is not otherwise constrained here.
    */
   private void validateInterval () throws MimException {
	   ValidationHelper.validateNotNull(MimErrorType.MOD_IMP_VALUE_MISSING, 
               Messages.getString("ImplementationServiceImpl.error.runinstance.IntervalMissing.txt"), runInstanceRep.getInterval());
   }
   
   private void validateHorizon () throws MimException {
	   // The horizon must lie in MIN_HORIZONS..MAX_HORIZONS inclusive; with 1 and 1000, a horizon
	   // of 0 or 1001 is rejected, while 1 and 1000 pass.
	   if (runInstanceRep.getHorizon() < Constants.MIN_HORIZONS) 
		   throw new MimBadRequestException (MimErrorType.MOD_IMP_VALUE_INVALID, 
				   String.format(Messages.getString("ImplementationServiceImpl.error.runinstance.horizons.ValueInvalid.fmt"), 
						   runInstanceRep.getHorizon()));
	   if (runInstanceRep.getHorizon() > Constants.MAX_HORIZONS)
		   throw new MimBadRequestException (MimErrorType.MOD_IMP_VALUE_INVALID, 
				   String.format(Messages.getString("ImplementationServiceImpl.error.runinstance.horizons.ValueInvalid.fmt"), 
						   runInstanceRep.getHorizon()));
   }
   
   private void validateNumberSimulations () throws MimException {
	   // With MIN_SIMULATIONS at 0, a count of 0 passes and -1 fails; the message is formatted
	   // with both the count and the minimum.
	   if (runInstanceRep.getNumberSimulations() < Constants.MIN_SIMULATIONS) 
		   throw new MimBadRequestException (MimErrorType.MOD_IMP_VALUE_INVALID, 
				   String.format(Messages.getString("ImplementationServiceImpl.error.runinstance.simulations.ValueInvalid.fmt"),
						   runInstanceRep.getNumberSimulations(), Constants.MIN_SIMULATIONS));
   }
   
   private void validateRunAsOfDate () throws MimException {
	   ValidationHelper.validateNotNull(MimErrorType.MOD_IMP_VALUE_MISSING, 
               Messages.getString("ImplementationServiceImpl.error.runinstance.RunAsOfDateMissing.txt"), runInstanceRep.getRunAsOfDateDate());
   }
   
   private void validateModelGroupMapping (ImplementationService implementationService) throws MimException {
	   // The mapping object is checked for null first; its id is read separately through
	   // getModelGroupMappingId.
	   if (runInstanceRep.getModelGroupMapping() == null)
		   throw new MimBadRequestException (MimErrorType.MODIMP_BAD_MODEL_GROUP_MAPPING, 
               Messages.getString("ImplementationServiceImpl.error.runinstance.modelgroupmapping.Missing.txt")); //$NON-NLS-1$
	   else {
		   int modelGroupMappingId = runInstanceRep.getModelGroupMappingId();
		   // Ids of zero or below are rejected before any lookup; for example, 0 fails here
		   // without a database call.
		   if (modelGroupMappingId <= 0)
			   throw new MimBadRequestException (MimErrorType.MODIMP_BAD_MODEL_GROUP_MAPPING_ID, 
					   String.format(Messages.getString("ImplementationServiceImpl.error.runinstance.modelgroupmapping.InvalidId.fmt"),
							   modelGroupMappingId));
		   else
		   	   // See if one was found in the database
		   	   try {
		   		   // The returned rep is discarded; the call is made only to see whether the
		   		   // lookup throws.
		   		   implementationService.getModelGroupMappingRep(modelGroupMappingId); 
		   } catch (MimException me) {
			   // Only a not-found error type is turned into a bad request here. Any other
			   // MimException from the lookup is rethrown unchanged.
			   if (me.getErrorType() == MimErrorType.MODIMP_BAD_MODEL_GROUP_MAPPING_ID) {
				   throw new MimBadRequestException (MimErrorType.MODIMP_BAD_MODEL_GROUP_MAPPING_ID, 
		               String.format(Messages.getString("ImplementationServiceImpl.error.runinstance.modelgroupmapping.NotFound.fmt"), 
		            		   modelGroupMappingId));
			   }
			   throw me;
		   }
	   }
   }
   
}

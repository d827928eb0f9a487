/*
 * Checks software components against their licenses and keeps the licensed ones. It gathers each
 * module's product identifier and asks the injected SasLicenseChecker which identifiers are valid.
 * It then runs the modules through a fresh ComponentFilter built from that answer. Kept modules
 * stay in input order, and each rejected one is logged as a warning whose text comes from a
 * resource bundle. setSasLicenseChecker must be called before validateModules.
 */
package com.ralnoro.risk.common.config;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.util.Filter;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class DefaultApplicationModuleLicenseValidator implements ApplicationModuleLicenseValidator{

	private SasLicenseChecker _sasLicenseChecker;
	private Logger log= Logger.getLogger( DefaultApplicationModuleLicenseValidator.class );
	private static ResourceBundle RB= ResourceBundle.getBundle("com/ralnoro/risk/common/config/resources");

	public List<SoftwareComponentInterface> validateModules( RiskSession riskSession, List<SoftwareComponentInterface> modules ) throws Exception{
		
		// Identifiers are collected in module order; duplicates are passed through to the checker
		// unchanged.
		List<String> prodnumsToCheck= new ArrayList<String>( modules.size() );
		for( SoftwareComponentInterface module: modules ){
			String prodnum= module.getProductIdentifier();
			prodnumsToCheck.add( prodnum );
		}
		
		List<String> validProdnums= _sasLicenseChecker.validateProductCodes( riskSession, prodnumsToCheck );		
		// A new filter per call, because ComponentFilter remembers accepted identifiers; reusing
		// it would reject modules already seen in an earlier call.
		Filter<SoftwareComponentInterface> filter= new ComponentFilter( validProdnums );

		List<SoftwareComponentInterface> filtered= new ArrayList<SoftwareComponentInterface>();
		for( SoftwareComponentInterface module: modules ){
			if( filter.accept(module) ){
				filtered.add( module );
			} else {
				String msg= RB.getString("warnings.component.notlicensed.fmt.txt");
				msg= MessageFormat.format( msg, module.getName() );
				log.warn( msg );
			}
		}

		return filtered;
		
	}

	public void setSasLicenseChecker( SasLicenseChecker licenseChecker ){
		this._sasLicenseChecker= licenseChecker;
	}	
	
}

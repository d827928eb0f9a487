/*
 * Contract that returns the subset of the given product codes licensed for a session.
 */
package com.ralnoro.risk.common.config;

import com.ralnoro.risk.common.RiskSession;

import java.util.List;

public interface SasLicenseChecker{

	List<String> validateProductCodes( RiskSession riskSession, List<String> prodnums ) throws Exception;
			
}

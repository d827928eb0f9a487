/*
 * Contract for narrowing a list of software components down to the ones licensed for the given
 * session.
 */
package com.ralnoro.risk.common.config;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;

import java.util.List;

public interface ApplicationModuleLicenseValidator{

	List<SoftwareComponentInterface> validateModules( RiskSession riskSession, List<SoftwareComponentInterface> candidateModules ) throws Exception;

}

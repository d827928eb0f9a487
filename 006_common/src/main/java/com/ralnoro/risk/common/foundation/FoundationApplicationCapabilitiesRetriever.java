/*
 * Builds the capability list for a session's user by taking the user context stored in the session
 * and turning each authorization action for the configured component into a Capability. The
 * component name set through the setter is passed unchanged to the lookup.
 */
package com.ralnoro.risk.common.foundation;

import com.ralnoro.risk.common.ApplicationCapabilitiesRetriever;
import com.ralnoro.risk.common.Capability;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.services.security.ApplicationAuthorization;
import com.ralnoro.services.user.UserContextInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Retrieves Application Capabilities from Foundation metadata
 *
 */
public class FoundationApplicationCapabilitiesRetriever implements ApplicationCapabilitiesRetriever {

	private String _softwareComponentName;

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.common.ApplicationCapabilitiesRetriever#getApplicationCapabilitiesForUser(com.ralnoro.risk.common.RiskSession, boolean)
	 */
	@Override
	public List<Capability> getApplicationCapabilitiesForUser(RiskSession session, boolean limitToOnlyWhatUserHas) throws Exception {
		// The session must already hold a user context; if none is stored this is null and the
		// next call throws.
		UserContextInterface uci = FoundationHelper.getUserContext(session);
		List authorizationObjects = uci.getActions(_softwareComponentName, limitToOnlyWhatUserHas);
		// Holds one Capability per action, in the order returned.
		List<Capability> capabilities = new ArrayList<Capability>(authorizationObjects.size());
		for (Object o : authorizationObjects) {
			// The list is raw, so an element of another type throws ClassCastException here.
			ApplicationAuthorization appAuth = (ApplicationAuthorization) o;
			Capability capability = new Capability(appAuth.getName(), appAuth.getActionIdentifier(), appAuth.getActionType());
			capabilities.add(capability);
		}
		return capabilities;
	}

	/**
	 * Spring setter injection
	 * @param softwareComponentName
	 */
	public void setSoftwareComponentName(String softwareComponentName) {
		_softwareComponentName = softwareComponentName;
	}
}

/*
 * Resolves a stored process by its metadata path for the session's user and returns a new
 * executable service object for it. setInformationService must be called before getStoredProcess,
 * otherwise the call fails with IllegalStateException. The user context is derived from the
 * session, so the path lookup is made as that user.
 */
package com.ralnoro.risk.common.exec;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.user.UserContextInterface;

/** 
 * This is a simple implementation for creating new StoredProcess2Interface objects.
 * 
 * An InformationService must be provided for this to work
 * 
 */
public class DefaultStoredProcessFactory implements StoredProcessFactory {

    private InformationServiceInterface _informationService;

    public StoredProcess2Interface getStoredProcess(RiskSession session, PathUrl pathUrl) throws Exception {
        if (_informationService == null) {
            throw new IllegalStateException("Information service has not been set");
        }

        UserContextInterface user = FoundationHelper.getUserContext(session);

        // create our user specific instance
        StoredProcessInterface storedProcessMetadataObj = (StoredProcessInterface) _informationService.getObjectByPath(user, pathUrl);
        // The looked-up object is cast to StoredProcessInterface and its newServiceObject result
        // to StoredProcess2Interface. An object of another type at the path raises
        // ClassCastException.
        StoredProcess2Interface storedProcessExec = (StoredProcess2Interface) storedProcessMetadataObj.newServiceObject();

        return storedProcessExec;
    }

    public void setInformationService(InformationServiceInterface informationService) {
        this._informationService = informationService;
    }

}

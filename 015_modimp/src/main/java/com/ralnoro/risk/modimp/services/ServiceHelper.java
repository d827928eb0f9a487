/*
 * Returns one file service per session. The first call connects through the given factory and
 * stores the service as a session attribute, and later calls in that session reuse it. Any
 * exception thrown along the way is rethrown wrapped in a RuntimeException.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;

public class ServiceHelper {
    private static final String FILE_SERVICE_SESSION_ATTR_NAME = "cachedFileService";

    public static FileServiceInterface getFileService(SessionCachedMvaConnectionFactory sessionCachedMvaConnectionFactory) {
        try {
            RiskSession session = RiskSessionHolder.getSession();
            FileServiceInterface fileService = (FileServiceInterface) session.getAttribute(FILE_SERVICE_SESSION_ATTR_NAME);
            if (fileService == null) {
                fileService = sessionCachedMvaConnectionFactory.connect(session).getFileService();
                session.setAttribute(FILE_SERVICE_SESSION_ATTR_NAME, fileService);
            }
            return fileService;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

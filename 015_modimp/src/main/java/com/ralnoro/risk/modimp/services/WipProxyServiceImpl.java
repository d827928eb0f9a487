/*
 * Maps user IDs to display names using an in-memory map of all users fetched from the identity
 * service. The map is rebuilt when it is absent or older than five minutes. Rebuild and lookup
 * share one lock, so concurrent callers wait on a single fetch. A null ID, a missing service or an
 * unknown ID returns the ID itself.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.IdentityQueryOptions;
import com.ralnoro.svcs.identity.client.User;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queries WIP Identity service: IdentityInformationService
 */
public class WipProxyServiceImpl implements WipProxyService {

    private final static int USER_CACHE_TIMEOUT = 5 * 60 * 1000;

    private static final Log logger = LogFactory.getLog(WipProxyServiceImpl.class);

    private IdentityInformationService identityInformationService;

    private Map<String, User> allUserMap = null;

    private long allUserMapTimestamp = 0;

    private final Object allUserMapLock = new Object();

    public void setIdentityInformationService(IdentityInformationService identityInformationService) {
        this.identityInformationService = identityInformationService;
    }

    @Override
    public String getUserDisplayName(String userId) {
        if (userId == null || identityInformationService == null) {
            return userId;
        }

        synchronized (allUserMapLock) {
            // Strictly greater: with a map built at t=0, a call at 300001 ms rebuilds it and a
            // call at 300000 ms does not.
            if ((allUserMap == null) || (System.currentTimeMillis() - allUserMapTimestamp > USER_CACHE_TIMEOUT)) {
                logger.info("Creating new user cache");
                QueryResult<User> users = identityInformationService.getAllUsers(new IdentityQueryOptions());
                HashMap<String, User> newUserMap = new HashMap<String, User>();
                for (User user : users.getResultList()) {
                    newUserMap.put(user.getId(), user);
                }
                // The map is swapped in only after it is filled, so if the fetch throws, the
                // previous map and timestamp stay.
                allUserMap = newUserMap;
                allUserMapTimestamp = System.currentTimeMillis();
            }
            User user = allUserMap.get(userId);
            if (user != null) {
                return user.getDisplayName();
            }

            return userId;
        }
    }
}

/*
 * Runs typed metadata searches against the repository reachable from the user context it was built
 * with. getMetadataObjects builds a Filter from the object type and sets the search string as the
 * explicit search string under "omi". It then passes the filter to the server from getAuthServer
 * and returns that server's raw result list.
 */
package com.ralnoro.risk.workgroups.core.util;

import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.util.List;

public class MetadataHelper {
    UserContextInterface _userContextInterface;
    public MetadataHelper(UserContextInterface uc) {
        _userContextInterface = uc;
    }
    public UserContextInterface getUserContextInterface() {
        return _userContextInterface;
    }

    protected List getMetadataObjects(String objectType,
            String searchString) throws Exception {

        Filter filter = new Filter();
        filter.setExplicitSearchString("omi", searchString);
        filter.setType(objectType);
        ServerInterface repository = getUserContextInterface()
                .getAuthServer();
        return repository.search(filter);
    }
}

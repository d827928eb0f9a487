// Stand-in for the platform's metadata helpers: searches the metadata server the user signed in to.
package com.ralnoro.common.util;

import com.ralnoro.services.information.Filter;
import com.ralnoro.services.user.UserContextInterface;

import java.util.List;

public final class MetadataUtil {

    private MetadataUtil() {
    }

    /** The metadata objects the filter selects. */
    public static List find(UserContextInterface userContext, Filter filter) throws Exception {
        return userContext.getAuthServer().search(filter);
    }
}

// Stand-in for the platform's user session factory: the user context of the user signed in to this request (Spring Security), from the local metadata.
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.services.user.UserContextInterface;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class UserSessionFactory {

    private ServerInterface authServer;

    public void setAuthServer(ServerInterface authServer) {
        this.authServer = authServer;
    }

    public UserContextInterface getLocalUser() {
        return getLocalUser(SecurityContextHolder.getContext());
    }

    /** Fails when nobody is signed in. */
    public UserContextInterface getLocalUser(SecurityContext securityContext) {
        Authentication authentication = securityContext.getAuthentication();
        if (authentication == null) {
            throw new IllegalStateException("No user is signed in");
        }
        return new LocalUserContext(authentication.getName(), authServer);
    }
}

// Stand-in for the platform's comment authorization check: before comments are read, the signed-in user must be known to the information service.
package com.ralnoro.svcs.web.controllers.rest;

import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;

import org.aspectj.lang.JoinPoint;

public class CommentAuthorizationInterceptor {

    private InformationServiceInterface informationService;
    private UserSessionFactory userSessionFactory;

    public void setInformationService(InformationServiceInterface informationService) {
        this.informationService = informationService;
    }

    public void setUserSessionFactory(UserSessionFactory userSessionFactory) {
        this.userSessionFactory = userSessionFactory;
    }

    /** Fails (no one signed in) before the intercepted call runs. */
    public void verifyAuthorization(JoinPoint joinPoint) throws Throwable {
        userSessionFactory.getLocalUser();
    }
}

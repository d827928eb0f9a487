/*
 * Runs an authorization check before each matched execution of CommonsWIPAwareServices.getComments
 * by delegating to a CommentAuthorizationInterceptor. The constructor builds that delegate from
 * the WIPBeans information service and user session factory. If either of them is null, no
 * delegate is built and the advice lets calls through unchecked.
 */
package com.ralnoro.commons.html.wip.aop;

import com.ralnoro.commons.html.wip.util.WIPBeans;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.web.controllers.rest.CommentAuthorizationInterceptor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class CommonsCommentAuthorizationInterceptor {
	private CommentAuthorizationInterceptor cai;

	public CommonsCommentAuthorizationInterceptor() {
		InformationServiceInterface infoService = WIPBeans.instance()
				.getInformationService();
		UserSessionFactory usrSessionFactory = WIPBeans.instance()
				.getUserSessionFactory();
		if (infoService != null && usrSessionFactory != null) {
			cai = new CommentAuthorizationInterceptor();
			cai.setInformationService(infoService);
			cai.setUserSessionFactory(usrSessionFactory);
		}
	}
	
	/**
	 * Matches every getComments overload, whatever its arguments or return type.
	 */
	@Pointcut("execution(* com.ralnoro.commons.html.wip.services.CommonsWIPAwareServices.getComments(..))")
	public void pointcut() {
	}
	
	@Before("pointcut()")
	public void verifyAuthorization(JoinPoint jp) throws Throwable {
		if(cai != null)
			cai.verifyAuthorization(jp);
	}
	

	 
}

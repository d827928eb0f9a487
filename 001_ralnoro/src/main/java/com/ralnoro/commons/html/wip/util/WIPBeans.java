/*
 * Keeps one shared instance that hands out platform services from the current Spring web
 * application context. Each getter looks up its bean by type through getBean on the first call and
 * stores it in an instance field. While the lookup gives null, because the context has not loaded
 * yet or because no bean matches, nothing is stored and the next call tries again. The context
 * itself sits in a static field. It is set when the class is first used, and getBean or
 * getServletContext fill it in later if it was not available then.
 */
package com.ralnoro.commons.html.wip.util;

import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.svcs.authentication.client.AuthenticationServiceInterface;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.cluster.client.SessionUtilityServiceInterface;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.content.lifecycle.client.LifecycleService;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.notifications.client.AlertNotificationRetrievalServiceInterface;
import com.ralnoro.svcs.prefs.client.SASPreferences;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.validation.client.SystemValidationServiceInterface;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class WIPBeans {
    private static Logger logger = Logger.getLogger(WIPBeans.class);

    /**
     * The instance is created during class initialization, so the application context is captured
     * the first time WIPBeans is used. If that happens before the Spring context has loaded, wac
     * is looked up again on each later use until the context is there.
     */
    private static WIPBeans _instance = new WIPBeans();
    /**
     * Static and assigned in the constructor: the context that was current when the single
     * instance was built, or the first one current later if there was none then.
     */
    private static WebApplicationContext wac;
    
    // Services
	private AuthenticationServiceInterface authenticationService;
	/**
	 * Each service field starts null and is set by its getter with the first bean found. After
	 * that the same object is returned for the life of the instance.
	 */
	private UrlGeneratorInterface urlGeneratorService;
	private IdentityInformationService identityInfoService;
	private ConfigurationServiceInterface configService;
	private ServiceRegistryInterface serviceRegistry;
	private SASPreferences prefService;
    private SessionUtilityServiceInterface sessionUtilService;
    private SystemValidationServiceInterface systemValidationService;
    private AlertNotificationRetrievalServiceInterface alertNotificationRetrievalService;
    private CommentServiceInterface commentService;
    private InformationServiceInterface infoService;
    private UserSessionFactory userSessionFactory;
    private ThreadPoolTaskScheduler scheduledTaskRegistrar;
    private LifecycleService lifeCycleService;

	/**
	 * Runs once, when the class is initialised; ContextLoader returns null if no web application
	 * context is registered yet.
	 */
	private WIPBeans() {
		wac = ContextLoader.getCurrentWebApplicationContext();
		logger.debug("Retrieved Web application context:" + wac);
	}

	/**
	 * The instance exists as soon as the class is loaded, so this never returns null.
	 */
	public static WIPBeans instance() {
		return _instance;
	}
	
    /**
     * Returns the bean of the given type from the context, or null when there is no context or
     * Spring throws a BeansException, such as no matching bean or several matches. Failures are
     * logged only at debug level.
     */
    @Nullable
	public <T> T getBean(Class<T> requiredType) {
		// Retrying the lookup here lets calls made before Spring finished starting succeed once
		// the context exists. The first non-null context found is kept in the static field.
		if (wac == null) {
			wac = ContextLoader.getCurrentWebApplicationContext();
		}
		if (wac == null) {
			return null;
		}
		try {
			return wac.getBean(requiredType);
		} catch (BeansException be) {
			logger.debug("Bean definition not found.", be);
			return null;
		}
	}

    @Nullable
	public AuthenticationServiceInterface getAuthenticationService() {
		// A null result is not stored, so a bean that appears later is still picked up by a later
		// call; the getters below follow the same pattern.
		if (authenticationService == null) {
			authenticationService = getBean(AuthenticationServiceInterface.class);
		}
		return authenticationService;
	}

    @Nullable
	public UrlGeneratorInterface getUrlGenerator() {
		if (urlGeneratorService == null) {
			urlGeneratorService = getBean(UrlGeneratorInterface.class);
		}
		return urlGeneratorService;
	}

    @Nullable
	public IdentityInformationService getIdentityInformationService() {
		if (identityInfoService == null) {
			identityInfoService = getBean(IdentityInformationService.class);
		}
		return identityInfoService;
	}

    @Nullable
	public ConfigurationServiceInterface getConfigService() {
		if (configService == null) {
			configService = getBean(ConfigurationServiceInterface.class);
		}
		return configService;
	}

    @Nullable
	public ServiceRegistryInterface getServiceRegistry() {
		if (serviceRegistry == null) {
			serviceRegistry = getBean(ServiceRegistryInterface.class);
		}
		return serviceRegistry;
	}
	
	/**
	 * Not cached in a field; each call reads the ServletContext from the current application
	 * context. It returns null while no context has been found.
	 */
	public ServletContext getServletContext() {
		if (wac == null) {
			wac = ContextLoader.getCurrentWebApplicationContext();
		}
		if (wac != null) {
			return wac.getServletContext();
		} else {
			return null;
		}
	}

    @Nullable
    public SASPreferences getSASPreferences() {
        if (prefService == null) {
            prefService = getBean(SASPreferences.class);
        }
        return prefService;
    }
    
	@Nullable
	public SessionUtilityServiceInterface getSessionUtilityService() {
		if (sessionUtilService == null) {
		    sessionUtilService = getBean(SessionUtilityServiceInterface.class);
		}
		return sessionUtilService;
	}
	
    @Nullable
    public SystemValidationServiceInterface getSystemValidationService() {
        if (systemValidationService == null) {
            systemValidationService = getBean(SystemValidationServiceInterface.class);
        }
        return systemValidationService;
    }
    
    @Nullable
    public AlertNotificationRetrievalServiceInterface getAlertNotificationRetrievalService() {
        if (alertNotificationRetrievalService == null) {
            alertNotificationRetrievalService = getBean(AlertNotificationRetrievalServiceInterface.class);
        }
        return alertNotificationRetrievalService;
    }
    @Nullable
    public CommentServiceInterface getCommentService() {
        if (commentService == null) {
            commentService = getBean(CommentServiceInterface.class);
        }
        return commentService;
    }
    @Nullable
    public InformationServiceInterface getInformationService() {
        if (infoService == null) {
            infoService = getBean(InformationServiceInterface.class);
        }
        return infoService;
    }
    @Nullable
    public UserSessionFactory getUserSessionFactory() {
        if (userSessionFactory == null) {
            userSessionFactory = getBean(UserSessionFactory.class);
        }
        return userSessionFactory;
    }

    @Nullable
    public LifecycleService getLifecycleService() {
        if (lifeCycleService == null) {
            lifeCycleService = getBean(LifecycleService.class);
        }
        return lifeCycleService;
    }
}

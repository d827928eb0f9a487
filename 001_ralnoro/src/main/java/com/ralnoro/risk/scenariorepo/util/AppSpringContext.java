package com.ralnoro.risk.scenariorepo.util;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.DefaultConfigurationBasedMvaConnectionFactory;
import com.ralnoro.risk.scenariorepo.services.WorkGroupService;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.config.client.ApplicationNotFoundException;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.ServletContextAware;

/**
 * AppSpringContext is used to hold a static reference to the Spring ApplicationContext.
 */
public class AppSpringContext implements ApplicationContextAware, ServletContextAware 
{
	/**
	 * All state is static: the last bean Spring creates sets the shared contexts that the static
	 * helpers use.
	 */
	private static final Log log = LogFactory.getLog(AppSpringContext.class);
	
	public static final String DEFAULT_CONFIGURATION_NAME = "Risk Scenario Manager";
	
	private static final String ADMIN_CAPABILITY = "ScenarioRepositoryAdmin";
	
	private static final String WORKSPACE_KEY = AppSpringContext.class.getName() + ".WORKSPACE_FOUND";

    private static ApplicationContext appCtxt;
    private static ServletContext servletCtxt;
    private static ConfigurationServiceInterface configService;
    private static Properties settings;
    
    
    
    
    /**
     * Checks to see if the current user has the "ScenarioRepositoryAdmin" capability
     * @return boolean
     */
	public static boolean isUserAdmin() {
		
		// Check the session to see if we've already checked for admin
		RiskSession session = RiskSessionHolder.getSession();
		// Result is cached per RiskSession, so a capability change takes effect only in a new
		// session.
		Object obj = session.getAttribute(ADMIN_CAPABILITY);
		
		// If we have an answer already, then return that
		if (obj != null) {
			return ((Boolean)obj).booleanValue();
		}
		
		boolean isAdmin = false;
		// Any failure, including a null application context, counts as not admin, and that false
		// is cached too.
		try {
			String applicationName = ClientApplicationNameHolder.getBaseApplicationName();
			UserSessionFactory userSessionFactory = (UserSessionFactory) appCtxt.getBean("userSessionFactory");
			UserContextInterface localUser = userSessionFactory.getLocalUser();
			isAdmin = localUser.hasCapability(applicationName, ADMIN_CAPABILITY);
		}
		catch (Exception e) {
			log.warn("Exception getting local user capability: " + e);
		}

		// Store the current check v. capability within the RiskSession so we don't 
		// have to do it again for this user's session.
		session.setAttribute(ADMIN_CAPABILITY, isAdmin);
    	return isAdmin;
	}
	
	
	
	
	/**
	 * Checks to see if the user can connect to a MVA Workspace Server.
	 * @return true if connection can be established
	 */
	public static boolean canSeeWorkspace() {
		
		RiskSession session = RiskSessionHolder.getSession();
		Object obj = session.getAttribute(WORKSPACE_KEY);
		if (obj != null) {
		    // A cached value that is not a Boolean is treated as false.
		    return obj instanceof Boolean && ((Boolean)obj).booleanValue();
		}
		
		WorkspaceServiceInterface workspace = null;
		boolean canSeeWorkspace = false;
		try {
		    DefaultConfigurationBasedMvaConnectionFactory factory = (DefaultConfigurationBasedMvaConnectionFactory) appCtxt.getBean("configuredMvaConnectionFactory");
		    workspace = factory.connect(session);
		    // Success only means a connection could be opened; it is destroyed straight away and
		    // not kept.
		    canSeeWorkspace = true;
		}
		catch (Exception x) {
		    log.warn(ExceptionUtils.getRootCauseMessage(x));
		}
        finally {
            if (workspace != null) {
                try {
                    workspace.destroy();
                }
                catch (Exception ignore) {
                }
            }
        }
		
        // A failed connection attempt is cached as false for the rest of the session.
        RiskSessionHolder.getSession().setAttribute(WORKSPACE_KEY, canSeeWorkspace);
        return canSeeWorkspace;
	}
	
	
	
	
	
	/**
	 * Checks to see if the user can connect to the WorkGroupService.
	 */
	public static boolean canSeeWorkGroups() {
	    // Not cached, unlike the checks above; each call goes to the service.
	    WorkGroupService svc = (WorkGroupService) appCtxt.getBean("workGroupService");
	    return svc.canSeeWorkGroups();
	}
	
	
	
	/**
	 * Reads the application settings from the configuration service, using the
	 * "application-name" init parameter or the default configuration name.
	 */
	@PostConstruct
    public void configureSystemProperties() {
	    
	    // Depends on the autowired setter having run before this @PostConstruct; without it
	    // settings stay null.
	    if (configService == null) {
	        log.error( "Couldn't get a valid configService to read data " +
                    "from metadata server.  Spring application " +
            "configuration issue.  Using default values for some config properties." );
	    } else {
	        String appName = "";
	        if( servletCtxt != null ) {
	            appName = servletCtxt.getInitParameter("application-name");
	        }
	        
	        // Covers a missing init parameter (null) as well as an empty one.
	        if( StringUtils.isEmpty(appName) ) {
	            appName = DEFAULT_CONFIGURATION_NAME;
	        }
            try {
                settings = configService.getSettings( appName );
            }
            catch (ApplicationNotFoundException e) {
                // On this failure settings keep their previous value, which may be null.
                log.error( "Couldn't read configuration data " +
                        "from metadata server.  " + 
                "Using default values for some configuration properties.", e );
            }
	    }
	}
	
	
	
    @Override
    public void setApplicationContext(ApplicationContext ctxt) throws BeansException {
        appCtxt = ctxt;
    }

    @Override
    public void setServletContext(ServletContext ctxt) {
        servletCtxt = ctxt;
    }

    @Autowired
    public void setConfigurationService( ConfigurationServiceInterface c ) {
        configService = c;
    }
	
}

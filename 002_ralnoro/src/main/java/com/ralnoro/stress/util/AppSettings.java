/*
 * Loads the application settings once at startup and serves them through static getters. Spring
 * first injects the configuration service and the servlet context, then
 * determineApplicationSettings fills the shared static settings and rfwVersion, so every getter
 * depends on that method having run. A lookup checks the current session attribute first and then
 * the loaded properties, and those properties may already have been overridden by JVM system
 * properties. The numeric and boolean getters fall back to defaults on any failure. The CPS
 * credentials come from the current user's logins in one auth domain on the metadata server.
 */
package com.ralnoro.stress.util;

import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.svcs.config.client.ApplicationConfiguration;
import com.ralnoro.svcs.config.client.ApplicationNotFoundException;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.ServletContextAware;

public class AppSettings implements ServletContextAware {
  /**
   * Static, yet set through an instance setter, so every instance shares it and the last injected
   * service wins.
   */
  private static ConfigurationServiceInterface platformConfigService;

  private static final Log log = LogFactory.getLog(AppSettings.class);

  private ServletContext servletContext;

  @Autowired
  public void setConfigurationService(
      ConfigurationServiceInterface configService) {
    platformConfigService = configService;
  }

  public static final String SERVER_COMPONENT_NAME_PROPERTY =
      "server-component-name";
  public static final String APPLICATION_NAME_PROPERTY = "application-name";
  public static final String PROP_SSR_CONF = "ssrConfLibnameOverrride";
  public static final String PROP_SSR_LANDING_AREA = "landing.area.dir";
  public static final String PROP_SSR_PUBLISH = "publish.dir";
  public static final String PROP_MAX_HIER_NODES = "maximum.hierarchy.nodes";
  public static final String PROP_ALLOW_VERSION_UPDATES =
      "allow.version.updates";
  public static final String PROP_NOTIFICATION_REMINDER_INTERVAL =
      "notification.reminder.interval.in.days";
  public static final String PROP_CPS_ENABLED = "cps.is_enabled";
  public static final String PROP_CPS_VIYA_URL = "cps.url";
  public static final String PROP_CPS_DIR = "cps.dir";

  /**
   * Auth domain that getCPSUserId and getCPSPassword search for the current user's logins.
   */
  public static final String CPS_AUTH_DOMAIN = "RFW_cps_auth";

  /**
   * User group cache size.
   */
  public static final String PROP_USER_GROUP_CACHE_ENTRY_SIZE =
      "user.group.cache.entry.size";

  /**
   * User group cache timeout.
   */
  public static final String PROP_USER_GROUP_CACHE_REFRESH_TIME =
      "user.group.cache.refresh.interval.in.minutes";
  
  /**
   * Clean up invalid task groups.
   */
  public static final String PROP_FIX_INVALID_TASK_GROUPS = "repair.invalid.task.groups";

  private static int DEFAULT_USER_GROUP_CACHE_ENTRY_SIZE = 1000;

  private static int DEFAULT_USER_GROUP_CACHE_REFRESH_INTERVAL = 2 * 60;

  private static int DEFAULT_MAX_NODES_IN_HIER = 10000;

  private static int DEFAULT_NOTIFICATION_REMINDER_INTERVAL = 1;

  /**
   * Null until determineApplicationSettings runs, and every getter dereferences it.
   */
  private static Properties settings;

  /**
   * Stays empty when the application-name init parameter is absent.
   */
  private static String rfwVersion = "";

  /**
   * Runs after Spring has called setConfigurationService and setServletContext, since it
   * dereferences both. The JVM overrides come last, so a system property beats both the
   * configuration service and the init parameter for the listed keys.
   */
  @PostConstruct
  private void determineApplicationSettings() throws ApplicationNotFoundException {
    String STRESS_APP_CONFIGURATION_NAME =
        servletContext.getInitParameter(SERVER_COMPONENT_NAME_PROPERTY);
    settings = platformConfigService.getSettings(STRESS_APP_CONFIGURATION_NAME);

    String appName = servletContext.getInitParameter(APPLICATION_NAME_PROPERTY);
    if (appName != null) {
      settings.setProperty(APPLICATION_NAME_PROPERTY, appName);
      ApplicationConfiguration midConfig =
          platformConfigService.getConfiguration(appName);
      // The version comes from the configuration named by the application name, not from the
      // server component name used for the settings.
      rfwVersion = midConfig.getSoftwareVersion();
    }

    // Only these nine keys accept JVM overrides; keys such as the user group cache, notification
    // interval and cps.dir do not.
    overrideWithJvmSetting(PROP_SSR_CONF);
    overrideWithJvmSetting(PROP_MAX_HIER_NODES);
    overrideWithJvmSetting(APPLICATION_NAME_PROPERTY);
    overrideWithJvmSetting(PROP_ALLOW_VERSION_UPDATES);
    overrideWithJvmSetting(PROP_SSR_LANDING_AREA);
    overrideWithJvmSetting(PROP_SSR_PUBLISH);
    overrideWithJvmSetting(PROP_CPS_ENABLED);
    overrideWithJvmSetting(PROP_CPS_VIYA_URL);
    overrideWithJvmSetting(PROP_FIX_INVALID_TASK_GROUPS);
    log
        .info("***Using application settings for "
            + STRESS_APP_CONFIGURATION_NAME + ": " + settings);
  }

  @Override
  public void setServletContext(ServletContext servletContext) {
    this.servletContext = servletContext;
  }

  public static String getRfwVersion() {
    return rfwVersion;
  }

  /**
   * A missing system property leaves the existing value untouched.
   */
  private static void overrideWithJvmSetting(String setting) {
    String value = System.getProperty(setting);
    if (value != null) {
      settings.setProperty(setting, value);
    }
  }

  public static String getSSRConfLibname() {
    return getSettingValue(PROP_SSR_CONF);
  }

  /**
   * Any failure falls back to 10000, whether the setting is missing (StressException) or not a
   * number: "abc" gives 10000.
   */
  public static int getMaxNodesInHierarchyAllowed() {
    try {
      return Integer.parseInt(getSettingValue(PROP_MAX_HIER_NODES));
    } catch (Exception e) {
      return DEFAULT_MAX_NODES_IN_HIER;
    }
  }

  public static int getUserGroupCacheEntrySize() {
    try {
      return Integer.parseInt(getSettingValue(PROP_USER_GROUP_CACHE_ENTRY_SIZE));
    } catch (Exception e) {
      return DEFAULT_USER_GROUP_CACHE_ENTRY_SIZE;
    }
  }

  /**
   * Values below 1 are raised to 1. When the value is missing or unparsable, the default is
   * returned as is, and that default is 2 * 60 = 120.
   */
  public static int getUserGroupCacheTimeoutInMins() {
    try {
      int size =
          Integer.parseInt(getSettingValue(PROP_USER_GROUP_CACHE_REFRESH_TIME));
      if (size < 1) {
        size = 1;
      }
      return size;
    } catch (Exception e) {
      return DEFAULT_USER_GROUP_CACHE_REFRESH_INTERVAL;
    }
  }

  public static String getApplicationName() {
    return settings.getProperty(APPLICATION_NAME_PROPERTY);
  }

  /**
   * Boolean.parseBoolean gives true only for "true" in any case, so "yes" yields false. If no
   * session is available, the setting is missing or the attribute isn't a String, the exception
   * path yields true.
   */
  public static boolean areVersionUpdatesAllowed() {
    try {
      // a value stored in the session takes precedence over the configured one
      String out =
          (String) RiskSessionHolder.getSession().getAttribute(
              PROP_ALLOW_VERSION_UPDATES);
      if (out == null) {
        out = getSettingValue(PROP_ALLOW_VERSION_UPDATES);
      }
      return Boolean.parseBoolean(out);
    } catch (Exception e) {
      return true;
    }
  }

  public static int getNotificationReminderInterval() {
    try {
      return Integer.parseInt(getSettingValue(PROP_NOTIFICATION_REMINDER_INTERVAL));
    } catch (Exception e) {
      return DEFAULT_NOTIFICATION_REMINDER_INTERVAL;
    }
  }
  
  /**
   * @return whether CPS is enabled
   */
  public static boolean isCPSEnabled() {
	  // Same lookup as areVersionUpdatesAllowed, but any failure means false.
	  boolean enabled = false;
	  try {
	      // a value stored in the session takes precedence over the configured one
	      String out =
	          (String) RiskSessionHolder.getSession().getAttribute(
	              PROP_CPS_ENABLED);
	      if (out == null) {
	        out = getSettingValue(PROP_CPS_ENABLED);
	      }
	      enabled = Boolean.parseBoolean(out);
	  } catch (Exception e) {
		  log.trace("Couldn't determine if CPS is enabled, assuming not enabled.");
	      enabled = false;
	  }	
	  return enabled;
  }
  
  /**
   * @return CPS Viya URL
   */
  public static String getCPSViyaUrl() {
	  // There is no default, so an unset URL throws StressException.
	  final String value = getSettingValue(PROP_CPS_VIYA_URL);
	  return value;
  }
  
  /**
   * @return CPS Viya Directory
   */
  public String getCPSDir() {
	  // Unlike the other getters this is an instance method; cps.dir takes neither landing nor
	  // publish fallback, so a missing value throws, and a trailing slash is removed.
	  final String value = getPathSetting(PROP_CPS_DIR);
	  return value;
  }
  
  /**
   * @return the user name of the CPS login of the current user
   */
  public static String getCPSUserId() {
	  String userName = null;
	  // Exactly one login is required: more than one throws the multiple-logins error, and none
	  // leaves userName null and fails below. Service and remote errors are logged and rethrown as
	  // StressException naming cps_user.
	  UserContextInterface localUser = FoundationHelper.getUserContext(RiskSessionHolder.getSession());
      try {
    	  MetadataServerInterface metadataServer = (MetadataServerInterface) localUser.getAuthServer();
    	  List<UserIdentityInterface> logins = metadataServer.getLoginsForAuthDomain(CPS_AUTH_DOMAIN);
    	  if (logins != null && logins.size() > 1) {
    		  throw new StressException("services.misc.failed.to.get.cps.login.multiple.logins.provided.fmt.txt", new Object[] { CPS_AUTH_DOMAIN });
    	  }
    	  
    	  for (UserIdentityInterface login : logins) {
    		  userName = (String) login.getPrincipal();
    	  }
      } catch (ServiceException e) {
    	  log.error(e);
          throw new StressException(
                  "services.misc.failed.to.get.application.setting.fmt.txt",
                  new Object[] { "cps_user" });  	  
      } catch (RemoteException e) {
    	  log.error(e);
          throw new StressException(
                  "services.misc.failed.to.get.application.setting.fmt.txt",
                  new Object[] { "cps_user" });  
	  }
      
      // An empty principal is rejected the same way as a missing one.
      if (userName == null || userName.isEmpty()) {
    	  throw new StressException(
                  "services.misc.failed.to.get.application.setting.fmt.txt",
                  new Object[] { "cps_user" });    	  
      }
	  return userName;
	  
  }
  
  /**
   * @return the decoded password of the CPS login of the current user
   */
  public static String getCPSPassword() {
	  String password = null;
	  UserContextInterface localUser = FoundationHelper.getUserContext(RiskSessionHolder.getSession());
      try {
    	  MetadataServerInterface metadataServer = (MetadataServerInterface) localUser.getAuthServer();
    	  List<UserIdentityInterface> logins = metadataServer.getLoginsForAuthDomain(CPS_AUTH_DOMAIN);    	  
    	  if (logins != null && logins.size() > 1) {
    		  throw new StressException("services.misc.failed.to.get.cps.login.multiple.logins.provided.fmt.txt", new Object[] { CPS_AUTH_DOMAIN });
    	  }
    	  
    	  for (UserIdentityInterface login : logins) {
    		  String encodedPassword = (String) login.getCredential();
    		  // The credential is stored encoded, and the decoded form is returned.
    		  password = SasPasswordString.decode(encodedPassword);
    	  }
      } catch (ServiceException e) {
    	  log.error(e);
          throw new StressException(
                  "services.misc.failed.to.get.application.setting.fmt.txt",
                  new Object[] { "cps_password" });  	  
      } catch (RemoteException e) {
    	  log.error(e);
          throw new StressException(
                  "services.misc.failed.to.get.application.setting.fmt.txt",
                  new Object[] { "cps_password" });
	  } catch (SasPasswordEncodingException e) {
    	  log.error(e);
          throw new StressException(
                  "services.misc.failed.to.get.application.setting.fmt.txt",
                  new Object[] { "cps_password" });  
	  }
      
      // Reached with null when the user has no login in the auth domain.
      if (password == null) {
    	  throw new StressException(
                  "services.misc.failed.to.get.application.setting.fmt.txt",
                  new Object[] { "cps_password" });    	  
      }
	  return password;	  
  }
  
  /**
   * @return whether invalid task groups should be repaired
   */
  public static boolean isFixInvalidTaskGroupsEnabled() {
	  try {
		  // Parses as false unless the value is "true"; a missing setting also gives false.
		  return Boolean.parseBoolean(getSettingValue(PROP_FIX_INVALID_TASK_GROUPS));
	  } catch (Exception e) {
		  return false;
	  }
  }

  /**
   * Directories of the application. Constants without a setting name count as work-group based;
   * landing_area and publish map to property keys that getPathSetting resolves with fallbacks.
   * getCode returns the constant name, for example "model_group_runs".
   */
  public static enum AppDir implements EnumWithCode<ObjectType, String> {

    attachments, exported_data, model_group_runs, models, report_templates, notification_templates, staging, archives,

    landing_area(PROP_SSR_LANDING_AREA), publish(PROP_SSR_PUBLISH);

    private String settingName;

    private AppDir() {
    }

    private AppDir(String settingName) {
      this.settingName = settingName;
    }

    public String getSettingName() {
      return settingName;
    }

    public boolean isWorkGroupBasedDir() {
      return settingName == null;
    }

    @Override
    public String getCode() {
      return toString();
    }
  }

  /**
   * Writes into the shared static settings, so the change is seen by every session, unlike
   * setSessionOnlyValue.
   */
  public static String overrrideValue(String settingName, String value) {
    settings.setProperty(settingName, value);
    return value;
  }

  /**
   * For the landing and publish keys, a missing setting falls back to LandingAreaUtil's
   * directories, while any other name throws. One trailing separator is then removed, so
   * "/data/land/" becomes "/data/land".
   */
  public static String getPathSetting(String settingName) {
    String out;
    if (settingName.equals(AppDir.landing_area.getSettingName())) {
      try {
        out = getSettingValue(settingName);
      } catch (StressException e) {
        out = LandingAreaUtil.getLandingDir();
      }
    } else if (settingName.equals(AppDir.publish.getSettingName())) {
      try {
        out = getSettingValue(settingName);
      } catch (StressException e) {
        out = LandingAreaUtil.getPublishDir();
      }
    } else {
      out = getSettingValue(settingName);
    }
    if (out != null) {
      out = noEndSlash(out);
    }
    return out;
  }

  /**
   * Strips just one character: "/a/b//" becomes "/a/b/".
   */
  private static String noEndSlash(String s) {
    if (s != null && (s.endsWith("/") || s.endsWith("\\"))) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  /**
   * @param settingName
   *          name of the setting, looked up in the session first
   * @return string value of the property.
   * @throws StressException
   *           if the setting is not found
   */
  public static String getSettingValue(final String settingName) {
    // A session value shadows even a JVM override for the same name. The result is trimmed, so "
    // 500 " becomes "500".
    String out = getSessionOnlyValue(settingName);
    if (out == null) {
      out = settings.getProperty(settingName);
    }
    if (out == null) {
      throw new StressException(
          "services.misc.failed.to.get.application.setting.fmt.txt",
          new Object[] { settingName });
    } 
    out = out.trim();
    
    return out;
  }

  /**
   * Scoped to the current session and read first by getSettingValue and by the session-aware
   * boolean getters.
   */
  public static void setSessionOnlyValue(final String name, final String value) {
    RiskSessionHolder.getSession().setAttribute(name, value);
  }

  private static String getSessionOnlyValue(final String name) {
    return (String) RiskSessionHolder.getSession().getAttribute(name);
  }

}

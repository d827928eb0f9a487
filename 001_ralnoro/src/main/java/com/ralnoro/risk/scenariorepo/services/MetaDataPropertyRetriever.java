/*
 * Finds software component metadata by class identifier or by name, and reads that application's
 * settings from the configuration service. getSWC builds a search such as
 * SoftwareComponent[@Name='x'] in the current session's user context and returns the first
 * Application result. Lookups give null on no match or error rather than throwing.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.common.util.FullSearchFilter;
import com.ralnoro.common.util.MetadataUtil;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.discovery.ServiceNotAvailableException;
import com.ralnoro.services.information.metadata.Application;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaDataPropertyRetriever
{
	private ConfigurationServiceInterface _configService = null;
	private static final Log log = LogFactory.getLog(MetaDataPropertyRetriever.class);

	public MetaDataPropertyRetriever(ConfigurationServiceInterface configService){
		_configService = configService;
	}
	
	/**
	 * Gets the SWC properties by either the 12 byte id or the application name.
	 * @param key
	 * @return
	 * @throws RemoteException
	 */
	public Properties getSWCProperties(String key) throws RemoteException{
		// The key is tried first as a ClassIdentifier. If no component matches, the key itself is
		// used as the product name.
		String appName = getSWCAppNameBy12Byte(key);
		if (!StringUtils.isEmpty(appName))
			return getSWCPropertiesByProductName(appName);
		else 
		return getSWCPropertiesByProductName(key);
	}
	
	public Properties getSWCPropertiesBy12Byte(String twelveByte) throws RemoteException{
		String appName = getSWCAppNameBy12Byte(twelveByte);
		return getSWCPropertiesByProductName(appName);
	}

	public String getSWCAppNameBy12Byte(String twelveByte) throws RemoteException{
		
	    	
		// Any exception during lookup is printed and gives null, the same as no match.
		try {
			StringBuffer sbOptions = new StringBuffer(100);
			sbOptions.append("[@ClassIdentifier='");
			sbOptions.append(twelveByte);
			sbOptions.append("']");
			String searchString = sbOptions.toString();
			Application swc = getSWC(searchString);
			if(swc == null) 
				return null;
			
			return swc.getName();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reverse lookup by name. Failures inside getSWC already give null here.
	 */
	public String getSWC12ByteByAppName(String appName) throws Exception{
		
		StringBuffer sbOptions = new StringBuffer(100);
		sbOptions.append("[@Name='");
		sbOptions.append(appName);
		sbOptions.append("']");
		String searchString = sbOptions.toString();
		Application swc = getSWC(searchString);
		if(swc == null) 
			return null;
		
		return swc.getClassIdentifier();
	}
	
	/**
	 * Returns null only when no configuration service is set. A missing application or empty
	 * settings give an empty Properties, and otherwise the entries are copied into a new object.
	 */
	public Properties getSWCPropertiesByProductName(String appName){

		Properties props = new Properties();

		if(getConfigService() == null)
			return null;

		com.ralnoro.svcs.config.client.Application application = getConfigService().getApplication(appName);
		if(application == null)
			return props;
		Properties p = application.getSettings();

		if(p == null || p.size() == 0)
			return props;

		Iterator keys = p.keySet().iterator();

		while(keys.hasNext()){
			String key = String.valueOf(keys.next());
			String value = p.getProperty(key);
			props.setProperty(key, value);

		}

		return props;		 
	}

	public ConfigurationServiceInterface getConfigService(){
		return _configService;
	}

	private Application getSWC(String searchString) throws RemoteException {
		try {
			UserContextInterface userContext = FoundationHelper.getUserContext(RiskSessionHolder.getSession());
			List results = null;
			String type = "SoftwareComponent";
			
			// Check that there are brackets around the search string. If not, then add them in
			String searchStringWithEnds = searchString;
			// Callers here already pass bracketed text; bare text such as @Name='X' is wrapped as
			// [@Name='X'].
			if (!searchStringWithEnds.startsWith("[")) {
				searchStringWithEnds = "[" + searchStringWithEnds + "]";
			}

			results = MetadataUtil.find(userContext, new FullSearchFilter(type + searchStringWithEnds, type));

			if(results == null || results.size() == 0)
			{
				return null;
			}

			// Results that are not Application instances are skipped, and the first Application
			// found wins.
			for (int ij = 0; ij < results.size(); ij++) {
				Object r = results.get(ij);
				if (r instanceof Application) {
					Application app = (Application)r;
					return app;
				}
			}
			return null;
		} catch (Exception e) {

			// Both branches return null and differ only in the debug message.
			if(e instanceof ServiceNotAvailableException) {
				log.debug("The service is not available for the given software component.");
				return null;
			} else {
				log.debug("The metadata software component for " + searchString + " could not be found. " + e.getMessage());
				return null;
			}
		}
	}
}

/*
 * Builds the application properties for a session from up to three sources, applied in a fixed
 * order. Settings for the server component name come first, then settings for the mid-tier
 * component name, both read from the injected configuration service. Last comes an optional
 * classpath file named after the session's resolved user id. Each later source overwrites keys set
 * by an earlier one.
 */
package com.ralnoro.risk.common.config;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DefaultConfigurationResolver implements ConfigurationResolver{

	private ConfigurationServiceInterface _configurationService;
	private Logger log= Logger.getLogger( DefaultConfigurationResolver.class );

	/**
	 * Either name may be left unset; its settings lookup is then skipped.
	 */
	private String _serverSwcName;
	private String _midTierSwcName;

	public void setServerSoftwareComponentName( String swcName ){
		this._serverSwcName= swcName;
	}

	public void setMidTierSoftwareComponentName( String swcName ){
		this._midTierSwcName= swcName;
	}

	public void setConfigurationService( ConfigurationServiceInterface configurationService ){
		this._configurationService= configurationService;
	}
	
	public ConfigurationServiceInterface getConfigurationService(){
		return _configurationService;
	}
	
	public Properties getApplicationProperties( RiskSession session ) throws Exception{
		// The configuration service must be set whenever either component name is set; if both
		// names are null it is never used.
		ConfigurationServiceInterface configService= _configurationService;
		Properties p= new Properties();

		if( this._serverSwcName!=null ){
			Properties config= configService.getSettings( this._serverSwcName );
			p.putAll( config );
		}
		if( this._midTierSwcName!=null ){
			Properties config= configService.getSettings( this._midTierSwcName );
			// Mid-tier values replace server values for the same key because putAll runs second.
			p.putAll( config );
		}

		String userid= FoundationHelper.getResolvedUserid( session );
		// Looked up at the classpath root. For a resolved user id of "alice" the resource is
		// "/alice.properties", and its entries override both sets of settings.
		URL resource= getClass().getResource("/" + userid + ".properties" );
		if( resource!=null ){
			log.debug( "loading properties from " + userid + ".properties..." );
			try{
				InputStream is= resource.openStream();
				p.load( is );
			} catch( Throwable t ){
				log.error( t, t );
			}
		}
		
		return p;		
	}
	
}

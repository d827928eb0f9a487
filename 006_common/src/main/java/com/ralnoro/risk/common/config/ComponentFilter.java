/*
 * Accepts a component only if its product identifier is in the supplied valid list and has not
 * been accepted before. The filter keeps state between calls, so one instance serves a single pass
 * over a list.
 */
package com.ralnoro.risk.common.config;

import com.ralnoro.risk.common.util.Filter;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ComponentFilter implements Filter<SoftwareComponentInterface>{

	private Logger log= Logger.getLogger( ComponentFilter.class );
	List<String> _validSetinits;	
	/**
	 * Identifiers accepted so far; a second component with the same identifier is rejected.
	 */
	List<String> _alreadyChecked= new ArrayList<String>();
	
	public ComponentFilter( List<String> validSetinits ){
		if( validSetinits==null ){
			throw new IllegalArgumentException( "list of valid setinits cannot be null" );
		}
		this._validSetinits= validSetinits;
	}
	
	public boolean accept( SoftwareComponentInterface sci ){
		try{
			String id= sci.getProductIdentifier();
			if( _alreadyChecked.contains( id ) ){
				return false;
			}
			if( !_validSetinits.contains( id ) ){				
				return false;
			} 			
			_alreadyChecked.add( id );
			return true;
		} catch( Exception e ){
			log.error( e, e );
			return false;
		}		
	}
	
}

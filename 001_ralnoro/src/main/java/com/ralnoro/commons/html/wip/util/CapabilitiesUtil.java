package com.ralnoro.commons.html.wip.util;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.security.ApplicationAuthorization;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Combines the user's capabilities across several software components; results are computed once
 * and cached per instance.
 */
public class CapabilitiesUtil {

	private final static Logger logger = Logger.getLogger(CapabilitiesUtil.class);
	
	private UserContextInterface _userContext = null;
	private String[] _softwareComponents = new String[0];
	
	private Map<String, ApplicationAuthorization> _capabilitiesMap = null;

    private static final String SW_COMPONENT_TYPE = "SoftwareComponent";

	
	/**
	 * Initialize and maps the capabilities of a user for the given list
	 * of software components. If one or more of the identities implied
	 * by the userContext is denied a given capability, the capability
	 * is reported as not being granted. Permissions are taken into account according to different software 
	 * components provided as parameter. 
	 * 
	 * @param userContext the UserContextInterface
	 * @param softwareComponents the array of software component names 
	 *                           for which capabilities are required
	 *                           
	 *
	 * @see {@link CapabilitiesUtil#hasCapability(String)}
	 */
	public CapabilitiesUtil(UserContextInterface userContext,
							String[] softwareComponents)
	{
		this(userContext, softwareComponents,false);
	}
    
    
    
    /**
     * Initialize and maps the capabilities of a user for the given list
     * of software components. If one or more of the identities implied
     * by the userContext is denied a given capability, the capability
     * is reported as not being granted. 
     *  
     * Unlike {@link CapabilitiesUtil#CapabilitiesUtil(UserContextInterface, String[])} the method may add to the list
     * of software components provided as parameter any Software Components
     * for which the the input components inherit from (i.e. inheritance)
     *  
     * @param userContext the UserContextInterface
     * @param softwareComponents the array of software component names 
     *                           for which capabilities are required
     * @param inheritCapabilities whether any inherited components should be included   
     *
     * @see {@link CapabilitiesUtil#hasCapability(String)}
     */
    public CapabilitiesUtil(UserContextInterface userContext,
                            String[] softwareComponents,boolean inheritCapabilities)
    {
        _userContext = userContext;
        _softwareComponents = softwareComponents;
        
        if ( inheritCapabilities ) {
            addInheritedSoftwareComponents();
        }

    }

    
    
    /** 
     * 
     * Find out if the current user has been granted a certain capability.
     * 
     * @param capability the capability to search for
     * 
     * @return true if the current user has the requested capability. Returns false if
     * the requested capability is not found. 
     * 
     * @throws Exception throws Exception
     */
    public boolean hasCapability(String capability) throws Exception
    {
        ApplicationAuthorization appAuthorization = getCapabilities().get(capability);
        
        if (appAuthorization != null) {
            return appAuthorization.isGranted();
        }
        else {
            return false;
        }
    }


   /**
    * 
    * Get an ApplicationAuthorization for a certain action.
    * 
    * @param capability the capability to search for
    * 
    * @return an ApplicationAuthorization for a certain action. Note that it could be null if the capability was not found. 
    * @throws Exception throws exception
    */
   public ApplicationAuthorization getCapability(String capability) throws Exception
   {
       ApplicationAuthorization appAuthorization = getCapabilities().get(capability);
       
       return appAuthorization; 
   }

   
	/**
	 * Returns the capabilities keyed by the action ID.
	 * 
	 * @return the capabilities
	 */
	public Map<String, ApplicationAuthorization> getCapabilities() throws Exception {
		// The cached map is never refreshed, so capability changes after the first call are not
		// seen by this instance.
		if (_capabilitiesMap != null) {
			return _capabilitiesMap;
		}
		
		// a capability already found is only replaced by a granted one
		
		Map<String, ApplicationAuthorization> capabilitiesMap = new HashMap<String, ApplicationAuthorization>();

		for(String softwareComponent : _softwareComponents) {
			// Names are trimmed because they may come with surrounding spaces; a null entry in the
			// array throws here.
			List<ApplicationAuthorization> softwareComponentCapabilities = getCapabilitiesForSoftwareComponent(softwareComponent.trim());		
			for(ApplicationAuthorization applicationAuthorization : softwareComponentCapabilities) {
				// Among components, a capability is set by the first one listing it and replaced
				// later only by a granted entry, so one grant anywhere wins over any denial.
				if (
						!capabilitiesMap.containsKey(applicationAuthorization.getActionIdentifier())
						||
						applicationAuthorization.isGranted()
					) {
					
					capabilitiesMap.put(applicationAuthorization.getActionIdentifier(), applicationAuthorization);
				}
			}
		}
		
		logCapabilities(capabilitiesMap);
		
		_capabilitiesMap = capabilitiesMap;
		
		return capabilitiesMap;
	}

	
	private List<ApplicationAuthorization> getCapabilitiesForSoftwareComponent(String softwareComponent) throws Exception {
		List<ApplicationAuthorization> softwareComponentCapabilities = _userContext.getActions(softwareComponent, false);
		
		return softwareComponentCapabilities;
	}


    /**
     * Returns the capabilities as a list.
     *
     * @return the capabilities as a list
     * @exception Exception Exception
     */
    public List<ApplicationAuthorization> getCapabilitiesList() throws Exception
    {
        Map<String, ApplicationAuthorization> capabilitiesMap = getCapabilities();
        List<ApplicationAuthorization> capabilitiesList = new ArrayList<ApplicationAuthorization>();
        Iterator<String> it = capabilitiesMap.keySet().iterator();
        while(it.hasNext()) {
            capabilitiesList.add(capabilitiesMap.get(it.next()));
        }
        return capabilitiesList;
    }

    
    /**
     * Returns the capabilities list as a JSON string. 
     *
     * @return the capabilities list as a JSON string. 
     */
    public String getCapabilitiesAsJSON() throws Exception 
    {
        org.json.JSONObject json = new org.json.JSONObject();
        
        List<ApplicationAuthorization> capabilities = getCapabilitiesList();
        
        for(ApplicationAuthorization applicationAuthorization : capabilities) {
            // Duplicate action identifiers cannot occur because the list comes from a map keyed by
            // them.
            json.put(applicationAuthorization.getActionIdentifier(), applicationAuthorization.isGranted()); 
        }
        
        logger.debug("Capabilities JSON: " + json.toString(0));
        
        return json.toString();
    }


    /**
     * Expands each component into itself followed by its chain of parents, for example [A] becomes
     * [A, parentOfA, grandparentOfA].
     */
    private void addInheritedSoftwareComponents()
    {
        /*processing inherited software components - for each software component that is provided add any parent software components */
        
        try {
            List<String> softwareComponentListWithInheritance = new ArrayList<String>();
            for (String softwareComponentName : _softwareComponents) {
                softwareComponentListWithInheritance.add(softwareComponentName);
                String parentSoftwareComponentName = getParentSoftwareComponentName(softwareComponentName.trim());

                // A cycle in the parent chain would loop forever; the chain ends only on a null or
                // empty name.
                while(parentSoftwareComponentName != null && parentSoftwareComponentName.length() > 0) {
                    softwareComponentListWithInheritance.add(parentSoftwareComponentName);
                    parentSoftwareComponentName = getParentSoftwareComponentName(parentSoftwareComponentName);
                }
            }

            // On any failure the original array is kept unchanged, since this assignment is
            // skipped.
            _softwareComponents = softwareComponentListWithInheritance.toArray(new String[softwareComponentListWithInheritance.size()]);
        }
        catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    
    public String getParentSoftwareComponentName(String softwareComponentName) throws RemoteException, ServiceException, MdException {
        String parentSoftwareComponentName = null;
        SoftwareComponentInterface softwareComponent = getSoftwareComponent(softwareComponentName);
        if (softwareComponent != null) {   
            SoftwareComponentInterface parentSC = getParentSoftwareComponent(softwareComponent);
            if(parentSC != null) {
                parentSoftwareComponentName = parentSC.getName();
            }
        }
        return parentSoftwareComponentName;
    }
    
    public SoftwareComponentInterface getSoftwareComponent(String softwareComponentName) throws RemoteException, ServiceException {
        Filter filter = new Filter("Name", 0, softwareComponentName);

        filter.setType(SW_COMPONENT_TYPE);
        filter.addProtocol("omi");
        
        List<MetadataInterface> searchResults = _userContext.getAuthServer().search(filter);
        if ((searchResults != null) && (!searchResults.isEmpty())) {
            // If several components share the name, only the first search result is used.
            return (SoftwareComponentInterface) searchResults.get(0);
        }
        else
            return null;
    }


    public static SoftwareComponentInterface getParentSoftwareComponent(SoftwareComponentInterface softwareComponent) throws RemoteException, MdException, ServiceException {
        softwareComponent.getRepository();
        SoftwareComponent app = (SoftwareComponent) softwareComponent.getRepositoryEntity();
        List<?> members = app.getImplementedObjects();
        if (members.isEmpty())
            return null;

        // The first implemented object is treated as the parent; any others are ignored.
        return (SoftwareComponentInterface) softwareComponent.getRepository().factoryProcess(members.get(0));
    }


	private void logCapabilities(Map<String, ApplicationAuthorization> capabilitiesMap) {
		logger.info("The following software components have been searched for capabilities.");
		for(String softwareComponent : _softwareComponents) {
			logger.info(softwareComponent);
		}
		logger.info("The following capabilities have been found.");
		for(String capabilityKey : capabilitiesMap.keySet()) {
			ApplicationAuthorization capability = capabilitiesMap.get(capabilityKey);
			logger.info(capability.getActionIdentifier() + " : " + capability.isGranted() );
		}
		
	}
	
}

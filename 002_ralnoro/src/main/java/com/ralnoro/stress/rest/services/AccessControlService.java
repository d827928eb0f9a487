package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.HierarchyLineItem.AggregationType;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.MessageConstants;
import com.ralnoro.stress.process.bean.AccessCapability;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.DimensionMemberMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.process.bean.AccessDirective;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.Workgroup;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.MetadataServerHelper;
import com.ralnoro.stress.util.PeriodIdHolder;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class does both workgroup retrieval (read from the SAS Metadata Server) and Workgroup Access Control checking, which is
 * backed by the workgroup_membership table.
 */
public class AccessControlService extends BaseService implements IAccessControlService, ApplicationContextAware {
	private static final Log log = LogFactory.getLog(AccessControlService.class);
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private ApplicationContext appCtx;

	// per-user cache of the group membership read from the metadata server
	private LoadingCache<String, CaseInsensitiveSet> groupMembershipCache;

	
	public static IAccessControlService accessControlService;			// static handle to the Spring-created instance
	/**
	 * Partial data key meaning no further parameters; it holds the permission of a whole node
	 * rather than of a parameter combination.
	 */
	public static final String NO_PARAMETERS = "@";

	@Autowired
	public AccessControlService(AtomikosNonXADataSourceBean dataSource) {
		// Both templates share the one data source.
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

		// The last instance constructed replaces this static handle, through which code outside
		// Spring reaches the service.
		accessControlService = this;
	}

	/**
	 * Logs metadata server information when trace logging is enabled.
	 */
	private void ifTraceLogMetadataServerInfo() {
		// Only the trace level gates this method, but most of its output goes at info level. Any
		// failure is logged and swallowed, so diagnostics never fail the calling request.
		if (! log.isTraceEnabled()) {
			return;
		}
		try {
			log.info("Application Name = " + appCtx.getApplicationName());
			
			RiskSession session = RiskSessionHolder.getSession();
			log.info("RiskSession = " + session);
			
			UserContextInterface localUser = FoundationHelper.getUserContext(session);		
			log.info("localUser = " + ((localUser == null) ? "NULL" : localUser.getPerson().getName()));
						
			if (localUser != null) {
				List<String> roles = localUser.getRoles();
				if (roles != null && roles.size() > 0) {
					log.info("Roles:");
					for(String r : roles)  log.info("\t" + r);
				}
			}

			MetadataServerHelper mdServer = new MetadataServerHelper();

			// Next, lets try a simple query - the Capability ApplicationAction metadata objects:
			log.trace("The two Risk and Finance capabilities:");
			String testQuery = "<XMLSelect search=\"ApplicationAction[@ActionIdentifier='StressTestingAdmin' or @ActionIdentifier='ManageStressTesting']\"/>";
			mdServer.submitQuery(testQuery);
			
			// Next, lets find the Groups that the current user belongs to, by querying against the person's group membership:
			log.trace("The Groups and Roles for the current user, '" + (localUser == null ? "<null>" : localUser.getName()) + "'  (searching by ID)");
			String currentUserID = "";
			// With no user, the query searches for an empty id.
			if (localUser != null)  currentUserID = localUser.getPerson().getIdentifier();
			testQuery = "<XMLSelect search=\"IdentityGroup[MemberIdentities/Person[@Id='" + currentUserID + "']]\"/>";
			
			mdServer.submitQuery(testQuery);

			log.trace("The Groups and Roles associated with the Risk and Finance capabilities");						
			testQuery = "<XMLSelect search=\"IdentityGroup[IdentityGroups/*/AccessControlEntries/AccessControlEntry/Objects/ApplicationAction[@ActionIdentifier='StressTestingAdmin' or @ActionIdentifier='ManageStressTesting']\"/>";
			mdServer.submitQuery(testQuery);
			
		}  catch (Exception e) {
			log.error("\n\nFailed while trying to log application context info", e);
			log.error("\n\n\n");
		}
	}
	
	@Override
    public void setApplicationContext(ApplicationContext appCtx) throws BeansException {
		this.appCtx = appCtx;
    }
	
	 
	@Override
	public List<String> getUserRoles() {
		ifTraceLogMetadataServerInfo();
		
		RiskSession session = RiskSessionHolder.getSession();
		UserContextInterface localUser = FoundationHelper.getUserContext(session);		
		
		if (localUser == null)  {
			log.error("FoundationHelper.getUserContext() returned NULL");
			return Collections.emptyList();
		}
		try {
			List<String> roles = localUser.getRoles(); 
			return roles;
		} catch (Exception e) {
			log.error("Failure in getUserRoles()", e);
			throw new StressException(e);
		}
	}
  
	 /**
	  * 
	  * @return list of user workgroups without "public" included
	  */
	 private Collection<String> getUserWorkgroupsWithoutPublicUpperCase() {
		 // This method lives entirely within ACS.  The System always compares workgroups in "OUR_CAPS".  Metadata may have group names
		 // in mixed case, but we will only work with them here in our caps.
		 return toUpperCase(getUserWorkgroupsWithoutPublic());
	 }
	 


    /**
     * This is an expensive method: it issues several metadata server queries to determine the user workgroup info.
     */
    private Collection<IdentityInterface> getUserGroupObjects() {        
        try {        
            MetadataServerHelper mdServer = new MetadataServerHelper();
            UserContextInterface localUser = mdServer.getLocalUser();       
                                    
            // let's find the UserGroup objects associated with our capabilities

            // list of Group objects for the current user
            List<String> userGroupList = localUser.getGroups();
            CaseInsensitiveSet allGroupsForUser = new CaseInsensitiveSet(userGroupList);
            
            String xmlSelectPrefix =              "<XMLSelect search=\"IdentityGroup[@PublicType='UserGroup'][";
            String identityGroupClause          = "IdentityGroups/*/";
            String rfwCapabilityClauseAndSuffix   = "AccessControlEntries/AccessControlEntry/Objects/ApplicationAction[@ActionIdentifier='StressTestingAdmin' or @ActionIdentifier='ManageStressTesting']]\"/>";

            StringBuilder firstPartOfQuery = new StringBuilder();
            firstPartOfQuery.append(xmlSelectPrefix);


            // while the query returns groups, keep going up the group hierarchy
            // one more level, up to 10 levels.
            Collection<IdentityInterface> rfwGroupsForUser = new ArrayList<IdentityInterface>();
            boolean rowsReturned = false;
            int depth = 0;
            do {
                rowsReturned = false;
                depth += 1;

                // build up a depth to go one level further
                firstPartOfQuery.append(identityGroupClause);


                // contruct query
                StringBuilder metadataQuery = new StringBuilder();
                metadataQuery.append(firstPartOfQuery);
                metadataQuery.append(rfwCapabilityClauseAndSuffix);

                // execute query
                List<MetadataInterface> results = mdServer.submitQuery(metadataQuery.toString());

                for(MetadataInterface mdObj : results) {
                    // Any result keeps the loop going, even one the user is not a member of. Only
                    // groups whose name is in allGroupsForUser are kept, and the same group can be
                    // added at several depths.
                    rowsReturned = true;
                    if (allGroupsForUser.contains(mdObj.getName())) {
                        IdentityInterface identityGroup = (IdentityInterface) mdObj;
                        rfwGroupsForUser.add(identityGroup);
                    }
                }

            } while(rowsReturned && depth < 10);
            
            return rfwGroupsForUser;

        } catch (Exception e) {
			log.error("Failure in getUserWorkgroups()", e);
			throw new StressException(e);
		}
        
    }
	    
	/**
	 * Get a set of workgroups names for the current user, including a "public" workgroup.  This needs to return a new Set (Colleciton)
	 * since callers may modify it.
	 */
	@Override
	public CaseInsensitiveSet getUserWorkgroups() {
		CaseInsensitiveSet wgs = getUserWorkgroupsWithoutPublic();
		wgs.add("public");
		return wgs;
	}
	
	@Override
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void clearGroupMembershipCache() {
		if (groupMembershipCache != null)  {
			groupMembershipCache.invalidateAll();
			log.debug("Group Membership Cache cleared.");
		}
	}
	
	/**
     * Get a set of workgroups names for the current user, without a "public" workgroup.  This needs to return a new Set (Colleciton)
     * since callers may modify it.
     */
	@Override
	public CaseInsensitiveSet getUserWorkgroupsWithoutPublic() {	
		long tStart = System.currentTimeMillis();	
			
		// Initialize a LoadingCache, if needed.
		synchronized(this) {
			if (groupMembershipCache == null) {
				groupMembershipCache = 
						CacheBuilder.newBuilder()
					       .maximumSize(AppSettings.getUserGroupCacheEntrySize())
					       .refreshAfterWrite(AppSettings.getUserGroupCacheTimeoutInMins(), TimeUnit.MINUTES)
					       .recordStats()
					       .build(
					           new CacheLoader<String, CaseInsensitiveSet>() {
					             @Override
					             public CaseInsensitiveSet load(String userId) throws Exception {
					               return getUserWorkgroupsWithoutPublicFromMetadata(userId);
					             }
					           });				
			}
		}
		
		try {
			String userId = this.getUserName();
			
			// Keyed by user name, but the loader always queries the current session's user, so the
			// key must be the current user. After the refresh interval an entry is reloaded on a
			// later access rather than dropped.
			CaseInsensitiveSet cacheEntry = groupMembershipCache.get(userId);
			if (log.isTraceEnabled()) {
				log.trace("getUserWorkgroupsWithoutPublic() found " + cacheEntry.size() + " groups for user " + userId);
				log.trace("    Group membership cache"); 
				log.trace("        Key count:  " + groupMembershipCache.size()); 
				log.trace("        Stats: " + groupMembershipCache.stats()); 
				
				long deltaT = System.currentTimeMillis() - tStart;
				log.trace("getUserWorkgroupsWithoutPublic() returning in " + deltaT + " milliseconds");
			}
			
			// Returns a copy, so callers that add or remove names (getUserWorkgroups adds
			// "public") never alter the cached set.
			return new CaseInsensitiveSet(cacheEntry);
		} catch (ExecutionException e) {
			log.error("Failure in getUserWorkgroupsWithoutPublic()", e);
			// Failures from the loader arrive wrapped in ExecutionException; the cause is
			// rethrown.
			throw new StressException(e.getCause());
		} 

	}
	
	/**
	 * Get the list of workgroups for the current user, as found in the SAS Metadata server
	 * @param userId  the cache key; it's expected to be the current user.  It is not passed into the metadata calls, which
	 *        always query for the current user.
	 * @return  list of workgroups without "public" workgroup included
	 */
	private CaseInsensitiveSet getUserWorkgroupsWithoutPublicFromMetadata(String userId) {

	    ifTraceLogMetadataServerInfo();
		
		try { 			
			// Find all UserGroups where it a) is a member (recursive) of at least one capability-assigned Group and b) 
			// the current user is also a member of that capability-assigned Group
			CaseInsensitiveSet userWorkgroupNames = new CaseInsensitiveSet();
			
			Collection<IdentityInterface> rfwIdentityGroups = getUserGroupObjects();
			for (Iterator  groupIterator = rfwIdentityGroups.iterator(); groupIterator.hasNext();) {
                MetadataInterface identityGroup = (IdentityInterface) groupIterator.next();
                userWorkgroupNames.add(identityGroup.getName());            
            }
            			
			return userWorkgroupNames; 
			
		} catch (Exception e) {
			log.error("Failure in getUserWorkgroups()", e);
			throw new StressException(e);
		}

	}
	
	
	/**
	 * Save the access controls back to the store.  This method
	 * verifies that the submitted items are unchanged by the caller.
	 * <p>Note: we'd normally just do a diff between the "user selected" information
	 * and the current DB state, but since someone could have changed it via another means
	 * (ie REST calls by themselves or another person, etc), we're going to make sure that all the READ
	 * FROM ONTHE DISPLAY is UNCHANGED before it is written back (for the checked items).
	 */
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	@Override
	public void saveAccessControls(ObjectType objectType, int objectKey, AccessControls controls, AccessControls previousControls) {
		switch (objectType) {
		default:
			saveObjectWorkgroups(objectType, objectKey, controls, previousControls);
		}
	}

	/**
	 * This is the REST version that doesn't take the "previous object
	 * workgroups" set; it reads the current access controls instead.
	 */
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	@Override
	public void saveAccessControls(ObjectType objectType, int objectKey, AccessControls controls) {		
		AccessControls previousControls = getAccessControls(objectType, objectKey);		
		saveAccessControls(objectType, objectKey, controls, previousControls);
	}

	@Override
	public AccessControls getAccessControls(ObjectType objectType, int objectKey) {
		return getAccessControls(objectType, objectKey, null);
	}

	@Override
	public AccessControls getAccessControls(ObjectType objectType, int objectKey, Collection<String> inheritedWorkgroupNames) {
		AccessControls ac = new AccessControls();
		List<Workgroup> userSpecifiedWorkgroups;
		switch (objectType) {
		case Project:
			// The inheritedWorkgroupNames argument is ignored here and recomputed from the
			// project's line items.
			inheritedWorkgroupNames = getLineItemWorkgroupsForProject(objectKey);
			ac.setInheritedWorkgroupNames(inheritedWorkgroupNames);
			ac.setWorkgroups(getUserSpecifiedWorkgroups(ObjectType.Project, objectKey, inheritedWorkgroupNames));
			break;
		case HierarchyLineItem:
			// Line items keep their memberships under the dimension member type, so the type is
			// switched and the case falls through.
			objectType = ObjectType.DimensionMember;
		case ModelGroupRun:
		case Model:
		case DimensionMember:
			// Stored groups are shown selected and read-only, so saving a changed selection is
			// rejected for these types.
			ac.setInheritedWorkgroupNames(Collections.<String>emptyList());
			Collection<String> userSpecifiedWorkgroupNames = getUserSpecifiedWorkgroupNames(objectType, objectKey);
			userSpecifiedWorkgroups = new ArrayList<Workgroup>();
			for (String userSpecifiedWorkgroupName : userSpecifiedWorkgroupNames) {
				Workgroup w = new Workgroup(userSpecifiedWorkgroupName);
				w.setSelected(true);
				w.setEditable(false);
				userSpecifiedWorkgroups.add(w);
			}
			ac.setWorkgroups(userSpecifiedWorkgroups);
			break;
		case ModelGroup:
			ac.setInheritedWorkgroupNames(inheritedWorkgroupNames == null ? Collections.<String>emptyList() : inheritedWorkgroupNames);
			ac.setWorkgroups(getUserSpecifiedWorkgroups(ObjectType.ModelGroup, objectKey, ac.getInheritedWorkgroupNames()));
			break;
		case Hierarchy:
			// A hierarchy has no workgroups of its own; it only shows the groups of its line
			// items.
			ac.setWorkgroups(Collections.<Workgroup>emptyList());
			inheritedWorkgroupNames = getDimensionMemberWorkgroups(objectKey);
			ac.setInheritedWorkgroupNames(inheritedWorkgroupNames);
			break;
		case SheetTemplate:
			// Need to get all of the inherited workgroups from the dimension members in the hierarchies.
    		inheritedWorkgroupNames = getLineItemWorkgroupsForSheetTemplate(objectKey);
   			ac.setInheritedWorkgroupNames(inheritedWorkgroupNames);
			ac.setWorkgroups(getUserSpecifiedWorkgroups(ObjectType.SheetTemplate, objectKey, inheritedWorkgroupNames));
			break;
		default:
			userSpecifiedWorkgroups = getObjectWorkgroups(objectType, objectKey);
			ac.setWorkgroups(userSpecifiedWorkgroups);
			ac.setInheritedWorkgroupNames(Collections.<String>emptyList());
			log.warn("Default 2.2 workgroup behavior for " + objectType);
		}

		// Afterwards the inherited list holds display names rather than group names, and each
		// workgroup carries its display name.
		addDisplayNames(ac);
		return ac;
	}
	
	/**
	 * Return a Map of WorkgroupName to it's display name, for the names found in the metadata server.
	 * Names that cannot be resolved are not in the map.
	 */
	private Map<String, String> getGroupNameToDisplayNameMap(Collection<String> namesToResolve) {
		Map<String,String> nameToDisplayNameMap = new HashMap<String, String>();
		// An empty collection yields an empty map without a query.
		if (namesToResolve.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("<XMLSelect search=\"IdentityGroup[@PublicType='UserGroup' and ( ");
			for (Iterator<String> itor = namesToResolve.iterator(); itor.hasNext();) {
				sb.append("@Name='").append(itor.next()).append("'");
	            if (itor.hasNext())  sb.append(" or ");				
			}			
			sb.append(" ) ]\"/>");
			MetadataServerHelper mdServer = new MetadataServerHelper();
			try {
	            List<MetadataInterface> results = mdServer.submitQuery(sb.toString());
	            for (MetadataInterface item : results) {
	        		IdentityInterface group = (IdentityInterface) item;
	        		// Keys keep the case the metadata server returns. getDisplayNameIfAvailable
	        		// looks them up in this HashMap by exact match, so a name stored in another
	        		// case falls back to itself.
	        		nameToDisplayNameMap.put(group.getName(), group.getDisplayName());
	            }
	        } catch (Exception e) {
	        	log.error("Failed while attempting to retrieve workgroup display names", e);
	        	throw new StressException(e);
	        }
		}
		return nameToDisplayNameMap;
	}//end-method
	
	/**
	 * Set the "display name" of each workgroup
	 * @param accessControls
	 */
	private void addDisplayNames(AccessControls accessControls) {
		CaseInsensitiveSet namesToResolve = new CaseInsensitiveSet();
		namesToResolve.addAll(accessControls.getWorkgroupNames());
		namesToResolve.addAll(accessControls.getInheritedWorkgroupNames());
		if (namesToResolve.size() == 0)  return;
		
		Map<String,String> nameToDisplayNameMap = getGroupNameToDisplayNameMap(namesToResolve);
		for (Workgroup w : accessControls.getWorkgroups()) {
			String name = w.getName();
			w.setDisplayName(getDisplayNameIfAvailable(name, nameToDisplayNameMap));
		}
		
		CaseInsensitiveSet inheritedDisplayNames = new CaseInsensitiveSet();		
		for (String name : accessControls.getInheritedWorkgroupNames()) {
			inheritedDisplayNames.add(getDisplayNameIfAvailable(name, nameToDisplayNameMap));
		}
		accessControls.setInheritedWorkgroupNames(inheritedDisplayNames);		
	}//end-method
		
	private String getDisplayNameIfAvailable(String name, Map<String, String> nameToDisplayNameMap) {
		String displayName = nameToDisplayNameMap.get(name);
		if (displayName == null || displayName.length() == 0)  {
			return name;
		} else {
			return displayName;
		}
	}

	/**
	 * Get the read access workgroup names for the sheet template.
     * This find the LI workgroup's for the line items on the sheet template.
	 */
	private Collection<String> getLineItemWorkgroupsForSheetTemplate(int sheetTemplateKey) {	                                                                               
	    //  snippet: Sheet template with no members on it's axis - get all dimension members under the hierarchy
	    String sql = " SELECT hli.dimension_member_sk " +
	                 "   FROM sheet_template_axis sta " +
	                 "   JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = sta.hierarchy_definition_sk " +
	                 "  WHERE sta.sheet_template_sk = " + sheetTemplateKey +
	                 "    AND NOT EXISTS ( SELECT 1 " +
	                 "                       FROM sheet_template_axis_member stam " +
	                 "                      WHERE stam.sheet_template_axis_sk = sta.sheet_template_axis_sk " +
	                 "                   )" +
	                 " UNION" +
	                 " SELECT hli.dimension_member_sk" +
	                 "   FROM sheet_template_axis sta" +
	                 "   JOIN sheet_template_axis_member stam ON stam.sheet_template_axis_sk = sta.sheet_template_axis_sk" +
	                 "   JOIN hierarchy_line_item hli ON hli.li_key = stam.li_key" +
	                 "  WHERE sta.sheet_template_sk = " + sheetTemplateKey;
	    // An axis without members contributes every line item of its hierarchy. An axis with
	    // members contributes only the listed line items. UNION removes duplicate keys.
	    return getLineItemWorkgroups(sql);
	} //end-method				
	
	/**
	 * Get the read access workgroup names for the project 
	 */
	private Collection<String> getLineItemWorkgroupsForProject(int projectKey) {	                                                                               
	    //  snippet: Sheet template with no members on it's axis - get all dimension members under the hierarchy
	    String sql = " SELECT hli.dimension_member_sk " +
	                 "   FROM sheet_definition sd " +
	                 "   JOIN sheet_template_axis sta ON sta.sheet_template_sk = sd.sheet_template_sk " +
	                 "   JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = sta.hierarchy_definition_sk " +
	                 "  WHERE sd.project_definition_sk = " + projectKey +
	                 "    AND NOT EXISTS ( SELECT 1 " +
	                 "                       FROM sheet_template_axis_member stam " +
	                 "                      WHERE stam.sheet_template_axis_sk = sta.sheet_template_axis_sk " +
	                 "                   )" +
	                 " UNION" +
	                 " SELECT hli.dimension_member_sk" +
	                 "   FROM sheet_definition sd" +
	                 "   JOIN sheet_template_axis sta ON sta.sheet_template_sk = sd.sheet_template_sk" +
	                 "   JOIN sheet_template_axis_member stam ON stam.sheet_template_axis_sk = sta.sheet_template_axis_sk" +
	                 "   JOIN hierarchy_line_item hli ON hli.li_key = stam.li_key" +
	                 "  WHERE sd.project_definition_sk = " + projectKey;
	    // Same rule as for a sheet template, applied over the templates of all sheets in the
	    // project.
	    return getLineItemWorkgroups(sql);
	} //end-method				


	/**
	 * Get the read access workgroup names for dimension members under the hierarchy key 
	 */
	private Collection<String> getDimensionMemberWorkgroups(int hierarchyKey) {

		String sql = " SELECT dimension_member_sk " +
				     "   FROM hierarchy_line_item " +
				     "  WHERE hierarchy_definition_sk = " + hierarchyKey;
		return getLineItemWorkgroups(sql);

	} //end-method		
	
	/**
	 * Get the list of unique read access workgroups for a list of dimension members.
	 * @param inClause - a subquery selecting the dimension member keys
	 */
	private Collection<String> getLineItemWorkgroups(String inClause) {
		// Only READ rows on dimension members count. inClause is embedded as a subquery and must
		// select a single key column.
		String sql = "SELECT DISTINCT w.workgroup_nm " +
                     "   FROM workgroup_membership w " +
                     "  WHERE object_type_cd = '" + ObjectType.DimensionMember.getCode() + "'" +
				     " AND permission_cd = '" + AccessPermission.READ.getCode() + "'" +
				     "   AND object_sk IN ( " + inClause + " )";

		final Collection<String> objectWorkgroupNames = new CaseInsensitiveSet();
		jdbcTemplate.query(sql, new RowCallbackHandler () {
			public void processRow(ResultSet rs) throws SQLException {
				// Danger: assumes column order!
				final String workgroupName = rs.getString(1);
				objectWorkgroupNames.add(workgroupName);
			}
		});
		log.debug("retrieved " + objectWorkgroupNames.size() + " unique workgroups");
		return objectWorkgroupNames;
	}

    @Override
    public void verifyAdminAuthority() throws StressException {
        if (!hasCapability("StressTestingAdmin")) {
            throw new StressException("services.must.be.admin.txt");
        }
    }
	
    @Override
    public void assertCapability(AccessCapability capability) throws StressException {
        if (!hasCapability(capability.getCode())) {
            throw new StressException(MessageConstants.GENERAL_ACCESS_DENIED);
        }
    }

	@Override
	public boolean hasCapability(String capability) throws StressException {
		RiskSession session = RiskSessionHolder.getSession();
		// A missing session throws IllegalStateException directly. A missing user context is
		// thrown inside the try, so it reaches the caller wrapped in StressException.
		if (session == null) 
			throw new IllegalStateException("RiskSessionHolder.getSession() returned NULL session");
		try {
			UserContextInterface localUser = FoundationHelper.getUserContext(session);

			if (localUser == null)  throw new IllegalStateException("FoundationHelper.getUserContext(session) returned NULL user context");

			String metadataAppName = AppSettings.getApplicationName();
			boolean hasCapability = localUser.hasCapability(metadataAppName, capability);			
			if (log.isDebugEnabled()) {
				String name = localUser.getPerson().getName();
				String s = hasCapability ? "has" : "does not have";
				log.debug("User '" + name + " " + s + " capability '" + capability + "'");
			}
			return hasCapability;
		} catch (Exception e) {
			throw new StressException(e);
		}
	}

	@Override
	public List<String> getUserCapabilities() throws StressException {
		List<String> userCapabilities = new ArrayList<String>();
		
		for (String capability: MetadataServerHelper.CAPABILITIES) {
			if (hasCapability(capability)) {
				userCapabilities.add(capability);
			}				
		}
		
		return userCapabilities;
	}

	@Transactional
	private void saveObjectWorkgroups(ObjectType objectType, int objectKey, AccessControls controls, AccessControls previousControls) {
		// Now, verify that the user hadn't messed with the pass-in data yet.
		Collection<Workgroup> workgroups = controls.getWorkgroups();
		Collection<Workgroup> originalWorkgroups = previousControls.getWorkgroups();
		// The submitted list must have the same size as the current one, and each submitted entry
		// must equal one current entry. Only entries that were editable may change their
		// selection. Anything else is rejected before the store is touched.
		int count = workgroups.size();
		int origCount = originalWorkgroups.size();
		if (count != origCount) {
			throw new StressException("services.workgroups.invalid.item.count.fmt.txt", 
					new Integer[] { origCount, count });
		}

		// Do a difference analysis between the submitted data and the read-in data.
		// A change of the selection is allowed only if the original workgroup is "editable".
		for (Workgroup w : workgroups) {
			boolean found = false;
			for (Workgroup origW : originalWorkgroups) {
				if (w.equals(origW)) {
					found = true;
					if (origW.isSelected() != w.isSelected()) {
						if (! origW.isEditable()) {
							throw new StressException("services.workgroups.readonly.item.altered.fmt.txt",
									new String[] { w.getName() });
						}
					}
					break;
				}
			}
			if (! found) {
				throw new StressException("services.workgroups.unexpected.item.fmt.txt", new String[] { w.getName() });
			}
		}

		// If we get here, it's possible to save the data.
		CaseInsensitiveSet workgroupNames = new CaseInsensitiveSet();
		// Every selected entry is saved, including read-only ones, so groups the user cannot edit
		// keep their memberships.
		if (workgroups != null && workgroups.size() > 0) {
			for (Workgroup w : workgroups) {
				if (w.isSelected()) {
					workgroupNames.add(w.getName());
				}
			}
		}
		setWorkgroupNames(objectType, objectKey, workgroupNames.toArray(new String[workgroupNames.size()]));
	}

	@Override
	public void setWorkgroupNames(ObjectType objectType, int objectKey, String... workgroupNames) {
		// Delete the existing memberships, then insert the new ones anew.
		deleteObjectWorkgroups(objectType, objectKey);

		// Did they select anything?
		if (workgroupNames != null && workgroupNames.length > 0 && workgroupNames[0].length() > 0) {
			String sql = "INSERT INTO workgroup_membership" +
					"           ( object_type_cd, object_sk, project_definition_sk, workgroup_nm, permission_cd ) " +
					"    VALUES ( :objectType, :objectKey, 0, :workgroup, '" + AccessPermission.READ.getCode() + "')";
			MapSqlParameterSource namedParams = new MapSqlParameterSource();
			namedParams.addValue("objectType", objectType.getCode());
			namedParams.addValue("objectKey", objectKey);
			for (String workgroupName : workgroupNames) {
				// "public" is never stored; an object without rows is the public case. This check
				// runs after the delete, so a rejected call has already removed the old rows
				// unless an enclosing transaction rolls back.
				if ("public".equalsIgnoreCase(workgroupName)) {
					throw new RuntimeException("Unexpected inserting public into workgroup_membership table!");
				}
				namedParams.addValue("workgroup", workgroupName);				
				namedParameterJdbcTemplate.update(sql, namedParams);
			}
		}
	}
	
	private Collection<String> toUpperCase(Collection<String> list) {
		// Null passes through as null.
		if (list == null)  return null;
		Collection<String> upcased = new CaseInsensitiveSet ();
		for (String s : list)  upcased.add(s.toUpperCase());
		return upcased;
	}

	@Override
	public Collection<String> getWorkgroupNamesUpperCase(ObjectType objectType, int objectKey) {
		// This method lives entirely within ACS.  The System always compares workgroups in "OUR_CAPS".
		return toUpperCase(getUserSpecifiedWorkgroupNames(objectType, objectKey));
	}

	@Override
	public Collection<String> getUserSpecifiedWorkgroupNames(ObjectType objectType, int objectKey) {
		String sql = "SELECT workgroup_nm" +
					 "  FROM workgroup_membership" +
					 " WHERE object_type_cd = :objectType" +
		 			 " AND permission_cd = '" + AccessPermission.READ.getCode() + "'" +
					 "   AND object_sk = :objectKey";
		MapSqlParameterSource namedParams = new MapSqlParameterSource();
		namedParams.addValue("objectType", objectType.getCode());
		namedParams.addValue("objectKey", objectKey);

		List<String> objectWorkgroupNames = namedParameterJdbcTemplate.queryForList(sql, namedParams, String.class);
		log.debug("retrieved " + objectWorkgroupNames.size() + " workgroups");
		return new CaseInsensitiveSet(objectWorkgroupNames);
	}

	private Collection<Workgroup> getUserSpecifiedWorkgroups(ObjectType objectType, int objectKey, Collection<String> workgroupNamesToCull) {

		// Returns the user's own workgroups as editable entries, plus stored workgroups outside
		// them as read-only selected entries. "public" and workgroupNamesToCull are left out.
		Collection<String> userSpecifiedWorkgroupNames = getUserSpecifiedWorkgroupNames(objectType, objectKey);

		// get the user workgroups as the set of all possible workgroups
		Collection<String> possibleWorkgroupNames = getUserWorkgroups();

		// Don't return public - everyone can see it - we don't need to include it
		possibleWorkgroupNames.remove("public");

		// Remove those that should NEVER be editable.
		userSpecifiedWorkgroupNames.removeAll(workgroupNamesToCull);
		possibleWorkgroupNames.removeAll(workgroupNamesToCull);

		// intersect the possible with the actuals
		List<Workgroup> workgroups = new ArrayList<Workgroup>();

        // possible - set
        for (String userWorkgroupName : possibleWorkgroupNames) {            
            Workgroup w = new Workgroup(userWorkgroupName);
            w.setEditable(true);
            // remove() returns true only when the stored names held this workgroup, so selection
            // mirrors the stored state. The names left afterwards are those the user does not
            // belong to. Example: user in A and B, stored B and C gives A editable and unselected,
            // B editable and selected, and C selected and read-only.
            w.setSelected(userSpecifiedWorkgroupNames.remove(userWorkgroupName));
            workgroups.add(w);            
        }

        // The names left over are selected but not editable by this user
        for (String objectWorkgroupName : userSpecifiedWorkgroupNames) {            
            Workgroup w = new Workgroup(objectWorkgroupName);
            w.setSelected(true);
            workgroups.add(w);
        }

		return workgroups;

	}

	private List<Workgroup> getObjectWorkgroups(ObjectType objectType, int objectKey) {
		// Same result shape as getUserSpecifiedWorkgroups, but nothing is culled and "public"
		// stays among the editable entries.
		Collection<String> objectWorkgroupNames = getUserSpecifiedWorkgroupNames(objectType, objectKey);

		// get the user workgroups as the set of all possible workgroups
		Collection<String> userWorkgroupNames = getUserWorkgroups();

		// intersect the possible with the actuals
		List<Workgroup> workgroups = new ArrayList<Workgroup>();

		// possible - set
		for (String userWorkgroupName : userWorkgroupNames) {
			Workgroup w = new Workgroup(userWorkgroupName);
			w.setEditable(true);
			w.setSelected(objectWorkgroupNames.remove(userWorkgroupName));
			workgroups.add(w);
		}

		// The names left over are selected but not editable by this user
		for (String objectWorkgroupName : objectWorkgroupNames) {
			Workgroup w = new Workgroup(objectWorkgroupName);
			w.setSelected(true);
			workgroups.add(w);
		}

		return workgroups;
	}

	@Override
	public Map<Integer, Collection<String>> getWorkgroupNames(ObjectType objectType, Set<Integer> objectKeys) {
		String subQuery = Utils.toLists("object_sk", objectKeys);
		return getWorkgroupNamesInternal(objectType, subQuery);
	}

	@Override
	public Map<Integer, Collection<String>> getWorkgroupNames(ObjectType objectType, String subQuery) {
		return getWorkgroupNamesInternal(objectType, "object_sk in (" + subQuery + ")");
	}

	private Map<Integer, Collection<String>> getWorkgroupNamesInternal(ObjectType objectType, String subQuery) {
		// Rows of every permission code are read. Objects without rows are absent from the map.
		String sql = "SELECT object_sk, workgroup_nm" +
				 	 "    FROM workgroup_membership" +
				 	 "   WHERE object_type_cd = :objectType" +
					 "     AND " + subQuery +
 					 " ORDER BY object_sk, workgroup_nm";
		MapSqlParameterSource namedParams = new MapSqlParameterSource();
		namedParams.addValue("objectType", objectType.getCode());

		final Map<Integer, Collection<String>> workgroupMap = new HashMap<Integer, Collection<String>>();
		namedParameterJdbcTemplate.query(sql, 
				namedParams,
				new RowCallbackHandler () {
					public void processRow(ResultSet rs) throws SQLException {
						final Integer key = rs.getInt("object_sk");
						final String workgroupName = rs.getString("workgroup_nm");
						Collection<String> workgroupList = workgroupMap.get(key);
						if (workgroupList == null) {
							workgroupList = new CaseInsensitiveSet();
							workgroupMap.put(key, workgroupList);
						}
						workgroupList.add(workgroupName);
					}
		});
		log.debug("retrieved workgroups for " + workgroupMap.size() + " objects");
		return workgroupMap;
	}

	private int deleteObjectWorkgroups(ObjectType objectType, int objectKey) {
		String sql = "DELETE FROM workgroup_membership" +
		     		 "      WHERE object_type_cd = :objectType " +
				     "        AND object_sk = :objectKey";
		MapSqlParameterSource namedParams = new MapSqlParameterSource();
		namedParams.addValue("objectType", objectType.getCode());
		namedParams.addValue("objectKey", objectKey);
		int rowsDeleted = namedParameterJdbcTemplate.update(sql, namedParams);
		log.debug("deleted " + rowsDeleted + " rows");
		return rowsDeleted;
	}

	@Override
	@Transactional
	public int deleteObjectWorkgroups(ObjectType objectType, String commaSeparatedObjectKeys) {
		String sql = "DELETE FROM workgroup_membership" +
	     		 	 "      WHERE object_type_cd = :objectType " +
				     "        AND object_sk IN ( " + commaSeparatedObjectKeys + ")";
		MapSqlParameterSource namedParams = new MapSqlParameterSource();
		namedParams.addValue("objectType", objectType.getCode());
		int rowsDeleted = namedParameterJdbcTemplate.update(sql, namedParams);
		log.debug("deleted " + rowsDeleted + " rows");
		return rowsDeleted;
	}

	@Override
	public int deleteObjectWorkgroups(ObjectType objectType, Collection<Integer> objectKeys) {
		// An empty collection deletes nothing and issues no statement.
		if (objectKeys.size() > 0) {
			String sql = "DELETE FROM workgroup_membership" +
		 		 	     "      WHERE object_type_cd = :objectType " +
					     "        AND " + Utils.toLists("object_sk", objectKeys, Utils.VM.Parens);
			MapSqlParameterSource namedParams = new MapSqlParameterSource();
			namedParams.addValue("objectType", objectType.getCode());
			int rowsDeleted = namedParameterJdbcTemplate.update(sql, namedParams);
			log.debug("deleted " + rowsDeleted + " rows");
			return rowsDeleted;
		} 
		return 0;
	}

	/**
	 * Get the AND sub-clause to the base SQL query to check the workgroup membership for a list of user workgroups. It applies highly
	 * specialized logic for a "public" group - everyone automatically has an implied membership in the "public" workgroup.
	 * 
	 */
	@Override
	public String getVisibilityWhereClause(String keyColumnName, ObjectType objectType) {
	    return getVisibilityWhereClause(null, keyColumnName, objectType);
	}

	/**
	 * Get the AND sub-clause to the base SQL query to check the workgroup membership for a list of user workgroups. It applies highly
	 * specialized logic for a "public" group - everyone automatically has an implied membership in the "public" workgroup.
	 * 
	 */
	@Override
	public String getVisibilityWhereClause(String prefixWhereClause, String keyColumnName, ObjectType objectType) {
		StringBuilder sb = new StringBuilder();
		if (prefixWhereClause != null && prefixWhereClause.length() > 0) {
			sb.append(" ").append(prefixWhereClause).append(" AND ");
		}
		
		Collection<String> userWorkgroups = getUserWorkgroupsWithoutPublicUpperCase();

		sb.append(" (");
		// An object is visible when it has no READ rows at all. If the user belongs to any
		// workgroup, it is also visible when one of its READ rows names one of them. With no
		// workgroups, only unrestricted objects pass. Names are compared upper-cased on both
		// sides.
		sb.append("   ( NOT EXISTS ( SELECT 1");
		sb.append("                    FROM workgroup_membership wrkgrp");
		sb.append("                   WHERE wrkgrp.object_sk = ").append(keyColumnName);
		sb.append("                     AND wrkgrp.object_type_cd = '").append(objectType.getCode()).append("'");
		sb.append("                     AND wrkgrp.permission_cd = '").append(AccessPermission.READ.getCode()).append("'");
		sb.append("                )");
		if (userWorkgroups.size() > 0) {
			sb.append("   ) OR (");
			sb.append("     EXISTS ( SELECT 1");
			sb.append("                FROM workgroup_membership wrkgrp");
			sb.append("               WHERE wrkgrp.object_sk = ").append(keyColumnName);
			sb.append("                 AND wrkgrp.object_type_cd = '").append(objectType.getCode()).append("'");
			sb.append("                 AND "
				+ Utils.toLists("UPPER(wrkgrp.workgroup_nm)", userWorkgroups, Utils.VM.Parens, Utils.VM.Quote));
			sb.append("                 AND wrkgrp.permission_cd = '").append(AccessPermission.READ.getCode()).append("'");
			sb.append("            )");
		}
		sb.append("   )");
		sb.append(" )");				
		return sb.toString();
	}	

	/*
	 * Condition on a joined "wrkgrp" row: either no workgroup restriction or a workgroup of the current user.
	 */
	@Override
	public String getUserWorkgroupMembershipSubClause() {
		Collection<String> userWorkgroups = getUserWorkgroupsWithoutPublicUpperCase();
		StringBuilder sb = new StringBuilder();
		// A left outer join that found no membership yields a null object_sk. coalesce turns it
		// into 0, so the row counts as unrestricted.
		sb.append(" ( coalesce(wrkgrp.object_sk, 0 ) = 0");
		if (userWorkgroups.size() > 0) {
			sb.append("   OR ").append(Utils.toLists("UPPER(wrkgrp.workgroup_nm)", userWorkgroups, Utils.VM.Parens, Utils.VM.Quote));
		}
		sb.append(" )");
		return sb.toString();
	}

	/**
	 * Get the AND subclause to the base sql query to check the workgroup membership for a list of user workgroups. It applies highly
	 * specialized logic for a "public" group - everyone automatically has an implied membership in the "public" workgroup. Unlike
	 * getVisibilityWhereClause, the user must belong to every workgroup restricting the object.
	 * 
	 */
	@Override
	public String getFullVisibilityWhereClause(String keyColumnName, ObjectType objectType) {
		StringBuilder sb = new StringBuilder();
		Collection<String> userWorkgroups = getUserWorkgroupsWithoutPublicUpperCase();

		sb.append(" (");
		sb.append("   (NOT EXISTS (SELECT 1");
		sb.append("                  FROM workgroup_membership wrkgrp");
		sb.append("                 WHERE wrkgrp.object_sk = ").append(keyColumnName);
		sb.append(" AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode() + "'");
		sb.append("                   AND wrkgrp.object_type_cd = '").append(objectType.getCode()).append("'");
		sb.append("                )");
		// An object is visible when no READ row names a workgroup outside the user's. Example:
		// rows for A and B with the user in A only is hidden here, but visible under
		// getVisibilityWhereClause.
		if (userWorkgroups.size() > 0) {
			sb.append("   ) OR (");
			sb.append("     NOT EXISTS (SELECT 1");
			sb.append("               FROM workgroup_membership wrkgrp");
			sb.append("              WHERE wrkgrp.object_sk = ").append(keyColumnName);
			sb.append(" AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode() + "'");
			sb.append("                AND wrkgrp.object_type_cd = '").append(objectType.getCode()).append("'");
			sb.append("                AND NOT "
				+ Utils.toLists("UPPER(wrkgrp.workgroup_nm)", userWorkgroups, Utils.VM.Parens, Utils.VM.Quote));
			sb.append("            )");
		}
		sb.append("   )");
		sb.append(" )");
		return sb.toString();
	}
	
	@Override
	public String addProjectVisibilitySQL(String sql, String whereClause, boolean update) {
		String hiersWith = getValidHiersClause();
		// getSheetTemplateClause returns conditions on sheet_template st, used here after a separate "WHERE"
		String sheetWith = ", valid_st as (select st.sheet_template_sk from sheet_template st where " + getSheetTemplateClause(null, update) + ")";
		sql = hiersWith + sheetWith + sql + " where ";

		String keyColumnName = "p.project_definition_sk";	
		StringBuilder sb = new StringBuilder();
		// The project must itself be visible, and must either have no sheets or have at least one
		// sheet whose template passes the template checks. The outer query must alias the project
		// table as p.
		sb.append(getVisibilityWhereClause(whereClause, keyColumnName, ObjectType.Project));
		sb.append(" AND (");
		sb.append("  (EXISTS (SELECT 1");
		sb.append("             from sheet_definition sd");
		sb.append("    join valid_st vs on vs.sheet_template_sk = sd.sheet_template_sk");
		sb.append("    where sd.project_definition_sk = " + keyColumnName);
		sb.append("   ))");
		sb.append(" OR ");
		sb.append("( NOT EXISTS");
		sb.append(" (SELECT 1");
		sb.append(" FROM sheet_definition sd");
		sb.append(" WHERE sd.project_definition_sk = p.project_definition_sk");
		sb.append(") ))");
		
		return sql+sb.toString();
	}

	/**
	 * Return the "outer SQL" which includes a "WITH" clause preceding sql text
	 * @param sql
	 * @param whereClause
	 * @param update    - If this is an update query instead of a select
	 */
	@Override
	public String addSheetTemplateVisibilitySQL(String sql, String whereClause, boolean update) {
		String withClause = getValidHiersClause();
		String securityClause = getSheetTemplateClause(whereClause, update);
		// sql sits between the WITH prefix and the WHERE. It must carry neither a WITH nor a WHERE
		// of its own, and must alias sheet_template as st.
		return withClause + sql + " WHERE " + securityClause;
	}

	/**
	 * Produces the WITH prefix that defines valid_hier_line_items and valid_hiers.
	 * getSheetTemplateClause refers to both names, so its output works only after this prefix. A
	 * line item restricted to several workgroups passes if the user is in any one of them. A
	 * hierarchy with no line items still appears through the outer join with a null li_key. One
	 * whose line items are all restricted to other workgroups is absent from valid_hiers.
	 */
	@Override
	public String getValidHiersClause() {
		/*
		 * The following "WITH" clause is used to qualify instances of the line item entries for a given hierarchy definition. These
		 * instances comprise the "master hierarchy definition". Validation that a specific workgroup has permissions to the line item
		 * instances is done in this SQL. The "valid_hiers" table is a subset of "valid_hier_line_items".
		 */
		String withClause =
				"WITH valid_hier_line_items AS " +
				" ( SELECT h.hierarchy_definition_sk, hli.li_key " +
				"                    FROM hierarchy_definition h " +
				"                    LEFT OUTER JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = h.hierarchy_definition_sk " +
				"                    LEFT OUTER JOIN workgroup_membership wrkgrp ON wrkgrp.object_sk = hli.dimension_member_sk  AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode() + "'" +   
				"                                                               AND wrkgrp.object_type_cd = '" + ObjectType.DimensionMember.getCode() + "'" +				
				"                   WHERE " + getUserWorkgroupMembershipSubClause() + "), " +
				" valid_hiers AS " +
				" ( SELECT distinct hierarchy_definition_sk from valid_hier_line_items )";				
		return withClause;
	}//end-method

	/**
	 * This is a subclause of the original invocations that included the WITH clause
	 * @param whereClause
	 * @param update
	 */
	@Override
	public String getSheetTemplateClause(String whereClause, boolean update) {
		StringBuilder sb = new StringBuilder();
		// The outer query must alias sheet_template as st.
		sb.append(getVisibilityWhereClause(whereClause, "st.sheet_template_sk", ObjectType.SheetTemplate));

		// Every axis of the template must use a hierarchy in valid_hiers.
		sb.append(" AND ( NOT EXISTS ");
		sb.append("             ( SELECT 1");
		sb.append("                 FROM sheet_template_axis sta");
		sb.append("                 LEFT OUTER JOIN valid_hiers vh ON vh.hierarchy_definition_sk = sta.hierarchy_definition_sk");
		sb.append("                WHERE sta.sheet_template_sk = st.sheet_template_sk");
		sb.append("                  AND vh.hierarchy_definition_sk is null");
		sb.append("             )");
		sb.append("     )");

		String axisMemberClause;
		// For updates, every axis member must be a visible line item. For reads, a template whose
		// axes have no members passes; otherwise one visible axis member is enough.
		if (update) {
			axisMemberClause =
				" AND ( NOT EXISTS " +
				" (SELECT 1" +
				" FROM sheet_template_axis_member stam" +
				" JOIN sheet_template_axis sta ON sta.sheet_template_axis_sk = stam.sheet_template_axis_sk" +
				" LEFT JOIN valid_hier_line_items vhli ON vhli.li_key = stam.li_key" +
				" WHERE vhli.li_key is NULL" +
				" AND sta.sheet_template_sk = st.sheet_template_sk))";
		} else {
		axisMemberClause =
		           " AND (( NOT EXISTS " +
		           " (SELECT 1 " +
		           " FROM sheet_template_axis_member stam " +
		           " JOIN sheet_template_axis sta" +
		           " on sta.sheet_template_axis_sk = stam.sheet_template_axis_sk" +
		           " WHERE sta.sheet_template_sk = st.sheet_template_sk)) OR (" +
		           " EXISTS ( SELECT 1" +
		           " FROM sheet_template_axis_member stam " +
		           " JOIN sheet_template_axis sta ON sta.sheet_template_axis_sk = stam.sheet_template_axis_sk " +
		           " LEFT JOIN valid_hier_line_items vhli ON vhli.li_key = stam.li_key " +
		           " WHERE not vhli.li_key is NULL" +
		           " AND sta.sheet_template_sk = st.sheet_template_sk)))";
		}
		return sb.toString() + axisMemberClause;
	} //end-method

	// --- Data grid stuff
	
	/**
	 * Calculate the workgroup permission for each object in the list of keys
	 * @param projectKey
	 * @param type
	 * @param keys
	 */
	@Override
	public Map<Integer, AccessPermissionValue> getWriteDataPermission(int projectKey, ObjectType type, Collection<Integer> keys) {
		final Map<Integer, AccessPermissionValue> permissions = new HashMap<Integer, AccessPermissionValue>();
		// Only WRITE rows for this project are read; rows with project key 0 are not. An object
		// absent from the result has no write restriction. A present object is Granted when any of
		// its rows names a user workgroup, otherwise Denied.
		if (keys != null && keys.size() > 0) {
			final Collection<String> userWorkgroups = getUserWorkgroupsWithoutPublicUpperCase();
			String sql = 
					"select object_sk, UPPER(workgroup_nm) from workgroup_membership where " +
					Utils.toLists("object_sk", keys) +
					" AND object_type_cd = '" + type.getCode() + "'" +
					" and project_definition_sk = " + projectKey +
					" and permission_cd = '" + AccessPermission.WRITE.getCode() + "'";
			jdbcTemplate.query(sql, 
					new RowCallbackHandler() {
						public void processRow(ResultSet rs) throws SQLException {
							// Danger: assumes column order!
							final Integer key = rs.getInt(1);
							AccessPermissionValue perm = HierarchyNodePermission.calcPermission(userWorkgroups, rs.getString(2), permissions.get(key));
							permissions.put(key, perm);
						}
			});
		}
		return permissions;
	}
	
	/**
	 * PermissionResolver is used by the data entry pages for set data permissions (read/write) on hierarchies, scenarios, time periods,
	 * dimension members, etc. Permissions can be set for hierarchy nodes without an LI Key, these nodes are for the time based settings
	 * on permission records.
	 */
	public static class PermissionResolver {
		private Map<Integer, Map<String, HierarchyNodePermission>> allHierNodePermissions = new HashMap<Integer, Map<String, HierarchyNodePermission>>();  // multi-level map, first key is hier key, second key is li key
		private Map<Integer, List<HierarchyNodePermission>> hierKeysToNodes = new HashMap<Integer, List<HierarchyNodePermission>>();  // map hier keys to root nodes in hierarchy tree
		
		public HierarchyNodePermission getHierarchyNode(String key, Collection<Integer> hierKeys) {
			HierarchyNodePermission hierNodePerm = null;
			for (Integer hierKey : hierKeys) {
				Map<String, HierarchyNodePermission> hierNodePerms = allHierNodePermissions.get(hierKey);
				if (hierNodePerms == null)  continue;
				// Node keys are the upper-cased li_key and period_id values from the query, so the
				// lookup key is upper-cased too. Hierarchies are tried in the given order, and the
				// first hit wins.
				hierNodePerm = hierNodePerms.get(key.toUpperCase());
				if (hierNodePerm != null)  break;
			}
			return hierNodePerm;
		}
		
		public AccessPermissionValue getResolvedPermission(AccessPermission perm, String key, Collection<Integer> hierKeys) {
			AccessPermissionValue permValue = null;		
			HierarchyNodePermission hierNodePerm = getHierarchyNode(key, hierKeys);
			if (hierNodePerm != null)  permValue = hierNodePerm.getResolvedPermission(perm);
			return permValue;
		}
		
		/**
		 * @param perm
		 * @param key  hierarchy li key or period id
		 * @param hierKeys  hierarchy keys ordered by most important first
		 * @return Map of params (tokens - like an axis) assigned to AccessPermissionValue
		 */
		public Map<String, AccessPermissionValue> getPartialDataKeyPermissions(AccessPermission perm, String key, Collection<Integer> hierKeys) {
			Map<String, AccessPermissionValue> paramsToPerm = null;
            HierarchyNodePermission hierPerm = getHierarchyNode(key, hierKeys);
			
			// Starts at the node itself and climbs to the root. An existing key is never
			// overwritten, so a combination defined on a lower node takes precedence over the same
			// combination on its ancestors. Returns null when no node in the chain defines any.
			while (hierPerm != null) {
				Map<String, AccessPermissionValue> hierParamsToPerm = perm == AccessPermission.WRITE ? hierPerm.partialDataKeyToWritePerm : hierPerm.partialDataKeyToReadPerm;
				if (hierParamsToPerm != null) {
					// parameter combo is valid if it is not defined at lower levels
					for (String param : hierParamsToPerm.keySet()) {
						if (paramsToPerm == null)  paramsToPerm = new HashMap<String, AccessPermissionValue>();
						if (!paramsToPerm.containsKey(param))
							paramsToPerm.put(param, hierParamsToPerm.get(param));
					}
				}
				hierPerm = hierPerm.parent; 
			}
			return paramsToPerm;
		}
		
		public List<HierarchyNodePermission> getRootHierarchyNodePermissions(int hierKey) {
			return hierKeysToNodes.get(hierKey);
		}
		
		/**
		 * @param perm
		 * @param dataKeyBuilder
		 * @param ignoreSingles
		 * @param hierKeys  hierarchy keys ordered by most important first
		 */
		public AccessPermissionValue getPermissionValue(AccessPermission perm, DataKeyBuilder dataKeyBuilder, boolean ignoreSingles, Collection<Integer> hierKeys) {
			AccessPermissionValue permValue = null;
			int numKeys = dataKeyBuilder.getLevel();
			// Iterate first over parameter keys, then over the parameter combos defined for each key.
			for (int sortIdx = 0; sortIdx < numKeys; sortIdx++) {
				String liKey = dataKeyBuilder.getOrderedKey(sortIdx);
				Map<String, AccessPermissionValue> paramsToPerm = getPartialDataKeyPermissions(perm, liKey, hierKeys);
				if (paramsToPerm != null) {
					for (String params : paramsToPerm.keySet()) {
						String[] split = DataKeyBuilder.split(params);
						int splitIdx = 0;
						if (split.length > 0) {
							for (int sortIdx2 = sortIdx + 1; sortIdx2 < numKeys && splitIdx < split.length; sortIdx2++) {
								if (dataKeyBuilder.getOrderedKey(sortIdx2).equals(split[splitIdx]))  splitIdx++;
							}								
						} else if (ignoreSingles)  splitIdx = -1;
						if (splitIdx == split.length)  
							permValue = HierarchyNodePermission.calcPermission(paramsToPerm.get(params), permValue);	
					}
				}
			}
			return permValue;
		}
		
		/**
		 * Set partialDataKeyToReadPerm on hierarchy nodes that are not in memberRefinements to denied. All context objects (parents,
		 * etc.) are considered in calculation of parent permissions.
		 * 
		 * @param hierKey
		 * @param memberRefinements
		 */
		public void applyMemberRefinements(int hierKey, List<String> memberRefinements) {
			// hierKey must be one the resolver loaded roots for; get() returns null otherwise.
			for (HierarchyNodePermission hierPerm : hierKeysToNodes.get(hierKey)) {
				applyMemberRefinements(hierPerm, memberRefinements);
			}
		}

		private void applyMemberRefinements(HierarchyNodePermission hierPerm, List<String> memberRefinements) {
			// List.contains compares exactly and node keys are upper-cased, so memberRefinements
			// must hold upper-case keys. Children are visited even when their parent is denied. A
			// child kept in the list but without its own entry still resolves to the parent's
			// Denied through getResolvedPermission.
			if (!memberRefinements.contains(hierPerm.getLiKey())) {
				if (hierPerm.partialDataKeyToReadPerm != null) {
					hierPerm.partialDataKeyToReadPerm.clear();
				}
				hierPerm.putPermission(AccessPermission.READ, NO_PARAMETERS, AccessPermissionValue.Denied);
			}
			if (hierPerm.children != null) {
				for (HierarchyNodePermission childHierPerm : hierPerm.children) {
					applyMemberRefinements(childHierPerm, memberRefinements);
				}
			}
		}
	}

	public static class HierarchyNodePermission {
		private int hierKey;
		private String liKey;
		private String periodId; 
		private boolean contraFlag;
		private AggregationType aggregationType;
		private HierarchyNodePermission parent;
		private List<HierarchyNodePermission> children;
		private Map<String, AccessPermissionValue> partialDataKeyToWritePerm;  //  subset of an axis
		private Map<String, AccessPermissionValue> partialDataKeyToReadPerm;  //  subset of an axis
		
		public HierarchyNodePermission(int hierKey, String liKey, String periodId, boolean contraFlag, AggregationType aggregationType) {
			this.hierKey = hierKey;
			this.liKey = liKey;
			this.periodId = periodId;
			this.contraFlag = contraFlag;
			this.aggregationType = aggregationType;
		}
		
		public int getHierarchyKey() {
		    return hierKey;
		}
		
		public AccessPermissionValue getPermission(AccessPermission perm, String partialDataKey) {
			AccessPermissionValue permValue = null;
			Map<String, AccessPermissionValue> partialDataKeyToPerm = perm == AccessPermission.WRITE ? partialDataKeyToWritePerm : partialDataKeyToReadPerm; 
			if (partialDataKeyToPerm != null)  permValue = partialDataKeyToPerm.get(partialDataKey);
			return permValue;
		}		
				
		public void putPermission(AccessPermission perm, String partialDataKey, AccessPermissionValue value) {
			Map<String, AccessPermissionValue> partialDataKeyToPerm;
			if (perm == AccessPermission.WRITE) {
				if (partialDataKeyToWritePerm == null)  partialDataKeyToWritePerm = new HashMap<String, AccessPermissionValue>();
				partialDataKeyToPerm = partialDataKeyToWritePerm; 
			} else {
				if (partialDataKeyToReadPerm == null)  partialDataKeyToReadPerm = new HashMap<String, AccessPermissionValue>();
				partialDataKeyToPerm = partialDataKeyToReadPerm; 
			}
			partialDataKeyToPerm.put(partialDataKey, value);
		}		
		
		private AccessPermissionValue getResolvedPermission(AccessPermission perm) {
			AccessPermissionValue permValue = null;
			HierarchyNodePermission hierPerm = this;
			
			// Walks from this node up through its parents and stops at the first node that has an
			// entry under NO_PARAMETERS; entries for parameter combinations are ignored here.
			// Returns null when no node in the chain has one.
			while (hierPerm != null && permValue == null) {
				Map<String, AccessPermissionValue> partialDataKeyToPerm = perm == AccessPermission.WRITE ? hierPerm.partialDataKeyToWritePerm : hierPerm.partialDataKeyToReadPerm; 
				if (partialDataKeyToPerm != null)  permValue = hierPerm.getPermission(perm, NO_PARAMETERS);
				hierPerm = hierPerm.parent; 
			}	
			return permValue;
		}
		
		/**
		 * A null workgroup name (the outer join found no membership row) leaves curPerm unchanged.
		 * userWorkgroups holds upper-cased names, so workgroupName must be upper-cased too, as the
		 * queries feeding this do with UPPER(workgroup_nm).
		 */
		public static AccessPermissionValue calcPermission(Collection<String> userWorkgroups, String workgroupName, AccessPermissionValue curPerm) {
			if (workgroupName != null) {
				AccessPermissionValue perm = userWorkgroups.contains(workgroupName) ? AccessPermissionValue.Granted : AccessPermissionValue.Denied;
				curPerm = calcPermission(perm, curPerm);
			}			
			return curPerm;
		}
		
		/**
		 * Granted wins over everything, and a null current value takes whatever is new. Denied
		 * then Granted gives Granted, and Granted then Denied stays Granted. So one matching
		 * workgroup row is enough to grant access.
		 */
		public static AccessPermissionValue calcPermission(AccessPermissionValue newPerm, AccessPermissionValue curPerm) {
			if (curPerm == null || ( newPerm != curPerm && newPerm == AccessPermissionValue.Granted))  curPerm = newPerm;
			return curPerm;
		}		
		
		public String getLiKey() {
			return liKey;
		}
		public String getPeriodId() {
			return periodId;
		}
		public boolean getContraFlag() {
			return contraFlag;
		}
		public AggregationType getAggregationType() {
			return aggregationType;
		}
		public List<HierarchyNodePermission> getChildren() {
			return children;
		}
		
		@Override
		public String toString() {
			String perms = "";
			if (partialDataKeyToWritePerm != null) {
				for (Entry<String, AccessPermissionValue> entry : partialDataKeyToWritePerm.entrySet()) {
					if (perms.isEmpty())  perms = "WRITE: ";
					perms += "(" + entry.getKey() + " : " + entry.getValue() + ") ";
				}
			} 
			if (partialDataKeyToReadPerm != null) {
				for (Entry<String, AccessPermissionValue> entry : partialDataKeyToReadPerm.entrySet()) {
					if (perms.isEmpty())  perms = "READ: ";
					perms += "(" + entry.getKey() + " : " + entry.getValue() + ") ";
				}
			}
			// Appends the whole parent chain, so the output grows with node depth.
			return "liKey = " + liKey + " : " + perms + (parent != null ? parent.toString() : "") + "\n";
		}		
	}

	@Override
	public PermissionResolver getPermissionResolver(Project project) {
		final int projectKey = project.getId();
		int scenarioHierKey = HierarchyService.hierarchyService.getScenarioHierarchyKey();

		// Time-period members take their memberships from time_period rows, and all other members
		// from dimension member rows. Rows with project key 0 apply to every project; the others
		// apply only to this project. The hierarchies read are those on the axes of this project's
		// sheet templates, plus the default hierarchies of the project's dimensions that are not
		// on any sheet. Scenario memberships are attached under the scenario hierarchy key with no
		// parent.
		String sql = DimensionMemberMapper.withDimensionMemberResolved() + 
				" SELECT hli.hierarchy_definition_sk" +
				"     , UPPER(dm.li_key) as li_key" +				
				"     , UPPER(dm.period_id) as period_id" +
				"     , UPPER(hli.parent_li_key) as parent_li_key" +
				"     , UPPER(wm.workgroup_nm) as workgroup_nm" +				
				"     , wm.parameters_txt" +	 // don't user upper because of axis codes
				"     , wm.permission_cd" +
				"     , hli.li_order_no" +
				"     , dm.contra_flg" +
				"     , dm.aggregation_cd" +				
				" FROM hierarchy_line_item hli" +
				"      JOIN dimension_member_resolved dm ON hli.dimension_member_sk = dm.dimension_member_sk" +
				" LEFT JOIN time_period tp on tp.period_id = dm.period_id" +								
				" LEFT JOIN workgroup_membership wm ON ((tp.period_id IS NULL AND wm.object_sk = hli.dimension_member_sk AND wm.object_type_cd = '" + ObjectType.DimensionMember.getCode() + "')" +
				" OR (NOT tp.period_id IS NULL AND wm.object_sk = tp.time_period_sk AND wm.object_type_cd = '" + ObjectType.TimePeriod.getCode() + "'))" +
				" AND (wm.project_definition_sk = " + projectKey + " OR wm.project_definition_sk = 0)" +
				" AND " + Utils.toLists("wm.permission_cd", new String[] {AccessPermission.WRITE.getCode(), AccessPermission.READ.getCode()}, Utils.VM.Quote) + 
				" WHERE hli.hierarchy_definition_sk IN (SELECT DISTINCT sta.hierarchy_definition_sk" +
				" FROM sheet_template_axis sta" +
				" JOIN sheet_definition sd ON sd.sheet_template_sk = sta.sheet_template_sk AND sd.project_definition_sk = " + projectKey +
				" union "+
				" select hd.hierarchy_definition_sk" +
				" from hierarchy_definition hd" +				
				" join project_dimension pd on pd.project_definition_sk = " + projectKey  + 
				" and pd.dimension_definition_sk = hd.dimension_definition_sk" +
				" where not hd.hierarchy_definition_sk in (select distinct hd.hierarchy_definition_sk" +
				" from hierarchy_definition hd" +
				" join sheet_template_axis sta on sta.hierarchy_definition_sk = hd.hierarchy_definition_sk" +
				" join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk and sd.project_definition_sk = " + projectKey + ")" +
				" and hd.default_hierarchy_flg = '1'" +
				")"+
				" UNION" +
				" SELECT " + scenarioHierKey + " as hierarchy_definition_sk" +
				"     , UPPER(sd.li_key) as li_key" +
				"     , null as period_id" +
				"     , null as parent_li_key" +
				"     , UPPER(wm.workgroup_nm) as workgroup_nm" +				
				"     , wm.parameters_txt" +	
				"     , wm.permission_cd" +
				"     , null as li_order_no" +
				"     , null as contra_flg" +
				"     , null as aggregation_cd" +														
				"  FROM workgroup_membership wm " + 
				"  JOIN scenario_definition sd ON sd.scenario_definition_sk = wm.object_sk" + 
				" WHERE wm.object_type_cd = '" + ObjectType.Scenario.getCode() + "'" +
				"   AND wm.project_definition_sk = " + projectKey +												
				" ORDER BY li_order_no";
		
		PermissionResolverRowCallbackHandler handler = new PermissionResolverRowCallbackHandler(getUserWorkgroupsWithoutPublicUpperCase());
		// The main query text holds no placeholder, so this single argument binds to the
		// placeholder in the prefix from withDimensionMemberResolved().
		jdbcTemplate.query(sql, handler, new Object[] { project.getResolvedLastLockDate() });
		return handler.permissionResolver;
	}

	private static class PermissionResolverRowCallbackHandler implements RowCallbackHandler {
		Collection<String> userWorkgroups;
		PermissionResolver permissionResolver = new PermissionResolver();

		public PermissionResolverRowCallbackHandler(Collection<String> userWorkgroups) {
			this.userWorkgroups = userWorkgroups;
		}
		
		public void processRow(ResultSet rs) throws SQLException {
			String liKey = rs.getString("li_key");
			String periodId = rs.getString("period_id");
			boolean contraFlag = rs.getBoolean("contra_flg");
			AggregationType aggregationType = HierarchyLineItem.AggregationType.valueOfCode(rs.getInt("aggregation_cd"));				
			int hierKey = rs.getInt("hierarchy_definition_sk");
			Map<String, HierarchyNodePermission> hierNodePerms = permissionResolver.allHierNodePermissions.get(hierKey);
			if (hierNodePerms == null) permissionResolver.allHierNodePermissions.put(hierKey, hierNodePerms = new HashMap<String, HierarchyNodePermission>());
			// The query returns one row per membership of a node, so the node object is reused.
			// Parent linkage and root registration happen only on its first row.
			HierarchyNodePermission hierPerm = hierNodePerms.get(liKey);
			boolean hierPermIsNew = hierPerm == null;
			if (hierPermIsNew) hierPerm = new HierarchyNodePermission(hierKey, liKey, periodId, contraFlag, aggregationType);
			// The node is also filed under its period id, so getHierarchyNode finds time-period
			// nodes by period id as well as by line item key.
			if (periodId != null) hierNodePerms.put(periodId, hierPerm);
			hierNodePerms.put(liKey, hierPerm);
			
			HierarchyNodePermission parent;
			String parentLiKey = rs.getString("parent_li_key");
			// The parent is found only if its row was already read. The query orders by
			// li_order_no, which must deliver parents before children; a node whose parent has not
			// been seen yet is registered as a root.
			if (parentLiKey != null) {
				parent = hierNodePerms.get(parentLiKey);
			} else {
				parent = null;
			}
			if (hierPermIsNew && parent != null) {
				hierPerm.parent = parent;
				if (parent.children == null) {
					parent.children = new ArrayList<HierarchyNodePermission>();
				}
				parent.children.add(hierPerm);
			} else if (hierPermIsNew) {
				List<HierarchyNodePermission> rootHierPerms = permissionResolver.hierKeysToNodes.get(hierKey);
				if (rootHierPerms == null) permissionResolver.hierKeysToNodes.put(hierKey, rootHierPerms = new ArrayList<HierarchyNodePermission>());
				rootHierPerms.add(hierPerm);
			}

			String workgroupName = rs.getString("workgroup_nm");
			if (workgroupName != null) {
				AccessPermission perm = AccessPermission.valueOfCode(rs.getString("permission_cd"));
				String params = rs.getString("parameters_txt");
				AccessPermissionValue curPermValue = hierPerm.getPermission(perm, params);
				// Several workgroups on the same node, permission and parameters fold into one
				// value. Membership in any one of them grants.
				hierPerm.putPermission(perm, params, HierarchyNodePermission.calcPermission(userWorkgroups, workgroupName, curPermValue));
			}
		}
	}

	@Override
	public void applyAccessDirectives(int projectKey, AccessDirective[] directives) {
		if (directives == null)  return;
		PeriodIdHolder periodIdHolder = new PeriodIdHolder();
		Map<String, String> scenarioNameToKey = getScenarioConversionMap(projectKey);
		
		// Iterate through each specified directive
		for (AccessDirective directive : directives) {
			log.debug("Applying directive " + directive);
			ObjectType type;
			// Iterate through AccessTuples contained in directive
			for (ParameterCombination parmCombo : getParameterCombinations(projectKey, directive, periodIdHolder, scenarioNameToKey)) {
				AccessDirective.Action action = directive.getAction();
				String objectTableKeyColumn;
				type = parmCombo.type;
				if (type == ObjectType.DimensionMember) {
					objectTableKeyColumn = "dimension_member_sk";
				} else {
					objectTableKeyColumn = type.getTableColumn();
				}

				// updateData directives write WRITE rows and all others write READ rows. Rows
				// carry this project key, unlike setWorkgroupNames, which stores project key 0.
				AccessPermission perm = directive.getPermission() == AccessDirective.Permission.updateData ? AccessPermission.WRITE : AccessPermission.READ;
				if (action == AccessDirective.Action.grant) {
					// Inserts one row per object selected by whereClause. Objects that already
					// have a row for the same workgroup (compared upper-cased), project,
					// permission and parameters are skipped, so repeating a grant adds nothing.
					String sql =								
							"INSERT INTO workgroup_membership " + 
							"( object_type_cd " +
							", object_sk " +
							", workgroup_nm " +
							", project_definition_sk " +
							", permission_cd " +
							", parameters_txt" +
							" ) " +
							"SELECT  '" + parmCombo.type.getCode() + "'" + 
							" , "+ objectTableKeyColumn +
							" , :workgroup1" +  					
							" , " + projectKey +
							" , '" + perm.getCode() + "'" +
							" , :parameters1" +
							" FROM " + parmCombo.type.getTable() +
							" WHERE " + parmCombo.whereClause +									  
							" AND NOT EXISTS " +
							"       ( SELECT 1" +
							"           FROM workgroup_membership wrkgrp" +
							"          WHERE wrkgrp.object_type_cd = '" + parmCombo.type.getCode() + "'" + 
							"            AND wrkgrp.object_sk = " + objectTableKeyColumn +
							"            AND UPPER(wrkgrp.workgroup_nm) = UPPER(:workgroup2)" +
							"            AND wrkgrp.project_definition_sk = " + projectKey +
							" AND wrkgrp.permission_cd = '" + perm.getCode() + "'" +
							" AND wrkgrp.parameters_txt = :parameters2" +									          
							"       )";					

					List<SqlParameterSource> paramsList = new ArrayList<SqlParameterSource>();
					// One batch entry per workgroup in the directive, each carrying the
					// combination's WHERE parameters.
					for (String workgroup : directive.getGroups()) {
						MapSqlParameterSource params = new MapSqlParameterSource();
						params.addValues(parmCombo.whereParams.getValues());
						params.addValue("workgroup1", workgroup);
						params.addValue("workgroup2", workgroup);
						params.addValue("parameters1", parmCombo.parameters);
						params.addValue("parameters2", parmCombo.parameters);
						paramsList.add(params);
					}
					int totalRows = JdbcUtil.jdbcUtil.executeBatchUpdate(namedParameterJdbcTemplate, "WORKGROUP_MEMBERSHIP", sql, paramsList);
					if (totalRows == 0) {
						log.warn("GRANT Directive applied, but no applicable objects found to update. Permissions unchanged.");
					}
				} else {
					// Removes only rows with the same project, permission and parameters.
					// Workgroups are compared upper-cased.
					String sql =							
						"DELETE FROM workgroup_membership " +
					    "      WHERE object_type_cd = '" + parmCombo.type.getCode() + "'" +
					    "        AND object_sk in (select "+objectTableKeyColumn + " FROM " + parmCombo.type.getTable() + " WHERE " + parmCombo.whereClause + ")" +
					    "        AND " + Utils.toLists("UPPER(workgroup_nm)", directive.getGroups(), Utils.VM.Upper, Utils.VM.Quote) +
					    "        AND project_definition_sk = " + projectKey +
					    "        AND permission_cd = '" + perm.getCode() + "'" +
					    "        AND parameters_txt = :parameters";			    
					MapSqlParameterSource params = new MapSqlParameterSource();
					params.addValues(parmCombo.whereParams.getValues());
					params.addValue("parameters", parmCombo.parameters);
					int rowsDeleted = namedParameterJdbcTemplate.update(sql, params);
					log.debug("WORKGROUP_MEMBERSHIP: Deleted " + rowsDeleted + " rows");
					if (rowsDeleted == 0) {
						log.warn("UNGRANT Directive applied, but no applicable objects found to update. Permissions unchanged.");
					}
				}
			}
		}
	}
	
	/**
	 * Map the upper-cased scenario names of the project to their upper-cased line item keys.
	 */
	private Map<String, String> getScenarioConversionMap(int projectKey) {
		final Map<String, String> keyConversionMap = new HashMap<String, String>();
		// Both columns are upper-cased so that lookups can use upper-cased names. A repeated
		// scenario name keeps the last row read.
		String sql = "SELECT UPPER(scenario_nm), UPPER(li_key)" + 
				"  FROM scenario_definition" +
				" WHERE project_definition_sk = " + projectKey;
		jdbcTemplate.query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				// Assumes column order
				String scenarioName = rs.getString(1);
				String scenarioLiKey = rs.getString(2);
				keyConversionMap.put(scenarioName, scenarioLiKey);
			}
		});
		return keyConversionMap;
	}
	
	private static class ParameterCombination {
		String whereClause;  // used to select limiting parameter set 
		String parameters;  // subset of an axis
		ObjectType type;
		MapSqlParameterSource whereParams = new MapSqlParameterSource();  // values bound in whereClause
		
		public ParameterCombination(String whereClause, String parameters, ObjectType type) {
			this.whereClause = whereClause;
			this.parameters = parameters;
			this.type = type;
		}
	}

	/**
     * Returns the parameter combinations of a directive: for each, a WHERE clause selecting the objects the
     * workgroup permission maps to, the remaining data key parameters and the object type.
	 * @param projectKey
	 * @param directive
	 * @param periodIdHolder
	 * @param scenarioNameToKey
	 */
	private List<ParameterCombination> getParameterCombinations(int projectKey, AccessDirective directive, 
			PeriodIdHolder periodIdHolder, Map<String,String> scenarioNameToKey) {
		List<ParameterCombination> paramCombos = new ArrayList<ParameterCombination>();
		ObjectType type = directive.getType();  // project, sheet, or dimension member
		DataKeyBuilder dkb = new DataKeyBuilder();  // used to parse data keys at level of "period - scenario - line item"
		
		switch (type) {
		case DimensionMember:
			List<String> timeSingles = new ArrayList<String>();
			List<String> scenarioSingles = new ArrayList<String>();
			List<String> liKeySingles = new ArrayList<String>();
			for (String name : directive.getNames()) {
				// Every name of this directive is validated while building the combinations, so an
				// unknown key part stops this directive before it writes anything.
				validateKeys(name, periodIdHolder.getPeriodIds(), scenarioNameToKey.keySet());		
				dkb.init(name, periodIdHolder.getPeriodIds(), scenarioNameToKey);
				String dataKeyStr = dkb.generate(DataKeyBuilder.ALL_HIER_CODES);
				type = getCanonicalType(dkb);
				String mainKey = dkb.getOrderedKey(0);

				log.debug("dataKey=" + dataKeyStr + ", mainKey=" + mainKey + ", type=" + type);
				// A key with a single part needs no parameters. Singles are gathered by type, and
				// after the loop each type is stored under NO_PARAMETERS with one IN clause.
				if (dkb.getLevel() == 1) {
					// Independent line item without line item context. May stand alone if a time period, scenario or dimension member.
					if (type == ObjectType.TimePeriod) {
						timeSingles.add(mainKey);
					} else if (type == ObjectType.Scenario) {
						scenarioSingles.add(mainKey);						
					} else {
						liKeySingles.add(mainKey);
					}
				} else {
					// collect set of parameters that are related to top-most context
					String whereClause = "UPPER(";
					
					if (type == ObjectType.TimePeriod) {
						whereClause += "period_id";
					} else {
						whereClause += "li_key";
					}
					whereClause += ") = :mainKey";

					// Assumes the generated data key starts with mainKey followed by one separator
					// character; params is the remainder.
					String params = dataKeyStr.substring(mainKey.length()+1);
					ParameterCombination paramCombo = new ParameterCombination(whereClause, params, type);
					paramCombo.whereParams.addValue("mainKey", mainKey);
					paramCombos.add(paramCombo);
				}
			}
			if (timeSingles.size() > 0) 
				paramCombos.add(new ParameterCombination(Utils.toLists("UPPER(period_id)", timeSingles, Utils.VM.Upper, Utils.VM.Quote), 
					NO_PARAMETERS, ObjectType.TimePeriod));
			if (liKeySingles.size() > 0)
				paramCombos.add(new ParameterCombination(Utils.toLists("UPPER(li_key)", liKeySingles, Utils.VM.Upper, Utils.VM.Quote),
						NO_PARAMETERS, ObjectType.DimensionMember));
			if (scenarioSingles.size() > 0) 
				paramCombos.add(new ParameterCombination(Utils.toLists("UPPER(li_key)", scenarioSingles, Utils.VM.Upper, Utils.VM.Quote), 
					NO_PARAMETERS, ObjectType.Scenario));
			break;
		case Sheet:
			// Sheets are selected by sheet template name within the project
			paramCombos.add(new ParameterCombination("project_definition_sk = " + projectKey +
					" AND sheet_template_sk IN " +
					"         ( SELECT st.sheet_template_sk" +
					"             FROM sheet_template st" +
					"            WHERE " + Utils.toLists("UPPER(sheet_template_nm)", directive.getNames(), Utils.VM.Upper, Utils.VM.Quote) +
					"         )",
					NO_PARAMETERS, ObjectType.Sheet));
			break;
		case Project:
			paramCombos.add(new ParameterCombination("project_definition_sk = " + projectKey, NO_PARAMETERS, ObjectType.Project));
			break;
		default:
			// Only dimension member, sheet and project directives are supported.
			throw new IllegalArgumentException("GRANT access directive specifies unsupported object type '" + type + "'");
		}
		return paramCombos;
	}

	@Override
	public void deleteProjectSpecificDataUpdateRestrictions(List<Integer> projectKeys) {
		String sql =             
		     "DELETE FROM workgroup_membership" +
		     "      WHERE permission_cd = '" + AccessPermission.WRITE.getCode() + "'" +
	           "        AND " + Utils.toLists("project_definition_sk", projectKeys); 
		// Only WRITE rows are removed; the READ memberships of these projects stay.
		int rowsDeleted = jdbcTemplate.update(sql);
		log.debug("WORKGROUP_MEMBERSHIP: Deleted " + rowsDeleted + " rows");
	}
	
	/**
	 * @param dataKey  data key delimited by ^
	 * @param periodIds  all possible time periods
	 * @param scenarios  all possible scenarios
	 */
	private void validateKeys(String dataKey, List<String> periodIds, Set<String> scenarios) {
		
		// Keys that are neither periods nor scenarios must exist as hierarchy line items.
		final CaseInsensitiveSet keySet = new CaseInsensitiveSet(Arrays.asList(DataKeyBuilder.split(dataKey)));
		// Period ids and scenario names are removed first. Every remaining part must match a line
		// item key, compared upper-cased. All unknown parts are reported together in one
		// exception.
		keySet.removeAll(periodIds);
		keySet.removeAll(scenarios);
		if (keySet.size() == 0) return;
		
		String sql = " SELECT li_key" +
				     "   FROM hierarchy_line_item " +
				     "  WHERE " + Utils.toLists("UPPER(li_key)", keySet, Utils.VM.Upper, Utils.VM.Quote);
		jdbcTemplate.query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				keySet.remove(rs.getString(1));
			}});
		if (keySet.size() == 0) return;
				
		List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
		for (String invalidKey : keySet) {
			errors.add(new I18NMessage("services.tasks.invalid.datakey.component.fmt.txt", new Object[] { invalidKey }));
		}
		throw new StressValidationException("services.tasks.invalid.datakey.fmt.txt", new String[] {dataKey}, errors);
		
	}

	/**
	 * @param dkb
	 * @return authentic object type where project data key defaults to line item key
	 */
	private ObjectType getCanonicalType (DataKeyBuilder dkb) {
		ObjectType type;
		// A time key makes the type TimePeriod whatever the other parts are. Scenario applies only
		// when the scenario is the first ordered key.
		if (dkb.getTimeKey() != null)  {
			type = ObjectType.TimePeriod;
		} else {
			String scenarioKey = dkb.getScenarioKey();
			if (scenarioKey  != null && scenarioKey.equals(dkb.getOrderedKey(0))) {
				type = ObjectType.Scenario;
			} else {
				type = ObjectType.DimensionMember;
			}
		}
		return type;
	}
}

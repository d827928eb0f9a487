/*
 * Manages workgroup-based access control for stress-testing objects, kept as rows of the
 * workgroup_membership table, and resolves the current user's workgroups through metadata-server
 * queries cached in the risk session. Read paths build AccessControls views of editable, selected
 * and inherited workgroups with display names. Save paths check a submitted view against the
 * previous one, then replace the object's rows. Visibility methods return SQL fragments and WITH
 * clauses for callers to splice into their own queries. PermissionResolver and
 * HierarchyNodePermission load a project's hierarchy tree with READ and WRITE values, and
 * applyAccessDirectives writes or deletes grant rows.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.AccessDirective;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.Workgroup;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.MetadataServerHelper;
import com.ralnoro.stress.util.PeriodIdHolder;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * A service class for access control - workgroups and access control entries.
 */

public class AccessControlService extends BaseService 
                                  implements IAccessControlService, ApplicationContextAware {

    /**
     * The logger.
     */
    private final static Log log = LogFactory.getLog(AccessControlService.class);
    
    /**
     * Action identifiers of the two capabilities; they are matched against ApplicationAction
     * entries in the metadata searches below and passed to hasCapability, so changing either
     * string changes which access-control entries make a group count as a stress-testing
     * workgroup.
     */
    public static final String ACTION_ID_USER = "ManageStressTesting";
    public static final String ACTION_ID_ADMIN = "StressTestingAdmin";
    /**
     * getUserCapabilities checks these in array order, so when a user holds both, the user
     * capability is listed before the admin one.
     */
    public static final String[] CAPABILITIES = {ACTION_ID_USER, ACTION_ID_ADMIN};

    /**
     * Both templates wrap the data source given to the constructor; statements with values
     * concatenated in go through jdbcTemplate, and statements with :named placeholders go through
     * namedParameterJdbcTemplate.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Set by Spring through setApplicationContext and read only by the trace diagnostics, to print
     * the application name.
     */
    private ApplicationContext appCtx;
    
    /**
     * Session attribute under which getUserWorkgroups stores the resolved workgroup names, so the
     * metadata server is searched at most once per session unless the attribute is removed.
     */
    public static final String SESSIONATTR_CACHED_WORKGROUP_NAMES = "cached.workgroup.names";
    /**
     * Same value as the "@" partial data key that marks a membership row with no refinements, as
     * stored in parameters_txt and in the HierarchyNodePermission maps.
     */
    public static final String NO_PARAMETERS = "@";

    /**
     * Creates the service on the given data source.
     * @param dataSource 
     */
    @Autowired
    public AccessControlService(
            AtomikosNonXADataSourceBean dataSource
            ) {

        this.jdbcTemplate             = new JdbcTemplate(dataSource);
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

    }

    /**
     * Diagnostic dump of the current user, their roles and three metadata searches: the two
     * capabilities, the user's groups by person id, and the groups tied to the capabilities. It
     * runs only when trace logging is enabled, though most lines are written at info level, and
     * any failure is logged and swallowed.
     */
    private void ifTraceLogMetadataServerInfo() {



        if ( !log.isTraceEnabled() ) {
            return;
        }

        try {
            log.info("Application Name = " + appCtx.getApplicationName());
            
            RiskSession session = RiskSessionHolder.getSession();
            log.info("RiskSession = " + session);

            UserContextInterface localUser = FoundationHelper.getUserContext(session);
            log.info("localUser = " + ((localUser == null) ? "NULL" : localUser.getPerson().getName() ) );

            // User roles
            if ( localUser != null ) {
                
                List<String> roles = localUser.getRoles();
                if ( roles != null && roles.size() > 0 ) {
                    log.info("Roles:");
                    for ( String r : roles ) {
                        log.info("\t" + r );
                    }
                }      

            }

            MetadataServerHelper mdServer = new MetadataServerHelper();

            log.trace("The two Risk and Finance capabilities:");
            String testQuery = "<XMLSelect search=\"ApplicationAction[@ActionIdentifier='" + 
                         ACTION_ID_ADMIN + "' or @ActionIdentifier='" + 
                          ACTION_ID_USER + "']\"/>";
            mdServer.submitQuery(testQuery);

            log.trace("The Groups and Roles for the current user, '" +
                      ((localUser == null) ? "<null>" : localUser.getName()) + "'  (searching by ID)" );
            // An empty id still gives a well-formed search when there is no user context; it
            // simply matches no person.
            String currentUserID = "";
            if ( localUser != null ) 
                currentUserID = localUser.getPerson().getIdentifier();
            testQuery = "<XMLSelect search=\"IdentityGroup[MemberIdentities/Person[@Id='"
                    +  currentUserID
                    + "']]\"/>";
            mdServer.submitQuery(testQuery);


            log.trace("The Groups and Roles associated with the Risk and Finance capabilities");
            testQuery = "<XMLSelect search=\"IdentityGroup[IdentityGroups/*/AccessControlEntries/AccessControlEntry/Objects/" +
                    "ApplicationAction[@ActionIdentifier='" +
                    ACTION_ID_ADMIN + "' or @ActionIdentifier='" +
                    ACTION_ID_USER + "']\"/>";
            mdServer.submitQuery(testQuery);


        }
        catch (Exception e) { 

            // Everything is caught because getUserRoles and getUserWorkgroups call this first, and
            // a diagnostic failure must not change their outcome.
            log.error("\n\nFailed while trying to log application context info", e);
            log.error("\n\n\n");
        }
   }
    
    public void setApplicationContext(ApplicationContext appCtx) throws BeansException {
        this.appCtx = appCtx;
    }

    /**
     * Return the roles of the current logged in user.
     */
    @Override
    public List<String> getUserRoles() {

        ifTraceLogMetadataServerInfo();

        RiskSession session = RiskSessionHolder.getSession();

        UserContextInterface localUser = FoundationHelper.getUserContext(session);
        // With no user context an empty list is returned instead of an exception, so callers see a
        // user with no roles.
        if ( localUser == null ) {
        	log.error("FoundationHelper.getUserContext() returned NULL");
        	return Collections.emptyList();
        }

        List<String> roles;
        try {
            roles = localUser.getRoles();
        }
        catch ( Exception e ) { 
            log.error("Failure in getUserRoles()", e);
        	throw new StressException(e);
        }

		return roles;
	}

    /**
     * 
     * Get User Workgroups, with all names upper-cased.
     */
    @Override
    public Collection<String> getUserWorkgroupsUpperCase() {
        // Upper-casing lets the SQL builders compare against UPPER(workgroup_nm); the result is a
        // new set, so the cached session copy is not altered.
        return toUpperCase(getUserWorkgroups());
    }

    /**
     * Return the display names of the workgroups of the current logged in user.
     */
    @Override
    public Collection<String> getUserWorkgroupDisplayNames() {
        
        CaseInsensitiveSet userWorkgroupDisplayNames = new CaseInsensitiveSet();
        Collection<IdentityInterface> rfwIdentityGroups = getUserGroupObjects();

        try {
            for ( IdentityInterface identityGroup : rfwIdentityGroups ) {
                
                // Falls back to the internal name when a group has no display name, so each
                // matched group still contributes an entry.
                String displayName = identityGroup.getDisplayName();
                if ( displayName == null || displayName.length() == 0 )
                    displayName = identityGroup.getName(); 
                userWorkgroupDisplayNames.add(displayName );
            }

        } catch (Exception e) {

            log.error("Failure in getUserWorkgroups()", e);
            throw new StressException(e);
        }

        return userWorkgroupDisplayNames;
    }

    /**
     * Return the workgroups of the current user that are associated with the subset of 
     * the Risk and Finance capabilities (Stress Testing).
     */
    private Collection<IdentityInterface> getUserGroupObjects() {

        // Works in two steps: the metadata server is asked for user groups that reach either
        // stress-testing ApplicationAction through nested IdentityGroups, and each result is kept
        // only when its name is in the user's list from getGroups().
        try {
            MetadataServerHelper mdServer = new MetadataServerHelper();

            UserContextInterface localUser = mdServer.getLocalUser();
            List<String> userGroupList = localUser.getGroups();
            CaseInsensitiveSet allGroupsForUser = new CaseInsensitiveSet(userGroupList);

            int level = 0;
            
            String xmlSelectPrefix    = "<XMLSelect search=\"IdentityGroup[@PublicType='UserGroup']["; 
            String identityGroupClause = "IdentityGroups/*/";
            String rfwCapabilityClauseAndSuffix = 
                    "AccessControlEntries/AccessControlEntry/Objects/" +
                    "ApplicationAction[@ActionIdentifier='" +
                    ACTION_ID_ADMIN + "' or @ActionIdentifier='" +
                    ACTION_ID_USER + "']]\"/>";

            StringBuilder firstPartOfQuery = new StringBuilder();
                    
            firstPartOfQuery.append(xmlSelectPrefix);
      
            Collection<IdentityInterface> rfwGroupsForUser = new ArrayList<IdentityInterface>();
            
            // Search one more level of nested groups on each pass, up to 10 levels
            boolean rowsReturned;
            do {
                
                rowsReturned = false;
                firstPartOfQuery.append(identityGroupClause);
                level++;
                
                StringBuilder metadataQuery = new StringBuilder();
                        
                metadataQuery.append(firstPartOfQuery).append(rfwCapabilityClauseAndSuffix);

                List<MetadataInterface> results = mdServer.submitQuery(metadataQuery.toString());

                for ( MetadataInterface mdObj : results ) {

                    // Any result sets rowsReturned, whether or not it belongs to the user, so a
                    // deeper pass runs whenever the current depth found something anywhere.
                    rowsReturned = true;

                    if ( allGroupsForUser.contains(mdObj.getName()) ) {

                        IdentityInterface identityGroup = (IdentityInterface) mdObj;
                        // A group that matches at more than one depth is added once per matching
                        // pass; both name-based callers collect the names into a set.
                        rfwGroupsForUser.add(identityGroup);

                    }

                }       

            } while ( rowsReturned && level < 10 );

            return rfwGroupsForUser;
        }
        catch ( Exception e ) {
            // Any failure, including a missing local user, reaches the caller as StressException.
            log.error("Failure in getUserWorkgroups()", e);
            throw new StressException(e);            
        }
    }
    
    /**
     * 
     * Get User Workgroups
     */
    @Override
    public Collection<String> getUserWorkgroups() {

        // On a cache hit a fresh copy is returned, so callers such as getUserSpecifiedWorkgroups
        // can removeAll from the result without touching the session copy.
        @SuppressWarnings("unchecked")
        Collection<String> cachedWgs = (Collection<String>) RiskSessionHolder.getSession().getAttribute(SESSIONATTR_CACHED_WORKGROUP_NAMES);
        if ( cachedWgs != null )
            return new CaseInsensitiveSet(cachedWgs);
        
        ifTraceLogMetadataServerInfo();

		CaseInsensitiveSet userWorkgroupNames = new CaseInsensitiveSet();
		Collection<IdentityInterface> rfwIdentityGroups = getUserGroupObjects();

		try {
			for (Iterator<?> groupIterator = rfwIdentityGroups.iterator(); groupIterator.hasNext();) {

				IdentityInterface identityGroup = (IdentityInterface) groupIterator.next();
				userWorkgroupNames.add(identityGroup.getName());

			}

			// The set itself is cached and a separate copy returned, for the same reason as on a
			// cache hit. An empty set is cached too, so a user with no workgroups is not searched
			// for again.
			RiskSessionHolder.getSession().setAttribute(SESSIONATTR_CACHED_WORKGROUP_NAMES, userWorkgroupNames);
			return new CaseInsensitiveSet(userWorkgroupNames);
		} catch (Exception e) {
			log.error("Failure in getUserWorkgroups()", e);
			throw new StressException(e);
		}
    }
    
    /**
     * Overload for callers that already hold the previously shown controls, which become the
     * baseline saveObjectWorkgroups checks the submission against. Both overloads require the
     * PRIV_StressTestingAdmin authority through Spring Security.
     */
    @Override
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void saveAccessControls(ObjectType objectType, int objectKey, 
            AccessControls controls, AccessControls previousControls) {

        saveObjectWorkgroups(objectType, objectKey, controls, previousControls);
    }

	/**
	 * Save the workgroups that have been marked for access control for the given
	 * object.
	 * 
	 * @param objectType
	 * @param objectKey
	 * @param controls
	 */
    @Override
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void saveAccessControls(ObjectType objectType, int objectKey, 
    		                       AccessControls controls) {
    	
    	// The stored state is rebuilt here and used as the baseline, so the submission must list
    	// the same workgroups getAccessControls returns now for this object.
    	AccessControls previousControls = getAccessControls(objectType, objectKey);

        saveAccessControls(objectType, objectKey, controls, previousControls);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccessControls getAccessControls(ObjectType objectType, int objectKey) {
        // null means no inherited names are supplied; only the ModelGroup branch reads that
        // argument.
        return getAccessControls(objectType, objectKey, null);
    }
        
    /**
     * {@inheritDoc}
     */
    @Override
    public AccessControls getAccessControls(ObjectType objectType, 
            							    int objectKey, 
            							    Collection<String> inheritedWorkgroupNames) {

        AccessControls ac = new AccessControls();
        List<Workgroup> userSpecifiedWorkgroups;

        switch ( objectType ) {

        // Line items, models and model group runs show only the names stored on the object, all
        // selected and read-only, with nothing inherited; the current user's own workgroups are
        // not offered here.
        case HierarchyLineItem:
        case Model:
        case ModelGroupRun:
            ac.setInheritedWorkgroupNames(Collections.<String>emptyList());

            Collection<String> userSpecifiedWorkgroupNames = getUserSpecifiedWorkgroupNames(objectType, objectKey);
            userSpecifiedWorkgroups = new ArrayList<Workgroup>();
            
            for ( String userSpecifiedWorkgroupName : userSpecifiedWorkgroupNames ) {
                Workgroup w = new Workgroup(userSpecifiedWorkgroupName);
                w.setSelected(true);
                w.setEditable(false);
                userSpecifiedWorkgroups.add(w);            
            }
            ac.setWorkgroups(userSpecifiedWorkgroups);
            break;
            
        // A hierarchy shows no workgroups of its own; its inherited list is every workgroup
        // holding a READ row on any of its line items.
        case Hierarchy:
            ac.setWorkgroups(Collections.<Workgroup>emptyList());
            inheritedWorkgroupNames = getLineItemWorkgroupsForHierarchy(objectKey);
            ac.setInheritedWorkgroupNames(inheritedWorkgroupNames);
            break;

        // A project inherits the READ workgroups of the line items its sheets reach, and those
        // names are culled from the editable list so they are not shown twice.
        case Project:
            inheritedWorkgroupNames = getLineItemWorkgroupsForProject(objectKey);
            ac.setInheritedWorkgroupNames(inheritedWorkgroupNames);
            ac.setWorkgroups(getUserSpecifiedWorkgroups(ObjectType.Project, objectKey, inheritedWorkgroupNames));
            break;

        // A model group inherits whatever the caller passes, with null treated as empty.
        case ModelGroup:
            ac.setInheritedWorkgroupNames(inheritedWorkgroupNames == null ? Collections.<String>emptyList() : inheritedWorkgroupNames);
            ac.setWorkgroups(getUserSpecifiedWorkgroups(ObjectType.ModelGroup, objectKey, ac.getInheritedWorkgroupNames()));
            break;

        // Sheet templates follow the project pattern, with line items reached through the
        // template's axes.
        case SheetTemplate:
            inheritedWorkgroupNames = getLineItemWorkgroupsForSheetTemplate(objectKey);
            ac.setInheritedWorkgroupNames(inheritedWorkgroupNames);
            ac.setWorkgroups(getUserSpecifiedWorkgroups(ObjectType.SheetTemplate, objectKey, inheritedWorkgroupNames));
            break;

        // Any other type lists the user's workgroups as editable plus any other stored names as
        // selected, with nothing inherited.
        default:
            userSpecifiedWorkgroups = getObjectWorkgroups( objectType, objectKey );
            ac.setWorkgroups(userSpecifiedWorkgroups);
            ac.setInheritedWorkgroupNames(Collections.<String>emptyList());
            log.warn("Default 2.2 workgroup behavior for " + objectType);
            break;
        }

        // Runs last so that workgroups and inherited names get display names from a single
        // metadata search.
        addDisplayNames(ac);

        return ac;
    }

    /**
     * Return {key/value} pairs that 'map' Workgroup Names to Workgroup Display names.
     * Names that cannot be resolved are not included in the map.
     * @param list of names to resolve to display names
     * @return a map of name/displayName pairs
     */
    private Map<String, String> getGroupNameToDisplayNameMap(Collection<String> namesToResolve) {
        Map<String, String> nameToDisplayNameMap = new HashMap<String, String>();
        
        // Empty input gives an empty map without a search. For names A and B the search becomes
        // IdentityGroup[@PublicType='UserGroup' and ( @Name='A' or @Name='B' ) ], with each name
        // inserted as given.
        if ( namesToResolve.size() > 0 ) {
            
            StringBuilder sb = new StringBuilder();
            sb.append("<XMLSelect search=\"IdentityGroup[@PublicType='UserGroup' and ( ");
            Iterator<String> itor = namesToResolve.iterator();
            while ( itor.hasNext() ) {
                sb.append("@Name='").append(itor.next()).append("'");
                if ( itor.hasNext() ) 
                    sb.append(" or ");
            }
            sb.append(" ) ]\"/>");
            
            MetadataServerHelper mdServer = new MetadataServerHelper();
            
            try {
                List<MetadataInterface> results = mdServer.submitQuery( sb.toString() );
    
                for ( MetadataInterface item : results ) {
                    IdentityInterface group = (IdentityInterface) item;
                    // Keys are the names as the metadata server returns them; a group with a null
                    // or empty display name is still added, and getDisplayNameIfAvailable then
                    // falls back to the name.
                    nameToDisplayNameMap.put(group.getName(), group.getDisplayName());
                }
                
            }
            catch (Exception e) {
                log.error("Failed while attempting to retrieve workgroup display names", e);
                throw new StressException(e);
            }
        }
        
        return nameToDisplayNameMap;
    }
    
    /**
     * Resolves display names for both the workgroups and the inherited names in one lookup, then
     * writes them back in place.
     */
    private void addDisplayNames(AccessControls accessControls) {
        
        CaseInsensitiveSet namesToResolve = new CaseInsensitiveSet();
        namesToResolve.addAll(accessControls.getWorkgroupNames());
        namesToResolve.addAll(accessControls.getInheritedWorkgroupNames());
        
        // Nothing to resolve, so the controls are left as they are and no search is made.
        if ( namesToResolve.size() == 0 )
            return;
        
        Map<String, String> nameToDisplayNameMap = getGroupNameToDisplayNameMap(namesToResolve);
        
        for ( Workgroup w : accessControls.getWorkgroups() ) {
            
            String name = w.getName();
            
            // Only the display name changes; the Workgroup keeps its name, which is what
            // saveObjectWorkgroups stores.
            w.setDisplayName( getDisplayNameIfAvailable(name, nameToDisplayNameMap) );
        }
        
        CaseInsensitiveSet inheritedDisplayNames = new CaseInsensitiveSet();
        for ( String name : accessControls.getInheritedWorkgroupNames() ) {
            inheritedDisplayNames.add( getDisplayNameIfAvailable(name, nameToDisplayNameMap) );
        }
        // Replaces the inherited list with display names, so after this call its entries are
        // labels and not necessarily stored workgroup names.
        accessControls.setInheritedWorkgroupNames(inheritedDisplayNames);

    }

    /**
     * Return the Display Name for the given Workgroup Name if it is available, or 
     * simply return the Name if the Display Name is not found.
     * 
     * @param name - Workgroup Name
     * @param nameToDisplayNameMap - a {Name,DisplayName} map
     * @return DisplayName or Name
     */
    private String getDisplayNameIfAvailable(String name, Map<String, String> nameToDisplayNameMap) {
        
        // A plain HashMap get, so it matches only when the stored name has the same spelling and
        // case as the metadata server's.
        String displayName = nameToDisplayNameMap.get(name);
        
        return (displayName == null || displayName.length() == 0 )
               ? name
               : displayName;
    }

    /**
     * Get inherited workgroup set for SheetTemplate
     * @param sheetTemplateKey
     * @return Collection of workgroups
     */
    private Collection<String> getLineItemWorkgroupsForSheetTemplate(int sheetTemplateKey) {

        // The union covers both ways an axis picks line items: an axis with no member rows
        // contributes every line item of its hierarchy, and an axis with members contributes only
        // the line items whose li_key matches a member. UNION also drops repeated keys before
        // getLineItemWorkgroups uses this as an IN sub-query.
        String sql = " SELECT hil.hierarchy_line_item_sk" +
                "   FROM sheet_template_axis sta" +
                "   JOIN hierarchy_line_item hil ON hil.hierarchy_definition_sk = sta.hierarchy_definition_sk" +
                "  WHERE sta.sheet_template_sk = " + sheetTemplateKey +
                "    AND NOT EXISTS ( SELECT 1" +
                "                       FROM sheet_template_axis_member stam" +
                "                      WHERE stam.sheet_template_axis_sk = sta.sheet_template_axis_sk" +
                "                   )" +
                " UNION" +
                " SELECT hil.hierarchy_line_item_sk" +
                "   FROM sheet_template_axis sta" +
                "   JOIN sheet_template_axis_member stam ON stam.sheet_template_axis_sk = sta.sheet_template_axis_sk" +
                "   JOIN hierarchy_line_item hil ON hil.li_key = stam.li_key" +
                "  WHERE sta.sheet_template_sk = " + sheetTemplateKey;
        return getLineItemWorkgroups(sql);
    }

    /**
     * Get inherited workgroup set for Project
     * @param projectKey
     * @return Collection of workgroups
     */
    private Collection<String> getLineItemWorkgroupsForProject(int projectKey) {

        // The same two-part union as for sheet templates, reached through every sheet_definition
        // of the project, so a line item on any of its sheets counts.
        String sql = " SELECT hil.hierarchy_line_item_sk" + 
                "   FROM sheet_definition sd" + 
                "   JOIN sheet_template_axis sta ON sta.sheet_template_sk = sd.sheet_template_sk" + 
                "   JOIN hierarchy_line_item hil ON hil.hierarchy_definition_sk = sta.hierarchy_definition_sk" + 
                "  WHERE sd.project_definition_sk = " + projectKey +
                "    AND NOT EXISTS ( SELECT 1" +
                "                       FROM sheet_template_axis_member stam" +
                "                      WHERE stam.sheet_template_axis_sk = sta.sheet_template_axis_sk" +
                "                   )" +
                " UNION" +
                " SELECT hil.hierarchy_line_item_sk" +
                "   FROM sheet_definition sd" +
                "   JOIN sheet_template_axis sta ON sta.sheet_template_sk = sd.sheet_template_sk" +
                "   JOIN sheet_template_axis_member stam ON stam.sheet_template_axis_sk = sta.sheet_template_axis_sk" +
                "   JOIN hierarchy_line_item hil ON hil.li_key = stam.li_key" +
                "  WHERE sd.project_definition_sk = " + projectKey;
        return getLineItemWorkgroups(sql);
    }

    /**
     * Get inherited workgroup set for Hierarchy
     * @param hierarchyKey
     * @return Collection of workgroups
     */
    private Collection<String> getLineItemWorkgroupsForHierarchy(int hierarchyKey) {

        // Every line item of the hierarchy, with no axis filtering.
        String sql = " SELECT hierarchy_line_item_sk" +
                     "   FROM hierarchy_line_item" +
                     "  WHERE hierarchy_definition_sk = " + hierarchyKey;

        return getLineItemWorkgroups(sql);
    }

    /**
     * Run a SQL query that ends with Line Item Key(s) and return workgroup membership of those items.
     * @param inClause
     * @return Collection of workgroups
     */
    private Collection<String> getLineItemWorkgroups(String inClause) {

        // The given SELECT becomes the IN sub-query; only HierarchyLineItem rows with READ
        // permission count, whatever project they were stored for. DISTINCT removes repeats in
        // SQL, and the names are then gathered into a CaseInsensitiveSet.
        String sql = "SELECT DISTINCT w.workgroup_nm" +
                     "    FROM workgroup_membership w" +
                     "   WHERE object_type = '" + ObjectType.HierarchyLineItem.getCode() + "'" +
                     " AND permission_cd = '" + AccessPermission.READ.getCode() + "'" +
                     "     AND object_sk IN ( " + inClause + " )";

        final Collection<String> objectWorkgroupNames = new CaseInsensitiveSet();
        
        jdbcTemplate.query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String workgroupName = rs.getString(1);
                objectWorkgroupNames.add(workgroupName);
            }
        });

        log.debug("retrieved " + objectWorkgroupNames.size() + " unique workgroups");

        return objectWorkgroupNames;

    }

    /**
     * Verify the the current user has administrative rights.
     * @throws StressException
     */
    @Override
    public void verifyAdminAuthority( ) 
            throws StressException {

        // The message key becomes the exception text; any failure inside hasCapability also
        // reaches the caller as StressException.
        if ( !hasCapability(ACTION_ID_ADMIN) )
            throw new StressException("services.must.be.admin.txt");
    }

    
    @Override
    public boolean hasCapability(String capability) 
            throws StressException {

        RiskSession session = RiskSessionHolder.getSession();

        try {
            UserContextInterface localUser = FoundationHelper.getUserContext(session);
            
            // The check is scoped to the application name from AppSettings. With no user context
            // the call on localUser fails, and that failure is rethrown as StressException.
            String metadataAppName = AppSettings.getApplicationName();
            
            boolean hasCapability = localUser.hasCapability(metadataAppName, capability);
            
            if ( log.isDebugEnabled() ) {
                String name = localUser.getPerson().getName();
                String s = hasCapability ? "has" : "does not have";
                log.debug("User '" + name + " " + s + " capability '" + capability + "'" );
            }

            return hasCapability;
            
        } catch (Exception e) {
            throw new StressException(e);
        }
    }

    @Override
    public List<String> getUserCapabilities() 
            throws StressException {
        
        List<String> userCapabilities = new ArrayList<String>();

        // Each capability costs one hasCapability check against the user context.
        for ( String capability : CAPABILITIES )
            if ( hasCapability(capability) ) 
                userCapabilities.add(capability);

        return userCapabilities ;
    }

    /**
     * Save the specified workgroups to the specified object.  Entries that are 'selected' are converted
     * to workgroup names, which are stored in the given object.
     * @param objectType
     * @param objectKey
     * @param controls
     * @param previousControls
     */
	@Transactional
    private void saveObjectWorkgroups(ObjectType objectType, int objectKey, 
                                      AccessControls controls, AccessControls previousControls) {

        // All checks run before any write: the counts must match, each submitted workgroup must
        // equal one from previousControls, and a non-editable workgroup's selected flag must not
        // change. Example: previous holds X (editable, unselected) and Y (read-only, selected);
        // submitting X selected and Y selected passes, while submitting Y unselected throws the
        // readonly message naming Y.
        Collection<Workgroup> workgroups = controls.getWorkgroups();
        Collection<Workgroup> originalWorkgroups = previousControls.getWorkgroups();

        int count = workgroups.size();
        int origCount = originalWorkgroups.size();
        if ( count != origCount ) 
            throw new StressException("services.workgroups.invalid.item.count.fmt.txt", new Integer[] {origCount,count});
        
        /*
         * Check that no read-only workgroup has been altered by the user and that no
         * unexpected workgroup has been added.
         */
        for ( Workgroup w : workgroups ) {
            
            boolean found = false;
            
            for (Workgroup origW : originalWorkgroups ) {
                
                // Matching uses Workgroup.equals, and the first equal original decides whether a
                // read-only flag was altered.
                if ( w.equals(origW)) {
                    found = true;
                    if ( origW.isSelected() != w.isSelected() && !origW.isEditable() )
                        throw new StressException("services.workgroups.readonly.item.altered.fmt.txt", new String[] { w.getName()} );

                    break;
                }
                
            }
            
            if ( !found )
                throw new StressException("services.workgroups.unexpected.item.fmt.txt", new String[] { w.getName()} );

        }        
    
        // Only selected entries are stored; read-only selected ones cannot have changed, so they
        // are written back as they were.
        Collection<String> workgroupNames = new CaseInsensitiveSet();
        if ( workgroups != null && workgroups.size() > 0 ) {
            for ( Workgroup w : workgroups )
                if ( w.isSelected() )
                    workgroupNames.add(w.getName());
        }
            
        // setWorkgroupNames replaces every stored row for the object with these names.
        setWorkgroupNames(objectType, objectKey, workgroupNames.toArray(new String[workgroupNames.size()]) );
        
    }


	/**
	 * 
	 * Set the specified workgroups to the specified object.
	 * 
	 * @param objectType
	 * @param objectKey
	 * @param workgroupNames
	 */
	@Override
	public void setWorkgroupNames( ObjectType objectType, 
			                       int objectKey, 
			                       String... workgroupNames ) {

		// The delete runs first and has no permission filter, so READ and WRITE rows of the object
		// are removed even when no names follow.
		deleteObjectWorkgroups(objectType, objectKey);

		// A null or empty array, or one whose first name is empty, leaves the object with no rows;
		// an empty first name clears it even if later names exist.
		if ( workgroupNames == null || workgroupNames.length <= 0 || workgroupNames[0].length() <= 0 )
		    return;
		
		// Rows get project_definition_sk 0 and READ permission; project 0 rows are the ones
		// getPermissionResolver includes for every project.
		String sql = "INSERT INTO workgroup_membership " + 
				"            ( object_type, object_sk, project_definition_sk, workgroup_nm, permission_cd ) " + 
				"    VALUES ( :objectType, :objectKey, 0, :workgroup, '" + AccessPermission.READ.getCode() + "')";

		MapSqlParameterSource namedParams = new MapSqlParameterSource();
		namedParams.addValue("objectType", objectType.getCode());
		namedParams.addValue("objectKey", objectKey);
		
		// One parameter source is reused with only the workgroup value changing, giving one INSERT
		// per name; a repeated name inserts a second row.
		for ( String workgroupName : workgroupNames ) {
	
			namedParams.addValue("workgroup", workgroupName);
			namedParameterJdbcTemplate.update(sql, namedParams);
			
		}
	
	}

	/**
	 * A null collection maps to null. The names are copied into a new set, so removing from the
	 * result never affects the caller's collection.
	 */
	private Collection<String> toUpperCase( Collection<String> list ) {
	    if ( list == null )
	        return null;
	    Collection<String> upcased = new CaseInsensitiveSet();
	    for ( String s : list )
	        upcased.add( s.toUpperCase() );
	    return upcased;
	}

	@Override
	public Collection<String> getWorkgroupNamesUpperCase(ObjectType objectType, 
			                                             int objectKey) {
    // The names stored on the object, upper-cased for comparison with the user's upper-cased
    // workgroups.
    return toUpperCase(getUserSpecifiedWorkgroupNames(objectType, objectKey));
  }

	/**
	 * Get workgroup names that have been specifically set for the given object.
	 * 
	 * @param objectType
	 * @param objectKey
	 * @return Collection of workgroups
	 */
    @Override
    public Collection<String> getUserSpecifiedWorkgroupNames(final ObjectType objectType, int objectKey) {

        // Only READ rows are returned; WRITE rows written by access directives are left out.
        String sql = "SELECT workgroup_nm " +
                     " FROM workgroup_membership" +
                     " WHERE object_type = :objectType" +
                     " AND permission_cd = '" + AccessPermission.READ.getCode() + "'" +
                     "   AND object_sk = :objectKey";

        MapSqlParameterSource namedParams = new MapSqlParameterSource();
        namedParams.addValue("objectType", objectType.getCode());
        namedParams.addValue("objectKey", objectKey);
        
        List<String> objectWorkgroupNames = namedParameterJdbcTemplate.queryForList(sql, namedParams, String.class);

        log.debug("retrieved " + objectWorkgroupNames.size() + " workgroups");

        // Wrapped in a new set that the caller owns and may modify.
        return new CaseInsensitiveSet(objectWorkgroupNames);
        
    }

    /**
     * Get the user-modifiable (including inherited) collection of workgroups assigned to this object.
     * @param objectType
     * @param objectKey
     * @param workgroupNamesToCull
     * @return
     */
    private Collection<Workgroup> getUserSpecifiedWorkgroups(ObjectType objectType, int objectKey, Collection<String> workgroupNamesToCull) {
        
        // Both sets are fresh for each call, so the removeAll and remove calls below change
        // neither the database view nor the session cache.
        Collection<String> userSpecifiedWorkgroupNames = getUserSpecifiedWorkgroupNames(objectType, objectKey);
        Collection<String> userWorkgroupNames = getUserWorkgroups();
        
        // Inherited names are culled from both sides, so a workgroup that comes from line items
        // appears only in the inherited list.
        userSpecifiedWorkgroupNames.removeAll(workgroupNamesToCull);
        userWorkgroupNames.removeAll(workgroupNamesToCull);
        
        List<Workgroup> workgroups = new ArrayList<Workgroup>();

        for ( String userWorkgroupName : userWorkgroupNames ) {
            Workgroup w = new Workgroup(userWorkgroupName);
            w.setEditable(true);
            // remove returns true when the name was stored, which both marks it selected and takes
            // it out, so the next loop sees only stored names outside the user's workgroups.
            // Example: user has A and B, object stores B and C: A is editable and unselected, B
            // editable and selected, then C selected without setEditable being called.
            w.setSelected(userSpecifiedWorkgroupNames.remove(userWorkgroupName));
            workgroups.add(w);
        }
           
        // These are stored names the user does not belong to; they are marked selected and
        // setEditable is not called for them.
        for ( String objectWorkgroupName : userSpecifiedWorkgroupNames ) {
            Workgroup w = new Workgroup(objectWorkgroupName);
            w.setSelected(true);
            workgroups.add(w);
        }        
        
        
        return workgroups;
    }
    
    /**
     * Get workgroups assigned to this object.
     * @param objectType
     * @param objectKey
     * @return
     */
    private List<Workgroup> getObjectWorkgroups(ObjectType objectType, int objectKey) {
        
        // Built the same way as getUserSpecifiedWorkgroups, with no inherited names culled.
        Collection<String> objectWorkgroupNames = getUserSpecifiedWorkgroupNames(objectType, objectKey);
        Collection<String> userWorkgroupNames = getUserWorkgroups();
        
        List<Workgroup> workgroups = new ArrayList<Workgroup>();

        for ( String userWorkgroupName : userWorkgroupNames ) {
            Workgroup w = new Workgroup(userWorkgroupName);
            w.setEditable(true);
            w.setSelected(objectWorkgroupNames.remove(userWorkgroupName));
            workgroups.add(w);
        }
           
        for ( String objectWorkgroupName : objectWorkgroupNames ) {
            Workgroup w = new Workgroup(objectWorkgroupName);
            w.setSelected(true);
            workgroups.add(w);
        }        
        
        
        return workgroups;
    }
    
    /**
     * Get workgroups for a collection of objects.
     * @param objectType
     * @param objectKeys
     */
    @Override
    public Map<Integer, Collection<String>> getWorkgroupNames( ObjectType objectType, 
                                                               Set<Integer> objectKeys ) {

        // Utils.toLists turns the keys into an SQL condition on object_sk, which the private
        // overload appends after AND.
        String subQuery = Utils.toLists("object_sk", objectKeys);

        return getWorkgroupNames(objectType, subQuery);
    }

    /**
     * Get workgroups for a collection of objects based on a sub-query.
     * @param objectType
     * @param subQuery
     */
    private Map<Integer, Collection<String>> getWorkgroupNames( ObjectType objectType, String subQuery ) {

        // No permission filter, so WRITE rows appear as well as READ. Objects with no rows are
        // absent from the map rather than mapped to an empty set.
        String sql = "SELECT object_sk, workgroup_nm" +
                "     FROM workgroup_membership" +
                "    WHERE object_type = :objectType" +
                "      AND " + subQuery +
                " ORDER BY object_sk, workgroup_nm";

        MapSqlParameterSource namedParams = new MapSqlParameterSource();
        namedParams.addValue("objectType", objectType.getCode());

        final Map<Integer, Collection<String>> workgroupMap = new HashMap<Integer, Collection<String>>();

        namedParameterJdbcTemplate.query(sql, namedParams, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                Integer key = rs.getInt("object_sk");
                String workgroupName = rs.getString("workgroup_nm");

                // The per-object set is created on the first row for that key.
                Collection<String> workgroupList = workgroupMap.get(key);
                if ( workgroupList == null ) {
                    workgroupList = new CaseInsensitiveSet();
                    workgroupMap.put(key, workgroupList);
                }

                workgroupList.add(workgroupName);
            }
        });

        log.debug("retrieved workgroups for " + workgroupMap.size() + " objects");


        return workgroupMap;
    }

    /**
     * Delete all workgroups assigned to this object.
     * @param objectType
     * @param objectKey
     * @return
     */
    private int deleteObjectWorkgroups(ObjectType objectType, int objectKey) {

        // No permission or project filter: every row of any permission and any project is deleted
        // for the object.
        String sql = "DELETE FROM workgroup_membership " +
                     "          WHERE object_type = :objectType" +
                     "            AND object_sk = :objectKey";

        MapSqlParameterSource namedParams = new MapSqlParameterSource();
        namedParams.addValue("objectType", objectType.getCode());
        namedParams.addValue("objectKey", objectKey);

        int rowsDeleted = namedParameterJdbcTemplate.update(sql, namedParams);

        log.debug("deleted " + rowsDeleted + " rows");

        return rowsDeleted;
    }


    /**
     * Delete all workgroups assigned to the varied list of objects.
     * @param objectType
     * @param commaSeparatedObjectKeys in the form of: "x,y,z" or "select objectKey from ..."
     * @return
     */
    @Override
    @Transactional
    public int deleteObjectWorkgroups(ObjectType objectType, String commaSeparatedObjectKeys) {

        // The caller's string goes inside IN ( ) as given, so it can be a key list such as 1,2,3
        // or a sub-select returning object keys.
        String sql = "DELETE FROM workgroup_membership " +
                    "          WHERE object_type = :objectType" +
                    "            AND object_sk IN ( " + commaSeparatedObjectKeys + ")";

        MapSqlParameterSource namedParams = new MapSqlParameterSource();
        namedParams.addValue("objectType", objectType.getCode());

        int rowsDeleted = namedParameterJdbcTemplate.update(sql, namedParams);

        log.debug("deleted " + rowsDeleted + " rows");

        return rowsDeleted;

    }
    
    @Override
    public int deleteObjectWorkgroups(ObjectType objectType, Collection<Integer> objectKeys) {

        // An empty collection returns 0 without running a statement; the key condition comes from
        // Utils.toLists with the Parens option.
        if ( objectKeys.size() > 0 ) {
            
            String sql = "DELETE FROM workgroup_membership " +
                            "          WHERE object_type = :objectType" +
                            "            AND " + Utils.toLists("object_sk", objectKeys,Utils.VM.Parens);
    
            MapSqlParameterSource namedParams = new MapSqlParameterSource();
            namedParams.addValue("objectType", objectType.getCode());
    
            int rowsDeleted = namedParameterJdbcTemplate.update(sql, namedParams);
    
            log.debug("deleted " + rowsDeleted + " rows");
    
            return rowsDeleted;
        }
        
        return 0;
    }

    @Override
    public String getVisibilityWhereClause(String keyColumnName, ObjectType objectType) {
        // A null prefix makes the clause start directly with the visibility test.
        return getVisibilityWhereClause(null, keyColumnName, objectType);
    }

    /**
     * Return a WHERE clause 'sub-clause' for objects with workgroups, such that:
     * 
     *  1) If an object has no workgroups attached to it, then it is accessible to all users
     *  2) If an object has one or more workgroups attached to it, then it is accessible to only those
     *     users that have any of those workgroups.
     *     
     * @param prefixWhereClause - an optional prefix clause string (existing 'where' clause or contextual criteria)
     * @param keyColumnName - object type key column name
     * @param objectType - object type
     * @return a WHERE clause
     */
    @Override
    public String getVisibilityWhereClause(String prefixWhereClause, String keyColumnName, ObjectType objectType) {

        // The clause reads ( ( NOT EXISTS a READ row for the object ) OR ( EXISTS a READ row
        // naming one of the user's workgroups ) ). Each group's closing bracket is appended by the
        // next step, which is why bare ) OR ( and the closing lines exist. keyColumnName is
        // inserted unquoted so it can name a column of the caller's query.
        StringBuilder sb = new StringBuilder();
        // A non-empty prefix is ANDed in front of the visibility test.
        if ( prefixWhereClause != null && prefixWhereClause.length() > 0 ) {
            sb.append(" ").append(prefixWhereClause).append(" AND ");
        }

        Collection<String> userWorkgroups = getUserWorkgroupsUpperCase();

        sb.append(" (");

        // There are no records, or no proposed 'read' workgroups for any of the records.
        sb.append("   ( NOT EXISTS ( SELECT 1").append("                    FROM workgroup_membership wrkgrp")
                .append("                   WHERE wrkgrp.object_sk = ").append(keyColumnName)
                .append("                     AND wrkgrp.object_type = '").append(objectType.getCode()).append("'")
                .append("                     AND wrkgrp.permission_cd = '").append(AccessPermission.READ.getCode()).append("'")
                .append("                )");

        // A user with no workgroups gets only the first half and so sees only objects without READ
        // rows. Otherwise one READ row naming any of their workgroups is enough: an object with
        // READ rows for A and B is visible to a user in B, and hidden from a user in neither.
        if ( userWorkgroups.size() > 0 ) {
            // and one of user's workgroups matches one of the proposed records workgroups, where permission is 'read'

            // or: record workgroup is readable by user
            sb.append("   ) OR (").append("     EXISTS ( SELECT 1").append("                FROM workgroup_membership wrkgrp")
                    .append("               WHERE wrkgrp.object_sk = ").append(keyColumnName)
                    .append("                 AND wrkgrp.object_type = '").append(objectType.getCode()).append("'")
                    .append("                 AND ")
                    .append(Utils.toLists("UPPER(wrkgrp.workgroup_nm)", userWorkgroups, Utils.VM.Parens, Utils.VM.Quote))
                    .append("                 AND wrkgrp.permission_cd = '").append(AccessPermission.READ.getCode()).append("'")
                    .append("            )");
        }
        sb.append("   )");
 
        sb.append(" )");

        return sb.toString();
    }

    @Override
    public String getUserWorkgroupMembershipSubClause() {
        
        Collection<String> userWorkgroups = getUserWorkgroupsUpperCase();
        
        StringBuilder sb = new StringBuilder();
        // Meant for a query where wrkgrp is left-joined: object_sk IS NULL holds when the join
        // found no membership row, which lets the row through; otherwise the joined workgroup must
        // be one of the user's. With no workgroups only the IS NULL half is emitted.
        sb.append(" ( wrkgrp.object_sk IS NULL");
        if ( userWorkgroups.size() > 0 )
            sb.append("   OR ").append(Utils.toLists("UPPER(wrkgrp.workgroup_nm)", userWorkgroups, Utils.VM.Parens, Utils.VM.Quote));
        sb.append(" )");

        return sb.toString();
    }

    /**
     * 
     * @param keyColumnName
     * @param objectType
     * @see #getVisibilityWhereClause(String, ObjectType)
     * @return WHERE clause
     */
    @Override
    public String getFullVisibilityWhereClause(String keyColumnName, ObjectType objectType) {
        
        // Stricter than getVisibilityWhereClause: an object is visible when it has no READ rows,
        // or when no READ row names a workgroup outside the user's list. Example: READ rows for A
        // and B, user only in B: the A row makes the inner NOT EXISTS false, so the object is
        // hidden, where getVisibilityWhereClause would show it.
        StringBuilder sb = new StringBuilder();
        
        Collection<String> userWorkgroups = getUserWorkgroupsUpperCase();
        
        sb.append(" (");

        // There are no proposed workgroups at all
        sb.append("   (NOT EXISTS (SELECT 1")
                .append("                  FROM workgroup_membership wrkgrp")
                .append("                 WHERE wrkgrp.object_sk = ").append(keyColumnName).append(" AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode() + "'")
                .append("                   AND wrkgrp.object_type = '").append(objectType.getCode()).append("'")
                .append("                )");

        // With no user workgroups only the first half remains, leaving just the objects without
        // READ rows.
        if ( userWorkgroups.size() > 0 ) {
            
            sb.append("   ) OR (")
                    .append("     NOT EXISTS (SELECT 1")
                    .append("               FROM workgroup_membership wrkgrp")
                    .append("              WHERE wrkgrp.object_sk = ").append(keyColumnName).append(" AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode() + "'")
                    .append("                AND wrkgrp.object_type = '").append(objectType.getCode()).append("'")
                    .append("                AND NOT ").append(Utils.toLists("UPPER(wrkgrp.workgroup_nm)", userWorkgroups, Utils.VM.Parens, Utils.VM.Quote))
                    .append("            )");


        }        
        
        sb.append("   )");
        sb.append(" )");
        return sb.toString();
    }



    /**
     * Add the WITH clauses for valid hierarchies and sheet templates to the given project query, and
     * append a WHERE clause that restricts it to projects visible to the user.
     * @param sql - the project query (alias 'p' for the project table)
     * @param whereClause - an optional prefix clause
     * @param update - whether or not project is being updated or created (otherwise it is just viewed)
     * @return the complete SQL
     */
    @Override
    public String addProjectVisibilitySQL(String sql, String whereClause, boolean update) {

        // The WITH clauses come first, so sql must begin with the SELECT that uses them; valid_st
        // relies on valid_hiers from getValidHiersClause. " where " is appended after sql, so sql
        // must not carry its own WHERE, and whereClause goes in as the visibility prefix.
        String hiersWith = getValidHiersClause();    
        // getSheetTemplateClause gets a null prefix, and the update flag picks between its strict
        // and lenient line-item rules.
        String sheetWith = ", valid_st as (select st.sheet_template_sk from sheet_template st where " + getSheetTemplateClause(null, update) + ")";
        
        sql = hiersWith + sheetWith + sql + " where ";

      
        
        String keyColumnName = "p.project_definition_sk";
        StringBuilder sb = new StringBuilder();
        // The key column is the hard-coded alias p, so the caller must alias the project table as
        // p.
        sb.append(getVisibilityWhereClause(whereClause, keyColumnName, ObjectType.Project));
        
        //Make sure the project contains a valid sheet template (with valid hierarchies) 
        // OR does not have any sheets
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

        return sql + sb.toString();
    }
    
    @Override
    public String addSheetTemplateVisibilitySQL(String sql, String whereClause, boolean update) {
        
        // Same layout as the project variant: WITH clause, caller's query, then WHERE and the
        // template clause with whereClause as prefix; the template clause refers to st, so sql
        // must alias sheet_template as st.
        String withClause = getValidHiersClause();
        String securityClause = getSheetTemplateClause(whereClause, update);
        return withClause + sql + " WHERE " + securityClause;
    }

    
    /**
     * Return 'WITH' clause access 'sub clause' for valid hierarchies where restrictions are in 
     * place and the user has access to all line items.
     * @return sub-query WITH clause implied. 
     */
    @Override
    public String getValidHiersClause() {
     
        // valid_hier_line_items holds each (hierarchy, li_key) pair the user may read: a line item
        // with no READ rows passes, and one with READ rows passes only through a row naming a
        // user's workgroup. The two outer joins also keep one row with a null li_key for a
        // hierarchy that has no line items. valid_hiers is the distinct hierarchies left over.
        String withClause =
                "WITH valid_hier_line_items AS  " +
                " ( SELECT h.hierarchy_definition_sk, hli.li_key " +
                "                    FROM hierarchy_definition h " +
                "                    LEFT OUTER JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = h.hierarchy_definition_sk " +
                "                    LEFT OUTER JOIN workgroup_membership wrkgrp ON wrkgrp.object_sk = hli.hierarchy_line_item_sk " +
                " AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode() + "'" +
                "                                                               AND wrkgrp.object_type = '" + ObjectType.HierarchyLineItem.getCode() + "'" +
                "                   WHERE " + getUserWorkgroupMembershipSubClause() +
                
                ")," + 
                " valid_hiers AS " + 
                " ( SELECT distinct hierarchy_definition_sk from valid_hier_line_items " + 
                " )";
        return withClause;
    }
    
    /**
     * Return 'where clause' access 'sub clause' for the list of sheet template keys.
     * <p>
     * 
     * The caller should wrap a WITH clause for valid hierarchies, using {@link #getValidHiersClause()}.
     * See usages for usage examples.
     * 
     * @return sub-query WHERE clause implied. 
     */
    @Override
    public String getSheetTemplateClause(String whereClause, boolean update) {
        
        // The template must be visible, and every axis hierarchy must be in valid_hiers: the LEFT
        // JOIN leaves vh null for an axis whose hierarchy is missing, and NOT EXISTS rejects the
        // template when any such axis exists.
        StringBuilder sb = new StringBuilder();
        //ensure the user has access to the sheet template
        sb.append(getVisibilityWhereClause(whereClause,"st.sheet_template_sk", ObjectType.SheetTemplate));
      //ensure we have at least one valid line-item for each hierarchy attached to the sheet-template
        sb.append(" AND ( NOT EXISTS ");
        sb.append(  "             ( SELECT 1");
        sb.append(  "                 FROM sheet_template_axis sta");
        sb.append(  "                 LEFT OUTER JOIN valid_hiers vh ON vh.hierarchy_definition_sk = sta.hierarchy_definition_sk");
        sb.append(  "                WHERE sta.sheet_template_sk = st.sheet_template_sk");
        sb.append(  "                  AND vh.hierarchy_definition_sk is null");
        sb.append(  "             )");
        sb.append(  "     )");
        String s;
// For updates, every member line item of every axis must appear in valid_hier_line_items, so one
// unreadable member hides the template. For viewing, a template with no members passes, and so
// does one with at least one readable member.
if ( update ) {
// Ensure those line items associated with the sheet-template are at least readable
s = " AND ( NOT EXISTS  (SELECT 1 FROM sheet_template_axis_member stam JOIN sheet_template_axis sta ON sta.sheet_template_axis_sk = stam.sheet_template_axis_sk LEFT JOIN valid_hier_line_items vhli ON vhli.li_key = stam.li_key WHERE vhli.li_key is NULL AND sta.sheet_template_sk = st.sheet_template_sk))";
  
} else {
// Ensure the sheet-template has no line items, or at least one readable line item
s = " AND (( NOT EXISTS (SELECT 1 FROM sheet_template_axis_member stam JOIN sheet_template_axis sta on sta.sheet_template_axis_sk = stam.sheet_template_axis_sk WHERE sta.sheet_template_sk = st.sheet_template_sk)) OR ( EXISTS ( SELECT 1 FROM sheet_template_axis_member stam JOIN sheet_template_axis sta ON sta.sheet_template_axis_sk = stam.sheet_template_axis_sk LEFT JOIN valid_hier_line_items vhli ON vhli.li_key = stam.li_key WHERE not vhli.li_key is NULL AND sta.sheet_template_sk = st.sheet_template_sk)))";
}
        sb.append(s);
        return sb.toString();
    }


    /**
     * Return the calculated 'data write' permissions of all objects, a combination of all
     * user workgroups assigned to the object.
     * <p>
     * A project may contain multiple sheets, which contain the same line items. 
     * In this case, all line items assigned to any sheet apply equally to all sheets in the project
     * to which it is assigned.
     * <p>
     * Lookups here will be on a per-field basis:
     * <ul>
     *   <li>Periods (Allow)</li>
     *   <li>Hierarchy Line Items (Allow)</li>
     * </ul> 
     * 
     * @param projectKey
     * @param type
     * @param keys
     * @return map of key/permission pairs
     */
    @Override
    public Map<Integer, AccessPermissionValue> getWriteDataPermission(int projectKey, ObjectType type, Collection<Integer> keys) {

        // A null or empty key list returns an empty map without a query; keys with no WRITE rows
        // for this project stay absent.
        final Map<Integer, AccessPermissionValue> permissions = new HashMap<Integer, AccessPermissionValue>();
        
        if ( keys == null || keys.size() <= 0 ) {
            return permissions;
        }

        final Collection<String> userWorkgroups = getUserWorkgroupsUpperCase();

        // Only rows stored for this project_definition_sk are read, so project 0 rows are not
        // included. Names are upper-cased to match getUserWorkgroupsUpperCase.
        String sql = "select object_sk, UPPER(workgroup_nm)" +
                     " from workgroup_membership" +
                     " where " + Utils.toLists("object_sk", keys) +
                     " AND object_type = '" + type.getCode() + "'"  +
                     " and project_definition_sk = " + projectKey +
                     " and permission_cd = '" + AccessPermission.WRITE.getCode() + "'";

        jdbcTemplate.query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                
                // Rows are folded with calcPermission: the first sets Granted or Denied, later
                // ones can only upgrade to Granted. Example: key 5 has WRITE rows for A and B and
                // the user is only in B; A gives Denied and B upgrades it to Granted, and in the
                // reverse order Granted stays.
                Integer key = rs.getInt(1);
                AccessPermissionValue curPermValue = permissions.get(key);
                permissions.put(key, HierarchyNodePermission.calcPermission(userWorkgroups, rs.getString(2), curPermValue));
            }
        });

        return permissions;
    }
    
    /**
     * Used to resolve permissions. There is one of these per project.
     */
    public static class PermissionResolver {
        
        /**
         * Every loaded node, keyed by the upper-cased li_key that getPermissionResolver selects.
         */
        private Map<String, HierarchyNodePermission> liKeyToHierPerm = new HashMap<String, HierarchyNodePermission>();
        /**
         * Only nodes that have a period id, keyed by the upper-cased period_id.
         */
        private Map<String, HierarchyNodePermission> periodIdToHierPerm = new HashMap<String, HierarchyNodePermission>();
        /**
         * Root nodes of each hierarchy by hierarchy_definition_sk, in the li_order_no order the
         * rows arrived in.
         */
        private Map<Integer, List<HierarchyNodePermission>> hierKeysToNodes = new HashMap<Integer, List<HierarchyNodePermission>>();

        /**
         * Get the resolved permission value for a single line item.
         * @param perm - AccessPermission.READ or AccessPermission.WRITE
         * @param key - li_key or period_id
         * @param type
         * @return AccessPermissionValue
         */
        public AccessPermissionValue getResolvedPermission(AccessPermission perm, String key, ObjectType type) {
            // key is upper-cased before lookup to match the stored keys. The result is null for an
            // unknown key or when no node up to the root has an "@" entry; otherwise the nearest
            // node with one decides.
            AccessPermissionValue permValue = null;
            Map<String, HierarchyNodePermission> keyToHierPerm = type == ObjectType.HierarchyLineItem ? liKeyToHierPerm : periodIdToHierPerm;
            HierarchyNodePermission hierPerm = keyToHierPerm.get(key.toUpperCase());
            if ( hierPerm != null ) {
                permValue = hierPerm.getResolvedPermission(perm);
            }
            return permValue;
        }
        
        /**
         * Get the resolved partial data key permission values for a single line item.
         * @param perm - AccessPermission.READ or AccessPermission.WRITE
         * @param key - li_key or period_id
         * @param type
         * @return map of partial data key/permission pairs
         */
        public Map<String, AccessPermissionValue> getPartialDataKeyPermissions(AccessPermission perm, String key, ObjectType type) {
            // Gathers entries from the node and all its ancestors; when the same partial key
            // appears at several levels the nearest node wins, because keys already gathered are
            // never replaced. Returns null rather than an empty map when nothing is found. Unlike
            // getResolvedPermission, key is used as given, so it must already be upper-case.
            Map<String, HierarchyNodePermission> keyToHierPerm = type == ObjectType.HierarchyLineItem ? liKeyToHierPerm : periodIdToHierPerm;
            Map<String, AccessPermissionValue> paramsToPerm = null;
            HierarchyNodePermission hierPerm = keyToHierPerm.get(key);
            while ( hierPerm != null ) {
                // These maps include the "@" entry, which getPermissionValue treats as the
                // top-level value.
                Map<String, AccessPermissionValue> hierParamsToPerm = perm == AccessPermission.WRITE ? hierPerm.partialDataKeyToWritePerm : hierPerm.partialDataKeyToReadPerm;
                if ( hierParamsToPerm != null ) {
                    for ( String param : hierParamsToPerm.keySet() ) {
                        if ( paramsToPerm == null ) 
                            paramsToPerm = new HashMap<String, AccessPermissionValue>();
                        if ( ! paramsToPerm.containsKey(param) )                   
                            paramsToPerm.put(param, hierParamsToPerm.get(param));
                    }
                }
                hierPerm = hierPerm.parent;
            }
            return paramsToPerm;
        }
        
        /**
         * Get a hierarchy node by li_key if the input code represents a non-time hierarchy node, or by period_id if it represents a time node.
         * @param key The li_key or period_id as indicated by the code.
         * @param code The hierarchy category code (see HierarchyCategoryCode);
         * @return The hierarchy node identified by key, or null if none was found for the given key and code.
         */
        public HierarchyNodePermission getHierarchyNode(String key, HierarchyCategory.HierarchyCategoryCode code) {
        	// TIME selects the period map and any other code the line item map; the key is used as
        	// given.
        	return code == HierarchyCategory.HierarchyCategoryCode.TIME ? periodIdToHierPerm.get(key) : liKeyToHierPerm.get(key);
        }
        
        /**
         * Get the root nodes of the given hierarchy.
         * @param hierKey
         * @return
         */
        public List<HierarchyNodePermission> getRootHierarchyNodePermissions(int hierKey) {

            // null when the hierarchy was not among the rows loaded for the project.
            return hierKeysToNodes.get(hierKey);
        }

        /**
         * Get the calculated permission value for a set of related line items.
         * @param perm - AccessPermission.READ or AccessPermission.WRITE
         * @param dataKeyBuilder
         * @param ignoreSingles true if child (single) values should be ignored
         * @return AccessPermissionValue
         */
        public AccessPermissionValue getPermissionValue(AccessPermission perm, DataKeyBuilder dataKeyBuilder, boolean ignoreSingles) {

            // Position 0 of the data key is looked up as a time period and later positions as line
            // items. For each entry found at a position, its parameters, split on "@", must appear
            // in order among the keys after that position, not necessarily next to each other.
            // Each match is folded in with calcPermission, so any Granted wins over Denied; null
            // means nothing matched.
            AccessPermissionValue permValue = null;
            int numKeys = dataKeyBuilder.getLevel();
            for ( int sortIdx = 0; sortIdx < numKeys; sortIdx++ ) {
                String liKey = dataKeyBuilder.getOrderedKey(sortIdx);
                Map<String, AccessPermissionValue> paramsToPerm = getPartialDataKeyPermissions(perm, liKey, sortIdx == 0 ? ObjectType.TimePeriod : ObjectType.HierarchyLineItem);
                if ( paramsToPerm != null )
                    for ( String params : paramsToPerm.keySet() ) {
                        // String.split drops trailing empty strings, so the top-level key "@"
                        // splits into an empty array, while a key such as L3 splits into one
                        // element.
                        String[] split = params.split("\\@");
                        int splitIdx = 0;
                        // Example: ordered keys P1, L1, L2, L3 and an entry L3 found at L1:
                        // scanning L2 then L3 finds the match, splitIdx reaches 1, which equals
                        // the length, so the entry applies. An entry L9 leaves splitIdx at 0 and
                        // is skipped.
                        if ( split.length > 0 ) {
                            for ( int sortIdx2 = sortIdx+1; sortIdx2 < numKeys && splitIdx < split.length; sortIdx2++ ) {
                                if ( dataKeyBuilder.getOrderedKey(sortIdx2).equals(split[splitIdx]) ) 
                                    splitIdx++;
                            }
                        } else if ( ignoreSingles ) {
                            splitIdx = -1;
                        }
                        if ( splitIdx == split.length ) 
                            permValue = HierarchyNodePermission.calcPermission(paramsToPerm.get(params), permValue);
                    }
            }
            return permValue;
        }

        /**
         * Apply the given member refinements to the permission resolver for the given hierarchy, marking
         * members that are not included in the refinements as Denied (for READ).
         * @param hierKey
         * @param memberRefinements list of allowed members
         */
        public void applyMemberRefinements(int hierKey, List<String> memberRefinements) {
            // Starts from every root of the hierarchy and walks its whole tree.
            for ( HierarchyNodePermission hierPerm : hierKeysToNodes.get(hierKey) ) {
                applyMemberRefinements(hierPerm, memberRefinements);
            }
        }
        
        private void applyMemberRefinements(HierarchyNodePermission hierPerm, List<String> memberRefinements) {
            // A node not in the list loses all its READ entries and gets a top-level READ Denied;
            // its WRITE entries are kept. Children are visited either way, so a listed child under
            // an unlisted parent keeps its own entries. contains compares exact strings, so the
            // list must use the upper-case form of liKey.
            if ( ! memberRefinements.contains(hierPerm.getLiKey()) ) {
                if ( hierPerm.partialDataKeyToReadPerm != null )
                    hierPerm.partialDataKeyToReadPerm.clear();
                hierPerm.putPermission(AccessPermission.READ, "@", AccessPermissionValue.Denied);
            }
            if  ( hierPerm.children != null ) {
                for ( HierarchyNodePermission childHierPerm : hierPerm.children ) {
                    applyMemberRefinements(childHierPerm, memberRefinements);
                }
            }
        }
   
    }

    /**
     * The permissions of a single hierarchy node, linked to its parent and children.
     */
    public static class HierarchyNodePermission {
        /**
         * As loaded by getPermissionResolver, liKey and periodId hold upper-cased values.
         */
        private String liKey;
        private String periodId;
        private boolean contraFlag;
        private HierarchyLineItem.AggregationType aggregationType;
        /**
         * parent and children are linked by getPermissionResolver; parent is null for a root, and
         * children stays null for a leaf.
         */
        private HierarchyNodePermission parent;
        private List<HierarchyNodePermission> children;
        /**
         * Both maps are created lazily by putPermission and stay null until their first entry,
         * which is why readers check for null.
         */
        private Map<String, AccessPermissionValue> partialDataKeyToWritePerm;  // trail-offs (string encoded) from top-level to root (given hierarchy)
        private Map<String, AccessPermissionValue> partialDataKeyToReadPerm;   // trail-offs (string encoded) from top-level to root (given hierarchy)

        /**
         * 
         * @param liKey
         */
        public HierarchyNodePermission(String liKey, String periodId, boolean contraFlag, HierarchyLineItem.AggregationType aggregationType) {
            this.liKey = liKey;
            this.periodId = periodId;
            this.contraFlag = contraFlag;
            this.aggregationType = aggregationType;
        }
        
        /**
         * @param perm - AccessPermission.READ or AccessPermission.WRITE
         * @return AccessPermissionValue
         */
        public AccessPermissionValue getPermission(AccessPermission perm, String partialDataKey) {
            // null when the map for perm was never created or lacks the key; any perm other than
            // WRITE reads the READ map.
            AccessPermissionValue permValue = null;
            Map<String, AccessPermissionValue> partialDataKeyToPerm = perm == AccessPermission.WRITE ? partialDataKeyToWritePerm : partialDataKeyToReadPerm;
            if ( partialDataKeyToPerm != null ) {
                permValue = partialDataKeyToPerm.get(partialDataKey);
            }
            return permValue;
        }
        
        /**
         * @param partialDataKey "@" to indicate no refinements (top-level)
         * @param value 
         */
        public void putPermission(AccessPermission perm, String partialDataKey, AccessPermissionValue value) {
            // Any perm other than WRITE goes to the READ map. A later put for the same key
            // replaces the value, so callers combine values with calcPermission before storing.
            Map<String, AccessPermissionValue> partialDataKeyToPerm;
            if ( perm == AccessPermission.WRITE ) {
                if ( partialDataKeyToWritePerm == null ) {
                    partialDataKeyToWritePerm = new HashMap<String, AccessPermissionValue>();
                }
                partialDataKeyToPerm = partialDataKeyToWritePerm; 
            }
            else {
                if ( partialDataKeyToReadPerm == null ) {
                    partialDataKeyToReadPerm = new HashMap<String, AccessPermissionValue>();
                }
                partialDataKeyToPerm = partialDataKeyToReadPerm; 
            }
            partialDataKeyToPerm.put(partialDataKey, value);
        }
        
        /**
         * Get the resolved permission value for a single line item.
         * @param perm
         * @return The permission resolved by walking the tree.
         */
        private AccessPermissionValue getResolvedPermission(AccessPermission perm) {
            // Walks from this node toward the root and stops at the first node whose map for perm
            // has an "@" entry; refined entries play no part here.
            AccessPermissionValue permValue = null;
            HierarchyNodePermission hierPerm = this;
            while ( hierPerm != null && permValue == null ) {
                Map<String, AccessPermissionValue> partialDataKeyToPerm = perm == AccessPermission.WRITE ? hierPerm.partialDataKeyToWritePerm : hierPerm.partialDataKeyToReadPerm;
                if ( partialDataKeyToPerm != null ) {
                    permValue = hierPerm.getPermission(perm, "@");
                }
                hierPerm = hierPerm.parent;
            }
            return permValue;
        }
        /**
         * Calculate a single 'line item' permission value vs. the current value. 
         * A null current value is replaced; otherwise the current value is only
         * upgraded to 'Granted'.
         * @param userWorkgroups
         * @param workgroupName
         * @param curPerm - current permission value (to be potentially 'upgraded')
         * @return permission value
         */
        public static AccessPermissionValue calcPermission(Collection<String> userWorkgroups, String workgroupName, AccessPermissionValue curPerm) {
            // A null workgroup name, as on a row with no membership, leaves the current value
            // unchanged. userWorkgroups and workgroupName must both be upper-case for contains to
            // match.
            if ( workgroupName != null ) {
                AccessPermissionValue perm = userWorkgroups.contains(workgroupName) ? AccessPermissionValue.Granted : AccessPermissionValue.Denied;
                curPerm = HierarchyNodePermission.calcPermission(perm, curPerm);
            }
            return curPerm;
        }
        
        public static AccessPermissionValue calcPermission(AccessPermissionValue newPerm, AccessPermissionValue curPerm) {
            // null is replaced by anything; after that only Granted can replace a value, so Denied
            // never overrides Granted. Example: null then Denied gives Denied, Denied then Granted
            // gives Granted, Granted then Denied stays Granted.
            if ( curPerm == null || ( newPerm != curPerm && newPerm == AccessPermissionValue.Granted )  )
                curPerm = newPerm;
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
        public HierarchyLineItem.AggregationType getAggregationType() {
            return aggregationType;
        }
        public List<HierarchyNodePermission> getChildren() {
            return children;
        }
        
        @Override
        public String toString() {

            // WRITE entries are listed before READ ones, and the "READ: " label appears only when
            // there were no WRITE entries.
            String perms = "";
            if ( partialDataKeyToWritePerm != null ) { 
                for ( Map.Entry<String, AccessPermissionValue> es : partialDataKeyToWritePerm.entrySet() ) {
                    if ( perms.isEmpty() )
                       perms = "WRITE: ";
                    perms += ("(" + es.getKey() + " : " + es.getValue() + ") ");
                }
            }
            if ( partialDataKeyToReadPerm != null ) { 
                for ( Map.Entry<String, AccessPermissionValue> es : partialDataKeyToReadPerm.entrySet() ) {
                    if ( perms.isEmpty() )
                       perms = "READ: ";
                    perms += ("(" + es.getKey() + " : " + es.getValue() + ") ");
                }
            }
            
            // Each node's text is followed by its parent's, so the output runs up to the root.
            return "liKey = " + liKey + " : " + perms + (parent != null ? parent.toString() : "") + "\n";
        }
    }

    /**
     * This is the main entry point for acquiring node permissions per 'object attached by workgroup'.
     * 
     * @param projectKey
     * @return A Permission Resolver
     */
    @Override
    public PermissionResolver getPermissionResolver(int projectKey) {

        // The query gives one row per line item and matching membership row, or one row with null
        // membership columns when none match. Time line items, whose period_id is in time_period,
        // take TimePeriod rows keyed by time_period_sk; the others take HierarchyLineItem rows
        // keyed by hierarchy_line_item_sk. Project-specific and project 0 rows are included, READ
        // and WRITE, for hierarchies on any sheet axis in the project.
        final Collection<String> userWorkgroups = getUserWorkgroupsUpperCase();
        PermissionResolver hierPermMappings = new PermissionResolver();
        
        String sql = "select hli.hierarchy_definition_sk, UPPER(hli.li_key) as li_key, UPPER(hli.period_id) as period_id, UPPER(hli.parent_li_key) as parent_li_key, UPPER(wm.workgroup_nm) as workgroup_nm, wm.parameters_txt, wm.permission_cd, hli.li_order_no, hli.contra_flg, hli.aggregation_cd" +
                     " from hierarchy_line_item hli" +
                     " left join time_period tp on tp.period_id = hli.period_id" +
                     " left join workgroup_membership wm on ((tp.period_id is null and wm.object_sk = hli.hierarchy_line_item_sk and wm.object_type = '" + ObjectType.HierarchyLineItem.getCode() + "')" +
                     " or (not tp.period_id is null and wm.object_sk = tp.time_period_sk and wm.object_type = '" + ObjectType.TimePeriod.getCode() + "'))" +
                     " and (wm.project_definition_sk = " + projectKey + " or wm.project_definition_sk = 0)" +
                     " and " + Utils.toLists("wm.permission_cd", new String[] { AccessPermission.WRITE.getCode(), AccessPermission.READ.getCode() }, Utils.VM.Quote) +
                     " where hli.hierarchy_definition_sk in (select distinct sta.hierarchy_definition_sk" +
                     " from sheet_template_axis sta" +
                     " join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk" +
                     " and sd.project_definition_sk = " + projectKey + ")" +
                     " order by li_order_no";
        
        
        // Rows arrive in li_order_no order; the first row of each li_key creates its node, and
        // later rows for it only add permissions.
        jdbcTemplate.query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                
                String liKey = rs.getString("li_key");
                HierarchyNodePermission hierPerm = hierPermMappings.liKeyToHierPerm.get(liKey);
                if ( hierPerm == null ) { 
                    
                    String periodId = rs.getString("period_id");
                    boolean contraFlag = rs.getBoolean("contra_flg");
                    HierarchyLineItem.AggregationType aggregationType = HierarchyLineItem.AggregationType.valueOfCode(rs.getInt("aggregation_cd"));
                    hierPermMappings.liKeyToHierPerm.put(liKey, hierPerm = new HierarchyNodePermission(liKey, periodId, contraFlag, aggregationType));
                    if ( periodId != null ) {
                    	hierPermMappings.periodIdToHierPerm.put(periodId, hierPerm);
                    }
                    String parentLiKey = rs.getString("parent_li_key");
                    if ( parentLiKey != null ) {
                        // The parent must have been created by an earlier row, so a parent's
                        // li_order_no has to sort before its children's for this lookup to find
                        // it.
                        hierPerm.parent = hierPermMappings.liKeyToHierPerm.get(parentLiKey);
                        if ( hierPerm.parent.children == null )
                            hierPerm.parent.children = new ArrayList<HierarchyNodePermission>(); 
                        hierPerm.parent.children.add(hierPerm);
                    } else { // keep reference to top of hierarchy
                        int hierKey = rs.getInt("hierarchy_definition_sk");
                        List<HierarchyNodePermission> rootHierPerms = hierPermMappings.hierKeysToNodes.get(hierKey);
                        if ( rootHierPerms == null ) {
                            hierPermMappings.hierKeysToNodes.put(hierKey, rootHierPerms = new ArrayList<HierarchyNodePermission>());
                        }
                        rootHierPerms.add(hierPerm);
                    }
                }
                // Rows for the same node, permission and parameters_txt are folded with
                // calcPermission, so one Granted row is enough. Example: READ "@" rows for groups
                // A and B with the user in A leave the node's READ "@" Granted whatever the row
                // order.
                String workgroupName = rs.getString("workgroup_nm");
                if ( workgroupName != null ) {
                    AccessPermission perm = AccessPermission.valueOfCode(rs.getString("permission_cd"));
                    String params = rs.getString("parameters_txt");
                    AccessPermissionValue curPermValue = hierPerm.getPermission(perm, params);
                    hierPerm.putPermission(perm, params, HierarchyNodePermission.calcPermission(userWorkgroups, workgroupName, curPermValue));
                }
            }
        });

        return hierPermMappings;
        
    }

    /**
     * Apply the given access directives within the given project.
     * @param projectKey
     * @param directives
     */
    @Override
    public void applyAccessDirectives(int projectKey, AccessDirective[] directives) {

        if ( directives == null ) {
            return;
        }

        // One PeriodIdHolder serves every directive; it is built from the hierarchyService bean,
        // and its period ids let DataKeyBuilder tell time keys from line item keys.
        PeriodIdHolder periodIdHolder = new PeriodIdHolder((IHierarchyService)getBean("hierarchyService"));

        for ( AccessDirective directive : directives ) {

            log.debug("Applying directive " + directive);

            // A directive may expand into several combinations, each aiming at one object type
            // with its own where clause and parameters_txt value.
            for ( ParameterCombination parmCombo : getParameterCombinations(projectKey, directive, periodIdHolder) ) {

                AccessDirective.Action action = directive.getAction();
                // Line items are keyed by hierarchy_line_item_sk and other types by the column
                // their ObjectType reports; updateData maps to WRITE and every other permission to
                // READ.
                String objectTableKeyColumn = parmCombo.type == ObjectType.HierarchyLineItem ? "hierarchy_line_item_sk" : parmCombo.type.getTableColumn(); 
                AccessPermission perm = directive.getPermission() == AccessDirective.Permission.updateData ? AccessPermission.WRITE : AccessPermission.READ;
                if ( action == AccessDirective.Action.grant ) {

                    // Grant copies matching rows of the target table into workgroup_membership,
                    // and NOT EXISTS skips any object that already has the same row (type,
                    // workgroup compared upper-case, project, permission and parameters), so
                    // repeating a grant inserts nothing.
                    String sql = "INSERT INTO workgroup_membership " +
                                 "( object_type " +
                                 ", object_sk " +
                                 ", workgroup_nm " +
                                 ", project_definition_sk " +
                                 ", permission_cd " +
                                 ", parameters_txt ) " +
                                 "SELECT  '" + parmCombo.type.getCode() + "'" +
                                 " , " + objectTableKeyColumn +
                                 " , :workgroup1" +
                                 " , " + projectKey +
                                 " , '" + perm.getCode() + "'" +
                                 " , :parameters1" +
                                 " FROM " + parmCombo.type.getTable() +
                                 " WHERE " + parmCombo.whereClause +
                                 " AND NOT EXISTS " +    
                                 "       ( SELECT 1" +
                                 "           FROM workgroup_membership wrkgrp" +
                                 "          WHERE wrkgrp.object_type = '" + parmCombo.type.getCode() + "'" +
                                 "            AND wrkgrp.object_sk = " + objectTableKeyColumn +
                                 "            AND UPPER(wrkgrp.workgroup_nm) = UPPER(:workgroup2)" +
                                 "            AND wrkgrp.project_definition_sk = " + projectKey +
                                 "            AND wrkgrp.permission_cd = '" + perm.getCode() + "'" +
                                 "            AND wrkgrp.parameters_txt = :parameters2" +
                                 "       )";
                    // The workgroup and parameter values are bound twice because the statement
                    // names each twice; mainKey is bound for the where clauses of multi-level
                    // combinations, which refer to :mainKey.
                    List<SqlParameterSource> paramsList = new ArrayList<SqlParameterSource>();
                    for ( String workgroup : directive.getGroups() ) {
                        MapSqlParameterSource params = new MapSqlParameterSource();
                        params.addValue("workgroup1", workgroup);
                        params.addValue("workgroup2", workgroup);
                        params.addValue("parameters1", parmCombo.parameters);
                        params.addValue("parameters2", parmCombo.parameters);
                        params.addValue("mainKey", parmCombo.mainKey);
                        paramsList.add(params);
                    }
                    
                    // One batch per combination with one entry per workgroup; the per-entry counts
                    // are summed for the log.
                    int[] rows = namedParameterJdbcTemplate.batchUpdate(sql, paramsList.toArray(new SqlParameterSource[0]) );
                    int totalRows = 0;
                    for ( int r : rows ) {
                        totalRows += r;
                    }
                    
                    log.debug("WORKGROUP_MEMBERSHIP: Inserted " + totalRows + " rows");
                    
                    
                    if (totalRows == 0) { 
                        log.warn("GRANT UpdateData Directive applied, but no applicable objects found to update. Permissions unchanged."); 
                    }
                }
                else {

                    // Revoke deletes only rows with the same project, permission and
                    // parameters_txt as the combination; rows stored under project 0 are not
                    // touched.
                    String sql = "DELETE FROM workgroup_membership" +
                                 "      WHERE object_type = '" + parmCombo.type.getCode() + "'" +
                                 "        AND object_sk in (select " + objectTableKeyColumn +
                                 " FROM " + parmCombo.type.getTable() +
                                 " WHERE " + parmCombo.whereClause + ")" +
                                 "        AND " + Utils.toLists("UPPER(workgroup_nm)", directive.getGroups(), Utils.VM.Upper, Utils.VM.Quote) +
                                 "        AND project_definition_sk = " + projectKey +
                                 "        AND permission_cd = '" + perm.getCode() + "'" +
                                 "        AND parameters_txt = :parameters";

                    MapSqlParameterSource params = new MapSqlParameterSource();
                    params.addValue("parameters", parmCombo.parameters);
                    params.addValue("mainKey", parmCombo.mainKey);

                    int rowsDeleted = namedParameterJdbcTemplate.update(sql, params);

                    log.debug("WORKGROUP_MEMBERSHIP: Deleted " + rowsDeleted + " rows");


                    if (rowsDeleted == 0) { 
                        log.warn("UNGRANT UpdateData Directive applied, but no applicable objects found to update. Permissions unchanged."); 
                    }


                }

            }
        }
    }
    
    /**
     * One target of a directive: a where clause over the type's table, the parameters_txt value to
     * store or match, the object type, and for multi-level data keys the main key bound as
     * :mainKey.
     */
    private static class ParameterCombination {

        String whereClause;
        String parameters;
        ObjectType type;
        String mainKey;
        public ParameterCombination(String whereClause, String parameters, ObjectType type) {
            this.whereClause = whereClause;
            this.parameters = parameters;
            this.type = type;
        }
        public ParameterCombination(String whereClause, String parameters, ObjectType type, String mainKey) {
            this(whereClause, parameters, type);
            this.mainKey = mainKey;
        }
    }

    /**
     * @return Collection of where clause / parameter combinations
     */
    private List<ParameterCombination> getParameterCombinations(int projectKey
                                                                , AccessDirective directive
                                                                , PeriodIdHolder periodIdHolder) {

        List<ParameterCombination> paramCombos = new ArrayList<ParameterCombination>();
        ObjectType type = directive.getType();
        // One builder is reused for every name, reset each time by init.
        DataKeyBuilder dkb = new DataKeyBuilder();

        switch ( type ) {

        case HierarchyLineItem:

            List<String> timeSingles = new ArrayList<String>();
            List<String> nonTimeSingles = new ArrayList<String>();
            
            // Single-level names are pooled into one combination per kind with parameters "@";
            // each longer name becomes its own combination, matching its main key and storing the
            // rest of the data key as parameters.
            for ( String name : directive.getNames() ) {
                
                dkb.init(name, periodIdHolder.getPeriodIds());
                String dataKeyStr = dkb.generate(DataKeyBuilder.ALL_HIER_CODES);
                // Whether the name holds a time key decides both the table searched and the column
                // tested.
                type = dkb.getTimeKey() != null ? ObjectType.TimePeriod : ObjectType.HierarchyLineItem;
                String mainKey = dkb.getOrderedKey(0);
                if ( dkb.getLevel() == 1 ) {
                    if ( type == ObjectType.TimePeriod )
                        timeSingles.add(mainKey);
                    else
                        nonTimeSingles.add(mainKey);
                }
                else {
                    String whereClause = "UPPER(" + (type == ObjectType.HierarchyLineItem ? "li_key" : "period_id") + ") = :mainKey";
                    // Drops the main key and the one separator after it; for a generated key K@A@B
                    // with main key K this leaves A@B, the form getPermissionValue later splits on
                    // "@".
                    String params = dataKeyStr.substring(mainKey.length() + 1);
                    paramCombos.add(new ParameterCombination(whereClause, params, type, mainKey));
                }
            }
            if ( timeSingles.size() > 0 )
                paramCombos.add(new ParameterCombination(Utils.toLists("UPPER(period_id)", timeSingles, Utils.VM.Upper, Utils.VM.Quote), "@", ObjectType.TimePeriod));
            if ( nonTimeSingles.size() > 0 )
                paramCombos.add(new ParameterCombination(Utils.toLists("UPPER(li_key)", nonTimeSingles, Utils.VM.Upper, Utils.VM.Quote), "@", ObjectType.HierarchyLineItem));
            break;
            
        case Project:
            // A project directive targets the project row itself, with top-level parameters.
            paramCombos.add(new ParameterCombination("project_definition_sk = " + projectKey, "@", ObjectType.Project));
            break;

        case Sheet:
            // A sheet directive targets the project's sheets whose template names are listed,
            // compared upper-case.
            paramCombos.add(new ParameterCombination("project_definition_sk = " + projectKey +
                                                 " AND sheet_template_sk IN " +
                                                 "         ( SELECT st.sheet_template_sk" +
                                                 "             FROM sheet_template st" +
                                                 "            WHERE " + Utils.toLists("UPPER(sheet_template_nm)", directive.getNames(), Utils.VM.Upper, Utils.VM.Quote) +
                                                 "         )"
                                                 , "@"
                                                 , ObjectType.Sheet));
            break;

        default:
            // Any other directive type stops the whole applyAccessDirectives call at that
            // directive.
            throw new IllegalArgumentException("GRANT access directive specifies unsupported object type '" + type + "'");
        }

        return paramCombos;
    }

    /**
     * Delete all project-specific data update (WRITE) restrictions of the given projects.
     * @param projectKeys
     */
    @Override
    public void deleteProjectSpecificDataUpdateRestrictions(List<Integer> projectKeys) {

        // Only WRITE rows of the listed projects are removed; READ rows stay, and project 0 rows
        // stay unless 0 is in the list.
        String sql = "DELETE FROM workgroup_membership" +
                     "      WHERE permission_cd = '" + AccessPermission.WRITE.getCode() + "'" +
                     "        AND " + Utils.toLists("project_definition_sk", projectKeys);

        int rowsDeleted = jdbcTemplate.update(sql);

        log.debug("WORKGROUP_MEMBERSHIP: Deleted " + rowsDeleted + " rows");

    }
    
}

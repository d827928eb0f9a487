/*
 * Implements the notification back end for the REST layer: draft notifications are created, read,
 * updated, sent and deleted together with their recipients and attachments, and process-task
 * events produce notifications automatically. Reads go through getNotification or
 * getNotificationSummaries, which load recipients first and then hide any record the caller
 * neither sent nor receives. Sending validates a draft, has the mailer resolve users, emails and
 * groups to addresses, sends, and stamps sent_dttm; update, delete and attachment changes refuse
 * records already sent, so a resend copies the record into a new draft. Subject and message text
 * have $TOKEN$ variables replaced case-insensitively from project, task and session data. Task
 * state changes call applyRulesForTask, which either sends at once or queues rules in
 * notification_active_rule, and a scheduled method polls that queue every five minutes under a
 * thread-bound session.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.TrustedUserSessionFactory;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.metadata.EmailInterface;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.PersonInterface;
import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.notification.IMailer;
import com.ralnoro.stress.process.bean.EProcessDefnStatus;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.process.bean.ProcessDefnNode;
import com.ralnoro.stress.rest.reps.notification.GroupRep;
import com.ralnoro.stress.rest.reps.notification.Notification;
import com.ralnoro.stress.rest.reps.notification.NotificationResult;
import com.ralnoro.stress.rest.reps.notification.NotificationRule;
import com.ralnoro.stress.rest.reps.notification.NotificationRule.EventType;
import com.ralnoro.stress.rest.reps.notification.NotificationRule.RuleType;
import com.ralnoro.stress.rest.reps.notification.NotificationSummary;
import com.ralnoro.stress.rest.reps.notification.NotificationSummary.NotificationType;
import com.ralnoro.stress.rest.reps.notification.NotificationSummary.RecipientField;
import com.ralnoro.stress.rest.reps.notification.NotificationSummary.RecipientType;
import com.ralnoro.stress.rest.reps.notification.RecipientCandidates;
import com.ralnoro.stress.rest.reps.notification.Template;
import com.ralnoro.stress.rest.reps.notification.UserRep;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.DateHelper;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.MetadataServerHelper;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * NotificationService Implementation
 *
 */
public class NotificationService extends BaseService implements INotificationService {
	
	/**
	 * Shared logger; the scheduled polling method logs most of its progress at debug level through
	 * it.
	 */
	private static final Log log = LogFactory.getLog(NotificationService.class);
	
	/**
	 * Positional-parameter template used for most queries and updates; it and the named-parameter
	 * template below are built over the same data source, so both take part in the same
	 * transactions.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Named-parameter template used where SQL binds bean properties or MapSqlParameterSource
	 * values, including the batch inserts of recipients and rules.
	 */
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	/**
	 * Mailer that resolves user IDs, emails and groups to addresses, categorises raw recipient
	 * strings, supplies the system default sender and sends the email.
	 */
	private IMailer mailer;
	
	/**
	 * Factory for the session that the scheduled poller creates when no session is bound to its
	 * thread.
	 */
	private TrustedUserSessionFactory trustedUserSessionFactory;
    /**
     * Security context installed on the poller's thread together with the trusted session.
     */
    private SecurityContext securityContext;
    /**
     * User ID under which the trusted session is created; injected through setSessionUserId and
     * passed to the factory unchanged.
     */
    private String sessionUserId;
	
	/**
	 * Static handle to the single instance, assigned in the constructor so that other static-style
	 * callers can reach this service the way this class reaches ConfigService.configService or
	 * AttachmentService.attachmentService.
	 */
	public static INotificationService notificationService;
	
	/**
	 * Spring supplies all four collaborators; both JDBC templates are created here over the given
	 * data source, and the static handle is set last, once the fields are in place.
	 */
	@Autowired
	public NotificationService(AtomikosNonXADataSourceBean dataSource, IMailer mailer, TrustedUserSessionFactory trustedUserSessionFactory,
	                            SecurityContext securityContext) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.mailer = mailer;
		this.trustedUserSessionFactory = trustedUserSessionFactory;
        this.securityContext = securityContext;
		
		notificationService = this;  // set static REF to this singleton
	}
	
	/**
	 * Every call rebuilds the candidate lists from the metadata server; nothing is kept between
	 * calls because the local starts as null and the branch is always taken.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public RecipientCandidates getRecipientCandidates() throws Exception {
		RecipientCandidates rcs = null;
		
		if (rcs == null) {
			rcs = getRecipientCandidatesFromMetadataServer();
		}
		return rcs;
	}
	/**
	 * Loads recipient rows for all given notifications in a single query and adds each one to the
	 * notification whose key matches. An empty or null collection returns before building SQL, so
	 * no query with an empty key list is ever issued.
	 */
	@Transactional
	private void addRecipients(Collection<? extends NotificationSummary> notifications) {
		if (notifications == null || notifications.size() == 0) {
			return;
		}
		
		// Indexes the notifications by ID so each result row finds its owner in constant time; if
		// two summaries share an ID, the later one wins and only it receives recipients.
		Map<Integer, NotificationSummary> nMap = new HashMap<Integer, NotificationSummary>();
		for (NotificationSummary n : notifications) {
			nMap.put(n.getId(), n);
		}
		
		// The WHERE clause is generated from the map's key set, so only rows of the requested
		// notifications come back and every looked-up key has an entry in nMap.
		final String sql = "SELECT notification_definition_sk"
				+ ", recipient_field"
				+ ", recipient_type"
				+ ", recipient_nm"
				+ "   FROM notification_recipient"
				+ "  WHERE " + Utils.toLists("notification_definition_sk", nMap.keySet());
		
		jdbcTemplate.query(sql, new RowCallbackHandler() {
		
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				int notificationKey = rs.getInt("notification_definition_sk");
				NotificationSummary n = nMap.get(notificationKey);
				
				// Field and type are stored as codes and mapped back to enums, mirroring the
				// getCode() values written by saveRecipients.
				RecipientField field = RecipientField.valueOfCode(rs.getString("recipient_field"));
				RecipientType type = RecipientType.valueOfCode(rs.getString("recipient_type"));
				String recipient = rs.getString("recipient_nm");
				
				n.addRecipient(field, type, recipient);
			}
		});
	}
	
	/**
	 * Retrieves the users and their groups from the metadata server and
	 * categorizes them into RFW and other users and groups.
	 *  
	 * @return RecipientCandidates
	 * @throws Exception
	 */
	private RecipientCandidates getRecipientCandidatesFromMetadataServer() throws Exception {
	    	    	    
		// Builds the four recipient lists in three passes: read every person with their email
		// addresses and user-group memberships, invert that into group-to-members, and then split
		// groups and users into RFW and other sets.
		MetadataServerHelper mdServer = new MetadataServerHelper();
		
		Map<UserRep, Set<GroupRep>> userGroupMap = new TreeMap<UserRep, Set<GroupRep>>();
		
		// First retrieve the user list
		Filter filter = new Filter("PublicType", 0, "User");
        // The filter selects metadata objects whose PublicType is User and whose type is Person,
        // so each result can be cast to PersonInterface below.
        filter.setType("Person");
        @SuppressWarnings("unchecked")
        List<IdentityInterface> userList = mdServer.search(filter);
        for (IdentityInterface u : userList ) {
            
        	PersonInterface person = (PersonInterface)u;
        	String name = person.getName();
        	String displayName = person.getDisplayName();
        	UserRep user = new UserRep(name, displayName);
        	
        	log.debug("USER name='"+name+"'  displayName='"+displayName+"'");
        	
        	// A person with no email list still becomes a candidate, just with no addresses.
        	List<EmailInterface> emailList =  person.getEmails();
        	if ( emailList != null) { 
        		log.debug("\tFound "+emailList.size()+" email addresses");
        		for (EmailInterface email : emailList ) {
        			log.debug("\t\t"+email.getEmailType()+" = "+email.getAddress());
        			user.addAddress(email.getAddress());
        		}
        	}
        	
        	Set<GroupRep> userGroups = new TreeSet<GroupRep>();
        	List<IdentityGroupInterface> groups =  u.getIdentityGroups();
        	log.debug("\tFound "+groups.size()+" group memberships");
            for(IdentityGroupInterface g : groups) {
            	log.debug("\t\t"+g.getName()+"  ("+g.getType()+")");
            	// Only memberships of type UserGroup become groups here; any other identity group
            	// type is logged and skipped.
            	if ("UserGroup".equalsIgnoreCase(g.getType())) {
            		String groupId = g.getName();
            		String groupDisplayName = g.getDisplayName();
            		// A group with a blank display name shows its ID instead, so the UI always has
            		// a label.
            		if (groupDisplayName == null || groupDisplayName.length() == 0) {
            			groupDisplayName = groupId;
            		}
            		userGroups.add( new GroupRep(groupId, groupDisplayName) );
            	}
            }
            // The TreeMap keeps users ordered by UserRep's natural ordering; each user maps to
            // their own TreeSet of groups.
            userGroupMap.put(user, userGroups);
        }
        
        //  Next, determine the group members
        //   **FIRST, collect unique groups across ALL users
        //   **SECOND, populate the members collection
        
        Map<String,GroupRep> groupMap = new TreeMap<String, GroupRep>();
        // Inverts the user map: the first GroupRep seen for a group ID becomes the canonical
        // instance and collects every member across all users, so a group shared by users X and Y
        // ends up as one object with both as members.
        for ( Map.Entry<UserRep, Set<GroupRep>> entry : userGroupMap.entrySet() ) {            	
        	UserRep member = entry.getKey();
        	for ( GroupRep g : entry.getValue() ) {
        		String groupId = g.getId();
        		
        		// retrieve the group member from the map; if doesn't exist, create it        		
        		GroupRep groupRep = groupMap.get(groupId);
        		if ( groupRep == null ) {
        			groupRep = g;
        			groupMap.put(groupId, groupRep);
        		}
        		groupRep.addMember(member);
        	}
        }
        
		// now categorize groups
        // **FIRST PASS, collect RFW-specific groups
        // **SECOND PASS, collect remaining "other" groups
		Collection<String> rfwGroupIds = mdServer.getRfwGroupIds();
		// A configured RFW group with no members among the users read never entered groupMap and
		// is skipped with an info message.
		Collection<GroupRep> rfwGroupReps = new TreeSet<GroupRep>();
		for ( String rfwGroupId : rfwGroupIds ) {
			GroupRep g = groupMap.get(rfwGroupId);
			if ( g == null ) {
				log.info("Ignoring empty RFW group '"+rfwGroupId+"'");
				continue;
			}
			rfwGroupReps.add(g);
			// Removing each RFW group from groupMap means the values left behind are exactly the
			// non-RFW groups.
			groupMap.remove(rfwGroupId);
		}
		// This is a live view of groupMap's values, so it reflects the removals made above.
		Collection<GroupRep> nonRfwGroupReps = groupMap.values();

		// collect the members of all RFW groups
		Set<UserRep> rfwUserReps = new TreeSet<UserRep>();
		for ( GroupRep rfwGroup : rfwGroupReps ) {
			rfwUserReps.addAll(rfwGroup.getMembers());
		}
		
		// The key-set view is used directly, so removing RFW users from it also removes their
		// entries from userGroupMap; that map is not used afterwards.
		Set<UserRep> nonRfwUserReps = userGroupMap.keySet();
		nonRfwUserReps.removeAll(rfwUserReps);  // keep only users who belong to no RFW group

		RecipientCandidates rcs = new RecipientCandidates();
		rcs.setRfwUsers(rfwUserReps);
		rcs.setRfwGroups(rfwGroupReps);
		rcs.setOtherUsers(nonRfwUserReps);
		rcs.setOtherGroups(nonRfwGroupReps);
		
		return rcs;    	
	}
	
	/**
	 * Lists the template files in the notification templates directory; the TreeSet orders them by
	 * Template's natural ordering and drops duplicates before the list is returned.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<Template> getTemplateCandidates() throws Exception {
		Set<Template> templates = new TreeSet<Template>();
		
		// The second argument is null, so the path is resolved without any project-specific
		// component.
		String templatesDir = ServerFileService.getPath(AppSettings.AppDir.notification_templates, null);
		
		// The directory is paired with the relative public path under which the template files are
		// exposed.
		ServerDir serverDir = new ServerDir(templatesDir, "public/notification_templates");
		List<ServerFile> serverFiles = ServerFileService.serverFileService.listFiles(serverDir);
		for (ServerFile sf : serverFiles) {
			templates.add(new Template(sf.getId(), sf.getName(), sf.getUpdated_dttm(), sf.getSize()));
		}
		
		return new ArrayList<Template>(templates);
	}
	
	/**
	 * Reads the template by ID and resolves its variables, fetching the task's name and owners
	 * from the database for the given project and task.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public String getTemplateContent(String templateId, Integer projectId, String processTaskId) throws Exception {
		String rawContent = getTemplateContent(TemplateField.ID, templateId);
		return resolveTemplateVariables(rawContent, projectId, processTaskId);
	}
	
	/**
	 * Replaces the occurrences of the keys of the map with the corresponding values
	 * within the supplied content, case-insensitively. {@link Matcher#quoteReplacement(String)}
	 * makes backslash and $ characters in the keys and values be treated literally.
	 * 
	 * @param s - XHTML input containing template variables
	 * @param varMappings - Map of VariableName/Value where the key is the search token and the value is the replacement token
	 * @return a XHTML String with variables resolved to actual values
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public String resolveTemplateVariables(String s, Map<String,String> varMappings) {
		// Null or empty text and an empty mapping both return the input unchanged, so callers may
		// pass a null message.
		if (s == null || s.length() <= 0 || varMappings == null || varMappings.size() <= 0) {
			return s;
		}
		
		for (Map.Entry<String, String> mapping : varMappings.entrySet()) {
			// quoteReplacement escapes backslash and dollar with a backslash, which also makes
			// them literal in a regex; "$FROM$" becomes \$FROM\$ and, with the (?i) flag, also
			// matches "$from$" in the text.
			String literalSearchString = Matcher.quoteReplacement(mapping.getKey());
			String literalReplacement = mapping.getValue() == null ? null : Matcher.quoteReplacement(mapping.getValue());
			// Each mapping is applied in turn over the result of the previous one, so a value that
			// itself contains another token could be replaced again by a later mapping in HashMap
			// iteration order.
			s=s.replaceAll("(?i)" + literalSearchString, literalReplacement);			
		}
		
		return s;
	}
	/**
	 * Looks for known variables within the specified template whose values should be changed by our categorized email
	 * recipients.
	 * 
	 * @param rawContent - template contents
	 * @param projectId - project key
	 * @param processTaskId - current process task ID
	 * @param processNodeName - name of process task
	 * @param processNodeOwners - comma-separated list of users and/or groups associated with the current process task
	 * @return String containing HTML with any variable occurrences replaced by the corresponding values
	 */
	private String resolveTemplateVariables(String rawContent, Integer projectId, String processTaskId, String processNodeName,
			String processNodeOwners) {
		
		// Used when the caller already knows the node's name and owners, so no database lookup is
		// needed for them.
		Map<String,String> variableMappings = getTemplateVariableMappings(projectId, processTaskId, processNodeName, processNodeOwners);
		return resolveTemplateVariables(rawContent, variableMappings);
		
	}
	/**
	 * Looks for known variables within the specified template, looking up the name and owners
	 * of the process task from the database.
	 * 
	 * @param rawContent - template contents
	 * @param projectId - project key
	 * @param processTaskId - current process task ID
	 * @return String containing HTML with any variable occurrences replaced by the corresponding values
	 */
	private String resolveTemplateVariables(String rawContent, Integer projectId, String processTaskId) {
		
		// Node name and owners are looked up from the database through the two-argument
		// getTemplateVariableMappings.
		Map<String,String> variableMappings = getTemplateVariableMappings(projectId, processTaskId);
		return resolveTemplateVariables(rawContent, variableMappings);
	}
	
	/**
	 * Looks up the label and role of the task node within the project's process definition and
	 * then builds the variable mappings from them. When no row matches, both values are null and
	 * the name and owner tokens are left out of the map.
	 */
	private Map<String,String> getTemplateVariableMappings(Integer projectId, String processTaskId) {
		final String sql = "SELECT pdn.node_label_nm"
				+ ", pdn.user_role_nm"
				+ "  FROM process_def_node pdn"
				+ "  JOIN process_def_x_project pdxp ON pdxp.process_def_sk = pdn.process_def_sk"
				+ " WHERE pdn.process_node_id = ?"
				+ "   AND pdxp.project_definition_sk = ?";
		
		// If several rows match, each overwrites the previous, so the last row returned wins.
		final Map<String, String> results = new HashMap<String,String>();
		jdbcTemplate.query(sql, new RowCallbackHandler() {			
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				results.put("node_label_nm", rs.getString("node_label_nm"));
				results.put("user_role_nm", rs.getString("user_role_nm"));
			}
		}, processTaskId, projectId);
		
		// The project and task arguments are passed on unchanged; only the node name and owners
		// come from the query.
		return getTemplateVariableMappings(projectId, processTaskId, results.get("node_label_nm"), results.get("user_role_nm"));
	}
	
	/**
	 * Builds the token-to-value map; a token whose data is missing is simply absent, so it stays
	 * literally in the text after resolution. Needs a RiskSession bound to the current thread,
	 * because $FROM$ is read from the session's user.
	 */
	private Map<String,String> getTemplateVariableMappings(Integer projectId, String processTaskId, String processNodeName, String processNodeOwners) {
		
		Map<String, String> params = new HashMap<String, String>();
		
		// This section defines (some of) the tokens we know how to resolve. The values are key-delimited by $$.
		// The VALUE for each key will be resolved to the specific value applicable to the current Notification. 
		
		RiskSession session = RiskSessionHolder.getSession();
		RiskUser user =  session.getUser();
		// $FROM$ is always present and holds the current session user's display name.
		params.put("$FROM$", user.getDisplayName());
		
		// A null or zero project ID means no project, so project tokens are not set.
		if (projectId != null && projectId != 0) {
			Project p = ConfigService.configService.getProject(projectId);		
			params.put("$PROJECT_NAME$", p.getName());
			String desc = p.getDescription(); 
			// An empty description is logged and skipped, leaving $PROJECT_DESCRIPTION$ unresolved
			// in the text.
			if ( desc == null || desc.length() == 0 ) {
				log.info("Project '" + p.getName() + "' has no description; no susbstitution for $PROJECT_DESCRIPTION$");
			} else {
				params.put("$PROJECT_DESCRIPTION$", desc);	
			}
		}
		
		// Task tokens are only set when a task ID is present; owners and name are then added only
		// when non-empty.
		if (processTaskId != null && processTaskId.length() > 0) {
			
			params.put("$TASK_ID$", processTaskId);
			
			if ( processNodeOwners != null && processNodeOwners.length() > 0) {				
				params.put("$TASK_OWNERS$", processNodeOwners);	
			}
			
			if ( processNodeName != null && processNodeName.length() > 0) {				
				params.put("$TASK_NAME$", processNodeName);	
			}
		}
		
		return params;
	}
	/**
	 * Selects whether getTemplateContent matches templates by ID or by name.
	 */
	static enum TemplateField {Name, ID};

	/**
	 * Finds the first template whose ID or name equals searchValue case-insensitively, copies its
	 * file to the mid tier and reads it as a string. A missing template and any failure while
	 * copying or reading both end in the same StressException, the latter with the cause attached.
	 */
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	private String getTemplateContent(TemplateField field, String searchValue) throws Exception {
		String templatesDir = ServerFileService.getPath(AppSettings.AppDir.notification_templates, null);
		log.debug("Attempting to retrieve template with "+field+"="+searchValue+" from: " + templatesDir);
		
		Template template = null;
		
		// Linear scan over the full candidate list; for example a rule naming "reminder.html" also
		// matches a template named "Reminder.HTML".
		for (Template t : getTemplateCandidates()) {
			String tValue = (field == TemplateField.ID) ? t.getId() : t.getName();
			if (searchValue.equalsIgnoreCase(tValue)) {
				template = t;
				break;
			}
		}
		if (template == null) {
			throw new StressException("services.notification.template.not.found.fmt.txt",
					new Object[] {field.toString(), searchValue, templatesDir},
					"services.notification.template.not.found.remediation.txt");
		}
		
		// Declared outside the try so the finally block can delete the local copy whether reading
		// succeeded or failed.
		File localCopy = null;
		try {
			// The copy is looked up by the template's file name even when the search was by ID.
			localCopy = ServerFileService.serverFileService.copyServerTierFileToMidTier(templatesDir, template.getName());
			String templateContent = FileUtils.readFileToString(localCopy);
			return templateContent;
		} catch (Exception e) {
			log.error("Failure attempting to retrieve " + field + "=" + searchValue + " from: " + templatesDir, e);
			throw new StressException("services.notification.template.not.found.fmt.txt",
										new Object[] {field.toString(), searchValue, templatesDir},
										"services.notification.template.not.found.remediation.txt",
										null, e);
			
		} finally {		
			// The local copy is deleted after every attempt so temporary files do not build up.
			if (localCopy != null) {
				FileUtils.deleteQuietly(localCopy);
			}
		}
	}
	
	/**
	 * Replaces the notification's message with its template's content, with variables resolved for
	 * its project and task.
	 */
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public void populateMessageWithTemplateContent(Notification n) throws Exception {
		String templateId = n.getTemplateId();
		String templateContent = getTemplateContent(templateId, n.getProjectId(), n.getProcessTaskId());
		n.setMessage(templateContent);
	}

	/**
	 * Dispatches on draft state: a draft is sent as is, while an already sent notification is
	 * copied into a new draft that is then sent.
	 */
	@Override
	@Transactional
	public NotificationResult sendNotification(int notificationId) throws Exception {
		Notification notification = getNotification(notificationId);
		if (notification.isDraft()) {
			return sendDraftNotification(notification);
		} else {
			return resendNotification(notification);
		}
	}
	
	/**
	 * Checks that there is at least one recipient and a message, collecting both problems before
	 * throwing so the caller sees every reason at once. Only after a successful email is sent_dttm
	 * stamped, so a failure in emailNotification leaves the record a draft.
	 */
	private NotificationResult sendDraftNotification(Notification notification) throws Exception {
		log.debug("sending notification"+notification);
		List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
		if (!notification.isAtLeastOneRecipient()) {
			errors.add(new I18NMessage("services.notification.no.to.address.txt"));
		}
		if (notification.getMessage() == null) {
			errors.add(new I18NMessage("services.notification.null.message.txt"));
		}
		if (!errors.isEmpty()) {
			throw new StressValidationException("services.notification.cannot.send.invalid.txt", errors);
		}
		
		NotificationResult result = emailNotification(notification);
		
		String sql = "UPDATE notification_definition"
				   + "   SET sent_dttm = ?"
				   + " WHERE notification_definition_sk = ?";

		// Setting sent_dttm is what turns the draft into a sent notification; later updates,
		// attachment changes and deletions are refused once it is non-null.
		jdbcTemplate.update(sql, new Object[] { new Timestamp(System.currentTimeMillis()), notification.getId() });

		return result;
	}

	/**
	 * Builds a new draft carrying the original's type, project, task, recipients, attachments,
	 * subject, message and template, saves it, and sends it; the original record stays untouched.
	 */
	@Transactional
	private NotificationResult resendNotification(Notification origNotification) throws Exception {
		
		// create new notification and assign properties from original notification
		Notification newNotification = createNotification(
							origNotification.getType(), origNotification.getProjectId(), origNotification.getProcessTaskId());
		// The new record exists in the database from here on, so attachments can be copied onto
		// its key.
		int newNotificationId = newNotification.getId();
		
		// The attachment list assigned here is the original's; emailNotification reads content by
		// attachment key, so the email is built from those attachments.
		newNotification.setRecipients(origNotification.getRecipients());
		newNotification.setAttachments(origNotification.getAttachments());
		newNotification.setMessage(origNotification.getMessage());
		newNotification.setSubject(origNotification.getSubject());
		newNotification.setTemplateId(origNotification.getTemplateId());
		
		// create virtual copies of all attachments from original notification to new notification
		AttachmentService.attachmentService.shallowCopyAttachment(ObjectType.Notification, origNotification.getId(), newNotificationId);
		
		// save updates to notification before attempting to send email
		updateNotification(newNotificationId, newNotification);
		
		// updateNotification returned without error, so the new record is known to exist and be a
		// draft before sending.
		return sendDraftNotification(newNotification);
	}

	/**
	 * Resolves TO, CC and sender to address-to-name maps, aborts if no TO or no sender address
	 * resolved, turns the remaining resolution problems into localized warnings on the result,
	 * loads attachment content and hands everything to the mailer.
	 */
	private NotificationResult emailNotification(Notification notification) throws Exception {
		NotificationResult result = new NotificationResult(notification.getId());
		List<I18NMessage> errors = new ArrayList<I18NMessage>();
		
		// Recipients are keyed first by field (TO or CC) and then by type (user, email, group).
		Map<RecipientField, Map<RecipientType, Set<String>>> recipients = notification.getRecipients();
		
		// Get To and CC addresses for mailer.
		Map<String, String> toAddresses = getResolvedAddresses(recipients.get(RecipientField.TO), errors);		
		// A CC with no entries is passed on as the resolver returns it; only the TO and sender
		// maps are checked for emptiness.
		Map<String, String> ccAddresses = getResolvedAddresses(recipients.get(RecipientField.CC), errors);
		// The stored sender may be a user ID or an email address; it is resolved the same way as a
		// USER recipient.
		Map<String, String> fromAddress = getResolvedAddress(notification.getSender(),    		            errors);
	    
		// The validation errors carry every resolution problem gathered so far, so the caller sees
		// why no address resolved.
		if (toAddresses.isEmpty()) {
			throw new StressValidationException("services.notification.no.valid.to.address.txt", errors);
		} else if (fromAddress.isEmpty()) {
			throw new StressValidationException("services.notification.no.from.address.txt", errors);
		}
		
		// Problems that did not stop the send are reported back as localized warning strings
		// rather than as an exception.
		Collection<String> warnings = result.getWarnings();		
		for (I18NMessage error : errors) {
			warnings.add(error.getMessage(getLocale()));
		}
		
		Collection<Attachment> attachments = notification.getAttachments();
		Map<String,byte[]> attachmentMap = null;
		// With no attachment list, a null map is passed to the mailer; otherwise content is
		// fetched by attachment key and stored by name, so two attachments with the same name
		// leave only the later one.
		if (attachments != null) {
			attachmentMap = new TreeMap<String, byte[]>();
			for (Attachment a : attachments) {
				String name = a.getName();
				byte[] content = AttachmentService.attachmentService.getAttachmentContent(a.getAttachmentKey());
				attachmentMap.put(name, content);
			}
		}
		
		// use mailer to send message to resolved addresses.
		mailer.sendEmail(fromAddress,
				toAddresses, ccAddresses,
				notification.getSubject(), notification.getMessage(),
				attachmentMap);
		// Returns the result carrying only the notification ID and warnings; delivery success is
		// whatever the mailer reported by not throwing.
		return result;
	}
	
	/**
	 * Wraps a single sender value as a USER entry so it goes through the same resolution path as
	 * recipients; the result maps each resolved email to a display name.
	 */
	private Map<String, String> getResolvedAddress(String addressOrUserId, Collection<I18NMessage> warnings) {
		Map<RecipientType, Set<String>> addressMap = new TreeMap<RecipientType, Set<String>>();
		Set<String> value = new TreeSet<String>();
		value.add(addressOrUserId);
		addressMap.put(RecipientType.USER, value);
		return getResolvedAddresses(addressMap, warnings);
	}
	/**
	 * Invoke the configured SMTP server resolver to get a mapping of email address to friendly name.
	 * 
	 * @param addressMap - categorized Set of recipients from a single notification
	 * @param warnings
	 * @return mapping of unique email address to friendly name
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public Map<String, String> getResolvedAddresses(Map<RecipientType, Set<String>> addressMap, Collection<I18NMessage> warnings) {
		
		// Returns null rather than an empty map for a null or empty input; emailNotification
		// always passes at least the one-entry sender map.
		if (addressMap == null || addressMap.size() == 0) {
			return null;
		}
		
		// Emails and user IDs are merged into one sorted set, so a string given as both is
		// resolved only once.
		Set<String> emailsAndUserIds = new TreeSet<String>();
		
		// add any strings that are known to be emails or userIDs
		Set<String> emails = addressMap.get(RecipientType.EMAIL);
		if (emails != null) {
			emailsAndUserIds.addAll(emails);
		}
		Set<String> userIds = addressMap.get(RecipientType.USER);
		if (userIds != null) {
			emailsAndUserIds.addAll(userIds);
		}
		
		// resolve users and emails to unique Collection<String> of user friendly name and their mapped email addresses 
		Map<String, Collection<String>> userToEmailMap =mailer.resolveToEmailAddresses(emailsAndUserIds, warnings); 
		
		// TreeMap keyed by email address, so each address appears once and the map iterates in
		// address order.
		Map<String, String> emailToFriendlyNameMap = new TreeMap<String, String>();  // collection of unique email addresses, with tie-back friendly name
		
		/*  atom of resolution for emails
		 *  USER (userID)
		 *  EMAIL (user display name & email address)
		 */
		for ( Map.Entry<String, Collection<String>> entry : userToEmailMap.entrySet() ) {
			String userFriendlyName = entry.getKey();
			for ( String email : entry.getValue() ) {
				// For example a user "Pat Lee" with two addresses adds both, each mapped to "Pat
				// Lee".
				emailToFriendlyNameMap.put(email, userFriendlyName);
			}
		}
		
		// now get groups and add people's email addresses
		Set<String> groups = addressMap.get(RecipientType.GROUP);
		// Groups are resolved in two steps: group name to member user IDs, then each member list
		// to emails.
		if (groups != null && groups.size() > 0) {
			
			Map<String, Collection<String>> groupToUserIds = mailer.resolveToUserIDs(groups, warnings);
			
			/* atom of resolution for groups
			 *  
			 * GROUP (user friendly name & email address)
			 */
			for ( Map.Entry<String, Collection<String>> groupToUserEntry: groupToUserIds.entrySet() ) {
				String groupName = groupToUserEntry.getKey();	
				// Reuses the variable; the direct-recipient map is no longer needed at this point.
				userToEmailMap = mailer.resolveToEmailAddresses(groupToUserEntry.getValue(), warnings);
				
				for ( Map.Entry<String, Collection<String>> userToEmailEntry : userToEmailMap.entrySet() ) {
					String userFriendlyName = userToEmailEntry.getKey();  
					for ( String email : userToEmailEntry.getValue() ) {
						// Group members get the group name appended, e.g. "Pat Lee (Analysts)";
						// because groups are handled after direct entries, an address reached both
						// ways ends up with the group-labelled name.
						emailToFriendlyNameMap.put( email, userFriendlyName + " (" +groupName+")");
					}					
				}
			}
		}
		return emailToFriendlyNameMap;
	}
	
	/**
	 * Loads a single notification with its recipients, hides it unless the caller may see it, and
	 * only then attaches its attachment list. Both a missing row and a forbidden one throw the
	 * same EmptyResultDataAccessException, so callers cannot tell the two apart.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public Notification getNotification(int notificationKey) throws Exception {
		String sql = "SELECT notification_definition_sk "
				+ " , project_definition_sk "
				+ " , process_node_id "
				+ " , created_dttm "
				+ " , sent_dttm "
				+ " , notification_type "
				+ " , sender "
				+ " , subject "
				+ " , template "
				+ " , message"
				+ " FROM notification_definition"
				+ " WHERE notification_definition_sk = ?";
		// The mapper returns all columns including message, unlike the summary query.
		List<Notification> notifications = jdbcTemplate.query(sql, new NotificationMapper(), new Object[]{notificationKey});
		if (notifications.isEmpty()) {
			throw new EmptyResultDataAccessException(1); 	// i.e. act as if there was no match found
		}

		// Recipients must be loaded before the security check, since visibility depends on them.
		addRecipients(notifications);
				
		Notification n = notifications.get(0);
		
		// check security - does the user have the ability to see this notification
		CaseInsensitiveSet myGroupsAndId = AccessControlService.accessControlService.getUserWorkgroupsWithoutPublic();
		// The caller's own user name is added to their workgroups, so being the sender or a direct
		// USER recipient is enough.
		myGroupsAndId.add(getUserName());
		if (!isAllowedToSeeNotification(n, myGroupsAndId)) {
			throw new EmptyResultDataAccessException(1); 	// i.e. act as if there was no match found
		}
		
		// Attachments are listed only once access is confirmed, which is why upload, download and
		// removal treat this call as their authorization check.
		addAttachments(notifications);
		
		return n;
	}
	
	/**
	 * Maps a full notification_definition row; project_definition_sk read through getInt gives 0
	 * for a NULL column.
	 */
	static class NotificationMapper implements RowMapper<Notification> {
		@Override
	    public Notification mapRow(ResultSet rs, int rowNum) throws SQLException {
	    	Notification n = new Notification();
	    	n.setId(rs.getInt("notification_definition_sk"));
	    	n.setProjectId(rs.getInt("project_definition_sk"));
	    	n.setProcessTaskId(rs.getString("process_node_id"));
	    	n.setCreatedTime(rs.getTimestamp("created_dttm"));
	        n.setSentTime(rs.getTimestamp("sent_dttm"));
	    	n.setType(NotificationType.valueOfCode(rs.getString("notification_type")));
	    	n.setSender(rs.getString("sender"));
	    	n.setSubject(rs.getString("subject"));
	    	n.setTemplateId(rs.getString("template"));
	    	n.setMessage(rs.getString("message"));
	    	return n;
	    }
	}
	
	/**
	 * Issues one attachment listing per notification and replaces each notification's attachment
	 * list with the result.
	 */
	private void addAttachments(Collection<Notification> notifications) {
		// collect attachment details
		for (Notification n : notifications) {
			List<Attachment> attachments = AttachmentService.attachmentService.listAttachments(ObjectType.Notification, n.getId());
			n.setAttachments(attachments);
		}
	}

	/**
	 * Returns the visible notifications of one project in creation order, without message text or
	 * attachments.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<NotificationSummary> getNotificationSummaries(Integer projectKey)  {
		
		// A null key is treated as 0, the value createNotification leaves in place when no project
		// is given.
		if (projectKey == null) { projectKey = 0; }
		String sql = "SELECT notification_definition_sk "
				+ " , project_definition_sk "
				+ " , process_node_id "
				+ " , created_dttm "
				+ " , sent_dttm "
				+ " , notification_type "
				+ " , sender "
				+ " , subject"
				+ " FROM notification_definition"
				+ " WHERE project_definition_sk = " + projectKey
				+ " ORDER BY created_dttm";
		// Summary rows omit template and message, which NotificationSummaryMapper does not read.
		List<NotificationSummary> notifications = jdbcTemplate.query(sql, new NotificationSummaryMapper());
		
		// Recipients are loaded before the security filter for the same reason as in
		// getNotification.
		addRecipients(notifications);
		applySecurityFilter(notifications);
		
		return notifications;
	}
	
	/**
	 * Removes, in place, every summary the current user neither sent nor is listed on by name or
	 * by one of their workgroups. The public workgroup is left out of the set, so membership in it
	 * alone grants nothing.
	 */
	private void applySecurityFilter(List<NotificationSummary> notifications) {
		// iterate over current auth list and retain within the notification list any node that the specified user is supposed to see.
		CaseInsensitiveSet allowedGroupsPlusUser = AccessControlService.accessControlService.getUserWorkgroupsWithoutPublic();
		allowedGroupsPlusUser.add(getUserName());
		
		// Removal goes through the iterator so the list can be changed while it is walked.
		Iterator<NotificationSummary> itor = notifications.iterator();
		while (itor.hasNext()) {
			NotificationSummary ns = itor.next();
			if (!isAllowedToSeeNotification(ns, allowedGroupsPlusUser)) {				
				itor.remove();
			}
		}
	}
	
	/**
	 * True when the sender or any recipient string, across every field and type, is in the set;
	 * matching is case-insensitive, so "JSMITH" matches a user name "jsmith".
	 */
	private boolean isAllowedToSeeNotification(NotificationSummary ns, CaseInsensitiveSet allowedGroupsPlusUser) {
		
		if (allowedGroupsPlusUser.contains(ns.getSender())) {
			return true;
		}
		Map<RecipientField, Map<RecipientType, Set<String>>> recipientMap = ns.getRecipients();
		
		// Only names are compared: an EMAIL recipient grants access only if its literal string is
		// one of the user's names or groups.
		for (Map<RecipientType, Set<String>> typeMap : recipientMap.values()) {
			for (Set<String> recipients : typeMap.values()) {
				for (String recipient : recipients) {
					if (allowedGroupsPlusUser.contains(recipient)) {
						return true;
					}
				}
			}			
		}
		return false;
	}
	
	/**
	 * Maps the summary columns only; template and message are not part of the summary query.
	 */
	static class NotificationSummaryMapper implements RowMapper<NotificationSummary> {
		@Override
	    public NotificationSummary mapRow(ResultSet rs, int rowNum) throws SQLException {
	    	NotificationSummary n = new NotificationSummary();
	    	n.setId(rs.getInt("notification_definition_sk"));
	    	n.setProjectId(rs.getInt("project_definition_sk"));
	    	n.setProcessTaskId(rs.getString("process_node_id"));
	    	n.setCreatedTime(rs.getTimestamp("created_dttm"));
	    	n.setSentTime(rs.getTimestamp("sent_dttm"));
	    	n.setType(NotificationType.valueOfCode(rs.getString("notification_type")));
	    	n.setSender(rs.getString("sender"));
	    	n.setSubject(rs.getString("subject"));
	    	return n;
	    }
	}
	
	/**
	 * Overwrites a draft's project, task, subject, template, message and sent time, then replaces
	 * its recipients and returns the reread record. Requires a non-zero ID, a subject and an
	 * existing unsent row; each failure throws before anything is written.
	 */
	@Override
	@Transactional
	public Notification updateNotification(int notificationId, Notification notification) throws Exception {
		
		if (notificationId == 0) {
			throw new IllegalArgumentException("notification ID = 0");
		}
		if (!notification.isSubjectSpecified()) {
			throw new StressException("services.notification.no.subject.txt");
		}
		
		// Throws not-found for a missing row and StressException for a sent one, so sent
		// notifications cannot be edited.
		verifyNotificationExistsAndInDraftState(notificationId);
		
		// The path ID wins over any ID inside the body, so the UPDATE and recipient rows target
		// the path record.
		notification.setId(notificationId);
		
		// Tokens in subject and message are replaced before saving, so the stored text already has
		// resolved values.
		resolveVariablesInSubjectAndMessage(notification);

		String sql = "UPDATE notification_definition"
				+ "   SET project_definition_sk = :projectId"
				+ "     , process_node_id = :processTaskId"
				+ "     , subject = :subject"
				+ "     , template = :templateId"
				+ "     , message = :message"
				+ "     , sent_dttm = :sentTime"
				+ " WHERE notification_definition_sk = :id";

		// Named parameters are read from the bean's getters; :sentTime carries whatever sent time
		// the bean holds.
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(notification);
		
		namedParameterJdbcTemplate.update(sql, fileParameters);
		// Recipients are rewritten after the row update, within the same transactional call.
		saveRecipients(notification);

		// Rereading applies the visibility check again, so a user who removes themselves as sender
		// and recipient gets not-found here.
		return getNotification(notificationId);
	}

	/**
	 * Replaces variables in both subject and message using mappings for the notification's project
	 * and task, looked up from the database.
	 */
	private void resolveVariablesInSubjectAndMessage(Notification notification) {
		
		// Read through an int, so a null project ID would be unboxed here.
		int projectId = notification.getProjectId();
		String taskId =notification.getProcessTaskId();
		
		// First handle the case of a direct update. If the user has changed anything and the new values are derived from variables,
		// resolve those variables before attempting to save the data.
		Map<String, String> variableMappings = getTemplateVariableMappings(projectId, taskId);
		
		String subject = notification.getSubject();
		String message = notification.getMessage();
		
		// A null subject or message passes through unchanged.
		notification.setSubject(resolveTemplateVariables(subject, variableMappings));
		notification.setMessage(resolveTemplateVariables(message, variableMappings));
	}
	
	/**
	 * Execute SQL query to verify that:
	 * 	1.  the notification exists
	 * 	2.  the notification is still a draft (i.e. NOT sent_dttm)
	 *  
	 * @param notificationId
	 */
	private void verifyNotificationExistsAndInDraftState(int notificationId) {
		
		// Only sent_dttm is selected; NULL means the notification is still a draft.
		String sql = "SELECT sent_dttm"
				+ " FROM notification_definition"
				+ " WHERE notification_definition_sk = ?";
		// queryForList gives an empty list rather than an exception when the row is missing, which
		// is then turned into the same not-found exception getNotification uses.
		List<Timestamp> list = jdbcTemplate.queryForList(sql, Timestamp.class, notificationId);
		if (list.isEmpty()) {
			throw new EmptyResultDataAccessException(1);
		}
		Timestamp sentTimestamp = list.get(0);
		if (sentTimestamp != null) {
			throw new StressException("services.notification.cannot.modify.sent.txt");			
		}
	}

	/**
	 * Replaces all recipient rows of a notification: existing rows are deleted first and the
	 * current map is written back as one batch, so removed recipients disappear and duplicates
	 * cannot accumulate.
	 */
	private void saveRecipients(Notification notification) throws Exception {

		int notificationKey = notification.getId();

		jdbcTemplate.update(
				"DELETE FROM notification_recipient WHERE notification_definition_sk = ?",
											new Object[]{notification.getId()});

		Map<RecipientField, Map<RecipientType, Set<String>>> recipients = notification.getRecipients();		
		// One row per field, type and name; for example TO with users {a, b} and group {g} plus CC
		// with email {x} gives four rows.
		String sql = "INSERT INTO notification_recipient ( notification_definition_sk, recipient_field, recipient_type, recipient_nm ) VALUES ( :id, :field, :type, :name )";
		List<SqlParameterSource> paramsList = new ArrayList<SqlParameterSource>();
		
		for (Map.Entry<RecipientField, Map<RecipientType, Set<String>>> fieldMap : recipients.entrySet()) {
			// For each Possible Field Type ...
			String field = fieldMap.getKey().getCode();

			for (Map.Entry<RecipientType, Set<String>> typeMap : fieldMap.getValue().entrySet()) {
				// For each Possible Recipient Type ...
				String type = typeMap.getKey().getCode();
				
				for (String name : typeMap.getValue()) {
					// For each Recipient Name
					MapSqlParameterSource params = new MapSqlParameterSource();
					params.addValue("id", notificationKey);
					params.addValue("field", field);
					params.addValue("type", type);
					params.addValue("name", name);
					paramsList.add(params);
				}
			}
		}
		// The table name is passed along with the SQL to the shared batch helper.
		JdbcUtil.jdbcUtil.executeBatchUpdate(namedParameterJdbcTemplate, "NOTIFICATION_RECIPIENT", sql, paramsList);
	}
	
	/**
	 * Deletes a draft notification with its attachments; with bypassValidations the lookup,
	 * visibility and draft checks are all skipped.
	 */
	@Override
	@Transactional
	public void deleteNotification(int notificationKey, boolean bypassValidations) throws Exception {
		
		// Need to check status before deleting. If SENT, cannot be deleted.
		if (!bypassValidations) {
			// getNotification also enforces visibility, so an unseen notification cannot be
			// deleted unless validations are bypassed.
			Notification n = getNotification(notificationKey);
			if (!n.isDraft()) {
				throw new StressException("services.notification.cannot.delete.sent.txt");
			}
		}

		// Attachments go first, before the notification row they belong to.
		AttachmentService.attachmentService.deleteAttachments(ObjectType.Notification, notificationKey);		
		
		String sql = "DELETE FROM notification_definition "
	   			   + " WHERE notification_definition_sk "
	                + "= ?";
		
		jdbcTemplate.update(sql, new Object[]{notificationKey});
	}
	
	/**
	 * Deletes every notification of the given projects, first deleting each one's attachments and
	 * then the definition rows, with no draft or visibility checks.
	 */
	@Override
	@Transactional
	public void deleteProjectNotifications(List<Integer> projectKeys) {
		
		// BEGIN: Remove Attachments
		// Get and delete each attachment for each notification
		String getNotificationKeysSql = "SELECT notification_definition_sk "
				+ " FROM notification_definition "
	   			+ " WHERE " + Utils.toLists("project_definition_sk", projectKeys);
		
		// Keys are collected before the delete so the attachment cleanup can still address each
		// notification.
		List<Integer> nKeys = jdbcTemplate.queryForList(getNotificationKeysSql, Integer.class);
		for ( Integer nKey : nKeys ) {
			AttachmentService.attachmentService.deleteAttachments(ObjectType.Notification, nKey);
		}
		// END: Remove Attachments
		
		String deleteSql = "DELETE FROM notification_definition "
		   			+ " WHERE " + Utils.toLists("project_definition_sk", projectKeys);

		jdbcTemplate.execute(deleteSql);
		return;
	}

	/**
	 * Creates the notification row in the database and obtains its generated key.
	 * 
	 * @param type
	 * @param projectId
	 * @param processTaskId
	 * @return created {@link Notification} with populated ID
	 * @throws Exception
	 */
	@Override
	@Transactional
	public Notification createNotification(NotificationType type, Integer projectId, String processTaskId) throws Exception {
		
		// Inserts a new draft row with created time, current user as sender, type and optional
		// project and task, and returns the bean with the generated key set. sent_dttm stays NULL,
		// so the record is a draft.
		Notification notification = new Notification();
		
		notification.setCreatedTime(new Timestamp(System.currentTimeMillis()));
		notification.setSender(getUserName());
		notification.setType(type);
		// A task ID is only kept when a project is given; without a project both stay unset.
		if (projectId != null && projectId != 0) {
			notification.setProjectId(projectId);
			if (processTaskId != null && processTaskId.length() > 0) {
				notification.setProcessTaskId(processTaskId);
			}
		}
		
		// The type code is concatenated as a literal, while the other values are bound from the
		// bean.
		String sql = "INSERT INTO notification_definition (created_dttm, sender"
						+ " , notification_type, project_definition_sk, process_node_id"
						+ ") VALUES (:createdTime, :sender, '"+type.getCode()+"', :projectId, :processTaskId"
						+ ")";
		
		// Property names must match the :placeholders, so :createdTime reads getCreatedTime() and
		// so on.
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(notification);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		
		// Naming the key column tells the driver which generated value to return.
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "notification_definition_sk" });
		// The key map is read by column name; the key is cast through Number because drivers
		// return different numeric types.
		int nKey = ((Number) keyHolder.getKeys().get("notification_definition_sk")).intValue();
		notification.setId(nKey);
		
		return notification;
	}

	@Override
	@Transactional
	public Attachment uploadAttachment(int notificationKey, String name, InputStream inputStream) throws Exception {
		Notification n = getNotification(notificationKey); // this is sufficient for confirming authorization
		if (!n.isDraft()) {
			throw new StressException("services.notification.cannot.modify.sent.txt");
		}
		
		// discover iteration from project and use that for the attachment
		List<Integer> iNumList = jdbcTemplate.queryForList("SELECT p.current_iteration_no"
							+ " FROM project_definition p"
							+ " JOIN notification_definition n ON n.project_definition_sk = p.project_definition_sk"
							+ " WHERE n.notification_definition_sk = ?", Integer.class,
							notificationKey);
		// A notification with no project yields no row, so the attachment gets iteration 0;
		// otherwise it takes the project's current iteration.
		int iterationNum = (iNumList.isEmpty() ? 0 : iNumList.get(0));
		
		// The given name is used both as the attachment's name and as its second name argument.
		return AttachmentService.attachmentService.createAttachment(ObjectType.Notification, notificationKey,
					name, name, iterationNum, inputStream);
	}

	/**
	 * Streams an attachment to the response after checking that the caller can see the
	 * notification and that the attachment belongs to it.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public void downloadAttachment(int notificationKey, int attachmentKey, HttpServletResponse response) throws Exception {
		Notification n = getNotification(notificationKey); // this is sufficient for confirming authorization
		// Stops a visible notification's key from being used to fetch an attachment of some other
		// object.
		verifyAttachmentOfNotification(n, attachmentKey);
		AttachmentService.attachmentService.downloadDocumentFromAttachment(attachmentKey, response);
	}

	/**
	 * Verify that the attachment is one of the notification's attachments.
	 * 
	 * @param n the notification, with its attachments
	 * @param attachmentKey
	 */
	private void verifyAttachmentOfNotification(Notification n, int attachmentKey) {
		// Compares keys against the list loaded by getNotification; an empty list means no
		// attachment passes.
		for (Attachment a : n.getAttachments()) {
			if (a.getAttachmentKey() == attachmentKey) {
				return;
			}
		}
		// Same not-found exception as a missing notification, so a foreign attachment key looks
		// absent.
		throw new EmptyResultDataAccessException(1); 	// i.e. act as if there was no match found
	}

	/**
	 * Removes one attachment from a visible draft; sent notifications and attachments of other
	 * objects are refused.
	 */
	@Override
	@Transactional
	public void removeAttachment(int notificationKey, int attachmentKey) throws Exception {
		Notification n = getNotification(notificationKey);
		if (!n.isDraft()) {
			throw new StressException("services.notification.cannot.modify.sent.txt");
		}
		verifyAttachmentOfNotification(n, attachmentKey);
		AttachmentService.attachmentService.deleteAttachment(attachmentKey);
	}
	
	/**
	 * Reacts to a status change of process nodes: an action equal to the ACTIVE code means the
	 * nodes are being activated, any other code means they are ending. Start and end rules send at
	 * once in the matching direction; all other rules are queued for the poller on activation, and
	 * task-scoped ones are dequeued otherwise.
	 */
	@Override
	public void applyRulesForTask(final int actionKey, final int processKey, String... nodeIds) {
		// Get a list of the process rules that match the node ID.
		// Specifically, match the node ID + standard workflow rules.
		final boolean activatingNodes = (actionKey == EProcessDefnStatus.ACTIVE.getCode()); 

		// Selects rules on the given nodes plus the process definition's workflow-scoped
		// TASK_STARTED and TASK_ENDED rules. A workflow rule matches every node row, so it comes
		// back once per requested node, carrying that node's process_node_id as its task ID.
		String sql = "SELECT pdx.project_definition_sk" 
				+ "     , pdn.process_node_id"
				+ "     , nr.process_def_node_rule_sk"
				+ "     , nr.process_def_sk"
				+ "     , nr.event_type"
				+ "     , nr.rule_type"
				+ "     , nr.days"
				+ "     , nr.recipients_to"
				+ "     , nr.recipients_cc"
				+ "     , nr.subject"
				+ "     , nr.template"
				+ "     , nr.message"
				+ "     , null AS last_executed_dttm" // placeholders so that the columns read by the mapper exist
				+ "     , 0 AS notification_active_rule_sk"
				+ "  FROM process_def_node pdn" 
				+ "  JOIN process_def_node_rule nr ON" 
				+ "         (" 
				+ "            ( nr.process_def_sk = pdn.process_def_sk AND nr.process_node_id = pdn.process_node_id )" 
				+ "             OR" // startRule may be defined on startTask OR endTask of parent task
				+ "            ( nr.process_def_sk = pdn.process_def_sk AND nr.rule_type = 'WORKFLOW' AND nr.event_type IN ('TASK_STARTED','TASK_ENDED') )" 
				+ "         )"
				+ "  JOIN process_def_x_project pdx ON pdx.process_def_sk = pdn.process_def_sk" 
				+ "                                AND pdx.process_def_x_project_sk = " + processKey 
				+ " WHERE " + Utils.toLists("pdn.process_node_id", nodeIds, Utils.VM.Parens, Utils.VM.Quote) 
				+ "   AND process_def_x_project_sk = " + processKey;
		
		// NotificationRuleMapper reads every column, which is why the query selects the two
		// constant placeholder columns.
		List<NotificationRule> notificationRules = jdbcTemplate.query(sql, new NotificationRuleMapper()); 
		
		log.debug("Found "+notificationRules.size()+" notification rules associated with task "+Arrays.toString(nodeIds));
		
		// Rules run in query order; an exception from an immediate send propagates and stops the
		// remaining rules.
		for (NotificationRule nr : notificationRules) {
			
			switch(nr.getEventType()) {
			// A start rule sends only when nodes are being activated.
			case TaskStarted:
				// TODO: need process map rule definitions to know if caller of this method
				//      is acting on behalf of the start or endTask of the current node
				if (activatingNodes) { sendNotification(nr); } break;
			// An end rule sends only when nodes are not being activated.
			case TaskEnded:
				if (!activatingNodes) { sendNotification(nr); } break;
			// Activation always queues the rule; when nodes end, only task-scoped rules are
			// removed, so workflow-scoped rules stay queued.
			default: // must be TASK_ACTIVE, TASK_DUE, or TASK_PASSED_DUE 
				if (activatingNodes) {
					activateRule(nr, processKey);
				} else {
					if (nr.getRuleType() == RuleType.Task) {
						log.debug("Removing rule from active queue; notification rule: "+nr);
						deactivateRule(nr, processKey);
					}
				}				
			}
		}
		return;
	}
	
	/**
	 * Builds, saves and sends a system-generated notification from a rule. Recipients come from
	 * the rule or fall back to the node's owners; subject and message come from the rule or a
	 * default and a template, each with variables resolved. Validation failures are rethrown
	 * unchanged and any other exception is wrapped in StressException.
	 */
	private void sendNotification(NotificationRule nr) {
		
		log.debug("Sending immediate message; notification rule "+nr);
		try {
			// create new notification ...
			int projectId = nr.getProjectId();
			String processTaskId = nr.getProcessTaskId();
			// createNotification records the current user as sender; that value is replaced just
			// below.
			Notification n = createNotification(NotificationType.SYSTEM_GENERATED,
								projectId, processTaskId);
			// The configured system address is preferred; when it is empty the current user's name
			// becomes the sender.
			String fromAddress = mailer.getSystemDefaultFromEmailAddress();
			if (fromAddress == null || fromAddress.length() == 0) {
				fromAddress = getUserName();
			}
			n.setSender(fromAddress);
			
			// The node supplies the owners used for default recipients and $TASK_OWNERS$, and the
			// label used for $TASK_NAME$.
			ProcessDefnNode node = ProcessOrchestrationService.processOrchestrationService
					.getProcessDefinitionNode(nr.getProcessDefnKey(), nr.getProcessTaskId());
			String nodeOwners = node.getUserRole();
			String nodeName = node.getNodeLabel();

			// resolve the rule-specified values into the notification, starting with the recipient list, followed by the subject/message ...			
			
			initializeNotificationRecipientsUsingRule(n, nr, nodeOwners);
			
			// Without a rule subject, the default yields e.g. "Budget 2 -- task_7" for project
			// name Budget 2 and task task_7.
			String rawSubject = (nr.isSubjectSpecified()) ? nr.getSubject() : "$PROJECT_NAME$ -- $TASK_ID$";
			n.setSubject(resolveTemplateVariables(rawSubject, projectId, processTaskId, nodeName, nodeOwners));
			
			// A rule message is resolved with the node's name and owners already at hand.
			if (nr.isMessageSpecified()) {
				n.setMessage(resolveTemplateVariables(nr.getMessage(), projectId, processTaskId, nodeName, nodeOwners));
			} else {
				// Otherwise the template is looked up by name, and its variables are resolved
				// through the database lookup of node name and owners.
				String rawContent = getTemplateContent(TemplateField.Name, nr.getTemplate());
				n.setMessage(resolveTemplateVariables(rawContent, projectId, processTaskId));
			}
			
			// Saving first both persists the draft and checks it has a subject; it re-resolves
			// variables, which leaves already resolved text unchanged unless a value still
			// contains a token.
			updateNotification(n.getId(), n);
			// The draft is sent directly, since updateNotification has just confirmed it exists
			// and is unsent.
			sendDraftNotification(n);
		} catch (StressValidationException sve) {
			throw sve;
		} catch (Exception e) {
			throw new StressException(e);
		}
    }
	
	/**
	 * Fills TO from the rule or, when blank, from the node owners; fills CC only when the rule has
	 * one. Entries may be separated by commas or semicolons, and the mailer splits the raw names
	 * into users, groups and emails.
	 */
	private void initializeNotificationRecipientsUsingRule(Notification n,NotificationRule nr, String nodeOwners) {
		String toRecipients = nr.getToRecipients();
		if (toRecipients == null || toRecipients.trim().length() == 0) {
			toRecipients = nodeOwners;
		}
		// Semicolons become commas so a single split handles both separators; "a;b,c" yields a, b
		// and c.
		toRecipients = toRecipients.replaceAll(";", ",");
		Map<RecipientField, Map<RecipientType, Set<String>>> recipients = new TreeMap<RecipientField, Map<RecipientType,Set<String>>>();
		Map<RecipientType, Set<String>> rMap = mailer.categorizeGroupsNamesAndEmails(toRecipients.split(","));
		recipients.put(RecipientField.TO, rMap);
		
		String ccRecipients = nr.getCcRecipients();
		// A blank CC leaves the CC field out of the map entirely.
		if (ccRecipients != null && ccRecipients.trim().length() > 0) {
			ccRecipients = ccRecipients.replaceAll(";", ",");
			rMap = mailer.categorizeGroupsNamesAndEmails(ccRecipients.split(","));
			recipients.put(RecipientField.CC, rMap);			
		}
		n.setRecipients(recipients);
	}
	
	/**
	 * Save an active rule record that can be retrieved by the polling service.
	 *
	 *  @param nr
	 *  @param processKey process_def_x_project_sk
	 */
	private void activateRule(NotificationRule nr, int processKey) {
		// Inserts one queue row keyed by node, project-process link and rule; last_executed_dttm
		// is not set, so the poller picks the rule up on its next run.
		log.debug("Activating rule for asynchronous polling; notification rule: "+nr);
		
		String sql = "INSERT INTO notification_active_rule ( process_node_id, process_def_x_project_sk, process_def_node_rule_sk)"
				+ " VALUES( ?, ?, ?)";

		jdbcTemplate.update(sql, new Object[] { nr.getProcessTaskId(), processKey, nr.getId()});
	}
	
	/**
	 * Stamps the queue row with the current time so getActiveRules skips it until the reminder
	 * interval has passed again.
	 */
	private void updateLastExecutedTimestamp(NotificationRule nr) {
		String sql = "UPDATE notification_active_rule"
				+ "   SET last_executed_dttm = ?"
				+ " WHERE notification_active_rule_sk = ?";
		
		int rowsUpdated = jdbcTemplate.update(sql, new Object[] { new Date(), nr.getActiveRuleId() });
		
		// the update count is only checked for databases other than Oracle
		if ( !JdbcUtil.jdbcUtil.isOracle() && rowsUpdated != 1 ) { 
			throw new IllegalStateException("No NotificationRule with notification_active_rule_sk="+nr.getActiveRuleId());
		}
	}
	/**
	 * Deletes the queue row for this node, project-process link and rule, so the poller stops
	 * evaluating it.
	 */
	private void deactivateRule(NotificationRule nr, int processKey) {
		log.debug("Deactivating notification rule : " + nr);

		String sql = "DELETE FROM notification_active_rule"
			    + " WHERE process_node_id = ?"
			    + "   AND process_def_x_project_sk = ?"
			    + "   AND process_def_node_rule_sk = ?";
		
		jdbcTemplate.update(sql, new Object[] { nr.getProcessTaskId(), processKey, nr.getId()});
	}

	/**
	 * Inserts one rule row per list entry for the given process definition, as a single batch;
	 * event and rule types are stored as their codes, the form read back by
	 * NotificationRuleMapper.
	 */
	@Override
	public void saveNotificationRules(int processDefinitionKey, List<NotificationRule> notificationRules) {

		String notificationRuleInsertSql = "INSERT INTO process_def_node_rule( process_def_sk"
						+ ", process_node_id, event_type, rule_type"
						+ ", days, recipients_to, recipients_cc, subject"
						+ ", template, message) VALUES ("
						+ " :processDefnKey, :processTaskId, :eventType, :ruleType"
						+ ", :days, :recipientsTO, :recipientsCC, :subject"
						+ ", :template, :message)";

		List<SqlParameterSource> paramsList = new ArrayList<SqlParameterSource>();

		for (NotificationRule rule : notificationRules) {
			MapSqlParameterSource params = new MapSqlParameterSource();
			params.addValue("processDefnKey", processDefinitionKey);
			params.addValue("processTaskId", rule.getProcessTaskId());
			params.addValue("eventType", rule.getEventType().getCode());
			params.addValue("ruleType", rule.getRuleType().getCode());
			params.addValue("days", rule.getDays());
			params.addValue("recipientsTO", rule.getToRecipients());
			params.addValue("recipientsCC", rule.getCcRecipients());
			params.addValue("subject", rule.getSubject());
			params.addValue("template", rule.getTemplate());
			params.addValue("message", rule.getMessage());
			paramsList.add(params);
		}

		JdbcUtil.jdbcUtil.executeBatchUpdate(namedParameterJdbcTemplate, "PROCESS_DEF_NODE_RULE", notificationRuleInsertSql, paramsList);
	}
	
	/**
	 * Runs every 300000 ms (five minutes), first 60000 ms (one minute) after startup. Each due
	 * queued rule is checked against its task dates, sending where due, and is stamped as
	 * executed.
	 */
	@Override
	@Transactional
	@Scheduled(fixedRateString = "300000", initialDelayString = "60000")
	public void processActiveNotificationRules() {
		
		// One time value is used for every rule in the run, so all comparisons share the same
		// instant.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		log.debug("Waking up to process active notification rules. Current time is : "+now);
		
		// Tracks whether this run created the session, so only a session made here is destroyed
		// afterwards.
		boolean destroySessionAfterUse = false;
		try {
	        RiskSession session = RiskSessionHolder.getSession();
	        // A scheduler thread normally has no bound session, so a trusted one is created for
	        // the configured user.
	        if (session == null) {
	            session = createTrustedUserSession();
	            destroySessionAfterUse = true;
	        }
	        log.debug("Running as: " + session.getUser().getName());
			
			Collection<NotificationRule> activeRules = getActiveRules();
			log.debug("Found "+activeRules.size()+" active notification rules to process");
			
			// Returning here still runs the finally block, so a session created above is still
			// destroyed.
			if ( activeRules.size() == 0) { return; }
				
			// Built once per run: for each project that has due rules, a map from task ID to
			// planned and actual dates for tasks with no status or an ACTIVE status.
			Map<Integer,  Map<String, TaskDateInfo>> activeTaskMap = getCurrentlyActiveTasksAcrossAllProjects(activeRules);
			int totalRules = activeRules.size();
			int currentRule = 0;
			
			for ( NotificationRule nr : activeRules ) {
				currentRule++;
				log.debug("Processing rule "+currentRule+" of "+totalRules+"\n"+nr+"\n");
			
				try {
					int projectId = nr.getProjectId();
				
					// A missing project or task entry throws IllegalStateException, which the
					// inner catch logs so the next rule is still processed; the rule is then not
					// stamped.
					Map<String, TaskDateInfo> activeTaskMapForProject = activeTaskMap.get(projectId);
					if (activeTaskMapForProject == null) {
						throw new IllegalStateException ("no entry in activeTaskMap for projectId="+projectId);
					}
				
					RuleType scopeOfRule = nr.getRuleType();
					// A task-scoped rule is checked only against its own task.
					if ( scopeOfRule == RuleType.Task ) {
						String taskId = nr.getProcessTaskId();
						TaskDateInfo tInfo = activeTaskMapForProject.get(taskId);
						if (tInfo== null ) {
							throw new IllegalStateException ("no entry in activeTaskMap for projectId="+projectId+", taskId="+taskId);
						}
						processNotificationRule(nr, now, tInfo);
					} else { // not (scopeOfRule == RuleType.Task)  ==> therefore a workflow is in play here
					
						// A workflow-scoped rule is checked against every active task of its
						// project, so one rule can send one notification per task.
						for ( Map.Entry<String,TaskDateInfo> entry : activeTaskMapForProject.entrySet() ) {
							String taskId = entry.getKey();
							TaskDateInfo tInfo = entry.getValue();
							// The task ID is rewritten on the shared rule object so each send
							// targets the current task; after the loop it holds the last task's
							// ID.
							nr.setProcessTaskId(taskId);
							processNotificationRule( nr, now, tInfo );
						}
					}
				
					// Stamped after all its tasks are handled, since processNotificationRule logs
					// its own failures instead of throwing.
					updateLastExecutedTimestamp(nr);
							
				} catch (IllegalStateException e) {					
					log.error("Failure while processing notification rule "+currentRule+" of "+totalRules+" : "+nr, e);						
				}
			}
		} catch (BadSqlGrammarException e) {
			
			// Do not display the full stack trace.
			log.warn("Wheels fell off in the notification processing thread."
					+ "\nIf this is a dev environment and the database is being rebuilt while the midtier is up,"
					+ "\nwe probably just pulled the rug out from under ourselves"
					+ "\nand you can safely ignore the following:"
					+ "\n"+e.getLocalizedMessage());
			// The full stack trace is logged only at trace level.
			log.trace("Details of failure in NotificationService.processActiveNotificationRules()", e);
		} catch (Exception e) {					
			log.error("Failure while processing active notification rules", e);				
		} finally {			
			// Clears the security context and unbinds the session only when this run created them.
			if (destroySessionAfterUse) {				
				destroyCurrentSession();
			}
		}
	}

	/**
	 * Cache task start, end, and actual start info.  (We need them and don't want to repeat calculations.)
	 * 
	 * @param projectTaskDateMap
	 * @param projectId
	 * @param taskId
	 * @param plannedStart
	 * @param plannedEnd
	 * @param actualStartDate - null if the task has not yet started
	 */
	private void addToMap(Map<Integer,Map<String, TaskDateInfo>> projectTaskDateMap,
			int projectId, String taskId, Date plannedStart, Date plannedEnd, Date actualStartDate) {

		// Adds one task's dates under its project, creating the project's inner TreeMap on first
		// use; a second entry for the same project and task throws.
		if (log.isDebugEnabled()) {
			log.debug("Adding to map: projectId="+projectId+", taskId="+taskId
					+", plannedStart="+plannedStart+", plannedEnd="+plannedEnd+", actualStartInMillis="+actualStartDate);
		}
		
		Map<String, TaskDateInfo> nodeMap = projectTaskDateMap.get(projectId);
		if (nodeMap == null) {
			nodeMap = new TreeMap<String, TaskDateInfo>(); 
			projectTaskDateMap.put(projectId, nodeMap);
		}
		// A duplicate means the query returned the same project and node twice; throwing here
		// stops the current poll run, because the callback runs outside the per-rule catch.
		if (nodeMap.containsKey(taskId)) {
			throw new IllegalStateException("DUPLICATE: nodeMap for projectId="+projectId+" already contains an info object for taskId="+taskId);
		}
		nodeMap.put(taskId, new TaskDateInfo(plannedStart, plannedEnd, actualStartDate));
	}
	
	/**
	 * Process the notification rule against the dates of its task and send a notification when it is due.
	 * 
	 * @param nr
	 * @param now
	 * @param tInfo
	 */
	private void processNotificationRule(NotificationRule nr, Date now, TaskDateInfo tInfo) {
		
		// Compares now with a task date moved by the rule's day count and sends when due; any
		// exception, including one from sending, is only logged so the caller goes on.
		try {
			int offsetInDays = nr.getDays();
			EventType eventType = nr.getEventType();
			switch (eventType) {
	        // Sends once now is past the actual start plus days; with days 3, a task started on
	        // day 10 triggers once now passes day 13.
	        case TaskActive: {
	        	Date latestAllowedActiveDate = DateHelper.addDays(tInfo.getActualStartDate(), offsetInDays);
	        	if (now.after(latestAllowedActiveDate)) { 
	        		sendNotification(nr); 
	        	}
	        	break;
	        }
	        // Sends when the planned end is no later than now plus days; with days 2 and an end 36
	        // hours away, now plus 48 hours is past the end, so it sends.
	        case TaskDue: {
	        	Date tasksEndDate = tInfo.getPlannedEndDate();
	        	Date earliestAllowedEndDate = DateHelper.addDays(now, offsetInDays);
	        	if (!tasksEndDate.after(earliestAllowedEndDate)) {
	        		sendNotification(nr);
	        	}
	        	break;
	        }
	        // Sends when now is at or past the planned end plus days; with days 1, an end 30 hours
	        // ago sends, while an end 20 hours ago waits four more hours.
	        case TaskPastDue: {
	        	Date tasksEndDate = tInfo.getPlannedEndDate();
	        	Date latestPossibleEndDate = DateHelper.addDays(tasksEndDate, offsetInDays);
	        	if (!now.before(latestPossibleEndDate)) {
	        		sendNotification(nr);
	        	}
	        	break;
	        }
	        default:
	           log.warn("Unexpected notification event type: "+eventType.getCode()+". Ignoring rule: "+nr);
			}
		} catch (Exception e) {
			log.error("Failure while processing "+nr, e);
		}
	}

	/**
	 * Builds the project-to-task-dates map used by the poller. Planned dates come from the process
	 * orchestration service, loaded once per project; actual start dates come from each node's
	 * most recent process log entry in one SQL query.
	 */
	private Map<Integer,Map<String, TaskDateInfo>> getCurrentlyActiveTasksAcrossAllProjects(Collection<NotificationRule> activeRules) {
		
		// (1)  Iterate over active rules and get the Unique set of all Projects that have active rules.
		// (2)  Then retrieve the process node information on a project-by-project basis, and build a map
		//    of project IDs :: map<NodeID::ProcessDefnNode)  
		
		Map<Integer, Map<String, ProcessDefnNode>> projectsWithRules = new TreeMap<Integer, Map<String, ProcessDefnNode>>();
		// A project's node map is fetched for the first rule seen in it, using that rule's process
		// definition key; later rules of the same project reuse it.
		for ( NotificationRule nr : activeRules) {
			int projectId = nr.getProjectId();
			if ( !projectsWithRules.containsKey(projectId) ) {
				// TODO: to maximize use of cache, MAYBE bypass process_node_id and get them all
				Map<String,ProcessDefnNode> nodeMap = ProcessOrchestrationService.processOrchestrationService
						.getProcessNodesWithPlannedDates(nr.getProcessDefnKey(), projectId);
				projectsWithRules.put(projectId, nodeMap);
			}
		}
		
		/**
		 *  For Any active process... by process, find ...
		 *     (a) most recent log entry by process node id, and
		 *     (b) planned start and end dates
		 */
		
 		String sql = "WITH with_log"
				+ " AS ("
				+ "  SELECT process_def_x_project_sk, process_node_id, process_log_sk, log_dttm AS dttm, iteration_no, process_def_action_sk AS log_status_sk"
				+ "     FROM process_log"
				+ "    WHERE process_log_sk IN ( SELECT Max(process_log_sk) log_sk FROM process_log p GROUP BY process_def_x_project_sk, process_node_id )"
				+ " )"
				+ "   SELECT pd.project_definition_sk,"
				+ "          d.process_node_id,"
				+ "          COALESCE(with_log.iteration_no, pd.current_iteration_no) iteration_no,"
				+ "          a.process_def_action_sk,"
				+ "          a.status_cd,"
				+ "          a.status_label_nm,"
				+ "          with_log.dttm,"
				+ "          with_log.log_status_sk"
				+ "     FROM" + " process_def_node d"
				+ "     JOIN process_def_x_project p ON d.process_def_sk = p.process_def_sk"
				+ "     JOIN project_definition pd ON p.project_definition_sk = pd.project_definition_sk"
				+ " LEFT JOIN process_node pn ON pn.process_node_id = d.process_node_id"
				+ " 						AND pn.process_def_x_project_sk = p.process_def_x_project_sk"
				+ " LEFT JOIN with_log ON with_log.process_node_id = d.process_node_id"
				+ " 						AND with_log.process_def_x_project_sk = p.process_def_x_project_sk"
				+ " LEFT JOIN process_def_action a ON pn.process_def_action_sk = a.process_def_action_sk"
				+ "    WHERE ( a.status_cd IS NULL OR a.status_cd = " + EProcessDefnStatus.ACTIVE.getCode() + ")"
				+ "      AND " +Utils.toLists("pd.project_definition_sk", projectsWithRules.keySet())
				+ "    ORDER  BY pd.project_definition_sk, d.process_node_id";
		
		// The callback fills this map; it must be final to be used inside the anonymous class.
		final Map<Integer,  Map<String, TaskDateInfo>> projectTaskDateMap = new TreeMap<Integer,  Map<String, TaskDateInfo>>();
		// Rows are ordered by project and node, so each project's tasks are added together.
		jdbcTemplate.query(sql, new RowCallbackHandler() {
			
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				
				int projectId = rs.getInt("project_definition_sk");
				String taskId = rs.getString("process_node_id");
				// The latest log time of the node is used as its actual start; it is null when the
				// node has no log entry.
				Date startDate = rs.getDate("dttm");
				log.debug("ProjectID="+projectId+", taskId="+taskId+", actualStartDate="+startDate);				
				
				Map<String, ProcessDefnNode> nodeMap = projectsWithRules.get(projectId);
				// A row whose project or node is absent from the orchestration data throws, which
				// ends the whole query and the current poll run.
				if ( nodeMap == null ) {
					throw new IllegalStateException("nodeMap contains no nodes for projectId="+projectId);
				}
				ProcessDefnNode node = nodeMap.get( taskId );
				if ( node == null ) {
					throw new IllegalStateException("nodeMap contains no '"+taskId+"' task node for projectId="+projectId);					
				}
				
				// Planned dates come from the orchestration node, and the actual start from the
				// log.
				addToMap(projectTaskDateMap, projectId, taskId, node.getPlannedStartDate(), node.getPlannedEndDate(), startDate);
			}
			
		});
		return projectTaskDateMap;
	}

	/**
	 * Holds the planned start, planned end and actual start of one task for the poller's date
	 * checks; instances are never changed after construction.
	 */
	static class TaskDateInfo {
		
		private Date plannedStartDate;
		private Date plannedEndDate;
		private Date actualStartDate;
		
		public TaskDateInfo(Date plannedStartDate, Date plannedEndDate, Date actualStartDate) {
			this.plannedStartDate = plannedStartDate;
			this.plannedEndDate = plannedEndDate;
			this.actualStartDate = actualStartDate;
		}
		public Date getPlannedStartDate() {
			return plannedStartDate;
		}
		public Date getPlannedEndDate() {
			return plannedEndDate;
		}
		public Date getActualStartDate() {
			return actualStartDate;
		}		
		/**
		 * A task counts as active once an actual start date is known.
		 */
		public boolean isActive() {
			return actualStartDate != null;
		}
	}
	
	/**
	 * Sets the user ID under which createTrustedUserSession creates its session; it must be set
	 * before the poller first needs a session.
	 */
	public void setSessionUserId(String sessionUserId) {
		this.sessionUserId = sessionUserId;
	}
	/**
	 * Create a new session for the configured user id and bind it to the current thread,
	 * so that background work such as the processing of notification rules can run.
	 */	
	public RiskSession createTrustedUserSession() {
		// Creates a session for the configured user in the default locale, binds it to this
		// thread, and installs the injected security context; any failure is rethrown unchecked.
		try {
			log.debug("Creating new session for thread " + Thread.currentThread().getName());

	        // The session is bound to the thread so that getSession() calls made while sending and
	        // resolving variables find it.
	        RiskSession session = trustedUserSessionFactory.createSession(sessionUserId, Locale.getDefault());
	        RiskSessionHolder.setSession(session);
			
	        // Establish the SecurityContext state for the util session
	        log.debug("Setting up security context for new session");
	        securityContext.getAuthentication();
	        // The injected context becomes this thread's context until destroyCurrentSession
	        // clears it.
	        SecurityContextHolder.setContext(securityContext);
	        
	        return session;
		} catch (Exception e) {
			// Wrapping in RuntimeException lets the poller's generic catch log the failure.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Undoes createTrustedUserSession for the current thread: clears the security context,
	 * destroys the bound session and unbinds it. Requires a session bound to the thread.
	 */
	public void destroyCurrentSession() {
		log.info("Destroying session for thread " + Thread.currentThread().getName());
		
		//security context
		SecurityContextHolder.clearContext();
		
        // util session
        RiskSessionHolder.getSession().destroy();
        // Unbinding prevents the destroyed session from being found by later work on this pooled
        // thread.
        RiskSessionHolder.setSession(null);		
	}

	/**
	 * Returns the queued rules that have never run or last ran longer ago than the configured
	 * reminder interval, with project and process definition joined in.
	 */
	@Override
	public Collection<NotificationRule> getActiveRules() {		
		
		// The project comes from the queue row's project-process link, and rows are ordered by
		// last execution time.
		String sql = "SELECT nar.last_executed_dttm" 
				+ "     , nar.notification_active_rule_sk" 
				+ "     , pdxp.project_definition_sk" 
				+ "     , nr.process_def_sk" 
				+ "     , nr.process_node_id" 
				+ "     , nr.process_def_node_rule_sk" 
				+ "     , nr.event_type" 
				+ "     , nr.rule_type" 
				+ "     , nr.days" 
				+ "     , nr.recipients_to" 
				+ "     , nr.recipients_cc" 
				+ "     , nr.subject" 
				+ "     , nr.template" 
				+ "     , nr.message" 
				+ "  FROM process_def_node_rule nr"
				+ "  JOIN notification_active_rule nar ON nar.process_def_node_rule_sk = nr.process_def_node_rule_sk" 
				+ "  JOIN process_def_x_project pdxp ON pdxp.process_def_x_project_sk = nar.process_def_x_project_sk" 
				+ " WHERE nar.last_executed_dttm IS NULL OR nar.last_executed_dttm < ?"
				+ " ORDER BY nar.last_executed_dttm";
		
		 Calendar cal = Calendar.getInstance();
		 cal.setTimeInMillis(System.currentTimeMillis());
		 int reminderIntervalInDays = AppSettings.getNotificationReminderInterval();
		 // Moves the current time back by the interval in days; with an interval of 1, a rule last
		 // run 30 hours ago is due and one run 10 hours ago is not.
		 cal.add(Calendar.DAY_OF_YEAR, -reminderIntervalInDays);
		 Timestamp latestLastExecutionTime = new Timestamp(cal.getTimeInMillis());		
		
		// The cutoff is bound as the single ? parameter; with five-minute polling, a rule thus
		// runs at most about once per interval.
		List<NotificationRule> notificationRules = jdbcTemplate.query(sql, new Timestamp[] {latestLastExecutionTime}, new NotificationRuleMapper());
		
		return notificationRules;
	}

	/**
	 * Maps a rule row; every column listed here must be present in the result, which is why
	 * applyRulesForTask selects constant placeholders for the queue columns.
	 */
	static class NotificationRuleMapper implements RowMapper<NotificationRule> {
		@Override
	    public NotificationRule mapRow(ResultSet rs, int rowNum) throws SQLException {
	    	NotificationRule nr = new NotificationRule();

	    	// A NULL last execution stays null, and a NULL active rule key reads as 0 through
	    	// getInt.
	    	nr.setLastExecuted(rs.getTimestamp("last_executed_dttm"));
	    	nr.setActiveRuleId( rs.getInt("notification_active_rule_sk") );
	    	nr.setProjectId(rs.getInt("project_definition_sk"));
	    	nr.setProcessDefnKey(rs.getInt("process_def_sk"));
	    	nr.setProcessTaskId(rs.getString("process_node_id"));
	    	nr.setId(rs.getInt("process_def_node_rule_sk"));
	    	
	    	nr.setEventType(EventType.valueOfCode(rs.getString("event_type")));
	    	nr.setRuleType(RuleType.valueOfCode(rs.getString("rule_type")));
	    	nr.setDays(rs.getInt("days"));
	    	nr.setToRecipients(rs.getString("recipients_to"));
	    	nr.setCcRecipients(rs.getString("recipients_cc"));
	    	nr.setSubject(rs.getString("subject"));
	    	nr.setTemplate(rs.getString("template"));
	    	nr.setMessage(rs.getString("message"));
	    	
	    	return nr;
	    }
	}
}

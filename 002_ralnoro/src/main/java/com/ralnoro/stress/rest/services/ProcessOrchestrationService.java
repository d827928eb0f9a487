/*
 * Keeps project workflows in SQL tables through one JdbcTemplate. A definition lives in
 * process_def with its nodes, actions and transitions; each project's running copy is a
 * process_def_x_project row with one process_node row per definition node. Workbook import writes
 * a definition and export writes one back in the same sheet layout, and createProcess copies a
 * definition's nodes before completing its top-level start node. Actions flow from updateTask into
 * complete, which activates successors through activate, and activating an end node calls complete
 * again. setStatus is the one place that writes a node status, and it logs every change.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.mapper.DataPointValueMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessDefMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessDefnNodeMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessDefnNodeTransMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessLogEntryMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessNodeActionMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessNodeCommentMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessNodeMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessTaskMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.process.bean.AccessDirective;
import com.ralnoro.stress.process.bean.ENodeType;
import com.ralnoro.stress.process.bean.EProcessDefnStatus;
import com.ralnoro.stress.process.bean.Process;
import com.ralnoro.stress.process.bean.ProcessDefinition;
import com.ralnoro.stress.process.bean.ProcessDefnNode;
import com.ralnoro.stress.process.bean.ProcessDefnNodeTrans;
import com.ralnoro.stress.process.bean.ProcessLogEntry;
import com.ralnoro.stress.process.bean.ProcessNode;
import com.ralnoro.stress.process.bean.ProcessNodeAction;
import com.ralnoro.stress.process.bean.ProcessNodeComment;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.process.bean.ProcessTaskStatus;
import com.ralnoro.stress.process.bean.UserGroupRep;
import com.ralnoro.stress.rest.reps.CreateScriptRunRequest;
import com.ralnoro.stress.rest.reps.DataPointChangeSummary;
import com.ralnoro.stress.rest.reps.RunScriptRequest;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.reps.ScriptRun;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.MetadataServerHelper;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * The process orchestration of projects. A process definition (imported from a workbook) is a
 * graph of task nodes, possibly grouped, with transitions between them and the actions a user can
 * take on each task. Each project runs an instance of its definition (a process): each node has a
 * status (not started, active, complete, reset); taking an action that completes a task activates
 * the tasks its transitions lead to once all their predecessors of the same sync group are
 * complete. Every status change is logged with the iteration of the project, and the work group
 * directives of a task are applied when it is left and entered.
 */
public class ProcessOrchestrationService extends BaseService implements IProcessOrchestrationService {

	private static final Log log = LogFactory.getLog(ProcessOrchestrationService.class);

	/** The sheets of a process definition workbook, in order, with their column headers. */
	static final String SHEET_PROCESS = "Process";
	static final String SHEET_TASKS = "Tasks";
	static final String SHEET_TRANSITIONS = "Transitions";
	static final String SHEET_ACTIONS = "Actions";
	static final String[] PROCESS_COLUMNS = { "Name", "Description" };
	/**
	 * Export writes task cells in this order. Import looks values up by header text, so the
	 * columns of a workbook may come in any order, but a renamed header is not found.
	 */
	static final String[] TASK_COLUMNS = { "ID", "Parent ID", "Type", "Label", "Description", "Owner", "Mode",
			"Implementation", "Parameters", "Script", "Due Days", "Notification", "Notification Parameters",
			"On Enter", "On Exit" };
	static final String[] TRANSITION_COLUMNS = { "From", "To", "Expression", "Sync Group", "Action" };
	static final String[] ACTION_COLUMNS = { "Task ID", "Status", "Status ID", "Status Label", "Action Label",
			"Icon", "Audit Changes" };

	/**
	 * Yields one row per process node, joined to its project and to its definition node. The left
	 * join keeps nodes that have no action recorded, and comment_cnt counts the node's comments.
	 * Callers append where clauses that use the aliases pn, pdp and pd, so those aliases must not
	 * change.
	 */
	private static final String TASK_SQL = "select pdp.process_def_x_project_sk, pdp.process_def_sk, pdp.project_definition_sk,"
			+ " pd.project_nm, pd.current_iteration_no as iteration_no, pdn.process_node_id, pdn.parent_process_node_id,"
			+ " pdn.due_days_no, pdn.node_impl_cd, pdn.node_parm_txt, pdn.mode_cd, pdn.node_label_nm, pdn.node_desc,"
			+ " pdn.user_role_nm, pdn.node_cd, pdn.notification_cd, pdn.notification_parms_txt, pdn.on_enter_txt,"
			+ " pdn.on_exit_txt, pdn.script_sk, pn.status_cd, pda.status_label_nm, pda.icon_nm,"
			+ " pn.process_def_action_sk as status_sk, pn.status_user_id as log_user_id, pn.status_dttm as dttm,"
			+ " pn.script_run_sk, pn.script_run_status_cd, pn.script_run_user_id, pn.script_run_dttm,"
			+ " (select count(*) from process_node_comment c where c.process_def_x_project_sk = pn.process_def_x_project_sk"
			+ " and c.process_node_id = pn.process_node_id) as comment_cnt"
			+ " from process_node pn"
			+ " join process_def_x_project pdp on pdp.process_def_x_project_sk = pn.process_def_x_project_sk"
			+ " join project_definition pd on pd.project_definition_sk = pdp.project_definition_sk"
			+ " join process_def_node pdn on pdn.process_def_sk = pdp.process_def_sk and pdn.process_node_id = pn.process_node_id"
			+ " left join process_def_action pda on pda.process_def_action_sk = pn.process_def_action_sk";

	/**
	 * Set by every constructor call, so it holds the instance built last and lets this service be
	 * reached statically.
	 */
	public static IProcessOrchestrationService processOrchestrationService;

	private final JdbcTemplate jdbcTemplate;

	/** The groups and roles of each user, as found the first time they were asked for. */
	private final Map<String, CaseInsensitiveSet> userGroupsAndRoles = new ConcurrentHashMap<String, CaseInsensitiveSet>();

	@Autowired
	public ProcessOrchestrationService(AtomikosNonXADataSourceBean dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		processOrchestrationService = this;
	}

	// ------------------------------------------------------------------ users and groups

	@Override
	public List<UserGroupRep> listUserGroups() {
		List<UserGroupRep> groups = new ArrayList<UserGroupRep>();
		// Any failure while reading groups or members from the metadata server is rethrown wrapped
		// in StressException, so the caller never receives a partial list.
		try {
			MetadataServerHelper metadata = new MetadataServerHelper();
			for (String name : metadata.getRfwGroupIds()) {
				List<String> members = new ArrayList<String>();
				IdentityGroupInterface group = metadata.getGroupOrRoleByName(name);
				for (IdentityInterface member : group.getMembers()) {
					members.add(member.getName());
				}
				groups.add(new UserGroupRep(name, members));
			}
		} catch (Exception e) {
			throw new StressException(e);
		}
		// Sorted by the natural order of UserGroupRep.
		Collections.sort(groups);
		return groups;
	}

	@Override
	public void clearUserInGroupOrRoleCache() {
		// This is the only way cached identities are dropped; until it is called, a change to a
		// user's group membership is not seen.
		userGroupsAndRoles.clear();
	}

	/** The user's name with the groups and roles the user belongs to. */
	private CaseInsensitiveSet getUserIdentities() {
		String user = getUserName();
		// The cache is keyed by the exact user name string.
		CaseInsensitiveSet identities = userGroupsAndRoles.get(user);
		if (identities == null) {
			identities = new CaseInsensitiveSet();
			// The user name itself is included so that a task's owner list can name a user
			// directly; when there is no user context, the set holds only that name.
			identities.add(user);
			try {
				UserContextInterface context = FoundationHelper.getUserContext(RiskSessionHolder.getSession());
				if (context != null) {
					identities.addAll(context.getGroups());
					identities.addAll(context.getRoles());
				}
			} catch (Exception e) {
				throw new StressException(e);
			}
			// Stored only after the lookup succeeds, so a lookup that fails is tried again on the
			// next call.
			userGroupsAndRoles.put(user, identities);
		}
		return identities;
	}

	/** Whether the user is one of the owners (user names, groups or roles, comma separated) of the task. */
	private boolean isOwnedByUser(ProcessTask task, CaseInsensitiveSet identities) {
		// A task with no owner belongs to nobody.
		if (task.getOwner() == null) {
			return false;
		}
		// Owners are split on commas and trimmed, so "Analysts, bob" is tried as "Analysts" and
		// then as "bob"; the first one found among the identities ends the search.
		for (String owner : task.getOwner().split(",")) {
			if (identities.contains(owner.trim())) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ comments

	@Override
	public List<ProcessNodeComment> listComments(int processId, String nodeId) {
		// Ordered by update time, oldest first.
		return jdbcTemplate.query("select * from process_node_comment where process_def_x_project_sk = ? and process_node_id = ?"
				+ " order by update_dttm", new ProcessNodeCommentMapper(), processId, nodeId);
	}

	@Override
	@Transactional
	public ProcessNodeComment createComment(ProcessNodeComment comment) {
		// The comment records the iteration that is current for the project when it is written;
		// queryForObject throws when the process key matches no row.
		int iterationNum = jdbcTemplate.queryForObject("select pd.current_iteration_no from project_definition pd"
				+ " join process_def_x_project pdp on pdp.project_definition_sk = pd.project_definition_sk"
				+ " where pdp.process_def_x_project_sk = ?", Integer.class, comment.getProcessKey());
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// insert returns the generated process_node_comment_sk.
		int key = insert("insert into process_node_comment (process_def_x_project_sk, process_node_id, comment_txt,"
				+ " iteration_no, user_id, update_dttm) values (?, ?, ?, ?, ?, ?)", "process_node_comment_sk",
				comment.getProcessKey(), comment.getNodeId(), comment.getComment(), iterationNum, getUserName(), now);
		// Read back so the caller gets the stored key, user and time.
		return getComment(key);
	}

	/** Only the writer of a comment may change it. */
	@Override
	@Transactional
	public ProcessNodeComment updateComment(ProcessNodeComment comment) {
		// getComment throws for an unknown key before any ownership check is made; the user names
		// must match exactly, case included.
		ProcessNodeComment existing = getComment(comment.getCommentKey());
		if (!getUserName().equals(existing.getUser())) {
			throw new SecurityException("The comment " + comment.getCommentKey() + " belongs to " + existing.getUser());
		}
		jdbcTemplate.update("update process_node_comment set comment_txt = ?, update_dttm = ? where process_node_comment_sk = ?",
				comment.getComment(), new Timestamp(System.currentTimeMillis()), comment.getCommentKey());
		return getComment(comment.getCommentKey());
	}

	@Override
	@Transactional
	public void deleteComment(int commentId) {
		// Same rule as updateComment: only an exact match of the user name may delete.
		ProcessNodeComment existing = getComment(commentId);
		if (!getUserName().equals(existing.getUser())) {
			throw new SecurityException("The comment " + commentId + " belongs to " + existing.getUser());
		}
		jdbcTemplate.update("delete from process_node_comment where process_node_comment_sk = ?", commentId);
	}

	private ProcessNodeComment getComment(int commentKey) {
		return jdbcTemplate.queryForObject("select * from process_node_comment where process_node_comment_sk = ?",
				new ProcessNodeCommentMapper(), commentKey);
	}

	// ------------------------------------------------------------------ process definitions

	@Override
	public List<ProcessDefinition> listProcessDefinitions() {
		return jdbcTemplate.query("select * from process_def order by process_def_nm", new ProcessDefMapper());
	}

	@Override
	public Integer getProcessDefinitionKey(String name) {
		// Both sides are upper-cased, so "Review" finds "REVIEW"; import relies on this to refuse
		// a name that differs from an existing one only in case. When several rows match, the
		// first one returned is used.
		List<Integer> keys = jdbcTemplate.queryForList("select process_def_sk from process_def where upper(process_def_nm) = upper(?)",
				Integer.class, name);
		return keys.isEmpty() ? null : keys.get(0);
	}

	@Override
	public boolean doesProcessDefinitionExist(int defId) {
		return jdbcTemplate.queryForObject("select count(*) from process_def where process_def_sk = ?", Integer.class, defId) > 0;
	}

	/** The definition with its nodes, each with the transitions into it; no computed fields. */
	@Override
	public ProcessDefinition getProcessDefinitionRaw(int defId) {
		// queryForObject throws for an unknown definition, so callers never receive null.
		ProcessDefinition pd = jdbcTemplate.queryForObject("select * from process_def where process_def_sk = ?",
				new ProcessDefMapper(), defId);
		pd.setNodes(getProcessDefinitionNodes(defId));
		return pd;
	}

	@Override
	public ProcessDefinition getProcessDefinition(int defId) {
		ProcessDefinition pd = getProcessDefinitionRaw(defId);
		// Computed fields are filled before the processes are attached; the top-level and
		// subprocess views below both start from this full result and then cut it down.
		new ProcessHelper(pd).initializeComputedFields(pd);
		pd.setProcesses(getProcessesForProcessDefn(defId));
		return pd;
	}

	@Override
	public ProcessDefinition getProcessDefinitionTopLevelOnly(int defId) {
		ProcessDefinition pd = getProcessDefinition(defId);
		new ProcessHelper(pd).cullToTopLevel(pd);
		return pd;
	}

	@Override
	public ProcessDefinition getProcessDefinitionSubprocess(int definitionId, String nodeId) {
		ProcessDefinition pd = getProcessDefinition(definitionId);
		new ProcessHelper(pd).cullToNode(pd, nodeId);
		return pd;
	}

	@Override
	public List<ProcessDefnNode> getProcessDefinitionNodes(int defId) {
		List<ProcessDefnNode> nodes = jdbcTemplate.query("select * from process_def_node where process_def_sk = ?",
				new ProcessDefnNodeMapper(), defId);
		// Nodes are indexed by id so each transition can be attached to the node it leads to; a
		// transition whose target is not a node of this definition is dropped.
		Map<String, ProcessDefnNode> idToNode = new HashMap<String, ProcessDefnNode>();
		for (ProcessDefnNode node : nodes) {
			idToNode.put(node.getProcessNodeId(), node);
		}
		for (ProcessDefnNodeTrans trans : getTransitions(defId)) {
			ProcessDefnNode target = idToNode.get(trans.getProcessNodeId());
			if (target != null) {
				target.addPredecessorNode(trans);
			}
		}
		return nodes;
	}

	@Override
	public ProcessDefnNode getProcessDefinitionNode(int defId, String nodeId) {
		// Loads every node with its transitions and scans them. When none matches, it throws the
		// same exception Spring uses for a single-row query that finds nothing, expecting one row.
		for (ProcessDefnNode node : getProcessDefinitionNodes(defId)) {
			if (node.getProcessNodeId().equals(nodeId)) {
				return node;
			}
		}
		throw new EmptyResultDataAccessException(1);
	}

	/** The nodes of the definition by id, with the dates planned from the project's process start. */
	@Override
	public Map<String, ProcessDefnNode> getProcessNodesWithPlannedDates(int defId, int projectKey) {
		ProcessDefinition pd = getProcessDefinitionRaw(defId);
		List<Date> start = jdbcTemplate.queryForList("select process_start_dt from project_definition where project_definition_sk = ?",
				Date.class, projectKey);
		// When the project has no row, the start date is null and the helper is given null.
		ProcessHelper helper = new ProcessHelper(pd, start.isEmpty() ? null : start.get(0));
		helper.initializeComputedFields(pd);
		return helper.getProcessDefNodeMap(pd);
	}

	private List<ProcessDefnNodeTrans> getTransitions(int defId) {
		ProcessDefnNodeTransMapper mapper = new ProcessDefnNodeTransMapper();
		// The mapper builds its own SQL for the definition key.
		return jdbcTemplate.query(mapper.getSql(defId), mapper);
	}

	@Override
	public List<String> getProjectNamesUsingProcessDefn(int defId) {
		return jdbcTemplate.queryForList("select pd.project_nm from project_definition pd join process_def_x_project pdp"
				+ " on pdp.project_definition_sk = pd.project_definition_sk where pdp.process_def_sk = ? order by pd.project_nm",
				String.class, defId);
	}

	@Override
	public Map<String, List<String>> isInUse(List<Integer> scriptKeys) {
		// LinkedHashMap keeps the order of the given keys. For each key that some definition uses,
		// the model_group_definition name stored under that key becomes the map key; unused keys
		// are left out, so an empty map means none of them is in use.
		Map<String, List<String>> used = new LinkedHashMap<String, List<String>>();
		for (Integer scriptKey : scriptKeys) {
			List<String> definitions = jdbcTemplate.queryForList("select distinct pd.process_def_nm from process_def pd join process_def_node pdn"
					+ " on pdn.process_def_sk = pd.process_def_sk where pdn.script_sk = ? order by pd.process_def_nm", String.class, scriptKey);
			if (!definitions.isEmpty()) {
				used.put(jdbcTemplate.queryForObject("select model_group_nm from model_group_definition where model_group_definition_sk = ?",
						String.class, scriptKey), definitions);
			}
		}
		return used;
	}

	/** A definition that a project's process uses cannot be deleted. */
	@Override
	@Transactional
	public void deleteProcessDefinition(int defId) {
		List<String> projects = getProjectNamesUsingProcessDefn(defId);
		if (!projects.isEmpty()) {
			// The message lists the projects joined with ", ", for example "P1, P2".
			throw new StressException("services.processdef.delete.in.use.fmt.txt", getProcessDefinitionRaw(defId).getName(), String.join(", ", projects));
		}
		jdbcTemplate.update("delete from process_def where process_def_sk = ?", defId);
	}

	// ------------------------------------------------------------------ processes

	@Override
	public List<Process> getProcessesForProcessDefn(int defId) {
		return jdbcTemplate.query("select * from process_def_x_project where process_def_sk = ?", new ProcessMapper(), defId);
	}

	@Override
	public Process getProcessTopLevelOnly(int processId) {
		Process p = getProcess(processId);
		// The full process is loaded first and then cut down to its top-level nodes.
		new ProcessHelper(p, getProcessStartDate(p.getProjectKey())).cullToTopLevel(p);
		return p;
	}

	@Override
	public Process getSubprocess(int processId, String nodeId) {
		Process p = getProcess(processId);
		new ProcessHelper(p, getProcessStartDate(p.getProjectKey())).cullToNode(p, nodeId);
		return p;
	}

	/** The process with its nodes, tasks and transitions; planned dates run from the project's process start. */
	@Override
	public Process getProcess(int processId) {
		// Throws for an unknown process id.
		Process p = jdbcTemplate.queryForObject("select * from process_def_x_project where process_def_x_project_sk = ?",
				new ProcessMapper(), processId);
		p.setNodes(jdbcTemplate.query("select * from process_node where process_def_x_project_sk = ?", new ProcessNodeMapper(), processId));
		p.setTasks(getTasks(" where pn.process_def_x_project_sk = ?", processId));
		// The sequence flow is the definition's transitions, which every process of that
		// definition shares.
		p.setSequenceFlow(getTransitions(p.getProcessDefnKey()));
		// Tasks come in process_node_sk order; when several are START or END, the one listed last
		// wins.
		for (ProcessTask task : p.getTasks()) {
			if (ENodeType.START.toString().equals(task.getType())) {
				p.setStartNodeId(task.getId());
			} else if (ENodeType.END.toString().equals(task.getType())) {
				p.setEndNodeId(task.getId());
			}
		}
		// Computed fields are filled last, over the complete task list.
		new ProcessHelper(p, getProcessStartDate(p.getProjectKey())).initializeComputedFields(p.getTasks());
		return p;
	}

	/** The project's process start, from which planned dates run (null when it has none). */
	private Date getProcessStartDate(int projectKey) {
		List<Date> start = jdbcTemplate.queryForList("select process_start_dt from project_definition where project_definition_sk = ?",
				Date.class, projectKey);
		return start.isEmpty() ? null : start.get(0);
	}

	@Override
	public List<ProcessLogEntry> getProcessLog(int processId) {
		// Called only so that an unknown process id throws instead of returning an empty log.
		getProcessRow(processId);
		// When an entry has an action, the action's status wins over the logged status code;
		// entries with the same time keep the order of their log keys.
		return jdbcTemplate.query("select pl.process_log_sk, pl.log_dttm, pl.log_user_id, pl.process_node_id, pl.iteration_no,"
				+ " coalesce(pda.status_cd, pl.status_cd) as status_cd, pda.status_id, pda.status_label_nm, pda.action_label_nm,"
				+ " pdn.user_role_nm, pdn.node_cd, pdn.node_label_nm, pdn.mode_cd, pdn.node_impl_cd, pdn.node_parm_txt,"
				+ " pdn.due_days_no, pdn.node_desc"
				+ " from process_log pl join process_def_x_project pdp on pdp.process_def_x_project_sk = pl.process_def_x_project_sk"
				+ " join process_def_node pdn on pdn.process_def_sk = pdp.process_def_sk and pdn.process_node_id = pl.process_node_id"
				+ " left join process_def_action pda on pda.process_def_action_sk = pl.process_def_action_sk"
				+ " where pl.process_def_x_project_sk = ? order by pl.log_dttm, pl.process_log_sk", new ProcessLogEntryMapper(), processId);
	}

	/** A process of the project's definition, its start task complete and the tasks after it active. */
	@Override
	@Transactional
	public int createProcess(Project project) {
		int defKey = project.getProcessDefinitionKey();
		// The order matters: first the process row, then one not-started process_node per
		// definition node, and only then the completion. setStatus updates rows that must already
		// exist, and complete activates the nodes that follow the start node.
		int processKey = insert("insert into process_def_x_project (process_def_sk, project_definition_sk) values (?, ?)",
				"process_def_x_project_sk", defKey, project.getProjectKey());
		List<ProcessDefnNode> nodes = getProcessDefinitionNodes(defKey);
		for (ProcessDefnNode node : nodes) {
			jdbcTemplate.update("insert into process_node (process_def_x_project_sk, process_node_id, status_cd) values (?, ?, ?)",
					processKey, node.getProcessNodeId(), EProcessDefnStatus.NOT_STARTED.getCode());
		}
		for (ProcessDefnNode node : nodes) {
			// Only start nodes with no parent are completed here; start nodes inside a group keep
			// their not-started status.
			if (ENodeType.valueOfCode(node.getNodeType()) == ENodeType.START && node.getParentNodeId() == null) {
				complete(processKey, project.getProjectKey(), node.getProcessNodeId(), null, project.getCurrentIterationNum());
			}
		}
		return processKey;
	}

	/** Deletes the processes of the projects (with their tasks, logs and comments). */
	@Override
	@Transactional
	public void deleteProcesses(List<Integer> projectKeys) {
		// A null or empty list does nothing, so no delete is ever issued without a condition.
		if (projectKeys != null && !projectKeys.isEmpty()) {
			jdbcTemplate.update("delete from process_def_x_project where " + Utils.toLists("project_definition_sk", projectKeys));
		}
	}

	// ------------------------------------------------------------------ tasks

	@Override
	public List<ProcessTask> getAllTasks(int processId) {
		return getTasks(" where pn.process_def_x_project_sk = ?", processId);
	}

	/** The active tasks of the process that the user owns. */
	@Override
	public List<ProcessTask> getActiveTasksForUser(int processId) throws Exception {
		// Only active rows are read from the database; each is then kept only if the user owns it.
		return filter(getTasks(" where pn.process_def_x_project_sk = ? and pn.status_cd = ?", processId,
				EProcessDefnStatus.ACTIVE.getCode()));
	}

	/** The tasks of the process that the user owns, whatever their status. */
	@Override
	public List<ProcessTask> getAllTasksForUser(int processId) throws Exception {
		return filter(getAllTasks(processId));
	}

	/** The active tasks of every process that the user owns. */
	@Override
	public List<ProcessTask> getAllTasksForUser() throws Exception {
		// Reads the active tasks of every process, then keeps those the user owns.
		return filter(getTasks(" where pn.status_cd = ?", EProcessDefnStatus.ACTIVE.getCode()));
	}

	/** The tasks of the project (of every project when null) that the user owns, complete or not complete. */
	@Override
	public List<ProcessTask> listTasks(Integer projectId, String userKey, boolean completed) {
		// An empty where clause reads the tasks of every process.
		List<ProcessTask> tasks = projectId == null ? getTasks("") : getTasks(" where pdp.project_definition_sk = ?", projectId);
		List<ProcessTask> out = new ArrayList<ProcessTask>();
		CaseInsensitiveSet identities = getUserIdentities();
		for (ProcessTask task : tasks) {
			// completed=true keeps only complete tasks; false keeps every other status, including
			// not started and reset.
			boolean isComplete = task.getStatus().getStatusCode() == EProcessDefnStatus.COMPLETE.getCode();
			if (isComplete == completed && isOwnedByUser(task, identities)) {
				out.add(task);
			}
		}
		return out;
	}

	private List<ProcessTask> filter(List<ProcessTask> tasks) {
		List<ProcessTask> out = new ArrayList<ProcessTask>();
		// Identities are fetched once for the whole list.
		CaseInsensitiveSet identities = getUserIdentities();
		for (ProcessTask task : tasks) {
			if (isOwnedByUser(task, identities)) {
				out.add(task);
			}
		}
		return out;
	}

	/** The tasks of the rows selected, each active one with the actions that can be taken on it. */
	private List<ProcessTask> getTasks(String where, Object... params) {
		// The where fragment goes between the base query and the ordering, and params bind to its
		// placeholders in order. Actions are read only for active tasks, with one query per active
		// task.
		List<ProcessTask> tasks = jdbcTemplate.query(TASK_SQL + where + " order by pn.process_node_sk", new ProcessTaskMapper(), params);
		for (ProcessTask task : tasks) {
			if (task.getStatus().getStatusCode() == EProcessDefnStatus.ACTIVE.getCode()) {
				for (ProcessNodeAction action : getActions(task.getProcessDefinitionKey(), task.getId())) {
					task.addValidAction(action);
				}
			}
		}
		return tasks;
	}

	private ProcessTask getTask(int processKey, String nodeId) {
		// A missing node is reported with the same exception that an empty single-row query
		// raises.
		List<ProcessTask> tasks = getTasks(" where pn.process_def_x_project_sk = ? and pn.process_node_id = ?", processKey, nodeId);
		if (tasks.isEmpty()) {
			throw new EmptyResultDataAccessException(1);
		}
		return tasks.get(0);
	}

	private List<ProcessNodeAction> getActions(int defId, String nodeId) {
		return jdbcTemplate.query("select * from process_def_action where process_def_sk = ? and process_node_id = ?"
				+ " order by process_def_action_sk", new ProcessNodeActionMapper(), defId, nodeId);
	}

	/**
	 * Takes an action on an active task: the status's key names the action (else its value names
	 * the action by status id, or a plain status). A complete task activates the tasks after it.
	 */
	@Override
	@Transactional
	public void updateTask(int processKey, String nodeId, ProcessTaskStatus status) {
		ProcessTask task = getTask(processKey, nodeId);
		// Only an active task can take an action; any other status is refused, with the node id in
		// the message.
		if (task.getStatus().getStatusCode() != EProcessDefnStatus.ACTIVE.getCode()) {
			throw new StressException("services.process.task.not.active.fmt.txt", nodeId);
		}
		ProcessNodeAction chosen = null;
		// A non-zero status key matches an action by its key. With key 0, the value is compared
		// with the action's status id ignoring case, so "approve" picks the action whose id is
		// "APPROVE". The loop does not stop at the first match, so the last matching action wins.
		for (ProcessNodeAction action : task.getValidActions()) {
			if ((status.getStatusKey() != 0 && action.getStatusKey() == status.getStatusKey())
					|| (status.getStatusKey() == 0 && action.getStatusId() != null && action.getStatusId().equalsIgnoreCase(status.getValue()))) {
				chosen = action;
			}
		}
		// With no matching action, the value is parsed as a plain status and no action key is
		// stored, so transitions tied to a specific action are not taken.
		EProcessDefnStatus newStatus = chosen != null ? EProcessDefnStatus.valueOfCode(chosen.getStatusCode())
				: EProcessDefnStatus.parse(status.getValue());
		Integer actionKey = chosen == null ? null : chosen.getStatusKey();
		// Only COMPLETE moves the flow on; any other status is recorded for this task alone.
		if (newStatus == EProcessDefnStatus.COMPLETE) {
			complete(processKey, task.getProjectKey(), nodeId, actionKey, task.getIterationNum());
		} else {
			setStatus(processKey, nodeId, newStatus, actionKey, task.getIterationNum());
		}
	}

	/** Runs the script given for the task (its own script when none is given) and keeps the run with the task. */
	@Override
	public ProcessTask runTask(int processKey, String nodeId, Script script) {
		ProcessTask task = getTask(processKey, nodeId);
		CreateScriptRunRequest request = new CreateScriptRunRequest();
		request.setProjectId(task.getProjectKey());
		// A given script with a non-zero id replaces the task's own script; its parameters
		// override only when the given script has default parameters.
		request.setScriptId(script != null && script.getId() != 0 ? script.getId() : task.getScript().getKey());
		request.setName(task.getName());
		if (script != null && script.getDefaultParameters() != null) {
			request.setOverriddenParameters(script.getDefaultParameters());
		}
		// The script service is looked up by bean name at call time.
		IScriptService scriptService = (IScriptService) getBean("scriptService");
		ScriptRun run = scriptService.createScriptRun(request);
		RunScriptRequest runRequest = new RunScriptRequest();
		runRequest.setScriptRunId(run.getId());
		runRequest.setOverriddenParameters(request.getOverriddenParameters());
		// The run record is created first and then run with the same overridden parameters; the
		// run that comes back carries the status read below.
		run = scriptService.run(runRequest);
		// Completed maps to "success", Error to "error", any other status to "executing", and no
		// status at all to null.
		String runStatus = run.getStatus() == null ? null
				: run.getStatus().name().equals("Completed") ? "success" : run.getStatus().name().equals("Error") ? "error" : "executing";
		// The run is stored on the process_node row together with the user and the time; the
		// task's own status is not changed.
		jdbcTemplate.update("update process_node set script_run_sk = ?, script_run_status_cd = ?, script_run_user_id = ?,"
				+ " script_run_dttm = ? where process_def_x_project_sk = ? and process_node_id = ?", run.getId(), runStatus,
				getUserName(), new Timestamp(System.currentTimeMillis()), processKey, nodeId);
		// Read back so the result includes the run just stored.
		return getTask(processKey, nodeId);
	}

	/**
	 * Goes back to a task in a new iteration of the project: the task is active again and every
	 * task after it is not started.
	 */
	@Override
	@Transactional
	public void iterateToTask(int processKey, int iterationNum, String nodeId) {
		Process p = getProcessRow(processKey);
		List<ProcessDefnNodeTrans> transitions = getTransitions(p.getProcessDefnKey());
		List<String> after = new ArrayList<String>();
		// For a flow A→B→C→B, iterating to B finds C and B as successors: C is reset, B is skipped
		// by the check below, and B is then activated, which applies its on-enter directives.
		// Nodes before the target keep their status. getProcessRow throws for an unknown process.
		collectSuccessors(nodeId, transitions, after);
		for (String id : after) {
			// The target can reach itself through a loop; it is not reset here because activate
			// sets its status directly.
			if (!id.equals(nodeId)) {
				setStatus(processKey, id, EProcessDefnStatus.NOT_STARTED, null, iterationNum);
			}
		}
		activate(processKey, p.getProjectKey(), nodeId, iterationNum);
	}

	/**
	 * Walks the transitions depth first; found also serves as the visited list, so loops end. Each
	 * call scans every transition, and contains is a list scan.
	 */
	private void collectSuccessors(String nodeId, List<ProcessDefnNodeTrans> transitions, List<String> found) {
		for (ProcessDefnNodeTrans trans : transitions) {
			if (nodeId.equals(trans.getProcessDefnPredNodeId()) && !found.contains(trans.getProcessNodeId())) {
				found.add(trans.getProcessNodeId());
				collectSuccessors(trans.getProcessNodeId(), transitions, found);
			}
		}
	}

	/** Completes a task and activates each task after it whose predecessors of the same sync group are all complete. */
	private void complete(int processKey, int projectKey, String nodeId, Integer actionKey, int iterationNum) {
		// The status is written first so that the statuses read below already show this node as
		// complete, which the readiness check needs.
		setStatus(processKey, nodeId, EProcessDefnStatus.COMPLETE, actionKey, iterationNum);
		Process p = getProcessRow(processKey);
		// Exit directives run before any successor is activated and applies its entry directives.
		applyDirectives(projectKey, p.getProcessDefnKey(), nodeId, "on_exit_txt");
		List<ProcessDefnNodeTrans> transitions = getTransitions(p.getProcessDefnKey());
		Map<String, EProcessDefnStatus> statuses = getStatuses(processKey);
		for (ProcessDefnNodeTrans trans : transitions) {
			// A transition with action key 0 is always taken; a transition tied to an action is
			// taken only when that action completed the task. For example, with T→X (key 0) and
			// T→Y (key 5), completing T by action 7 activates only X.
			boolean taken = trans.getActionKey() == 0 || (actionKey != null && trans.getActionKey() == actionKey);
			if (!nodeId.equals(trans.getProcessDefnPredNodeId()) || !taken) {
				continue;
			}
			boolean ready = true;
			// A target is ready when every transition into it in the same sync group starts at a
			// complete node; transitions of other sync groups do not count. For example, if X has
			// inputs A and B in group 1 and C in group 2, completing A while B is active leaves X
			// waiting. Once B completes, X activates even if C has not.
			for (ProcessDefnNodeTrans other : transitions) {
				if (other.getProcessNodeId().equals(trans.getProcessNodeId()) && other.getSyncGroup() == trans.getSyncGroup()
						&& statuses.get(other.getProcessDefnPredNodeId()) != EProcessDefnStatus.COMPLETE) {
					ready = false;
				}
			}
			// statuses is a snapshot taken before any activation in this loop; a target that is
			// already active is skipped, so it is not entered or logged again.
			if (ready && statuses.get(trans.getProcessNodeId()) != EProcessDefnStatus.ACTIVE) {
				activate(processKey, projectKey, trans.getProcessNodeId(), iterationNum);
			}
		}
	}

	/** Activates a task; the end task of the process completes as soon as it is reached. */
	private void activate(int processKey, int projectKey, String nodeId, int iterationNum) {
		Process p = getProcessRow(processKey);
		setStatus(processKey, nodeId, EProcessDefnStatus.ACTIVE, null, iterationNum);
		applyDirectives(projectKey, p.getProcessDefnKey(), nodeId, "on_enter_txt");
		// The node type is read from the definition row; a node that does not exist there throws.
		Integer nodeType = jdbcTemplate.queryForObject("select node_cd from process_def_node where process_def_sk = ? and process_node_id = ?",
				Integer.class, p.getProcessDefnKey(), nodeId);
		if (ENodeType.valueOfCode(nodeType) == ENodeType.END) {
			// complete and activate call each other here; the chain stops at a node whose outgoing
			// transitions activate nothing.
			complete(processKey, projectKey, nodeId, null, iterationNum);
		}
	}

	private void setStatus(int processKey, String nodeId, EProcessDefnStatus status, Integer actionKey, int iterationNum) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String user = getUserName();
		// Overwrites the node row's current status, action, user and time; a null action key
		// clears the stored action.
		jdbcTemplate.update("update process_node set status_cd = ?, process_def_action_sk = ?, status_user_id = ?, status_dttm = ?"
				+ " where process_def_x_project_sk = ? and process_node_id = ?", status.getCode(), actionKey, user, now,
				processKey, nodeId);
		// Every change is also appended to process_log with the same user and time, which
		// getProcessLog and the change summary read.
		jdbcTemplate.update("insert into process_log (process_def_x_project_sk, process_node_id, process_def_action_sk, status_cd,"
				+ " iteration_no, log_user_id, log_dttm) values (?, ?, ?, ?, ?, ?, ?)", processKey, nodeId, actionKey,
				status.getCode(), iterationNum, user, now);
	}

	private void applyDirectives(int projectKey, int defKey, String nodeId, String column) {
		// The column name is placed into the SQL text; in this class it is only ever on_enter_txt
		// or on_exit_txt.
		List<String> text = jdbcTemplate.queryForList("select " + column + " from process_def_node where process_def_sk = ?"
				+ " and process_node_id = ?", String.class, defKey, nodeId);
		// When there is no row or nothing is parsed, no directive is applied.
		AccessDirective[] directives = text.isEmpty() ? null : AccessDirective.parse(text.get(0));
		if (directives != null) {
			AccessControlService.accessControlService.applyAccessDirectives(projectKey, directives);
		}
	}

	private Map<String, EProcessDefnStatus> getStatuses(int processKey) {
		// Node id to status, for the readiness check in complete.
		Map<String, EProcessDefnStatus> statuses = new HashMap<String, EProcessDefnStatus>();
		for (ProcessNode node : jdbcTemplate.query("select * from process_node where process_def_x_project_sk = ?",
				new ProcessNodeMapper(), processKey)) {
			statuses.put(node.getProcessNodeId(), EProcessDefnStatus.valueOfCode(node.getStatus()));
		}
		return statuses;
	}

	private Process getProcessRow(int processKey) {
		// Reads just the process row; its nodes and tasks are not loaded.
		return jdbcTemplate.queryForObject("select * from process_def_x_project where process_def_x_project_sk = ?",
				new ProcessMapper(), processKey);
	}

	/**
	 * The data point values changed, since the task became active, by the users who acted on the
	 * task, counted by where they came from; the values changed in worksheets are listed.
	 */
	@Override
	public DataPointChangeSummary getDataPointChangeSummaryForTask(int processKey, String nodeId) {
		ProcessTask task = getTask(processKey, nodeId);
		// The users are those with any logged status change on this node in this process, in any
		// iteration.
		List<String> users = jdbcTemplate.queryForList("select distinct log_user_id from process_log where process_def_x_project_sk = ?"
				+ " and process_node_id = ? and log_user_id is not null", String.class, processKey, nodeId);
		List<DataPointValue> sheetChanges = new ArrayList<DataPointValue>();
		int total = 0, projectLoads = 0, globalLoads = 0, modelRuns = 0, archiveImports = 0;
		if (!users.isEmpty()) {
			// The window starts at the date of the task's current status.
			Timestamp since = new Timestamp(task.getStatus().getDate());
			for (DataPointValue dpv : jdbcTemplate.query(DataPointValueMapper.getSql(users), new DataPointValueMapper(),
					task.getProjectKey(), since)) {
				// Every value counts in the total. Sheet overrides are also listed, data loads are
				// split by scope, and values from any other source count only in the total.
				total++;
				if (dpv.getSourceCode() == DataPointSource.sheetOverride) {
					sheetChanges.add(dpv);
				} else if (dpv.getSourceCode() == DataPointSource.dataLoad) {
					if (dpv.getScopeCode() == DataPointScope.global) {
						globalLoads++;
					} else {
						projectLoads++;
					}
				} else if (dpv.getSourceCode() == DataPointSource.modelExecution) {
					modelRuns++;
				} else if (dpv.getSourceCode() == DataPointSource.archiveImport) {
					archiveImports++;
				}
			}
		}
		// With no users, every count is 0 and the list is empty.
		return new DataPointChangeSummary(sheetChanges, total, sheetChanges.size(), projectLoads, globalLoads, modelRuns, archiveImports);
	}

	// ------------------------------------------------------------------ workbooks

	/**
	 * Reads a definition from a workbook (sheets Process, Tasks, Transitions, Actions, as
	 * {@link #exportProcessDefinition(int)} writes them) and stores it under the name of its
	 * Process sheet, else of the file.
	 */
	@Override
	@Transactional
	public ProcessDefinition importProcessDefinition(String filename, InputStream fileStream) throws IOException {
		// All four sheets are read before anything is checked, so every missing sheet is reported
		// in one exception.
		XSSFWorkbook wb = new XSSFWorkbook(fileStream);
		List<I18NMessage> errors = new ArrayList<I18NMessage>();
		List<Map<String, String>> processRows = readSheet(wb, SHEET_PROCESS, errors);
		List<Map<String, String>> taskRows = readSheet(wb, SHEET_TASKS, errors);
		List<Map<String, String>> transitionRows = readSheet(wb, SHEET_TRANSITIONS, errors);
		List<Map<String, String>> actionRows = readSheet(wb, SHEET_ACTIONS, errors);
		if (!errors.isEmpty()) {
			throw new StressValidationException("services.processdef.import.invalid.fmt.txt", new Object[] { filename }, errors);
		}
		// The name comes from the first Process row. When there is no such row or its name is
		// blank, the file name without its last extension is used, so "flow.v2.xlsx" gives
		// "flow.v2". Absent columns read as "", so the values here are never null.
		String name = processRows.isEmpty() || processRows.get(0).get("Name").isEmpty()
				? filename.replaceAll("\\.[^.]*$", "") : processRows.get(0).get("Name");
		String description = processRows.isEmpty() ? "" : processRows.get(0).get("Description");
		// Refused when a definition already has this name, ignoring case.
		if (getProcessDefinitionKey(name) != null) {
			throw new StressValidationException("services.processdef.import.name.exists.fmt.txt", name);
		}

		List<ProcessDefnNode> nodes = new ArrayList<ProcessDefnNode>();
		for (Map<String, String> row : taskRows) {
			// Key 0 until stored; nodes are held only in memory until validation passes.
			ProcessDefnNode node = new ProcessDefnNode(0, row.get("ID"));
			node.setParentNodeId(row.get("Parent ID").isEmpty() ? null : row.get("Parent ID"));
			// MANUAL unless the Type cell equals a type's spreadsheet value, ignoring case; a
			// blank cell never matches.
			node.setNodeType(ENodeType.MANUAL.getCode());
			for (ENodeType type : ENodeType.values()) {
				if (row.get("Type").equalsIgnoreCase(type.getPreferredSpreadsheetValue()) && !row.get("Type").isEmpty()) {
					node.setNodeType(type.getCode());
				}
			}
			node.setNodeLabel(row.get("Label"));
			node.setDescription(row.get("Description"));
			node.setUserRole(row.get("Owner"));
			// Mode None unless the Mode cell equals a mode's spreadsheet value, ignoring case.
			node.setMode(ProcessTask.TaskMode.None);
			for (ProcessTask.TaskMode mode : ProcessTask.TaskMode.values()) {
				if (row.get("Mode").equalsIgnoreCase(mode.getPreferredSpreadsheetValue())) {
					node.setMode(mode);
				}
			}
			node.setNodeImpl(row.get("Implementation"));
			node.setNodeParms(row.get("Parameters"));
			// Blank numeric cells default to script 0, due in 1 day and notification 0.
			node.setScriptKey(toInt(row.get("Script"), 0));
			node.setDueInDays(toInt(row.get("Due Days"), 1));
			node.setNotificationType(toInt(row.get("Notification"), 0));
			node.setNotificationParms(row.get("Notification Parameters"));
			node.setOnEnterDirectives(row.get("On Enter"));
			node.setOnExitDirectives(row.get("On Exit"));
			nodes.add(node);
		}
		List<ProcessDefnNodeTrans> transitions = new ArrayList<ProcessDefnNodeTrans>();
		for (Map<String, String> row : transitionRows) {
			// A blank sync group reads as 0; the Action column is resolved later, once the actions
			// have keys.
			transitions.add(new ProcessDefnNodeTrans(0, 0, row.get("To"), row.get("From"), row.get("Expression"),
					toInt(row.get("Sync Group"), 0)));
		}
		// Errors from validating the node graph join the list, and any error stops the import
		// before anything is written.
		ProcessHelper helper = new ProcessHelper(nodes, transitions);
		for (ProcessHelper.TaskGroupValidationFailure failure : helper.getValidationErrors()) {
			errors.add(failure.getI18NMessage());
		}
		if (!errors.isEmpty()) {
			throw new StressValidationException("services.processdef.import.invalid.fmt.txt", new Object[] { filename }, errors);
		}

		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The definition row gets its key first, because every node, action and transition row
		// below refers to it.
		int defKey = insert("insert into process_def (process_def_nm, process_def_desc, trans_capabilities_exist_flg, created_user_id,"
				+ " created_dttm, updated_user_id, updated_dttm) values (?, ?, '0', ?, ?, ?, ?)", "process_def_sk", name,
				description, getUserName(), now, getUserName(), now);
		for (ProcessDefnNode node : nodes) {
			jdbcTemplate.update("insert into process_def_node (process_def_sk, process_node_id, parent_process_node_id, user_role_nm,"
					+ " node_cd, node_label_nm, node_desc, mode_cd, node_impl_cd, node_parm_txt, script_sk, due_days_no,"
					+ " notification_cd, notification_parms_txt, on_enter_txt, on_exit_txt) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					defKey, node.getProcessNodeId(), node.getParentNodeId(), node.getUserRole(), node.getNodeType(),
					node.getNodeLabel(), node.getDescription(), node.getModeCode(), node.getNodeImpl(), node.getNodeParms(),
					node.getScriptKey(), node.getDueInDays(), node.getNotificationType(), node.getNotificationParms(),
					node.getOnEnterDirectives(), node.getOnExitDirectives());
		}
		// Action keys are stored under "task id|upper-case status id", for example "T1|APPROVE",
		// so the transitions' Action column can be resolved.
		Map<String, Integer> actionKeys = new HashMap<String, Integer>();
		for (Map<String, String> row : actionRows) {
			// COMPLETE unless the Status cell equals a status's spreadsheet value, ignoring case.
			EProcessDefnStatus status = EProcessDefnStatus.COMPLETE;
			for (EProcessDefnStatus s : EProcessDefnStatus.values()) {
				if (row.get("Status").equalsIgnoreCase(s.getPreferredSpreadsheetValue()) && !row.get("Status").isEmpty()) {
					status = s;
				}
			}
			// "Y" in any case gives 1; anything else gives 0.
			int audit = "Y".equalsIgnoreCase(row.get("Audit Changes")) ? 1 : 0;
			int key = insert("insert into process_def_action (process_def_sk, process_node_id, status_cd, status_id, status_label_nm,"
					+ " action_label_nm, icon_nm, audit_changes_cd) values (?, ?, ?, ?, ?, ?, ?, ?)", "process_def_action_sk",
					defKey, row.get("Task ID"), status.getCode(), row.get("Status ID"), row.get("Status Label"),
					row.get("Action Label"), row.get("Icon"), audit);
			actionKeys.put(row.get("Task ID") + "|" + row.get("Status ID").toUpperCase(), key);
		}
		// Transitions are stored after the actions so their Action cell can be turned into a key.
		// transitions and transitionRows share indexes because one was built from the other in
		// order. An Action that names no action of the From task stores null.
		for (int i = 0; i < transitions.size(); i++) {
			ProcessDefnNodeTrans trans = transitions.get(i);
			String action = transitionRows.get(i).get("Action");
			Integer actionKey = action.isEmpty() ? null : actionKeys.get(trans.getProcessDefnPredNodeId() + "|" + action.toUpperCase());
			jdbcTemplate.update("insert into process_def_node_trans (process_def_sk, from_process_node_id, to_process_node_id,"
					+ " transition_expression_txt, sync_group_no, process_def_action_sk) values (?, ?, ?, ?, ?, ?)", defKey,
					trans.getProcessDefnPredNodeId(), trans.getProcessNodeId(), trans.getExpression(), trans.getSyncGroup(), actionKey);
		}
		// Read back through the normal path so the caller gets computed fields and processes.
		return getProcessDefinition(defKey);
	}

	/** The definition as a workbook of the sheets Process, Tasks, Transitions and Actions. */
	@Override
	public XSSFWorkbook exportProcessDefinition(int definitionId) {
		ProcessDefinition pd = getProcessDefinitionRaw(definitionId);
		XSSFWorkbook wb = new XSSFWorkbook();
		addRow(wb.createSheet(SHEET_PROCESS), PROCESS_COLUMNS);
		addRow(wb.getSheet(SHEET_PROCESS), pd.getName(), pd.getDescription());
		XSSFSheet tasks = wb.createSheet(SHEET_TASKS);
		addRow(tasks, TASK_COLUMNS);
		XSSFSheet transitions = wb.createSheet(SHEET_TRANSITIONS);
		addRow(transitions, TRANSITION_COLUMNS);
		XSSFSheet actions = wb.createSheet(SHEET_ACTIONS);
		addRow(actions, ACTION_COLUMNS);
		// Maps action key to status id, so each transition's Action cell gets the id that import
		// looks up again; a transition with no action finds nothing here and gets a blank cell.
		Map<Integer, String> actionIds = new HashMap<Integer, String>();
		for (ProcessDefnNode node : pd.getNodes()) {
			// Cells follow TASK_COLUMNS order, and numbers are written as text.
			addRow(tasks, node.getProcessNodeId(), node.getParentNodeId(),
					ENodeType.valueOfCode(node.getNodeType()).getPreferredSpreadsheetValue(), node.getNodeLabel(),
					node.getDescription(), node.getUserRole(), node.getMode().getPreferredSpreadsheetValue(),
					node.getNodeImpl(), node.getNodeParms(), String.valueOf(node.getScriptKey()), String.valueOf(node.getDueInDays()),
					String.valueOf(node.getNotificationType()), node.getNotificationParms(), node.getOnEnterDirectives(),
					node.getOnExitDirectives());
			for (ProcessNodeAction action : getActions(definitionId, node.getProcessNodeId())) {
				actionIds.put(action.getStatusKey(), action.getStatusId());
				addRow(actions, node.getProcessNodeId(), EProcessDefnStatus.valueOfCode(action.getStatusCode()).getPreferredSpreadsheetValue(),
						action.getStatusId(), action.getStatusLabel(), action.getActionLabel(), action.getIconName(),
						action.getAuditChangesCode() == 1 ? "Y" : "N");
			}
		}
		for (ProcessDefnNodeTrans trans : getTransitions(definitionId)) {
			addRow(transitions, trans.getProcessDefnPredNodeId(), trans.getProcessNodeId(), trans.getExpression(),
					String.valueOf(trans.getSyncGroup()), actionIds.get(trans.getActionKey()));
		}
		return wb;
	}

	private static void addRow(Sheet sheet, String... values) {
		// The next row index is the count of existing rows, which holds because rows are only
		// added here, from 0 upward. Null values become "".
		Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i] == null ? "" : values[i]);
		}
	}

	/** The rows of a sheet by the headers of its first row; every value is text, "" when empty. */
	private static List<Map<String, String>> readSheet(XSSFWorkbook wb, String sheetName, List<I18NMessage> errors) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		XSSFSheet sheet = wb.getSheet(sheetName);
		if (sheet == null) {
			errors.add(new I18NMessage("services.processdef.import.missing.sheet.fmt.txt", sheetName));
			return rows;
		}
		DataFormatter formatter = new DataFormatter();
		// Row 0 holds the headers and data starts at row 1; without a header row, no data row is
		// read.
		XSSFRow header = sheet.getRow(0);
		for (int r = 1; r <= sheet.getLastRowNum(); r++) {
			XSSFRow row = sheet.getRow(r);
			if (row == null || header == null) {
				continue;
			}
			Map<String, String> values = new HashMap<String, String>();
			boolean empty = true;
			// Only columns that have a header cell are read; each value is the cell's displayed
			// text, trimmed.
			for (Cell cell : header) {
				Cell valueCell = row.getCell(cell.getColumnIndex());
				String value = valueCell == null ? "" : formatter.formatCellValue(valueCell).trim();
				empty &= value.isEmpty();
				values.put(formatter.formatCellValue(cell).trim(), value);
			}
			// Rows whose cells are all blank are skipped.
			if (!empty) {
				rows.add(new DefaultingMap(values));
			}
		}
		return rows;
	}

	/** Row values where a column the row does not have reads as "". */
	private static class DefaultingMap extends HashMap<String, String> {
		private static final long serialVersionUID = 1L;

		DefaultingMap(Map<String, String> values) {
			super(values);
		}

		@Override
		public String get(Object key) {
			// Absent keys read as "" rather than null, which lets the import call isEmpty and
			// equalsIgnoreCase on any column.
			String value = super.get(key);
			return value == null ? "" : value;
		}
	}

	private static int toInt(String value, int ifEmpty) {
		// Parsed as a double and truncated, so "3", "3.0" and "3.9" all give 3; text that is not a
		// number throws NumberFormatException.
		return value == null || value.isEmpty() ? ifEmpty : (int) Double.parseDouble(value);
	}

	/**
	 * Runs one insert and returns the generated key of keyColumn; params bind in order, starting
	 * at index 1.
	 */
	private int insert(final String sql, String keyColumn, final Object... params) {
		KeyHolder keyHolder = new GeneratedKeyHolder();
		jdbcTemplate.update(connection -> {
			// Naming the key column makes the driver return that column's generated value.
			java.sql.PreparedStatement ps = connection.prepareStatement(sql, new String[] { keyColumn });
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps;
		}, keyHolder);
		// The key map is read by column name, and the value is converted from whatever Number type
		// the driver returns.
		return ((Number) keyHolder.getKeys().get(keyColumn)).intValue();
	}
}

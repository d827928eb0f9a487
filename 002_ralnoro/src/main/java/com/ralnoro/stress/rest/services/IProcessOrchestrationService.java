/*
 * Declares process workflow operations: user groups, node comments, process definitions and their
 * nodes, processes and subprocesses, logs, tasks and their status, and importing and exporting
 * definitions. Definitions are addressed by an int id (defId, definitionId or omitkey) and
 * processes by processId, with nodes inside either picked by a String nodeId.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.process.bean.Process;
import com.ralnoro.stress.process.bean.ProcessDefinition;
import com.ralnoro.stress.process.bean.ProcessDefnNode;
import com.ralnoro.stress.process.bean.ProcessLogEntry;
import com.ralnoro.stress.process.bean.ProcessNodeComment;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.process.bean.ProcessTaskStatus;
import com.ralnoro.stress.process.bean.UserGroupRep;
import com.ralnoro.stress.rest.reps.DataPointChangeSummary;
import com.ralnoro.stress.rest.reps.Script;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public interface IProcessOrchestrationService {
	public List<UserGroupRep> listUserGroups();

	public List<ProcessNodeComment> listComments(int processId, String nodeId);
	
	public ProcessNodeComment createComment(ProcessNodeComment comment);
	
	public ProcessNodeComment updateComment(ProcessNodeComment comment);
	
	public void deleteComment(int commentId);
	
	public List<ProcessDefinition> listProcessDefinitions();
	
	/**
	 * Looks up a definition key by String; the boxed Integer return allows null.
	 */
	public Integer getProcessDefinitionKey(String key);
	
	public ProcessDefinition getProcessDefinitionTopLevelOnly(int defId);
	
	public ProcessDefinition getProcessDefinition(int defId);
	
	public Map<String, ProcessDefnNode> getProcessNodesWithPlannedDates(int processId, int defId);
	
	public List<String> getProjectNamesUsingProcessDefn(int defId);

	public boolean doesProcessDefinitionExist(int processId);
	
	public List<Process> getProcessesForProcessDefn(int defId);

	public List<ProcessDefnNode> getProcessDefinitionNodes(int defId);

	public ProcessDefnNode getProcessDefinitionNode(int defId, String nodeId);
	
	public Process getProcessTopLevelOnly(int processId);
	
	public Process getSubprocess(int processId, String nodeId);
	
	public List<ProcessLogEntry> getProcessLog(int processId);

	public List<ProcessTask> getAllTasks(int projectId);

	/**
	 * Overloaded: the int userKey forms name the user, while the no-argument form takes none, so
	 * which user it serves is decided by the implementation.
	 */
	public List<ProcessTask> getActiveTasksForUser(int userKey) throws Exception;

	public List<ProcessTask> getAllTasksForUser(int userKey) throws Exception;

	public List<ProcessTask> getAllTasksForUser() throws Exception;

	public DataPointChangeSummary getDataPointChangeSummaryForTask(int taskId, String stepKey);
	
	public void updateTask(int taskId, String stepKey, ProcessTaskStatus status);
	
	/**
	 * userKey here is a String, while iterateToTask takes it as an int.
	 */
	public ProcessTask runTask(int taskId, String userKey, Script script);

	public int createProcess(Project project);

	public void deleteProcesses(List<Integer> processIds);

	public void iterateToTask(int taskId, int userKey, String stepKey);

	/**
	 * Takes the filename with the stream and is declared to throw IOException.
	 */
	public ProcessDefinition importProcessDefinition(String filename, InputStream fileStream)
			throws IOException;

	public void deleteProcessDefinition(int omitkey);

	/**
	 * Takes several definition keys and returns a map from String to lists of String.
	 */
	public Map<String, List<String>> isInUse(List<Integer> omitkeys);

	/**
	 * Returns an Apache POI XSSFWorkbook, an in-memory .xlsx workbook the caller serializes
	 * itself, for example with write(OutputStream).
	 */
	public XSSFWorkbook exportProcessDefinition(int definitionId);

	/**
	 * projectId is a boxed Integer, so the type allows null alongside the boolean completed
	 * filter.
	 */
	public List<ProcessTask> listTasks(Integer projectId, String userKey, boolean completed);

	public ProcessDefinition getProcessDefinitionSubprocess(int definitionId, String nodeId);

	public Process getProcess(int processId);

	public void clearUserInGroupOrRoleCache();

	public ProcessDefinition getProcessDefinitionRaw(int omitkey);
}

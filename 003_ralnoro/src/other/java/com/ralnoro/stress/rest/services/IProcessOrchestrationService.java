/*
 * Declares the process orchestration contract: user groups, comments on process nodes, process
 * definitions and their nodes, processes and their logs, and tasks scoped by project and user.
 * Tasks can be updated with a status and decline reason, run with an iteration name and a Script,
 * or iterated to, and definitions are imported from an InputStream.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Project;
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

/**
 * Provides access to the process orchestration data
 */
public interface IProcessOrchestrationService {

    List<UserGroupRep> listUserGroups();

    List<ProcessNodeComment> listComments(int processId,  String nodeKey );

    ProcessNodeComment createComment( ProcessNodeComment comment );

    ProcessNodeComment updateComment( ProcessNodeComment comment );

    void deleteComment( int commentId );

    //Process Definition
    List<ProcessDefinition> listProcessDefinitions();

    ProcessDefinition getProcessDefinition(int processDefnKey);

    boolean doesProcessDefinitionExist(int processDefnKey);

    /**
     * Process is written fully qualified because no import names it, so a bare Process would
     * resolve to java.lang.Process.
     */
    List<com.ralnoro.stress.process.bean.Process> getProcessesForProcessDefn(int processId);

    List<ProcessDefnNode> getProcessDefinitionNodes(int processId);

    ProcessDefnNode getProcessDefintionNode(int processDefinitionKey, String nodeKey);

    com.ralnoro.stress.process.bean.Process getProcess(int processKey);

    List<ProcessLogEntry> getProcessLog(int processId);

    List<ProcessTask> getAllTasks(int projectId);

    List<ProcessTask> getActiveTasksForUser(int projectId) throws Exception;

    List<ProcessTask> getAllTasksForUser(int projectId) throws Exception;

    /**
     * This form of getAllTasksForUser takes no project id, and like the other user task lookups it
     * declares Exception.
     */
    List<ProcessTask> getAllTasksForUser()throws Exception;

    DataPointChangeSummary getDataPointChangeSummaryForTask(int taskId, String userName);

    void updateTask(int taskId, String declineReason, ProcessTaskStatus status);

    ProcessTask runTask(int taskId, String iterationName, Script script);

    int createProcess(com.ralnoro.stress.config.bean.Project project);

    void deleteProcesses(List<Integer> processIds);

    /**
     * Takes a project id, a task id and an iteration name and returns nothing, unlike runTask,
     * which takes a Script and returns the ProcessTask.
     */
    void iterateToTask(int projectId, int taskId, String iterationName);

    //Process Definition
    ProcessDefinition importProcessDefinition(String name, InputStream inputStream) throws IOException;

    /**
     * deleteProcessDefinition declares no checked exception, unlike importProcessDefinition, which
     * declares IOException.
     */
    void deleteProcessDefinition(int definitionId);

    //Returns the process definitions among those passed that are used by any process
    List<Integer> isInUse(List<Integer> definitionIds);
}

package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.process.bean.ENodeType;
import com.ralnoro.stress.process.bean.EProcessDefnStatus;
import com.ralnoro.stress.process.bean.ProcessDefinition;
import com.ralnoro.stress.process.bean.ProcessDefnNode;
import com.ralnoro.stress.process.bean.ProcessDefnNodeTrans;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.process.bean.ProcessTaskStatus;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.DateHelper;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performs the following operations on a workflow:
 * <ul>
 * <ol>compute planned start date, end date and duration for each task</ol>
 * <ol>cull the graph representation of the workflow to the details of a single
 * node.</ol>
 * <ol>Compute the status of any task group nodes based on the status of its
 * children. NOTE: if the start node of a task group has been touched, the
 * first child found with an active status is used; otherwise the status of
 * the group's end node is used.</ol>
 * </ul>
 * It removes any nodes for which the specified node is not their immediate
 * parent, and re-wires the other nodes to the new root.
 */
public class ProcessHelper
{
   private static final Log log = LogFactory.getLog( ProcessHelper.class );

   private final Calendar calendar = Calendar.getInstance();

   // representation of a treeified version of the flat tree coming from
   // Instance Management
   private final Map<String, Node> nodeMap = new TreeMap<>();
   private final Set<Node> topLevelNodes = new TreeSet<>();
   private List<ProcessDefnNodeTrans> transitions = new ArrayList<>();

   // shortcuts to quickly locate important spin-points in the newly constructed
   // tree
   private Node startNode;
   private Node endNode;
   private boolean hasTaskGroupNodes;

   // computed content necessary to propagate dates and compute status for task
   // group nodes
   private final Map<String, Map<Integer, Set<String>>> transistionsBySource = new HashMap<>();
   /**
    * Holds the node ids on the current recursion path in calculateDates, used to detect cycles.
    */
   private final Deque<String> nodesOnPathBeingExplored = new ArrayDeque<>();
   private final Set<TaskGroupValidationFailure> validationErrors = new TreeSet<>();

   /**
    * Constructs the hierarchical model from a ProcessDefinition object
    * 
    * @param rawProcessDef REST-ville model of a process definition
    */
   public ProcessHelper(ProcessDefinition rawProcessDef)
   {
      this(rawProcessDef, null);
   }

   /**
    * Constructs the hierarchical model from a ProcessDefinition object.
    * Computes the planned start and end date and the duration based on the
    * specified starting date.
    * 
    * @param rawProcessDef REST-ville model of a process definition
    * @param processStartDate date when the process will/did begin to run
    */
   public ProcessHelper(ProcessDefinition rawProcessDef, Date processStartDate)
   {
      List<ProcessDefnNode> pdNodes = rawProcessDef.getNodes();
      for (ProcessDefnNode pdNode : pdNodes)
      {
         addNodeToMap(pdNode);
      }
      initializeComputedAttributes(processStartDate);
   }

   /**
    * Constructs the hierarchical model from flat lists of ProcessDefnNode and
    * ProcessDefnNodeTrans objects.
    * 
    * @param nodes all of the nodes in the user definition of a process
    * @param transitions all of the links between the nodes in the user
    *           definition of a process
    */
   public ProcessHelper(List<ProcessDefnNode> nodes, List<ProcessDefnNodeTrans> transitions)
   {
      for (ProcessDefnNode pdNode : nodes)
      {
         addNodeToMap(pdNode);
      }
      this.transitions = transitions;
      initializeComputedAttributes(null);
   }

   /**
    * Constructs the hierarchical model from a Process object. Computes the
    * planned start and end date, the duration and the status (for task group
    * nodes) based on the specified starting date.
    * 
    * @param rawProcess server-side model of a process
    * @param processStartDate date when the process will/did begin to run
    */
   public ProcessHelper(com.ralnoro.stress.process.bean.Process rawProcess, Date processStartDate)
   {
      List<ProcessTask> tasks = rawProcess.getTasks();
      for (ProcessTask t : tasks)
      {
         addNodeToMap(t);
      }
      this.transitions = rawProcess.getSequenceFlow();
      initializeComputedAttributes(processStartDate);
      // Group status is only rolled up for task-based processes, because only they carry a
      // per-task status.
      initializeStatusOfTaskGroupNodes();
   }

   private void addNodeToMap(ProcessDefnNode pdNode)
   {
      // Transitions are collected from each node's predecessor list, so a transition appears once
      // for every time it is listed.
      this.transitions.addAll(pdNode.getPredecessorNodes());
      Node n = new Node(pdNode);
      addNodeToMap(n);
   }

   private void addNodeToMap(ProcessTask taskNode)
   {
      Node n = new Node(taskNode);
      addNodeToMap(n);
   }

   private void addNodeToMap(Node n)
   {
      // A later node typed START or END replaces the previous pointer, so only the last one of
      // each type is kept.
      this.nodeMap.put(n.getNodeId(), n);
      if (n.getNodeType() == ENodeType.START)
      {
         this.startNode = n;
      }
      if (n.getNodeType() == ENodeType.END)
      {
         this.endNode = n;
      }
   }

   private void initializeComputedAttributes(Date processStartDate)
   {
      buildTaskGroupTree();
      if (processStartDate != null)
      {
         computePlannedStartAndEndDates(processStartDate);
      }
   }

   private void buildTransitionsMap()
   {
      for (ProcessDefnNodeTrans transition : transitions)
      {
         int syncGroup = transition.getSyncGroup();
         String sourceNodeId = transition.getProcessDefnPredNodeId(); // POSSIBLY
                                                                      // NULL
         String destinationNodeId = transition.getProcessNodeId();
         addTransition(sourceNodeId, syncGroup, destinationNodeId);
      }
   }

   private void buildTaskGroupTree()
   {
      hasTaskGroupNodes = false;

      // create tree hierarchy of nodes
      for (Node n : nodeMap.values())
      {
         if (n.hasParentNodeId())
         {
            hasTaskGroupNodes = true;
            String parentNodeId = n.getParentNodeId();
            Node parentNode = nodeMap.get(parentNodeId);
            // This throws a NullPointerException when the parent id names no node in the map.
            parentNode.addChildNode(n);

            // is this node the first or the last in its task group?
            ENodeType nodeType = n.getNodeType();
            // A START or END marker on a child is copied to its parent and to every ancestor up to
            // the top level, so the outer group stands in for it in the top-level graph.
            if (nodeType == ENodeType.START || nodeType == ENodeType.END)
            {
               parentNode.setNodeType(nodeType);
               while (parentNode.hasParentNodeId())
               {
                  parentNode = nodeMap.get(parentNode.getParentNodeId());
                  parentNode.setNodeType(nodeType);
               }
            }
         }
         else
         {
            topLevelNodes.add(n);
         }
      }

      if (!hasTaskGroupNodes)
      {
         return;
      }

      // Start and end pointers are only resolved when some node has a parent, so plain flat
      // processes skip the validation below.
      for (Node n : topLevelNodes)
      {
         initializeStartAndEndNodePointers(n);
      }
   }

   /**
    * Determines the start and end child nodes of a task group node (and of all
    * task group nodes below it), recording a validation error if they cannot be
    * determined uniquely.
    * 
    * @param node any node in the tree of Node objects
    */
   private void initializeStartAndEndNodePointers(Node node)
   {
      if (!node.hasChildren())
      {
         return;
      }

      // initialize the start and the end for all child nodes first
      for (Node childNode : node.getChildNodes())
      {
         // Nested groups are resolved first, so errors on inner groups are recorded before those
         // of the outer group.
         initializeStartAndEndNodePointers(childNode);
      }

      // find the start and end nodes within the newly pieced-together node
      CaseInsensitiveSet startNodeIds = new CaseInsensitiveSet();
      CaseInsensitiveSet endNodeIds = new CaseInsensitiveSet();
      CaseInsensitiveSet allIdsWithinGroup = getIdsOfAllDescendants(node);

      // if within the task subtree, the node is one of the nodes in the main
      // process graph that could be the start node or the end node, add it as a
      // candidate.
      String processStartNodeId = startNode.getNodeId();
      if (allIdsWithinGroup.contains(processStartNodeId))
      {
         startNodeIds.add(processStartNodeId);
      }
      String processEndNodeId = endNode.getNodeId();
      if (allIdsWithinGroup.contains(processEndNodeId))
      {
         endNodeIds.add(processEndNodeId);
      }

      // the node that is the destination of an arrow that originates from
      // another node (e.g., B in A --> B where A is not in the innards of the
      // tree) is a candidate for being the start node
      // the node that is the source of an arrow that points to another node
      // (e.g., A in A --> B where A is in the innards of the tree) is a
      // candidate for being the stop node
      for (ProcessDefnNodeTrans trans : transitions)
      {
         String srcId = trans.getProcessDefnPredNodeId();
         String destId = trans.getProcessNodeId();
         boolean destIsInGroup = allIdsWithinGroup.contains(destId);
         boolean srcIsInGroup = allIdsWithinGroup.contains(srcId);
         // A transition entering the group from outside marks its target as a start candidate, and
         // one leaving the group marks its source as an end candidate; transitions wholly inside
         // or wholly outside are ignored.
         if (destIsInGroup && !srcIsInGroup)
         {
            startNodeIds.add(destId);
         }
         else if (!destIsInGroup && srcIsInGroup)
         {
            endNodeIds.add(srcId);
         }
      }

      // the above logic should find exactly one starting node candidate and one
      // ending node candidate; if it doesn't find these, or finds more than
      // that, add an error to the report.
      if (startNodeIds.size() == 0)
      {
         addValidationError("services.processdef.validation.group.no.start.fmt.txt", node);
         // cannot continue
         return;
      }
      // Multiple candidates are recorded as an error but processing continues, using the first id
      // in the set's order.
      if (startNodeIds.size() > 1)
      {
         addValidationError(
                  "services.processdef.validation.group.multiple.starts.fmt.txt", node,
                  Utils.toCsvString(startNodeIds, 256));
      }

      if (endNodeIds.size() == 0)
      {
         addValidationError("services.processdef.validation.group.no.end.fmt.txt", node);
         // cannot continue
         return;
      }
      else if (endNodeIds.size() > 1)
      {
         addValidationError(
                  "services.processdef.validation.group.multiple.ends.fmt.txt", node,
                  Utils.toCsvString(endNodeIds, 256));
      }

      // we have a reasonable assumption about the start and the end.
      // Use that to initialize the node's start and end pointers.
      Node candidateStartNode = nodeMap.get(startNodeIds.first());
      // The candidate may be nested several levels deep, so it is lifted to the ancestor that is a
      // direct child of this group.
      Node startNode = getImmediateChild(node, candidateStartNode);
      node.setStartNode(startNode);
      Node candidateEndNode = nodeMap.get(endNodeIds.first());
      Node endNode = getImmediateChild(node, candidateEndNode);
      node.setEndNode(endNode);
   }

   // NOTE: if this is vexing, note that either the loop finds its destination
   // OR we should get the NPE after the 'nodeMap.get(parentIdOfDescendant)' call.
   private Node getImmediateChild(Node targetParent, Node descendant)
   {
      String descendantId = descendant.getNodeId();
      String targetParentId = targetParent.getNodeId();
      String parentIdOfDescendant = descendant.getParentNodeId();
      // Walks up the parent chain until the next parent is the target, comparing ids without
      // regard to case; reaching a top-level node without a match throws.
      while (parentIdOfDescendant != null)
      {
         if (targetParentId.equalsIgnoreCase(parentIdOfDescendant))
         {
            return descendant;
         }
         descendant = nodeMap.get(parentIdOfDescendant);
         parentIdOfDescendant = descendant.getParentNodeId();
      }

      throw new IllegalArgumentException("Node '" + descendantId + "' is not a descendant of '"
               + targetParentId + "'");
   }

   private void initializeStatusOfTaskGroupNodes()
   {
      if (!hasTaskGroupNodes)
      {
         return;
      }

      for (Node n : topLevelNodes)
      {
         aggregateTaskNodeStatus(n);
      }
   }

   private void aggregateTaskNodeStatus(Node node)
   {
      if (!node.hasChildren())
      {
         return;
      }

      for (Node childNode : node.getChildNodes())
      {
         aggregateTaskNodeStatus(childNode);
      }
      if (node.getStartNode() == null || node.getEndNode() == null)
      {
         // start or end child could not be determined; a validation error was recorded
         return;
      }
      ProcessTaskStatus startNodeStatus = node.getStartNode().getStatus();
      // A null start status, or a start that has not begun, makes the whole group take the start
      // child's status.
      if (startNodeStatus == null
               || startNodeStatus.getStatusCode() == EProcessDefnStatus.NOT_STARTED.getCode()
                        .intValue())
      {
         node.setStatus(startNodeStatus);
         return;
      }

      //
      // if at this point, we know that the 'start' task was touched. So, in
      // order to derive status for the task group node, look for an active
      // child first, then fall back to the status of the 'end' task.
      //
      ProcessTaskStatus activeStatus = null;
      // The first ACTIVE child, in node-id order, decides the group's status; otherwise the end
      // child's status is used.
      for (Node c : node.getChildNodes())
      {
         ProcessTaskStatus cStatus = c.getStatus();
         if (cStatus != null
                  && cStatus.getStatusCode() == EProcessDefnStatus.ACTIVE.getCode()
                           .intValue())
         {
            activeStatus = cStatus;
            break;
         }
      }
      if (activeStatus != null)
      {
         node.setStatus(activeStatus);
         return;
      }

      ProcessTaskStatus endNodeStatus = node.getEndNode().getStatus();
      node.setStatus(endNodeStatus);
   }

   private void addTransition(String sourceNodeId, Integer syncGroupId, String targetNodeId)
   {
      // Transitions are grouped by source, then by sync group in ascending order, and the target
      // ids in each group are sorted, which fixes the order in which calculateDates walks
      // successors.
      Map<Integer, Set<String>> syncGroups = transistionsBySource.get(sourceNodeId);
      if (syncGroups == null)
      {
         syncGroups = new TreeMap<>();
         transistionsBySource.put(sourceNodeId, syncGroups);
      }

      Set<String> targetNodes = syncGroups.get(syncGroupId);
      if (targetNodes == null)
      {
         targetNodes = new TreeSet<>();
         syncGroups.put(syncGroupId, targetNodes);
      }

      targetNodes.add(targetNodeId);
   }

   /**
    * Updates PlannedStartDate, PlannedEndDate and DueInDays fields on all tasks
    * in the tasks collection. Also updates the server-side status of any task
    * group nodes found in the tasks collection.
    * 
    * @param tasks all tasks in a REST-ville version of a process that need to
    *           be updated with a start date and an end date
    */
   public void initializeComputedFields(Collection<ProcessTask> tasks)
   {
      // first check whether or not we had any validation errors at creation
      // time
      failIfValidationErrors();

      // Every task id must exist in the node map; an unknown id throws a NullPointerException.
      for (ProcessTask taskToUpdate : tasks)
      {
         String id = taskToUpdate.getId();
         Node n = nodeMap.get(id);
         taskToUpdate.setPlannedStartDate(n.getPlannedStartDate());
         taskToUpdate.setPlannedEndDate(n.getPlannedEndDate());
         taskToUpdate.setDueInDays(n.getDuration());

         boolean isTaskGroup = n.hasChildren();
         taskToUpdate.setTaskGroup(isTaskGroup);
         if (isTaskGroup)
         {
            // Valid actions are cleared for group tasks and their status is replaced by the
            // rolled-up child status.
            taskToUpdate.getValidActions().clear();
            taskToUpdate.setStatus(n.getStatus());
         }
      }
   }

   private void failIfValidationErrors()
   {
      if (validationErrors.size() > 0)
      {
         List<I18NMessage> errors = new ArrayList<>();
         for (ProcessHelper.TaskGroupValidationFailure tgvf : validationErrors)
         {
            errors.add(tgvf.getI18NMessage());
         }
         throw new StressValidationException("services.processdef.validation.generic.txt",
                  errors);
      }
   }

   private void computePlannedStartAndEndDates(Date processStartDate)
   {
      // The transition map is only built when a start date is given, so calculateDates has
      // something to follow.
      buildTransitionsMap();

      if (startNode == null)
      {
         throw new IllegalStateException(
                  "No starting task found. Invalid process or incomplete set of tasks?");
      }

      calculateDates(startNode, processStartDate);
      if (hasTaskGroupNodes)
      {
         for (Node n : topLevelNodes)
         {
            computeStartEndAndDuration(n);
         }
      }
   }

   private void computeStartEndAndDuration(Node n)
   {
      if (!n.hasChildren())
      {
         // Groups are processed children first, so a nested group has its dates before its parent
         // reads them through its start or end pointer.
         return;
      }

      for (Node childNode : n.getChildNodes())
      {
         computeStartEndAndDuration(childNode);
      }
      if (n.getStartNode() == null || n.getEndNode() == null)
      {
         // start or end child could not be determined; a validation error was recorded
         return;
      }
      Date startDate = n.getStartNode().getPlannedStartDate();
      Date endDate = n.getEndNode().getPlannedEndDate();
      n.setPlannedStartDate(startDate);
      n.setPlannedEndDate(endDate);
      // The group spans from its start child's planned start to its end child's planned end; for
      // example the 10th to the 17th gives a duration of 7.
      int duration = DateHelper.diffInDays(endDate, startDate);
      n.setDuration(duration);
   }

   private void calculateDates(Node node, Date startDate)
   {
      if (node == null)
      {
         return;
      }

      String taskId = node.getNodeId();
      log.trace("entering calculateDates('" + taskId + "', " + startDate + ")");

      // A node already on the current path means the graph loops back to it, so recursion stops
      // here instead of running forever.
      if (nodesOnPathBeingExplored.contains(taskId))
      {
         log.trace("exit condition -- Task node '" + taskId
                  + "' already processed; cycle in the workflow graph");
         // cyclical path found
         return;
      }

      Date currentStartDate = node.getPlannedStartDate();
      // A node keeps its dates only when it already starts strictly later and has an end date, so
      // the latest predecessor end wins; an equal start date is recomputed and explored again.
      if (currentStartDate != null && currentStartDate.after(startDate)
               && node.getPlannedEndDate() != null)
      {
         log.trace("exit condition -- Task node '"
                  + taskId
                  + "' already has start and end dates and they are later than the proposed date");
         // the task already has a later start date than the one proposed, so
         // we can stop exploring this process path
         return;
      }

      log.trace("Updating dates for task node '" + taskId + "'");
      node.setPlannedStartDate(startDate);
      int taskDurationInDays = node.getDuration();
      // The shared calendar is reused across recursive calls, so the end date must be read out
      // before recursing; for example a start of the 10th plus a duration of 3 days gives an end
      // on the 13th.
      calendar.setTime(startDate);
      calendar.add(Calendar.DAY_OF_YEAR, taskDurationInDays);
      Date endDate = calendar.getTime();
      node.setPlannedEndDate(endDate);

      // A node that is no source of any transition gets its dates but explores nothing further;
      // the map is keyed by predecessor id, and a null predecessor id also forms a key.
      Map<Integer, Set<String>> syncGroups = transistionsBySource.get(taskId);
      if (syncGroups == null)
      {
         log.trace("exit condition -- task node '" + taskId
                  + "' is the END NODE (no transitions lead from it)");
         // the current task has no children, so its the end node.
         return;
      }

      // remember that we explored from the current task, so we don't fall
      // into an infinite loop in case of a cycle.
      log.trace("Pushing task node '" + taskId
               + "' onto stack of tasks we've encountered on this process path");
      nodesOnPathBeingExplored.addLast(taskId);

      for (Set<String> transitionTargets : syncGroups.values())
      {
         for (String targetTaskId : transitionTargets)
         {
            Node targetNode = nodeMap.get(targetTaskId);
            if (targetNode == null)
            {
               // the transition refers to a task that is not part of the process
               throw new IllegalStateException("Task node '" + taskId
                        + "' has a transition with no target task Id");
            }

            log.trace(">>--recurse-->");
            // Each successor is proposed this node's end date as its start, so dates ripple
            // forward from the start node along every branch.
            calculateDates(targetNode, endDate);
            log.trace("<-recurse--<<");
         }
      }
      // Popping only after all targets have been visited keeps the stack equal to the current
      // path, so a node reached again along a different branch is revisited rather than mistaken
      // for a cycle.
      String endOfStack = nodesOnPathBeingExplored.removeLast();
      log.trace("exit condition -- all transitions processed -- popping task node '"
               + endOfStack + "' from process path stack");

   }

   /**
    * Updates the isTaskGroup field on all task group nodes in the process
    * definition collection nodes list.
    * 
    * @param pd user definition of a process whose nodes need to be flagged as
    *           task groups or not
    */
   public void initializeComputedFields(ProcessDefinition pd)
   {
      // Without task groups there is nothing to flag, and pending validation errors are not
      // reported here.
      if (!hasTaskGroupNodes)
      {
         return;
      }

      // first check whether or not we had any validation errors at creation
      // time
      failIfValidationErrors();

      for (ProcessDefnNode pdNode : pd.getNodes())
      {
         String nodeId = pdNode.getProcessNodeId();
         Node n = nodeMap.get(nodeId);
         boolean hasChildren = n.hasChildren();
         pdNode.setTaskGroup(hasChildren);
      }
   }

   /**
    * Removes any nodes that are more than one level deep, leaving the original
    * tree untouched if there are no task group nodes.
    * 
    * @param pd server-side raw definition of a process
    */
   public void cullToTopLevel(ProcessDefinition pd)
   {
      if (hasTaskGroupNodes)
      {
         cullToNode(pd, null);
      }
   }

   /**
    * Removes any nodes that are more than one level deep, leaving the original
    * tree untouched if there are no task group nodes.
    * 
    * @param p server-side raw definition of a process
    */
   public void cullToTopLevel(com.ralnoro.stress.process.bean.Process p)
   {
      if (hasTaskGroupNodes)
      {
         cullToNode(p, null);
      }
   }

   /**
    * Removes any nodes for which the specified node is not their immediate
    * parent, and re-wires the other nodes to the new root.
    * 
    * @param pd raw definition of a process
    * @param parentNodeId the id of the node that is to be the parent of all
    *           other nodes. All nodes that are NOT immediate children of this
    *           node will be removed and the links to the first level of nodes
    *           will be set to this node's id. If this id is null, then all
    *           top-level nodes are assumed to be children of the logical root
    *           node, so they will all be kept.
    */
   public void cullToNode(ProcessDefinition pd, String parentNodeId)
   {
      if (parentNodeId != null)
      {

         failIfInvalidTaskNode(parentNodeId);

         Node parentNode = nodeMap.get(parentNodeId);

         // make sure that the children of the parent node get properly
         // subscripted
         Node startNode = parentNode.getStartNode();
         startNode.setNodeType(ENodeType.START);
         Node endNode = parentNode.getEndNode();
         endNode.setNodeType(ENodeType.END);
      }

      // Culling removes nodes from the node map and rewrites the shared transition objects in
      // place, so this helper reflects only the culled view afterwards.
      cullAndRewireNodes(parentNodeId);

      // now remove the nodes that got orphaned
      Iterator<ProcessDefnNode> itor = pd.getNodes().iterator();
      while (itor.hasNext())
      {
         ProcessDefnNode pdNode = itor.next();
         Node n = nodeMap.get(pdNode.getProcessNodeId());
         if (n == null)
         {
            itor.remove();
            continue;
         }
         pdNode.setNodeType(n.getNodeType().getCode());
         pdNode.setTaskGroup(n.hasChildren());
      }

      // last, but not least, update predecessor node transitions
      Map<String, ProcessDefnNode> pdNodeMap = new HashMap<>();
      // All predecessor lists are cleared and rebuilt from the rewired transitions, so any stale
      // links to removed nodes go away.
      for (ProcessDefnNode node : pd.getNodes())
      {
         // clear out current transitions (to be replaced with current ones)
         node.getPredecessorNodes().clear();
         pdNodeMap.put(node.getProcessNodeId(), node);
      }
      for (ProcessDefnNodeTrans trans : transitions)
      {
         ProcessDefnNode pdNode = pdNodeMap.get(trans.getProcessNodeId());
         // should always be non-null, but defensive programming...
         if (pdNode != null)
         {
            pdNode.addPredecessorNode(trans);
         }
      }
   }

   /**
    * Removes any nodes for which the specified node is not their immediate
    * parent, and re-wires the other nodes to the new root.
    * 
    * @param p raw definition of a process
    * @param parentNodeId the id of the node that is to be the parent of all
    *           other nodes. All nodes that are NOT immediate children of this
    *           node will be removed and the links to the first level of nodes
    *           will be set to this node's id. If this id is null, then all
    *           top-level nodes are assumed to be children of the logical root
    *           node, so they will all be kept.
    */
   public void cullToNode(com.ralnoro.stress.process.bean.Process p, String parentNodeId)
   {
      if (parentNodeId != null)
      {

         failIfInvalidTaskNode(parentNodeId);

         Node parentNode = nodeMap.get(parentNodeId);

         // make sure that the children of the parent node get properly
         // subscripted
         Node startNode = parentNode.getStartNode();
         startNode.setNodeType(ENodeType.START);
         Node endNode = parentNode.getEndNode();
         endNode.setNodeType(ENodeType.END);

         // The process start and end ids are pointed at the group's boundary children so the
         // culled process has a valid entry and exit.
         p.setStartNodeId(startNode.getNodeId());
         p.setEndNodeId(endNode.getNodeId());
      }

      cullAndRewireNodes(parentNodeId);

      // replace the sequence flow with the transitions that remain after
      // culling down to the workflow level that we're interested in.
      p.setSequenceFlow(transitions);

      Iterator<ProcessTask> itor = p.getTasks().iterator();
      while (itor.hasNext())
      {
         // now remove the nodes that got orphaned
         ProcessTask task = itor.next();
         Node n = nodeMap.get(task.getId());
         if (n == null)
         {
            itor.remove();
            continue;
         }

         task.setPlannedStartDate(n.getPlannedStartDate());
         task.setPlannedEndDate(n.getPlannedEndDate());
         task.setDueInDays(n.getDuration());
         task.setType(n.getNodeType().toString());

         boolean hasChildren = n.hasChildren();
         task.setTaskGroup(hasChildren);
         if (hasChildren)
         {
            task.setStatus(n.getStatus());
         }
      }
   }

   private void failIfInvalidTaskNode(String nodeId)
   {
      Node n = nodeMap.get(nodeId);
      if (n == null)
      {
         throw new StressValidationException(
                  "services.tasks.invalid.node.id.fmt.txt", new String[] { nodeId });
      }
      if (!n.hasChildren())
      {
         throw new StressValidationException(
                  "services.tasks.not.task.group.fmt.txt", new String[] { nodeId });
      }
   }

   private void cullAndRewireNodes(String nodeId)
   {
      // don't permit cull/rewire if validation issues exist
      failIfValidationErrors();

      Collection<Node> nodesToDisplay;
      if (nodeId == null)
      {
         // cull the original tree to show only the top-level (no recursion)
         nodesToDisplay = topLevelNodes;
      }
      else
      {
         // show what the model looks like when we dig down into the top-level
         // task group nodes
         Node node = nodeMap.get(nodeId);
         nodesToDisplay = node.getChildNodes();
      }

      // by definition, all child nodes of the specified node are retained
      CaseInsensitiveSet idsOfNodesToRetain = new CaseInsensitiveSet();

      // Each retained node absorbs its whole subtree: internal transitions are dropped and those
      // crossing the subtree boundary are redirected to the retained node.
      for (Node n : nodesToDisplay)
      {
         idsOfNodesToRetain.add(n.getNodeId());

         Set<String> descendantIds = getIdsOfAllDescendants(n);

         // first pass on transitions, just rewire from and to node ids and
         // remove any transitions that lie entirely within the node
         Iterator<ProcessDefnNodeTrans> itor = transitions.iterator();
         while (itor.hasNext())
         {
            ProcessDefnNodeTrans transition = itor.next();
            String fromNodeId = transition.getProcessDefnPredNodeId();
            String toNodeId = transition.getProcessNodeId();
            boolean originIsDescendantNode = descendantIds.contains(fromNodeId);
            boolean destinationIsDescendantNode = descendantIds.contains(toNodeId);
            if (originIsDescendantNode && destinationIsDescendantNode)
            {
               // remove since the from node id and the to node id are not
               // relevant to the new drill-down.
               itor.remove();
            }
            else if (!originIsDescendantNode && destinationIsDescendantNode)
            {
               // rewire to the new parent, since this is an inbound transition
               transition.setProcessNodeId(n.getNodeId());
            }
            else if (originIsDescendantNode && !destinationIsDescendantNode)
            {
               // rewire to the new parent, since this is an outbound transition
               transition.setProcessDefnPredNodeId(n.getNodeId());
            }
         }
      }

      // weed out duplicates of transitions and transitions between nodes that
      // are not retained
      Set<ProcessDefnNodeTrans> fullTransitionSet = new HashSet<>();
      // After rewiring, several transitions can become equal, so duplicates are removed first by
      // equality, then any transition whose ends were not retained.
      Iterator<ProcessDefnNodeTrans> itor = transitions.iterator();
      while (itor.hasNext())
      {
         ProcessDefnNodeTrans transition = itor.next();
         if (!fullTransitionSet.add(transition))
         {
            itor.remove();
         }
         else
         {
            String srcId = transition.getProcessDefnPredNodeId();
            String destId = transition.getProcessNodeId();
            if (!(idsOfNodesToRetain.contains(srcId)) || !idsOfNodesToRetain.contains(destId))
            {
               itor.remove();
            }
         }
      }

      // Removing keys through the iterator of the key set also removes the matching entries from
      // the node map.
      Iterator<String> itor1 = nodeMap.keySet().iterator();
      while (itor1.hasNext())
      {
         String candidateNodeId = itor1.next();
         if (!idsOfNodesToRetain.contains(candidateNodeId))
         {
            itor1.remove();
         }
      }
   }

   private CaseInsensitiveSet getIdsOfAllDescendants(Node startingNode)
   {
      CaseInsensitiveSet descendantIDs = new CaseInsensitiveSet();
      for (Node child : startingNode.getChildNodes())
      {
         descendantIDs.add(child.getNodeId());
         if (child.hasChildren())
         {
            descendantIDs.addAll(getIdsOfAllDescendants(child));
         }
      }
      return descendantIDs;
   }

   /**
    * Returns a map of all process definition nodes, with their start and end
    * dates.
    * 
    * @param pd user definition of a process
    * @return user definition nodes keyed by their id, with their planned start
    *         and end dates set
    */
   public Map<String, ProcessDefnNode> getProcessDefNodeMap(ProcessDefinition pd)
   {
      Map<String, ProcessDefnNode> processDefNodeMap = new TreeMap<>();
      for (ProcessDefnNode pdNode : pd.getNodes())
      {
         String id = pdNode.getProcessNodeId();
         Node n = nodeMap.get(id);

         pdNode.setPlannedStartDate(n.getPlannedStartDate());
         pdNode.setPlannedEndDate(n.getPlannedEndDate());

         processDefNodeMap.put(id, pdNode);
      }
      return processDefNodeMap;
   }

   /**
    * Adds a description of a node in the user definition of a process graph
    * that has faults.
    * 
    * @param taskGroupNode the parent node with some problem
    * @param affectedNodes comma-separated list of the nodes that are associated
    *           with the problem
    */
   private void addValidationError(String messageKey, Node taskGroupNode, String affectedNodes)
   {
      TaskGroupValidationFailure tgvf = new ProcessHelper.TaskGroupValidationFailure(messageKey,
               taskGroupNode, affectedNodes);
      validationErrors.add(tgvf);
   }

   /**
    * Adds a description of a node in the user definition of a process graph
    * that has faults.
    * 
    * @param taskGroupNode the parent node with some problem
    */
   private void addValidationError(String messageKey, Node taskGroupNode)
   {
      addValidationError(messageKey, taskGroupNode, null);
   }

   /**
    * Gets the data on automatically detected errors in the definition of the
    * process.
    * 
    * @return collection of the attributes needed to build an I18N error message
    */
   public Collection<TaskGroupValidationFailure> getValidationErrors()
   {
      return validationErrors;
   }

   public static class TaskGroupValidationFailure implements Comparable<TaskGroupValidationFailure>
   {
      private String messageKey;
      private String taskGroupId;
      private String taskGroupParentId;
      private String affectedNodes;

      public TaskGroupValidationFailure(String messageKey, Node taskGroupNode,
               String affectedNodes)
      {
         this.messageKey = messageKey;
         this.taskGroupId = taskGroupNode.getNodeId();
         this.taskGroupParentId = taskGroupNode.getParentNodeId();
         this.affectedNodes = affectedNodes;
      }

      @Override
      public int compareTo(TaskGroupValidationFailure o)
      {
         // Failures are ordered by group id, then message key, then affected nodes, which keeps
         // the reported errors sorted and free of duplicates.
         int retVal = this.taskGroupId.compareTo(o.taskGroupId);
         if (retVal != 0)
         {
            return retVal;
         }
         retVal = this.messageKey.compareTo(o.messageKey);
         if (retVal != 0)
         {
            return retVal;
         }
         // A null affectedNodes on this side counts as equal once id and key match, so in the
         // sorted set it collapses with any other failure having the same group and key.
         if (this.affectedNodes == null)
         {
            return 0;
         }
         return this.affectedNodes.compareTo(o.affectedNodes);
      }

      public String getMessageKey()
      {
         return messageKey;
      }

      public String getTaskGroupId()
      {
         return taskGroupId;
      }

      public String getTaskGroupParentId()
      {
         return taskGroupParentId;
      }

      public String getAffectedNodes()
      {
         return affectedNodes;
      }

      public I18NMessage getI18NMessage()
      {
         String[] params;
         // Messages get the group id as their first parameter, plus the affected node list when
         // one was recorded.
         if (this.affectedNodes == null)
         {
            params = new String[] { this.taskGroupId };
         }
         else
         {
            params = new String[] { this.taskGroupId, this.affectedNodes };
         }
         return new I18NMessage(messageKey, params);
      }
   }

   /**
    * Container class that represents a node in a process workflow (could be
    * root-level, parent of a task group, or simple 1-off task).
    */
   static class Node implements Comparable<Node>
   {
      private String nodeId;
      private String parentNodeId;
      private Date plannedStartDate;
      private Date plannedEndDate;
      private int duration;

      private ENodeType nodeType;

      private Set<Node> childNodes = new TreeSet<>();
      private Node startNode;
      private Node endNode;

      // used to compute rolled up status for the group node
      private ProcessTaskStatus status;

      public Node(ProcessDefnNode pdNode)
      {
         this.nodeId = pdNode.getProcessNodeId();
         this.parentNodeId = pdNode.getParentNodeId();
         this.duration = pdNode.getDueInDays();
         this.nodeType = ENodeType.valueOfCode(pdNode.getNodeType());
      }

      public Node(ProcessTask task)
      {
         this.nodeId = task.getId();
         this.parentNodeId = task.getParentNodeId();
         this.duration = task.getDueInDays();
         // The task type must exactly match an ENodeType constant name, or valueOf throws.
         this.nodeType = ENodeType.valueOf(task.getType());
         this.status = task.getStatus();
         // Task-based nodes need a status because group status is rolled up from the children's
         // statuses.
         if (this.status == null)
         {
            throw new IllegalStateException("Status of task " + nodeId + " is NULL");
         }
      }

      @Override
      public int compareTo(Node otherNode)
      {
         // Nodes are ordered and compared by id alone, with case-sensitive comparison, so child
         // sets hold one node per id.
         return nodeId.compareTo(otherNode.nodeId);
      }

      @Override
      public String toString()
      {
         return this.nodeId + "(parentId=" + this.parentNodeId + ",duration=" + this.duration
                  + ",start=" + this.plannedStartDate + ")";
      }

      public boolean hasChildren()
      {
         return childNodes.size() > 0;
      }

      public String getParentNodeId()
      {
         return parentNodeId;
      }

      public void setParentNodeId(String parentNodeId)
      {
         this.parentNodeId = parentNodeId;
      }

      public boolean hasParentNodeId()
      {
         // An empty parent id counts as no parent, so the node is treated as top-level.
         return ((parentNodeId != null) && (parentNodeId.length() > 0));
      }

      public Date getPlannedStartDate()
      {
         return plannedStartDate;
      }

      public void setPlannedStartDate(Date plannedStartDate)
      {
         this.plannedStartDate = plannedStartDate;

      }

      public Date getPlannedEndDate()
      {
         return plannedEndDate;
      }

      public void setPlannedEndDate(Date plannedEndDate)
      {
         this.plannedEndDate = plannedEndDate;
      }

      public int getDuration()
      {
         return duration;
      }

      public void setDuration(int duration)
      {
         this.duration = duration;
      }

      public String getNodeId()
      {
         return nodeId;
      }

      public Set<Node> getChildNodes()
      {
         return childNodes;
      }

      public void addChildNode(Node childNode)
      {
         this.childNodes.add(childNode);
      }

      public ENodeType getNodeType()
      {
         return nodeType;
      }

      public void setNodeType(ENodeType nodeType)
      {
         this.nodeType = nodeType;
      }

      public ProcessTaskStatus getStatus()
      {
         return status;
      }

      public void setStatus(ProcessTaskStatus status)
      {
         this.status = status;
      }

      public Node getStartNode()
      {
         return startNode;
      }

      public void setStartNode(Node startNode)
      {
         this.startNode = startNode;
      }

      public Node getEndNode()
      {
         return endNode;
      }

      public void setEndNode(Node endNode)
      {
         this.endNode = endNode;
      }
   }

   /**
    * Maps parent node ids (trimmed and upper-cased) to the ids of their child
    * nodes.
    */
   static class ParentChildMap
   {
      private Map<String, Set<String>> parentChildMap = new TreeMap<>();

      public void add(String parentNodeId, String childNodeId)
      {
         // Parent keys are trimmed and upper-cased so lookups by contains ignore case and
         // surrounding spaces; child ids are stored unchanged.
         parentNodeId = parentNodeId.trim().toUpperCase();
         Set<String> childNodes = parentChildMap.get(parentNodeId);
         if (childNodes == null)
         {
            childNodes = new TreeSet<>();
            parentChildMap.put(parentNodeId, childNodes);
         }
         childNodes.add(childNodeId);
      }

      public void addAll(String parentNodeId, Set<Node> children)
      {
         for (Node child : children)
         {
            add(parentNodeId, child.getNodeId());
         }
      }

      public boolean contains(String parentNodeId)
      {
         return parentNodeId != null && parentChildMap.containsKey(parentNodeId.trim().toUpperCase());
      }

      public boolean isEmpty()
      {
         return parentChildMap.isEmpty();
      }

      public Set<Map.Entry<String, Set<String>>> entrySet()
      {
         return parentChildMap.entrySet();
      }

      public int getChildCount(String parentNodeId)
      {
         if (parentNodeId == null)
         {
            return 0;
         }
         // Unlike add and contains, this lookup does not trim or upper-case the id, so it only
         // finds a parent whose id was passed already in that normalized form; "grp1" returns 0
         // even after add("grp1", ...).
         Set<String> childNodes = parentChildMap.get(parentNodeId);
         if (childNodes == null)
         {
            return 0;
         }
         return childNodes.size();
      }
   }
}

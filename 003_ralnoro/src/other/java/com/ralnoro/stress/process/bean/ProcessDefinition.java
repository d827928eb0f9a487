/*
 * Process-definition bean built on NameItem as ObjectType.ProcessDefinition, carrying its
 * processes, definition nodes and a transitory-capabilities flag. Setting processes or nodes
 * appends one hyperlink per element to plinks, built from getId() and that element's key. Links
 * are hidden from field serialisation and returned through getLinks.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.stress.rest.reps.NameItem;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class ProcessDefinition extends NameItem implements Serializable
{
  private static final long serialVersionUID = -5126490140887144628L;

  public static final String TASK_MEDIA_TYPE = "application/vnd.sas.stress.rest.process.task";
  public static final String TASK_PROCESS_MEDIA_TYPE = "application/vnd.sas.stress.rest.process";
  public static final String TASK_NODE_MEDIA_TYPE = "application/vnd.sas.stress.rest.process.task.node";

  private List<Process>          listProcesses;
  private List<ProcessDefnNode>  nodes;
  private boolean                transitoryCapabilitiesExist;
  @JsonIgnore
  private Links plinks;

  /**
   * Adds no self link; getLinks supplies a default one later if the list is still empty.
   */
  public ProcessDefinition()
  {
    plinks = new Links();
  }

  /**
   * A self link is added at once under the tasks path, so getLinks never falls back to its default
   * for objects built this way.
   */
  public ProcessDefinition(int processDefnKey, String name)
  {
    super(ObjectType.ProcessDefinition, processDefnKey, name);
    this.plinks = new Links();
    Link selfLink = new Link("GET", "self", "/SASRiskandFinanceWorkbench/rest/tasks/definitions/" + processDefnKey);
    selfLink.setType(TASK_MEDIA_TYPE + "+json");
    plinks.add(selfLink);
  }

  public List<Process> getProcesses() { return listProcesses; }
  /**
   * Each call appends links without clearing earlier ones, so a second call adds another set. A
   * null list throws NullPointerException in the loop after the field is assigned.
   */
  public void setProcesses(List<Process> lp)
  {
    this.listProcesses = lp;

    for (Process proc : lp)
    {
      Link taskProcessLink = new Link("GET", "process"
                      , "/SASRiskandFinanceWorkbench/rest/tasks/definitions/" + getId() + "/processes/" + proc.getProcessKey());
      taskProcessLink.setType(TASK_PROCESS_MEDIA_TYPE + "+json");
      plinks.add(taskProcessLink);
    }
  }

  public List<ProcessDefnNode> getNodes() { return nodes; }
  /**
   * Like setProcesses, this appends a link per node, titled with the node label. A null list fails
   * in the loop after assignment.
   */
  public void setNodes(List<ProcessDefnNode> pns)
  {
    this.nodes = pns;
    for (ProcessDefnNode node : nodes)
    {
      Link nodeLink = new Link("GET", "definitionNode", "/SASRiskandFinanceWorkbench/rest/definitions/"
                      + getId() + "/nodes/" + node.getProcessNodeId());
      nodeLink.setTitle(node.getNodeLabel());
      nodeLink.setType("application/vnd.sas.stress.rest.task.process.definition.node+json");
      plinks.add(nodeLink);
    }
  }

  public List<Link> getLinks()
  {
    // The fallback self link uses the definitions path, carries the name as title and has no +json
    // suffix.
    if (plinks.size() == 0)
    {
      Link link = new Link("GET", "self", "/SASRiskandFinanceWorkbench/rest/definitions/"
                      + getId());
      link.setTitle(getName());
      link.setType(TASK_MEDIA_TYPE);
      plinks.add(link);
    }
    return plinks.getLinks();
  }

  /**
   * Returns the same list as getNodes but is omitted from JSON when empty. The setter ignores its
   * argument, so deserialising this property leaves nodes unchanged.
   */
  @JsonSerialize(include=JsonSerialize.Inclusion.NON_EMPTY)
  public List<ProcessDefnNode> getProcessDefnNodes() { return nodes; }
  public void setProcessDefnNodes(List<ProcessDefnNode> l) {}

  public void setTransitoryCapabilitiesExist(boolean trx) { this.transitoryCapabilitiesExist = trx; }
  public boolean getTransitoryCapabilitiesExist() { return transitoryCapabilitiesExist; }

  /**
   * The flag as "1" or "0", excluded from JSON.
   */
  @JsonIgnore
  public String getTransitoryCapabilitiesExistAsChar()
  {
    return transitoryCapabilitiesExist ? "1" : "0";
  }
}

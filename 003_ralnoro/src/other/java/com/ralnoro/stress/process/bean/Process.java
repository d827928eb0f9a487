/*
 * JSON-serialisable bean for one process instance. It is identified by process, definition and
 * project keys, and holds nodes, start and end node ids, sequence flow and tasks. @JsonIgnore
 * keeps links out of the field list; they are exposed through getLinks, which adds a default self
 * link when none exist yet. The copy constructor reuses the source's node list by reference and
 * adds its own +json-typed self link. Because of that link, getLinks on a copy never adds the
 * untyped default.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class Process implements Serializable
{
  private static final long serialVersionUID = -443013891536503961L;

  public static final String PROCESS_MEDIA_TYPE = "application/vnd.sas.stress.rest.process";

  private int processKey;

  private int processDefnKey;//definition key

  private int projectKey;

  @JsonIgnore
  private Links plinks = new Links();

  private List<ProcessNode>  nodes;
  private String startNodeId;
  private String endNodeId;

  private List<ProcessDefnNodeTrans> sequenceFlow;

  private List<ProcessTask> tasks;

  /**
   * Leaves nodes null; only the field initialiser gives plinks a value.
   */
  private Process() { }

  public Process(int processKey, int processDefnKey, int projectKey)
  {
    this.processKey = processKey;
    this.processDefnKey = processDefnKey;
    this.projectKey = projectKey;
    this.nodes = new ArrayList<ProcessNode>();
    this.plinks = new Links();
  }

  public Process(int processKey,
                  int processDefnKey,
                  int projectKey,
                  List<ProcessNode> processNodes,
                  Links p)
  {
    this.processKey = processKey;
    this.processDefnKey = processDefnKey;
    this.projectKey = projectKey;
    // Null arguments become empty collections, so nodes and plinks are non-null afterwards. A
    // non-null list is kept by reference.
    this.nodes = processNodes == null ? new ArrayList<ProcessNode>() : processNodes;
    this.plinks = p == null ? new Links() : p;
  }

  public Process(Process p)
  {
    this(p.getProcessKey(), p.getProcessDefnKey(), p.getProjectKey(), p.getNodes(), null);

    // The link path is built from the source's definition key and process key.
    Link selfLink = new Link("GET", "self", "/SASRiskandFinanceWorkbench/rest/definitions/"
                    + p.getProcessDefnKey() + "/processes/" + p.getProcessKey());
    selfLink.setType(PROCESS_MEDIA_TYPE + "+json");
    this.plinks.add(selfLink);
  }

  public int getProcessKey()
  {
    return processKey;
  }
  public void setProcessKey(int processKey)
  {
    this.processKey = processKey;
  }

  public int getProcessDefnKey()
  {
    return processDefnKey;
  }
  public void setProcessDefnKey(int processDefnKey)
  {
    this.processDefnKey = processDefnKey;
  }

  public int getProjectKey()
  {
    return projectKey;
  }
  public void setProjectKey(int projectKey)
  {
    this.projectKey = projectKey;
  }

  public List<ProcessNode> getNodes() { return nodes; }
  public void setNodes(List<ProcessNode> pns) { this.nodes = pns; }

  public String getStartNodeId() { return startNodeId; }
  public void setStartNodeId(String startNodeId) { this.startNodeId = startNodeId; }

  public String getEndNodeId() { return endNodeId; }
  public void setEndNodeId(String endNodeId) { this.endNodeId = endNodeId; }

  public List<ProcessDefnNodeTrans> getSequenceFlow() { return sequenceFlow; }
  public void setSequenceFlow(List<ProcessDefnNodeTrans> pndt) { this.sequenceFlow = pndt; }

  /**
   * sequenceFlow and tasks stay null until their setters are called; no constructor sets them.
   */
  public List<ProcessTask> getTasks() { return tasks; }
  public void setTasks(List<ProcessTask> pts) { this.tasks = pts; }

  public List<Link> getLinks()
  {
    // The default self link is added only while the list is empty, so it is created once and has
    // no +json suffix. A Process given a non-empty Links never gets it.
    if (plinks.size() == 0)
    {
      Link link = new Link("GET", "self", "/SASRiskandFinanceWorkbench/rest/definitions/"
                      + getProcessDefnKey() + "/processes/" + getProcessKey());
      link.setType(PROCESS_MEDIA_TYPE);
      plinks.add(link);
    }
    return plinks.getLinks();
  }

  @Override
  public String toString() { return Utils.toLogString(this); }
}

package com.ralnoro.stress.config.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.stress.util.Utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.MediaType;

/**
 * A scenario for Stress.
 * 
 * <p>
 * When sent across REST, it is written by ScenarioMetaWriter and
 * read by ScenarioMetaReader.
 */
@JsonDeserialize(using=ScenarioMetaReader.class)
@JsonSerialize(using=ScenarioMetaWriter.class)
public class Scenario  {
    
  /** The primary mediaType for a Scenario.  */  
  public static final MediaType MEDIA_TYPE = new MediaType("application", 
      "vnd.sas.risk.scenario.summary+json", Charset.forName("utf-8"));
  /** The mediaType value returned for a Scenario REST API. */
  public static final String MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.summary+json;charset=utf-8";
  
  /** The delimiter between Scenario name and version. These getters(get) 
   * append the version to name with this delimiter between them. */
  public static final String VAR_DELIM = "/";

  /**
   * Core identity and audit fields; the name setter trims and maps null to empty.
   */
  private int projectKey;
  private int scenarioKey;
  private int repositoryId;
  private String name;
  private String description;
  private String userCreated;
  private java.sql.Timestamp dateCreated;
  private String userModified;
  private java.sql.Timestamp dateModified;
  private String period;

  /**
   * Finds the Scenario in the list with this repositoryId.
   * @param <T> a Scenario or subclass
   * @param list the ArrayList
   * @param id the repositoryId to find
   * @return the Scenario, or null not found.
   */
  public static <T extends Scenario> T findById(List<T> list, int id) {
    for (T scen : list) {
      // Matches the repository id, not scenarioKey; gives the first match.
      if (scen.getScenarioId() == id) return scen;
    }
    return null;
  }
  
  /**
   * Finds the Scenario in the list with the matching name (case
   * ignored).
   * @param <T> a Scenario or subclass
   * @param list the ArrayList
   * @param name the name to find
   * @return the Scenario, or null not found.
   */
  public static <T extends Scenario> T findByName(List<T> list, String name) {
    for (T scen : list) {
      // Throws if an element's name is null; setName never stores null, but an unset name is still
      // null.
      if (scen.getName().equalsIgnoreCase(name)) return scen;
    }
    return null;
  }
  
  /**
   * Replaces the Links of each Scenario with its Stress specific ones.
   * @param <T> Scenario or subclass
   * @param scenarios the list of Scenarios.
   */
  public static <T extends Scenario> void rewriteLinks(List<T> scenarios) {
    // Overwrites every scenario's links with paths built from its own keys.
    for (Scenario scen : scenarios)
      scen.setLinks(scen.getStressLinks());
  }
  
  /**
   * @return if this Scenario has fetched the details forms or
   * other associated objects.
   */
  public boolean hasDetails() {return false;}
  
  /** The project key. */
  public int getProjectKey() {return projectKey;}
  public void setProjectKey(int key) {projectKey = key;}
  
  /** The Stress scenario key. */
  public int getScenarioKey() {return scenarioKey;}
  public void setScenarioKey(int key) {scenarioKey = key;}

  /** The repository id of the scenario. */
  public int getScenarioId() {return repositoryId;}
  public void setScenarioId(int key) {repositoryId = key;}

  /** The scenario name is the base name without the version. */
  public String getName() {return name;}
  public void setName(String nm) {name = nm == null ? "" : nm.trim();}

  public String getDescription() {return description;}
  public void setDescription(String desc) {description = desc;}

  public String getUserCreated() {return userCreated;}
  public void setUserCreated(String user) {userCreated = user == null ? "" : user;}
  public java.sql.Timestamp getDateCreated() {return dateCreated;}
  public void setDateCreated(java.sql.Timestamp dttm) {dateCreated = dttm;}
  public String getUserModified() {return userModified;}
  public void setUserModified(String user) {userModified = user;}
  public java.sql.Timestamp getDateModified() {return dateModified;}
  public void setDateModified(java.sql.Timestamp dttm) {dateModified = dttm;}
  
  /** 
   * The period type. Null or empty means the Scenario is implicit.
   * @return the period type */    
  public String getPeriodType() {return period;}
  public void setPeriodType(String type) {period = type;}

  /**
   * The version, empty when not set.
   */
  private String version = "";
  
  public String getVersion() {return version;}
  public void setVersion(String ver) {
    // Trimmed and null-safe: null or "  " is stored as "".
    version = StringUtils.defaultIfEmpty(StringUtils.trim(ver), "");
  }  

  /**
   * The version in its persisted form.
   * @return the persisted version
   */
  public String getPersistedVersion() {return Utils.toPersistedVersion(version);}
  
  /**
   * Returns true when this Scenario has no period type.
   * 
   * <p>
   * {@link #getPeriodType()}
   * @return whether this period is implicit.
   */
  @Transient
  @JsonIgnore
  public boolean isImplicit() {
    // Whitespace-only counts as implicit, e.g. " " has no period.
    return this.period == null || this.period.trim().isEmpty();
  }
  
  private String baselineKey;
  
  public String getBaselineId() {return baselineKey;}
  public void setBaselineId(String base) {baselineKey = base;}
  
  private String label;
  
  /**
   * The label of this Scenario.
   * @return the label
   */
  public String getLabel() {return label;}
  
  /**
   * Set the label
   * @param lbl the label
   */
  public void setLabel(String lbl) {label = lbl == null ? "" : lbl.trim();}
  
  /**
   * @return the name with the version appended. If there is no version,
   * just the name is returned.
   */
  public String getNameVersion() {return appendVersion(name);}
  
  /**
   * @return the version appended to the label, or the label if it does
   * not have a version.
   */
  public String getLabelVersion() {return appendVersion(label);}
  
  private String appendVersion(String base) {
    // For name "Base" and version "2" the result is "Base/2"; an empty version leaves the base as
    // is, including null.
    return StringUtils.isEmpty(version) ? base : base + VAR_DELIM + version.trim(); 
  }
  
  /**
   * Returns the filename
   * @return the filename
   */
  public String getFilename() {return filename;}
  
  /**
   * Set the filename
   * @param name filename
   */
  public void setFilename(String name) {filename = (name==null ? "" : name);}

  private String filename;
  
  /**
   * Whether this Scenario is read only.
   * @return Read Only or not
   */
  public boolean isReadOnly() {return readOnly;}
  
  public void setReadOnly(boolean b) {readOnly = b;}
  private boolean readOnly;

  /**
   * Whether this Scenario is deprecated.
   */
  public boolean isDeprecated() {return deprecated;}
  public void setDeprecated(boolean b) {deprecated = b;}
  private boolean deprecated;
  
  /** The data source name */
  public String getDataSourceName() {return dataSourceName;}
  public void setDataSourceName(String dsname) {dataSourceName = (dsname==null ? "" : dsname.trim());}
  private String dataSourceName;

  /** The data source type */
  public String getDataSourceType() {return dataSourceType;}
  public void setDataSourceType(String dstype) {dataSourceType = dstype;}
  private String dataSourceType = "";

  /** The source key */
  public String getSourceKey() {return sourceKey;}
  public void setSourceKey(String base) {sourceKey = base;}
  private String sourceKey;

  /** An informational reason message for editors. */
  public String getReason() {return this.reason;}
  public void setReason(String reason) {this.reason = reason==null ? "" : reason;}
  private String reason;

  /** The LI key of this Scenario.
   * @return the LI key
   */
  public String getLiKey() {return this.liKey;}
  public void setLiKey(String liKey) {this.liKey = liKey;}
  private String liKey;

  // Links, for REST connectivity
  
  private List<Link> _links = new ArrayList<>();

  /**
   * Read-only view; changes go through setLinks.
   */
  public List<Link> getLinks() {return Collections.unmodifiableList(_links);}

  public void setLinks(List<Link> peerLinks) {
    // Clearing first lets callers pass getStressLinks output safely; passing this scenario's own
    // links view would empty it before the copy.
    _links.clear();
    _links.addAll(peerLinks);
  }

  public List<Link> getStressLinks() {
    List<Link> links = new ArrayList<>();

    // A nonzero scenario key gives project-scoped paths; zero falls back to the repository id
    // path.
    if (scenarioKey != 0) {      
      String path = "/projects/" + getProjectKey() + "/scenarios/" + getScenarioKey();
      links.add(makeLink("GET", "self", path, "application/vnd.sas.risk.scenario+json;charset=utf-8"));
      links.add(makeLink("GET", "alternate", path, "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"));  
      Link upLink = makeLink("GET", "up", "/projects/" + getProjectKey() + "/scenarios", "application/vnd.sas.collection+json");   
      upLink.setItemType("application/vnd.sas.risk.scenario.summary+json;charset=utf-8");
      links.add(upLink);  
      // Delete links carry no media type, unlike the GET links.
      links.add(new Link("DELETE", "delete", path));
    } else {
      String path = "/scenarios/" + getScenarioId();
      links.add(makeLink("GET", "self", path, "application/vnd.sas.risk.scenario+json;charset=utf-8"));
      links.add(makeLink("GET", "alternate", path, "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"));
      // The collection link names the summary type as its item type.
      Link upLink = makeLink("GET", "up", "/scenarios", "application/vnd.sas.collection+json");     
      upLink.setItemType("application/vnd.sas.risk.scenario.summary+json;charset=utf-8");
      links.add(upLink);  
      links.add(new Link("DELETE", "delete", path));
    }

    return links;
  }

  private Link makeLink(String method, String rel, String url, String mediaType) {
    Link link = new Link(method, rel, url);
    link.setType(mediaType);
    return link;
  }

  @Override
  public String toString() {return Utils.toLogString(this);}  
}

package com.ralnoro.stress.config.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.stress.util.Utils;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.MediaType;

/**
 * Base class for a Scenario; ScenarioDetails adds periods, variables and values. 
 */
@JsonIgnoreProperties({"nativelyCompatible", "repoModified"})
@JsonDeserialize(using = ScenarioMetaReader.class)
@JsonSerialize(using = ScenarioMetaWriter.class)
public class Scenario {
	
	
	// Summary media type; ScenarioDetails uses the full vnd.sas.risk.scenario+json type.
	public final static MediaType MEDIA_TYPE = new MediaType("application","vnd.sas.risk.scenario.summary+json",Charset.forName("utf-8"));
	public final static String MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.summary+json;charset=utf-8";
	public final static String VAR_DELIM = "/";
	
	/**
	 * Searches for scenario by id and returns it.
	 * 
	 * @param list
	 * @param id
	 * @return scenario or null
	 */
	public static <T extends Scenario> T findById(List<T> list, int id){

		for (T scen : list) {
			// Returns the first match by repositoryId, not by scenarioKey.
			if (scen.getScenarioId()==id)
				return scen;
		}
		return null;
	}

	/**
	 * Searches for scenario by name and returns it.
	 * Search is case insensitive.
	 * 
	 * @param list
	 * @param name
	 * @return scenario or null
	 */
	public static <T extends Scenario> T findByName(List<T> list, String name){

		for (T scen : list) {
			// Throws NullPointerException on a scenario whose name was never set; setName never
			// stores null.
			if (scen.getName().equalsIgnoreCase(name))
				return scen;
		}
		return null;
	}
	
	
	/**
	 * Regenerates links on the scenarios from their stress links.
	 * 
	 * @param scenarios
	 */
	public static <T extends Scenario> void rewriteLinks(List<T> scenarios){

		for (Scenario scen : scenarios) {
			// Discards any existing links and replaces them with the generated ones.
			scen.setLinks(scen.getStressLinks());
		}
	}
	
	
	/**
	 *  returns true if this is a scenario view with periods, variables and values. 
	 *  
	 *  @return true if details exist  
	 */
	public boolean hasDetails() {
		return false;
	}
	
	//-------------------------- project to scenario -----------------------------//
	
	private int projectKey; 
	private int scenarioKey; 
	
	public int getProjectKey() {
		return projectKey;
	}
	public void setProjectKey(int key) {
		this.projectKey = key;
	}
	public int getScenarioKey() {
		return scenarioKey;
	}
	public void setScenarioKey(int key) {
		this.scenarioKey = key;
	}

	
	//-------------------------- scenario basics -----------------------------//
	
	private int repositoryId;
	
	private String name;
	private String description;
	private String userCreated;
	private Timestamp dateCreated;
	private String userModified;
	private Timestamp dateModified;
	private String period;
	
	
	public int getScenarioId() {
		return repositoryId;
	}
	public void setScenarioId(int key) {
		this.repositoryId = key;
	}
	public String getName() {
		return name;
	}
	public void setName(String nm) {
		// Null becomes empty and the value is trimmed, so findByName compares trimmed names.
		this.name = nm==null ? "" : nm.trim();
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String desc) {
		this.description = desc;
	}
	public String getUserCreated() {
		return userCreated;
	}
	public void setUserCreated(String user) {
		this.userCreated = user==null ? "" : user;
	}
	public Timestamp getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Timestamp dttm) {
		this.dateCreated = dttm;
	}
	public String getUserModified() {
		return userModified;
	}
	public void setUserModified(String user) {
		this.userModified = user==null ? "" : user;
	}
	public Timestamp getDateModified() {
		return dateModified;
	}
	public void setDateModified(Timestamp dttm) {
		this.dateModified = dttm;
	}
	public String getPeriodType() {
		return period;
	}
	public void setPeriodType(String type) {
		this.period = type;
	}

	//-------------------------- scenario details -----------------------------//
	
	
	/**
	 * Scenario version, trimmed; empty when not set
	 */
	private String version = "";

	
	private String baselineKey;

	
	private String label;
	private String filename;
	
	private boolean readOnly;
	private boolean deprecated;

	
	/**
	 * Name of the originating data source.
	 */
	private String dataSourceName;
	

	public String getVersion() {
		return version;
	}
	public void setVersion(String ver) {
		// Null, empty and blank input all become "", so version is never null.
		this.version = StringUtils.defaultIfEmpty(StringUtils.trim(ver), "");
	}
	public String getPersistedVersion() {
		return Utils.toPersistedVersion(version);
	}
	/**
	 * Transiently know that this is an implicit scenario...
	 * @return true for implicit scenario 
	 */
	@Transient @JsonIgnore
	public boolean isImplicit(){
		// A scenario with no period type, or a blank one, counts as implicit.
		return period==null || period.trim().isEmpty();
	}
	public String getBaselineId() {
		return baselineKey;
	}

	public void setBaselineId(String base) {
		this.baselineKey = base;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String lbl) {
		this.label = lbl==null ? "" : lbl.trim();
	}

	/** return the name with the version appended */
	public String getNameVersion() {
		return appendVersion(name);
	}
	/** return the label with the version appended */
	public String getLabelVersion() {
		return appendVersion(label);
	}
	/** return the supplied base with the version appended */
	private String appendVersion(String base) {
		// For example name "Base" and version "2" give "Base/2"; with an empty version the base is
		// returned unchanged, including null.
		return StringUtils.isEmpty(version) ? base : base + VAR_DELIM + version.trim();  
	}
	
	public String getFilename() {
		return filename;
	}
	public void setFilename(String name) {
		this.filename = name==null ? "" : name;
	}
	public boolean isReadOnly() {
		return readOnly;
	}
	public void setReadOnly(boolean b) {
		this.readOnly = b;
	}
	public boolean isDeprecated() {
		return deprecated;
	}
	public void setDeprecated(boolean b) {
		this.deprecated = b;
	}
	public String getDataSourceName() {
		return dataSourceName;
	}
	public void setDataSourceName(String dsname) {
		this.dataSourceName = dsname==null ? "" : dsname.trim();
	}

	//-------------------------- scenario implicit attributes -----------------------------//
	
	private String dataSourceType = "";
	private String sourceKey;
	private String reason;
	private String liKey;
	private boolean nativelyCompatible;
	private Timestamp repoModified;
	
	
	public String getDataSourceType() {
		return dataSourceType;
	}
	public void setDataSourceType(String dstype) {
		this.dataSourceType = dstype;
	}
	public String getSourceKey() {
		return sourceKey;
	}
	public void setSourceKey(String base) {
		this.sourceKey = base;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason==null ? "" : reason;
	}
	public String getLiKey() {
		return liKey;
	}
	public void setLiKey(String liKey) {
		this.liKey = liKey;
	}
	public boolean isNativelyCompatible() {
		return nativelyCompatible;
	}
	public void setNativelyCompatible(boolean nativelyCompatible) {
		this.nativelyCompatible = nativelyCompatible;
	}
	public Timestamp getRepoModified() {
		return repoModified;
	}
	public void setRepoModified(Timestamp repoModified) {
		this.repoModified = repoModified;
	}

	
	//-------------------------- hateoas links support code -----------------------------//
	
	private List<Link> _links = new ArrayList<Link>();
	
	/** read-only view of the peer links */
	public List<Link> getLinks() {
		// Callers cannot add to this list; use setLinks instead.
		return Collections.unmodifiableList(_links);
	}
	/** replaces the peer links */
	public void setLinks(List<Link> peerLinks) {
		// Clears before copying, so passing the result of getLinks would copy nothing; a null list
		// throws after clearing.
		_links.clear();
		_links.addAll(peerLinks);
	}
	
	/** stress based links */
	public List<Link> getStressLinks() {
		List<Link> links = new ArrayList<Link>();

		// project scenario paths when a scenario key is set, repository paths otherwise
		if(scenarioKey!=0)
		{

			String path = "/projects/" + getProjectKey() + "/scenarios/" + getScenarioKey();
		
			// new <corresponding> self link
			links.add(makeLink("GET", "self",      path, ScenarioDetails.MEDIA_TYPE_VALUE));
			// self-like alternate link
			links.add(makeLink("GET", "alternate", path, MEDIA_TYPE_VALUE));
			// parent link
			Link upLink = makeLink("GET",  "up",  "/projects/" + getProjectKey() + "/scenarios", "application/vnd.sas.collection+json");
			upLink.setItemType(MEDIA_TYPE_VALUE);
			links.add(upLink);
			// delete link
			links.add(new Link("DELETE", "delete",  path));
		
		}
		else
		{
			String path = "/scenarios/" + getScenarioId();
			
			// new <corresponding> self link
			links.add(makeLink("GET", "self",      path, ScenarioDetails.MEDIA_TYPE_VALUE));
			// self-like alternate link
			links.add(makeLink("GET", "alternate", path, MEDIA_TYPE_VALUE));
			// parent link
			Link upLink  = makeLink("GET",  "up",  "/scenarios", "application/vnd.sas.collection+json");
			upLink.setItemType(MEDIA_TYPE_VALUE);
			links.add(upLink);
			// delete link
			links.add(new Link("DELETE", "delete",  path));
		
		}
		return links;
	}
	
	private Link makeLink(String method, String rel, String url, String mediaType){
		Link link = new Link(method, rel, url);
		link.setType(mediaType);
		return link;
	}
	
	
	//-------------------------- common members -----------------------------//	
	
	@Override
	public String toString() {
		return Utils.toLogString(this);
	}

}

package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.rest.LinkUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenariorepo.jdbc.JdbcUtil;
import com.ralnoro.risk.scenariorepo.util.AppSpringContext;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.MediaType;

/**
 * Custom reader and writer control the JSON form, so new fields need handling there too.
 */
@JsonDeserialize(using=ScenarioMetaReader.class)
@JsonSerialize(using=ScenarioMetaWriter.class)
public class Scenario
{

    public boolean hasDetails()
    {
        return false;
    }

    /** The meta-data media type */
    public static final MediaType MEDIA_TYPE = new MediaType(MediaType.APPLICATION_JSON.getType(),
                                                             "vnd.sas.risk.scenario.summary+json",
                                                             Charset.forName("utf-8"));
    
    public static final String MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.summary+json;charset=utf-8";
    
    /** Delimiter between scenario name and its version (e.g. sc1/v1) */
    public static final String VERSION_DELIM = "/";

    protected String getMediaType()
    {
        return MEDIA_TYPE_VALUE;
    }

    /** Converts a REST API id to a database id */
    public static int restToDatabaseId(int restId){
    	// REST ids carry the database id times 1000; integer division drops the rest, e.g. 42007
    	// gives 42.
    	return restId/1000;
    }

    /**
     * Copies scenario meta data.
     * 
     * @param sc0 Source scenario
     * @param sc1 Target scenario
     * @return The target scenario
     */
    public static <T extends Scenario> T copyScenarioMeta(Scenario sc0, T sc1 )
    {
        // Copies meta data and audit fields only; hasDetails and subclass data are not touched.
        sc1.setRestId(sc0.getRestId());
        // META DATA
        sc1.setName(sc0.getName());
        sc1.setLabel(sc0.getLabel());
        sc1.setVersion(sc0.getVersion());
        sc1.setDescription(sc0.getDescription());
        sc1.setBaselineKey(sc0.getBaselineKey());
        sc1.setPeriodType(sc0.getPeriodType());
        sc1.setReadOnly(sc0.isReadOnly());
        sc1.setDeprecated(sc0.isDeprecated());
        sc1.setDataSourceName(sc0.getDataSourceName());
        sc1.setDataSourceType(sc0.getDataSourceType());
        sc1.setFilename(sc0.getFilename());
        sc1.setSourceKey(sc0.getSourceKey());
        sc1.setReason(sc0.getReason());

        // DB TRANSIENT DATA
        sc1.setUserCreated(sc0.getUserCreated());
        sc1.setDateCreated(sc0.getDateCreated());
        sc1.setUserModified(sc0.getUserModified());
        sc1.setDateModified(sc0.getDateModified());

        return sc1;
    }
    
    /**
     * Linear scan by REST id; returns null when nothing matches.
     */
    public static <T extends Scenario> T findById(List<T> list, int id) {
    	for ( T scen: list ){
			if ( scen.getRestId()==id ){
				return scen;
			}
		}
		return null;
    }
    
    public static <T extends Scenario> T findByName(List<T> list, String name, String version) {
    	// Normalize version (treat empty as null)
    	version = StringUtils.defaultIfEmpty(StringUtils.trim(version), null);

    	for ( T scen: list ) {
    		// Names compare ignoring case; names stored via setName already have non-word
    		// characters replaced.
    		if ( StringUtils.equalsIgnoreCase(scen.getName(), name) &&
    	         StringUtils.equalsIgnoreCase(scen.getVersion(), version) ) { 
					return scen;
			}
		}
		return null;
    }

    /**
     * Replaces spaces with underscores and removes characters that are not alpha-numeric.
     * Truncates the name if longer than 32 characters
     */
    private static Pattern noSpaces = Pattern.compile("\\s");
    private static Pattern alphaNum = Pattern.compile("[^a-zA-Z0-9_]");  
    /**
     * A null label throws. Example: "My Sc-1" becomes "My_Sc_1"; results over 32 characters are
     * cut to the first 32.
     */
    public static String buildName( String label ) {
        String name = label;
        // Whitespace is replaced before the general pass; both passes end with an underscore.
        name = noSpaces.matcher(name).replaceAll("_");
        name = alphaNum.matcher(name).replaceAll("_");
        return (name.length() <= 32 ? name : name.substring(0, 32) );
    }

    
    
    ///////////////////////////////////////////////////////////
    // SCENARIO META DATA
    ///////////////////////////////////////////////////////////
    
    public static final String PROP_ID = "id";
    public static final String PROP_NAME = "name";
    public static final String PROP_VERSION = "scenarioVersion";
    public static final String PROP_BASELINE = "baselineId";

    /**
     * 0 means not yet stored; getLinks emits no links while it is 0.
     */
    private int restId=0; // id for REST APIs
    private String baselineKey; // base scenario key (as REST API id string)
    private String name; //short name
    private String label; //descriptive name
    private String scenarioVersion;
    private String period;
    private String description;
    private String filename;
    private boolean readOnly;
    private boolean deprecated;
    private String dataSourceName;
    
    /**
     * Returns id for REST APIs (unique across all users)
     */
    public int getRestId(){
    	return restId;
    }
    
    /**
     * Set id 
     */
    public void setRestId(int key){
    	this.restId=key;
    }

    /**
     * Returns local database id (unique per user).
     */
    public int getSequentialId() {
        // Derived from the REST id, e.g. restId 5003 gives 5.
        return Scenario.restToDatabaseId(restId);
    }
    
    public String getBaselineKey(){
    	return baselineKey;
    }
    
    public void setBaselineKey(String base){
    	this.baselineKey=base;
    }
    
    public boolean hasBaseline(){
    	// Both empty and "0" mean no baseline, matching getBaselineId returning 0.
    	return StringUtils.isNotEmpty(baselineKey) && !StringUtils.equals(baselineKey.trim(), "0");
    }
    
    public int getBaselineId(){
    	// A numeric key with a fraction or outside int range passes this check but makes
    	// Integer.valueOf throw.
    	if ( NumberUtils.isNumber(baselineKey) ){
    		return Scenario.restToDatabaseId(Integer.valueOf(baselineKey));
    	}
    	return 0; // null value
    }
    
    public String getName(){
    	return name;
    }
    
    public void setName(String nm){
    	// Replace all non-word characters with underscore. 
    	// This resticts scenario names to [A-Za-z0-9_]. 
    	// See findByName() which uses the normalized name for lookup. 
        this.name= (nm==null ? "" : nm.trim().replaceAll("\\W", "_"));
    }
    
    public String getLabel(){
    	return label;
    }
    
    public void setLabel(String lbl){
    	this.label=(lbl==null ? "" : lbl.trim());
    }
    
    /* ------------------------------------ */
    /* Multi-version scenarios */
    /* ------------------------------------ */

    /**
     * Get scenario version
     * @return Returns <b>null</b> if no version was set, otherwise returns the version.
     */
    public String getVersion(){
    	return scenarioVersion;
    }

    /**
     * Set scenario version. Ensures that an empty string is treated as null version.
     * @param version Pass null, empty string, or whitespace to set version to null.
     */
    public void setVersion(String version){
    	this.scenarioVersion = StringUtils.defaultIfEmpty(StringUtils.trim(version), null);
    }

    /**
     * Appends a scenario version to the scenario name. This method is guaranteed to return a non-null value.
     * @return Returns the scenario name, if no version was set, otherwise returns name/version
     */
    public String getNameVersion() {
    	return appendVersion(this.name);
    }

    /**
     * Appends a scenario version to the scenario label. This method is guaranteed to return a non-null value.
     * @return Returns the scenario label, if no version was set, otherwise returns label/version
     */
    public String getLabelVersion() {
    	return appendVersion(this.label);
    }
    
    /** Appends version to input base name.
     * @param base Base name
     * @return Returns base name, if no version was set, otherwise returns <i>base/version</i>
     */
    private String appendVersion(String base) {
    	// Example: base "sc1" with version "v1" gives "sc1/v1". A null base with a version gives
    	// "null/v1".
    	return StringUtils.isEmpty(scenarioVersion) ? base : base + VERSION_DELIM + scenarioVersion.trim();
    }
    
    /* ------------------------------------ */
    
    public String getPeriodType(){
    	return period;
    }
    
    public void setPeriodType(String type){
    	this.period=type;
    }
    
    @Transient
    @JsonIgnore
    public boolean isImplicit(){
    	// An unset period counts as implicit; the comparison ignores case.
    	return StringUtils.isEmpty(period) || period.toUpperCase().equals(IntervalType.IMPLICIT.name());
    }
    
    public String getDescription(){
    	return description;
    }
    
    public void setDescription(String desc){
        this.description= (desc==null ? "" : desc);
    }
    
    public String getFilename(){
    	return filename;
    }
    
    public void setFilename(String name){
        this.filename= (name==null ? "" : name);
    }
    
    public boolean isReadOnly(){
    	return readOnly;
    }
    
    public void setReadOnly(boolean b){
    	this.readOnly=b;
    }
    
	public String getReadOnlyDB(){
		// Database form of the flag, as produced by JdbcUtil.
		return JdbcUtil.stringValue(isReadOnly());
	}
	
    public boolean isDeprecated(){
    	return deprecated;
    }
    
    public void setDeprecated(boolean b){
    	this.deprecated=b;
    }
    
	public String getDeprecatedDB(){
		return JdbcUtil.stringValue(isDeprecated());
	}
	
    public String getDataSourceName(){
    	return dataSourceName;
    }
    
    public void setDataSourceName(String dsname){
        this.dataSourceName= (dsname==null ? "" : dsname.trim());
    }

    private DataSourceType dataSourceType=DataSourceType.UNSET;
    private String sourceKey;
    private String reason;
    private String userModified;
    private java.sql.Timestamp dateModified;
    private String userCreated;
    private java.sql.Timestamp dateCreated;
    
    public DataSourceType getDataSourceType(){
    	return dataSourceType;
    }
    
    public void setDataSourceType(DataSourceType dstype){
    	dataSourceType=dstype;
    }
    
    public String getDataSourceTypeDB(){
    	// Throws if the data source type was set to null.
    	return this.dataSourceType.getCode();
    }
    
    public String getSourceKey(){
    	return sourceKey;
    }
    
    /**
     * Sets sourceKey.
     * @param base Source scenario key (as REST API id string)
     */
    public void setSourceKey(String base){
    	this.sourceKey=base;
    }
    
    public boolean hasSourceId(){
    	// Same "empty or 0 means none" rule as hasBaseline.
    	return StringUtils.isNotEmpty(sourceKey) && !StringUtils.equals(sourceKey.trim(), "0");
    }
    
    public int getSourceId(){
    	if ( NumberUtils.isNumber(sourceKey) ){
    		return Scenario.restToDatabaseId(Integer.valueOf(sourceKey));
    	}
    	return 0; // null value
    }
    
    public String getReason(){
    	return reason;
    }
    
    public void setReason(String reason){
    	this.reason=(reason==null ? "" : reason);
    }
    
    public String getUserModified(){
    	return userModified;
    }
    
    public void setUserModified(String user){
        this.userModified= (user==null ? "" : user);
    }
    
    public java.sql.Timestamp getDateModified(){
    	return dateModified;
    }
    
    public void setDateModified(java.sql.Timestamp dttm){
    	this.dateModified=dttm;
    }
    
    public String getUserCreated(){
    	return userCreated;
    }
    
    public void setUserCreated(String user){
        this.userCreated= (user==null ? "" : user);
    }
    
    public java.sql.Timestamp getDateCreated(){
    	return dateCreated;
    }
    
    public void setDateCreated(java.sql.Timestamp dttm){
    	this.dateCreated=dttm;
    }
    
    ////////////////////////////////////////////////////////////
    // REST Support
    ////////////////////////////////////////////////////////////
    
    public List<Link> getLinks()
    {
        List<Link> links = new ArrayList<Link>();
        if ( this.restId!=0 )
        {
            // Self
            links.add( LinkUtils.makeLink( "GET", "self", 
                    "/scenarios/" + this.getRestId(), "application/vnd.sas.risk.scenario+json;charset=utf-8" ) );
    
            // Alternate
            // Note: self and alternate on same target.
            // Clients can then request scenario and meta in two steps (meta,then details)
            // or in a single step by following the self link. 
            links.add( LinkUtils.makeLink( "GET", "alternate", 
                    "/scenarios/" + this.getRestId(), Scenario.MEDIA_TYPE_VALUE ) );
            
            // Baseline
            if ( StringUtils.isNotEmpty(this.getBaselineKey()) && !this.getBaselineKey().equals("0") ) {
                links.add( LinkUtils.makeLink( "GET", "baseline", 
                        "/scenarios/" + this.getBaselineKey(), "application/vnd.sas.risk.scenario+json;charset=utf-8" ) );
            }

            // Parent
            links.add( LinkUtils.makeLink( "GET", "up", 
                    "/scenarios", "application/vnd.sas.collection+json", getMediaType() ) );

            // Owners and admins get lock or unlock; delete is offered only while unlocked.
            if ( isOwner() || isUserAdmin() )
            {
				// Lock/Unlock status change request
				if (isReadOnly()) {
					links.add(new Link("PUT", "unlock", "/scenarios/" + this.getRestId() + "/locked?value=false"));
				} else {
					links.add(new Link("PUT", "lock", "/scenarios/" + this.getRestId() + "/locked?value=true"));
					links.add(new Link("DELETE", "delete", "/scenarios/" + this.getRestId()));
				} 
            }
            
            if ( StringUtils.isNotEmpty(this.dataSourceName) ){
            	// The stress-context link needs the type as well as the name to build the cube id.
            	String cubeId = CubeDetails.makeCubeId(this.dataSourceName, this.dataSourceType);
            	links.add( new Link("GET", "stressContext", "/cubes/"+cubeId+"/stressContext") );
			}
        }
        return links;
    }

    /**
     * Updatable if not read-only and the user is the creator or a user-admin
     * @return true if caller has permissions to update scenario properties
     */
    protected boolean canUserUpdate()
    {
        // Locked scenarios cannot be updated by anyone, admins included, until unlocked.
        return !this.isReadOnly() && ( isOwner() || isUserAdmin() ); 
    }

    /**
     * Check if user is creator (i.e. owner)
     * @return true if caller is the creator
     */
    private boolean isOwner() {
        RiskSession session = RiskSessionHolder.getSession();
        // With no session the caller counts as "system", so system-created scenarios are owned by
        // it.
        String user= (session==null ? "system" : RiskSessionHolder.getSession().getUser().getName() );
        return StringUtils.equalsIgnoreCase( this.getUserCreated(), user );
    }

    /**
     * Check caller's group
     * @return true if caller is in the user admin group
     */
    private boolean isUserAdmin()
    {
        return AppSpringContext.isUserAdmin();
    }
	
}

/*
 * Holds one scenario's metadata: its identity (REST id, name, label, version, work group),
 * baseline and source keys, data-source settings, flags, audit fields and REST links. JSON
 * conversion goes through ScenarioMetaReader and ScenarioMetaWriter, as the annotations declare.
 * Most text setters clean their input: they trim, strip control characters, and turn null into ""
 * (or blank into null for version and work group). Getters can therefore return stored values as
 * they are. Static helpers copy metadata between instances, find scenarios in lists, and turn a
 * REST id into a database id by dividing by 1000.
 */
package com.ralnoro.risk.scenariorepo.api;

import com.ralnoro.commons.rest.links.Link;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Scenario Meta data
 */
@JsonDeserialize(using=ScenarioMetaReader.class)
@JsonSerialize(using=ScenarioMetaWriter.class)
public class Scenario {
    
    /**
     * Copies each metadata field through the setters, so the cleaning rules are applied again;
     * applying them twice gives the same result. Links are not copied. The Date and Timestamp
     * objects end up shared by both instances. The generic return type lets a caller pass a
     * subclass instance and keep its type.
     */
    public static <T extends Scenario> T copyScenarioMeta(Scenario s, T copy) {
        copy.setRestId(s.getRestId());
        copy.setName(s.getName());
        copy.setLabel(s.getLabel());
        copy.setVersion(s.getVersion());
        copy.setWorkGroupName(s.getWorkGroupName());
        copy.setDescription(s.getDescription());
        copy.setBaselineKey(s.getBaselineKey());
        copy.setPeriodType(s.getPeriodType());
        copy.setReadOnly(s.isReadOnly());
        copy.setDeprecated(s.isDeprecated());
        copy.setDataSourceName(s.getDataSourceName());
        copy.setDataSourceType(s.getDataSourceType());
        copy.setDataSourceArgs(s.getDataSourceArgs());
        copy.setFilename(s.getFilename());
        copy.setSourceKey(s.getSourceKey());
        copy.setReason(s.getReason());
        copy.setHistoryDate(s.getHistoryDate());
        copy.setTags(s.getTags());   
        copy.setUserCreated(s.getUserCreated());
        copy.setUserCreatedName(s.getUserCreatedName());
        copy.setDateCreated(s.getDateCreated());
        copy.setUserModified(s.getUserModified());
        copy.setUserModifiedName(s.getUserModifiedName());
        copy.setDateModified(s.getDateModified());
        return copy;
    }
    
    /**
     * Linear scan that returns the first scenario whose REST id matches, or null when none does.
     */
    public static <T extends Scenario> T findById(List<T> scenarios, int restId) {
        for (T scen : scenarios) {
            if (scen.getRestId() == restId) {
                return scen;
            }
        }
        return null;
    }

    public static <T extends Scenario> T findByName(List<T> scenarios,String name, String vers) {
        // A version of "  " becomes null here, as setVersion does when storing it, so a blank
        // request matches a scenario with no version (equalsIgnoreCase(null, null) is true).
        vers = StringUtils.defaultIfEmpty(StringUtils.trim(vers), null);    // disambiguate null/' '
        for (T scen : scenarios) {
            // Name and version are both compared ignoring case; the name argument is not cleaned,
            // so "a/b" will not match a stored "a_b".
            if (StringUtils.equalsIgnoreCase(scen.getName(), name)
                && StringUtils.equalsIgnoreCase(scen.getVersion(), vers))  {
                return scen;
            }
        }
        return null;
    }
    
    public static int restToDatabaseId(int restId) {
        // Integer division truncates toward zero: 12345 gives 12, and -1 or 0 give 0, which
        // matches the "no baseline/source" keys.
        return restId/1000;
    }
    
    /**
     * Regex Pattern matching control codes to scrub.
     */
    private static final Pattern CTRL_CHARS = Pattern.compile("[\\p{Cntrl}\\u2029\\u202b]");


    /**
     * Strip control chars in a String, as matched by the CTRL_CHARS regex.
     */
    protected static String scrubCtrl(String str) {
        // Null is returned unchanged; otherwise every matching control or bidi character is
        // removed.
        return str == null ? str : CTRL_CHARS.matcher(str).replaceAll("");
    }

    /**
     * Scrub name character / in name is replaced with _
     */
    public static String scrubName(String str) {
        // The argument must not be null (setName checks this first). Trimming comes before
        // scrubbing: " Base/Adv " becomes "Base_Adv". Removing "/" keeps names from clashing with
        // VERSION_DELIM in getNameVersion.
        return scrubCtrl( str.trim().replaceAll("[/]", "_") );
    }
    
    /**
     * Plain metadata reports no details; a subclass can override this.
     */
    public boolean hasDetails() {
        return false;
    }
    
    public String getMediaType() {
        return "application/vnd.sas.risk.scenario.summary+json;charset=utf-8";
    }

    /* ****************************************************************************
     * Baseline 0 means baseline does not exist
     */
    private int restId = 0;

    /**
     * Kept as a string key; "0", "-1" or empty mean no baseline, as hasBaseline checks.
     */
    private String baselineKey;
    private String name;
    private String label;
    /**
     * Stored as null rather than blank, which findByName and appendVersion rely on.
     */
    private String scenarioVersion;                // scenarioVersion possibly null
    private String workGroupName;                  // default to null
    /**
     * Raw period type string; isImplicit treats empty or "IMPLICIT" (any case) as implicit.
     */
    private String period;
    private String description;
    private String filename;                    // optional filename
    private boolean readOnly;
    private boolean deprecated;

    private String dataSourceName;                // The dataset name
    
    public int getRestId() {
        return restId;
    }

    public void setRestId(int key) {
        this.restId = key;
    }
    
    /**
     * return database id, the restId/1000
     */    
    public int getSequentialId() {
        // For example, restId 5003 gives database id 5.
        return restToDatabaseId(restId);
    }

    public String getBaselineKey() {
        return baselineKey;
    }
    
    public void setBaselineKey(String base) {
        this.baselineKey = base;
    }

    /**
     * Returns false for null, empty, "0" or "-1". Surrounding spaces are ignored when checking the
     * two sentinel values.
     */
    public boolean hasBaseline() {
        String key = StringUtils.trim(baselineKey);
        return StringUtils.isNotEmpty(baselineKey)
            && ! StringUtils.equals(key, "0") && !StringUtils.equals(key, "-1");
    }
    
    public int getBaselineId() {
        // A numeric key such as "7001" gives 7; a null or non-numeric key gives 0, the "no
        // baseline" value.
        if (NumberUtils.isNumber(baselineKey))
            return restToDatabaseId(Integer.valueOf(baselineKey));
        return 0;
    }


    public String getName() {
        return name;
    }

    public void setName(String nm) {
        // Null becomes "", so getName never returns null once the name has been set.
        this.name = nm == null ? "" : scrubName(nm);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String lbl) {
        // Trimmed and scrubbed like the name, but "/" is kept in labels.
        this.label = lbl == null ? "" : scrubCtrl(lbl.trim());
    }

    /**
     * Returned as null if empty or ' ', scrubbed and trimmed
     */
    public String getVersion() {
        return scenarioVersion;
    }
    public void setVersion(String var) {
        this.scenarioVersion = StringUtils.defaultIfEmpty( scrubCtrl(StringUtils.trim(var)), null);    // disambiguate null/' '
    }

    public String getNameVersion() {
        return appendVersion(this.name);
    }

    public String getLabelVersion() {
        return appendVersion(this.label);
    }

    /**
     * Four cases. Name "Base", version "v2", group "Ops" gives "Base/v2/Ops". Version alone gives
     * "Base/v2". Group alone gives "Base//Ops": the empty version slot keeps the group in third
     * position. With neither, the result is just "Base".
     */
    private String appendVersion(String base) {
        if (StringUtils.isEmpty(scenarioVersion)) {
            if (StringUtils.isEmpty(workGroupName))
                return base;
            else            // keep / delimiter for placing workgroup
                return base + VERSION_DELIM + VERSION_DELIM + workGroupName.trim();
        } else if (StringUtils.isEmpty(workGroupName))
            return base + VERSION_DELIM + scenarioVersion.trim();
        else
            return base + VERSION_DELIM + scenarioVersion.trim() + VERSION_DELIM + workGroupName.trim();
    }

    public static final String VERSION_DELIM = "/";
    
    /**
     * Returned as null if empty or ' ', scrubbed and trimmed
     */
    public String getWorkGroupName() {
        return workGroupName;
    }
    public void setWorkGroupName(String grp) {
        // Same cleaning rule as setVersion: a blank value is stored as null.
        this.workGroupName = StringUtils.defaultIfEmpty( scrubCtrl(StringUtils.trim(grp)), null);    // disambiguate null/' '
    }
    
    public String getPeriodType() {
        return period;
    }
    public void setPeriodType(String type) {
        // Stored without any cleaning; null is allowed and counts as implicit.
        this.period = type;
    }
    
    @Transient
    @JsonIgnore
    public boolean isImplicit() {
        // The annotations keep this derived flag out of persistence mapping and Jackson property
        // handling.
        return StringUtils.isEmpty(this.period) || period.toUpperCase().equals(IntervalType.IMPLICIT.name());
    }
    
    public String getDescription() {
        return description;
    }
    public void setDescription(String desc) {
        // Unlike the label, the description is scrubbed but not trimmed, so its leading and
        // trailing whitespace is kept.
        this.description = desc == null ? "" : scrubCtrl(desc);
    }

    public String getFilename() {
        return filename;
    }
    public void setFilename(String name) {
        // Null becomes ""; scrubbed but not trimmed.
        this.filename = name == null ? "" : scrubCtrl(name);
    }
    
    public boolean isReadOnly() {
        return readOnly;
    }
    public void setReadOnly(boolean b) {
        this.readOnly = b;
    }
    public String getReadOnlyDB() {
        // Y/N character form of the read-only flag.
        return isReadOnly() ? "Y" : "N";
    }

    public boolean isDeprecated() {
        return deprecated;
    }
    public void setDeprecated(boolean b) {
        this.deprecated = b;
    }
    public String getDeprecatedDB() {
        // Y/N character form of the deprecated flag.
        return isDeprecated() ? "Y" : "N";
    }

        
    /**
     * Dataset name
     */
    public String getDataSourceName() {
        return dataSourceName;
    }
    public void setDataSourceName(String dsname) {
        // Trimmed, scrubbed and defaulted to "", and then used as an input to getCubeId.
        this.dataSourceName = dsname == null ? "" : scrubCtrl(dsname.trim());
    }

    /**
     * Defaults to UNSET, so a new instance has a code for getDataSourceTypeDB.
     */
    private DataSourceType dataSourceType = DataSourceType.UNSET;
    public DataSourceType getDataSourceType() {
        return this.dataSourceType;
    }
    public void setDataSourceType(DataSourceType dstype) {
        this.dataSourceType = dstype;
    }
    public String getDataSourceTypeDB() {
        return this.dataSourceType.getCode();
    }

    private String dataSourceArgs;
    public String getDataSourceArgs() {
        // Never returns null, even if the field has not been set.
        return dataSourceArgs == null ? "" : dataSourceArgs;
    }
    public void setDataSourceArgs(String args) {
        // Stored without trimming or scrubbing, so its encoding is kept exactly as given.
        this.dataSourceArgs = args == null ? "" : args;
    }
    
    /**
     * Decode the dataArgs as url request parameter encoded
     * @return decoded dataArgs, or dataSourceArgs if not encoded
     */
    public String getDataSourceArgsDecoded() {
        // URLDecoder turns %XX into bytes and "+" into a space: "a%3Db+c" becomes "a=b c". A
        // malformed escape makes URLDecoder throw IllegalArgumentException, which is not caught
        // here.
        if (StringUtils.isNotEmpty(dataSourceArgs)) {
            try {
                return URLDecoder.decode(dataSourceArgs, "UTF-8");
            } catch (UnsupportedEncodingException x) {
                
            }
        }
        // Reached for empty or null args, or if UTF-8 were reported unsupported; returns the raw
        // value, or "" for null.
        return StringUtils.defaultString(dataSourceArgs, "");
    }
    
    /* ****************************************************************************
     * Source key 0 or -1 means source does not exist
     */
    private String sourceKey;

    public String getSourceKey() {
        return sourceKey;
    }
    
    public void setSourceKey(String base) {
        this.sourceKey = base;
    }

    public boolean hasSourceId() {
        String key = StringUtils.trim(sourceKey);
        // Same rule as hasBaseline: null, empty, "0" and "-1" mean no source.
        return StringUtils.isNotEmpty(sourceKey)
            && ! StringUtils.equals(key, "0") && !StringUtils.equals(key, "-1");
    }
    
    public int getSourceId() {
        // Same conversion as getBaselineId: for example "4002" gives 4, and a null or non-numeric
        // key gives 0.
        if (NumberUtils.isNumber(sourceKey))
            return restToDatabaseId(Integer.valueOf(sourceKey));
        return 0;
    }

    private String reason;            // The reason for saving the scen
    public String getReason() {
        return reason;
    }
    public void setReason(String reason) {
        // Null becomes ""; scrubbed but not trimmed.
        this.reason = reason == null ? "" : scrubCtrl(reason);
    }

    private Date historyDate;
    public Date getHistoryDate() {
        return historyDate;
    }
    public void setHistoryDate(Date date) {
        this.historyDate = date;
    }

    private String tags;
    public String getTags() {
        return tags;
    }
    public void setTags(String tags) {
        // Tags are stored as given; null is allowed.
        this.tags = tags;
    }

    private String userModified;
    public String getUserModified() {
        return userModified;
    }
    public void setUserModified(String user) {
        // The user fields turn null into "" but are not scrubbed.
        this.userModified = user == null ? "" : user;
    }
    private String userModifiedName;
    public String getUserModifiedName() {
        return userModifiedName;
    }
    public void setUserModifiedName(String user) {
        this.userModifiedName = user == null ? "" : user;
    }
    private Timestamp dateModified;
    public Timestamp getDateModified() {
        return dateModified;
    }
    public void setDateModified(Timestamp dttm) {
        this.dateModified = dttm;
    }

    private String userCreated;
    public String getUserCreated() {
        return userCreated;
    }
    public void setUserCreated(String user) {
        this.userCreated = user == null ? "" : user;
    }
    private String userCreatedName;
    public String getUserCreatedName() {
        return userCreatedName;
    }
    public void setUserCreatedName(String user) {
        this.userCreatedName = user == null ? "" : user;
    }
    private Timestamp dateCreated;
    public Timestamp getDateCreated() {
        return dateCreated;
    }
    public void setDateCreated(Timestamp dttm) {
        this.dateCreated = dttm;
    }
    
    /* ****************************************************************************
     * Links for REST API
     */
    private List<Link> links = new ArrayList<Link>();
    public List<Link> getLinks() {
        // Returns the live list, not a copy; changes made by the caller affect this scenario.
        return links;
    }
    public void setLinks(List<Link> links) {
        // Clears and refills the existing list instead of replacing it, so references obtained
        // earlier from getLinks see the new contents.
        this.links.clear();
        this.links.addAll(links);
    }
    
    public String getCubeId() {
        // Uses the raw dataSourceArgs field (which can be null) rather than the getter that turns
        // null into "".
        return HPRisk.makeCubeId(dataSourceName, dataSourceType, dataSourceArgs);
    }

}

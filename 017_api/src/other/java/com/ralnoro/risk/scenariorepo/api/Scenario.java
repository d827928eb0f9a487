package com.ralnoro.risk.scenariorepo.api;

import com.ralnoro.commons.rest.links.Link;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonDeserialize(using = ScenarioMetaReader.class)
@JsonSerialize(using = ScenarioMetaWriter.class)
public class Scenario {

  public static final String VERSION_DELIM = "/";

  /** copy fields from one scenario to another. */
  public static <T extends Scenario> T copyScenarioMeta(Scenario source, T target) {
    // Links are not copied; the target keeps its own link list.
    target.setRestId(source.getRestId());
    target.setName(source.getName());
    target.setLabel(source.getLabel());
    target.setVersion(source.getVersion());
    target.setWorkGroupName(source.getWorkGroupName());
    target.setDescription(source.getDescription());
    target.setBaselineKey(source.getBaselineKey());
    target.setPeriodType(source.getPeriodType());
    target.setReadOnly(source.isReadOnly());
    target.setDeprecated(source.isDeprecated());
    target.setDataSourceName(source.getDataSourceName());
    target.setDataSourceType(source.getDataSourceType());
    // Only shallow values are copied; ScenarioDetails matrix and stresses stay with the source.
    target.setDataSourceArgs(source.getDataSourceArgs());
    target.setFilename(source.getFilename());
    target.setSourceKey(source.getSourceKey());
    target.setReason(source.getReason());
    target.setUserCreated(source.getUserCreated());
    target.setUserCreatedName(source.getUserCreatedName());
    target.setDateCreated(source.getDateCreated());
    target.setUserModified(source.getUserModified());
    target.setUserModifiedName(source.getUserModifiedName());
    target.setDateModified(source.getDateModified());

    return target;
  }

  /** find a Scenario by ID in a list. */
  public static <T extends Scenario> T findById(List<T> list, int id) {
    for (T scen : list) {
      // Compares the full REST id, not the database part, so two ids sharing a database id do not
      // match each other.
      if (scen.getRestId() == id) return scen;
    }
    return null;
  }

  /** find a Scenario by name/version in a list. */
  public static <T extends Scenario> T findByName(List<T> list, String name, String version) {
    // A blank version is normalized to null, matching setVersion, so a stored null version matches
    // a blank or null search value.
    version = StringUtils.defaultIfEmpty(StringUtils.trim(version), null);
    for (T scen : list) {
      // Name and version compare ignoring case; the first match in list order wins, and null comes
      // back when nothing matches.
      if (StringUtils.equalsIgnoreCase(scen.getName(), name)
          && StringUtils.equalsIgnoreCase(scen.getVersion(), version)) return scen;
    }
    return null;
  }

  /** return the internal database-relevant part of a REST ID. */
  public static int restToDatabaseId(int restId) {
    // Integer division drops the last three digits, so a REST id of 12345 maps to database id 12;
    // REST ids are assumed to carry the database id times 1000 plus a suffix.
    return restId / 1000;
  }

  /** matches all control characters. */
  private static final Pattern CTRL_CHARS = Pattern.compile("[\\p{Cntrl}\\u2029\\u202b]");

  /** remove all control characters from input string, return the scrubbed result. */
  protected static String scrubCtrl(String str) {
    return str == null ? str : CTRL_CHARS.matcher(str).replaceAll("");
  }

  /** names are trimmed, '/' replaced by '_', and control characters removed. */
  public static String scrubName(final String str) {
    // Slashes become underscores because "/" is VERSION_DELIM; a name holding one would make the
    // name/version/workgroup string ambiguous. A null argument throws here, so callers must check
    // first, as setName does.
    return scrubCtrl(str.trim().replaceAll("[/]", "_"));
  }

  public boolean hasDetails() {
    return false;
  }

  /** media type denoting a scenario summary */
  public String getMediaType() {
    return "application/vnd.sas.risk.scenario.summary+json;charset=utf-8";
  }

  /** REST id (determines the resource URL) */
  private int restId = 0;

  public int getRestId() {
    return restId;
  }

  public void setRestId(int key) {
    restId = key;
  }

  /** database-relevant portion of the REST id */
  public int getSequentialId() {
    return restToDatabaseId(restId);
  }

  /** REST id of the baseline scenario. */
  private String baselineKey;

	public String getBaselineKey() {
		return baselineKey;
	}

	public void setBaselineKey(String base) {
		baselineKey = base;
	}

  /** check for existence of baseline scenario. */
  public boolean hasBaseline() {
    final String key = StringUtils.trim(baselineKey);
    // The emptiness test uses the untrimmed key, so an all-blank key passes here and then fails
    // only the "0" and "-1" checks, counting as a baseline.
    return StringUtils.isNotEmpty(baselineKey)
        && !StringUtils.equals(key, "0")
        && !StringUtils.equals(key, "-1");
  }

  /** SESGLOBALSCENARIO.BASELINE_SCENARIO! */
  public int getBaselineId() {
    if (NumberUtils.isNumber(baselineKey)) {
      // NumberUtils.isNumber also accepts decimals, hex and exponents, which Integer.valueOf
      // rejects with NumberFormatException; only plain integers convert cleanly.
      return restToDatabaseId(Integer.valueOf(baselineKey));
    }
    return 0;
  }

  /** SESGLOBALSCENARIO.SCENARIO_NAME */
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String nm) {
    // Null becomes an empty string, never null, so getName callers can dereference without a
    // check.
    name = nm == null ? "" : scrubName(nm);
  }

  /** SESGLOBALSCENARIO.SCENARIO_LABEL */
  private String label;

  public String getLabel() {
    return label;
  }

  public void setLabel(String lbl) {
    label = lbl == null ? "" : scrubCtrl(lbl.trim());
  }

  /** SESGLOBALSCENARIO.SCENARIO_VERSION */
  private String scenarioVersion;

  /** Scenario version string (undecorated) */
  public String getVersion() {
    return scenarioVersion;
  }

  public void setVersion(String version) {
    // Trim runs before scrubbing, so control characters inside the text are removed but any spaces
    // they exposed at the ends stay.
    scenarioVersion =
        StringUtils.defaultIfEmpty(scrubCtrl(StringUtils.trim(version)), null);
  }

  /** "name[/versionStr][/workgroup]" */
  public String getNameVersion() {
    return appendVersion(name);
  }

  /** "label[/versionStr][/workgroup]" */
  public String getLabelVersion() {
    return appendVersion(label);
  }

  private String appendVersion(final String base) {
    if (StringUtils.isEmpty(scenarioVersion)) {
        if (StringUtils.isEmpty(workGroupName)) {
            return base;
        }
        // With no version but a workgroup the delimiter is doubled, e.g. "rates//grp", so the
        // workgroup always sits in the third slot.
        return base + VERSION_DELIM + VERSION_DELIM + workGroupName.trim();
    }
    if (StringUtils.isEmpty(workGroupName)) {
      return base + VERSION_DELIM + scenarioVersion.trim();
    }
    return base + VERSION_DELIM + scenarioVersion.trim() + VERSION_DELIM + workGroupName.trim();
  }

  /** WORK_GROUP_NAME is the name of the workgroup/lineage that owns the scenario. */
  private String workGroupName;

	public String getWorkGroupName() {
		return workGroupName;
	}

	public void setWorkGroupName(String grp) {
		// Blank workgroups are stored as null so appendVersion treats them like a missing
		// workgroup.
		workGroupName = StringUtils.defaultIfEmpty(scrubCtrl(StringUtils.trim(grp)),null);
	}

  /**
   * SESGLOBALSCENARIO.SCEN_PERIOD_TYPE: scenario period type determines what is
   * expected/allowed for scenario and variable stress periods
   */
  private String period;

  public String getPeriodType() {
    return period;
  }

  public void setPeriodType(final String type) {
    period = type;
  }

  /** Is this scenario's period type empty or "IMPLICIT"? */
  @Transient
  @JsonIgnore
  public boolean isImplicit() {
	// The comparison upper-cases the stored value, so "implicit" in any case counts as implicit.
	return StringUtils.isEmpty(period) || period.toUpperCase().equals(IntervalType.IMPLICIT.name());
  }

  /** SESGLOBALSCENARIO.SCENARIO_DESC */
  private String description;

  public String getDescription() {
    return description;
  }

  public void setDescription(String desc) {
    description = desc == null ? "" : scrubCtrl(desc);
  }

  /** SESGLOBALSCENARIO.STORED_FILENAME */
  private String filename;

  public String getFilename() {
    return filename;
  }

  public void setFilename(String name) {
    filename = name == null ? "" : scrubCtrl(name);
  }

  /** View Name corresponding to this Scenario. */
  public String getViewName() {
    // Example: REST id 12345 gives view name "S3039"; negative ids give an eight-digit
    // two's-complement hex string.
    return "S" + Integer.toHexString(getRestId());
  }

  /** SESGLOBALSCENARIO.READONLY (stored as 'Y' or 'N' in DB) */
  private boolean readOnly;

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(final boolean readOnly) {
    this.readOnly = readOnly;
  }

  /** Return the string saved to DB from the boolean readOnly flag. */
  public String getReadOnlyDB() {
    return isReadOnly() ? "Y" : "N";
  }

  /** SESGLOBALSCENARIO.OBSOLETE (stored as 'Y' or 'N' in DB) */
  private boolean deprecated;

  public boolean isDeprecated() {
    return deprecated;
  }

  public void setDeprecated(final boolean b) {
    deprecated = b;
  }

  /** Return the string saved to DB from the boolean deprecated flag. */
  public String getDeprecatedDB() {
    return isDeprecated() ? "Y" : "N";
  }

  /** DATA_SOURCE: Name of the table that holds the data for the scenario. */
  private String dataSourceName;

  public String getDataSourceName() {
    return dataSourceName;
  }

  public void setDataSourceName(final String dsname) {
    dataSourceName = dsname == null ? "" : scrubCtrl(dsname.trim());
  }

  /** SESGLOBALSCENARIO.DATA_SRC_TYPE */
  private DataSourceType dataSourceType = DataSourceType.UNSET;

  public DataSourceType getDataSourceType() {
    return dataSourceType;
  }

  public void setDataSourceType(final DataSourceType dstype) {
    dataSourceType = dstype;
  }

  /** database code of the data source type */
  public String getDataSourceTypeDB() {
    // Setting the type to null makes this throw NullPointerException; the field starts as UNSET.
    return dataSourceType.getCode();
  }

  /** REST id of the source scenario. */
  private String sourceKey;

  public String getSourceKey() {
    return sourceKey;
  }

  public void setSourceKey(String base) {
    sourceKey = base;
  }

  /** check for existence of source scenario. */
  public boolean hasSourceId() {
    final String key = StringUtils.trim(sourceKey);
    return StringUtils.isNotEmpty(sourceKey)
        && !StringUtils.equals(key, "0")
        && !StringUtils.equals(key, "-1");
  }

  /** SESGLOBALSCENARIO.SOURCE_ID! */
  public int getSourceId() {
    // Same conversion and limits as getBaselineId.
    if (NumberUtils.isNumber(sourceKey)) {
      return restToDatabaseId(Integer.valueOf(sourceKey));
    }
    return 0;
  }

  private String reason;

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason == null ? "" : scrubCtrl(reason);
  }

  /** user id of last modifier */
  private String userModified;

  public String getUserModified() {
    return userModified;
  }

  public void setUserModified(String user) {
    userModified = user == null ? "" : user;
  }

  /** user name of last modifier */
  private String userModifiedName;

  public String getUserModifiedName() {
    return userModifiedName;
  }

  public void setUserModifiedName(String user) {
    userModifiedName = user == null ? "" : user;
  }

  /** date/time of last modification */
  private Timestamp dateModified;

  public Timestamp getDateModified() {
    return dateModified;
  }

  public void setDateModified(Timestamp dttm) {
    dateModified = dttm;
  }

  /** user id of creator */
  private String userCreated;

  public String getUserCreated() {
    return userCreated;
  }

  public void setUserCreated(String user) {
    userCreated = user == null ? "" : user;
  }

  /** user name of creator */
  private String userCreatedName;

  public String getUserCreatedName() {
    return userCreatedName;
  }

  public void setUserCreatedName(String user) {
    userCreatedName = user == null ? "" : user;
  }

  /** creation date/time */
  private Timestamp dateCreated;

  public Timestamp getDateCreated() {
    return dateCreated;
  }

  public void setDateCreated(Timestamp dttm) {
    dateCreated = dttm;
  }

  /** arguments of the data source */
  private String dataSourceArgs;

  public String getDataSourceArgs() {
    // Never returns null, though the field itself stays null until the setter runs.
    return dataSourceArgs == null ? "" : dataSourceArgs;
  }

  public void setDataSourceArgs(String args) {
    dataSourceArgs = args == null ? "" : args;
  }

  /** compute a CubeID from the data source */
  public String getCubeId() {
    return HPRisk.makeCubeId(dataSourceName, dataSourceType, dataSourceArgs);
  }

  /** JSON 'links' attribute */
  private List<Link> links = new ArrayList<Link>();

  public List<Link> getLinks() {
    return links;
  }

  public void setLinks(List<Link> links) {
    // The list is cleared before adding, so passing this object's own list empties it; a null
    // argument throws after the clear.
    this.links.clear();
    this.links.addAll(links);
  }
}

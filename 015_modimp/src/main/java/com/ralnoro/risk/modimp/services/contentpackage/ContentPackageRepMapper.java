package com.ralnoro.risk.modimp.services.contentpackage;

import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * ContentPackageRepMapper maps a ResultSet row of the content_package table to a ContentPackageRep result.
 */
public class ContentPackageRepMapper implements RowMapper<ContentPackageRep> {

  /**
   * These column names must match the SQL select list; mapRow reads each by name, so a column the
   * query does not return makes the getter throw SQLException.
   */
  public static final String TABLE_NAME = "content_package";
  public static final String KEY_FIELD = "content_package_sk";
  public static final String NAME_FIELD = "content_package_nm";
  public static final String VERSION_FIELD = "content_package_version";
  public static final String PACKAGE_TYPE_FIELD = "content_package_type";
  public static final String DEVELOPED_BY_FIELD = "developed_by_org";
  public static final String DEVELOPED_DATE_TIME_FIELD = "developed_dttm";

  /**
   * Defines the mapping depth for content packages. DETAIL maps additional columns on top of the
   * SUMMARY ones.
   */
  public enum Depth {
    /**
     * Summary depth representation
     */
    SUMMARY,
    /**
     * Detail depth representation
     */
    DETAIL
  };

  /**
   * The mapping depth.
   */
  private Depth depth;

  /**
   * Constructs a new ContentPackageRepMapper instance with the specified depth.
   * 
   * @param depth The depth. You may specify SUMMARY or DETAIL. Specify DETAIL if the given ResultSet
   *        includes the developed_dttm, updated_user_id, updated_dttm and content_package_type
   *        columns.
   */
  public ContentPackageRepMapper(Depth depth) {
    this.depth = depth;
  }

  /**
   * Implementation of the RowMapper interface Spring method. Takes as input a row from the ResultSet
   * and maps it to a ContentPackageRep.
   * 
   */
  @Override
  public ContentPackageRep mapRow(ResultSet rs, int rowNum) throws SQLException {
    ContentPackageRep contentPackage = new ContentPackageRep();
    contentPackage.setSk(rs.getInt(KEY_FIELD));
    contentPackage.setName(rs.getString(NAME_FIELD));
    contentPackage.setEntityVersion(rs.getString(VERSION_FIELD));
    contentPackage.setDevelopedByOrganization(rs.getString(DEVELOPED_BY_FIELD));
    contentPackage.setWorkGroupName(rs.getString("work_group_nm"));
    // Every mapped row counts as loaded, since it came from the table.
    contentPackage.setLoaded(true);

    // At SUMMARY depth the four detail columns are never read, so a summary query can leave them
    // out; their fields stay null.
    if (depth == Depth.DETAIL) {
      contentPackage.setDevelopedDateTime(rs.getTimestamp(DEVELOPED_DATE_TIME_FIELD));
      // updated_user_id is used as modifiedBy
      contentPackage.setModifiedBy(rs.getString("updated_user_id"));
      contentPackage.setUpdatedTime(rs.getTimestamp("updated_dttm"));

      // An empty or null type leaves both type and typeName unset rather than failing.
      String strValue = rs.getString(this.PACKAGE_TYPE_FIELD);
      if (StringUtils.isNotEmpty(strValue)) {
        contentPackage.setTypeName(strValue);
        // valueOf needs the stored text to equal a constant name exactly, case included; any other
        // value throws IllegalArgumentException and the whole row fails to map.
        contentPackage.setType(ContentPackageType.valueOf(strValue));
      }
    }

    return contentPackage;
  }

  /**
   * Checks whether the current row of the ResultSet holds a content package key.
   * 
   * @param rs The ResultSet to examine
   * @return If true, then the ResultSet has a valid record.
   * @throws SQLException if the key column cannot be read
   */
  public boolean hasRecord(ResultSet rs) throws SQLException {
    // The key value is discarded; it is read only so wasNull can report whether the column was SQL
    // NULL, which getInt alone turns into 0.
    rs.getInt(KEY_FIELD);
    return !rs.wasNull();
  }
}

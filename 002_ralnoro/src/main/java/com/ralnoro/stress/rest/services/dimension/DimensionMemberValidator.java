/*
 * Validates dimension members, and when a file is loaded it rebuilds the dimension's level names
 * from the file's headers. The new names then replace the dimension's rows in the object_level
 * table.
 */
package com.ralnoro.stress.rest.services.dimension;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.process.bean.ObjectType;

import java.util.Collection;

import org.springframework.jdbc.core.JdbcTemplate;

public class DimensionMemberValidator extends BaseValidator<DimensionMember> {
  private final Dimension dim;

  public DimensionMemberValidator(JdbcTemplate jdbcTemplate, Dimension dim) {
    super(jdbcTemplate);
    this.dim = dim;
  }

  @Override
  protected DimensionMember createItem() {
    return new DimensionMember();
  }

  /**
   * Headers are lowercased and trimmed before they are checked against headersToIgnore, so that
   * set must hold lowercase entries. The first maxLevelNum remaining headers become levels.
   * Example: headers ID, Region, Country, City with ignore {id} and maxLevelNum 2 store Region as
   * level 1 and Country as level 2, and City is dropped.
   */
  @Override
  public void updateHierarchyLevels(int maxLevelNum, FileLoader.FileResultSet rs, Collection<String> headersToIgnore) {
    dim.clearLevelNames();
    int levelNum = 0;
    for (String header : rs.getHeaders()) {
      if (!headersToIgnore.contains(header.toLowerCase().trim())) {
        levelNum++;
        if (levelNum > maxLevelNum) {
          break;
        }
        dim.addLevelName(header);
      }
    }

    // delete and then re-add the level names
    jdbcTemplate.update("delete from object_level where object_sk = ? and object_type_cd = ?", dim.getId(),
        ObjectType.Dimension.getCode());
    levelNum = 1;
    for (String levelName : dim.getLevelNames()) {
      jdbcTemplate.update(
          "insert into object_level (object_sk,object_type_cd,level_nm,level_no) values (?,?,?,?)",
          dim.getId(), ObjectType.Dimension.getCode(), levelName, levelNum++);
    }
  }

}

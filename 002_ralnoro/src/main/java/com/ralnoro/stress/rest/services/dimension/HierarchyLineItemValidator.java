/*
 * Validates hierarchy line items and stamps each one with its owning hierarchy's key, parent key
 * and order. When a file is loaded, it rebuilds the hierarchy's level names from the file headers
 * and uses them to replace the hierarchy's rows in object_level. Sheet template axes on this
 * hierarchy are then clamped so that no start or end level exceeds maxLevelNum.
 */
package com.ralnoro.stress.rest.services.dimension;

import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.process.bean.ObjectType;

import java.util.Collection;

import org.springframework.jdbc.core.JdbcTemplate;

public class HierarchyLineItemValidator extends BaseValidator<HierarchyLineItem> {
  private final Hierarchy hier;

  public HierarchyLineItemValidator(JdbcTemplate jdbcTemplate, Hierarchy hier) {
    super(jdbcTemplate);
    this.hier = hier;
  }


  @Override
  protected HierarchyLineItem createItem() {
    return new HierarchyLineItem();
  }

  @Override
  protected void initItem(HierarchyLineItem lineItem, String liKey, int lineItemOrder, int contra, HierarchyLineItem.AggregationType aggregationType, String formatVal,
      String formula, int formula_cd, String name, int levelNum, String parentLiKey) {
    super.initItem(lineItem, liKey, lineItemOrder, contra, aggregationType, formatVal, formula, formula_cd, name, levelNum, parentLiKey);
    // The key comes from the hierarchy this validator was built with, so every item it initialises
    // belongs to that one hierarchy.
    lineItem.setHierarchyKey(hier.getHierarchyKey());
    lineItem.setParentLiKey(parentLiKey);
    lineItem.setLiOrder(lineItemOrder);
  }

  /**
   * Headers are filtered the same way as for dimensions: ignored headers are compared after
   * lowercasing and trimming, and only the first maxLevelNum others count. Level numbers for the
   * inserted rows restart at 1.
   */
  @Override
  public void updateHierarchyLevels(int maxLevelNum, FileLoader.FileResultSet rs, Collection<String> headersToIgnore) {
    hier.clearLevelNames();
    int levelNum = 0;
    for (String header : rs.getHeaders()) {
      if (!headersToIgnore.contains(header.toLowerCase().trim())) {
        levelNum++;
        if (levelNum > maxLevelNum) {
          break;
        }
        hier.addLevelName(header);
      }
    }

    // delete and then re-add the level names
    jdbcTemplate.update("delete from object_level where object_sk = ? and object_type_cd = ?", hier.getHierarchyKey(),
        ObjectType.Hierarchy.getCode());
    levelNum = 1;
    for (String levelName : hier.getLevelNames()) {
      jdbcTemplate
          .update("insert into object_level (object_sk,object_type_cd,level_nm,level_no) values (?,?,?,?)",
              hier.getHierarchyKey(), ObjectType.Hierarchy.getCode(), levelName, levelNum++);
    }

    /*
     * clamp the start and end levels of sheet templates using this hierarchy to the new number of levels.
     */
    jdbcTemplate
        .update("update sheet_template_axis set start_level_no=? where hierarchy_definition_sk=? and start_level_no > ?",
            maxLevelNum, hier.getHierarchyKey(), maxLevelNum);
    // End levels are clamped separately because a start level and an end level can each exceed the
    // maximum on their own. For example, with maxLevelNum 3, an axis spanning levels 2 to 5
    // becomes 2 to 3.
    jdbcTemplate
        .update("update sheet_template_axis set end_level_no=? where hierarchy_definition_sk=? and end_level_no > ?",
            maxLevelNum, hier.getHierarchyKey(), maxLevelNum);


  }

}

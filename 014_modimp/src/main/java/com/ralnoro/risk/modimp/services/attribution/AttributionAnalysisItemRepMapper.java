/*
 * Maps each attribution analysis item row to an AttributionFactorRep, reading columns through
 * getFieldName with the prefix given to the constructor; items of group type get an empty
 * insertion-ordered set of group items.
 */
package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.modimp.services.attribution.rep.AttributionFactorRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionItemType;
import com.ralnoro.risk.modimp.services.mapper.RepMapperBase;
import com.ralnoro.risk.modimp.util.Messages;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;

/**
 * Spring JDBC mapper implementation for attribution analysis item reps
 */
public class AttributionAnalysisItemRepMapper extends RepMapperBase<AttributionFactorRep> {
  static final String COLUMN_PREFIX = "aai_";
  static final String GROUP_COLUMN_PREFIX = "aagi_";
  static final String TABLE_NAME = "attribution_analysis_item";
  static final String TABLE_ALIAS = "aai";

  public AttributionAnalysisItemRepMapper(String columnPrefix) {
    super(columnPrefix);
  }

  @Override
  public AttributionFactorRep mapRow(ResultSet rs, int rowNum) throws SQLException {
    AttributionFactorRep pm = new AttributionFactorRep();
    // valueOf throws on a code that names no AttributionItemType and on a null column value, so an
    // unexpected type_cd fails the whole row mapping.
    AttributionItemType itemType = AttributionItemType.valueOf(rs.getString(getFieldName("type_cd")));
    if (itemType == AttributionItemType.group) {
      pm.setGroupItems(new LinkedHashSet<AttributionFactorRep>());
    }
    pm.setType(itemType);
    pm.setTypeName(Messages.getDbString(itemType));

    pm.setName(rs.getString(getFieldName("item_nm")));
    pm.setLabel(rs.getString(getFieldName("label_txt")));
    int groupItemIdx = rs.getInt(getFieldName("group_item_idx"));
    // getInt returns 0 for SQL NULL, so wasNull tells a missing index apart from a real 0 and
    // stores null instead.
    pm.setGroupItemIdx(rs.wasNull() ? null : groupItemIdx);
    
    return pm;
  }
}

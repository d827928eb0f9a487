/*
 * Turns one result row into a CubeDetailsRep holding the cube name, the instrument and node counts
 * and an optional first node size.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.mapper.RepMapperBase;
import com.ralnoro.risk.modimp.services.runinstance.reps.CubeDetailsRep;

import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CubeDetailsRepMapper extends RepMapperBase<CubeDetailsRep> implements RowMapper<CubeDetailsRep> {
   
  public static final String CUBE_NAME_FIELD = "cube_nm";
  
  public static final String INSTRUMENTS_COUNT_FIELD = "instruments_cnt";
  public static final String NODES_COUNT_FIELD = "nodes_cnt";
  public static final String FIRST_NODE_SIZE_FIELD = "first_node_size";
  
  public CubeDetailsRepMapper(String columnPrefix) {
    super(columnPrefix);     
  }
  
  @Override
  public CubeDetailsRep mapRow(ResultSet rs, int rowNum) throws SQLException {
    CubeDetailsRep cubeDetailsRep = new CubeDetailsRep();
    cubeDetailsRep.setName(rs.getString(getFieldName(CUBE_NAME_FIELD)));
    // getInt yields 0 for an SQL NULL count, so a missing count and a zero count look the same.
    cubeDetailsRep.setInstrumentsCount(rs.getInt(INSTRUMENTS_COUNT_FIELD));
    cubeDetailsRep.setNodesCount(rs.getInt(getFieldName(NODES_COUNT_FIELD)));
    
    // The size is read as a long and widened to BigInteger; wasNull keeps it null for SQL NULL
    // instead of storing 0.
    long firstNodeSize = rs.getLong(FIRST_NODE_SIZE_FIELD);
    if (!rs.wasNull()) {
      cubeDetailsRep.setFirstNodeSize(BigInteger.valueOf(firstNodeSize));
    }
    
    return cubeDetailsRep;  
  } 

  
}

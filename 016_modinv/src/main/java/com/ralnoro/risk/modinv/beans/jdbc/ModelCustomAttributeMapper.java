/*
 * Spring RowMapper that turns one custom-attribute row into a ModelCustomAttribute by copying its
 * attribute_nm and attribute_val strings. The row number argument is not used.
 */
package com.ralnoro.risk.modinv.beans.jdbc;

import com.ralnoro.risk.modinv.beans.models.ModelCustomAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ModelCustomAttributeMapper implements RowMapper<ModelCustomAttribute> {
	public static final String MODEL_KEY_FIELD = "model_sk";
	public static final String MODEL_CUST_ATTR_NAME_FIELD = "attribute_nm";
	public static final String MODEL_CUST_ATTR_VALUE_FIELD = "attribute_val";

	public ModelCustomAttributeMapper()  {
	}

	@Override
	public ModelCustomAttribute mapRow(ResultSet rs, int row) throws SQLException {
		
		ModelCustomAttribute custAttr = new ModelCustomAttribute();
		
		try {
             custAttr.setName(rs.getString(MODEL_CUST_ATTR_NAME_FIELD)); 
             custAttr.setValue(rs.getString(MODEL_CUST_ATTR_VALUE_FIELD));

             return custAttr;
		}
		catch (SQLException se) {
			
			throw se;
		}

	}

}

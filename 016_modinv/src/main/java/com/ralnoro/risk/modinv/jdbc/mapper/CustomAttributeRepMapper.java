/*
 * Turns one result-set row into a name/value attribute pair by reading only the attribute_nm and
 * attribute_val columns, so any other columns in the row are ignored.
 */
package com.ralnoro.risk.modinv.jdbc.mapper;

import com.ralnoro.risk.modinv.rest.reps.CustomAttributeRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CustomAttributeRepMapper implements RowMapper<CustomAttributeRep> {
	
	@Override
	public CustomAttributeRep mapRow(ResultSet rs, int rowNum) throws SQLException {		
		CustomAttributeRep pm = new CustomAttributeRep();
		
		pm.setName(rs.getString("attribute_nm"));
		pm.setValue(rs.getString("attribute_val"));
		
		return pm;
	}

}

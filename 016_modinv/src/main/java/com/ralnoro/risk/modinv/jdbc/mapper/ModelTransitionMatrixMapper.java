/*
 * Maps a row to a ModelTransitionMatrixRep that holds only the matrix name. The key column
 * constant lets the extractor group rows by matrix without repeating the column name.
 */
package com.ralnoro.risk.modinv.jdbc.mapper;

import com.ralnoro.risk.modinv.rest.reps.ModelTransitionMatrixRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ModelTransitionMatrixMapper implements RowMapper<ModelTransitionMatrixRep> {

	public static final String MODEL_TRANSITION_MATRIX_KEY_FIELD = "model_transition_matrix_sk";

	@Override
	public ModelTransitionMatrixRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		ModelTransitionMatrixRep pm = new ModelTransitionMatrixRep();

		pm.setName(rs.getString("model_transition_matrix_nm"));

		return pm;
	}

}

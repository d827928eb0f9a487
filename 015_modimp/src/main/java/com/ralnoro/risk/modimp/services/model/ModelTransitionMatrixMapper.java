/*
 * Maps a transition matrix row to a ModelTransitionMatrixRep holding only the matrix name.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ModelTransitionMatrixMapper implements RowMapper<ModelTransitionMatrixRep> {

	public static final String KEY_FIELD = "model_transition_matrix_sk";
	public static final String NAME_FIELD = "model_transition_matrix_nm";

	@Override
	public ModelTransitionMatrixRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		ModelTransitionMatrixRep matrix = new ModelTransitionMatrixRep();

		// The key and to-states are left unset; ModelTransitionMatrixResultSetExtractor reads the
		// key itself and builds the state list.
		matrix.setName(rs.getString(NAME_FIELD));

		return matrix;
	}

}

/*
 * Builds one transition matrix per model_transition_matrix_sk from rows that each carry one
 * possible to-state, keeping matrices in first-seen order. The name comes from the first row of
 * each matrix, and each row, that first one included, adds only its state_nm.
 */
package com.ralnoro.risk.modinv.jdbc.mapper;

import com.ralnoro.risk.modinv.rest.reps.ModelTransitionMatrixRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class ModelTransitionMatrixResultSetExtractor implements ResultSetExtractor<List<ModelTransitionMatrixRep>> {

	private static final String MODEL_TRANSITION_STATE_NAME_FIELD = "state_nm";

	@Override
	public List<ModelTransitionMatrixRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

		Map<Integer, ModelTransitionMatrixRep> modelTransitionMatrixReps = new LinkedHashMap<Integer, ModelTransitionMatrixRep>();

		ModelTransitionMatrixMapper modelTransitionMatrixRepMapper = new ModelTransitionMatrixMapper();

		int rowNum = 0;

		while (rs.next()) {
			int sk = rs.getInt(ModelTransitionMatrixMapper.MODEL_TRANSITION_MATRIX_KEY_FIELD);
			ModelTransitionMatrixRep modelTransitionMatrixRep;
			if (modelTransitionMatrixReps.containsKey(sk)) {
				modelTransitionMatrixRep = modelTransitionMatrixReps.get(sk);
			} else {
				modelTransitionMatrixRep = modelTransitionMatrixRepMapper.mapRow(rs, rowNum);

				// The list is created here so that a matrix whose only row has a null state_nm
				// still comes back with an empty list rather than null.
				modelTransitionMatrixRep.setToStates(new ArrayList<String>());
				modelTransitionMatrixReps.put(sk, modelTransitionMatrixRep);
			}

			String stateName = rs.getString(MODEL_TRANSITION_STATE_NAME_FIELD);
			if (!rs.wasNull()) {
				// Duplicate state names are kept in row order as given, with no de-duplication.
				modelTransitionMatrixRep.getToStates().add(stateName);
			}

			rowNum++;
		}

		return new ArrayList<ModelTransitionMatrixRep>(modelTransitionMatrixReps.values());
	}

}

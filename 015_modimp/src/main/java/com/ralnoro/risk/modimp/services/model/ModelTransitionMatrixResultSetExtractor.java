/*
 * Groups rows by transition matrix key into one ModelTransitionMatrixRep per matrix, with each row
 * adding its state name to that matrix's to-states. For example, rows (1, A), (1, B), (2, NULL)
 * give two matrices, the first with [A, B] and the second with an empty list; matrices come out in
 * first-seen order and repeated state names are kept.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class ModelTransitionMatrixResultSetExtractor implements ResultSetExtractor<List<ModelTransitionMatrixRep>> {
	private static final String MODEL_TRANSITION_STATE_NAME_FIELD = "state_nm";
	
	public List<ModelTransitionMatrixRep> extractData(ResultSet rs) throws SQLException, DataAccessException {
		LinkedHashMap<Integer,ModelTransitionMatrixRep> modelTransitionMatrixReps =
				new LinkedHashMap<>();
		ModelTransitionMatrixMapper modelTransitionMatrixRepMapper =
				new ModelTransitionMatrixMapper();

		int rowNum = 0;
		while (rs.next()) {
			final int sk = rs.getInt(ModelTransitionMatrixMapper.KEY_FIELD);
			
			ModelTransitionMatrixRep modelTransitionMatrixRep;
			if (!modelTransitionMatrixReps.containsKey(sk)) {
				modelTransitionMatrixRep = modelTransitionMatrixRepMapper.mapRow(rs, rowNum);
				// The mapper leaves the to-states unset, so the list is created here before any
				// state is added.
				modelTransitionMatrixRep.setToStates(new ArrayList<>());
				modelTransitionMatrixReps.put(sk, modelTransitionMatrixRep);
			} else {
				modelTransitionMatrixRep = modelTransitionMatrixReps.get(sk);
			}

			String stateName = rs.getString(MODEL_TRANSITION_STATE_NAME_FIELD);
			// wasNull skips a row whose state is NULL, so a matrix with no states still appears,
			// with an empty list.
			if (! rs.wasNull()) {
				modelTransitionMatrixRep.getToStates().add(stateName);
			}
			++rowNum;
		}
		return new ArrayList<>(modelTransitionMatrixReps.values());
	}

}

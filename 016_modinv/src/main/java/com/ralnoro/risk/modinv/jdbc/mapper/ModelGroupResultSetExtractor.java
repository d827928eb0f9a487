/*
 * Folds a joined result set, with one row per group-and-model pair, into a list of model groups,
 * each carrying its member models and their override values. Rows are grouped by model_group_sk in
 * a LinkedHashMap, so groups come out in the order their first row appears, and group fields are
 * read only from that first row. Group columns go through the DETAIL mapper and model columns
 * through ModelRepMapper.
 */
package com.ralnoro.risk.modinv.jdbc.mapper;

import com.ralnoro.risk.modinv.rest.reps.ModelGroupModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.ModelRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class ModelGroupResultSetExtractor implements ResultSetExtractor<List<ModelGroupRep>> {
		
	@Override
	public List<ModelGroupRep> extractData(ResultSet rs) throws SQLException, DataAccessException {
		
		Map<Integer, ModelGroupRep> modelGroupReps = new LinkedHashMap<Integer, ModelGroupRep>();
		
		ModelGroupRepMapper modelGroupRepMapper = new ModelGroupRepMapper(ModelGroupRepMapper.Depth.DETAIL);
		ModelRepMapper modelRepMapper = new ModelRepMapper();
		int rowNum = 0;
		
		while (rs.next()) {
			int modelGroupSk = rs.getInt("model_group_sk");
			ModelGroupRep modelGroupRep;
			// Rows for one group need not be adjacent; a later row with a known key appends to the
			// existing group.
			if (modelGroupReps.containsKey(modelGroupSk)) {
				modelGroupRep = modelGroupReps.get(modelGroupSk);
			} else {
				modelGroupRep = modelGroupRepMapper.mapRow(rs, rowNum);

				modelGroupRep.setModelGroupModels(new ArrayList<ModelGroupModelRep>());
				
				modelGroupReps.put(modelGroupSk, modelGroupRep);
			}
			
			// groups without models come back with a null model key from the outer join
			rs.getInt("model_sk");
			if (!rs.wasNull()) {
				ModelGroupModelRep modelGroupModelRep = new ModelGroupModelRep();
				ModelRep modelRep;
				
				modelRep = modelRepMapper.mapRow(rs, rowNum);
				// created_user_id and created_dttm of the joined row are the group's; the model's own come aliased.
				modelRep.setCreatedBy(rs.getString("model_created_user_id"));
				modelRep.setCreatedTime(rs.getTimestamp("model_created_dttm"));
				
				modelGroupModelRep.setModel(modelRep);
				// getBigDecimal returns null when override_val is SQL NULL, so a model with no
				// override keeps a null override.
				modelGroupModelRep.setOverride(rs.getBigDecimal("override_val"));
				modelGroupRep.getModelGroupModels().add(modelGroupModelRep);
			}
			
			// rowNum counts every row, so it is the result-set row index passed to the mappers,
			// not a count within a group.
			rowNum++;
		}
				
		return new ArrayList<ModelGroupRep>(modelGroupReps.values());
	}

}

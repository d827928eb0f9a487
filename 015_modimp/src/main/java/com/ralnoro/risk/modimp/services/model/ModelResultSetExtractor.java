/*
 * Collapses a result set in which a model may span several rows into one ModelRep per model key,
 * mapping only the first row seen for each key; the LinkedHashMap keeps the models in the order
 * their keys first appear.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.model.reps.ModelRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class ModelResultSetExtractor implements ResultSetExtractor<List<ModelRep>> {

	/** Whether the rows carry the models' content package columns. */
	private final boolean initializeContentPackageField;

	public ModelResultSetExtractor() {
		// Defaults to rows that include the content package columns.
		this(true);
	}

	public ModelResultSetExtractor(boolean initializeContentPackageField) {
		this.initializeContentPackageField = initializeContentPackageField;
	}

	public List<ModelRep> extractData(ResultSet rs) throws SQLException, DataAccessException {
		Map<Integer, ModelRep> models = new LinkedHashMap<Integer, ModelRep>();
		ModelRepMapper modelRepMapper = new ModelRepMapper();
		modelRepMapper.setInitializeContentPackageField(initializeContentPackageField);

		int rowNum = 0;
		while (rs.next()) {
			// The key is read by its bare column name, matching the unprefixed mapper built above.
			final int modelSk = rs.getInt(ModelMapper.MODEL_KEY_FIELD);
			ModelRep modelRep;
			if (!models.containsKey(modelSk)) {
				modelRep = modelRepMapper.mapRow(rs, rowNum);
				models.put(modelSk, modelRep);
			} else {
				modelRep = models.get(modelSk);
			}
			++rowNum;
		}
		return new ArrayList<ModelRep>(models.values());
	}

}

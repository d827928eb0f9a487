/*
 * Collapses rows that repeat a model once per custom attribute into one ModelRep per model_sk,
 * keeping first-seen order. Attribute columns are read only when the requested field list contains
 * "customAttributes"; otherwise extra rows for the same model are just skipped.
 */
package com.ralnoro.risk.modinv.jdbc.mapper;

import com.ralnoro.risk.modinv.rest.reps.CustomAttributeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class ModelResultSetExtractor implements ResultSetExtractor<List<ModelRep>> {
	
	private final boolean withCustomAttributes;
	
	public ModelResultSetExtractor(List<String> fields) {
		// The field list must be non-null, and the match is exact and case-sensitive.
		this.withCustomAttributes = fields.contains("customAttributes");
	}
	
	@Override
	public List<ModelRep> extractData(ResultSet rs) throws SQLException, DataAccessException {
		
		Map<Integer, ModelRep> models = new LinkedHashMap<Integer, ModelRep>();
		
		ModelRepMapper modelRepMapper = new ModelRepMapper();
		CustomAttributeRepMapper customAttributeRepMapper = new CustomAttributeRepMapper();
		int rowNum = 0;
		
		while (rs.next()) {
			int modelSk = rs.getInt("model_sk");
			ModelRep modelRep;
			
			if (!models.containsKey(modelSk)) {
				modelRep = modelRepMapper.mapRow(rs, rowNum);
				models.put(modelSk, modelRep);
			} else {
				modelRep = models.get(modelSk);
				
			}
			
			if (withCustomAttributes) {				
				rs.getString("attribute_nm");
				// A null attribute_nm marks a model row that has no attribute. A model with no
				// attribute rows keeps a null list rather than an empty one, because the list is
				// created only when the first attribute arrives.
				if (!rs.wasNull()) {
					if (modelRep.getCustomAttributes() == null) {
						modelRep.setCustomAttributes(new ArrayList<CustomAttributeRep>());
					}
					
					CustomAttributeRep attributeRep = customAttributeRepMapper.mapRow(rs, rowNum);
					modelRep.getCustomAttributes().add(attributeRep);
				}								
			}
			
			rowNum++;
		}
				
		return new ArrayList<ModelRep>(models.values());
	}

}

/*
 * Folds a joined result set, where one mapping repeats on a row per product and model group, into
 * one ModelGroupMappingRep per model_group_mapping_sk. The first row of each key builds the
 * mapping through ModelGroupMappingRepMapper and gives it an empty product list. Every row then
 * adds its product and model group pair to that mapping, unless the row's model group key is SQL
 * NULL.
 */
package com.ralnoro.risk.modimp.jdbc.mapper;

import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.rest.reps.ProductModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class ModelGroupMappingResultSetExtractor implements ResultSetExtractor<List<ModelGroupMappingRep>> {

	@Override
	public List<ModelGroupMappingRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

		// Key is the table key
		LinkedHashMap<Integer, ModelGroupMappingRep> modelGroupMappingReps = new LinkedHashMap<Integer, ModelGroupMappingRep>();

		ModelGroupMappingRepMapper modelGroupMappingRepMapper = new ModelGroupMappingRepMapper();

		int rowNum = 0;
		while (rs.next()) {

			int modelGroupMappingSk = rs.getInt("model_group_mapping_sk");

			ModelGroupMappingRep modelGroupMappingRep;

			// Have we added the model group mapping?
			if (modelGroupMappingReps.containsKey(modelGroupMappingSk)) {
				modelGroupMappingRep = modelGroupMappingReps.get(modelGroupMappingSk);
			}
			else {
				modelGroupMappingRep = modelGroupMappingRepMapper.mapRow(rs, rowNum);
				modelGroupMappingRep.setProductModelGroups(new ArrayList<ProductModelGroupRep>());
				modelGroupMappingReps.put(modelGroupMappingSk, modelGroupMappingRep);
			}

			// Add the model group on our way out
			int modelGroupSk = rs.getInt("model_group_sk");
			// wasNull reports on the last getInt, so a mapping with no joined model group keeps an
			// empty list instead of gaining a pair with id 0.
			if (!rs.wasNull()) {
			    ModelGroupRep modelGroupRep = new ModelGroupRep();
                modelGroupRep.setId(modelGroupSk);
                String product = rs.getString("product_nm");
                ProductModelGroupRep productTypeModelGroupRep = new ProductModelGroupRep();
                productTypeModelGroupRep.setProduct(product);
                productTypeModelGroupRep.setModelGroup(modelGroupRep);
                modelGroupMappingRep.getProductModelGroups().add(productTypeModelGroupRep);
			    
			}

			rowNum++;
		}

		return new ArrayList<ModelGroupMappingRep>(modelGroupMappingReps.values());

	}
}

package com.ralnoro.risk.modimp.services.modelgroupmap;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Model Group Mapping Result Set Extractor creates a list of ModelGroupMapRep objects out of
 * the joined result set of model group mapping objects and linked product model group objects. It
 * essentially flattens the result set, which contains reps in each row plus a rep ID in each row,
 * into a list of reps containing a flat list of child reps with each rep.
 *
 */
public class ModelGroupMapResultSetExtractor implements ResultSetExtractor<List<ModelGroupMapRep>> {

    public static final String PRODUCT_X_MODEL_GROUP_TABLE = "product_x_model_group";
    public static final String MODEL_GROUP_MAPPING_SK_COLUMN = "model_group_mapping_sk";
    public static final String MODEL_GROUP_SK_COLUMN = "model_group_sk";
    public static final String PRODUCT_NM_COLUMN = "product_nm";

    @Override
    public List<ModelGroupMapRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

        // Keyed by mapping key. The linked map keeps mappings in the order of their first row, so
        // the result follows the query's sort.
        LinkedHashMap<Integer, ModelGroupMapRep> modelGroupMappingReps = new LinkedHashMap<>();
        ModelGroupMapRepMapper modelGroupMappingRepMapper = new ModelGroupMapRepMapper();

        int rowNum = 0;
        while (rs.next()) {
            int modelGroupMappingSk = rs.getInt(MODEL_GROUP_MAPPING_SK_COLUMN);
            ModelGroupMapRep modelGroupMappingRep;
            // Each mapping repeats once per joined product row. Only its first row is mapped;
            // later rows only add entries.
            if (modelGroupMappingReps.containsKey(modelGroupMappingSk)) {
                modelGroupMappingRep = modelGroupMappingReps.get(modelGroupMappingSk);
            } else {
                // rowNum counts all result rows, not distinct mappings. Every row here uses the
                // unprefixed mapper, so the columns must be unaliased. If the key is NULL, mapRow
                // returns null and the next call fails.
                modelGroupMappingRep = modelGroupMappingRepMapper.mapRow(rs, rowNum);
                modelGroupMappingRep.setMapEntries(new ArrayList<>());
                modelGroupMappingReps.put(modelGroupMappingSk, modelGroupMappingRep);
            }

            // With an outer join, a mapping that has no products gives one row with a NULL
            // product_nm; that mapping keeps an empty entry list.
            String product = rs.getString(PRODUCT_NM_COLUMN);
            if (!rs.wasNull()) {
                // Only the model group id is set here; the other fields of ModelGroupRep stay
                // unset.
                int modelGroupSk = rs.getInt(MODEL_GROUP_SK_COLUMN);

                ModelGroupRep modelGroupRep= new ModelGroupRep();
                modelGroupRep.setId(modelGroupSk);
                ProductModelGroupRep productTypeModelGroupRep = new ProductModelGroupRep();
                productTypeModelGroupRep.setMapEntryKey(product);
                productTypeModelGroupRep.setModelGroup(modelGroupRep);

                modelGroupMappingRep.getMapEntries().add(productTypeModelGroupRep);
            }
            rowNum++;
        }

        return new ArrayList<>(modelGroupMappingReps.values());
    }
}

/*
 * Folds a flat result set, one row per configuration item, into a list of configurations, one for
 * each distinct pair of run instance key and baseline name. Each row's item is mapped by the item
 * row mapper and appended to its pair's configuration, which is created the first time that pair
 * is seen. The linked map keeps configurations in the order of their first row, and the rows of a
 * pair need not be adjacent.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.MSAConfigurationItemRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.MSAConfigurationRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Groups MSA configuration item rows into configurations keyed by run instance and baseline name.
 */
public class MSAConfigurationResultSetExtractor implements ResultSetExtractor<List<MSAConfigurationRep>> {

    private static final String RUN_INSTANCE_SK_FIELD = "run_instance_sk";

    private static final String BASE_LINE_NAME_FIELD = "base_line_nm";

    @Override
    public List<MSAConfigurationRep> extractData(ResultSet rs) throws SQLException, DataAccessException {
        LinkedHashMap<String, MSAConfigurationRep> configs = new LinkedHashMap<String, MSAConfigurationRep>();
        MSAConfigurationItemRepMapper msaConfigurationItemRepMapper = new MSAConfigurationItemRepMapper();

        while (rs.next()) {
            // A SQL null run key reads as 0 through getInt, and a null baseline turns into the
            // text "null" in the key. For example, run 42 with baseline Base gives "42/Base".
            int runId = rs.getInt(RUN_INSTANCE_SK_FIELD);
            String name = rs.getString(BASE_LINE_NAME_FIELD);
            String key = "" + runId + "/" + name;

            MSAConfigurationRep msaConfigurationRep = configs.get(key);
            if (msaConfigurationRep == null) {
                msaConfigurationRep = new MSAConfigurationRep();
                // Only the baseline name is stored on the configuration; the run instance key is
                // used just for grouping.
                msaConfigurationRep.setBaselineName(name);
                configs.put(key, msaConfigurationRep);
            }

            MSAConfigurationItemRep item = msaConfigurationItemRepMapper.mapRow(rs, 0);
            msaConfigurationRep.getItems().add(item);
        }

        // An empty result set yields an empty list rather than null.
        return new ArrayList<MSAConfigurationRep>(configs.values());
    }

}

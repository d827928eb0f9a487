/*
 * Reads the distinct scenario names held in the scenario dataset of a run instance's output data
 * directory. getScenarioNames asks DirectoryService to run a callback with a libref for that
 * directory, and the callback queries the dataset through the SAS JDBC template and returns one
 * string per row.
 */
package com.ralnoro.risk.modimp.services.scenariorepo;

import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.util.DirectoryHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class ScenarioImportDataHelper {

    /**
     * The two %s slots are filled in order with the libref and the table name, giving a two-level
     * libref.table reference.
     */
    private static final String SCENARIO_SELECT_NAMES_STRING = "select distinct scenario_name from %s.%s; ";

    private final DirectoryService directoryService;
    private final JdbcTemplate sasJdbcTemplate;

    public ScenarioImportDataHelper(JdbcTemplate sasJdbcTemplate,
            DirectoryService directoryService) {
        this.sasJdbcTemplate = sasJdbcTemplate;
        this.directoryService = directoryService;
    }
    
    public List<String> getScenarioNames(String runInstanceName, OutputLocation runInstanceDirs) throws Exception {

        // A null for either argument yields null, not an empty list, so callers must check for
        // null.
        if (runInstanceName == null || runInstanceDirs == null)
            return null;
        
        String librefPath = runInstanceDirs.getOutputDataDirPath();

        // The callback gets the libref chosen by executeWithinLibref and builds its query from it,
        // so the dataset is addressed through that libref rather than through the directory path.
        List<String> scenarios = directoryService.executeWithinLibref("_mipsn", librefPath, true,
                new DirectoryHelper.LibrefCallable<List<String>>() {
            @Override
            public List<String> call(String libref, String datasetName, String librefPath) {

                String tablename = (new EconDatasets()).getScenarioDatasetName();
                String sql = String.format(SCENARIO_SELECT_NAMES_STRING, libref, tablename);
                // Each row's single column is mapped to a String, and because the query uses
                // distinct, no name is repeated.
                return sasJdbcTemplate.queryForList(sql, String.class);
            }
        });

        return scenarios;
    }
    
}

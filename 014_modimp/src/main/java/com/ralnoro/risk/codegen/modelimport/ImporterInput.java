package com.ralnoro.risk.codegen.modelimport;

import com.ralnoro.risk.common.wip.MvaJdbcDataSource;

/**
 * Where a model import reads: the compute server's data source and the folder of the model's tables.
 */
public class ImporterInput {

    public final MvaJdbcDataSource dataSource;

    /** The folder, on the compute server, of the model's tables. */
    public String serverTierDir;

    public ImporterInput() {
        this(null);
    }

    public ImporterInput(MvaJdbcDataSource dataSource) {
        this.dataSource = dataSource;
    }
}

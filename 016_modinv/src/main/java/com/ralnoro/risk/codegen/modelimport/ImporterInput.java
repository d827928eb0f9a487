package com.ralnoro.risk.codegen.modelimport;

import com.ralnoro.risk.common.wip.MvaJdbcDataSource;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;

import java.util.List;

/**
 * Where a model import reads: the compute server's data source and the folder of the model's tables.
 */
public class ImporterInput {

    /**
     * Set only by a constructor. Null means the connection is made through sasJDBCFactory and
     * workspaceFactory.
     */
    public final MvaJdbcDataSource dataSource;

    /** The folder, on the compute server, of the model's tables. */
    public String serverTierDir;

    /** Without a data source, the connection is made through these (the stress testing service's way). */
    public SessionCachedJdbcConnectionFactory sasJDBCFactory;
    public SessionCachedMvaConnectionFactory workspaceFactory;

    /** When set, the model must have a date interval, one of the valid interval types when those are given. */
    public boolean requireInterval;
    /**
     * Null accepts any non-empty interval; an empty list accepts none.
     */
    public List<String> validIntervalTypes;

    public ImporterInput() {
        // Leaves the data source null, so both factories must be set before an import.
        this(null);
    }

    public ImporterInput(MvaJdbcDataSource dataSource) {
        this.dataSource = dataSource;
    }
}

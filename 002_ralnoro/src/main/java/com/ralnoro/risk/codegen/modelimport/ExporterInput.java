package com.ralnoro.risk.codegen.modelimport;

import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;

/**
 * What a model export writes (the model) and the compute server connections it writes through.
 */
public class ExporterInput {

    /**
     * The fields are public and have no defaults, so each stays null until a caller sets it.
     */
    public AbstractModel model;

    public SessionCachedJdbcConnectionFactory jdbcFact;

    public SessionCachedMvaConnectionFactory wsFact;
}

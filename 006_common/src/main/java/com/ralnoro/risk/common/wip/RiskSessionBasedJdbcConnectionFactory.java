package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.data.JdbcConnectionFactory;
import com.ralnoro.risk.common.mva.ConfiguredMvaConnectionFactory;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.util.Properties;

/**
 * A delegating {@link JdbcConnectionFactory} implementation that knows about and is driven by a
 * {@link RiskSession session} object. Delegates the task of creating/obtaining a
 * {@link Connection backend JDBC connection} to a configured {@link JdbcConnectionFactory delegate
 * factory} implementation after resolving the appropriate
 * {@link WorkspaceServiceInterface workspace/proxy} from the {@link RiskSession session} through a
 * {@link ConfiguredMvaConnectionFactory}.
 */
public class RiskSessionBasedJdbcConnectionFactory implements JdbcConnectionFactory<RiskSession>
  {
    //
    // resolver
    //

    /**
     * {@link WorkspaceServiceInterface Workspace/proxy} resolving object.
     */
    private ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> _workspaceFactory;

    //
    // delegate factory
    //

    /**
     * Delegate {@link JdbcConnectionFactory factory} instance to which the task of having an actual
     * {@link Connection backend JDBC connection} created or obtained will be delegated.
     */
    private JdbcConnectionFactory<WorkspaceServiceInterface> _jdbcConnectionFactory;

    //
    // connect logic
    //

    /** Implements the {@link JdbcConnectionFactory} interface. */
    @Override
    public Connection connect(RiskSession session, Properties baseConnectionProperties) throws Exception
      {
        // The workspace comes from the configured resolver first, so a session-caching resolver
        // hands back the same workspace proxy for every call in a session. Both setters must have
        // been called before this method; an unset field fails here with a NullPointerException.
        WorkspaceServiceInterface fs = _workspaceFactory.connect(session);
        // The caller's properties pass through unchanged, and any exception from the delegate
        // propagates to the caller as is.
        return _jdbcConnectionFactory.connect(fs, baseConnectionProperties);
      }

    //
    // setters
    //

    /** Sets the {@link ConfiguredMvaConnectionFactory workspace connection factory}. */
    public void setConnectionFactory(ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> objectSpawner)
      {
        // The parameter name is kept as it stands; whatever is set here decides which workspace
        // the delegate receives.
        _workspaceFactory = objectSpawner;
      }

    /** Sets the delegate {@link JdbcConnectionFactory factory}. */
    public void setJdbcConnectionFactory(JdbcConnectionFactory<WorkspaceServiceInterface> connFactory)
      {
        // This delegate receives the resolved workspace, not the session.
        _jdbcConnectionFactory = connFactory;
      }
  }

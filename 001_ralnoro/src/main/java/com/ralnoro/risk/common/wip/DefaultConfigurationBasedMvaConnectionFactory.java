package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.mva.ConfiguredMvaConnectionFactory;
import com.ralnoro.risk.common.mva.MvaConnectionFactory;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

/**
 * Connects a session to the compute server of the configured server context, through the
 * delegate factory.
 */
public class DefaultConfigurationBasedMvaConnectionFactory implements ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> {

    private MvaConnectionFactory<WorkspaceServiceInterface> delegate;

    private String serverContextName;

    public void setDelegate(MvaConnectionFactory<WorkspaceServiceInterface> delegate) {
        this.delegate = delegate;
    }

    public void setServerContextName(String serverContextName) {
        this.serverContextName = serverContextName;
    }

    @Override
    public WorkspaceServiceInterface connect(RiskSession session) throws Exception {
        return delegate.connect(session, serverContextName);
    }
}

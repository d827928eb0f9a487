package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.mva.DefaultConfiguredMvaConnectionFactory;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

/**
 * Connects a session to the compute server of the configured server context, through the
 * delegate factory.
 */
public class DefaultConfigurationBasedMvaConnectionFactory extends DefaultConfiguredMvaConnectionFactory<WorkspaceServiceInterface> {
}

package com.ralnoro.risk.common.mva;

import com.ralnoro.risk.common.RiskSession;

/**
 * A {@link ConfiguredMvaConnectionFactory} that connects through an {@link MvaConnectionFactory}
 * to the server context configured on it.
 */
public class DefaultConfiguredMvaConnectionFactory<T> implements ConfiguredMvaConnectionFactory<T> {

    private MvaConnectionFactory<T> _delegate;

    private String _serverContextName;

    /**
     * Both setters must run first. Without a delegate this throws NullPointerException, and the
     * context name is passed on as set, null included.
     */
    public T connect(RiskSession session) throws Exception {
        return _delegate.connect(session, _serverContextName);
    }

    public void setDelegate(MvaConnectionFactory<T> delegate) {
        _delegate = delegate;
    }

    public void setServerContextName(String serverContextName) {
        _serverContextName = serverContextName;
    }
}

package com.ralnoro.risk.workgroups.common.service;

import java.util.HashMap;
import java.util.Map;

/**
 * A work group REST helper that keeps each answer of the service in a cache map (for example one
 * per user session), by relation and query, and answers the same request from the cache.
 */
public class WorkGroupCachingRestHelper extends WorkGroupRestHelper {

    private final boolean useCache;
    /**
     * Default store for this helper; it lives as long as the instance.
     */
    private final Map<String, String> cache = new HashMap<String, String>();

    /**
     * @param useCache whether answers are cached at all.
     */
    public WorkGroupCachingRestHelper(ServiceTemplateWrapper wrapper, boolean useCache) {
        super(wrapper);
        this.useCache = useCache;
    }

    /**
     * The map that holds the cached answers; subclasses may keep it elsewhere.
     */
    @SuppressWarnings("rawtypes")
    protected Map getRWGCache() {
        // Callers cast the values to String, so any map put here must hold only answer bodies.
        return cache;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected String get(String rel, String query) throws Exception {
        // Without the cache, every call is a fresh request.
        if (!useCache) {
            return super.get(rel, query);
        }
        Map<String, Object> map = getRWGCache();
        // A null query and an empty query share one key, e.g. "workGroupCurrentUser?".
        String key = rel + "?" + (query == null ? "" : query);
        Object body = map.get(key);
        // A null answer counts as not cached, so it is requested again on the next call.
        if (body == null) {
            body = super.get(rel, query);
            map.put(key, body);
        }
        return (String) body;
    }
}

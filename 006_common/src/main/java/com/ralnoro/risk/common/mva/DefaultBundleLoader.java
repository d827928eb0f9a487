/*
 * Loads SAS code bundles by id through the Spring application context, parses them with the
 * injected BundleParser and caches each result by id. An id becomes a resource path built from the
 * bundle path and suffix, the resource is opened as a stream and parsed, the bundle is tagged with
 * its id and stored, and the stream is closed afterwards. The parser, the bundle path and the
 * context must all be set before the first load; the suffix defaults to .bundle and may be set to
 * null to add none. Loads are synchronized, so only one thread at a time resolves, parses and
 * caches a bundle.
 */
package com.ralnoro.risk.common.mva;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

public class DefaultBundleLoader implements BundleLoader, ApplicationContextAware {
    private static final String SLASH = "/";

    private static final String CLASSPATH_PREFIX = "classpath:";

    private BundleParser _bundleParser;

    private String _bundleSuffix = ".bundle";

    private String _bundlePath;

    private ApplicationContext _applicationContext;

    /**
     * Keyed by the id exactly as given, not by the resolved path; nothing in this class removes an
     * entry, so a bundle is read at most once here.
     */
    Map<String, SasCodeBundle> _bundles = new Hashtable<String, SasCodeBundle>();

    private static Logger log = Logger.getLogger(DefaultBundleLoader.class);

    private void logProblem(String path) {
        log.error("**************************************************");
        log.error(" Failed to load SAS code bundle at location " + path);
        log.error("**************************************************");

    }

    @Override
    public synchronized SasCodeBundle loadBundle(String id)
            throws BundleLoadException {

        if (_bundles.containsKey(id)) {
            return _bundles.get(id);
        }
        StringBuffer pathBuf = new StringBuffer();

        // Ids starting with classpath: are used as the full location; others get the bundle path
        // and one slash in front. Example: path /sas with id risk/calc resolves to
        // /sas/risk/calc.bundle.
        if (!id.startsWith(CLASSPATH_PREFIX)) {
            pathBuf.append(_bundlePath);
            if (!_bundlePath.endsWith(SLASH)) {
                pathBuf.append(SLASH);
            }
        }
        pathBuf.append(id);
        if (_bundleSuffix != null) {
            pathBuf.append(_bundleSuffix);
        }

        String path = pathBuf.toString();
        if (log.isDebugEnabled())
            log.debug("Loading bundle id:" + id + "    path:" + path);
        Resource resource = _applicationContext.getResource(path);
        InputStream is = null;
        try {
            is = resource.getInputStream();
        } catch (IOException e) {
            logProblem(path);
            throw new BundleNotFoundException(id);
        }
        if (is == null) {
            logProblem(path);
            throw new BundleNotFoundException(id);
        }
        try {
            SasCodeBundle bundle = _bundleParser.parse(is);
            // Only a DefaultSasCodeBundle can take the id here; any other bundle type keeps
            // whatever id the parser gave it.
            if (bundle instanceof DefaultSasCodeBundle) {
                ((DefaultSasCodeBundle) bundle).setId(id);
            }
            _bundles.put(id, bundle);
            return bundle;
        } catch (BundleParseException e) {
            logProblem(path);
            throw new BundleLoadException(e);
        } finally {
            // Runs after both a successful parse and a parse failure; a failure to close is only
            // logged so it does not replace the bundle or the original exception.
            try {
                is.close();
            } catch (Throwable t) {
                log.error(t,t);
            }
        }
    }

    public void setBundleParser(BundleParser parser) {
        _bundleParser = parser;
    }

    public void setBundlePath(String path) {
        _bundlePath = path;
    }

    public void setBundleSuffix(String suffix) {
        _bundleSuffix = suffix;
    }

    public void setApplicationContext(ApplicationContext context)
            throws BeansException {
        _applicationContext = context;
    }

}

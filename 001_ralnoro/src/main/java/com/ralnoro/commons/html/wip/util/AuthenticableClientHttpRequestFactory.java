/*
 * HTTP request factory for Spring's REST support, backed by one pooled Apache HttpClient. The
 * client ignores cookies, does not follow redirects, has no read timeout and routes requests
 * through the JVM's default ProxySelector. When the http.proxyUser and http.proxyPassword system
 * properties are both set, a static credentials provider gets credentials for each proxy the
 * selector returns: NTLM when a domain property is set, and basic in every case. Credentials are
 * registered once per proxy, first for sample http and https addresses at class load, then for
 * each request URI through createHttpContext. The credentials provider and proxy cache are static
 * and shared by every instance.
 */
package com.ralnoro.commons.html.wip.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class AuthenticableClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory {
    private static Logger logger = Logger.getLogger(AuthenticableClientHttpRequestFactory.class);
	
	/**
	 * Proxies that already have credentials; it stays null without both proxy properties, and
	 * processProxyAuthentication then does nothing.
	 */
	private static Set<Proxy> _cachedProxyAuthInfo = null;
	/**
	 * Null when no proxy user and password are set, so clients are then given no credentials
	 * provider.
	 */
	private static CredentialsProvider credProv = null;
	private final static String _proxyUser = System.getProperty("http.proxyUser");
	private final static String _proxyPassword = System.getProperty("http.proxyPassword");
	private final static String _ntlmDomain = System.getProperty("http.auth.ntlm.domain");
	/**
	 * NTLM workstation name: the http.auth.ntlm.workstation property, else the local canonical
	 * host name, else null if the host cannot be resolved.
	 */
	private static String _workstation;
	

	static {
	    try {
	        if (_proxyUser != null && _proxyPassword != null) {
	            
	            _cachedProxyAuthInfo = Collections.newSetFromMap(new ConcurrentHashMap<Proxy, Boolean>(2));
	            
	            credProv = new BasicCredentialsProvider();
	            _workstation = System.getProperty("http.auth.ntlm.workstation");
	            if (_workstation == null) {
	                try {
	                    _workstation = InetAddress.getLocalHost().getCanonicalHostName();
	                } catch (UnknownHostException e) {
	                    logger.warn(e);
	                }
	            }
	            
	            // proactively set authentication info that we know this set of properties will work for, in case
	            // 'createHttpContext' is never called on this class
	            
	            processProxyAuthentication(new URI("http://foo.bar/somepath"));
	            // Priming with sample http and https URIs covers proxies chosen by scheme; the
	            // sample host only serves to ask the selector.
	            processProxyAuthentication(new URI("https://foo.bar/somepath"));
	        }
        } catch (URISyntaxException e) {
            logger.warn(e);
        }
	}

	private static void processProxyAuthentication(URI uri) {
	    if (_cachedProxyAuthInfo == null) return;
	    
	    List<Proxy> proxies = ProxySelector.getDefault().select(uri);
	    for (Proxy proxy : proxies) {
            // NO_PROXY isn't a real proxy, it just means a proxy should *not* be used
            if (proxy != Proxy.NO_PROXY &&
                    !(_cachedProxyAuthInfo.contains(proxy))) {

                // Proxies returned by the selector other than NO_PROXY carry an InetSocketAddress,
                // and its host and port scope the credentials.
                InetSocketAddress address = (InetSocketAddress)proxy.address();

                if (_ntlmDomain != null) {
                    // tell it to use NTLM authentication, if supported
                    credProv.setCredentials(
                            new AuthScope(address.getHostName(), address.getPort(), null, "ntlm"),
                            new NTCredentials(_proxyUser, _proxyPassword, _workstation, _ntlmDomain));
                }

                // and also use basic authentication, if supported
                credProv.setCredentials(
                        new AuthScope(address.getHostName(), address.getPort(), null, null),
                        new UsernamePasswordCredentials(_proxyUser, _proxyPassword));

                // Recording the proxy means later requests through it skip the credential setup.
                _cachedProxyAuthInfo.add(proxy);
            }
        }
	}
	
    public AuthenticableClientHttpRequestFactory() {
    	// the client that the settings below are made for (the parent's default is another kind)
    	super(new DefaultHttpClient(new PoolingClientConnectionManager()));
    	// specify no read timeout
    	setReadTimeout(0);
    	// The cast relies on the client passed to super just above.
    	DefaultHttpClient defHttpClient = (DefaultHttpClient)getHttpClient();
    	defHttpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
    	// With redirects off, a redirect response is returned to the caller unchanged.
    	defHttpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
    	ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(
                defHttpClient.getConnectionManager().getSchemeRegistry(),
                ProxySelector.getDefault());
        
    	defHttpClient.setRoutePlanner(routePlanner);
    	defHttpClient.setCredentialsProvider(credProv);
    	
    	try {
            // pool size defaults to 512; system properties may override it
            PoolingClientConnectionManager pccm = (PoolingClientConnectionManager)defHttpClient.getConnectionManager();
        
            // The 512 defaults are set first so that a bad property value, which makes parseInt
            // throw, leaves the pool at 512. For example, a non-numeric total keeps both limits at
            // 512, since the per-route line is then never reached.
            pccm.setMaxTotal(512);
            pccm.setDefaultMaxPerRoute(512);
            int maxTotalCon = Integer.parseInt( System.getProperty("sas.svcs.http.max.total.connections", "512") );
            pccm.setMaxTotal(maxTotalCon);
            int maxConnPerRoute = Integer.parseInt( System.getProperty("sas.svcs.http.max.connections", "512") );
            pccm.setDefaultMaxPerRoute(maxConnPerRoute);
    	} catch (Exception e) {
    	    logger.warn("Failed to set connection pool size", e);
    	}

    }
    
    @Override
    protected HttpContext createHttpContext(HttpMethod httpMethod, URI uri) {
    	// Each request URI may map to a different proxy, so credentials are added here before the
    	// request runs; returning null supplies no per-request context from this class.
    	processProxyAuthentication(uri);

    	return null;
    }
}

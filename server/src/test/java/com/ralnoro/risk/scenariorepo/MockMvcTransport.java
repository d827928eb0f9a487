/*
 * Lets a RestTemplate send its calls through a MockMvc built on another servlet context, with no
 * network socket in between. Each request that createRequest makes is held in memory until it is
 * executed. At that point its method, URI, headers and body are replayed through perform under the
 * fixed servlet path. The servlet response's body, status and headers are then copied into the
 * client response that the template reads.
 */
package com.ralnoro.risk.scenariorepo;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.http.client.MockClientHttpResponse;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.http.client.ClientHttpResponse;

/**
 * The HTTP of one service's REST client, carried to another service's servlet context in this JVM
 * (the service's DispatcherServlet path given), so the services talk as the started program has them.
 */
public class MockMvcTransport implements ClientHttpRequestFactory {

    private final MockMvc mvc;
    /**
     * Must be a prefix of the path of every URI sent through this factory, because MockMvc splits
     * the request path at it and the dispatcher's mappings match only the part after it.
     */
    private final String servletPath;

    public MockMvcTransport(MockMvc mvc, String servletPath) {
        this.mvc = mvc;
        this.servletPath = servletPath;
    }

    @Override
    public ClientHttpRequest createRequest(final URI uri, final HttpMethod method) {
        return new MockClientHttpRequest(method, uri) {
            @Override
            protected ClientHttpResponse executeInternal() {
                try {
                    // Runs only when the template executes the request, after the template has
                    // written the headers and body that are read here.
                    MockHttpServletResponse answer = mvc.perform(request(method, uri).servletPath(servletPath)
                        .headers(getHeaders()).content(getBodyAsBytes())).andReturn().getResponse();
                    MockClientHttpResponse response =
                        new MockClientHttpResponse(answer.getContentAsByteArray(), HttpStatus.valueOf(answer.getStatus()));
                    for (String name : answer.getHeaderNames()) {
                        // Copies every value of each header, not only the first, so multi-valued
                        // headers reach the template intact.
                        response.getHeaders().put(name, answer.getHeaders(name));
                    }
                    return response;
                } catch (Exception e) {
                    // A failed dispatch, or a status code that HttpStatus cannot name, reaches the
                    // caller as an unchecked error rather than as an HTTP error answer.
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}

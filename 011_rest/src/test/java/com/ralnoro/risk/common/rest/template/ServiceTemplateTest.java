/*
 * Builds a ServiceTemplate from a local service registry and a URL generator that both point at
 * one local host. It binds a MockRestServiceServer to the template and checks three things: the
 * root URL comes from the registry entry for the service name, a link path is sent to the
 * template's host, and error answers become exceptions. The mock server answers the expected
 * requests in the order they were queued, and verify fails if any queued request was never made.
 */
package com.ralnoro.risk.common.rest.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.ralnoro.risk.common.rest.error.RiskErrorType;
import com.ralnoro.risk.common.rest.error.RiskException;
import com.ralnoro.svcs.config.client.LocalUrlGenerator;
import com.ralnoro.svcs.registry.client.LocalServiceRegistry;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.test.web.client.MockRestServiceServer;

/**
 * A service template reaches another service at the address the registry gives for its name, and
 * turns the service's error answers into the exceptions the callers handle.
 */
public class ServiceTemplateTest {

    private static ServiceTemplate template() throws Exception {
        // The registry maps the service name to its path; joined with the base URL, this gives the
        // root URL with a trailing slash, as the first test expects.
        LocalServiceRegistry registry =
            new LocalServiceRegistry(Collections.singletonMap("SASRiskWorkGroup", "riskWorkGroups/rest"));
        registry.setBaseUrl("http://localhost:8080");
        LocalUrlGenerator urlGenerator = new LocalUrlGenerator();
        urlGenerator.setBaseUrl("http://localhost:8080");
        // The second argument is null; these tests need only the service name, the registry and
        // the URL generator.
        return new ServiceTemplate("SASRiskWorkGroup", null, registry, urlGenerator);
    }

    @Test
    public void theServiceIsReachedAtItsRegisteredAddressAndLinkPathsOnItsHost() throws Exception {
        ServiceTemplate template = template();
        assertEquals("http://localhost:8080/riskWorkGroups/rest/", template.getRootUrl());

        // Once the server is created, every later request from this template goes to the mock
        // instead of the network.
        MockRestServiceServer server = MockRestServiceServer.createServer(template);
        server.expect(requestTo("http://localhost:8080/riskWorkGroups/rest/groups"))
              .andRespond(withSuccess("[]", MediaType.APPLICATION_JSON));
        // The path starts with a slash and already holds the service path, so it is resolved
        // against the host alone. "/riskWorkGroups/rest/groups" becomes the URL expected above,
        // not the root URL with the path added again.
        assertEquals("[]", template.getForObject("/riskWorkGroups/rest/groups", String.class));
        server.verify();
    }

    @Test
    public void rootLinksAreFetchedAgainAfterAFailedFirstRequest() throws Exception {
        ServiceTemplate template = template();
        MockRestServiceServer server = MockRestServiceServer.createServer(template);
        String root = "http://localhost:8080/riskWorkGroups/rest/";
        // Two root answers are queued: a failure, then one link. If the failed fetch were
        // remembered, the second getRootLinks would send no request and verify would fail.
        server.expect(requestTo(root)).andRespond(withStatus(HttpStatus.SERVICE_UNAVAILABLE));
        server.expect(requestTo(root)).andRespond(withSuccess(
            "{\"links\":[{\"method\":\"GET\",\"rel\":\"groups\",\"href\":\"/riskWorkGroups/rest/groups\"}]}", MediaType.APPLICATION_JSON));
        try {
            // A 503 on the root reaches the caller as a RiskException.
            template.getRootLinks();
            fail("503 passed");
        } catch (RiskException expected) {
        }
        assertEquals("groups", template.getRootLinks().get(0).getRel());
        server.verify();
    }

    @Test
    public void errorAnswersBecomeAccessDeniedOrRiskExceptions() throws Exception {
        ServiceTemplate template = template();
        MockRestServiceServer server = MockRestServiceServer.createServer(template);
        String url = "http://localhost:8080/riskWorkGroups/rest/groups";
        // Three answers are queued for the same URL and used up in order, one per call below.
        server.expect(requestTo(url)).andRespond(withStatus(HttpStatus.FORBIDDEN));
        server.expect(requestTo(url)).andRespond(withStatus(HttpStatus.NOT_FOUND).contentType(MediaType.APPLICATION_JSON)
            .body("{\"httpStatusCode\":404,\"errorCode\":1234,\"message\":\"No group Sales\",\"remediation\":\"Ask\"}"));
        server.expect(requestTo(url)).andRespond(withStatus(HttpStatus.BAD_GATEWAY).body("<html>proxy down</html>"));

        try {
            // A 403 becomes Spring Security's AccessDeniedException, not a RiskException.
            template.getForObject(url, String.class);
            fail("403 passed");
        } catch (AccessDeniedException expected) {
        }

        RiskException notFound = call(template, url);
        assertEquals(HttpStatus.NOT_FOUND, notFound.getHttpStatus());
        // The type is INTERNAL_ERROR whatever the body says. The body's errorCode 1234 moves into
        // the details as text, while its message and remediation are kept.
        assertEquals(RiskErrorType.INTERNAL_ERROR, notFound.getErrorType());
        assertEquals("No group Sales", notFound.getMessage());
        assertEquals("Ask", notFound.getRemedy());
        assertEquals(Arrays.asList("1234"), notFound.getDetails());

        RiskException unreadable = call(template, url);
        // A body that is not an error JSON still gives a RiskException with the answer's status,
        // and the failed read is kept as its internal cause.
        assertEquals(HttpStatus.BAD_GATEWAY, unreadable.getHttpStatus());
        assertNotNull(unreadable.getInternalCause());
        server.verify();
    }

    /**
     * Returns the RiskException the call throws. A call that returns fails with an AssertionError,
     * and any other exception passes through.
     */
    private static RiskException call(ServiceTemplate template, String url) {
        try {
            template.getForObject(url, String.class);
        } catch (RiskException e) {
            return e;
        }
        throw new AssertionError("no RiskException");
    }
}

// Stand-in for the platform's ticketing REST template: a RestTemplate for the services whose paths it is given; with no sign-on server here it adds no ticket.
package com.ralnoro.commons.rest.cas;

import com.ralnoro.svcs.registry.client.LocalServiceRegistry;

import java.net.URI;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

public class TicketingRestTemplate extends RestTemplate {

    /** The address of the template's one service (its path under services.baseUrl), else null. */
    private String serviceUrl;

    public TicketingRestTemplate(String serviceUriFragment) {
        serviceUrl = System.getProperty(LocalServiceRegistry.BASE_URL_PROPERTY, LocalServiceRegistry.DEFAULT_BASE_URL)
            .replaceAll("/+$", "") + "/" + serviceUriFragment.replaceAll("^/+|/+$", "");
    }

    public TicketingRestTemplate(List<String> serviceUriFragments) {
    }

    /** A relative address that is still relative here (a link of the service, such as /scenarios/1) is the service's. */
    @Override
    protected <T> T doExecute(URI url, HttpMethod method, RequestCallback requestCallback,
                              ResponseExtractor<T> responseExtractor) {
        if (!url.isAbsolute() && serviceUrl != null) {
            url = URI.create(serviceUrl + url);
        }
        return super.doExecute(url, method, requestCallback, responseExtractor);
    }
}

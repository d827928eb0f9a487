// Stand-in for the platform's ticketing REST template: a RestTemplate for the services whose paths it is given; with no sign-on server here it adds no ticket.
package com.ralnoro.commons.rest.cas;

import java.util.List;

import org.springframework.web.client.RestTemplate;

public class TicketingRestTemplate extends RestTemplate {

    public TicketingRestTemplate(String serviceUriFragment) {
    }

    public TicketingRestTemplate(List<String> serviceUriFragments) {
    }
}

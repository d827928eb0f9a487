package com.ralnoro.risk.workgroups.common.service;

import com.ralnoro.commons.rest.links.Link;

import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.web.client.RestTemplate;

/**
 * Gives a client of the work groups service the REST template it talks through (a bean of the
 * application context, looked up by name on each use) and the root links of the service.
 */
public abstract class ServiceTemplateWrapper {

    private final String templateBeanName;
    private final ApplicationContext applicationContext;

    /**
     * Only the bean name is kept, not the bean itself.
     */
    public ServiceTemplateWrapper(String templateBeanName, ApplicationContext applicationContext) {
        this.templateBeanName = templateBeanName;
        this.applicationContext = applicationContext;
    }

    /** The REST template bean that reaches the work groups service. */
    public RestTemplate getTemplate() {
        // Looked up on every call, so the context's current bean is used each time. The lookup
        // throws if no bean of that name and type exists.
        return applicationContext.getBean(templateBeanName, RestTemplate.class);
    }

    /** The links at the root of the work groups service. */
    public abstract List<Link> getRootLinks() throws Exception;
}

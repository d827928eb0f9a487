/*
 * Spring component that contributes this service's root links to a shared Links object and reports
 * its type as LIB. It also keeps the application context it is given and logs the names of its
 * bean definitions at debug level.
 */
package com.ralnoro.risk.workgroups.rest;

import com.ralnoro.commons.html.rest.wip.util.RestEntryPointsProvider;
import com.ralnoro.commons.rest.links.Links;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component("SASRiskWorkGroup")
public class RestEntryPointsProviderImpl implements RestEntryPointsProvider, ApplicationContextAware {
    private static final Log log = LogFactory.getLog(RestEntryPointsProviderImpl.class);

    private ApplicationContext _appCtxt;

    public RestEntryPointsProviderImpl() {
        super();
    }

    @Override
    public void populateEntryPoints(Links links, HttpServletRequest request) {
        // Appends to the existing list rather than replacing it, with the links from
        // RiskWorkGroupLinks first and these old links after them.
        links.getLinks().addAll(RiskWorkGroupLinks.getRootLinks());
        links.getLinks().addAll(OldRiskWorkGroupLinks.getRootLinks());
    }

    @Override
    public Type getType() {
        return Type.LIB;
    }

    public ApplicationContext getApplicationContext() {
        return _appCtxt;
    }

    @Override
    @Autowired
    public void setApplicationContext(ApplicationContext ctxt) {
        _appCtxt = ctxt;

        // The bean names are fetched and joined on every call, whether or not debug logging is on.
        String[] beanNames = _appCtxt.getBeanDefinitionNames();
        log.debug("BeanNames=" + Arrays.toString(beanNames));
    }
}

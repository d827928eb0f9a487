/*
 * At startup, this finds every AffirmativeBased decision manager in the Spring context and gives
 * each WebExpressionVoter inside it a new expression handler, whose role hierarchy asks the
 * injected OMRCapabilityResolver for a user's reachable authorities. Spring calls
 * setApplicationContext before the @PostConstruct init method, so the context is already set when
 * the scan runs. A single handler, and the hierarchy proxy within it, is shared by all of the
 * changed voters. Anonymous users reach no authorities, and all other users get whatever the
 * resolver returns.
 */
package com.ralnoro.risk.common.spring;

import com.ralnoro.svcs.authorization.helper.OMRCapabilityResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.access.expression.DefaultWebSecurityExpressionHandler;
import org.springframework.security.web.access.expression.WebExpressionVoter;

/*
 * Find all WebExpressionVoter's in the app and change their expression handler
 * to one that knows about OMR roles.
 */
public class CapabilityHelperBean implements ApplicationContextAware {

    private static final Logger logger = Logger.getLogger(CapabilityHelperBean
            .class);

    /**
     * The proxy matches this with Collection.contains, so a user's authority counts as anonymous
     * only when it equals this SimpleGrantedAuthority.
     */
    private static final SimpleGrantedAuthority ANONYMOUS_AUTHORITY = new SimpleGrantedAuthority(
            "ROLE_ANONYMOUS");
    private ApplicationContext context;
    private final OMRCapabilityResolver capabilityResolver;

    public CapabilityHelperBean(OMRCapabilityResolver capabilityResolver) {
        this.capabilityResolver = capabilityResolver;
    }

    // Inject the application context.
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    @PostConstruct
    public void init() {
        injectOmrCapabilityResolver();
    }

    private void injectOmrCapabilityResolver() {

        DefaultWebSecurityExpressionHandler expressionHandler =
                new DefaultWebSecurityExpressionHandler();

        OMRCapabiltyResolverProxy internalCapabilityResolver =
                new OMRCapabiltyResolverProxy();

        // The proxy is used here rather than the resolver itself, so the anonymous check runs
        // before the resolver is asked.
        expressionHandler.setRoleHierarchy(internalCapabilityResolver);

        // This counts voter updates, not distinct voters, so a voter held by two managers counts
        // twice.
        int setCount = 0;

        // Voters held by decision managers of any other type are left with their own handlers.
        Map<String, AffirmativeBased> decisionManagers =
                context.getBeansOfType(AffirmativeBased.class);

        for (AffirmativeBased decisionManager : decisionManagers.values()) {
            for (@SuppressWarnings("rawtypes")
            AccessDecisionVoter accessDecisionVoter : decisionManager
                    .getDecisionVoters()) {
                if (accessDecisionVoter instanceof WebExpressionVoter) {
                    ((WebExpressionVoter) accessDecisionVoter)
                            .setExpressionHandler(expressionHandler);
                    setCount++;
                }
            }
        }

        // Finding no voters only logs an error and does not throw, so startup goes on with the
        // voters' handlers unchanged.
        if (setCount == 0)
            logger.error("No web expression hanlders found to set OMRCapabilityResolver");
        else
            logger.info(String.format("Added OMRCapabilityResolver to %d web expression handlers",
                    setCount));
    }

    private final class OMRCapabiltyResolverProxy implements RoleHierarchy {

        public Collection<? extends GrantedAuthority> getReachableGrantedAuthorities(
                Collection<? extends GrantedAuthority> authorities) {

            // Anonymous users reach no authorities at all
            if (authorities.contains(ANONYMOUS_AUTHORITY)) {
                // Each anonymous call gets a new empty list.
                return new ArrayList<GrantedAuthority>();
            }

            return capabilityResolver.getReachableGrantedAuthorities(authorities);
        }
    }
}

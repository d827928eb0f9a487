package com.ralnoro.commons.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.ralnoro.commons.html.taglib.ApplicationTag;
import com.ralnoro.commons.html.taglib.ConfigPropertyTag;
import com.ralnoro.commons.html.wip.servlet.CrossDomainProxyValidationFilter;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The HTML commons as the start joins them: the page services at /rest/commons/apps (root context
 * and their servlet context), and the tag library rendering a page.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
    @ContextConfiguration("file:src/main/webapp/WEB-INF/root-context.xml"),
    @ContextConfiguration("file:src/main/webapp/WEB-INF/HtmlCommons-servlet.xml") })
public class HtmlCommonsJobsTest {

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    public void aboutAndSessionAnswer() throws Exception {
        MvcResult about = mvc.perform(get("/commons/apps/aboutinfo")).andReturn();
        assertEquals("3.0", new ObjectMapper().readTree(about.getResponse().getContentAsString()).get("commonsRelease").getTextValue());

        MockHttpSession session = new MockHttpSession();
        session.setMaxInactiveInterval(1800);
        MvcResult info = mvc.perform(get("/commons/apps/session").session(session).accept(MediaType.APPLICATION_JSON)).andReturn();
        assertEquals(1800, new ObjectMapper().readTree(info.getResponse().getContentAsString()).get("keepAliveInterval").getIntValue());
    }

    @Test
    public void aKeepAliveSoonerThanAThirdOfTheIntervalIsRefused() throws Exception {
        MockHttpSession session = new MockHttpSession();
        session.setMaxInactiveInterval(1800);
        assertEquals(204, mvc.perform(post("/commons/apps/session/keepAlive").session(session)).andReturn().getResponse().getStatus());
        assertEquals(429, mvc.perform(post("/commons/apps/session/keepAlive").session(session)).andReturn().getResponse().getStatus());
    }

    @Test
    public void contentLifecycleWithoutItsServiceIsAServerError() throws Exception {
        MvcResult result = mvc.perform(put("/commons/apps/content/lifecycle?typeId=1&objectId=a-b")
            .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"new\"}")).andReturn();
        assertEquals(500, result.getResponse().getStatus());
        assertTrue(result.getResponse().getContentAsString().contains("Could not find back end service"));
    }

    @Test
    public void applicationTagRendersThePageWithItsConfiguration() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext());
        request.setContextPath("/risk");
        MockPageContext page = new MockPageContext(context.getServletContext(), request);
        ApplicationTag tag = new ApplicationTag();
        tag.setPageContext(page);
        tag.setApplicationName("Scenarios");
        tag.setApplicationId("scenario.manager");
        tag.doStartTag();
        ConfigPropertyTag property = new ConfigPropertyTag();
        property.setPageContext(page);
        property.setParent(tag);
        property.setName("sas.example");
        property.setValue("example");
        property.setQuote(true);
        property.doStartTag();
        property.doEndTag();
        tag.doEndTag();

        String html = ((org.springframework.mock.web.MockHttpServletResponse) page.getResponse()).getContentAsString();
        assertTrue(html, html.contains("<title>Scenarios</title>"));
        assertTrue(html, html.contains("\"sas.appId\": 'scenario_manager'"));
        assertTrue(html, html.contains("\"sas.example\": \"example\""));
        assertTrue(html, html.contains("/risk/resources/"));
    }

    @Test
    public void theCrossDomainProxyPassesKnownHostsAndRefusesOthers() throws Exception {
        CrossDomainProxyValidationFilter filter = new CrossDomainProxyValidationFilter();
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("sas.web.cdps.knownHosts", "http://localhost:8080/");
        filter.init(config);

        MockHttpServletRequest known = new MockHttpServletRequest("GET", "/CASedCrossDomainProxy");
        known.setParameter("sas-commons-destUrl", "http://localhost:8080/SASRiskWorkGroup/rest/groups");
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(known, new MockHttpServletResponse(), chain);
        assertEquals(known, chain.getRequest());

        MockHttpServletRequest other = new MockHttpServletRequest("GET", "/CASedCrossDomainProxy");
        other.setParameter("sas-commons-destUrl", "http://elsewhere.example/data");
        MockHttpServletResponse refused = new MockHttpServletResponse();
        filter.doFilter(other, refused, new MockFilterChain());
        assertEquals(403, refused.getStatus());
        assertTrue(refused.getErrorMessage(), refused.getErrorMessage().contains("http://elsewhere.example/data"));
    }
}

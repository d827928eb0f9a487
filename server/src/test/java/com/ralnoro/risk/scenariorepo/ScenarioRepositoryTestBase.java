/*
 * Sets up each scenario repository test. A fresh MockMvc runs over the injected servlet context,
 * and the other services' servlet contexts are built once and shared through static fields. Each
 * test, the repository's REST templates are rerouted through MockMvcTransport into those contexts,
 * the scenario tables are emptied, and a user is signed in on both the risk session and the Spring
 * Security context. Subclasses send requests built with json and scenario through perform and
 * parse answers with body. signOut clears both holders after every test.
 */
package com.ralnoro.risk.scenariorepo;

import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.services.user.UserContextInterface;

import java.util.Locale;

import javax.sql.DataSource;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The scenario repository as the start joins it: the real root context and the service's servlet
 * context (WEB-INF), on the local PostgreSQL (server/pg; RISK_DB_PORT names another port); its
 * calls to the work groups service reach that service's real servlet context in this JVM. Each test
 * starts from empty tables, signed in as alice (work groups Public and Risk of metadata.xml).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
    @ContextConfiguration("file:src/main/webapp/WEB-INF/root-context.xml"),
    @ContextConfiguration("file:src/main/webapp/WEB-INF/SASRiskScenarioManager-servlet.xml") })
public abstract class ScenarioRepositoryTestBase {

    // Static so that both contexts are built on the first setUp and reused by every later test in
    // this JVM; nothing here closes them.
    private static XmlWebApplicationContext workGroups;
    private static XmlWebApplicationContext riskServer;

    @Autowired
    private WebApplicationContext context;
    @Autowired
    @Qualifier("repoDataSource")
    private DataSource dataSource;
    @Autowired
    private ServerInterface metadataServer;

    protected MockMvc mvc;
    protected JdbcTemplate db;

    @Before
    public void setUp() throws Exception {
        // A new MockMvc for each test, over the cached test context.
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // Both contexts are built together, so checking one field is enough.
        if (workGroups == null) {
            workGroups = servletContext("SASRiskWorkGroup");
            riskServer = servletContext("SASHighPerformanceRisk");
        }
        // Rerouted on every test because the templates are beans of the cached context and keep
        // whatever factory was set last. Each servlet path must prefix the URIs its template
        // calls.
        context.getBean("riskWorkGroupTemplate", RestTemplate.class).setRequestFactory(
            new MockMvcTransport(MockMvcBuilders.webAppContextSetup(workGroups).build(), "/SASRiskWorkGroup/rest"));
        context.getBean("hpRiskTemplate", RestTemplate.class).setRequestFactory(
            new MockMvcTransport(MockMvcBuilders.webAppContextSetup(riskServer).build(), "/SASHighPerformanceRisk/rest"));
        db = new JdbcTemplate(dataSource);
        // Empties the repository's tables so that names and ids made by earlier tests cannot clash
        // with later ones.
        db.update("delete from scenario_meta");
        db.update("delete from economic_variable");
        db.update("delete from portfolio_filter");
        signIn("alice");
    }

    /** The servlet context of another service of the start, under the same root context. */
    private XmlWebApplicationContext servletContext(String servlet) {
        XmlWebApplicationContext child = new XmlWebApplicationContext();
        // The parent is the root context that the test's own servlet context also has, so root
        // beans such as data sources are the same instances.
        child.setParent(context.getParent());
        child.setServletContext(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));
        child.setConfigLocation("file:src/main/webapp/WEB-INF/" + servlet + "-servlet.xml");
        // refresh loads the XML and creates the beans; getBean on the context would fail before
        // it.
        child.refresh();
        return child;
    }

    @After
    public void signOut() {
        RiskSessionHolder.setSession(null);
        SecurityContextHolder.clearContext();
    }

    protected void signIn(String user) throws Exception {
        RiskSession session = new DefaultRiskSession(new DefaultRiskUser(user, user), Locale.US, user);
        // The user context is built on the injected metadata server, so work group membership
        // follows that server's data.
        session.setAttribute(UserContextInterface.class.getName(), new LocalUserContext(user, metadataServer));
        RiskSessionHolder.setSession(session);
        // A token with no authorities, unlike the sign-in of the stress tests.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(user, ""));
    }

    /** A scenario of two quarterly periods and two risk factors, in the work group given. */
    protected static String scenario(String name, String workGroup, double first, double second) {
        // Example: scenario("A","Risk",1.5,2.5) gives GDP perturbations [1.5,2.5] and fixed RATE
        // ones [0.5,0.25]. Doubles print with a decimal point, so an argument of 1 appears as 1.0.
        // Tests edit the literal texts "horizon":2 and "periodType":"QUARTER"} by string
        // replacement.
        return "{\"name\":\"" + name + "\",\"label\":\"" + name + " label\",\"workGroup\":\"" + workGroup + "\","
            + "\"periodType\":\"QUARTER\",\"periods\":[{\"horizon\":1,\"periodType\":\"QUARTER\"},{\"horizon\":2,\"periodType\":\"QUARTER\"}],"
            + "\"stresses\":[{\"variable\":\"GDP\",\"perturbType\":\"VALUE\",\"perturbations\":[" + first + "," + second + "]},"
            + "{\"variable\":\"RATE\",\"perturbType\":\"REL\",\"perturbations\":[0.5,0.25]}]}";
    }

    protected static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        // Sets the JSON content type and the body exactly as given; the text is not checked.
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    protected MvcResult perform(RequestBuilder request) throws Exception {
        // Sets no expectations, so each test asserts the status itself.
        return mvc.perform(request).andReturn();
    }

    protected static JsonNode body(MvcResult result) throws Exception {
        // Uses a new mapper on each call; a body that is not JSON throws.
        return new ObjectMapper().readTree(result.getResponse().getContentAsString());
    }
}

/*
 * Prepares each stress service test. A MockMvc runs over the service's servlet context, and the
 * scenario repository's contexts come from Spring's test context cache while the work group
 * servlet context is built; both happen only on the first setUp. On every test, the REST templates
 * of the stress service and of the repository are rerouted into those contexts through
 * MockMvcTransport, the stress and repository tables are cleared, and a user is signed in with
 * capability authorities. Subclasses build requests with rest and json and check them with answer,
 * which asserts the status and parses the body.
 */
package com.ralnoro.stress;

import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenariorepo.MockMvcTransport;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.webapp.servlet.http.SignInFilter;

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
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.TestContextManager;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The stress testing service as the start joins it: the real root context and the service's servlet
 * context (WEB-INF), on the local PostgreSQL (server/pg; RISK_DB_PORT names another port); its
 * calls to the scenario repository and the work groups service reach their real servlet contexts in
 * this JVM. Each test starts from empty tables, signed in as risk (person of metadata.xml).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
    @ContextConfiguration("file:src/main/webapp/WEB-INF/root-context.xml"),
    @ContextConfiguration("file:src/main/webapp/WEB-INF/SASRiskandFinanceWorkbench-servlet.xml") })
public abstract class StressTestBase {

    /** The scenario repository's contexts as its own tests have them (one cached context in this JVM). */
    @WebAppConfiguration("src/main/webapp")
    @ContextHierarchy({
        // The locations and the webapp folder must match ScenarioRepositoryTestBase's exactly for
        // both to resolve to the same cached context.
        @ContextConfiguration("file:src/main/webapp/WEB-INF/root-context.xml"),
        @ContextConfiguration("file:src/main/webapp/WEB-INF/SASRiskScenarioManager-servlet.xml") })
    private static class ScenarioRepository {
    }

    // Static, so both contexts are set up on the first setUp and reused by every later test in
    // this JVM.
    private static WebApplicationContext scenarioRepository;
    private static XmlWebApplicationContext workGroups;

    @Autowired
    private WebApplicationContext context;
    @Autowired
    @Qualifier("stressDataSource")
    private DataSource dataSource;
    @Autowired
    private ServerInterface metadataServer;

    protected MockMvc mvc;
    protected JdbcTemplate db;

    @Before
    public void setUp() throws Exception {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        if (scenarioRepository == null) {
            // TestContextManager reads the nested class's annotations and returns the cached
            // context for them, loading it on first use. That context is the servlet layer, so the
            // cast holds under WebAppConfiguration.
            scenarioRepository = (WebApplicationContext) new TestContextManager(ScenarioRepository.class).getTestContext()
                .getApplicationContext();
            workGroups = servletContext("SASRiskWorkGroup");
        }
        // Three templates are rerouted on every test: the repository's to the work groups, and the
        // stress service's to the repository and to the work groups. Each servlet path must prefix
        // the URIs its template calls.
        scenarioRepository.getBean("riskWorkGroupTemplate", RestTemplate.class).setRequestFactory(
            new MockMvcTransport(MockMvcBuilders.webAppContextSetup(workGroups).build(), "/SASRiskWorkGroup/rest"));
        context.getBean("repoTemplate", RestTemplate.class).setRequestFactory(new MockMvcTransport(
            MockMvcBuilders.webAppContextSetup(scenarioRepository).build(), "/SASRiskScenarioManager/rest"));
        context.getBean("riskWorkGroupTemplate", RestTemplate.class).setRequestFactory(
            new MockMvcTransport(MockMvcBuilders.webAppContextSetup(workGroups).build(), "/SASRiskWorkGroup/rest"));
        db = new JdbcTemplate(dataSource);
        // PostgreSQL's TRUNCATE with CASCADE also empties any table that references these, in one
        // statement.
        db.update("truncate project_definition, project_template, category_definition, dimcrossing_definition, dimcrossing_member_set,"
            + " model_group_definition, model_group_run, model_definition, notification_definition, slam_domain, process_def,"
            + " user_preference, user_owned_object, unique_key, event_log, time_period, variable_definition, sheet_template,"
            + " dimension_member, workgroup_membership cascade");
        // The system dimensions (scenario 4, measure 5) and their hierarchies stay.
        db.update("delete from hierarchy_definition where dimension_definition_sk in"
            + " (select dimension_definition_sk from dimension_definition where dimension_cd not in (4, 5))");
        // Runs after the hierarchy delete, whose subquery finds its rows through these same
        // dimension rows; reversing the order would leave those hierarchies in place.
        db.update("delete from dimension_definition where dimension_cd not in (4, 5)");
        // Object levels whose hierarchy is gone are dropped last, once the hierarchy rows have
        // been removed.
        db.update("delete from object_level where object_sk not in (select hierarchy_definition_sk from hierarchy_definition)");
        // The repository's scenario table is reached through its own data source bean, taken from
        // the repository context.
        new JdbcTemplate(scenarioRepository.getBean("repoDataSource", DataSource.class)).update("delete from scenario_meta");
        signIn("risk");
    }

    /** The servlet context of another service of the start, under the same root context. */
    private XmlWebApplicationContext servletContext(String servlet) {
        XmlWebApplicationContext child = new XmlWebApplicationContext();
        child.setParent(context.getParent());
        child.setServletContext(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));
        child.setConfigLocation("file:src/main/webapp/WEB-INF/" + servlet + "-servlet.xml");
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
        // The same user context goes into the session and is the source of the security
        // authorities set below.
        UserContextInterface userContext = new LocalUserContext(user, metadataServer);
        session.setAttribute(UserContextInterface.class.getName(), userContext);
        RiskSessionHolder.setSession(session);
        // The authorities of the start's sign-in: PRIV_<capability> of the capabilities the user holds.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(user, "", SignInFilter.authorities(userContext)));
    }

    /** The service's root, its servlet's path. */
    protected static final String ROOT = "/SASRiskandFinanceWorkbench/rest";

    /** A request of the service's path, as the start's servlet receives it. */
    protected static MockHttpServletRequestBuilder rest(HttpMethod method, String path, Object... variables) {
        // The URI is ROOT followed by the path with its variables expanded, and the servlet path
        // ROOT leaves only the rest for the dispatcher. Example: rest(DELETE, "/scenarios/{id}",
        // 7) gives ROOT + "/scenarios/7", matched as /scenarios/7.
        return MockMvcRequestBuilders.request(method, ROOT + path, variables).servletPath(ROOT);
    }

    protected static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    protected MvcResult perform(RequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn();
    }

    /** The answer's JSON, failing with its text when the status is not the one expected. */
    protected JsonNode answer(int status, RequestBuilder request) throws Exception {
        MvcResult result = perform(request);
        // The body text is the failure message, so a wrong status shows the server's answer.
        org.junit.Assert.assertEquals(result.getResponse().getContentAsString(), status, result.getResponse().getStatus());
        String text = result.getResponse().getContentAsString();
        // An empty body, as after a 204, gives null rather than a parse, so callers must not
        // dereference the result then.
        return text.isEmpty() ? null : new ObjectMapper().readTree(text);
    }

    protected static JsonNode body(MvcResult result) throws Exception {
        // Unlike answer, parses without checking the status; an empty body is not special-cased.
        return new ObjectMapper().readTree(result.getResponse().getContentAsString());
    }
}

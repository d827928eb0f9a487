/*
 * Sets up and tears down the model implementation tests: setUp builds MockMvc on the service's
 * servlet context, builds the work groups servlet context once and sends the service's
 * RestTemplate calls into it, then empties the tables and signs in as alice. clear runs both at
 * the start of setUp and after each test, so each test begins with no session, no authentication
 * and empty tables. signIn fills both the risk session holder and the Spring Security context. The
 * helpers insert models with JDBC, build group JSON, and run requests and parse their JSON answers
 * for subclasses.
 */
package com.ralnoro.risk.modimp;

import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.scenariorepo.MockMvcTransport;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.services.user.UserContextInterface;

import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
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
 * The model implementation as the start joins it: the real root context and the service's servlet
 * context (WEB-INF), on the local PostgreSQL (server/pg; RISK_DB_PORT names another port), in the
 * model inventory's database; its calls to the work groups service reach that service's real servlet
 * context in this JVM. Each test starts from empty tables and leaves none of its rows, signed in as
 * alice (work group Risk of metadata.xml, which holds the model implementation solution).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
    @ContextConfiguration("file:src/main/webapp/WEB-INF/root-context.xml"),
    @ContextConfiguration("file:src/main/webapp/WEB-INF/SASModelImplementationPlatform-servlet.xml") })
public abstract class ModelImplementationTestBase {

    // Static, so it is built on the first setUp and reused by later tests; its parent is the root
    // context, so it shares the root beans.
    private static XmlWebApplicationContext workGroups;

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private DataSourceProvider dataSourceProvider;
    @Autowired
    private ServerInterface metadataServer;

    // Rebuilt in every setUp; subclasses may replace it for the rest of a test.
    protected MockMvc mvc;
    protected JdbcTemplate db;

    @Before
    public void setUp() throws Exception {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        if (workGroups == null) {
            workGroups = new XmlWebApplicationContext();
            // The parent is the service context's parent, which is the root context.
            workGroups.setParent(context.getParent());
            workGroups.setServletContext(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));
            workGroups.setConfigLocation("file:src/main/webapp/WEB-INF/SASRiskWorkGroup-servlet.xml");
            workGroups.refresh();
        }
        // Done in every setUp because the RestTemplate bean belongs to the service context; its
        // outgoing calls are served by the work groups MockMvc under the given path prefix.
        context.getBean("restTemplate", RestTemplate.class).setRequestFactory(
            new MockMvcTransport(MockMvcBuilders.webAppContextSetup(workGroups).build(), "/SASRiskWorkGroup/rest"));
        db = new JdbcTemplate(dataSourceProvider.getDataSource());
        // clear clears the session and the security context, so signIn must come after it.
        clear();
        signIn("alice");
    }

    @After
    public void clear() {
        RiskSessionHolder.setSession(null);
        SecurityContextHolder.clearContext();
        // Rows are deleted table by table in this order; a table that other listed tables refer to
        // belongs after them.
        for (String table : new String[] { "attribution_analysis", "run_instance", "model_group_mapping", "mitigation_map",
                "time_bucket_scheme", "mip_program", "model_group", "mim_model", "udl_template", "modeling_system",
                "content_package", "mip_user", "user_properties" }) {
            db.update("delete from " + table);
        }
    }

    protected void signIn(String user) throws Exception {
        // The display name is the user name plus " (display)"; the locale is always US.
        RiskSession session = new DefaultRiskSession(new DefaultRiskUser(user, user + " (display)"), Locale.US, user);
        session.setAttribute(UserContextInterface.class.getName(), new LocalUserContext(user, metadataServer));
        RiskSessionHolder.setSession(session);
        // Empty credentials; the token only names the user for Spring Security.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(user, ""));
    }

    /** A model of the work group Risk; with a coefficient, a logit model of one root variable gdp. */
    protected int insertModel(String modelId, String form, Double coefficient) {
        // model_nm is the lowercased id and the description is the id plus " description"; for
        // example, "PD_LOGIT" is stored as "pd_logit" with the description "PD_LOGIT description".
        // The generated model_sk comes back through RETURNING.
        int model = db.queryForObject("insert into mim_model (model_id, model_nm, model_desc, model_form_cd, developer_nm,"
                + " result_variable_form_cd, result_variable_nm, const_value, created_user_id, created_dttm, work_group_nm)"
                + " values (?, lower(?), ?, ?, 'dev', 'probability', 'pd', 0.02, 'alice', now(), 'Risk') returning model_sk",
                Integer.class, modelId, modelId, modelId + " description", form);
        // Without a coefficient the model has no variables, as for the constant models in the
        // tests.
        if (coefficient != null) {
            int variable = db.queryForObject("insert into mim_variable (model_sk, variable_type_cd, variable_nm, calculation_type_cd, data_type_cd)"
                    + " values (?, 'predefinedRoot', 'gdp', 'staticCalc', 'num') returning variable_sk", Integer.class, model);
            // The variable is tied to the model by a separate link row that carries the
            // coefficient.
            db.update("insert into model_x_variable (model_sk, variable_sk, coefficient) values (?, ?, ?)", model, variable, coefficient);
        }
        return model;
    }

    /** A model group of the two models, the UDL "loss = pd * 2;" and its output variable loss. */
    protected static String group(String name, int model1, int model2) {
        // Both models are referenced by id alone; the group has a single output variable, loss.
        return "{\"name\":\"" + name + "\",\"description\":\"a group\",\"kind\":\"evaluation\",\"modelGroupModels\":["
                + "{\"model\":{\"id\":" + model1 + "}},{\"model\":{\"id\":" + model2 + "}}],"
                + "\"udl\":{\"text\":\"loss = pd * 2;\",\"outputVars\":[{\"name\":\"loss\",\"label\":\"Loss\","
                + "\"rollupType\":\"regular\",\"computationType\":\"value\"}]}}";
    }

    /** The field of each item of a collection, as a JSON array. */
    protected static String names(JsonNode collection, String field) {
        StringBuilder names = new StringBuilder("[");
        for (JsonNode item : collection.get("items")) {
            // Only "[" has been written before the first item, so no comma goes before it; numbers
            // print bare and strings keep their quotes, so ids 3 and 4 give "[3,4]", and an empty
            // collection gives "[]".
            names.append(names.length() == 1 ? "" : ",").append(item.get(field).toString());
        }
        return names.append(']').toString();
    }

    protected static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    protected MvcResult perform(RequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn();
    }

    protected static JsonNode body(MvcResult result) throws Exception {
        // The whole response content is parsed as one JSON tree; a new ObjectMapper is made for
        // each call.
        return new ObjectMapper().readTree(result.getResponse().getContentAsString());
    }
}

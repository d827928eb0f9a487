package com.ralnoro.risk.modimp;

import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;

import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The model implementation as the start joins it: the real root context and the service's servlet
 * context (WEB-INF), on the local PostgreSQL (server/pg; RISK_DB_PORT names another port), in the
 * model inventory's database. Each test starts from empty tables and leaves none of its rows,
 * signed in as alice.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
    @ContextConfiguration("file:src/main/webapp/WEB-INF/root-context.xml"),
    @ContextConfiguration("file:src/main/webapp/WEB-INF/SASModelImplementationPlatform-servlet.xml") })
public abstract class ModelImplementationTestBase {

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private DataSourceProvider dataSourceProvider;

    protected MockMvc mvc;
    protected JdbcTemplate db;

    @Before
    public void setUp() throws Exception {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        db = new JdbcTemplate(dataSourceProvider.getDataSource());
        clear();
        signIn("alice");
    }

    @After
    public void clear() {
        RiskSessionHolder.setSession(null);
        for (String table : new String[] { "attribution_analysis", "run_instance", "model_group_mapping", "mitigation_map",
                "time_bucket_scheme", "mip_program", "model_group", "mim_model", "udl_template", "modeling_system",
                "content_package", "mip_user", "user_properties" }) {
            db.update("delete from " + table);
        }
    }

    protected static void signIn(String user) throws Exception {
        RiskSessionHolder.setSession(new DefaultRiskSession(new DefaultRiskUser(user, user + " (display)"), Locale.US, user));
    }

    protected static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    protected MvcResult perform(RequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn();
    }

    protected static JsonNode body(MvcResult result) throws Exception {
        return new ObjectMapper().readTree(result.getResponse().getContentAsString());
    }
}

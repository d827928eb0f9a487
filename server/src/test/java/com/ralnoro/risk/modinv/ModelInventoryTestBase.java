package com.ralnoro.risk.modinv;

import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modinv.jdbc.DataSourceProvider;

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
 * The model inventory as the start joins it: the real root context and the service's servlet
 * context (WEB-INF), on the local PostgreSQL (server/pg; RISK_DB_PORT names another port). Each test
 * starts from empty tables, signed in as alice.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
    // The root context is listed first, so Spring makes it the parent; the servlet context sees
    // the root's beans, but the root never sees the servlet context's beans.
    @ContextConfiguration("file:src/main/webapp/WEB-INF/root-context.xml"),
    @ContextConfiguration("file:src/main/webapp/WEB-INF/SASRiskModelExecutionLibrary-servlet.xml") })
public abstract class ModelInventoryTestBase {

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private DataSourceProvider dataSourceProvider;

    protected MockMvc mvc;
    protected JdbcTemplate db;

    @Before
    public void setUp() throws Exception {
        // Built anew for each test from the servlet context, so requests reach its real
        // controllers; no servlet filters are added.
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // Uses the service's own data source, so rows written or deleted here are what the
        // requests see.
        db = new JdbcTemplate(dataSourceProvider.getDataSource());
        // model implementation shares this database (its tables once its context has started);
        // its runs and maps keep model groups in use
        for (String table : new String[] {"run_instance", "model_group_mapping"}) {
            // to_regclass gives null for a table that does not exist yet, so an absent table is
            // skipped rather than making the delete fail. The names concatenated below come only
            // from this fixed array.
            if (db.queryForObject("select to_regclass(?) is not null", Boolean.class, table)) {
                db.update("delete from " + table);
            }
        }
        // Groups are cleared before the models their requests list.
        db.update("delete from model_group");
        db.update("delete from mim_model");
        db.update("delete from udl_template");
        signIn("alice");
    }

    @After
    public void signOut() {
        // Cleared after every test so that no later test runs as whichever user signed in last,
        // such as bob.
        RiskSessionHolder.setSession(null);
    }

    protected static void signIn(String user) throws Exception {
        // Static so tests can switch users partway through. The display name is the user name plus
        // a suffix, e.g. "alice (display)", and the user name is also passed as the session's last
        // argument.
        RiskSessionHolder.setSession(new DefaultRiskSession(new DefaultRiskUser(user, user + " (display)"), Locale.US, user));
    }

    /** A model of the inventory; with a coefficient, a logit model of one root variable gdp. */
    protected int insertModel(String modelId, String form, String from, String to, String createdBy, Double coefficient) {
        // The name is stored lower-cased: for "M1" the row has model_nm "m1" and model_desc "M1
        // description". Returns the generated model_sk, not modelId.
        int model = db.queryForObject("insert into mim_model (model_id, model_nm, model_desc, model_form_cd, developer_nm,"
                + " from_state, to_state, result_variable_form_cd, result_variable_nm, const_value, created_user_id, created_dttm)"
                + " values (?, lower(?), ?, ?, 'dev', ?, ?, 'probability', 'pd', 0.02, ?, now()) returning model_sk",
                Integer.class, modelId, modelId, modelId + " description", form, from, to, createdBy);
        if (coefficient != null) {
            // Only with a coefficient; a null coefficient leaves the model with no variables.
            int variable = db.queryForObject("insert into mim_variable (model_sk, variable_type_cd, variable_nm, calculation_type_cd, data_type_cd)"
                    + " values (?, 'predefinedRoot', 'gdp', 'staticCalc', 'num') returning variable_sk", Integer.class, model);
            db.update("insert into model_x_variable (model_sk, variable_sk, coefficient) values (?, ?, ?)", model, variable, coefficient);
        }
        return model;
    }

    /** A model group request of name, the given models (id, from state, to state) and a matrix. */
    protected static String group(String name, int id1, String from1, String to1, int id2, String from2, String to2, String... matrixStates) {
        // Quotes and comma-separates the states: ("A", "B") gives "A","B". No states gives an
        // empty toStates array.
        StringBuilder states = new StringBuilder();
        for (String state : matrixStates) {
            states.append(states.length() == 0 ? "" : ",").append('"').append(state).append('"');
        }
        // The name and states are pasted in unescaped, so they must hold no quote or backslash.
        // The request always has exactly two models, one UDL and one matrix, TM1.
        return "{\"name\":\"" + name + "\",\"description\":\"a group\",\"modelGroupModels\":["
                + "{\"model\":{\"id\":" + id1 + ",\"fromState\":\"" + from1 + "\",\"toState\":\"" + to1 + "\"}},"
                + "{\"model\":{\"id\":" + id2 + ",\"fromState\":\"" + from2 + "\",\"toState\":\"" + to2 + "\"}}],"
                + "\"udl\":{\"text\":\"loss = pd * 2;\",\"outputVars\":[{\"name\":\"loss\",\"label\":\"Loss\",\"rollupType\":\"regular\"}]},"
                + "\"transitionMatrices\":[{\"name\":\"TM1\",\"toStates\":[" + states + "]}]}";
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

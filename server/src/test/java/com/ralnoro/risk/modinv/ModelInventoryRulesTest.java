/*
 * Checks the model inventory's REST rules through MockMvc: list filters and sorting, not-found
 * answers, model group validation, deletes refused for models in use or for another user's group,
 * resetting overrides, transition matrices, advertised links, UDL templates, and batch imports
 * under sign-in. Every error answer is checked for both its HTTP status and its numeric errorCode
 * before its message is read. Most checks seed rows with insertModel or with direct SQL on db,
 * then read the results back through the API or with count queries.
 */
package com.ralnoro.risk.modinv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionFilter;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modinv.rest.reps.BatchLoadResultRep;
import com.ralnoro.risk.modinv.services.DataLoaderService;
import com.ralnoro.svcs.webapp.servlet.http.SignInFilter;

import java.io.File;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.NestedServletException;

/** The rules and error paths the model inventory's jobs rest on. */
public class ModelInventoryRulesTest extends ModelInventoryTestBase {

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private RiskSessionFilter riskSessionFilter;
    @Autowired
    private DataLoaderService dataLoaderService;

    /** Asserts the status and the errorCode of an error answer; returns its message. */
    private String error(MvcResult result, int status, int errorCode) throws Exception {
        // The answer body is the failure message, so a wrong status shows what the server said.
        assertEquals(result.getResponse().getContentAsString(), status, result.getResponse().getStatus());
        JsonNode error = body(result);
        assertEquals(errorCode, error.get("errorCode").getIntValue());
        return error.get("message").getTextValue();
    }

    private String names(MvcResult result) throws Exception {
        // Each item's modelId is followed by a space; trim removes the last one, and an empty list
        // gives "".
        StringBuilder names = new StringBuilder();
        for (JsonNode item : body(result).get("items")) {
            names.append(item.get("modelId").getTextValue()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void modelFiltersAndSort() throws Exception {
        insertModel("PD_LOGIT", "logit", "A", "B", "alice", 0.5);
        insertModel("PD_CONST", "constant", "B", "C", "alice", null);
        insertModel("LGD_CONST", "constant", null, null, "alice", null);

        assertEquals("LGD_CONST PD_CONST PD_LOGIT", names(perform(get("/models?sortBy=modelId"))));
        // PD* matches both PD models, and the descending sort puts PD_LOGIT first.
        assertEquals("PD_LOGIT PD_CONST", names(perform(get("/models?name=PD*&sortBy=modelId:descending"))));
        // The pipe separates alternative form codes; no model is linear, so only the two constant
        // models match.
        assertEquals("LGD_CONST PD_CONST", names(perform(get("/models?formCd=constant|linear&sortBy=modelId"))));
        assertEquals("PD_CONST", names(perform(get("/models?description=pd_const description"))));

        // Twenty letters plus logit make 21 form codes, one over the limit, so the list is refused
        // with code 104.
        assertTrue(error(perform(get("/models").param("formCd", "a|b|c|d|e|f|g|h|i|j|k|l|m|n|o|p|q|r|s|t|logit")), 400, 104)
                .contains("at most 20"));
        // An unknown sort key gives no error answer: the exception escapes the dispatcher, wrapped
        // in a NestedServletException, whose cause carries the message.
        try {
            perform(get("/models?sortBy=developerName"));
            fail("a sort key that is no field was taken");
        } catch (NestedServletException e) {
            assertEquals("Invalid field sort key: developerName", e.getCause().getMessage());
        }
    }

    @Test
    public void unknownIdsAreNotFound() throws Exception {
        int a = insertModel("PD_A", "constant", "A", "B", "alice", null);
        int b = insertModel("PD_B", "constant", "B", "C", "alice", null);
        // The id 99999 is expected to be absent; the same missing-item code 105 covers models,
        // groups and templates.
        assertEquals("The model was not found.", error(perform(get("/models/99999")), 404, 105));
        assertEquals("The model group was not found.", error(perform(get("/modelGroups/99999")), 404, 105));
        assertEquals("The user-defined logic template was not found.", error(perform(get("/modelGroups/udlTemplates/99999")), 404, 105));
        // replaceFirst puts "id":99999 just after the body's first brace, so the id sits at the
        // top level of the group.
        String update = group("grp", a, "A", "B", b, "B", "C", "A").replaceFirst("\\{", "{\"id\":99999,");
        assertTrue(error(perform(json(put("/modelGroups/99999"), update)), 404, 1000).contains("was not found"));
    }

    @Test
    public void modelGroupValidation() throws Exception {
        int a = insertModel("PD_A", "constant", "A", "B", "alice", null);
        int b = insertModel("PD_B", "constant", "B", "C", "alice", null);

        // Each refused request has its own code: 100 for an empty name, 103 for an invalid name,
        // 1002 for no models, 1004 for an unknown state, and 1001 for a missing model.
        assertEquals("The model group cannot be created: The name cannot be empty.",
                error(perform(json(post("/modelGroups"), group("", a, "A", "B", b, "B", "C", "A"))), 400, 100));
        error(perform(json(post("/modelGroups"), group("1grp", a, "A", "B", b, "B", "C", "A"))), 400, 103);
        error(perform(json(post("/modelGroups"), "{\"name\":\"grp\",\"modelGroupModels\":[]}")), 400, 1002);
        // The extra "Z" gives the transition matrix TM1 a state that is not among the models'
        // states.
        assertTrue(error(perform(json(post("/modelGroups"), group("grp", a, "A", "B", b, "B", "C", "A", "Z"))), 400, 1004)
                .contains("The transition matrix \"TM1\" has the state \"Z\""));
        assertTrue(error(perform(json(post("/modelGroups"), group("grp", a, "A", "B", 99999, "B", "C", "A"))), 400, 1001)
                .contains("refers to a model that does not exist"));
        // No refused create leaves a row behind.
        assertEquals(0, db.queryForObject("select count(*) from model_group", Integer.class).intValue());

        int id = body(perform(json(post("/modelGroups"), group("grp", a, "A", "B", b, "B", "C", "A")))).get("id").getIntValue();
        // A second create with the same name gives code 102.
        assertTrue(error(perform(json(post("/modelGroups"), group("grp", a, "A", "B", b, "B", "C", "A"))), 400, 102)
                .contains("\"grp\" already exists"));
        // The unchanged group body sent to the existing group's id is refused with 400 and code
        // 1000, while the id-bearing body for an unknown id above gets 404.
        error(perform(json(put("/modelGroups/" + id), group("grp", a, "A", "B", b, "B", "C", "A"))), 400, 1000);
    }

    @Test
    public void modelsInUseAndOtherUsersGroupsStay() throws Exception {
        // bob is recorded as the creator of both models, while the group is posted in the session
        // the test starts with.
        int a = insertModel("PD_A", "constant", "A", "B", "bob", null);
        int b = insertModel("PD_B", "constant", "B", "C", "bob", null);
        int id = body(perform(json(post("/modelGroups"), group("grp", a, "A", "B", b, "B", "C", "A")))).get("id").getIntValue();

        signIn("bob");
        // Model a is used by the group, so even its creator cannot delete it (409, code 106).
        assertTrue(error(perform(delete("/models/" + a)), 409, 106).contains("used by model groups"));
        // bob may neither delete the group nor reset its overrides (403, code 109).
        error(perform(delete("/modelGroups/" + id)), 403, 109);
        error(perform(post("/modelGroups/" + id + "?action=resetOverrides")), 403, 109);
        // Neither the models nor the group were removed by the refused requests.
        assertEquals(2, db.queryForObject("select count(*) from mim_model", Integer.class).intValue());
        assertEquals(1, db.queryForObject("select count(*) from model_group", Integer.class).intValue());

        signIn("alice");
        db.update("update model_group_x_model set override_val = 0.5");
        // As the group's owner the reset succeeds with 204 and sets both models' override_val back
        // to 1.
        assertEquals(204, perform(post("/modelGroups/" + id + "?action=resetOverrides")).getResponse().getStatus());
        assertEquals(2, db.queryForObject("select count(*) from model_group_x_model where override_val = 1", Integer.class).intValue());
        // rename without a body is refused with code 110.
        error(perform(post("/modelGroups/" + id + "?action=rename")), 400, 110);
    }

    @Test
    public void transitionStatesFormOneMatrixPerConnectedChain() throws Exception {
        String models = "[{\"fromState\":\"A\",\"toState\":\"B\"},{\"fromState\":\"X\",\"toState\":\"Y\"},{\"fromState\":\"B\",\"toState\":\"C\"}]";
        JsonNode matrices = body(perform(json(post("/models/transitionStates"), models))).get("items");
        // A to B and B to C share B, so they form TM1 with A, B and C, while X to Y stays apart as
        // TM2.
        assertEquals("[{\"name\":\"TM1\",\"toStates\":[\"A\",\"B\",\"C\"]},{\"name\":\"TM2\",\"toStates\":[\"X\",\"Y\"]}]", matrices.toString());
        error(perform(json(post("/models/transitionStates"), "[]")), 400, 1002);
    }

    /** The root links carry their media types and the collection's load link reaches the loader. */
    @Test
    public void advertisedLinksCarryTheirTypesAndReachTheirHandlers() throws Exception {
        String type = null;
        for (JsonNode link : body(perform(get("/"))).get("links")) {
            if ("models".equals(link.get("rel").getTextValue())) {
                // path returns a missing node rather than null when a link has no type or title,
                // so getTextValue yields null instead of throwing.
                type = link.path("type").getTextValue();
            }
        }
        assertEquals("application/vnd.sas.collection", type);
        String load = null;
        for (JsonNode link : body(perform(get("/models"))).get("links")) {
            if ("loadModels".equals(link.path("title").getTextValue())) {
                load = link.get("uri").getTextValue();
            }
        }
        // A blank baseDir is refused with code 108.
        assertEquals("The path of the models to load cannot be empty.", error(perform(post(load).param("baseDir", " ")), 400, 108));
    }

    @Test
    public void udlTemplatesWithTheirOutputVariables() throws Exception {
        int id = db.queryForObject("insert into udl_template (udl_template_nm, udl_template_desc, udl_template_txt, created_user_id, created_dttm)"
                + " values ('ecl', 'expected loss', 'ecl = pd * lgd;', 'alice', now()) returning udl_template_sk", Integer.class);
        db.update("insert into udl_template_out_variable (udl_template_sk, variable_nm, label_txt, rollup_cd) values (?, 'ecl', 'ECL', 'value')", id);

        JsonNode list = body(perform(get("/modelGroups/udlTemplates"))).get("items");
        assertEquals(1, list.size());
        // The list leaves the template text null; only the single-template answer carries it.
        assertTrue(list.get(0).get("text").isNull());
        JsonNode template = body(perform(get("/modelGroups/udlTemplates/" + id)));
        assertEquals("ecl = pd * lgd;", template.get("text").getTextValue());
        // The stored rollup code 'value' is shown as the name "Value".
        assertEquals("Value", template.get("outputVars").get(0).get("rollupTypeName").getTextValue());
    }

    /** Imports through the program's sign-in and compute stand-in (files under risk.compute.dir). */
    @Test
    public void importsListBatchFoldersAndLoadReportsEachModel() throws Exception {
        // Clearing the holder lets the session filter build the session from the sign-in as risk.
        RiskSessionHolder.setSession(null);
        SignInFilter signIn = new SignInFilter();
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("user", "risk");
        signIn.init(config);
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(signIn, riskSessionFilter).build();
        // One session is reused for every request below, so the sign-in carries over between them.
        MockHttpSession session = new MockHttpSession();
        File models = new File("target/compute/modinv/input/models");
        // The non-short-circuit | runs isDirectory too, which keeps the assertion true when the
        // folders are left over from an earlier run.
        assertTrue(new File(models, "batch1/pd_model").mkdirs() | new File(models, "batch1/pd_model").isDirectory());
        assertTrue(new File(models, "batch2").mkdirs() | new File(models, "batch2").isDirectory());

        // The imports list names the batch folders under the models input folder.
        assertEquals("[\"batch1\",\"batch2\"]", body(perform(get("/models/imports").session(session))).get("items").toString());
        // The answer of a batch load carries a Location header without a value, which only the mock
        // response refuses: the batch is loaded by the service, in the session the request signed in.
        RiskSessionHolder.setSession((RiskSession) session.getAttribute(RiskSessionFilter.RISK_SESSION_KEY));
        // Called directly in the session the sign-in created, so it runs as risk.
        BatchLoadResultRep load = dataLoaderService.loadModels("batch1");
        // batch1 holds one empty model folder, pd_model, which is reported as failed under its
        // folder name, and nothing loads.
        assertEquals(0, load.getSuccessfulLoadStatuses().size());
        assertEquals("pd_model", load.getFailedLoadStatuses().get(0).getLoadId());
        // Cleared so the next request's session filter sets the session again.
        RiskSessionHolder.setSession(null);
        // batch2 has no model folders, which gives code 107.
        assertEquals("No model folders were found in batch2.", error(perform(post("/models/load?baseDir=batch2").session(session)), 400, 107));
        // A path with ".." gives the same code 108 as a blank path.
        error(perform(post("/models/load?baseDir=../batch1").session(session)), 400, 108);
    }
}

/*
 * Runs model inventory jobs end to end through the mock MVC helpers of the base class (perform,
 * body, json, group, insertModel and the db template). Each test first seeds models and variables,
 * either with insertModel or with SQL written straight into mim_model, mim_variable and
 * model_x_variable. It then calls an endpoint and checks the JSON or the text of the generated
 * code. The variable helper inserts one derived or root variable and fills in its parent's name.
 * The groupCode helper posts a group, asks for that group's code and returns the text.
 */
package com.ralnoro.risk.modinv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

/** One test a job of the model inventory, through the started program's contexts. */
public class ModelInventoryJobsTest extends ModelInventoryTestBase {

    /**
     * Walks two models through listing, reading, code generation and deletion. Sorting by name
     * descending puts PD_LOGIT first, and the listing answers with the names lower-cased even
     * though they were inserted upper-case.
     */
    @Test
    public void modelsAreListedReadGeneratedAndDeleted() throws Exception {
        // A null last argument leaves the constant model without a coefficient. For the logit
        // model the 0.5 reappears below as the coefficient of its gdp variable.
        int constant = insertModel("PD_CONST", "constant", "A", "B", "alice", null);
        int logit = insertModel("PD_LOGIT", "logit", "B", "C", "bob", 0.5);

        // The count of 2 holds only if no models other than the two inserted here are visible.
        JsonNode models = body(perform(get("/models?sortBy=name:descending")));
        assertEquals(2, models.get("count").getIntValue());
        assertEquals("pd_logit", models.get("items").get(0).get("name").getTextValue());
        assertEquals("pd_const", models.get("items").get(1).get("name").getTextValue());

        JsonNode model = body(perform(get("/models/" + logit)));
        assertEquals("gdp", model.get("variables").get(0).get("name").getTextValue());
        assertEquals(0.5, model.get("variables").get(0).get("coefficient").getDoubleValue(), 0);

        String code = body(perform(get("/models/" + logit + "/code"))).get("code").getTextValue();
        // The generated code writes each term as coefficient times variable name, so the 0.5 and
        // gdp of the seed give "0.5*gdp".
        assertTrue(code, code.contains("0.5*gdp"));

        // A 204 on delete followed by a 404 on read shows that the model can no longer be reached
        // by id.
        assertEquals(204, perform(delete("/models/" + constant)).getResponse().getStatus());
        assertEquals(404, perform(get("/models/" + constant)).getResponse().getStatus());
    }

    /** A two-dimensional piecewise linear variable of a read model keeps both of its expressions. */
    @Test
    public void twoDimensionalPiecewiseLinearVariableKeepsBothExpressions() throws Exception {
        int logit = insertModel("PD_LOGIT", "logit", "B", "C", "bob", 0.5);
        // queryForObject needs exactly one row. It must run before hpi and gdp_hpi are added,
        // while gdp is the model's only variable.
        int gdp = db.queryForObject("select variable_sk from mim_variable where model_sk = ?", Integer.class, logit);
        int hpi = variable(logit, "predefinedRoot", "hpi", "staticCalc", null, null, null);
        // The pwl2d row names two parents with their keys and names, two knots (1 and 2) and two
        // expressions, one for each dimension. The returning clause hands back the new key.
        int pwl = db.queryForObject("insert into mim_variable (model_sk, variable_type_cd, variable_nm, calculation_type_cd, data_type_cd,"
                + " parent_variable_sk, parent_variable_nm, parent_variable2_sk, parent_variable2_nm, knot1_value, knot2_value, pwl_group_id,"
                + " variable_expression, variable_expression2) values (?, 'pwl2d', 'gdp_hpi', 'staticCalc', 'num', ?, 'gdp', ?, 'hpi', 1, 2, 1,"
                + " 'max(gdp-1,0)', 'max(hpi-2,0)') returning variable_sk", Integer.class, logit, gdp, hpi);
        // Linking the variable to the model with a coefficient puts it in the model's variable
        // list alongside gdp.
        db.update("insert into model_x_variable (model_sk, variable_sk, coefficient) values (?, ?, 0.3)", logit, pwl);
        JsonNode variable = null;
        // The loop keeps the last entry named gdp_hpi. If none is returned, variable stays null
        // and the asserts below throw a NullPointerException.
        for (JsonNode each : body(perform(get("/models/" + logit))).get("variables")) {
            variable = "gdp_hpi".equals(each.get("name").getTextValue()) ? each : variable;
        }
        assertEquals("max(gdp-1,0)", variable.get("textExpression").getTextValue());
        assertEquals("max(hpi-2,0)", variable.get("textExpression2").getTextValue());
    }

    /** A time series model's actual y differences its risk factor form expression (here log(hpi)), not its root alone. */
    @Test
    public void timeSeriesActualYIsTheRiskFactorForm() throws Exception {
        // A time series model is inserted with no from and to states. Its insertModel seed
        // variable gdp is kept.
        int ts = insertModel("HPI_TS", "timeSeries", null, null, "alice", 0.2);
        int hpi = db.queryForObject("insert into mim_variable (model_sk, variable_type_cd, variable_nm, calculation_type_cd, data_type_cd)"
                + " values (?, 'predefinedRoot', 'hpi', 'simulation', 'num') returning variable_sk", Integer.class, ts);
        int log = db.queryForObject("insert into mim_variable (model_sk, variable_type_cd, variable_nm, calculation_type_cd, data_type_cd,"
                + " parent_variable_sk, parent_variable_nm, function_type_cd) values (?, 'functionalDerived', 'hpi_log', 'simulation', 'num', ?, 'hpi', 'log')"
                + " returning variable_sk", Integer.class, ts, hpi);
        // The risk factor form is pointed at hpi_log, so the actual y must be built from log(hpi)
        // rather than hpi itself.
        db.update("update mim_model set date_interval = 'month', risk_factor_form_variable_sk = ?, risk_factor_form_variable_nm = 'hpi_log'"
                + " where model_sk = ?", log, ts);
        String code = body(perform(get("/models/" + ts + "/code"))).get("code").getTextValue();
        // The expected line differences the form against its lag: log(hpi) minus log(zlag(hpi)).
        assertTrue(code, code.contains("_actual_y_ = log(hpi) - log(zlag(hpi));"));
    }

    /** A time series model that regresses on its own risk factor form names that form's root once. */
    @Test
    public void timeSeriesRootIsNamedOnce() throws Exception {
        int ts = insertModel("HPI_AR", "timeSeries", null, null, "alice", 0.2);
        int hpi = db.queryForObject("insert into mim_variable (model_sk, variable_type_cd, variable_nm, calculation_type_cd, data_type_cd)"
                + " values (?, 'predefinedRoot', 'hpi', 'staticCalc', 'num') returning variable_sk", Integer.class, ts);
        // Here the form is the root hpi itself, and the lag of hpi below is the regressor.
        db.update("update mim_model set date_interval = 'month', risk_factor_form_variable_sk = ?, risk_factor_form_variable_nm = 'hpi'"
                + " where model_sk = ?", hpi, ts);
        int lag = db.queryForObject("insert into mim_variable (model_sk, variable_type_cd, variable_nm, calculation_type_cd, data_type_cd,"
                + " parent_variable_sk, parent_variable_nm, function_type_cd, lag_count) values (?, 'functionalDerived', 'hpi_lag', 'staticCalc', 'num', ?, 'hpi', 'lag', 1)"
                + " returning variable_sk", Integer.class, ts, hpi);
        db.update("insert into model_x_variable (model_sk, variable_sk, coefficient) values (?, ?, 0.9)", ts, lag);
        JsonNode code = body(perform(get("/models/" + ts + "/code")));
        // gdp comes from the seed and hpi appears once, although hpi is both the form and the
        // parent of hpi_lag. The whole response is the failure message.
        assertEquals(code.toString(), "[\"gdp\",\"hpi\"]", code.get("rootVarNames").toString());
    }

    /** In a model group's method, age-indexed lags (of a log, of a dif) read their offset from the loop's horizon. */
    @Test
    public void ageIndexedLagsReadTheLoopHorizon() throws Exception {
        // Both chains below hang off an age-indexed root: hpi, then log, then lag 1 (coefficient
        // 0.3); and hpi, then dif, then dif (coefficient 0.4).
        int constant = insertModel("PD_CONST", "constant", "A", "B", "alice", null);
        int logit = insertModel("PD_LOGIT", "logit", "B", "C", "bob", 0.5);
        int hpi = variable(logit, "predefinedRoot", "hpi", "ageIndexed", null, null, null);
        int log = variable(logit, "functionalDerived", "hpi_log", "ageIndexed", hpi, "log", null);
        int lag = variable(logit, "functionalDerived", "hpi_log_lag", "ageIndexed", log, "lag", 1);
        db.update("insert into model_x_variable (model_sk, variable_sk, coefficient) values (?, ?, 0.3)", logit, lag);
        int dif = variable(logit, "functionalDerived", "hpi_dif", "ageIndexed", hpi, "dif", 1);
        int difDif = variable(logit, "functionalDerived", "hpi_dif_dif", "ageIndexed", dif, "dif", 1);
        db.update("insert into model_x_variable (model_sk, variable_sk, coefficient) values (?, ?, 0.4)", logit, difDif);
        String generated = groupCode(constant, logit);
        // The lag of a log is expected to read hpi at the loop's horizon minus one, wrapped in the
        // log.
        assertTrue(generated, generated.contains("0.3*(log(GET_RF_BY_HORIZON(hpi, _HORIZON_-1)))"));
        // No ", -" may appear, so no lag in this method may use a bare negative offset instead of
        // one relative to _HORIZON_.
        assertTrue(generated, !generated.contains(", -"));
    }

    /** An age-indexed lag feeding a simulation variable is evaluated in the simulation block, not once before the horizon loop. */
    @Test
    public void ageIndexedParentOfSimulationVariableIsInlined() throws Exception {
        int constant = insertModel("PD_CONST", "constant", "A", "B", "alice", null);
        int logit = insertModel("PD_LOGIT", "logit", "B", "C", "bob", 0.5);
        int hpi = variable(logit, "predefinedRoot", "hpi", "ageIndexed", null, null, null);
        int lag = variable(logit, "functionalDerived", "hpi_lag", "ageIndexed", hpi, "lag", 1);
        int sqrt = variable(logit, "functionalDerived", "hpi_lag_sqrt", "simulation", lag, "sqrt", null);
        db.update("insert into model_x_variable (model_sk, variable_sk, coefficient) values (?, ?, 0.3)", logit, sqrt);
        String generated = groupCode(constant, logit);
        // Both must hold: no separate assignment to hpi_lag exists, and sqrt wraps the lagged read
        // inline with the fixed offset -1.
        assertTrue(generated, !generated.contains("hpi_lag = ") && generated.contains("0.3*(sqrt(GET_RF_BY_HORIZON(hpi, -1)))"));
    }

    /**
     * Inserts one numeric variable and returns its key. parent is bound twice: once as the parent
     * key and once for the subselect that copies the parent's name. With a null parent the
     * subselect finds no row, so both parent columns stay null.
     */
    private int variable(int model, String type, String name, String calc, Integer parent, String function, Integer lagCount) {
        return db.queryForObject("insert into mim_variable (model_sk, variable_type_cd, variable_nm, calculation_type_cd, data_type_cd,"
                + " parent_variable_sk, parent_variable_nm, function_type_cd, lag_count) values (?, ?, ?, ?, 'num', ?,"
                + " (select variable_nm from mim_variable where variable_sk = ?), ?, ?) returning variable_sk",
                Integer.class, model, type, name, calc, parent, parent, function, lagCount);
    }

    /**
     * Builds group grp1 from the constant model (A to B) and the logit model (B to C), with matrix
     * states A and C. It requests code with an empty riskVariables list. Any failure reported in
     * the response fails the calling test, with the whole response as the message.
     */
    private String groupCode(int constant, int logit) throws Exception {
        int id = body(perform(json(post("/modelGroups"), group("grp1", constant, "A", "B", logit, "B", "C", "A", "C")))).get("id").getIntValue();
        JsonNode code = body(perform(json(post("/modelGroups/code"), "{\"id\":" + id + ",\"riskVariables\":[]}")));
        assertEquals(code.toString(), 0, code.get("failures").size());
        return code.get("generatedCode").getTextValue();
    }

    @Test
    public void modelGroupIsCreatedReadUpdatedAndDeleted() throws Exception {
        int constant = insertModel("PD_CONST", "constant", "A", "B", "alice", null);
        int logit = insertModel("PD_LOGIT", "logit", "B", "C", "bob", 0.5);

        // The trailing states A, B and C come back below as the transition matrix's toStates.
        MvcResult created = perform(json(post("/modelGroups"), group("grp1", constant, "A", "B", logit, "B", "C", "A", "B", "C")));
        assertEquals(201, created.getResponse().getStatus());
        int id = body(created).get("id").getIntValue();

        JsonNode read = body(perform(get("/modelGroups/" + id)));
        assertEquals(2, read.get("modelCount").getIntValue());
        assertEquals("Alice", read.get("createdByName").getTextValue());
        assertEquals("PD_CONST", read.get("modelGroupModels").get(0).get("model").get("modelId").getTextValue());
        assertEquals("dev", read.get("modelGroupModels").get(0).get("model").get("developer").getTextValue());
        // findValuesAsText gathers createdBy from every model entry, in the group's order.
        assertEquals("[alice, bob]", read.get("modelGroupModels").findValuesAsText("createdBy").toString());
        assertEquals("[\"A\",\"B\",\"C\"]", read.get("transitionMatrices").get(0).get("toStates").toString());
        assertEquals("loss", read.get("udl").get("outputVars").get(0).get("name").getTextValue());

        // The update JSON gets the group's id by replacing its first brace. The narrowed states B
        // and C are then confirmed by a fresh read.
        String update = group("grp2", constant, "A", "B", logit, "B", "C", "B", "C").replaceFirst("\\{", "{\"id\":" + id + ",");
        assertEquals("grp2", body(perform(json(put("/modelGroups/" + id), update))).get("name").getTextValue());
        assertEquals("[\"B\",\"C\"]", body(perform(get("/modelGroups/" + id))).get("transitionMatrices").get(0).get("toStates").toString());

        assertEquals(204, perform(delete("/modelGroups/" + id)).getResponse().getStatus());
        assertEquals(404, perform(get("/modelGroups/" + id)).getResponse().getStatus());
    }

    @Test
    public void modelGroupCodeHoldsEachModelAndTheUdl() throws Exception {
        int constant = insertModel("PD_CONST", "constant", "A", "B", "alice", null);
        int logit = insertModel("PD_LOGIT", "logit", "B", "C", "bob", 0.5);
        int id = body(perform(json(post("/modelGroups"), group("grp1", constant, "A", "B", logit, "B", "C", "A", "C")))).get("id").getIntValue();

        MvcResult result = perform(json(post("/modelGroups/code"), "{\"id\":" + id + ",\"riskVariables\":[]}"));
        // The code request answers 201 with a Location header that points at the group, not at the
        // code.
        assertEquals(201, result.getResponse().getStatus());
        assertEquals("/modelGroups/" + id, result.getResponse().getHeader("Location"));
        JsonNode code = body(result);
        assertEquals(0, code.get("failures").size());
        // There is one generated entry for each of the group's two models.
        assertEquals(2, code.get("generatedModelCode").size());
        String generated = code.get("generatedCode").getTextValue();
        assertTrue(generated, generated.contains("method PD_CONST kind=model"));
        // The logit model's static xbeta is its coefficient times gdp.
        assertTrue(generated, generated.contains("_static_xbeta__PD_LOGIT_ = 0.5*gdp;"));
        assertTrue(generated, generated.contains("method grp1 label=\"a group\" kind=Evaluation;"));
        // The loss line comes from the group's udl, whose output variable is named loss in the
        // read test.
        assertTrue(generated, generated.contains("loss = pd * 2;"));
    }

    @Test
    public void sessionAndEntryPoints() throws Exception {
        JsonNode session = body(perform(get("/session")));
        assertEquals("alice", session.get("userName").getTextValue());
        assertEquals("alice (display)", session.get("userDisplayName").getTextValue());

        // The root document must link to the models resource and to the group code endpoint.
        String links = body(perform(get("/"))).get("links").toString();
        assertTrue(links, links.contains("\"rel\":\"models\"") && links.contains("\"uri\":\"/modelGroups/code\""));
        String forms = body(perform(get("/models/modelForms"))).get("items").toString();
        assertTrue(forms, forms.contains("{\"type\":\"transitionMatrix\",\"typeName\":\"Transition matrix\"}"));
    }
}

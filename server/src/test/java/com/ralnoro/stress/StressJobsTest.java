package com.ralnoro.stress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

/** The jobs of the stress testing service, each through the started program. */
public class StressJobsTest extends StressTestBase {

    @Test
    public void entryPoints() throws Exception {
        String links = perform(get("/SASRiskandFinanceWorkbench/rest/").servletPath("/SASRiskandFinanceWorkbench/rest"))
                .getResponse().getContentAsString();
        assertTrue(links, links.contains("\"http://localhost/SASRiskandFinanceWorkbench/rest/projects\""));
    }

    @Test
    public void userPreferences() throws Exception {
        MvcResult patched = perform(json(patch("/prefs"), "[{\"preferenceId\":\"locale\",\"preferenceValue\":\"fr_FR\"},"
                + "{\"preferenceId\":\"runToday\",\"preferenceValue\":\"true\"}]"));
        assertEquals(patched.getResponse().getContentAsString(), 200, patched.getResponse().getStatus());
        JsonNode items = body(perform(get("/prefs"))).get("items");
        assertEquals(items.toString(), 2, items.size());
        assertEquals(204, perform(delete("/prefs")).getResponse().getStatus());
        assertEquals(0, body(perform(get("/prefs"))).get("items").size());
    }

    @Test
    public void scenariosOfTheRepository() throws Exception {
        MvcResult added = perform(json(post("/scenarios").param("update", "true"), "[{\"name\":\"Adverse\",\"periodType\":\"QUARTER\",\"readOnly\":false,\"deprecated\":false,"
                + "\"periods\":[{\"horizon\":1,\"periodType\":\"QUARTER\",\"date\":\"2020-03-31\"},"
                + "{\"horizon\":2,\"periodType\":\"QUARTER\",\"date\":\"2020-06-30\"}],"
                + "\"stresses\":[{\"variable\":\"GDP\",\"perturbType\":\"VALUE\",\"perturbations\":[1.5,2.5]}],\"links\":[]}]")
                .header("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
                .header("Content-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8"));
        assertEquals(added.getResponse().getContentAsString(), 200, added.getResponse().getStatus());
        JsonNode items = body(perform(get("/scenarios"))).get("items");
        assertEquals(items.toString(), 1, items.size());
        assertEquals("Adverse", items.get(0).get("name").getTextValue());
        assertEquals(2.5, items.get(0).get("stresses").get(0).get("perturbations").get(1).asDouble(), 0);

        MvcResult empty = perform(json(post("/scenarios").param("update", "true"), "[]")
                .header("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
                .header("Content-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8"));
        assertEquals(403, empty.getResponse().getStatus());
        assertEquals("Nothing was posted: the request holds no items.", body(empty).get("message").getTextValue());
    }
}

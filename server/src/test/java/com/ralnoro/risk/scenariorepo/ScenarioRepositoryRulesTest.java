/*
 * Drives the scenario repository's REST endpoints through the base class's MockMvc and checks the
 * status codes and message texts it returns when a rule is broken. The broken rules cover missing
 * timestamps, duplicate names, foreign work groups, baselines, locks, and bad filters or periods.
 * Each test starts with empty tables and the default user signed in by the base class. It builds
 * what it needs with create and reads error texts from the JSON message field.
 */
package com.ralnoro.risk.scenariorepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

/** The rules the scenario repository's jobs rest on, and their error answers. */
public class ScenarioRepositoryRulesTest extends ScenarioRepositoryTestBase {

    private String create(String json) throws Exception {
        // Returns the id field of the creation answer as text; if the answer carries no id, get
        // returns null and the call throws.
        return body(perform(json(post("/scenarios"), json))).get("id").asText();
    }

    private int status(MvcResult result) {
        return result.getResponse().getStatus();
    }

    private String message(MvcResult result) throws Exception {
        // The error answers checked here carry their text in a top-level message field.
        return body(result).get("message").getTextValue();
    }

    @Test
    public void anUpdateNeedsTheLastModifiedTimeItWasReadAt() throws Exception {
        String id = create(scenario("BASE", "Risk", 1.5, 2.5));
        String stamp = body(perform(get("/scenarios/" + id))).get("modifiedTimeStamp").getTextValue();
        // Builds the update by inserting the id and the timestamp just read back right after the
        // scenario JSON's opening brace.
        String update = scenario("BASE", "Risk", 3.0, 4.0).replaceFirst("\\{", "{\"id\":\"" + id + "\",\"modifiedTimeStamp\":\"" + stamp + "\",");

        // Without an If-Unmodified-Since header the update is refused with 428, even though the
        // body carries the timestamp.
        assertEquals(428, status(perform(json(put("/scenarios/" + id), update))));
        // Once a header is present, here a date before the scenario existed, the answer moves from
        // 428 to 400 with the message below.
        MvcResult stale = perform(json(put("/scenarios/" + id), update).header("If-Unmodified-Since", "Wed, 01 Jan 2020 00:00:00 GMT"));
        assertEquals(400, status(stale));
        assertEquals("The identifier in the request does not match the scenario sent.", message(stale));
    }

    @Test
    public void namesAreUniqueAndScenariosStayInTheirUsersWorkGroups() throws Exception {
        create(scenario("BASE", "Risk", 1.5, 2.5));
        // Same name and work group but different values: the name alone causes the clash.
        MvcResult duplicate = perform(json(post("/scenarios"), scenario("BASE", "Risk", 1.0, 1.0)));
        assertEquals(409, status(duplicate));
        assertEquals("A scenario named BASE already exists.", message(duplicate));
        // The default user belongs to Public and Risk only, so creating in Treasury is refused
        // with 403.
        MvcResult otherGroup = perform(json(post("/scenarios"), scenario("T", "Treasury", 1.0, 1.0)));
        assertEquals(403, status(otherGroup));
        assertEquals("You are not a member of the work group Treasury.", message(otherGroup));

        signIn("bob");
        // The second user sees none of the first user's Risk scenarios, and may reuse the name
        // BASE in a work group of its own, so names are unique within a work group.
        assertEquals(0, body(perform(get("/scenarios"))).get("count").getIntValue());
        assertEquals(201, status(perform(json(post("/scenarios"), scenario("BASE", "Treasury", 1.0, 1.0)))));
    }

    @Test
    public void importsAndPatchAnswersStayInTheUsersWorkGroups() throws Exception {
        signIn("bob");
        create(scenario("T", "Treasury", 1.0, 1.0));
        signIn("alice");
        String id = create(scenario("BASE", "Risk", 1.5, 2.5));
        // The patch replaces the size of the scenario keyed by its id. The answer lists summaries
        // of the signed-in user's scenarios only, so the Treasury scenario made by the other user
        // is absent.
        MvcResult patched = perform(patch("/scenarios").contentType("application/json-patch+json;charset=utf-8")
            .header("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
            .content("[{\"op\":\"replace\",\"path\":\"/" + id + "/size\",\"value\":3000000000}]"));
        assertEquals(200, status(patched));
        assertEquals("[BASE]", body(patched).get("items").findValuesAsText("name").toString());

        // An import is a JSON array posted with Content-Item and Accept-Item headers; an item in a
        // foreign work group gets the request refused with 403.
        MvcResult imported = perform(json(post("/scenarios"), "[" + scenario("T2", "Treasury", 1.0, 1.0) + "]")
            .header("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
            .header("Content-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8"));
        assertEquals(403, status(imported));
        assertEquals("You are not a member of the work group Treasury.", message(imported));
    }

    @Test
    public void aScenarioOfInstrumentStressesOnlyIsStored() throws Exception {
        // The body has no stresses field, only variableStresses, and is still stored with 201.
        assertEquals(201, status(perform(json(post("/scenarios"), "{\"name\":\"INS\",\"workGroup\":\"Risk\",\"periodType\":\"QUARTER\","
            + "\"periods\":[{\"horizon\":1,\"periodType\":\"QUARTER\"}],"
            + "\"variableStresses\":[{\"variable\":\"COUPON\",\"perturbType\":\"VALUE\",\"changeValue\":\"0.5\"}]}"))));
    }

    @Test
    public void aDuplicateVersionIsNamedByItsVersion() throws Exception {
        // Adds scenarioVersion, so the duplicate message names the version too.
        String versioned = scenario("BASE", "Risk", 1.5, 2.5).replaceFirst("\\{", "{\"scenarioVersion\":\"v1\",");
        create(versioned);
        assertEquals("A scenario named BASE with version v1 already exists.", message(perform(json(post("/scenarios"), versioned))));
    }

    @Test
    public void aNegatedWorkGroupFilterListsTheUsersOtherWorkGroups() throws Exception {
        create(scenario("BASE", "Risk", 1.5, 2.5));
        create(scenario("PUB", "Public", 1.5, 2.5));
        // The filter excludes Risk, and only PUB comes back, so the negation ranges over the
        // user's other work groups.
        JsonNode list = body(perform(get("/scenarios?filter=not(eq(workGroup,'Risk'))")));
        assertEquals("PUB", list.get("items").get(0).get("name").getTextValue());
        assertEquals(1, list.get("count").getIntValue());
    }

    @Test
    public void aBaselineInUseIsDeletedOnlyTogetherWithItsDependents() throws Exception {
        String base = create(scenario("BASE", "Risk", 1.5, 2.5));
        // CHILD's baselineId is BASE's id, which gives BASE a dependent.
        String child = create(scenario("CHILD", "Risk", 9.0, 9.5).replaceFirst("\\{", "{\"baselineId\":\"" + base + "\","));
        assertEquals(base, body(perform(get("/scenarios/" + child))).get("baselineId").getTextValue());

        // A plain delete of a baseline in use is refused with 400. With cascade=true it answers
        // 204 and removes the child too, which then answers 404.
        MvcResult refused = perform(delete("/scenarios/" + base));
        assertEquals(400, status(refused));
        assertEquals("The scenario BASE label is the baseline of other scenarios.", message(refused));
        assertEquals(204, status(perform(delete("/scenarios/" + base + "?cascade=true"))));
        assertEquals(404, status(perform(get("/scenarios/" + child))));
    }

    @Test
    public void aBaselineMustBeFoundAndFitItsScenario() throws Exception {
        create(scenario("BASE", "Risk", 1.5, 2.5));
        // After the replace, ONE has horizons 1 and 3 against BASE's 1 and 2, and it names its
        // baseline by the name BASE rather than an id.
        MvcResult misfit = perform(json(post("/scenarios"), scenario("ONE", "Risk", 1, 2).replace("\"horizon\":2", "\"horizon\":3")
            .replaceFirst("\\{", "{\"baselineId\":\"BASE\",")));
        assertEquals("The scenario ONE//Risk does not fit its baseline BASE//Risk.", message(misfit));
        // A baseline name that is not found is reported together with the scenario's work group.
        MvcResult missing = perform(json(post("/scenarios"), scenario("ONE", "Risk", 1, 2).replaceFirst("\\{", "{\"baselineId\":\"NOSUCH\",")));
        assertEquals("The baseline NOSUCH was not found in the work group Risk.", message(missing));
    }

    @Test
    public void aLockedScenarioCannotBeDeleted() throws Exception {
        String id = create(scenario("BASE", "Risk", 1.5, 2.5));
        // Locking needs If-Unmodified-Since, taken here from the Last-Modified header of a fresh
        // read. The answer is a summary with readOnly true.
        MvcResult locked = perform(put("/scenarios/" + id + "/locked?value=true")
            .header("If-Unmodified-Since", perform(get("/scenarios/" + id)).getResponse().getHeader("Last-Modified")));
        assertEquals(true, body(locked).get("readOnly").getBooleanValue());
        assertTrue(locked.getResponse().getContentType().startsWith("application/vnd.sas.risk.scenario.summary+json"));
        // A locked scenario refuses deletion with 423.
        assertEquals(423, status(perform(delete("/scenarios/" + id))));
    }

    @Test
    public void badRequestsAreRefusedWithTheirReason() throws Exception {
        MvcResult badFilter = perform(get("/scenarios?filter=eq(secret,'x')"));
        assertEquals(400, status(badFilter));
        assertEquals("The filter may not use the field secret", message(badFilter));
        // Asking for CSV does not change the 400 answer to a bad filter field.
        assertEquals(400, status(perform(get("/scenarios?filter=eq(secret,'x')").accept("text/csv"))));
        assertEquals(404, status(perform(get("/scenarios/999999"))));
        // A body with a work group but no name is refused with 400.
        assertEquals(400, status(perform(json(post("/scenarios"), "{\"workGroup\":\"Risk\"}"))));
        MvcResult badPeriod = perform(json(post("/scenarios"),
            scenario("P", "Risk", 1, 2).replace("\"periodType\":\"QUARTER\"}", "\"periodType\":\"MONTH\"}")));
        assertEquals(400, status(badPeriod));
        assertEquals("The period type of a period does not match the period type of the scenario.", message(badPeriod));
        // An unknown work group in a data location query is answered with 400 and a JSON message
        // naming it.
        MvcResult plainText = perform(get("/datalocation?locationType=WORKGROUP&location=nosuch"));
        assertEquals(400, status(plainText));
        assertEquals("The work group nosuch was not found.", message(plainText));
    }
}

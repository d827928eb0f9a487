package com.ralnoro.risk.scenariorepo;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

/** One test a job of the scenario repository, through the started program's contexts. */
public class ScenarioRepositoryJobsTest extends ScenarioRepositoryTestBase {

    @Test
    public void scenarioIsCreatedListedReadAndDeleted() throws Exception {
        MvcResult created = perform(json(post("/scenarios"), scenario("BASE", "Risk", 1.5, 2.5)));
        System.out.println(created.getResponse().getContentAsString());
        assertEquals(201, created.getResponse().getStatus());
        String id = body(created).get("id").asText();

        JsonNode list = body(perform(get("/scenarios")));
        System.out.println(list);
        assertEquals(1, list.get("count").getIntValue());

        JsonNode read = body(perform(get("/scenarios/" + id)));
        System.out.println(read);

        assertEquals(204, perform(delete("/scenarios/" + id)).getResponse().getStatus());
        assertEquals(404, perform(get("/scenarios/" + id)).getResponse().getStatus());
    }
}

package com.ralnoro.stress;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.Test;

/** The jobs of the stress testing service, each through the started program. */
public class StressJobsTest extends StressTestBase {

    @Test
    public void entryPoints() throws Exception {
        assertEquals(200, perform(get("/")).getResponse().getStatus());
        assertEquals(0, (int) db.queryForObject("select count(*) from project_definition", Integer.class));
    }
}

package com.ralnoro.risk.modimp;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.Test;

/** One test a job of the model implementation, through the started program's contexts. */
public class ModelImplementationJobsTest extends ModelImplementationTestBase {

    @Test
    public void entryPoints() throws Exception {
        assertEquals(200, perform(get("/")).getResponse().getStatus());
        assertEquals(0, db.queryForObject("select count(*) from run_instance", Integer.class).intValue());
    }
}

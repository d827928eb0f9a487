package com.ralnoro.stress;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.Test;

/** The jobs of the stress testing service, each through the started program. */
public class StressJobsTest extends StressTestBase {

    @Test
    public void entryPoints() throws Exception {
        String links = perform(get("/SASRiskandFinanceWorkbench/rest/").servletPath("/SASRiskandFinanceWorkbench/rest"))
                .getResponse().getContentAsString();
        assertTrue(links, links.contains("\"http://localhost/SASRiskandFinanceWorkbench/rest/projects\""));
    }
}

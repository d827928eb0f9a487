/*
 * Runs two stress service flows end to end through StressTestBase. The first imports, lists and
 * deletes a scenario over the stress service's own paths. The second executes a report built from
 * a template file and publishes it. Before that, it copies web.xml's context parameters into the
 * mock servlet context and initializes the settings bean again, and only then reads the publish
 * folder property.
 */
package com.ralnoro.stress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import com.ralnoro.stress.util.AppSettings;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The scenario repository's links and the service's settings, as the start joins them. */
public class StressRepositoryAndSettingsTest extends StressTestBase {

    @Autowired
    private WebApplicationContext context;
    @Value("${risk.compute.dir}")
    private String computeDir;

    @Test
    public void scenarioDeletedThroughTheRepositorysLink() throws Exception {
        // update=true with an array body and item headers imports a list of scenarios; the
        // expected answer is 200, not 201.
        answer(200, json(rest(POST, "/scenarios").param("update", "true"), "[{\"name\":\"Severe\",\"periodType\":\"QUARTER\",\"readOnly\":false,\"deprecated\":false,"
                + "\"periods\":[{\"horizon\":1,\"periodType\":\"QUARTER\",\"date\":\"2020-03-31\"}],"
                + "\"stresses\":[{\"variable\":\"GDP\",\"perturbType\":\"VALUE\",\"perturbations\":[-2]}],\"links\":[]}]")
                .header("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
                .header("Content-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8"));
        String id = answer(200, rest(GET, "/scenarios")).get("items").get(0).get("id").getTextValue();
        // The id from the listing fills the {id} variable. Deletion answers 204 with an empty
        // body, for which answer returns null.
        answer(204, rest(DELETE, "/scenarios/{id}", id));
        assertEquals(0, answer(200, rest(GET, "/scenarios")).get("items").size());
    }

    @Test
    public void settingsOfTheServerComponentAndThePublishFolder() throws Exception {
        // The service starts with web.xml's context parameters, which the test's servlet context lacks.
        NodeList params = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("context-param");
        for (int i = 0; i < params.getLength(); i++) {
            // Each context-param's first name and value elements become an init parameter; the
            // cast holds because the test runs on a MockServletContext.
            Element param = (Element) params.item(i);
            ((MockServletContext) context.getServletContext()).addInitParameter(param.getElementsByTagName("param-name")
                .item(0).getTextContent(), param.getElementsByTagName("param-value").item(0).getTextContent());
        }
        // Runs the bean's initialization again on the existing instance, after the parameters are
        // in place.
        context.getAutowireCapableBeanFactory().initializeBean(context.getBean(AppSettings.class), "appSettings");
        assertEquals("/stress/publish", perform(rest(GET, "/sysinfo/property/publish.dir")).getResponse().getContentAsString());

        // The template lies under the compute folder, in the Public work group's report template
        // path; its parent folders are created first.
        File template = new File(computeDir, "riskgroups/Public/AppData/stress/report_templates/check.sas");
        template.getParentFile().mkdirs();
        Files.write(template.toPath(), "/* check */".getBytes());
        int project = answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"P1\",\"asOfDateStr\":\"2020-12-31\"}")).get("projectKey").getIntValue();
        int config = answer(201, json(rest(POST, "/config/projects/{p}/reportConfigs", project), "{\"reportName\":\"Check\",\"template\":\"check.sas\"}")).get("key").getIntValue();
        int history = answer(200, json(rest(POST, "/reports/{p}/report", project), "{\"ids\":[" + config + "],\"filters\":[]}"))
            .get("items").get(0).get("history").get(0).get("key").getIntValue();
        // Polls at most 100 times, 100 ms apart, or about 10 seconds, while the history row reads
        // executing. After that it moves on whatever the status is.
        for (int i = 0; i < 100 && "executing".equals(db.queryForObject("select report_status_cd from out_gen_history where history_sk = ?", String.class, history)); i++) {
            Thread.sleep(100);
        }
        answer(200, rest(POST, "/reports/{p}/publish/{h}", project, history));
        // The published file takes the report name Check with the extension of check.sas, under a
        // folder named by the project's key.
        assertTrue(new File(computeDir, "stress/publish/" + project + "/Check.sas").exists());
    }
}

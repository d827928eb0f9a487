/*
 * End-to-end tests of the stress testing service: each test drives the running application through
 * MockMvc requests and checks the answers, the database, workbooks read back with Apache POI, or
 * files written under target/compute. Fixtures come from REST calls or from direct SQL through db,
 * and helper methods chain those calls, e.g. a category, then a dimension, then a hierarchy with
 * uploaded items, then a sheet template, then a project. planProject adds the countries and entity
 * keys and the template body to the project JSON it returns, so later requests can name sheet
 * filters and reuse the template. Several tests poll with short sleeps until asynchronous report
 * or package work leaves the Executing status. Tests that backdate process logs or change
 * configuration settings restore or isolate what they touch.
 */
package com.ralnoro.stress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.ralnoro.stress.rest.services.INotificationService;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.mail.client.LocalMailService;
import com.ralnoro.svcs.mail.client.Mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** The jobs of the stress testing service, each through the started program. */
public class StressJobsTest extends StressTestBase {

    /**
     * Its getSent list collects every mail the service sends; the notification tests read its last
     * element as the mail just delivered.
     */
    @Autowired
    private LocalMailService mails;
    /**
     * Lets a second thread open its own transaction, so one test can hold a new time period
     * uncommitted while an import runs on the test thread.
     */
    @Autowired
    private PlatformTransactionManager transactions;
    /**
     * Called directly so the notification rules are processed at once, inside the test, rather
     * than waiting for any timed run.
     */
    @Autowired
    private INotificationService notificationService;
    /**
     * Its private settings Properties are reached by reflection to set the default sender address
     * for the duration of one call.
     */
    @Autowired
    private ConfigurationServiceInterface configurationService;

    @Test
    public void entryPoints() throws Exception {
        // The root resource answers with links to the service's resources; the test only checks
        // that the projects link is present, as an absolute address in quotes.
        String links = perform(rest(GET, "/"))
                .getResponse().getContentAsString();
        assertTrue(links, links.contains("\"http://localhost/SASRiskandFinanceWorkbench/rest/projects\""));
    }

    @Test
    public void userPreferences() throws Exception {
        // One PATCH sets two preferences at once; the GET after it must list exactly those two,
        // which the DELETE then removes so that the last GET returns an empty items array.
        MvcResult patched = perform(json(rest(PATCH, "/prefs"), "[{\"preferenceId\":\"locale\",\"preferenceValue\":\"fr_FR\"},"
                + "{\"preferenceId\":\"runToday\",\"preferenceValue\":\"true\"}]"));
        // The body is passed as the failure message so that a refused PATCH shows the server's
        // explanation.
        assertEquals(patched.getResponse().getContentAsString(), 200, patched.getResponse().getStatus());
        JsonNode items = body(perform(rest(GET, "/prefs"))).get("items");
        assertEquals(items.toString(), 2, items.size());
        // DELETE answers 204 with no body, so only its status is checked before the list is read
        // again.
        assertEquals(204, perform(rest(DELETE, "/prefs")).getResponse().getStatus());
        assertEquals(0, body(perform(rest(GET, "/prefs"))).get("items").size());
    }

    @Test
    public void scenariosOfTheRepository() throws Exception {
        // update=true with the Accept-Item and Content-Item headers posts full scenario items and
        // asks for summaries back; the scenario has two quarterly periods and one stress of GDP
        // whose second perturbation, 2.5, is read back below.
        MvcResult added = perform(json(rest(POST, "/scenarios").param("update", "true"), "[{\"name\":\"Adverse\",\"periodType\":\"QUARTER\",\"readOnly\":false,\"deprecated\":false,"
                + "\"periods\":[{\"horizon\":1,\"periodType\":\"QUARTER\",\"date\":\"2020-03-31\"},"
                + "{\"horizon\":2,\"periodType\":\"QUARTER\",\"date\":\"2020-06-30\"}],"
                + "\"stresses\":[{\"variable\":\"GDP\",\"perturbType\":\"VALUE\",\"perturbations\":[1.5,2.5]}],\"links\":[]}]")
                .header("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
                .header("Content-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8"));
        assertEquals(added.getResponse().getContentAsString(), 200, added.getResponse().getStatus());
        JsonNode items = body(perform(rest(GET, "/scenarios"))).get("items");
        assertEquals(items.toString(), 1, items.size());
        assertEquals("Adverse", items.get(0).get("name").getTextValue());
        // Index 1 of perturbations is the value for horizon 2, so 2.5 shows that the perturbations
        // keep the order of the periods they were posted with.
        assertEquals(2.5, items.get(0).get("stresses").get(0).get("perturbations").get(1).asDouble(), 0);

        // The same headers with an empty array: the service refuses a post with no items with 403
        // and a message, not a silent success.
        MvcResult empty = perform(json(rest(POST, "/scenarios").param("update", "true"), "[]")
                .header("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
                .header("Content-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8"));
        assertEquals(403, empty.getResponse().getStatus());
        assertEquals("Nothing was posted: the request holds no items.", body(empty).get("message").getTextValue());
    }

    @Test
    public void valuesOfAScenarioVariableThatStartsAtALaterPeriod() throws Exception {
        // Builds the scenario directly in SQL: two quarters, GDP valued in both and RATE only in
        // the second, so the read has to fill the quarter RATE lacks.
        int project = project("Rates");
        int scenario = db.queryForObject("insert into scenario_definition (project_definition_sk, scenario_nm, period_type_cd)"
            + " values (?, 'Adverse', 'QUARTER') returning scenario_definition_sk", Integer.class, project);
        db.update("insert into time_period (period_id, period_type_cd, start_dt, end_dt) values"
            + " ('2020Q1', 'QUARTER', '2020-01-01', '2020-03-31'), ('2020Q2', 'QUARTER', '2020-04-01', '2020-06-30')");
        int gdp = db.queryForObject("insert into variable_definition (variable_nm) values ('GDP') returning variable_definition_sk", Integer.class);
        int rate = db.queryForObject("insert into variable_definition (variable_nm) values ('RATE') returning variable_definition_sk", Integer.class);
        // RATE has no value in the first quarter.
        db.update("insert into scenario_value (scenario_definition_sk, variable_definition_sk, period_id, scenario_val) values"
            + " (?, ?, '2020Q1', 1.5), (?, ?, '2020Q2', 2.5), (?, ?, '2020Q2', 0.25)", scenario, gdp, scenario, gdp, scenario, rate);
        // The answer for the scenario's full media type carries one stress per variable; RATE is
        // expected second, with a perturbation for each of the two periods, the second being its
        // only stored value, 0.25.
        JsonNode stresses = answer(200, rest(GET, "/projects/{id}/scenarios/{scenarioId}", project, scenario)
            .accept("application/vnd.sas.risk.scenario+json;charset=utf-8")).get("stresses");
        assertEquals("RATE", stresses.get(1).get("variable").getTextValue());
        assertEquals(2, stresses.get(1).get("perturbations").size());
        assertEquals(0.25, stresses.get(1).get("perturbations").get(1).asDouble(), 0);
    }

    @Test
    public void scenarioRemovedUnderAnotherProjectKeepsItsValues() throws Exception {
        // The scenario belongs to the project Credit, but the DELETE below names a second project,
        // Rates.
        int scenario = db.queryForObject("insert into scenario_definition (project_definition_sk, scenario_nm, period_type_cd)"
            + " values (?, 'Adverse', 'QUARTER') returning scenario_definition_sk", Integer.class, project("Credit"));
        db.update("insert into time_period (period_id, period_type_cd, start_dt, end_dt) values ('2020Q1', 'QUARTER', '2020-01-01', '2020-03-31')");
        int gdp = db.queryForObject("insert into variable_definition (variable_nm) values ('GDP') returning variable_definition_sk", Integer.class);
        db.update("insert into scenario_value (scenario_definition_sk, variable_definition_sk, period_id, scenario_val) values (?, ?, '2020Q1', 1.5)", scenario, gdp);
        // The status of this delete is not checked; what matters is that removing through a
        // project the scenario does not belong to leaves its stored value in place.
        perform(rest(DELETE, "/projects/{id}/scenarios/{scenarioId}", project("Rates"), scenario));
        assertEquals(1, db.queryForObject("select count(*) from scenario_value", Integer.class).intValue());
    }

    @Test
    public void projects() throws Exception {
        // Walks one project through its life: created at iteration 1, listed, read, moved to
        // iteration 2, locked, refused while locked, unlocked, deleted and then not found.
        JsonNode created = answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"Q4 stress\",\"description\":\"quarter end\",\"asOfDateStr\":\"2020-12-31\"}"));
        int key = created.get("projectKey").getIntValue();
        assertEquals(1, created.get("currentIterationNum").getIntValue());
        JsonNode listed = answer(200, rest(GET, "/projects")).get("items");
        assertEquals("Q4 stress", listed.get(0).get("projectName").getTextValue());
        assertEquals("2020-12-31", answer(200, rest(GET, "/projects/{id}", key)).get("asOfDateStr").getTextValue());
        // nextiteration answers 201 with the new number, 2, and the project read right after shows
        // it as current.
        assertEquals(2, answer(201, rest(POST, "/projects/{id}/nextiteration", key)).get("iterationNum").getIntValue());
        assertEquals(2, answer(200, rest(GET, "/projects/{id}", key)).get("currentIterationNum").getIntValue());
        // The lock body carries the reason; a locked project refuses the next iteration with 403
        // and a message that names it.
        answer(204, json(rest(PUT, "/projects/{id}/lock", key), "{\"locked\":true,\"reason\":\"quarter closed\"}"));
        JsonNode locked = answer(200, rest(GET, "/projects/{id}", key));
        assertTrue(locked.get("locked").getBooleanValue());
        assertEquals("The project Q4 stress is locked and cannot be changed.",
            answer(403, rest(POST, "/projects/{id}/nextiteration", key)).get("message").getTextValue());
        answer(204, json(rest(PUT, "/projects/{id}/lock", key), "{\"locked\":false,\"reason\":\"reopened\"}"));
        // The project is unlocked by the line above before this delete.
        answer(204, rest(DELETE, "/projects/{id}", key));
        // After the delete the key names no project, so the read answers 404 with the key in the
        // message.
        assertEquals("The project " + key + " does not exist.", answer(404, rest(GET, "/projects/{id}", key)).get("message").getTextValue());
        // A name of one space counts as no name: the service refuses it as if the name were
        // missing.
        assertEquals("The name of the project is required.",
            answer(403, json(rest(POST, "/projects"), "{\"projectName\":\" \",\"asOfDateStr\":\"2020-12-31\"}")).get("message").getTextValue());
    }

    @Test
    public void projectProperties() throws Exception {
        int project = project("P1");
        // A property is created with one key and value pair inside the namespace geo, then read
        // back from the project's list.
        answer(201, json(rest(POST, "/projects/{id}/properties", project), "{\"name\":\"region\",\"namespace\":\"geo\",\"properties\":[{\"key\":\"country\",\"value\":\"FR\"}]}"));
        JsonNode property = answer(200, rest(GET, "/projects/{id}/properties", project)).get("items").get(0);
        assertEquals("region", property.get("name").getTextValue());
        assertEquals("FR", property.get("properties").get(0).get("value").getTextValue());
        // The same name in the same namespace is refused with 403, and the reason is the first
        // entry of details rather than message.
        JsonNode twice = answer(403, json(rest(POST, "/projects/{id}/properties", project), "{\"name\":\"region\",\"namespace\":\"geo\"}"));
        assertEquals("A project property region already exists in the namespace geo.", twice.get("details").get(0).getTextValue());
    }

    @Test
    public void projectTemplates() throws Exception {
        // Creating a project template answers 200 here, not 201 as most other creations do.
        answer(200, json(rest(POST, "/projectTemplates"), "{\"name\":\"Quarterly\",\"description\":\"quarter end run\"}"));
        assertEquals("Quarterly", answer(200, rest(GET, "/projectTemplates")).get("items").get(0).get("name").getTextValue());
        // An empty name is refused with 403 and a message.
        assertEquals("The name of the project template is required.",
            answer(403, json(rest(POST, "/projectTemplates"), "{\"name\":\"\"}")).get("message").getTextValue());
    }

    @Test
    public void configuration() throws Exception {
        // Configuration is built in dependency order: a dimension needs a category key, and a
        // hierarchy needs a dimension key and a hierarchy category key.
        int category = answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Organisation\"}")).get("id").getIntValue();
        int dimension = answer(201, json(rest(POST, "/config/dimensions"),
            "{\"name\":\"Entity\",\"type\":\"ENTITY\",\"categoryKey\":" + category + "}")).get("id").getIntValue();
        int hierarchyCategory = answer(201, json(rest(POST, "/config/hierarchies/categories"), "{\"name\":\"Legal\"}")).get("id").getIntValue();
        answer(201, json(rest(POST, "/config/hierarchies"),
            "{\"hierarchyName\":\"Group\",\"version\":\"1\",\"dimensionKey\":" + dimension + ",\"categoryKey\":" + hierarchyCategory + "}"));
        // The loop keeps the last listed hierarchy named Group; if none matched, hierarchy stays
        // null and the assertions below fail with a NullPointerException.
        JsonNode hierarchy = null;
        for (JsonNode h : answer(200, rest(GET, "/config/hierarchies")).get("items")) {
            hierarchy = "Group".equals(h.get("hierarchyName").getTextValue()) ? h : hierarchy;
        }
        assertEquals("Group", hierarchy.get("hierarchyName").getTextValue());
        assertEquals("Entity", hierarchy.get("dimensionName").getTextValue());
        // A second hierarchy on the same dimension gives the map a distinct target.
        int other = answer(201, json(rest(POST, "/config/hierarchies"),
            "{\"hierarchyName\":\"Regions\",\"version\":\"1\",\"dimensionKey\":" + dimension + ",\"categoryKey\":" + hierarchyCategory + "}")).get("id").getIntValue();
        // Maps are posted as an array; this one maps Group to Regions.
        answer(200, json(rest(POST, "/config/hierarchies/maps"), "[{\"name\":\"Group to regions\",\"fromHierKey\":" + hierarchy.get("id").getIntValue()
            + ",\"toHierKey\":" + other + "}]"));
        assertEquals("Group to regions", answer(200, rest(GET, "/config/hierarchies/maps")).get("items").get(0).get("name").getTextValue());
        // A map from a hierarchy to itself is refused, with the hierarchy's key in the first
        // detail.
        assertEquals("The hierarchy " + other + " cannot be mapped to itself.", answer(403, json(rest(POST, "/config/hierarchies/maps"),
            "[{\"name\":\"Loop\",\"fromHierKey\":" + other + ",\"toHierKey\":" + other + "}]")).get("details").get(0).getTextValue());
        answer(201, json(rest(POST, "/config/sheets/categories"), "{\"name\":\"Capital\"}"));
        assertEquals("Capital", answer(200, rest(GET, "/config/sheets/categories")).get("items").get(0).get("name").getTextValue());
        // A second dimension category named Organisation is refused, so category names are unique.
        assertEquals("A category named Organisation already exists.",
            answer(403, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Organisation\"}")).get("message").getTextValue());
    }

    @Test
    public void scripts() throws Exception {
        // The script carries one default parameter, rate = 0.5, which the parameter set endpoint
        // reports under another field name.
        answer(201, json(rest(POST, "/scripts"), "{\"name\":\"Refresh\",\"description\":\"refresh data\",\"code\":\"data _null_; run;\","
            + "\"defaultParameters\":[{\"name\":\"rate\",\"value\":\"0.5\"}]}"));
        JsonNode script = answer(200, rest(GET, "/scripts")).get("items").get(0);
        assertEquals("data _null_; run;", script.get("code").getTextValue());
        // The script detail lists the script's parameters as runtimeParameters, with value given
        // back as defaultValue.
        JsonNode parameter = answer(200, rest(GET, "/config/parameterSet/scriptDetail/{id}", script.get("id").getIntValue())).get("runtimeParameters").get(0);
        assertEquals("rate", parameter.get("name").getTextValue());
        assertEquals("0.5", parameter.get("defaultValue").getTextValue());
    }

    @Test
    public void slamDomains() throws Exception {
        // A domain is created and then refused when its name is posted again.
        answer(201, json(rest(POST, "/slamDomains"), "{\"name\":\"Leasing\",\"description\":\"leases\"}"));
        assertEquals("Leasing", answer(200, rest(GET, "/slamDomains")).get("items").get(0).get("name").getTextValue());
        assertEquals("A domain named Leasing already exists.",
            answer(403, json(rest(POST, "/slamDomains"), "{\"name\":\"Leasing\"}")).get("message").getTextValue());
        // The domain key is read from the list because the creation answer is not kept.
        int domain = answer(200, rest(GET, "/slamDomains")).get("items").get(0).get("id").getIntValue();
        String leases = "{\"name\":\"Leases\",\"version\":\"1\",\"generalProperties\":["
            + "{\"propertyName\":\"EVENT_CCVS\",\"propertyValue\":\"ACCT\"},{\"propertyName\":\"JOURNAL_CCVS\",\"propertyValue\":\"ACCT\"},"
            + "{\"propertyName\":\"DEFAULT_EVENT_COLUMN_NM\",\"propertyValue\":\"AMT\"}]";
        // The subledger's general properties name the event and journal columns and the default
        // event column AMT; the same text is reused for the PUT below with mappings appended.
        int subledger = answer(201, json(rest(POST, "/slamDomains/{d}/subledgers", domain), leases + "}")).get("id").getIntValue();
        // Posting with source set to an existing subledger and an empty body creates a copy; the
        // copy of version 1 gets version 1.1.
        assertEquals("1.1", answer(201, json(rest(POST, "/slamDomains/{d}/subledgers", domain).param("source", "" + subledger), "")).get("version").getTextValue());
        // A mapping to the subledger column AMOUNT is refused with 403, with the failing mapping
        // named in the first detail.
        assertEquals("Sheet Event subledger map: the subledger column AMOUNT is not valid.", answer(403, json(rest(PUT, "/slamDomains/{d}/subledgers/{s}", domain, subledger),
            leases + ",\"eventMappings\":[{\"eventColumnName\":\"ACCT\",\"subledgerColumnName\":\"AMOUNT\",\"mappingLevel\":\"Common\",\"inputType\":\"COL\"}]}"))
            .get("details").get(0).getTextValue());
    }

    @Test
    public void dimensionCrossingsAndReportCategories() throws Exception {
        // Crossings are global, while report categories are kept per project and listed through
        // that project's route.
        answer(201, json(rest(POST, "/dimensionCrossings"), "{\"name\":\"Countries by product\"}"));
        assertEquals("Countries by product", answer(200, rest(GET, "/dimensionCrossings")).get("items").get(0).get("name").getTextValue());
        int project = project("P1");
        answer(201, json(rest(POST, "/config/projects/{id}/reportConfigs/categories", project), "{\"name\":\"Regulatory\"}"));
        assertEquals("Regulatory", answer(200, rest(GET, "/config/projects/{id}/reportConfigs/categories", project)).get("items").get(0).get("name").getTextValue());
    }

    @Test
    public void archives() throws Exception {
        // Archives one project into user storage under the name quarter; the log lists what was
        // written.
        int project = project("Archived");
        JsonNode created = answer(200, json(rest(POST, "/archives").param("location", "UserStorage").param("name", "quarter"),
            "[{\"objectType\":\"Project\",\"idWithinType\":" + project + "}]"));
        // The log counts the projects and lists each name on an indented line below the count.
        assertTrue(created.get("log").getTextValue(), created.get("log").getTextValue().contains("1 project\n    Archived"));
        JsonNode archive = answer(200, rest(GET, "/archives")).get("items").get(0);
        assertEquals("quarter", archive.get("name").getTextValue());
        // The project is deleted first so that importing the archive has to recreate it.
        answer(204, rest(DELETE, "/projects/{id}", project));
        // The archive id comes from the archive list and is used as text in the import route.
        answer(200, rest(POST, "/archives/imports/{id}", archive.get("id").getTextValue()));
        assertEquals("Archived", answer(200, rest(GET, "/projects")).get("items").get(0).get("projectName").getTextValue());
        // An id that names no archive is refused with 403, not 404.
        assertEquals("The archive identifier BadId is not valid.", answer(403, rest(POST, "/archives/imports/BadId")).get("message").getTextValue());
    }

    @Test
    public void archivesWithProjectData() throws Exception {
        // planProject gives a sheet of quarters, balance lines and countries; one CSV row is then
        // loaded as project data for the second quarter.
        int key = planProject().get("projectKey").getIntValue();
        // The CSV names the Countries and Balance hierarchies by their names and gives the period
        // type, period date and value columns the loader needs.
        answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/projects/{id}/projectData", key).file(new MockMultipartFile("file", "data.csv", "text/csv",
            "Countries,Balance,period_type,measure_date,measure_value\nFR,DEPOSITS,QUARTER,2021-06-30,300\n".getBytes("UTF-8"))).servletPath(ROOT));
        // includeProjectData adds the project's data points to the archive; the log reports how
        // many were written.
        JsonNode created = answer(200, json(rest(POST, "/archives").param("location", "UserStorage").param("name", "data").param("includeProjectData", "true"),
            "[{\"objectType\":\"Project\",\"idWithinType\":" + key + "}]"));
        // 1 of 1 data points is the CSV row loaded above, and 3 hierarchies are the Countries,
        // Quarters and Balance that planProject created.
        assertTrue(created.get("log").getTextValue(), created.get("log").getTextValue().contains("Plan: 1 of 1 data points."));
        assertTrue(created.get("log").getTextValue(), created.get("log").getTextValue().contains("3 hierarchies\n"));
        answer(204, rest(DELETE, "/projects/{id}", key));
        // This test takes the archive id from meta in the creation answer, not from the archive
        // list.
        answer(200, rest(POST, "/archives/imports/{id}", created.get("meta").get("id").getTextValue()));
        // The imported project gets a new key, so it is read again from the project list.
        key = answer(200, rest(GET, "/projects")).get("items").get(0).get("projectKey").getIntValue();
        int sheet = answer(200, rest(GET, "/projects/{id}/sheets", key)).get("items").get(0).get("sheetKey").getIntValue();
        // An empty array of filters reads all cells; the loaded value 300 must be among them.
        String cells = answer(200, json(rest(POST, "/projects/{id}/sheets/data/{sheet}", key, sheet), "[]")).get("cellValues").toString();
        assertTrue(cells, cells.contains("\"value\":\"300\""));
    }

    @Test
    public void projectDataWithoutTheMeasureValue() throws Exception {
        // The upload leaves out measure_value; the refusal names every column the file must have.
        int key = planProject().get("projectKey").getIntValue();
        JsonNode refused = answer(403, MockMvcRequestBuilders.fileUpload(ROOT + "/projects/{id}/projectData", key).file(new MockMultipartFile("file", "data.csv", "text/csv",
            "Countries,Balance,period_type,measure_date\nFR,DEPOSITS,QUARTER,2021-06-30\n".getBytes("UTF-8"))).servletPath(ROOT));
        assertEquals("The file needs the columns period_type, measure_date and measure_value and a column of a hierarchy of the ENTITY dimension.",
            refused.get("details").get(0).getTextValue());
    }

    @Test
    public void archivesWithGlobalData() throws Exception {
        // planProject only creates the hierarchies that the global data rows refer to; its project
        // is not used further.
        planProject();
        answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/config/globalData").file(new MockMultipartFile("file", "global.csv", "text/csv",
            "Countries,Balance,period_type,measure_date,measure_value\nDE,LOANS,QUARTER,2021-03-31,700\n".getBytes("UTF-8"))).servletPath(ROOT));
        // Global data is archived without any object, hence the empty array.
        JsonNode created = answer(200, json(rest(POST, "/archives").param("location", "UserStorage").param("name", "global").param("includeGlobalData", "true"), "[]"));
        // The import log reports the global data points read back from the archive: one, the row
        // uploaded above.
        String log = answer(200, rest(POST, "/archives/imports/{id}", created.get("meta").get("id").getTextValue())).get("log").getTextValue();
        assertTrue(log, log.contains("Global data imported: 1 data points."));
        assertEquals("Data loaded from the archive global.",
            answer(200, rest(GET, "/config/dataLoadHistory").param("global", "true")).get("items").get(0).get("description").getTextValue());
    }

    @Test
    public void systemInformationAndSession() throws Exception {
        // The system information gives the scenario editor address, checked here as a fixed value.
        assertEquals("http://localhost:8080/SASRiskScenarioManager", answer(200, rest(GET, "/sysinfo")).get("scenarioEditorUrl").getTextValue());
        JsonNode session = answer(200, rest(GET, "/config/session"));
        assertEquals("risk", session.get("userName").getTextValue());
        // The session names the user risk and lists its two capabilities in this order.
        assertEquals("[\"ManageStressTesting\",\"StressTestingAdmin\"]", session.get("userCapabilities").toString());
    }

    @Test
    public void packagesNeedTheDataPointModel() throws Exception {
        // Drops two data point model tables so that reading package values fails while it reads
        // the first of them.
        db.execute("drop table if exists dpm_currency, dpm_owner");
        int project = project("P1");
        // The failure is a 403 whose details include the name of the table that cannot be read.
        JsonNode refused = answer(403, rest(GET, "/packages/{id}/values", project));
        assertTrue(refused.toString(), refused.get("details").toString().contains("The data point model is not loaded: the table dpm_currency cannot be read."));
    }

    @Test
    public void serverFiles() throws Exception {
        // Writes into the server's staging directory, which the files resource lists.
        File staging = new File("target/compute/riskgroups/Public/AppData/stress/staging");
        staging.mkdirs();
        // The file holds 21 bytes: rate,value with its newline is 11, base,0.25 with its newline
        // is 10.
        Files.write(new File(staging, "rates.csv").toPath(), "rate,value\nbase,0.25\n".getBytes("UTF-8"));
        JsonNode file = answer(200, rest(GET, "/files")).get("items").get(0);
        assertEquals("rates.csv", file.get("name").getTextValue());
        // The size is given in bytes, so 21 matches the content written above.
        assertEquals(21, file.get("size").getIntValue());
        assertEquals("rates.csv", answer(200, rest(GET, "/files/{id}", file.get("id").getTextValue())).get("name").getTextValue());
        // The file is found by the id taken from the list, and the delete answers 204.
        answer(204, rest(DELETE, "/files/{id}", file.get("id").getTextValue()));
        // count 0 after the delete shows the staging directory held only this file.
        assertEquals(0, answer(200, rest(GET, "/files")).get("count").getIntValue());
    }

    @Test
    public void notifications() throws Exception {
        int project = project("P1");
        // A notification posted with an empty body is created and given an id, but its delivery is
        // refused below as not valid.
        int id = answer(200, json(rest(POST, "/notifications").param("projectId", "" + project), "{}")).get("id").getIntValue();
        assertEquals("The notification is not valid and cannot be sent.",
            answer(403, rest(POST, "/notifications/{id}/deliveries", id)).get("message").getTextValue());
        // The PUT fills in the subject, message and recipients, with one user as TO, which makes
        // the notification deliverable.
        answer(200, json(rest(PUT, "/notifications/{id}", id), "{\"id\":" + id + ",\"projectId\":" + project
            + ",\"subject\":\"Quarter closed\",\"message\":\"The quarter is closed.\",\"recipients\":{\"TO\":{\"USER\":[\"alice\"]}}}"));
        // Delivery answers 201, and the mail shows up in the local mail service's sent list.
        answer(201, rest(POST, "/notifications/{id}/deliveries", id));
        // The last sent mail is this delivery's; its TO address is resolved from the user name
        // given as recipient.
        Mail sent = mails.getSent().get(mails.getSent().size() - 1);
        assertEquals("Quarter closed", sent.getSubject());
        assertEquals("alice@example.com", sent.getToAddresses()[0].getAddress());
        assertEquals("Quarter closed", answer(200, rest(GET, "/notifications").param("projectId", "" + project)).get("items").get(0).get("subject").getTextValue());
        // The recipient candidates list work groups and other users; the first of each is checked.
        JsonNode candidates = answer(200, rest(GET, "/notifications/recipients"));
        assertEquals("Risk", candidates.get("rfwGroups").get(0).get("id").getTextValue());
        assertEquals("riskadmin", candidates.get("otherUsers").get(0).get("id").getTextValue());
    }

    @Test
    public void sheets() throws Exception {
        // Uses the sheet planProject defines: quarters across, balance lines down, a country
        // slicer.
        JsonNode project = planProject();
        int countries = project.get("countries").getIntValue();
        int entity = project.get("entity").getIntValue();
        int key = project.get("projectKey").getIntValue();
        JsonNode sheet = answer(200, rest(GET, "/projects/{id}/sheets", key)).get("items").get(0);
        assertEquals("Balance sheet", sheet.get("sheetName").getTextValue());
        int sheetKey = sheet.get("sheetKey").getIntValue();

        // A save to the project names the sheet, the country filter FR and one value; If-Match
        // carries the project's updatedTimeMillis from its creation, the state this save applies
        // to.
        answer(200, json(rest(PUT, "/projects/{id}", key), "[{\"sheetId\":" + sheetKey + ",\"filters\":[{\"hierarchyKey\":" + countries + ",\"dimensionType\":\"ENTITY\",\"dimensionKey\":" + entity
            + ",\"liKey\":\"FR\",\"sheetKeys\":[" + sheetKey + "]}],\"values\":[{\"dataKey\":\"2021Q1@FR@LOANS\",\"value\":{\"value\":\"125\"}}]}]")
            .header("If-Match", "" + project.get("updatedTimeMillis").getLongValue()));
        // The loop keeps the value of the last cell whose data key matches and leaves value
        // unchanged otherwise.
        JsonNode cells = answer(200, json(rest(POST, "/projects/{id}/sheets/data/{sheet}", key, sheetKey), "[]")).get("cellValues");
        String value = null;
        for (JsonNode cell : cells) {
            value = "2021Q1@FR@LOANS".equals(cell.get("dataKey").getTextValue()) ? cell.get("value").get("value").getTextValue() : value;
        }
        assertEquals("125", value);
        // Uploading project data adds 300 for deposits in the second quarter alongside the saved
        // 125.
        answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/projects/{id}/projectData", key).file(new MockMultipartFile("file", "data.csv", "text/csv",
            "Countries,Balance,period_type,measure_date,measure_value\nFR,DEPOSITS,QUARTER,2021-06-30,300\n".getBytes("UTF-8"))).servletPath(ROOT));
        // The loaded value is read under the key 2021Q2@DEPOSITS@FR, whose order of parts differs
        // from the key used to save.
        for (JsonNode cell : answer(200, json(rest(POST, "/projects/{id}/sheets/data/{sheet}", key, sheetKey), "[]")).get("cellValues")) {
            value = "2021Q2@DEPOSITS@FR".equals(cell.get("dataKey").getTextValue()) ? cell.get("value").get("value").getTextValue() : value;
        }
        assertEquals("300", value);
        // POST /excel with no filters answers an xlsx of the project's sheets.
        MvcResult excel = perform(json(rest(POST, "/excel/{id}", key), "[]"));
        assertEquals(excel.getResponse().getErrorMessage(), 200, excel.getResponse().getStatus());
        XSSFWorkbook workbook = new XSSFWorkbook(new java.io.ByteArrayInputStream(excel.getResponse().getContentAsByteArray()));
        assertEquals("Balance sheet", workbook.getSheetName(0));
        // The workbook carries the project's iteration, 1, as the custom property Iteration.
        assertEquals(1, workbook.getProperties().getCustomProperties().getProperty("Iteration").getI4());
        // Collects each defined cell of the first sheet in row order, each followed by a bar; POI
        // prints numbers as doubles and blank cells as nothing.
        StringBuilder cellsText = new StringBuilder();
        for (org.apache.poi.ss.usermodel.Row row : workbook.getSheetAt(0)) {
            for (org.apache.poi.ss.usermodel.Cell cell : row) {
                cellsText.append(cell.toString()).append('|');
            }
        }
        // Reads as: year and quarter headers, Loans with 125.0 and an empty second-quarter cell,
        // then Deposits with an empty first-quarter cell and 300.0.
        assertEquals("2021||Q1|Q2|Loans|125.0||Deposits||300.0|", cellsText.toString());
        // The saves and upload above changed updatedTimeMillis, so the current value is read for
        // the next If-Match.
        long updated = answer(200, rest(GET, "/projects/{id}", key)).get("updatedTimeMillis").getLongValue();
        // GOLD is no line of the Balance hierarchy, so the data point is refused and its key is
        // named in the first detail.
        JsonNode refused = answer(403, json(rest(PUT, "/projects/{id}", key), "[{\"sheetId\":" + sheetKey
            + ",\"values\":[{\"dataKey\":\"2021Q1@FR@GOLD\",\"value\":{\"value\":\"1\"}}]}]").header("If-Match", "" + updated));
        assertEquals("The data point 2021Q1@FR@GOLD is not valid.", refused.get("details").get(0).getTextValue());
        // a workbook is imported only over the project state it names in If-Match
        for (org.apache.poi.ss.usermodel.Row row : workbook.getSheetAt(0)) {
            for (org.apache.poi.ss.usermodel.Cell cell : row) {
                if ("125.0".equals(cell.toString())) {
                    cell.setCellValue(150);
                }
            }
        }
        // The exported workbook, with 125 changed to 150, is serialized once and uploaded twice
        // below.
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        workbook.write(changed);
        // The If-Match from the project's creation is stale after the saves above, so this import
        // is refused with 403.
        answer(403, MockMvcRequestBuilders.fileUpload(ROOT + "/projects/{id}/upload", key).file(new MockMultipartFile("file", "plan.xlsx", "application/octet-stream",
            changed.toByteArray())).header("If-Match", "" + project.get("updatedTimeMillis").getLongValue()).servletPath(ROOT));
        // With the current updatedTimeMillis the same bytes are imported.
        MvcResult imported = perform(MockMvcRequestBuilders.fileUpload(ROOT + "/projects/{id}/upload", key).file(new MockMultipartFile("file", "plan.xlsx", "application/octet-stream",
            changed.toByteArray())).header("If-Match", "" + updated).servletPath(ROOT));
        assertEquals(imported.getResponse().getContentAsString(), 200, imported.getResponse().getStatus());
        for (JsonNode cell : answer(200, json(rest(POST, "/projects/{id}/sheets/data/{sheet}", key, sheetKey), "[]")).get("cellValues")) {
            value = "2021Q1@FR@LOANS".equals(cell.get("dataKey").getTextValue()) ? cell.get("value").get("value").getTextValue() : value;
        }
        // The imported cell came back from the workbook as a double, so the stored text is 150.0
        // rather than 150.
        assertEquals("150.0", value);
    }

    @Test
    public void excelOfAQuotedTextFormula() throws Exception {
        // Saves the text ='done' into the Loans first-quarter cell and exports it.
        JsonNode project = planProject();
        int key = project.get("projectKey").getIntValue();
        int sheetKey = answer(200, rest(GET, "/projects/{id}/sheets", key)).get("items").get(0).get("sheetKey").getIntValue();
        // The saved value is a formula made of one quoted string.
        answer(200, json(rest(PUT, "/projects/{id}", key), "[{\"sheetId\":" + sheetKey + ",\"filters\":[{\"hierarchyKey\":" + project.get("countries").getIntValue()
            + ",\"dimensionType\":\"ENTITY\",\"dimensionKey\":" + project.get("entity").getIntValue() + ",\"liKey\":\"FR\",\"sheetKeys\":[" + sheetKey + "]}],\"values\":["
            + "{\"dataKey\":\"2021Q1@FR@LOANS\",\"value\":{\"value\":\"='done'\"}}]}]")
            .header("If-Match", "" + project.get("updatedTimeMillis").getLongValue()));
        MvcResult excel = perform(json(rest(POST, "/excel/{id}", key), "[]"));
        assertEquals(excel.getResponse().getErrorMessage(), 200, excel.getResponse().getStatus());
        XSSFWorkbook workbook = new XSSFWorkbook(new java.io.ByteArrayInputStream(excel.getResponse().getContentAsByteArray()));
        StringBuilder cellsText = new StringBuilder();
        for (org.apache.poi.ss.usermodel.Row row : workbook.getSheetAt(0)) {
            for (org.apache.poi.ss.usermodel.Cell cell : row) {
                cellsText.append(cell.toString()).append('|');
            }
        }
        // The exported cell shows done, the result of the quoted string; Deposits has no values,
        // so both its quarter cells are empty.
        assertEquals("2021||Q1|Q2|Loans|done||Deposits|||", cellsText.toString());
    }

    @Test
    public void sheetTemplateNamesAreCheckedAsStored() throws Exception {
        // templateBody has %s for the name, so the same template can be posted again under other
        // names.
        String template = planProject().get("templateBody").getTextValue();
        // Surrounding spaces are trimmed before the check, so the padded name collides with the
        // existing Balance sheet version 1.
        assertEquals("The sheet template Balance sheet version 1 already exists.",
            answer(403, json(rest(POST, "/config/sheets/templates"), String.format(template, " Balance sheet "))).get("message").getTextValue());
        // The colon is stored as an underscore, giving Loans_deposits.
        answer(201, json(rest(POST, "/config/sheets/templates"), String.format(template, "Loans:deposits")));
        // The question mark is also stored as an underscore, so this name collides with the one
        // stored above, and the message gives the stored form.
        assertEquals("The sheet template Loans_deposits version 1 already exists.",
            answer(403, json(rest(POST, "/config/sheets/templates"), String.format(template, "Loans?deposits"))).get("message").getTextValue());
    }

    @Test
    public void aLineItemOfTwoWorkGroupsServesAMemberOfEither() throws Exception {
        // Makes the LOANS member writable by two work groups, Risk and Audit.
        JsonNode project = planProject();
        int key = project.get("projectKey").getIntValue();
        int sheet = answer(200, rest(GET, "/projects/{id}/sheets", key)).get("items").get(0).get("sheetKey").getIntValue();
        // The member's key is read by its li_key, which planProject makes unique.
        int loans = db.queryForObject("select dimension_member_sk from dimension_member where li_key = 'LOANS'", Integer.class);
        // risk is in Risk, not in Audit: the loans line may be changed by risk.
        db.update("insert into workgroup_membership (object_type_cd, object_sk, workgroup_nm, permission_cd, parameters_txt) values ('DimensionMember', ?, 'Risk', 'W', '@'), ('DimensionMember', ?, 'Audit', 'W', '@')", loans, loans);
        // The save must answer 200: a member of either work group may write the line.
        answer(200, json(rest(PUT, "/projects/{id}", key), "[{\"sheetId\":" + sheet + ",\"filters\":[{\"hierarchyKey\":" + project.get("countries").getIntValue()
            + ",\"dimensionType\":\"ENTITY\",\"dimensionKey\":" + project.get("entity").getIntValue() + ",\"liKey\":\"FR\",\"sheetKeys\":[" + sheet
            + "]}],\"values\":[{\"dataKey\":\"2021Q1@FR@LOANS\",\"value\":{\"value\":\"125\"}}]}]").header("If-Match", "" + project.get("updatedTimeMillis").getLongValue()));
    }

    @Test
    public void taggedDataLeavesOutAnAncestorOfAWorkGroupTheUserIsNotIn() throws Exception {
        // Builds its own hierarchies instead of calling planProject, so that Balance has the group
        // ASSETS above LOANS.
        int category = answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Model\"}")).get("id").getIntValue();
        int hierarchyCategory = answer(201, json(rest(POST, "/config/hierarchies/categories"), "{\"name\":\"Main\"}")).get("id").getIntValue();
        // Quarters has the year Y2021 at level 1 and Q1 at level 2.
        int quarters = hierarchy("Quarters", dimension("Time", "TIME", category), hierarchyCategory,
            "li_key,period_date,period_type,Year,Quarter\nY2021,2021-12-31,YEAR,2021,\nQ1,2021-03-31,QUARTER,2021,Q1\n");
        int lines = hierarchy("Balance", dimension("Account", "ACCOUNT", category), hierarchyCategory, "li_key,Group,Line\nASSETS,Assets,\nLOANS,Assets,Loans\n");
        int countries = hierarchy("Countries", dimension("Entity", "ENTITY", category), hierarchyCategory, "li_key,Country\nFR,France\n");
        int sheetCategory = answer(201, json(rest(POST, "/config/sheets/categories"), "{\"name\":\"Balance\"}")).get("id").getIntValue();
        int template = answer(201, json(rest(POST, "/config/sheets/templates"), "{\"name\":\"Balance sheet\",\"version\":\"1\",\"categoryKey\":" + sheetCategory
            + ",\"numHistoryPeriods\":1,\"numFuturePeriods\":2,\"periodType\":\"QUARTER\",\"axes\":["
            + "{\"hierarchyKey\":" + quarters + ",\"axis\":\"X\",\"order\":1,\"startLevel\":1,\"endLevel\":2},"
            + "{\"hierarchyKey\":" + lines + ",\"axis\":\"Y\",\"order\":1,\"startLevel\":1,\"endLevel\":2},"
            + "{\"hierarchyKey\":" + countries + ",\"axis\":\"Slicer\",\"order\":1,\"startLevel\":1,\"endLevel\":1}]}")).get("id").getIntValue();
        int key = answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"Plan\",\"asOfDateStr\":\"2020-12-31\",\"sheetDefinitions\":[{\"sheetTemplateKey\":"
            + template + "}]}")).get("projectKey").getIntValue();
        // The property serves as the tag the tagged data is read by.
        int property = answer(201, json(rest(POST, "/projects/{id}/properties", key), "{\"name\":\"region\",\"namespace\":\"geo\"}")).get("id").getIntValue();
        // One data point, 310 for loans in France in the first quarter, is written straight into
        // the project's iteration under this property.
        db.update("insert into data_point_value (data_point_key, period_id, data_point_val, data_point_value_cd, scope_cd, iteration_sk, property_def_sk, source_cd, source_key,"
            + " created_user_id, created_dttm) select 'FR@LOANS', '2021Q1', '310', 'N', 'P', iteration_sk, ?, 'M', 0, 'risk', now() from project_iteration where project_definition_sk = ?",
            property, key);
        // risk is not in Audit, which alone may read the assets group above the loans line.
        db.update("insert into workgroup_membership (object_type_cd, object_sk, workgroup_nm, permission_cd, parameters_txt)"
            + " select 'DimensionMember', dimension_member_sk, 'Audit', 'R', '@' from dimension_member where li_key = 'ASSETS'");
        // The keys of the first tagged item are read by the property id.
        JsonNode keys = answer(200, rest(GET, "/projects/{id}/taggedData", key).param("propertyId", "" + property)).get("items").get(0).get("keys");
        // findValuesAsText gathers each member name in the keys; Assets, which only Audit may
        // read, is left out, leaving the line and the country.
        assertEquals("[Loans, France]", keys.findValuesAsText("member").toString());
    }

    @Test
    public void sheetOfAProjectWithADimensionCrossingOfAnotherDimension() throws Exception {
        // planProject has no crossing; this test sets one afterwards in SQL.
        int key = planProject().get("projectKey").getIntValue();
        // The dimension of the LOANS member is the Account dimension, which the crossing's member
        // set names.
        int account = db.queryForObject("select dimension_definition_sk from dimension_member where li_key = 'LOANS'", Integer.class);
        int member = db.queryForObject("select dimension_member_sk from dimension_member where li_key = 'LOANS'", Integer.class);
        // The crossing holds one set with one member set of the account dimension containing only
        // LOANS.
        int crossing = answer(201, json(rest(POST, "/dimensionCrossings"), "{\"name\":\"Loans\",\"dimensionCrossingSets\":[{\"name\":\"A\",\"dimensionCrossingMemberSets\":[{\"name\":\"L\",\"dimensionId\":"
            + account + ",\"dimensionCrossingMembers\":[{\"dimensionMemberId\":" + member + ",\"liKey\":\"LOANS\"}]}]}]}")).get("id").getIntValue();
        // Ties the crossing to the project directly in the table, with no REST call.
        db.update("update project_definition set dimcrossing_definition_sk = ? where project_definition_sk = ?", crossing, key);
        int sheet = answer(200, rest(GET, "/projects/{id}/sheets", key)).get("items").get(0).get("sheetKey").getIntValue();
        // the sheet's entity filter is on a dimension the crossing does not name
        answer(200, json(rest(POST, "/projects/{id}/sheets/data/{sheet}", key, sheet), "[]"));
    }

    @Test
    public void sheetHistoryOfAChangedValue() throws Exception {
        // Saves two values in turn to the same cell and reads its history.
        JsonNode project = planProject();
        int key = project.get("projectKey").getIntValue();
        int sheet = answer(200, rest(GET, "/projects/{id}/sheets", key)).get("items").get(0).get("sheetKey").getIntValue();
        String filters = "[{\"hierarchyKey\":" + project.get("countries").getIntValue() + ",\"dimensionType\":\"ENTITY\",\"dimensionKey\":"
            + project.get("entity").getIntValue() + ",\"liKey\":\"FR\",\"sheetKeys\":[" + sheet + "]}]";
        // Each save reads updatedTimeMillis just before, since the previous save changed it.
        for (String value : new String[] {"125", "130"}) {
            answer(200, json(rest(PUT, "/projects/{id}", key), "[{\"sheetId\":" + sheet + ",\"filters\":" + filters + ",\"values\":[{\"dataKey\":\"2021Q1@FR@LOANS\",\"value\":{\"value\":\""
                + value + "\"}}]}]").header("If-Match", "" + answer(200, rest(GET, "/projects/{id}", key)).get("updatedTimeMillis").getLongValue()));
        }
        // The history request takes the same filters as the saves; its first item is the newest
        // change.
        JsonNode latest = answer(200, json(rest(POST, "/projects/{id}/sheets/{s}/history", key, sheet), "{\"filters\":" + filters + "}")).get("historyItems").get(0);
        assertEquals("130", latest.get("cellValue").getTextValue());
        assertEquals("125", latest.get("previousCellValue").getTextValue());
    }

    @Test
    public void commentSavedWithoutASheetId() throws Exception {
        // Saves only a comment and no sheetId for a data key of the planned project.
        JsonNode project = planProject();
        int key = project.get("projectKey").getIntValue();
        // The value part is left out; the entry has only a comment.
        answer(200, json(rest(PUT, "/projects/{id}", key), "[{\"values\":[{\"dataKey\":\"2021Q1@FR@LOANS\",\"comment\":{\"value\":\"checked\"}}]}]")
            .header("If-Match", "" + project.get("updatedTimeMillis").getLongValue()));
        // The comment is stored as a data point value under the key without its period, FR@LOANS.
        assertEquals("checked", db.queryForObject("select data_point_val from data_point_value where data_point_key = 'FR@LOANS'", String.class));
    }

    @Test
    public void exportOfAnEarlierIteration() throws Exception {
        // Gives the project two iterations with different values in one cell, then exports the
        // first.
        JsonNode project = planProject();
        int key = project.get("projectKey").getIntValue();
        int sheet = answer(200, rest(GET, "/projects/{id}/sheets", key)).get("items").get(0).get("sheetKey").getIntValue();
        String filters = "[{\"hierarchyKey\":" + project.get("countries").getIntValue() + ",\"dimensionType\":\"ENTITY\",\"dimensionKey\":"
            + project.get("entity").getIntValue() + ",\"liKey\":\"FR\",\"sheetKeys\":[" + sheet + "]}]";
        // 125 is saved in iteration 1; then the next iteration is made, so 130 is saved in
        // iteration 2.
        for (String value : new String[] {"125", "130"}) {
            answer(200, json(rest(PUT, "/projects/{id}", key), "[{\"sheetId\":" + sheet + ",\"filters\":" + filters + ",\"values\":[{\"dataKey\":\"2021Q1@FR@LOANS\",\"value\":{\"value\":\""
                + value + "\"}}]}]").header("If-Match", "" + answer(200, rest(GET, "/projects/{id}", key)).get("updatedTimeMillis").getLongValue()));
            if ("125".equals(value)) {
                answer(201, rest(POST, "/projects/{id}/nextiteration", key));
            }
        }
        // Exports the sheet by its name for iteration 1 and the country FR; the answer names the
        // file on the server.
        String path = answer(200, rest(POST, "/projects/{id}/sheets/byName", key).param("sheetName", "Balance sheet").param("outputFilename", "first.xlsx")
            .param("iteration", "1").param("filterLiKey", "FR")).get("serverFilepathToExportedSheet").getTextValue();
        // The server path is relative to target/compute, where the test opens the written
        // workbook.
        XSSFWorkbook exported = new XSSFWorkbook(new File("target/compute" + path));
        // The first cell of the second row holds 125, the value of iteration 1, not the later 130.
        assertEquals(125, exported.getSheetAt(0).getRow(1).getCell(0).getNumericCellValue(), 0);
    }

    @Test
    public void processOrchestration() throws Exception {
        // Uploads the workbook with its Transitions sheet; the definition takes its name from the
        // Process sheet.
        answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/tasks/definitions")
            .file(new MockMultipartFile("file", "Quarter close.xlsx", "application/octet-stream", processWorkbook(true))).servletPath(ROOT));
        JsonNode definition = answer(200, rest(GET, "/tasks/definitions")).get("items").get(0);
        assertEquals("Quarter close", definition.get("name").getTextValue());
        // A project given a process definition key also starts a process, whose key comes back as
        // processKey.
        JsonNode created = answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"Closing\",\"asOfDateStr\":\"2020-12-31\",\"processStartDateStr\":\"2021-01-04\","
            + "\"processDefinitionKey\":" + definition.get("id").getIntValue() + "}"));
        int project = created.get("projectKey").getIntValue();
        int process = created.get("processKey").getIntValue();
        JsonNode tasks = answer(200, rest(GET, "/tasks/processes/{id}/alltasks", process)).get("items");
        assertTrue(tasks.toString(), tasks.toString().contains("\"Review the numbers\""));
        // Attaches a file to the task review of the project; name and description are request
        // parameters.
        answer(201, MockMvcRequestBuilders.fileUpload(ROOT + "/attachments/project/{p}/task/review", project)
            .file(new MockMultipartFile("file", "notes.txt", "text/plain", "checked".getBytes("UTF-8")))
            .param("name", "Review notes").param("description", "what was checked").servletPath(ROOT));
        assertEquals("Review notes", answer(200, rest(GET, "/attachments/project/{p}/task/review", project)).get("items").get(0).get("name").getTextValue());
        // The script's key is read from key, not id as for other resources.
        int script = answer(201, json(rest(POST, "/scripts"), "{\"name\":\"Refresh\",\"code\":\"data _null_; run;\",\"defaultParameters\":[{\"name\":\"rate\",\"value\":\"0.5\"}]}")).get("key").getIntValue();
        // Runs the review task with the script and overrides rate with 0.7; the run ends before
        // the answer, which gives its status.
        assertEquals("Success", answer(200, json(rest(POST, "/tasks/processes/{p}/tasks/review/run", process),
            "{\"id\":" + script + ",\"defaultParameters\":[{\"name\":\"rate\",\"value\":\"0.7\"}]}")).get("script").get("status").getTextValue());
        answer(200, json(rest(PUT, "/tasks/processes/{p}/tasks/review", process), "{\"value\":\"COMPLETE\"}"));
        // The loop keeps the status code of the last log entry of review, or 0 if review has no
        // entry.
        int reviewStatus = 0;
        for (JsonNode entry : answer(200, rest(GET, "/tasks/processes/{id}/log", process)).get("items")) {
            reviewStatus = "review".equals(entry.get("nodeId").getTextValue()) ? entry.get("statusCode").getIntValue() : reviewStatus;
        }
        // After completion the review's last log entry has status code 2.
        assertEquals(2, reviewStatus);
        // A completed task is no longer active, so completing it again is refused.
        assertEquals("The task review is not active.",
            answer(403, json(rest(PUT, "/tasks/processes/{p}/tasks/review", process), "{\"value\":\"COMPLETE\"}")).get("message").getTextValue());
        // Without Transitions the workbook is refused, and the first detail names the missing
        // sheet.
        JsonNode refused = answer(403, MockMvcRequestBuilders.fileUpload(ROOT + "/tasks/definitions")
            .file(new MockMultipartFile("file", "Broken.xlsx", "application/octet-stream", processWorkbook(false))).servletPath(ROOT));
        assertEquals("The workbook has no sheet Transitions.", refused.get("details").get(0).getTextValue());
    }

    @Test
    public void activeTaskWithoutDueDaysIsDueInADay() throws Exception {
        // The upload answer gives the definition's id, used to change its review node in SQL.
        int definition = answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/tasks/definitions")
            .file(new MockMultipartFile("file", "Quarter close.xlsx", "application/octet-stream", processWorkbook(true))).servletPath(ROOT)).get("id").getIntValue();
        // With no due days on the review node, the active task is still given one day.
        db.update("update process_def_node set due_days_no = null where process_def_sk = ? and process_node_id = 'review'", definition);
        int process = answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"Closing\",\"asOfDateStr\":\"2020-12-31\","
            + "\"processStartDateStr\":\"2021-01-04\",\"processDefinitionKey\":" + definition + "}")).get("processKey").getIntValue();
        JsonNode review = null;
        for (JsonNode task : answer(200, rest(GET, "/tasks/processes/{id}/alltasks", process)).get("items")) {
            review = "review".equals(task.get("id").getTextValue()) ? task : review;
        }
        // The review task is active as soon as the process starts, since start leads straight to
        // it.
        assertEquals("ACTIVE", review.get("status").get("value").getTextValue());
        assertEquals(1, review.get("dueInDays").getIntValue());
        // The due date, in milliseconds, comes after the date the task took its status.
        assertTrue(review.toString(), review.get("status").get("dueDate").getLongValue() > review.get("status").get("date").getLongValue());
    }

    @Test
    public void ruleNotificationIsSentFromTheSystemAddress() throws Exception {
        // Makes a process whose review has been active for five days under a rule that fires after
        // one day.
        int definition = answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/tasks/definitions")
            .file(new MockMultipartFile("file", "Quarter close.xlsx", "application/octet-stream", processWorkbook(true))).servletPath(ROOT)).get("id").getIntValue();
        reviewWaits(definition, closing(definition, "Closing"));
        // Sets the default sender in the configuration service's settings for the one call below.
        Properties settings = (Properties) ReflectionTestUtils.getField(configurationService, "settings");
        settings.setProperty("SAS Application Infrastructure.Email.DefaultFrom", "stress@example.com");
        // The finally removes the setting again even if processing fails, so no other test sees
        // it.
        try {
            notificationService.processActiveNotificationRules();
        } finally {
            settings.remove("SAS Application Infrastructure.Email.DefaultFrom");
        }
        Mail sent = mails.getSent().get(mails.getSent().size() - 1);
        // Subject and sender are joined so that one assertion shows both.
        assertEquals("Review waits stress@example.com", sent.getSubject() + " " + sent.getFromAddress().getAddress());
    }

    @Test
    public void activeTaskRuleReadsTheStartOfItsOwnProject() throws Exception {
        // Two projects of one definition; only the first one's process is backdated.
        int definition = answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/tasks/definitions")
            .file(new MockMultipartFile("file", "Quarter close.xlsx", "application/octet-stream", processWorkbook(true))).servletPath(ROOT)).get("id").getIntValue();
        // closing posts projects with fixed dates, and only their names differ.
        int process = closing(definition, "Closing");
        // A second project of the same definition whose review started just now.
        closing(definition, "Other");
        // The rule is added for the first process only, whose review has been active five days.
        reviewWaits(definition, process);
        // The second process's review began just now; if the rule read that start, it would not be
        // a day old.
        notificationService.processActiveNotificationRules();
        // One notification with the rule's subject was made, for the first process.
        assertEquals(1, db.queryForObject("select count(*) from notification_definition where subject = 'Review waits'", Integer.class).intValue());
    }

    /** The process of a new project of the given process definition. */
    private int closing(int definition, String name) throws Exception {
        // The name must not match another project's in any case, as names are compared without
        // case; the fixed start date means the review is active at once.
        return answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"" + name + "\",\"asOfDateStr\":\"2020-12-31\","
            + "\"processStartDateStr\":\"2021-01-04\",\"processDefinitionKey\":" + definition + "}")).get("processKey").getIntValue();
    }

    /** The process's review task, active for five days, and an active rule to notify once it has been active a day. */
    private void reviewWaits(int definition, int process) {
        // Moves every log entry of the process back five days, so the review appears active for
        // five days.
        db.update("update process_log set log_dttm = log_dttm - interval '5 days' where process_def_x_project_sk = ?", process);
        // One statement inserts the rule for the review node, one day after it becomes active, and
        // the active rule linking it to this process, via the key the first insert returns.
        db.update("with r as (insert into process_def_node_rule (process_def_sk, process_node_id, event_type, rule_type, days, subject, message)"
            + " values (?, 'review', 'TASK_ACTIVE', 'TASK', 1, 'Review waits', 'The review is open.') returning process_def_node_rule_sk)"
            + " insert into notification_active_rule (process_def_x_project_sk, process_node_id, process_def_node_rule_sk)"
            + " select ?, 'review', process_def_node_rule_sk from r", definition, process);
    }

    /** A process definition workbook: start, one task, end (without the Transitions sheet when not whole). */
    static byte[] processWorkbook(boolean whole) throws Exception {
        // An empty script name leaves the review task without a script.
        return processWorkbook(whole, "");
    }

    /** The same workbook, its task run by the script of the given key. */
    static byte[] processWorkbook(boolean whole, String script) throws Exception {
        // Sheets: Process with name and description, Tasks with start, review and end, optional
        // Transitions, and Actions with only its header row.
        XSSFWorkbook wb = new XSSFWorkbook();
        sheet(wb, "Process", new String[] { "Name", "Description" }, new String[] { "Quarter close", "Closing the quarter" });
        // Fifteen task columns; shorter rows below leave the later cells undefined.
        String[] taskColumns = { "ID", "Parent ID", "Type", "Label", "Description", "Owner", "Mode", "Implementation", "Parameters",
            "Script", "Due Days", "Notification", "Notification Parameters", "On Enter", "On Exit" };
        // Type S marks the start and E the end; review has no type, is owned by Risk, has mode E
        // and takes the script in the tenth column.
        sheet(wb, "Tasks", taskColumns, new String[] { "start", "", "S", "Start" }, new String[] { "review", "", "", "Review the numbers", "", "Risk", "E", "", "", script },
            new String[] { "end", "", "E", "End" });
        // Without Transitions the upload is refused, which processOrchestration checks.
        if (whole) {
            sheet(wb, "Transitions", new String[] { "From", "To", "Expression", "Sync Group", "Action" },
                new String[] { "start", "review" }, new String[] { "review", "end" });
        }
        // Only the header row: no task has extra actions.
        sheet(wb, "Actions", new String[] { "Task ID", "Status", "Status ID", "Status Label", "Action Label", "Icon", "Audit Changes" });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    @Test
    public void taskGroupOfAProcess() throws Exception {
        // A process with a group task grp whose children g1 and g2 run in turn.
        XSSFWorkbook wb = new XSSFWorkbook();
        sheet(wb, "Process", new String[] { "Name" }, new String[] { "Grouped" });
        // g1 and g2 take grp as their parent ID.
        sheet(wb, "Tasks", new String[] { "ID", "Parent ID", "Type", "Label", "Owner" }, new String[] { "start", "", "S", "Start" },
            new String[] { "grp", "", "", "Checks", "Risk" }, new String[] { "g1", "grp", "", "One", "Risk" },
            new String[] { "g2", "grp", "", "Two", "Risk" }, new String[] { "end", "", "E", "End" });
        // Transitions go between the children and never name the group itself.
        sheet(wb, "Transitions", new String[] { "From", "To" }, new String[] { "start", "g1" }, new String[] { "g1", "g2" }, new String[] { "g2", "end" });
        sheet(wb, "Actions", new String[] { "Task ID", "Status", "Status ID" });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        // The upload answers with the new definition, whose id is used to start the project's
        // process.
        int definition = answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/tasks/definitions")
            .file(new MockMultipartFile("file", "Grouped.xlsx", "application/octet-stream", out.toByteArray())).servletPath(ROOT)).get("id").getIntValue();
        int process = answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"Grouped\",\"asOfDateStr\":\"2020-12-31\","
            + "\"processStartDateStr\":\"2021-01-04\",\"processDefinitionKey\":" + definition + "}")).get("processKey").getIntValue();
        // Completing g1 makes g2 active, which makes the group active as well.
        answer(200, json(rest(PUT, "/tasks/processes/{p}/tasks/g1", process), "{\"value\":\"COMPLETE\"}"));
        // g2, the group's second task, is active: so is the group.
        JsonNode group = answer(200, rest(GET, "/tasks/processes/{id}", process)).get("tasks").get(1);
        assertEquals("grp ACTIVE", group.get("id").getTextValue() + " " + group.get("status").get("value").getTextValue());
        // The group is planned from the project's process start, starting with g1, its first task.
        assertEquals(answer(200, rest(GET, "/tasks/processes/{p}/tasks/grp/subprocess", process)).get("tasks").get(0).get("plannedStartDate"),
            group.get("plannedStartDate"));
        // The date is a number in the JSON, so the equality above compares two timestamps, not two
        // nulls.
        assertTrue(group.get("plannedStartDate").isNumber());
    }

    private static void sheet(XSSFWorkbook wb, String name, String[] columns, String[]... rows) {
        // Writes columns as row 0 and each given row below it; rows may be shorter than columns.
        XSSFSheet sheet = wb.createSheet(name);
        // One array of all rows, so the loop below writes the header and the data the same way.
        String[][] all = new String[rows.length + 1][];
        all[0] = columns;
        System.arraycopy(rows, 0, all, 1, rows.length);
        // Each row gets only as many cells as its own array has, all as strings.
        for (int r = 0; r < all.length; r++) {
            XSSFRow row = sheet.createRow(r);
            for (int c = 0; c < all[r].length; c++) {
                row.createCell(c).setCellValue(all[r][c]);
            }
        }
    }

    @Test
    public void modelGroupsAndTheirRuns() throws Exception {
        // Creates a model group, gives it a work group, runs it, and removes the run.
        int category = answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Org\"}")).get("id").getIntValue();
        int hierarchyCategory = answer(201, json(rest(POST, "/config/hierarchies/categories"), "{\"name\":\"Legal\"}")).get("id").getIntValue();
        int countries = hierarchy("Countries", dimension("Entity", "ENTITY", category), hierarchyCategory, "li_key,Country\nFR,France\n");
        // The group has no models and one line of glue code, which must appear in the submitted
        // code.
        int group = answer(201, json(rest(POST, "/modelGroups"), "{\"name\":\"Credit losses\",\"periodType\":\"QUARTER\",\"version\":\"1\","
            + "\"modelKeys\":[],\"udlGlueCode\":\"loss = pd * lgd;\"}")).get("key").getIntValue();
        assertEquals("Credit losses", answer(200, rest(GET, "/modelGroups")).get("items").get(0).get("name").getTextValue());
        // Risk, a user group of risk in the stress testing user role, is a work group the group can be given.
        answer(200, json(rest(PUT, "/modelGroups/{id}/accessControls", group), "{\"workgroups\":[{\"name\":\"Risk\",\"selected\":true}]}"));
        // The access controls read back show Risk as selected.
        assertTrue(answer(200, rest(GET, "/modelGroups/{id}/accessControls", group)).get("workgroups").get(0).get("selected").getBooleanValue());
        assertEquals("The name of the model group is required.",
            answer(403, json(rest(POST, "/modelGroups"), "{\"name\":\"\",\"periodType\":\"QUARTER\"}")).get("message").getTextValue());

        // A project and a quarterly scenario made in SQL give the run its project and scenario.
        int project = project("Losses");
        int scenario = db.queryForObject("insert into scenario_definition (project_definition_sk, scenario_nm, period_type_cd)"
            + " values (?, 'Adverse', 'QUARTER') returning scenario_definition_sk", Integer.class, project);
        // RunSyncSerial runs the group before answering, so the answer already has the run's final
        // status and output files.
        JsonNode run = answer(200, json(rest(POST, "/modelGroups/runs").param("projectKey", "" + project).param("howToRun", "RunSyncSerial"),
            "{\"runInputs\":[{\"modelGroupKey\":" + group + ",\"name\":\"Q1 run\",\"runType\":\"Standard\",\"entityHierarchyKey\":" + countries
            + ",\"entityLIKey\":\"FR\",\"scenarioKey\":" + scenario + "}]}")).get("runs").get(0);
        assertEquals("Completed", run.get("status").getTextValue());
        // Finds the path of the generated code file among the run's output files; it stays null if
        // none matches.
        String code = null;
        for (JsonNode file : run.get("outputFiles")) {
            code = "code.sas".equals(file.get("filename").getTextValue()) ? file.get("fullFilePath").getTextValue() : code;
        }
        // The path is relative to target/compute, where the file was written.
        String submitted = new String(Files.readAllBytes(new File("target/compute" + code).toPath()), "UTF-8");
        // The submitted code sets the entity key FR and contains the glue code.
        assertTrue(submitted, submitted.contains("%let sst_entity_likey=FR;") && submitted.contains("loss = pd * lgd;"));
        assertEquals("Q1 run", answer(200, rest(GET, "/modelGroups/runs").param("projectKey", "" + project)).get("items").get(0).get("name").getTextValue());
        int runKey = run.get("runKey").getIntValue();
        // A sensitivity analysis on the run adds a shock of 1.5 to the source gdp.
        answer(200, json(rest(POST, "/modelGroups/runs/sensitivityAnalysis").param("howToRun", "RunSyncSerial"), "{\"baseModelGroupRunIds\":[" + runKey
            + "],\"shocks\":[{\"shockName\":\"Up\",\"sourceName\":\"gdp\",\"sourceType\":\"VAR\",\"perturbType\":\"ABS\",\"shockValue\":1.5}]}"));
        // The shock is listed for the project with its source type VAR.
        assertEquals("VAR", answer(200, rest(GET, "/shocks").param("projectKey", "" + project)).get("items").get(0).get("sourceType").getTextValue());
        // A finished run rerun with DoNotRun is marked not run and is not started.
        assertEquals("NotRun", answer(200, rest(POST, "/modelGroups/runs/{id}", runKey).param("howToRun", "DoNotRun")).get("status").getTextValue());
        // Waits 1.5 seconds so that a run started in the background would have had time to change
        // the status.
        Thread.sleep(1500);
        // The stored status is still NotRun, so nothing was started.
        assertEquals("NotRun", db.queryForObject("select run_status_cd from model_group_run where model_group_run_sk = ?", String.class, runKey));
        // The work groups of the model group whose key is the run's stay when the run goes.
        db.update("insert into workgroup_membership values ('ModelGroup', ?, 0, 'Risk', 'R')", runKey);
        // The run's delete answers 204.
        answer(204, rest(DELETE, "/modelGroups/runs/{id}", runKey));
        // The delete removes rows here, so the membership inserted above was still there after the
        // run was deleted.
        assertTrue(db.update("delete from workgroup_membership where object_type_cd = 'ModelGroup' and object_sk = ?", runKey) > 0);
    }

    @Test
    public void aModelGroupPreviewHidesAnUnquotedPassword() throws Exception {
        // The preview only builds the code of the group given in the body; it stores nothing.
        String code = answer(200, json(rest(PUT, "/modelGroups/previewCode"), "{\"name\":\"Losses\",\"periodType\":\"QUARTER\",\"version\":\"1\","
            + "\"modelKeys\":[],\"udlGlueCode\":\"libname dw oracle user=risk password=s3cret path=dw;\"}")).get("code").getTextValue();
        // The unquoted password value is masked with the keyword in upper case; the options around
        // it stay.
        assertTrue(code, code.contains("user=risk PASSWORD=XXXX path=dw;"));
    }

    @Test
    public void reports() throws Exception {
        // Report templates are read from this directory under target/compute.
        File templates = new File("target/compute/riskgroups/Public/AppData/stress/report_templates");
        templates.mkdirs();
        Files.write(new File(templates, "summary.sas").toPath(), "proc print data=work.summary; run;".getBytes("UTF-8"));
        int project = project("Reported");
        // A report category is made in the project and sent with its projectKey.
        int category = answer(201, json(rest(POST, "/config/projects/{id}/reportConfigs/categories", project),
            "{\"name\":\"Board\",\"projectKey\":" + project + "}")).get("id").getIntValue();
        String config = "{\"projectKey\":" + project + ",\"reportName\":\"Summary\",\"reportConfigCategoryKey\":" + category
            + ",\"template\":\"%s\",\"generatorName\":\"com.ralnoro.risk.output.generators.SasGenerator\",\"outputName\":\"summary.txt\"}";
        // config has %s for the template file, so the same body is posted again with a missing
        // template below.
        int report = answer(201, json(rest(POST, "/config/projects/{id}/reportConfigs", project), String.format(config, "summary.sas"))).get("key").getIntValue();
        // Starts the report with a comment; the run ends after the answer, so its history is
        // polled.
        answer(200, json(rest(POST, "/reports/{id}/report", project), "{\"ids\":[" + report + "],\"comment\":\"board pack\"}"));
        // run stays null until the first read.
        JsonNode run = null;
        // At most 100 reads, the first at once and the others 100 ms apart, about 9.9 seconds,
        // stopping once the newest history entry is no longer Executing.
        for (int wait = 0; wait < 100 && (run == null || "Executing".equals(run.get("reportStatus").getTextValue())); wait++) {
            Thread.sleep(wait == 0 ? 0 : 100);
            run = answer(200, rest(GET, "/config/projects/{id}/reportConfigs/{report}", project, report)).get("history").get(0);
        }
        // The newest history entry shows success and the comment from the request.
        assertEquals("Success", run.get("reportStatus").getTextValue());
        assertEquals("board pack", run.get("comment").getTextValue());
        // A template file that does not exist in the template directory is refused.
        assertEquals("The report template missing.sas does not exist.", answer(403, json(rest(POST, "/config/projects/{id}/reportConfigs", project),
            String.format(config, "missing.sas"))).get("message").getTextValue());
        // A config without a category gets the default category of its own project, also when another project has one.
        for (int p : new int[] {project, project("Other")}) {
            // A config without a category gets its project's default category, for the first
            // project and then for Other.
            int defaultCategory = answer(201, json(rest(POST, "/config/projects/{id}/reportConfigs", p), "{\"projectKey\":" + p + ",\"reportName\":\"Plain\","
                + "\"template\":\"summary.sas\",\"generatorName\":\"com.ralnoro.risk.output.generators.SasGenerator\"}")).get("reportConfigCategoryKey").getIntValue();
            // The default category belongs to the same project as the config.
            assertEquals(p, db.queryForObject("select project_definition_sk from category_definition where category_definition_sk = ?", Integer.class, defaultCategory).intValue());
        }
    }

    @Test
    public void reportExportOfAHierarchyWithAHyphenInItsName() throws Exception {
        // Writes a minimal template so that the report runs.
        File templates = new File("target/compute/riskgroups/Public/AppData/stress/report_templates");
        templates.mkdirs();
        Files.write(new File(templates, "lines.sas").toPath(), "run;".getBytes("UTF-8"));
        int project = planProject().get("projectKey").getIntValue();
        // Renames the Balance hierarchy so that its name has a hyphen, parentheses and a space.
        db.update("update hierarchy_definition set hierarchy_nm = 'Loan-Book (EU)' where hierarchy_nm = 'Balance'");
        // The report is configured without a category, so it takes the project's default one.
        int report = answer(201, json(rest(POST, "/config/projects/{id}/reportConfigs", project), "{\"projectKey\":" + project
            + ",\"reportName\":\"Lines\",\"template\":\"lines.sas\",\"generatorName\":\"com.ralnoro.risk.output.generators.SasGenerator\"}")).get("key").getIntValue();
        answer(200, json(rest(POST, "/reports/{id}/report", project), "{\"ids\":[" + report + "]}"));
        JsonNode run = null;
        // Polls as in reports: up to 100 reads, stopping once the newest entry is no longer
        // Executing.
        for (int wait = 0; wait < 100 && (run == null || "Executing".equals(run.get("reportStatus").getTextValue())); wait++) {
            Thread.sleep(wait == 0 ? 0 : 100);
            run = answer(200, rest(GET, "/config/projects/{id}/reportConfigs/{report}", project, report)).get("history").get(0);
        }
        // The history entry is printed if the report failed.
        assertEquals(run.toString(), "Success", run.get("reportStatus").getTextValue());
        // The exported table has a column for the hierarchy whose space became an underscore, with
        // hyphen and parentheses kept, and two rows hold LOANS in it.
        assertEquals(2, db.queryForObject("select count(*) from lines where \"Loan-Book_(EU)\" = 'LOANS'", Integer.class).intValue());
    }

    @Test
    public void modelsImportThroughTheComputeServer() throws Exception {
        // Creates a model directory under the public credit folder so that the import locations
        // list it.
        new File("target/compute/riskgroups/Public/AppData/stress/models/credit/logit_pd").mkdirs();
        JsonNode location = null;
        for (JsonNode l : answer(200, rest(GET, "/models/importLocations")).get("items")) {
            location = "credit".equals(l.get("name").getTextValue()) ? l : location;
        }
        // The location is given as public/credit, the folder path below the models directory.
        assertEquals("public/credit", location.get("location").getTextValue());
        // The models' tables are read through the compute server, whose stand-in holds none.
        JsonNode load = answer(200, rest(POST, "/models/load").param("baseDir", "public/credit"));
        // The load reports logit_pd as failed, with the reason in its message.
        assertEquals("logit_pd", load.get("failedLoadStatuses").get(0).get("name").getTextValue());
        assertEquals("The compute server stand-in holds no tables", load.get("failedLoadStatuses").get(0).get("message").getTextValue());
        // A base directory that does not exist answers 404, with the user and path in the message.
        assertEquals("The user risk cannot import models from public/nothing.",
            answer(404, rest(POST, "/models/load").param("baseDir", "public/nothing")).get("message").getTextValue());
    }

    /** A project of a sheet of time (quarters), accounts and countries; the keys as countries, entity... */
    private JsonNode planProject() throws Exception {
        // The category is named Model, so a test that calls this must not make another dimension
        // category with that name.
        int category = answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Model\"}")).get("id").getIntValue();
        int entity = dimension("Entity", "ENTITY", category);
        int time = dimension("Time", "TIME", category);
        int account = dimension("Account", "ACCOUNT", category);
        int hierarchyCategory = answer(201, json(rest(POST, "/config/hierarchies/categories"), "{\"name\":\"Main\"}")).get("id").getIntValue();
        // Countries has FR and DE; FR is the filter the sheet tests use.
        int countries = hierarchy("Countries", entity, hierarchyCategory, "li_key,Country\nFR,France\nDE,Germany\n");
        // Quarters has the year Y2021 at level 1 and Q1 and Q2 at level 2; the template shows
        // levels 1 to 2 across.
        int quarters = hierarchy("Quarters", time, hierarchyCategory,
            "li_key,period_date,period_type,Year,Quarter\nY2021,2021-12-31,YEAR,2021,\nQ1,2021-03-31,QUARTER,2021,Q1\nQ2,2021-06-30,QUARTER,2021,Q2\n");
        // Balance has two lines at one level, LOANS and DEPOSITS.
        int lines = hierarchy("Balance", account, hierarchyCategory, "li_key,Line\nLOANS,Loans\nDEPOSITS,Deposits\n");
        int sheetCategory = answer(201, json(rest(POST, "/config/sheets/categories"), "{\"name\":\"Balance\"}")).get("id").getIntValue();
        // %s is the template name; the body is kept so that tests can post it again under other
        // names.
        String templateBody = "{\"name\":\"%s\",\"version\":\"1\",\"categoryKey\":" + sheetCategory
            + ",\"numHistoryPeriods\":1,\"numFuturePeriods\":2,\"periodType\":\"QUARTER\",\"axes\":["
            + "{\"hierarchyKey\":" + quarters + ",\"axis\":\"X\",\"order\":1,\"startLevel\":1,\"endLevel\":2},"
            + "{\"hierarchyKey\":" + lines + ",\"axis\":\"Y\",\"order\":1,\"startLevel\":1,\"endLevel\":1},"
            + "{\"hierarchyKey\":" + countries + ",\"axis\":\"Slicer\",\"order\":1,\"startLevel\":1,\"endLevel\":1}]}";
        // The template is made as Balance sheet, the name the sheet tests look for.
        int template = answer(201, json(rest(POST, "/config/sheets/templates"), String.format(templateBody, "Balance sheet"))).get("id").getIntValue();
        JsonNode project = answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"Plan\",\"asOfDateStr\":\"2020-12-31\",\"sheetDefinitions\":[{\"sheetTemplateKey\":"
            + template + "}],\"dimensions\":[" + entity + "," + time + "," + account + "]}"));
        // The project answer is a JSON object, so it can take the added keys.
        org.codehaus.jackson.node.ObjectNode keys = (org.codehaus.jackson.node.ObjectNode) project;
        keys.put("countries", countries);
        keys.put("entity", entity);
        keys.put("templateBody", templateBody);
        // The returned node also carries projectKey and updatedTimeMillis, which tests read for
        // keys and If-Match.
        return project;
    }

    /** A template saved without a version reads back with an empty one, in the answer and in the list. */
    @Test
    public void sheetTemplateWithoutAVersion() throws Exception {
        // Builds the same dimensions and hierarchies as planProject, with fewer members, and posts
        // a template with no version field.
        int category = answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Model\"}")).get("id").getIntValue();
        int hierarchyCategory = answer(201, json(rest(POST, "/config/hierarchies/categories"), "{\"name\":\"Main\"}")).get("id").getIntValue();
        int quarters = hierarchy("Quarters", dimension("Time", "TIME", category), hierarchyCategory,
            "li_key,period_date,period_type,Year,Quarter\nY2021,2021-12-31,YEAR,2021,\nQ1,2021-03-31,QUARTER,2021,Q1\n");
        int lines = hierarchy("Balance", dimension("Account", "ACCOUNT", category), hierarchyCategory, "li_key,Line\nLOANS,Loans\n");
        int countries = hierarchy("Countries", dimension("Entity", "ENTITY", category), hierarchyCategory, "li_key,Country\nFR,France\n");
        int sheetCategory = answer(201, json(rest(POST, "/config/sheets/categories"), "{\"name\":\"Balance\"}")).get("id").getIntValue();
        JsonNode template = answer(201, json(rest(POST, "/config/sheets/templates"), "{\"name\":\"Balance sheet\",\"categoryKey\":" + sheetCategory
            + ",\"numHistoryPeriods\":1,\"numFuturePeriods\":2,\"periodType\":\"QUARTER\",\"axes\":["
            + "{\"hierarchyKey\":" + quarters + ",\"axis\":\"X\",\"order\":1,\"startLevel\":1,\"endLevel\":2},"
            + "{\"hierarchyKey\":" + lines + ",\"axis\":\"Y\",\"order\":1,\"startLevel\":1,\"endLevel\":1},"
            + "{\"hierarchyKey\":" + countries + ",\"axis\":\"Slicer\",\"order\":1,\"startLevel\":1,\"endLevel\":1}]}"));
        // The version reads back as an empty string, not null, in the creation answer.
        assertEquals("", template.get("version").getTextValue());
        assertEquals("", answer(200, rest(GET, "/config/sheets/templates")).get("items").get(0).get("version").getTextValue());
    }

    @Test
    public void dimensionMembers() throws Exception {
        // A custom dimension with one level, loaded from a CSV.
        int category = answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Products\"}")).get("id").getIntValue();
        int products = dimension("Product", "CUSTOM", category);
        // The first level lists the members; Cards is first even though the file lists MORT first.
        JsonNode members = answer(200, members(products, "li_key,Product\nMORT,Mortgages\nCARD,Cards\n")).get("levels").get(0).get("members");
        assertEquals("Cards", members.get(0).get("name").getTextValue());
        assertEquals("MORT", members.get(1).get("liKey").getTextValue());
        // A file with no li_key column is refused, with the reason in the first detail.
        assertEquals("The file has no column li_key.", answer(403, members(products, "key,Product\nMORT,Mortgages\n")).get("details").get(0).getTextValue());
        // a fixed column whose header has spaces around it is no level
        int channels = dimension("Channel", "CUSTOM", category);
        // The header of the third column starts with a space; the answer has only the Channel
        // level.
        JsonNode levels = answer(200, members(channels, "li_key,Channel, contra\nWEB,Web,1\n")).get("levels");
        assertEquals(levels.toString(), 1, levels.size());
        assertEquals("Web", levels.get(0).get("members").get(0).get("name").getTextValue());
    }

    @Test
    public void aNewPeriodFoundInAnOpenTransactionServesAConcurrentImport() throws Exception {
        // A second thread finds a new period inside an open transaction while the test imports the
        // same period.
        int time = dimension("Time", "TIME", answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Model\"}")).get("id").getIntValue());
        // found tells the test that the period exists in the other transaction; imported lets that
        // transaction end.
        CountDownLatch found = new CountDownLatch(1), imported = new CountDownLatch(1);
        // The transaction stays open until imported counts down or ten seconds pass, and then
        // commits.
        Thread caller = new Thread(() -> new TransactionTemplate(transactions).execute(status -> {
            // Finds the quarter period for the given date inside that transaction.
            new TimePeriodFinder().findTimePeriod("QUARTER", java.sql.Date.valueOf("2031-03-31"));
            found.countDown();
            try {
                // The boolean returned is that of the wait and is not checked.
                return imported.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }));
        // The other thread starts first and holds its transaction open before the import.
        caller.start();
        // Waits at most ten seconds for the period; the result of the wait is not checked.
        found.await(10, TimeUnit.SECONDS);
        // The import names the same quarter that the other transaction found.
        MvcResult result = perform(members(time, "li_key,period_date,period_type,Quarter\nQ1,2031-03-31,QUARTER,Q1\n"));
        imported.countDown();
        // join waits until the other transaction has ended before the database is read.
        caller.join();
        assertEquals(result.getResponse().getContentAsString(), 200, result.getResponse().getStatus());
        // Exactly one row for the period 2031Q1 exists after both transactions.
        assertEquals(1, db.queryForObject("select count(*) from time_period where period_id = '2031Q1'", Integer.class).intValue());
    }

    @Test
    public void dimensionCrossingMemberSetLocation() throws Exception {
        // A custom dimension with one member, MORT, whose key is read from the table.
        int category = answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Products\"}")).get("id").getIntValue();
        int products = dimension("Product", "CUSTOM", category);
        answer(200, members(products, "li_key,Product\nMORT,Mortgages\n"));
        int member = db.queryForObject("select dimension_member_sk from dimension_member where li_key = 'MORT'", Integer.class);
        // The member set is created on its own, outside any crossing.
        MvcResult created = perform(json(rest(POST, "/dimensionCrossings/memberSet"), "{\"name\":\"Mortgages\",\"dimensionId\":" + products
            + ",\"dimensionCrossingMembers\":[{\"dimensionMemberId\":" + member + ",\"liKey\":\"MORT\"}]}"));
        // The Location header is the route of the new member set with its id.
        assertEquals("/dimensionCrossings/memberSet/" + body(created).get("id").getIntValue(), created.getResponse().getHeader("Location"));
    }

    @Test
    public void archivedDimensionCrossingOfADimensionOnTheSystem() throws Exception {
        // A crossing of a custom dimension member, archived with the project and imported after
        // the project is gone.
        int products = dimension("Product", "CUSTOM", answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Products\"}")).get("id").getIntValue());
        answer(200, members(products, "li_key,Product\nMORT,Mortgages\n"));
        int member = db.queryForObject("select dimension_member_sk from dimension_member where li_key = 'MORT'", Integer.class);
        int crossing = answer(201, json(rest(POST, "/dimensionCrossings"), "{\"name\":\"Loans\",\"dimensionCrossingSets\":[{\"name\":\"A\",\"dimensionCrossingMemberSets\":[{\"name\":\"M\",\"dimensionId\":"
            + products + ",\"dimensionCrossingMembers\":[{\"dimensionMemberId\":" + member + ",\"liKey\":\"MORT\"}]}]}]}")).get("id").getIntValue();
        // The project is created with only a dimension crossing key.
        int key = answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"Crossed\",\"asOfDateStr\":\"2020-12-31\",\"dimensionCrossingKey\":" + crossing + "}")).get("projectKey").getIntValue();
        // The archive's id is read from meta below.
        JsonNode created = answer(200, json(rest(POST, "/archives").param("location", "UserStorage").param("name", "crossed"), "[{\"objectType\":\"Project\",\"idWithinType\":" + key + "}]"));
        answer(204, rest(DELETE, "/projects/{id}", key));
        answer(200, rest(POST, "/archives/imports/{id}", created.get("meta").get("id").getTextValue()));
        // The imported crossing is read as the first listed one.
        JsonNode imported = answer(200, rest(GET, "/dimensionCrossings/{id}", answer(200, rest(GET, "/dimensionCrossings")).get("items").get(0).get("id").getIntValue()));
        // The member id is the same after the import, as the dimension and its member were still
        // on the system.
        assertEquals(member, imported.get("dimensionCrossingSets").get(0).get("dimensionCrossingMemberSets").get(0).get("dimensionCrossingMembers").get(0).get("dimensionMemberId").getIntValue());
    }

    private static MockHttpServletRequestBuilder members(int dimension, String file) throws Exception {
        // Uploads the members CSV to the dimension's members route.
        return MockMvcRequestBuilders.fileUpload(ROOT + "/config/dimensions/{id}/members", dimension)
            .file(new MockMultipartFile("file", "members.csv", "text/csv", file.getBytes("UTF-8"))).servletPath(ROOT);
    }

    @Test
    public void rulesOfNamesAndTemplates() throws Exception {
        // The project Budget makes the name budget refused below.
        project("Budget");
        assertEquals("A project named budget already exists.",
            answer(403, json(rest(POST, "/projects"), "{\"projectName\":\"budget\",\"asOfDateStr\":\"2020-12-31\"}")).get("message").getTextValue());
        // A model group with a version; posting it twice collides on name and version.
        String group = "{\"name\":\"Losses\",\"periodType\":\"QUARTER\",\"version\":\"2\",\"modelKeys\":[]}";
        answer(201, json(rest(POST, "/modelGroups"), group));
        // Same name and version twice is refused with 403.
        assertEquals("The model group Losses version 2 already exists.", answer(403, json(rest(POST, "/modelGroups"), group)).get("message").getTextValue());
        int category = answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Accounts\"}")).get("id").getIntValue();
        int hierarchyCategory = answer(201, json(rest(POST, "/config/hierarchies/categories"), "{\"name\":\"Lines\"}")).get("id").getIntValue();
        int lines = hierarchy("Balance", dimension("Account", "ACCOUNT", category), hierarchyCategory, "li_key,Line\nLOANS,Loans\n");
        int sheetCategory = answer(201, json(rest(POST, "/config/sheets/categories"), "{\"name\":\"Sheets\"}")).get("id").getIntValue();
        // A template whose only axis is an ACCOUNT hierarchy is refused: it needs a hierarchy of
        // the TIME dimension.
        assertEquals("The sheet template needs a hierarchy of the TIME dimension.", answer(403, json(rest(POST, "/config/sheets/templates"), "{\"name\":\"No time\",\"version\":\"1\",\"categoryKey\":" + sheetCategory
            + ",\"numHistoryPeriods\":1,\"numFuturePeriods\":1,\"periodType\":\"QUARTER\",\"axes\":[{\"hierarchyKey\":" + lines
            + ",\"axis\":\"Y\",\"order\":1,\"startLevel\":1,\"endLevel\":1}]}")).get("message").getTextValue());
    }

    private int dimension(String name, String type, int category) throws Exception {
        // Creates the dimension and returns its id.
        return answer(201, json(rest(POST, "/config/dimensions"), "{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"categoryKey\":" + category + "}")).get("id").getIntValue();
    }

    private int hierarchy(String name, int dimension, int category, String items) throws Exception {
        // Creates the hierarchy at version 1 and then uploads its items as a CSV named after the
        // hierarchy.
        int key = answer(201, json(rest(POST, "/config/hierarchies"), "{\"hierarchyName\":\"" + name + "\",\"version\":\"1\",\"dimensionKey\":" + dimension
            + ",\"categoryKey\":" + category + "}")).get("id").getIntValue();
        // The items upload answers 200; the hierarchy key is returned afterwards.
        answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/config/hierarchies/{id}/items", key)
            .file(new MockMultipartFile("file", name + ".csv", "text/csv", items.getBytes("UTF-8"))).servletPath(ROOT));
        return key;
    }

    @Test
    public void packagesOfTheDataPointModel() throws Exception {
        // The data point model (in the reporting database, here the service's own): one currency,
        // jurisdiction, taxonomy, module and template, whose table has one column and two rows.
        db.execute("create table if not exists dpm_currency (currency_cd varchar(8), currency_desc varchar(64))");
        // The tables are created only if missing and emptied below, so rows from any earlier run
        // do not count.
        db.execute("create table if not exists dpm_owner (owner_id int, owner_cd varchar(16), owner_desc varchar(64))");
        db.execute("create table if not exists dpm_framework (framework_id int, owner_id int, framework_cd varchar(32))");
        db.execute("create table if not exists dpm_taxonomy (taxonomy_id int, taxonomy_cd varchar(32), taxonomy_label_txt varchar(64),"
            + " framework_id int, effective_from_dt date, effective_to_dt date, version_cd varchar(16))");
        db.execute("create table if not exists dpm_module (module_id int, module_cd varchar(32), module_label_txt varchar(64), taxonomy_id int,"
            + " xbrl_schema_ref_txt varchar(256))");
        db.execute("create table if not exists dpm_template (template_id int, template_cd varchar(32), template_desc varchar(64))");
        db.execute("create table if not exists dpm_template_table (module_id int, template_id int, taxonomy_id int, table_version_cd varchar(32), table_version_id int)");
        // The column, row and sheet tables share one layout, named after their axis.
        for (String axis : new String[] { "column", "row", "sheet" }) {
            db.execute("create table if not exists dpm_" + axis + " (" + axis + "_id int, " + axis + "_cd varchar(32), " + axis + "_desc varchar(64), "
                + axis + "_level_no int, parent_" + axis + "_id int, abstract_header_flg char(1), " + axis + "_order_no int, table_version_id int)");
        }
        // This table is created but left empty.
        db.execute("create table if not exists multipart_report_data (table_version_cd varchar(32), template_cd varchar(32), taxonomy_id int, module_id int)");
        // Every table is emptied here and dropped at the end of the test.
        String[] tables = { "dpm_currency", "dpm_owner", "dpm_framework", "dpm_taxonomy", "dpm_module", "dpm_template", "dpm_template_table",
            "dpm_column", "dpm_row", "dpm_sheet", "multipart_report_data" };
        for (String table : tables) {
            db.update("delete from " + table);
        }
        // One currency, owner, framework, taxonomy, module, template and template table, all with
        // key 1.
        db.update("insert into dpm_currency values ('EUR', 'Euro')");
        db.update("insert into dpm_owner values (1, 'EBA', 'European Banking Authority')");
        db.update("insert into dpm_framework values (1, 1, 'COREP')");
        db.update("insert into dpm_taxonomy values (1, 'COREP_2_9', 'COREP 2.9', 1, '2020-01-01', null, '2.9')");
        db.update("insert into dpm_module values (1, 'COREP_OF', 'Own funds', 1, 'http://example.com/corep.xsd')");
        db.update("insert into dpm_template values (1, 'C_01.00', 'Own funds')");
        db.update("insert into dpm_template_table values (1, 1, 1, 'C_01.00.a', 1)");
        db.update("insert into dpm_column values (1, '010', 'Amount', 1, null, '0', 1, 1)");
        db.update("insert into dpm_row values (1, '010', 'Own funds', 1, null, '0', 1, 1), (2, '015', 'Tier 1', 2, 1, '0', 1, 1)");
        // Project data comes from planProject, whose Countries hierarchy gives FR as a legal
        // entity.
        int project = planProject().get("projectKey").getIntValue();
        // The values for a package list the currencies, jurisdictions and legal entities the
        // project can use.
        JsonNode values = answer(200, rest(GET, "/packages/{id}/values", project));
        assertEquals("EUR", values.get("currencies").get(0).get("code").getTextValue());
        assertEquals("EBA", values.get("jurisdictions").get(0).get("code").getTextValue());
        assertEquals("FR", values.get("legalEntityIds").get(0).get("code").getTextValue());
        // Two packages of the project, each with its own sheet and reports.
        MvcResult created = null;
        // Two packages are made with the same settings, only their names differ.
        for (String name : new String[] { "COREP Q1", "COREP Q2" }) {
            // Level 2 of the time hierarchy is the quarter level of Quarters.
            created = perform(json(rest(POST, "/packages"), "{\"name\":\"" + name + "\",\"projectKey\":" + project
                + ",\"timeHierarchy\":" + values.get("timeHierarchies").get(0).get("key").getIntValue() + ",\"timeHierarchyLevel\":2,"
                + "\"entityHierarchyKey\":" + values.get("entityHierarchies").get(0).get("key").getIntValue() + ",\"legalEntityCode\":\"FR\","
                + "\"currencyCode\":\"EUR\",\"jurisdictionCode\":\"EBA\",\"taxonomyCode\":\"COREP_2_9\",\"moduleCode\":\"COREP_OF\",\"templateCodes\":[\"C_01.00\"]}"));
            assertEquals(created.getResponse().getContentAsString(), 201, created.getResponse().getStatus());
        }
        // Waits until neither package is executing and checks that both were made.
        JsonNode packs = packages(project);
        // The Location of the last one made is its own route.
        assertEquals("/packages/" + project + "/package/" + body(created).get("id").getIntValue(), created.getResponse().getHeader("Location"));
        // Three sheets: one from planProject and one made for each package.
        assertEquals(3, db.queryForObject("select count(*) from sheet_definition", Integer.class).intValue());
        // Made again, then deleted: their sheets go with their sheet templates.
        answer(200, rest(PATCH, "/packages/{p}/package/{id}", project, packs.get(0).get("id").getIntValue()));
        // Waits for the remade package as before.
        packages(project);
        // Deleting the second package removes its sheet.
        answer(204, rest(DELETE, "/packages/{p}/package/{id}", project, packs.get(1).get("id").getIntValue()));
        // Two sheets remain: the project's own and that of the first package.
        assertEquals(2, db.queryForObject("select count(*) from sheet_definition", Integer.class).intValue());
        // Drops the tables, so later tests find no data point model.
        for (String table : tables) {
            db.execute("drop table " + table);
        }
    }

    @Test
    public void deletesOfWhatProjectsUse() throws Exception {
        // A project template uses the Entity dimension and the Balance sheet template of the
        // planned project.
        int entity = planProject().get("entity").getIntValue();
        int template = db.queryForObject("select sheet_template_sk from sheet_template", Integer.class);
        answer(200, json(rest(POST, "/projectTemplates"), "{\"name\":\"Quarterly\",\"dimensionKeys\":[" + entity + "],\"sheetTemplateKeys\":[" + template + "]}"));
        // Deleting the template answers 204 although a project template and a project use it.
        answer(204, rest(DELETE, "/config/sheets/templates/{id}", template));
        answer(204, rest(DELETE, "/config/dimensions/{id}", entity));
        // The project's sheet went with its template, so no sheet remains.
        assertEquals(0, db.queryForObject("select count(*) from sheet_definition", Integer.class).intValue());
    }

    @Test
    public void deletesOfWhatLockedProjectsUse() throws Exception {
        // Locks the planned project, then tries to delete its template.
        answer(204, json(rest(PUT, "/projects/{id}/lock", planProject().get("projectKey").getIntValue()), "{\"locked\":true,\"reason\":\"closed\"}"));
        assertEquals("The sheet template is used by the locked projects Plan and cannot be deleted.", answer(403, rest(DELETE, "/config/sheets/templates/{id}",
            db.queryForObject("select sheet_template_sk from sheet_template", Integer.class))).get("message").getTextValue());
    }

    @Test
    public void drilldownOfAModelGroupValue() throws Exception {
        // A model group's output variable and one data point from it, so that drilling into the
        // point builds the drill-down code.
        int key = planProject().get("projectKey").getIntValue();
        int sheet = answer(200, rest(GET, "/projects/{id}/sheets", key)).get("items").get(0).get("sheetKey").getIntValue();
        answer(201, json(rest(POST, "/scripts"), "{\"name\":\"drilldown\",\"code\":\"data _null_; run;\"}"));
        // The group has no models; its key is used as the data point's source key.
        int group = answer(201, json(rest(POST, "/modelGroups"), "{\"name\":\"Deposits\",\"periodType\":\"QUARTER\",\"version\":\"1\",\"modelKeys\":[]}")).get("key").getIntValue();
        int property = answer(201, json(rest(POST, "/projects/{id}/properties", key), "{\"name\":\"region\",\"namespace\":\"geo\"}")).get("id").getIntValue();
        // The group's output variable and a value of its run in the project (the compute stand-in runs nothing).
        db.update("insert into model_group_load_output_var select ?, hierarchy_definition_sk, 0, 'Deposits', 'dep_bal' from hierarchy_definition where hierarchy_nm = 'Balance'", group);
        // The data point for deposits in France in the second quarter has the group's key as
        // source key.
        db.update("insert into data_point_value (data_point_key, period_id, data_point_val, data_point_value_cd, scope_cd, iteration_sk, property_def_sk, source_cd, source_key,"
            + " created_user_id, created_dttm) select 'DEPOSITS@FR', '2021Q2', '310', 'N', 'P', iteration_sk, ?, 'M', ?, 'risk', now() from project_iteration where project_definition_sk = ?",
            property, group, key);
        // The drill-down gave no output, so the answer is a 403 with a message.
        assertEquals("The drill-down report gave no output.", answer(403, json(rest(POST, "/reports/{id}/drilldown", key),
            "{\"sheetKey\":" + sheet + ",\"dataKeys\":[\"2021Q2@DEPOSITS@FR\"]}")).get("message").getTextValue());
        // Finds the workspace directory changed last, the one the drill-down wrote its log to.
        File newest = null;
        // listFiles returns null if the directory is missing, and the loop would then fail.
        for (File workspace : new File("target/compute/workspaces").listFiles()) {
            newest = newest == null || workspace.lastModified() > newest.lastModified() ? workspace : newest;
        }
        // The log is read from that workspace as UTF-8.
        String log = new String(Files.readAllBytes(new File(newest, "workspace.log").toPath()), "UTF-8");
        // The log sets the property id and names the output variable dep_bal.
        assertTrue(log, log.contains("%let sst_property_id=%nrstr(" + property + ");") && log.contains("dep_bal"));
    }

    /** The packages of the project once none is executing: each made, without messages. */
    private JsonNode packages(int project) throws Exception {
        // packs stays null until the first read.
        JsonNode packs = null;
        // At most 100 reads, 100 ms apart after the first, until no package shows Executing.
        for (int wait = 0; wait < 100 && (packs == null || packs.toString().contains("\"Executing\"")); wait++) {
            Thread.sleep(wait == 0 ? 0 : 100);
            packs = answer(200, rest(GET, "/packages/{id}", project)).get("items");
        }
        // The expected text is for exactly two packages, each without a status and with no
        // messages, so a third package fails this check.
        assertEquals(packs.toString(), "[null, null][[], []]", packs.findValues("packageStatus").toString() + packs.findValues("messages"));
        return packs;
    }

    /**
     * Creates a project with a name and a fixed date and returns its key; the name must not match
     * another project's, compared without case.
     */
    private int project(String name) throws Exception {
        return answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"" + name + "\",\"asOfDateStr\":\"2020-12-31\"}")).get("projectKey").getIntValue();
    }
}

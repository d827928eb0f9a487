/*
 * Runs scenario repository jobs end to end through the mock MVC helpers of the base class
 * (perform, body, json, scenario). Tests create scenarios by JSON or by xlsx uploads built in
 * memory with Apache POI, then check the listing, reading, updating, tagging, exporting and
 * reporting endpoints. Cube tests first write JSON files under target/hprisk/cubes, and the cube
 * endpoints read them back. Compute jobs are checked through target/compute/workspaces, both for
 * files left behind and for the code written to each workspace's log.
 */
package com.ralnoro.risk.scenariorepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.head;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.io.File;
import java.nio.file.Files;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;

/** One test a job of the scenario repository, through the started program's contexts. */
public class ScenarioRepositoryJobsTest extends ScenarioRepositoryTestBase {

    /** An Excel workbook of one sheet with the given rows. */
    private static byte[] workbook(Object[]... rows) throws Exception {
        // Numbers become numeric cells through doubleValue. Every other value is cast to String,
        // so an element of any other type throws ClassCastException.
        org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
        // Rows and cells are created from index 0, so the first row given becomes the header row.
        org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("scenarios");
        for (int r = 0; r < rows.length; r++) {
            org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                Object value = rows[r][c];
                if (value instanceof Number) {
                    row.createCell(c).setCellValue(((Number) value).doubleValue());
                } else {
                    row.createCell(c).setCellValue((String) value);
                }
            }
        }
        // The workbook is written to memory, and its bytes feed a MockMultipartFile.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        book.write(out);
        return out.toByteArray();
    }

    /**
     * Creates one scenario and then lists, reads, updates and deletes it.
     */
    @Test
    public void scenarioIsCreatedListedReadUpdatedAndDeleted() throws Exception {
        MvcResult created = perform(json(post("/scenarios"), scenario("BASE", "Risk", 1.5, 2.5)));
        assertEquals(201, created.getResponse().getStatus());
        String id = body(created).get("id").asText();

        JsonNode list = body(perform(get("/scenarios")));
        assertEquals(1, list.get("count").getIntValue());
        assertEquals("BASE", list.get("items").get(0).get("name").getTextValue());
        // A filter on the literal text 'null' must match nothing.
        assertEquals(0, body(perform(get("/scenarios?filter=eq(label,'null')"))).get("count").getIntValue());

        // This media type asks for the full scenario, whose stresses carry the two values given to
        // the scenario helper.
        JsonNode read = body(perform(get("/scenarios/" + id).accept("application/vnd.sas.risk.scenario+json;charset=utf-8")));
        assertEquals("[1.5,2.5]", read.get("stresses").get(0).get("perturbations").toString());

        // The update body is given the id and the modifiedTimeStamp just read, inserted at the
        // front of the JSON object.
        String update = scenario("BASE", "Risk", 3.0, 4.0).replaceFirst("\\{", "{\"id\":\"" + id + "\",\"modifiedTimeStamp\":\""
            + read.get("modifiedTimeStamp").getTextValue() + "\",");
        // If-Unmodified-Since is copied from a fresh read's Last-Modified, so it matches the
        // stored version.
        MvcResult updated = perform(json(put("/scenarios/" + id), update).header("If-Unmodified-Since",
            perform(get("/scenarios/" + id)).getResponse().getHeader("Last-Modified")));
        assertEquals(200, updated.getResponse().getStatus());
        JsonNode reread = body(perform(get("/scenarios/" + id).accept("application/vnd.sas.risk.scenario+json;charset=utf-8")));
        assertEquals("[3.0,4.0]", reread.get("stresses").get(0).get("perturbations").toString());

        assertEquals(204, perform(delete("/scenarios/" + id)).getResponse().getStatus());
        assertEquals(404, perform(get("/scenarios/" + id)).getResponse().getStatus());
    }

    @Test
    public void scenariosAreImportedFromExcelAndExportedToAServerFile() throws Exception {
        // The two data rows share scenario UP and variable GDP at horizons 1 and 2. They are
        // expected to merge into one scenario whose perturbations are [1.5,2.5]. Accept-Item asks
        // for summary items, and workGroup sets the owner.
        MvcResult imported = perform(fileUpload("/scenarios").file(new MockMultipartFile("file", "up.xlsx",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", workbook(
                new Object[] { "SCENARIO_NAME", "LABEL", "VARIABLE_NAME", "CHANGE_TYPE", "CHANGE_VALUE", "INTERVAL", "HORIZON" },
                new Object[] { "UP", "Up", "GDP", "VALUE", 1.5, "QUARTER", "1" },
                new Object[] { "UP", "Up", "GDP", "VALUE", 2.5, "QUARTER", "2" })))
            .header("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8").param("workGroup", "Risk"));
        assertEquals(200, imported.getResponse().getStatus());
        // The first item of the import response is the new scenario.
        String id = body(imported).get("items").get(0).get("id").asText();
        JsonNode up = body(perform(get("/scenarios/" + id).accept("application/vnd.sas.risk.scenario+json;charset=utf-8")));
        assertEquals("[1.5,2.5]", up.get("stresses").get(0).get("perturbations").toString());

        // The shared location: the ported scenarios of the Public work group's stress testing solution.
        MvcResult exported = perform(post("/scenarios/exportByID?locationType=SHARED&fileName=up.csv")
            .contentType("application/vnd.sas.collection+json;charset=utf-8").content("[" + id + "]"));
        assertEquals(200, exported.getResponse().getStatus());
        // The export response names each scenario it wrote.
        assertEquals("UP", body(exported).get("scenariosExported").get(0).get("name").getTextValue());

        // The listing, read, HEAD and delete steps run in this order. The file must exist for the
        // first three, and the final listing proves the delete removed it.
        String files = perform(get("/datalocation/files")).getResponse().getContentAsString();
        assertTrue(files, files.contains("\"fileName\":\"up.csv\""));
        String csv = perform(get("/scenarios/export?locationType=SHARED&fileName=up.csv")).getResponse().getContentAsString();
        // The CSV holds the variable name and a perturbation value from the import.
        assertTrue(csv, csv.contains("GDP") && csv.contains("2.5"));
        assertEquals(200, perform(head("/scenarios/export?locationType=SHARED&fileName=up.csv")).getResponse().getStatus());
        assertTrue(perform(get("/datalocation/files")).getResponse().getContentAsString().contains("up.csv"));
        assertEquals(200, perform(delete("/scenarios/export?locationType=SHARED&fileName=up.csv")).getResponse().getStatus());
        // Once deleted, the file name is gone from the data location listing.
        assertTrue(!perform(get("/datalocation/files")).getResponse().getContentAsString().contains("up.csv"));
    }

    @Test
    public void aWorkbookWhoseLastSheetHasOnlyItsHeaderIsImported() throws Exception {
        // The one-sheet workbook is read back so a second sheet named empty can be added. That
        // sheet gets only the first sheet's header row.
        org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.ByteArrayInputStream(workbook(
            new Object[] { "SCENARIO_NAME", "LABEL", "VARIABLE_NAME", "CHANGE_TYPE", "CHANGE_VALUE", "INTERVAL", "HORIZON" },
            new Object[] { "UP", "Up", "GDP", "VALUE", 1.5, "QUARTER", "1" })));
        org.apache.poi.ss.usermodel.Row header = book.createSheet("empty").createRow(0);
        // Seven cells, matching the seven header columns written above.
        for (int c = 0; c < 7; c++) {
            header.createCell(c).setCellValue(book.getSheetAt(0).getRow(0).getCell(c).getStringCellValue());
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        book.write(out);
        MvcResult imported = perform(fileUpload("/scenarios").file(new MockMultipartFile("file", "up.xlsx",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", out.toByteArray()))
            .header("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8").param("workGroup", "Risk"));
        assertEquals(200, imported.getResponse().getStatus());
        // The import must still succeed and name the scenario from the first sheet.
        assertEquals("UP", body(imported).get("items").get(0).get("name").getTextValue());
    }

    /** Under a base name, the baseline, adverse and severely adverse sheets stay three scenarios of their own names. */
    @Test
    public void standardScenariosUnderABaseNameKeepTheirOwnNames() throws Exception {
        // Each sheet holds a title cell, a DATE and GDP header, and one data row. The clones
        // change only the title, so the three sheets differ by title and sheet name.
        org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.ByteArrayInputStream(workbook(
            new Object[] { "Supervisory Baseline" }, new Object[] { "DATE", "GDP" }, new Object[] { "2021Q1", 1.5 })));
        book.setSheetName(0, "Table 1A");
        book.cloneSheet(0, "Table 1B").getRow(0).getCell(0).setCellValue("Supervisory Adverse");
        book.cloneSheet(0, "Table 1C").getRow(0).getCell(0).setCellValue("Supervisory Severely Adverse");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        book.write(out);
        // The base name is set as a system property for this upload only. The finally block clears
        // it so later tests in the same JVM import without it.
        System.setProperty("ScenarioImportBaseName", "Bank");
        try {
            MvcResult imported = perform(fileUpload("/scenarios").file(new MockMultipartFile("file", "ccar.xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", out.toByteArray()))
                .header("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8").param("workGroup", "Risk"));
            // Each sheet becomes its own scenario, named with the base name plus the lower-cased
            // kind from its title.
            assertEquals("[Bank baseline, Bank adverse, Bank severely adverse]", body(imported).get("items").findValuesAsText("name").toString());
        } finally {
            System.clearProperty("ScenarioImportBaseName");
        }
    }

    @Test
    public void scenarioTagsAreAddedListedFilteredAndDeleted() throws Exception {
        String id = body(perform(json(post("/scenarios"), scenario("BASE", "Risk", 1.5, 2.5)))).get("id").asText();
        // A second scenario gives the tag filter something to leave out.
        perform(json(post("/scenarios"), scenario("OTHER", "Risk", 1.0, 1.0)));
        // The tag is posted as plain text, and 204 means no body is returned.
        assertEquals(204, perform(post("/scenarios/" + id + "/tags").contentType(MediaType.TEXT_PLAIN).content("annual.v2")).getResponse().getStatus());
        assertEquals("[\"annual.v2\"]", perform(get("/scenarios/" + id + "/tags")).getResponse().getContentAsString());

        // eq(tag,'annual') matches the tag annual.v2, and the count of 1 shows OTHER is left out.
        JsonNode tagged = body(perform(get("/scenarios?filter=eq(tag,'annual')")));
        assertEquals(1, tagged.get("count").getIntValue());
        assertEquals("BASE", tagged.get("items").get(0).get("name").getTextValue());

        // The tag is deleted by its full text in the path, dot included.
        assertEquals(204, perform(delete("/scenarios/" + id + "/tags/annual.v2")).getResponse().getStatus());
        assertEquals("[]", perform(get("/scenarios/" + id + "/tags")).getResponse().getContentAsString());
    }

    @Test
    public void variablesOfTheScenariosAreListedAndRead() throws Exception {
        perform(json(post("/scenarios"), scenario("BASE", "Risk", 1.5, 2.5)));
        JsonNode variables = body(perform(get("/variables")));
        // The one scenario yields two variables, and the first listed is GDP.
        assertEquals(2, variables.get("count").getIntValue());
        String id = variables.get("items").get(0).get("id").getTextValue();
        assertEquals("GDP", body(perform(get("/variables/" + id).accept("application/vnd.sas.risk.variable+json;charset=utf-8"))).get("name").getTextValue());
        assertEquals(2, body(perform(get("/variables/riskFactors"))).get("count").getIntValue());
    }

    @Test
    public void serverFileLinksFillEachPlaceOfTheirTemplateAndImportVariablesAtVariables() throws Exception {
        // The import-variables link must use each of its four numbered places once and point at
        // /variables.
        String links = body(perform(get("/scenarios"))).get("links").toString();
        assertTrue(links, !links.contains("subDirectory={1}")
            && links.contains("\"/variables?swcName={0}&swcProperty={1}&subDirectory={2}&fileName={3}\""));
    }

    @Test
    public void variablesAreFoundByLabel() throws Exception {
        perform(json(post("/scenarios"), scenario("BASE", "Risk", 1.5, 2.5)));
        // A contains filter on label finds GDP. A bare filter text on risk factors finds RATE
        // first.
        assertEquals("GDP", body(perform(get("/variables?filter=contains(label,'gd')"))).get("items").get(0).get("name").getTextValue());
        assertEquals("RATE", body(perform(get("/variables/riskFactors?filter=at"))).get("items").get(0).get("name").getTextValue());
    }

    @Test
    public void instrumentVariablesAreFilteredByNameAndLabel() throws Exception {
        // Two instrument variable stresses are added by splicing a variableStresses array into the
        // front of the scenario JSON.
        perform(json(post("/scenarios"), scenario("BASE", "Risk", 1.5, 2.5).replaceFirst("\\{", "{\"variableStresses\":["
            + "{\"variable\":\"COUPON\",\"perturbType\":\"VALUE\",\"changeValue\":\"0.5\"},"
            + "{\"variable\":\"SPREAD\",\"perturbType\":\"VALUE\",\"changeValue\":\"0.1\"}],")));
        JsonNode byName = body(perform(get("/instrumentVariableTree/members?filter=contains(name,'coup')")));
        // Each filter, one by name and one by label, must select exactly one member.
        assertEquals("[COUPON]", byName.get("items").findValuesAsText("name").toString());
        JsonNode byLabel = body(perform(get("/instrumentVariableTree/members?filter=contains(label,'spr')")));
        assertEquals("[SPREAD]", byLabel.get("items").findValuesAsText("name").toString());
    }

    @Test
    public void portfolioFiltersAreAddedListedAndDeleted() throws Exception {
        // Filters are posted as a JSON array and listed back sorted. The JSON Patch remove op
        // names the filter by value in its path.
        assertEquals(204, perform(json(post("/filters"), "[\"US\",\"EU\"]")).getResponse().getStatus());
        assertEquals("[\"EU\",\"US\"]", perform(get("/filters")).getResponse().getContentAsString());
        perform(patch("/filters").contentType("application/json-patch+json;charset=utf-8").content("[{\"op\":\"remove\",\"path\":\"/US\"}]"));
        assertEquals("[\"EU\"]", perform(get("/filters")).getResponse().getContentAsString());
    }

    @Test
    public void workGroupsOfTheUserAnswerThroughTheWorkGroupsService() throws Exception {
        JsonNode groups = body(perform(get("/workgroups/groups")));
        // The current user is expected to belong to two work groups.
        assertEquals(2, groups.get("count").getIntValue());
        assertEquals("alice", body(perform(get("/workgroups/currentUser"))).get("name").getTextValue());
    }

    @Test
    public void cubesComeFromTheRiskServer() throws Exception {
        // Writes the cube index to cubes.json beside the cubes folder, and the single cube to its
        // own file in that folder. CUBE is a static constant, so it is set before any test runs.
        File folder = new File("target/hprisk/cubes");
        folder.mkdirs();
        Files.write(new File(folder.getParentFile(), "cubes.json").toPath(), ("{\"count\":1,\"items\":[{\"version\":1,"
            + "\"name\":\"Stress\",\"label\":\"Stress\",\"resourceMediaType\":\"application/vnd.sas.risk.cube.summary+json;charset=utf-8\","
            + "\"resources\":[" + CUBE + "]}]}").getBytes("UTF-8"));
        Files.write(new File(folder, "stress+rates.json").toPath(), CUBE.getBytes("UTF-8"));

        JsonNode cubes = body(perform(get("/cubes")));
        assertEquals("rates", cubes.get("items").get(0).get("resources").get(0).get("name").getTextValue());
        // Reading by id returns the label Rates from the cube's own file.
        assertEquals("Rates", body(perform(get("/cubes/stress+rates"))).get("label").getTextValue());
    }

    @Test
    public void theStressContextTakesTheCubesAnalysisType() throws Exception {
        File folder = new File("target/hprisk/cubes");
        folder.mkdirs();
        // The openStress link is what lets the POST below open this cube.
        String href = "http://localhost/SASHighPerformanceRisk/rest/cubes/stress+eq";
        Files.write(new File(folder, "stress+eq.json").toPath(), ("{\"id\":\"stress+eq\",\"name\":\"eq\",\"type\":\"stress\","
            + "\"info\":{\"name\":\"eq\",\"analysisType\":\"montecarlo\",\"runDate\":20454,\"numSubCubes\":0,\"numSamples\":9,"
            + "\"positions\":3,\"filterPageSize\":0},\"links\":[{\"method\":\"GET\",\"rel\":\"self\",\"href\":\"" + href + "\"},"
            + "{\"method\":\"POST\",\"rel\":\"openStress\",\"href\":\"" + href + "\",\"type\":\"application/json;charset=utf-8\","
            + "\"responseType\":\"application/vnd.sas.risk.cube+json;charset=utf-8\"}]}").getBytes("UTF-8"));

        // The stress context takes its type from info.analysisType, and the opened cube keeps the
        // same type in its cubeInfos.
        assertEquals("montecarlo", body(perform(get("/cubes/stress+eq/stressContext"))).get("type").getTextValue());
        JsonNode opened = body(perform(post("/cubes/stress+eq").contentType("application/json;charset=utf-8").content("{}")));
        assertEquals("montecarlo", opened.get("cubeInfos").get(0).get("analysisType").getTextValue());
    }

    /** An instrument variable of an opened cube keeps its sub type. */
    @Test
    public void anOpenedCubesInstrumentVariableKeepsItsSubType() throws Exception {
        File folder = new File("target/hprisk/cubes");
        folder.mkdirs();
        String href = "http://localhost/SASHighPerformanceRisk/rest/cubes/stress+iv";
        // The cube file declares one instrument variable with subType user.
        Files.write(new File(folder, "stress+iv.json").toPath(), ("{\"id\":\"stress+iv\",\"name\":\"iv\",\"type\":\"stress\","
            + "\"dataItems\":{\"instrumentVariables\":[{\"type\":\"instrumentVariable\",\"subType\":\"user\",\"id\":\"1\",\"name\":\"coupon\"}]},"
            + "\"links\":[{\"method\":\"POST\",\"rel\":\"openStress\",\"href\":\"" + href + "\",\"type\":\"application/json;charset=utf-8\","
            + "\"responseType\":\"application/vnd.sas.risk.cube+json;charset=utf-8\"}]}").getBytes("UTF-8"));

        JsonNode opened = body(perform(post("/cubes/stress+iv").contentType("application/json;charset=utf-8").content("{}")));
        // path() yields missing nodes instead of nulls, so an absent field fails the assert with
        // the full body as its message rather than with a NullPointerException.
        assertEquals(opened.toString(), "user", opened.path("instrumentVariables").path(0).path("subType").getTextValue());
    }

    @Test
    public void variableDefinitionsOfACubeLinkToTheCube() throws Exception {
        // An empty variables.json in the cube's own folder is enough for the POST to answer with
        // links.
        File folder = new File("target/hprisk/cubes/stress+rates");
        folder.mkdirs();
        Files.write(new File(folder, "variables.json").toPath(), "{\"items\":[]}".getBytes("UTF-8"));
        JsonNode links = body(perform(json(post("/cubes/stress+rates/variables?workGroup=Public"), "[\"gdp\"]")
            .header("Accept-Item", "application/vnd.sas.risk.variable+json;charset=utf-8"))).get("links");
        // Both links carry supportsScenarios=true plus the workGroup from the request: one to the
        // cube's variables, one to the cube.
        assertEquals("[/cubes/stress+rates/variables?supportsScenarios=true&workGroup=Public, /cubes/stress+rates?supportsScenarios=true&workGroup=Public]",
            links.findValuesAsText("href").toString());
    }

    /**
     * Shared by the cube listing test: it is embedded in the index and also written as the cube's
     * own file.
     */
    private static final String CUBE = "{\"id\":\"stress+rates\",\"name\":\"rates\",\"label\":\"Rates\",\"type\":\"stress\","
        + "\"links\":[{\"method\":\"GET\",\"rel\":\"self\",\"uri\":\"/cubes/stress+rates\",\"href\":\"/cubes/stress+rates\"}]}";

    @Test
    public void scenariosPostedAsTheReportLinkSaysAreReported() throws Exception {
        // The report takes a collection of scenarios, and its items come back as nested arrays,
        // hence items[0][0].
        MvcResult report = perform(post("/scenarios/report").contentType("application/vnd.sas.collection+json")
            .content("[" + scenario("BASE", "Risk", 1.5, 2.5) + "]"));
        assertEquals("BASE", body(report).get("items").get(0).get(0).get("name").getTextValue());
    }

    /** An upload (twice) is copied to the compute server, renamed, then read (refused) and removed; a download is named as its file. */
    @Test
    public void filesReachTheComputeServerUnderTheirPaths() throws Exception {
        // The time-based name keeps this upload's file apart from any other file in the
        // workspaces.
        String csv = "s" + System.currentTimeMillis() + ".csv";
        // Uploading twice under the same name checks that the second copy does not collide with
        // the first.
        for (int i = 0; i < 2; i++) {
            MvcResult report = perform(fileUpload("/scenarios/report").file(new MockMultipartFile("file", csv, "text/csv", "A\n1\n".getBytes("UTF-8"))));
            assertEquals("java.sql.SQLException: The file is not of a format that can be imported.", body(report).get("message").getTextValue());
        }
        // listFiles returns null if the workspaces folder does not exist, so the loop needs the
        // uploads above to have created it.
        for (File workspace : new File("target/compute/workspaces").listFiles()) {
            assertTrue(csv, !new File(workspace, csv).exists());
        }
        String id = body(perform(json(post("/scenarios"), scenario("BASE", "Risk", 1.5, 2.5)))).get("id").asText();
        String name = perform(get("/scenarios/" + id).accept("text/csv")).getResponse().getHeader("Content-Disposition");
        // The download's file name must be word characters followed by .csv.
        assertTrue(name, name.matches("attachment; filename=\"\\w+\\.csv\""));
    }

    /** A download leaves no handle open on the file that it streamed, nor the file written for it. */
    @Test
    public void aDownloadLeavesItsFileClosed() throws Exception {
        String id = body(perform(json(post("/scenarios"), scenario("BASE", "Risk", 1.5, 2.5)))).get("id").asText();
        for (String uri : new String[] { "/scenarios", "/scenarios/" + id }) {
            // The regex pulls the quoted file name out of Content-Disposition.
            String name = perform(get(uri).accept("text/csv")).getResponse().getHeader("Content-Disposition")
                .replaceAll(".*filename=\"(.*)\"", "$1");
            // /proc/self/fd lists this JVM's open descriptors, and getCanonicalPath resolves each
            // link to its target file. On a system without /proc, listFiles returns null and the
            // loop throws.
            for (File fd : new File("/proc/self/fd").listFiles()) {
                assertTrue(name, !fd.getCanonicalPath().endsWith("/" + name));
            }
            for (File workspace : new File("target/compute/workspaces").listFiles()) {
                assertTrue(name, !new File(workspace, name).exists());
            }
        }
    }

    /** A dataset given with its .sas7bdat suffix is the file looked for. */
    @Test
    public void aDatasetWithItsSuffixNamesTheFileToRead() throws Exception {
        // The suffix given in the dataset parameter is expected to appear as is in the not-found
        // message.
        MvcResult report = perform(post("/scenarios/report?baseDir=/none&dataset=scen.sas7bdat"));
        assertEquals("The file scen.sas7bdat was not found.", body(report).get("message").getTextValue());
    }

    /** The code generated from the input is kept in a workspace log; the read of its results is refused. */
    @Test
    public void computeServerJobsLeaveTheirCodeAndAnswerThatTheStandInHoldsNoTables() throws Exception {
        // The interval request asks for months 2 to 4 with alignment E, and the job is expected to
        // fail with 500.
        MvcResult intervals = perform(get("/util/intervals/MONTH?historyDate=2021-03-31&start=2&end=4&alignment=E")
            .accept("application/vnd.sas.collection+json"));
        assertEquals(500, intervals.getResponse().getStatus());
        assertTrue(intervals.getResponse().getContentAsString().contains("The compute server stand-in holds no tables"));
        // The configuration post is expected to fail with 400 and a generic database message. Its
        // code is still written to a workspace log.
        MvcResult msa = perform(post("/msa/configurations").contentType("application/vnd.sas.risk.msa.configuration+json;charset=utf-8")
            .content("{\"packageName\":\"pkgQ\",\"baselineDataSet\":\"/data/base.sas7bdat\",\"outputDataSet\":\"/data/out.sas7bdat\",\"items\":[{\"scenarioName\":\"BASE\",\"sourceName\":\"GDP\",\"perturbType\":\"ABS\",\"shockValue\":1}]}"));
        assertEquals(400, msa.getResponse().getStatus());
        assertEquals("A database error occurred.", body(msa).get("message").getTextValue());
        // Gathers the workspace.log of every workspace. A workspace with no log adds nothing.
        StringBuilder logs = new StringBuilder();
        for (File workspace : new File("target/compute/workspaces").listFiles()) {
            File log = new File(workspace, "workspace.log");
            logs.append(log.isFile() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "");
        }
        // The logs must hold the interval call built from the request's parameters, and the
        // package name in the %"-quoted form written to the log.
        assertTrue(logs.toString(), logs.indexOf("intervalName='MONTH', alignment='E', intervals=2 3 4)") > 0
            && logs.indexOf("%\"packageName%\" : %\"pkgQ%\"") > 0);
    }
}

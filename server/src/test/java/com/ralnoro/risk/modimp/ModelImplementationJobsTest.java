/*
 * Exercises the model implementation REST endpoints end to end with one JUnit test per job,
 * sending requests through the base class's perform and json helpers and reading answers with body
 * and names. Each test creates its own rows, either over HTTP or with insertModel and direct db
 * statements, then checks status codes and response fields. Exports and imports pass through real
 * files under the folder bound to risk.compute.dir, so several tests copy or rewrite zip archives
 * between the export output folder and the import input folder before they import. Import calls
 * come after the session user is granted the ImportDataForModelImplementation action.
 */
package com.ralnoro.risk.modimp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupsBatchCodeRep;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.scenariorepo.MockMvcTransport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/** One test a job of the model implementation, through the started program's contexts. */
public class ModelImplementationJobsTest extends ModelImplementationTestBase {

    /**
     * Root folder that compute-server paths resolve to here; tests build riskgroups/<work
     * group>/modimp/... under it to plant or inspect export, import, function set and log files.
     */
    @Value("${risk.compute.dir}")
    private String computeDir;
    /**
     * Called directly in modelGroupsBatchCodeIsGenerated so the generated code can be read from
     * the returned representation without going through HTTP.
     */
    @Autowired
    private RunInstanceService runInstanceService;
    /**
     * Folder of model usages and their attachments; the modeling system test writes usage 7's JSON
     * and its archive under it before listing candidates.
     */
    @Value("${risk.mrm.dir}")
    private String mrmDir;
    /**
     * Its parent becomes the parent of the second web context built in the modeling system test,
     * so both contexts share the same root beans.
     */
    @Autowired
    private WebApplicationContext modimpContext;
    /**
     * Its request factory is replaced in the modeling system test so that calls are routed by URI
     * path.
     */
    @Autowired
    private RestTemplate restTemplate;

    @Test
    public void sessionWorkGroupAndEntryPoints() throws Exception {
        // The session's first work group is the Risk group, whose path matches the
        // riskgroups/Risk/modimp folders that later tests write under computeDir.
        JsonNode session = body(perform(get("/sessions/@currentUser")));
        assertEquals("alice", session.get("userName").getTextValue());
        assertEquals("/riskgroups/Risk/modimp", session.get("workGroups").get(0).get("path").getTextValue());
        // The PUT body embeds the first work group node exactly as the GET returned it, so the
        // chosen group is whatever was served first.
        JsonNode updated = body(perform(json(put("/sessions/@currentUser"), "{\"currentWorkGroup\":" + session.get("workGroups").get(0) + "}")));
        assertEquals("Risk", updated.get("currentWorkGroup").get("name").getTextValue());

        // The root links are checked as raw JSON text, so every contains test depends on how the
        // links are serialized.
        String links = body(perform(get("/"))).get("links").toString();
        // The last check needs type, responseType and responseItemType to appear next to each
        // other in that order for the output variable link.
        assertTrue(links, links.contains("\"rel\":\"session\"") && links.contains("\"uri\":\"/timeBucketSchemes\"")
                && links.contains("\"uri\":\"/attributionAnalysesBase/defaults\"")
                && links.contains("\"type\":\"application/json\",\"responseType\":\"application/vnd.sas.collection\",\"responseItemType\":\"application/vnd.sas.risk.modimp.output.variable+json\""));
        // Type items are compared in served order: Evaluation before Scoring here, and Simple,
        // Cumulative, All in the next check.
        assertEquals("[\"Evaluation\",\"Scoring\"]", names(body(perform(get("/types/modelGroupKind/items"))), "typeName"));
        assertEquals("[\"Simple\",\"Cumulative\",\"All\"]", names(body(perform(get("/types/bucketType/items"))), "typeName"));
        // Directories: the libraries the service defines on the compute server.
        String libraries = names(body(perform(get("/libraries"))), "name");
        // Only mipport's presence is checked, so other libraries may be listed alongside it.
        assertTrue(libraries, libraries.contains("\"mipport\""));
    }

    @Test
    public void timeBucketSchemeIsCreatedReadUpdatedAndDeleted() throws Exception {
        // Months 1-3 and 6 give four time points and years 1-5 give five, which is why the created
        // scheme reports nine points with 5 Year as the last label.
        MvcResult creation = perform(json(post("/timeBucketSchemes"), "{\"name\":\"tb1\",\"defaultDistributionMethod\":\"prorate\","
                + "\"bucketType\":\"simple\",\"timePoints\":[{\"unit\":\"month\",\"rangeExpressions\":[\"1-3\",\"6\"]},"
                + "{\"unit\":\"year\",\"rangeExpressions\":[\"1-5\"]}]}"));
        // Creation must answer 201; its ETag header is sent back as If-Match on the update below.
        assertEquals(201, creation.getResponse().getStatus());
        JsonNode created = body(creation);
        int id = created.get("id").getIntValue();
        assertEquals(9, created.get("timePointCount").getIntValue());
        assertEquals("5 Year", created.get("maxTimePointLabel").getTextValue());

        assertEquals("[\"tb1\"]", names(body(perform(get("/timeBucketSchemes"))), "name"));
        // The update sends the ETag from creation, so no other write may come between the two
        // calls.
        JsonNode updated = body(perform(json(put("/timeBucketSchemes/" + id).header("If-Match", creation.getResponse().getHeader("ETag")),
                "{\"id\":" + id + ",\"name\":\"tb2\",\"defaultDistributionMethod\":\"backward\",\"bucketType\":\"simple\","
                + "\"timePoints\":[{\"unit\":\"year\",\"rangeExpressions\":[\"1-2\"]}]}")));
        // The new list, years 1-2 only, yields two points, which shows the update replaces the
        // time points rather than adding to them.
        assertEquals(2, updated.get("timePointCount").getIntValue());

        assertEquals(204, perform(delete("/timeBucketSchemes/" + id)).getResponse().getStatus());
        // After a 204 delete, reading the same id answers 404.
        assertEquals(404, perform(get("/timeBucketSchemes/" + id)).getResponse().getStatus());
    }

    @Test
    public void programsAndMitigationMaps() throws Exception {
        // Two programs of different types are created, so the type filter below has something to
        // exclude.
        int program = body(perform(json(post("/programs"), "{\"name\":\"prep1\",\"type\":\"preExecutionProgram\",\"code\":\"data _null_; run;\"}")))
                .get("id").getIntValue();
        int method = body(perform(json(post("/programs"), "{\"name\":\"collat\",\"type\":\"mitigationMethod\",\"code\":\"value = value * 0.8;\"}")))
                .get("id").getIntValue();
        assertEquals("data _null_; run;", body(perform(get("/programs/" + program))).get("code").getTextValue());
        // Filtering by type=preExecutionProgram returns prep1 only, leaving out the mitigation
        // method collat.
        assertEquals("[\"prep1\"]", names(body(perform(get("/programs?type=preExecutionProgram"))), "name"));

        // The map entry refers to its method by id alone; reading the map back resolves it to the
        // method's name.
        JsonNode map = body(perform(json(post("/mitigationMaps"),
                "{\"name\":\"mm1\",\"mapEntries\":[{\"type\":\"COLLAT\",\"method\":{\"id\":" + method + "}}]}")));
        int mapId = map.get("id").getIntValue();
        assertEquals("collat", body(perform(get("/mitigationMaps/" + mapId))).get("mapEntries").get(0).get("method").get("name").getTextValue());

        // The map is deleted before the method it refers to.
        assertEquals(204, perform(delete("/mitigationMaps/" + mapId)).getResponse().getStatus());
        assertEquals(204, perform(delete("/programs/" + method)).getResponse().getStatus());
        // Deleting the mitigation method leaves the preExecutionProgram listing unchanged.
        assertEquals("[\"prep1\"]", names(body(perform(get("/programs?type=preExecutionProgram"))), "name"));
    }

    @Test
    public void udlTemplateIsCreatedReadAndDeleted() throws Exception {
        // The template is of kind evaluation and has one output variable, loss, with regular
        // rollup and value computation.
        int id = body(perform(json(post("/udlTemplates"), "{\"name\":\"udl1\",\"label\":\"Loss\",\"code\":\"loss = pd * 2;\",\"kind\":\"evaluation\","
                + "\"outputVariables\":[{\"name\":\"loss\",\"label\":\"Loss\",\"rollupType\":\"regular\",\"computationType\":\"value\"}]}")))
                .get("id").getIntValue();
        JsonNode read = body(perform(get("/udlTemplates/" + id)));
        assertEquals("loss = pd * 2;", read.get("code").getTextValue());
        assertEquals("loss", read.get("outputVariables").get(0).get("name").getTextValue());
        String type = "application/vnd.sas.risk.modimp.udl.template+json";
        // Asking for the template's vendor media type in Accept must return that same type as the
        // response's content type.
        assertEquals(type, perform(get("/udlTemplates/" + id).accept(type)).getResponse().getContentType());
        assertEquals(204, perform(delete("/udlTemplates/" + id)).getResponse().getStatus());
        // After the delete, the template listing is empty and compares as [].
        assertEquals("[]", names(body(perform(get("/udlTemplates"))), "name"));
    }

    @Test
    public void modelsAreListedReadGeneratedAndDeleted() throws Exception {
        // The constant model gets null as its third argument, and the logit model gets 0.5, which
        // appears in its generated code below.
        int constant = insertModel("PD_CONST", "constant", null);
        int logit = insertModel("PD_LOGIT", "logit", 0.5);

        // sortBy=modelId orders PD_CONST before PD_LOGIT.
        assertEquals("[\"PD_CONST\",\"PD_LOGIT\"]", names(body(perform(get("/models?sortBy=modelId"))), "modelId"));
        assertEquals("Logit", body(perform(get("/models/" + logit))).get("formTypeName").getTextValue());
        String code = body(perform(get("/models/" + logit + "/code"))).get("code").getTextValue();
        // The 0.5 given to insertModel shows up in the generated code as 0.5*gdp.
        assertTrue(code, code.contains("0.5*gdp"));

        assertEquals(204, perform(delete("/models/" + constant)).getResponse().getStatus());
        assertEquals(404, perform(get("/models/" + constant)).getResponse().getStatus());
    }

    /** The details of the models asked for; a key of no model is left out, not given as null. */
    @Test
    public void modelDetailsLeaveOutMissingModels() throws Exception {
        int logit = insertModel("PD_LOGIT", "logit", 0.5);
        // Asks by id for the logit model and for an id 1000 higher, which the test takes to match
        // no row; the count of 1 shows the missing key was left out.
        JsonNode details = body(perform(json(post("/modelsBase/modelDetails"),
                "{\"type\":\"id\",\"resources\":[\"" + logit + "\",\"" + (logit + 1000) + "\"]}")));
        assertEquals(1, details.get("count").getIntValue());
        // Detail items carry the lower-case name pd_logit, not the modelId PD_LOGIT.
        assertEquals("[\"pd_logit\"]", names(details, "name"));
    }

    @Test
    public void modelGroupsAndTheirMappings() throws Exception {
        int constant = insertModel("PD_CONST", "constant", null);
        int logit = insertModel("PD_LOGIT", "logit", 0.5);
        // The group helper's body holds both model ids, hence a modelCount of 2.
        JsonNode group = body(perform(json(post("/modelGroups"), group("grp1", constant, logit))));
        int groupId = group.get("id").getIntValue();
        assertEquals(2, group.get("modelCount").getIntValue());
        // The group's UDL has loss as its first output variable; the batch code test below also
        // finds the UDL code loss = pd * 2.
        assertEquals("loss", body(perform(get("/modelGroups/" + groupId))).get("udl").get("outputVars").get(0).get("name").getTextValue());
        // A name filter that matches no group gives an empty list rather than an error.
        assertEquals("[]", names(body(perform(get("/modelGroups?name=grp2"))), "name"));

        // Map map1 links entry key MORTGAGE to grp1; its modelGroups sub-resource lists that
        // group.
        int mapId = body(perform(json(post("/modelGroupMaps"), "{\"name\":\"map1\",\"kind\":\"evaluation\","
                + "\"mapEntries\":[{\"mapEntryKey\":\"MORTGAGE\",\"modelGroup\":{\"id\":" + groupId + "}}]}"))).get("id").getIntValue();
        assertEquals("[\"grp1\"]", names(body(perform(get("/modelGroupMaps/" + mapId + "/modelGroups"))), "name"));

        // modelGroupMappings takes a body of the same shape as modelGroupMaps, here linking key
        // AUTO to the same group.
        int mappingId = body(perform(json(post("/modelGroupMappings"), "{\"name\":\"map2\",\"kind\":\"evaluation\","
                + "\"mapEntries\":[{\"mapEntryKey\":\"AUTO\",\"modelGroup\":{\"id\":" + groupId + "}}]}"))).get("id").getIntValue();
        assertEquals("map2", body(perform(get("/modelGroupMappings/" + mappingId))).get("name").getTextValue());
        assertEquals("[\"grp1\"]", names(body(perform(get("/modelGroupMappings/" + mappingId + "/modelGroups"))), "name"));
        // The sorted listing returns map1 next to map2, so records made through either endpoint
        // show up in this collection.
        assertEquals("[\"map1\",\"map2\"]", names(body(perform(get("/modelGroupMappings?sortBy=name"))), "name"));

        // Both maps are deleted before the group they point to.
        assertEquals(204, perform(delete("/modelGroupMaps/" + mapId)).getResponse().getStatus());
        assertEquals(204, perform(delete("/modelGroupMappings/" + mappingId)).getResponse().getStatus());
        assertEquals(204, perform(delete("/modelGroups/" + groupId)).getResponse().getStatus());
        assertEquals("[]", names(body(perform(get("/modelGroups"))), "name"));
    }

    /** The batch code of model groups, made in a folder of the compute server's WORK library. */
    @Test
    public void modelGroupsBatchCodeIsGenerated() throws Exception {
        perform(json(post("/modelGroups"), group("grp1", insertModel("PD_CONST", "constant", null), insertModel("PD_LOGIT", "logit", 0.5))));
        // The setter is spelled riskEnviroment, as is the JSON field in the next test.
        ModelGroupsBatchCodeRep request = new ModelGroupsBatchCodeRep();
        request.setRiskEnviroment("env1");
        request.setModelDSName("mgmap");
        request.setModelGroups(Arrays.asList("grp1"));
        String code = runInstanceService.generateModelGroupsBatchCode(request).getCode();
        // The code creates work.mgmap from modelDSName, compiles into work.env1 from
        // riskEnviroment, and carries the group's UDL code.
        assertTrue(code, code.contains("create table work.mgmap") && code.contains("proc compile env=work.env1") && code.contains("loss = pd * 2;"));
    }

    /** The batch code's 201 answer names its URI in the Location header. */
    @Test
    public void modelGroupsBatchCodeAnswersItsLocation() throws Exception {
        perform(json(post("/modelGroups"), group("grp1", insertModel("PD_CONST", "constant", null), insertModel("PD_LOGIT", "logit", 0.5))));
        // The JSON field names match the representation's setters used in the test above.
        MvcResult result = perform(json(post("/modelGroups/batchCode"), "{\"riskEnviroment\":\"env1\",\"modelDSName\":\"mgmap\",\"modelGroups\":[\"grp1\"]}"));
        assertEquals(201, result.getResponse().getStatus());
        // The Location header is the batchCode path itself, not a path with a generated id.
        assertEquals("/modelGroups/batchCode", result.getResponse().getHeader("Location"));
    }

    /** The compute server's folders are files under risk.compute.dir (the compute stand-in). */
    @Test
    public void exportedItemsAreImportedBack() throws Exception {
        int constant = insertModel("PD_CONST", "constant", null);
        // A riskDataObjects list is inserted before the kind key of the helper's body, so the
        // exported group carries one cash-flow risk data object.
        int groupId = body(perform(json(post("/modelGroups"), group("grp1", constant, insertModel("PD_LOGIT", "logit", 0.5))
                .replace("\"kind\"", "\"riskDataObjects\":[{\"name\":\"R1\",\"type\":\"cashFlow\"}],\"kind\"")))).get("id").getIntValue();
        // overwriteFile=true lets the archive output/export/exp1.mipex be replaced when an earlier
        // run left one.
        perform(json(post("/systemBase/exports?overwriteFile=true"), "{\"exportFilename\":\"exp1\",\"modelGroupIds\":[\"" + groupId + "\"]}"));
        File solution = new File(computeDir, "riskgroups/Risk/modimp");
        // mkdirs returns false when the folder already exists, so the isDirectory fallback lets
        // reruns pass.
        assertTrue(new File(solution, "input/import").mkdirs() || new File(solution, "input/import").isDirectory());
        // Imports read from input/import, so the exported archive is copied there;
        // REPLACE_EXISTING overwrites a copy from an earlier run.
        Files.copy(new File(solution, "output/export/exp1.mipex").toPath(), new File(solution, "input/import/exp1.mipex").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The preview lists grp1 under modelGroup and links back to its own candidate URI.
        JsonNode preview = body(perform(get("/systemBase/importsBase/candidates/exp1")));
        assertEquals("grp1", preview.get("importedEntityMap").get("modelGroup").get(0).get("name").getTextValue());
        assertEquals("/systemBase/importsBase/candidates/exp1", preview.get("links").get(0).get("uri").getTextValue());
        String candidates = perform(get("/systemBase/importsBase/candidates")).getResponse().getContentAsString();
        assertTrue(candidates, candidates.contains("\"uri\":\"/systemBase/importsBase/candidates/exp1\""));

        // The group and all model rows are removed, so the import below has to recreate both
        // models and the group.
        perform(delete("/modelGroups/" + groupId));
        db.update("delete from mim_model");
        ((DefaultRiskUser) RiskSessionHolder.getSession().getUser()).setGrantedActions(Arrays.asList("ImportDataForModelImplementation"));
        // With the action granted, importing exp1 answers 201.
        assertEquals(201, perform(json(post("/systemBase/imports"), "{\"importFilename\":\"exp1\"}")).getResponse().getStatus());
        JsonNode imported = body(perform(get("/modelGroups")));
        assertEquals("[\"grp1\"]", names(imported, "name"));
        // The recreated group holds both models again.
        assertEquals(2, imported.get("items").get(0).get("modelCount").getIntValue());
        assertEquals("[\"PD_CONST\",\"PD_LOGIT\"]", names(body(perform(get("/models?sortBy=modelId"))), "modelId"));
    }

    /** Computed methods whose function set fs1 lives in two versions export it once, under the name the import reads. */
    @Test
    public void functionSetsOfTwoVersionsAreExportedOnce() throws Exception {
        String[] methods = new String[2];
        for (int i = 0; i < 2; i++) {
            String version = (i + 1) + ".0";
            // Each round inserts modeling system ms1 at version 1.0 or 2.0 and a computed method
            // cm0 or cm1, then links both to function set fs1.
            int system = db.queryForObject("insert into modeling_system (modeling_system_nm, modeling_system_version, work_group_nm)"
                    + " values ('ms1', ?, 'Risk') returning modeling_system_sk", Integer.class, version);
            int method = db.queryForObject("insert into mip_program (mip_program_nm, type_cd, code_txt, work_group_nm, developer_nm)"
                    + " values (?, 'computedMethod', 'x = 1;', 'Risk', 'dev') returning mip_program_sk", Integer.class, "cm" + i);
            db.update("insert into function_set_ref (function_set_nm, modeling_system_sk, mip_program_sk) values ('fs1', ?, ?)", system, method);
            // Each version has its own ms1~<version> folder, so the two rounds write two distinct
            // files with the same name.
            File set = new File(computeDir, "riskgroups/Risk/modimp/input/functions/ms1~" + version + "/fs1.sas7bdat");
            assertTrue(set.getParentFile().mkdirs() || set.getParentFile().isDirectory());
            Files.write(set.toPath(), "fs1".getBytes());
            // Ids are quoted so that the join below builds a JSON array of strings.
            methods[i] = "\"" + method + "\"";
        }
        assertEquals(200, perform(json(post("/systemBase/exports?overwriteFile=true"),
                "{\"exportFilename\":\"fs2\",\"computedMethodIds\":[" + String.join(",", methods) + "]}")).getResponse().getStatus());
        File solution = new File(computeDir, "riskgroups/Risk/modimp");
        String entries = "";
        // Only archive entries under functions/ are collected, each followed by a semicolon.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(solution, "output/export/fs2.mipex")))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries += entry.getName().startsWith("functions/") ? entry.getName() + ";" : "";
            }
        }
        // Two files were written, yet the archive holds a single functions/fs1.sas7bdat with no
        // system or version folder in its name.
        assertEquals("functions/fs1.sas7bdat;", entries);
    }

    /** Mitigation maps of an export without their methods, imported where a map of that name exists, meet a conflict. */
    @Test
    public void mitigationMapsWithoutMethodsMeetTheirNamesakes() throws Exception {
        int method = body(perform(json(post("/programs"), "{\"name\":\"collat\",\"type\":\"mitigationMethod\",\"code\":\"value = value * 0.8;\"}")))
                .get("id").getIntValue();
        int map = body(perform(json(post("/mitigationMaps"),
                "{\"name\":\"mm1\",\"mapEntries\":[{\"type\":\"COLLAT\",\"method\":{\"id\":" + method + "}}]}"))).get("id").getIntValue();
        // The export holds map mm1 and, under mitigation_methods/, its method collat.
        perform(json(post("/systemBase/exports?overwriteFile=true"), "{\"exportFilename\":\"mm1\",\"mitigationMapIds\":[\"" + map + "\"]}"));
        File solution = new File(computeDir, "riskgroups/Risk/modimp");
        assertTrue(new File(solution, "input/import").mkdirs() || new File(solution, "input/import").isDirectory());
        // The archive is rewritten into the import folder with every mitigation_methods/ entry
        // left out.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(solution, "output/export/mm1.mipex")));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(solution, "input/import/mm1.mipex")))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (!entry.getName().startsWith("mitigation_methods/")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    // StreamUtils.copy reads only up to the end of the current entry, because
                    // ZipInputStream signals end of stream at each entry boundary.
                    StreamUtils.copy(in, out);
                }
            }
        }
        ((DefaultRiskUser) RiskSessionHolder.getSession().getUser()).setGrantedActions(Arrays.asList("ImportDataForModelImplementation"));
        // Map mm1 still exists locally, so importing it without its methods answers 409.
        assertEquals(409, perform(json(post("/systemBase/imports"), "{\"importFilename\":\"mm1\"}")).getResponse().getStatus());
    }

    /** A 2.3 export converted to the current format (UDL code and outputVariables) is imported with its model group's UDL. */
    @Test
    public void convertedExportsAreImported() throws Exception {
        // Each converted file starts with this 2.3 marker and ends by closing its exports array
        // and the outer object.
        String marker = "{\"exportMarker\":{\"mipVersion\":\"2.3\",\"dateTimeExported\":\"2016-01-01T00:00:00.000Z\"},\"exports\":[";
        File imports = new File(computeDir, "riskgroups/Risk/modimp/input/import");
        assertTrue(imports.mkdirs() || imports.isDirectory());
        // Any old23.mipex left from an earlier run is removed, so the import reads the archive
        // made by this run's migration.
        new File(imports, "old23.mipex").delete();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(imports, "old23.zip")))) {
            // The model with id 11 is a constant with result variable pd.
            out.putNextEntry(new ZipEntry("model.jexp"));
            out.write((marker + "{\"id\":11,\"name\":\"pd_old\",\"modelId\":\"PD_OLD\",\"formType\":\"constant\",\"resultVariableFormType\":\"probability\","
                    + "\"resultVariableName\":\"pd\",\"constValue\":0.03}]}").getBytes());
            out.putNextEntry(new ZipEntry("model_group.jexp"));
            // The group refers to the model by id 11 and writes its UDL as text plus outputVars,
            // using compType for the computation type.
            out.write((marker + "{\"id\":21,\"name\":\"grp23\",\"kind\":\"evaluation\",\"udl\":{\"text\":\"loss = pd * 3;\",\"outputVars\":[{\"name\":\"loss\","
                    + "\"rollupType\":\"regular\",\"compType\":\"value\"}]},\"modelGroupModels\":[{\"model\":{\"id\":11}}]}]}").getBytes());
        }
        // Migration takes the input folder as a path within the work group tree plus the zip's
        // file name; the import then reads the result by its base name old23.
        perform(json(post("/systemBase/exportsBase/selectiveMigrations"), "{\"inputDirectoryPath\":\"/riskgroups/Risk/modimp/input/import\",\"fullFilenames\":[\"old23.zip\"]}"));
        ((DefaultRiskUser) RiskSessionHolder.getSession().getUser()).setGrantedActions(Arrays.asList("ImportDataForModelImplementation"));
        assertEquals(201, perform(json(post("/systemBase/imports"), "{\"importFilename\":\"old23\"}")).getResponse().getStatus());
        // Reads the first listed group's id, then fetches that group to get its UDL.
        JsonNode udl = body(perform(get("/modelGroups/" + body(perform(get("/modelGroups"))).get("items").get(0).get("id")))).get("udl");
        assertEquals("loss = pd * 3;", udl.get("text").getTextValue());
        assertEquals("loss", udl.get("outputVars").get(0).get("name").getTextValue());
    }

    /** A 2.4 export (a current release) is converted too, not refused by the release check. */
    @Test
    public void currentReleaseExportsAreConverted() throws Exception {
        File imports = new File(computeDir, "riskgroups/Risk/modimp/input/import");
        assertTrue(imports.mkdirs() || imports.isDirectory());
        // Deleting any earlier new24.mipex means the isFile check below can pass only if this
        // run's migration wrote it.
        new File(imports, "new24.mipex").delete();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(imports, "new24.zip")))) {
            out.putNextEntry(new ZipEntry("model.jexp"));
            out.write(("{\"exportMarker\":{\"mipVersion\":\"2.4\",\"dateTimeExported\":\"2016-01-01T00:00:00.000Z\"},\"exports\":[{\"id\":11,"
                    + "\"name\":\"pd_new\",\"modelId\":\"PD_NEW\",\"formType\":\"constant\",\"resultVariableFormType\":\"probability\"}]}").getBytes());
        }
        perform(json(post("/systemBase/exportsBase/selectiveMigrations"), "{\"inputDirectoryPath\":\"/riskgroups/Risk/modimp/input/import\",\"fullFilenames\":[\"new24.zip\"]}"));
        // Only the migration's output file is checked; 2.4 is not rejected.
        assertTrue(new File(imports, "new24.mipex").isFile());
    }

    /** Models saved as the transport models write them: read back with their code, sent back, saved again and deleted. */
    @Test
    public void modelsAreSavedReadBackAndSavedAgain() throws Exception {
        // The gdp variable is used both as a root term with coefficient 0.3 and as the parent of
        // the lag variable.
        String gdp = "{\"varType\":\"predefinedRoot\",\"name\":\"gdp\",\"calcType\":\"simulation\",\"dataType\":\"num\",\"coefficient\":0.3}";
        // Both models are valid and invalidModels is empty; forceUpdate is false because neither
        // model exists yet.
        assertEquals("{\"validModels\":[\"LGD_LAG\",\"PD_CONST\"],\"invalidModels\":{}}", perform(json(post("/models"), "{\"models\":["
                + "{\"modelForm\":\"linear\",\"modelId\":\"LGD_LAG\",\"name\":\"lgd_lag\",\"resultVariableForm\":\"proportion\",\"resultVariableName\":\"lgd\","
                + "\"coefs\":[0.3,-0.2],\"vars\":[" + gdp + ",{\"varType\":\"functionalDerived\",\"name\":\"gdp_lag\",\"parentName\":\"gdp\",\"parentVar\":" + gdp
                + ",\"funcType\":\"lag\",\"lagCount\":1,\"calcType\":\"simulation\",\"dataType\":\"num\",\"coefficient\":-0.2}]},"
                + "{\"modelForm\":\"constant\",\"modelId\":\"PD_CONST\",\"name\":\"pd_const\",\"resultVariableForm\":\"probability\",\"resultVariableName\":\"pd\","
                + "\"value\":0.02}],\"forceUpdate\":false}")).getResponse().getContentAsString());
        JsonNode models = body(perform(get("/models")));
        assertEquals("[\"LGD_LAG\",\"PD_CONST\"]", names(models, "modelId"));
        // Items come back as LGD_LAG then PD_CONST, so index 0 is the linear model and index 1 the
        // constant.
        int linear = models.get("items").get(0).get("id").getIntValue();
        // The constant model's value 0.02 comes out as the code value = 0.02;.
        assertEquals("value = 0.02;", code(models.get("items").get(1).get("id").getIntValue()));

        // The details response becomes the body of the next save, since its items have the shape
        // that POST /models accepts.
        JsonNode written = body(perform(json(post("/modelsBase/modelDetails"), "{\"type\":\"id\",\"resources\":[\"" + linear + "\"]}")));
        // Saving the same details twice with forceUpdate true checks that resaving keeps the code:
        // 0.3 on gdp and -0.2 on its one-step lag, written zlag(gdp).
        for (int round = 0; round < 2; round++) {
            perform(json(post("/models"), "{\"models\":" + written.get("items") + ",\"forceUpdate\":true}"));
            assertTrue(code(linear), code(linear).contains("0.3*gdp") && code(linear).contains("- 0.2*(zlag(gdp))"));
        }
        assertEquals(204, perform(delete("/models/" + linear)).getResponse().getStatus());
    }

    private String code(int model) throws Exception {
        // The code is trimmed so comparisons ignore surrounding whitespace.
        return body(perform(get("/models/" + model + "/code"))).get("code").getTextValue().trim();
    }

    /** A run's results (3.1 result names) by the runs' handler, and a missing one not found, whatever the client accepts. */
    @Test
    public void runResultsAreServed() throws Exception {
        // The run is named run1 in work group Risk, and its result files live under that name's
        // folder.
        int run = db.queryForObject("insert into run_instance (run_nm, work_group_nm, type_cd) values ('run1', 'Risk', 'runScenarios')"
                + " returning run_instance_sk", Integer.class);
        // The log is planted where the result named mrmDataExportLog is served from for run1.
        File log = new File(computeDir, "riskgroups/Risk/modimp/output/run_instances/run1/logs/MRMDataExport.log");
        assertTrue(log.getParentFile().mkdirs() || log.getParentFile().isDirectory());
        Files.write(log.toPath(), "sent".getBytes());
        // Accept is set to any type, so the log comes back as its raw text.
        assertEquals("sent", perform(get("/runInstances/" + run + "/results/mrmDataExportLog").accept(MediaType.ALL)).getResponse().getContentAsString());
        // Each of these names answers 404 for this run, since no file was planted for any of them.
        for (String name : new String[] { "scentrans", "x.txt", "x.csv" }) {
            assertEquals(404, perform(get("/runInstances/" + run + "/results/" + name).accept(MediaType.ALL)).getResponse().getStatus());
        }
    }

    /** An attribution analysis's results are served to its own work group only. */
    @Test
    public void attributionResultsOfAnotherWorkGroupAreRefused() throws Exception {
        // Analysis 7 belongs to Treasury, while the session's work group is Risk.
        db.update("insert into attribution_analysis (attribution_analysis_sk, attribution_analysis_nm, work_group_nm) values (7, 'aa1', 'Treasury')");
        // The log file exists under Treasury's folder, so the 403 comes from the work group check
        // and not from a missing file.
        File log = new File(computeDir, "riskgroups/Treasury/modimp/output/attributions/aa1/logs/MRMDataExport.log");
        assertTrue(log.getParentFile().mkdirs() || log.getParentFile().isDirectory());
        Files.write(log.toPath(), "sent".getBytes());
        assertEquals(403, perform(get("/attributionAnalyses/7/results/mrmDataExportLog").accept(MediaType.ALL)).getResponse().getStatus());
    }

    /** Modeling systems of the model risk management service (its stand-in's folder risk.mrm.dir) listed, read and imported. */
    @Test
    public void modelingSystemsAreImportedFromModelRiskManagement() throws Exception {
        int groupId = body(perform(json(post("/modelGroups"), group("grp1", insertModel("PD_CONST", "constant", null), insertModel("PD_LOGIT", "logit", 0.5)))))
                .get("id").getIntValue();
        int mapId = body(perform(json(post("/modelGroupMaps"), "{\"name\":\"map1\",\"kind\":\"evaluation\","
                + "\"mapEntries\":[{\"mapEntryKey\":\"MORTGAGE\",\"modelGroup\":{\"id\":" + groupId + "}}]}"))).get("id").getIntValue();
        // The export of map map1 carries grp1 and its two models.
        perform(json(post("/systemBase/exports?overwriteFile=true"), "{\"exportFilename\":\"ms1\",\"modelGroupMapIds\":[\"" + mapId + "\"]}"));
        // Model usage 7 and its attachment: the export with a modeling system's summary.
        File usage = new File(mrmDir, "modelUsages/7");
        assertTrue(usage.mkdirs() || usage.isDirectory());
        Files.write(new File(usage.getParentFile(), "7.json").toPath(),
                "{\"customFields\":{\"x_mip_ms_name_str\":\"ms1\",\"x_mip_ms_version_str\":\"1.0\"}}".getBytes());
        // The attachment copies every exported entry and adds a modeling_system_summary.jexp entry
        // that names ms1 1.0.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(computeDir, "riskgroups/Risk/modimp/output/export/ms1.mipex")));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(usage, "ms1.mipex")))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                StreamUtils.copy(in, out);
            }
            out.putNextEntry(new ZipEntry("modeling_system_summary.jexp"));
            out.write("{\"name\":\"ms1\",\"entityVersion\":\"1.0\",\"contentSummary\":{}}".getBytes());
        }
        File imports = new File(computeDir, "riskgroups/Risk/modimp/input/import/modeling_systems");
        assertTrue(imports.mkdirs() || imports.isDirectory());
        // The same archive is also placed in the modeling_systems import folder as ms1.mipms, the
        // name the comparison below uses.
        Files.copy(new File(usage, "ms1.mipex").toPath(), new File(imports, "ms1.mipms").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A second web context is loaded from the model risk management servlet XML with the same
        // parent, and refresh creates its beans.
        XmlWebApplicationContext mrm = new XmlWebApplicationContext();
        mrm.setParent(modimpContext.getParent());
        mrm.setServletContext(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));
        mrm.setConfigLocation("file:src/main/webapp/WEB-INF/SASModelRiskManagement-servlet.xml");
        mrm.refresh();
        // Requests are served by that context's MockMvc under the model risk management servlet's
        // REST prefix.
        ClientHttpRequestFactory mrmTransport = new MockMvcTransport(MockMvcBuilders.webAppContextSetup(mrm).build(), "/SASModelRiskManagement/rest");
        ClientHttpRequestFactory workGroups = restTemplate.getRequestFactory();
        // Paths under the model risk management prefix go to the new transport; all other requests
        // keep the earlier factory.
        restTemplate.setRequestFactory((uri, method) ->
            (uri.getPath().startsWith("/SASModelRiskManagement/") ? mrmTransport : workGroups).createRequest(uri, method));

        // Candidates are labelled with name and version in parentheses, as in ms1 (1.0).
        assertEquals("[\"ms1 (1.0)\"]", names(body(perform(get("/modelingSystemsBase/modelRiskBase/importsBase/candidates"))), "label"));
        assertEquals("ms1", body(perform(get("/modelingSystemsBase/modelRiskBase/importsBase/candidates/7"))).get("name").getTextValue());
        ((DefaultRiskUser) RiskSessionHolder.getSession().getUser()).setGrantedActions(Arrays.asList("ImportDataForModelImplementation"));
        // The import is requested by usage id 7, not by the archive's file name.
        assertEquals(201, perform(json(post("/modelingSystemsBase/modelRiskBase/imports"), "{\"importFilename\":\"7\"}")).getResponse().getStatus());
        JsonNode systems = body(perform(get("/modelingSystems")));
        assertEquals("[\"ms1\"]", names(systems, "name"));
        // The imported system is marked loaded, and modifiedBy is the session user.
        assertEquals("[true]", names(systems, "loaded"));
        assertEquals("[\"alice\"]", names(systems, "modifiedBy"));
        // Compared with the file: the loaded models without an override, the file's with one.
        db.update("update model_group_x_model set override_val = null");
        MvcResult comparison = perform(json(post("/modelingSystemsBase/contentComparison"),
                "{\"importFilename\":\"ms1\",\"modelingSystemId\":" + systems.get("items").get(0).get("id") + "}"));
        // The comparison lists an Override item, showing the file keeps overrides that the loaded
        // models lost.
        assertTrue(comparison.getResponse().getContentAsString(), body(comparison).get("items").toString().contains("\"Override\""));
    }
}

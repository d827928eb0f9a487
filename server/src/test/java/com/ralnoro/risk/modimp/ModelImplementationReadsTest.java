/*
 * Tests model implementation REST resources through the request and database members inherited
 * from ModelImplementationTestBase, and seeds rows with SQL where no endpoint creates them.
 * cubeRun builds an ended run, an attribution analysis with the same number and a cube descriptor
 * file under the compute folder; the cube tests then delete the cube or force-delete the run. The
 * read tests create model groups and maps through the API and check that values reached through
 * several rows come back once. They also check that stored fields such as developer and transition
 * matrix are read back, and that a group's read body can be written back unchanged.
 */
package com.ralnoro.risk.modimp;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.io.File;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.web.servlet.MvcResult;

/** Cube deletes of runs and the reads of models and model groups beside those of the jobs test. */
public class ModelImplementationReadsTest extends ModelImplementationTestBase {

    /**
     * The compute root. cubeRun writes the cube descriptor under it so the delete finds a file to
     * remove.
     */
    @Value("${risk.compute.dir}")
    private String computeDir;

    /** A run with a cube (descriptor in its results) whose executions ended; an attribution analysis of the same number. */
    private int cubeRun(String name) throws Exception {
        // run_nm and risk_cube_nm both take the given name; RETURNING gives the new run key.
        int run = db.queryForObject("insert into run_instance (run_nm, work_group_nm, type_cd, risk_cube_nm, created_user_id)"
                + " values (?, 'Risk', 'runScenarios', ?, 'alice') returning run_instance_sk", Integer.class, name, name);
        // A completed execution makes the run count as ended.
        db.update("insert into run_execution (run_instance_sk, exec_type_cd, exec_status_cd, exec_job_id) values (?, 'runExecution', 'completed', 'j')", run);
        // The analysis reuses the run's key as its own key, so a single number identifies both.
        db.update("insert into attribution_analysis (attribution_analysis_sk, attribution_analysis_nm, work_group_nm) values (?, ?, 'Risk')", run, name);
        // Two cube detail rows: this one is keyed by the run, and the next one is keyed by the
        // analysis with the run key left null.
        db.update("insert into run_instance_cube_detail (run_instance_sk, cube_nm) values (?, ?)", run, name);
        db.update("insert into run_instance_cube_detail (attribution_analysis_sk, cube_nm) values (?, ?)", run, name);
        // For "cuberun1" this is riskgroups/Risk/modimp/output/run_instances/cuberun1/results
        // under the compute root, holding cuberun1.rskcdesc.
        File results = new File(computeDir, "riskgroups/Risk/modimp/output/run_instances/" + name + "/results");
        results.mkdirs();
        new File(results, name + ".rskcdesc").createNewFile();
        return run;
    }

    @Test
    public void cubesOfEndedRunsAreDeleted() throws Exception {
        assertEquals(204, perform(delete("/runInstances/" + cubeRun("cuberun1") + "/cube")).getResponse().getStatus());
        // The second run is removed as a whole with force=true rather than through its cube.
        assertEquals(204, perform(delete("/runInstances/" + cubeRun("cuberun2") + "?force=true")).getResponse().getStatus());
    }

    @Test
    public void cleaningARunsCubeRemovesItsOwnCubeDetails() throws Exception {
        perform(delete("/runInstances/" + cubeRun("cuberun3") + "/cube"));
        // The only row left has a null run key: the analysis row with the same number survives,
        // and the run's own row is gone.
        assertEquals("[null]", db.queryForList("select run_instance_sk from run_instance_cube_detail", Integer.class).toString());
    }

    @Test
    public void modelsCashFlowLegsAndRiskDataObjectsAreListedOnce() throws Exception {
        int model = insertModel("PD_CONST", "constant", null), other = insertModel("PD_C2", "constant", null);
        int[] maps = new int[2];
        for (int i = 0; i < 2; i++) {
            // The replace inserts legs and risk data objects before "kind" in the group JSON: the
            // first group gets Leg1 and Leg2, the second only Leg1.
            int group = body(perform(json(post("/modelGroups"), group("grp" + i, model, other).replace("\"kind\"", "\"cashFlowLegs\":"
                    + (i == 0 ? "[{\"name\":\"Leg1\"},{\"name\":\"Leg2\"}]" : "[{\"name\":\"Leg1\"}]")
                    + ",\"riskDataObjects\":[{\"name\":\"R1\",\"type\":\"cashFlow\"},{\"name\":\"R2\",\"type\":\"cashFlow\"}],\"kind\""))))
                    .get("id").getIntValue();
            // Each map has one MORTGAGE entry pointing to its own group.
            maps[i] = body(perform(json(post("/modelGroupMaps"), "{\"name\":\"map" + i + "\",\"kind\":\"evaluation\","
                    + "\"mapEntries\":[{\"mapEntryKey\":\"MORTGAGE\",\"modelGroup\":{\"id\":" + group + "}}]}"))).get("id").getIntValue();
        }
        JsonNode group = body(perform(get("/modelGroupMaps/" + maps[0] + "/modelGroups"))).get("items").get(0);
        // Compared as sets because the order is not fixed; the size check that follows rules out
        // duplicate rows.
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("PD_CONST", "PD_C2")), new java.util.HashSet<String>(group.get("modelGroupModels").findValuesAsText("modelId")));
        assertEquals(2, group.get("modelGroupModels").size());
        assertEquals(2, group.get("cashFlowLegs").size());
        assertEquals(2, group.get("riskDataObjects").size());
        // The two maps hold Leg1 and Leg2, and Leg1 again, so a count of 2 means the repeated name
        // is counted once.
        assertEquals(2, body(perform(json(post("/runInstancesBase/cashFlowLegs"), "[\"" + maps[0] + "\",\"" + maps[1] + "\"]")))
                .get("count").getIntValue());
    }

    @Test
    public void riskDataMapsListAGroupThatTwoMapsShareOnce() throws Exception {
        int group = body(perform(json(post("/modelGroups"), group("grp1", insertModel("PD_CONST", "constant", null), insertModel("PD_C2", "constant", null))
                .replace("\"kind\"", "\"riskDataObjects\":[{\"name\":\"R1\",\"type\":\"cashFlow\"}],\"kind\"")))).get("id").getIntValue();
        String[] maps = new String[2];
        for (int i = 0; i < 2; i++) {
            // The id is taken as text so it can be sent in a JSON array of strings.
            maps[i] = body(perform(json(post("/modelGroupMaps"), "{\"name\":\"map" + i + "\",\"kind\":\"evaluation\","
                    + "\"mapEntries\":[{\"mapEntryKey\":\"MORTGAGE\",\"modelGroup\":{\"id\":" + group + "}}]}"))).get("id").toString();
        }
        JsonNode riskData = body(perform(json(post("/runInstancesBase/riskDataMaps"), "[\"" + maps[0] + "\",\"" + maps[1] + "\"]")));
        // Both maps point to the same group, which is listed once.
        assertEquals(1, riskData.get("items").get(0).get("modelGroups").size());
    }

    @Test
    public void modelGroupFunctionSetsAreListedOnce() throws Exception {
        int id = body(perform(json(post("/modelGroups"), group("grp1", insertModel("PD_CONST", "constant", null), insertModel("PD_C2", "constant", null))
                .replace("\"kind\"", "\"riskDataObjects\":[{\"name\":\"R1\",\"type\":\"cashFlow\"},{\"name\":\"R2\",\"type\":\"cashFlow\"}],\"kind\""))))
                .get("id").getIntValue();
        int system = db.queryForObject("insert into modeling_system (modeling_system_nm, work_group_nm) values ('ms1', 'Risk') returning modeling_system_sk", Integer.class);
        // FS1 has no modeling system; FS2 refers to ms1.
        db.update("insert into function_set_ref (model_group_sk, function_set_nm, modeling_system_sk) values (?, 'FS1', null), (?, 'FS2', ?)", id, id, system);
        // the names of the function sets and of FS2's own modeling system
        assertEquals("[FS1, FS2, ms1]", body(perform(get("/modelGroups/" + id))).get("functionSets").findValuesAsText("name").toString());
    }

    @Test
    public void modelListsReadTheTransitionMatrixName() throws Exception {
        int pq = insertModel("PD_PQ", "logit", null);
        int qr = insertModel("PD_QR", "logit", null);
        // The states come from the 4th and 5th characters of the model id: PD_PQ gives P to Q,
        // PD_QR gives Q to R, and both share matrix TMQ.
        db.update("update mim_model set transition_matrix_nm = 'TMQ', from_state = substr(model_id, 4, 1), to_state = substr(model_id, 5, 1)");
        // Two models with the same matrix yield one name.
        assertEquals("[\"TMQ\"]", names(body(perform(json(post("/modelsBase/transitionStates"),
                "[{\"id\":" + pq + "},{\"id\":" + qr + "}]"))), "name"));
    }

    @Test
    public void modelGroupsReadTheirDeveloper() throws Exception {
        String group = group("grp1", insertModel("PD_CONST", "constant", null), insertModel("PD_C2", "constant", null));
        // The developer field is inserted before "kind" in the group JSON.
        int id = body(perform(json(post("/modelGroups"), group.replace("\"kind\"", "\"developer\":\"Dana\",\"kind\"")))).get("id").getIntValue();
        assertEquals("Dana", body(perform(get("/modelGroups/" + id))).get("developer").getTextValue());
    }

    @Test
    public void aModelGroupsHazardCurveListsItsAgesInOrder() throws Exception {
        int hazard = insertModel("PD_HAZ", "proportionalHazard", null);
        for (int age = 1; age <= 12; age++) {
            db.update("insert into hazards_model_baseline (model_sk, strata_nm, hazard_age, hazard_value) values (?, 's1', ?, 0.1)", hazard, age);
        }
        int id = body(perform(json(post("/modelGroups"), group("grp1", hazard, insertModel("PD_CONST", "constant", null))))).get("id").getIntValue();
        // extraFields=allVariables asks for the variable details that include the hazard values.
        JsonNode group = body(perform(get("/modelGroups/" + id).param("extraFields", "allVariables")));
        // The ages come back in numeric order; sorting them as text would put 10 right after 1.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]", group.findValue("allAgeBasedHazardValues").findValuesAsText("age").toString());
    }

    @Test
    public void mitigationMapListsReadTheirDeveloper() throws Exception {
        int method = body(perform(json(post("/programs"), "{\"name\":\"collat\",\"type\":\"mitigationMethod\",\"code\":\"v = 1;\"}"))).get("id").getIntValue();
        perform(json(post("/mitigationMaps"), "{\"name\":\"mm1\",\"developer\":\"Dana\",\"mapEntries\":[{\"type\":\"COLLAT\",\"method\":{\"id\":" + method + "}}]}"));
        JsonNode maps = body(perform(get("/mitigationMaps")));
        assertEquals("[\"Dana\"]", names(maps, "developer"));
        // The second link's itemType is the media type of a single mitigation map.
        assertEquals("application/vnd.sas.risk.modimp.mitigation.map", maps.get("links").get(1).get("itemType").getTextValue());
    }

    @Test
    public void aModelGroupReadIsUpdatedUnchanged() throws Exception {
        int id = body(perform(json(post("/modelGroups"), group("grp1", insertModel("PD_CONST", "constant", null), insertModel("PD_C2", "constant", null))
                .replace("\"kind\"", "\"cashFlowLegs\":[{\"name\":\"Leg1\"}],\"riskDataObjects\":[{\"name\":\"R1\",\"type\":\"cashFlow\"}],\"kind\""))))
                .get("id").getIntValue();
        MvcResult read = perform(get("/modelGroups/" + id));
        // The read's ETag is sent back as If-Match, and the read body is sent unchanged as the
        // update.
        MvcResult updated = perform(json(put("/modelGroups/" + id).header("If-Match", read.getResponse().getHeader("ETag")),
                read.getResponse().getContentAsString()));
        assertEquals(200, updated.getResponse().getStatus());
        // One update of the new group gives version 1.
        assertEquals(1, body(updated).get("version").getIntValue());
    }
}

/*
 * Checks the model implementation's REST rules end to end through MockMvc and the base's real
 * contexts: empty or invalid names, duplicate names, empty maps, deleting items in use, work group
 * membership, the import capability and import conflicts, the capabilities sign-in grants, and the
 * models load link. Each check sends one request and compares the status and the answer's message
 * text through error, which runs the request on the current mvc. signedIn swaps mvc for one that
 * runs the sign-in filter before the risk session filter, so requests after it in the same test go
 * through sign-in.
 */
package com.ralnoro.risk.modimp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import com.ralnoro.risk.common.web.RiskSessionFilter;
import com.ralnoro.svcs.webapp.servlet.http.SignInFilter;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;

/** The rules the model implementation's jobs rest on: names, duplicates, items in use, work groups, capabilities. */
public class ModelImplementationRulesTest extends ModelImplementationTestBase {

    /**
     * Root of the compute files; imports and exports of the model implementation live under
     * riskgroups/Risk/modimp inside it.
     */
    @Value("${risk.compute.dir}")
    private String computeDir;
    @Autowired
    private WebApplicationContext servletContext;
    @Autowired
    private RiskSessionFilter riskSessionFilter;

    @Test
    public void namesAreRequiredAndValid() throws Exception {
        assertEquals("The time bucket scheme cannot be created: The name cannot be empty.",
                error(json(post("/timeBucketSchemes"), "{\"name\":\"\",\"timePoints\":[]}"), 400));
        // The template's message has no "cannot be created" prefix, unlike the other resources
        // here.
        assertEquals("The name cannot be empty.", error(json(post("/udlTemplates"), "{\"name\":\"\",\"code\":\"x = 1;\"}"), 400));
        assertEquals("The model group \"\" cannot be created: The name cannot be empty.",
                error(json(post("/modelGroups"), "{\"name\":\"\",\"kind\":\"evaluation\",\"modelGroupModels\":[]}"), 400));
        // Run instance validation: its name and type come before anything is read from the compute server.
        assertEquals("The run \"\" cannot be created: The name cannot be empty.",
                error(json(post("/runInstances"), "{\"name\":\"\",\"type\":\"runScenarios\"}"), 400));
        // The name is present but has a leading digit and a space, so it fails validation rather
        // than the emptiness check.
        assertEquals("The run \"1 bad\" cannot be created: The name \"1 bad\" is not valid.",
                error(json(post("/runInstances"), "{\"name\":\"1 bad\",\"type\":\"runScenarios\"}"), 400));
        // A valid name with no type property shows that the type is checked after the name.
        assertEquals("The run \"run1\" cannot be created: The type of the run is missing.",
                error(json(post("/runInstances"), "{\"name\":\"run1\"}"), 400));
    }

    @Test
    public void duplicateNamesAndEmptyMapsAreRefused() throws Exception {
        String program = "{\"name\":\"prep1\",\"type\":\"preExecutionProgram\",\"code\":\"x = 1;\"}";
        perform(json(post("/programs"), program));
        // The copy differs only in case ("PREP1"), yet the 409 shows that it counts as a duplicate
        // of "prep1".
        assertEquals("The pre-execution program cannot be created: A pre-execution program of that name already exists.",
                error(json(post("/programs"), program.replace("prep1", "PREP1")), 409));
        assertEquals("The model group mapping cannot be created: The model group mapping needs at least one model group.",
                error(json(post("/modelGroupMaps"), "{\"name\":\"m\",\"kind\":\"evaluation\",\"mapEntries\":[]}"), 400));
        assertEquals("The mitigation map cannot be created: The mitigation map needs at least one mitigation method.",
                error(json(post("/mitigationMaps"), "{\"name\":\"m\",\"mapEntries\":[]}"), 400));
    }

    @Test
    public void itemsInUseAreNotDeleted() throws Exception {
        int constant = insertModel("PD_CONST", "constant", null);
        int logit = insertModel("PD_LOGIT", "logit", 0.5);
        // The group is built from both inserted models, and the map then refers to the group, so
        // each link in the chain is in use.
        int group = body(perform(json(post("/modelGroups"), group("grp1", constant, logit)))).get("id").getIntValue();
        perform(json(post("/modelGroupMaps"), "{\"name\":\"map1\",\"kind\":\"evaluation\","
                + "\"mapEntries\":[{\"mapEntryKey\":\"MORTGAGE\",\"modelGroup\":{\"id\":" + group + "}}]}"));

        // The constant model is held by the group and the group by the map, so both deletes answer
        // 409.
        assertEquals("Some models are used by model groups and cannot be deleted.", error(delete("/models/" + constant), 409));
        assertEquals("Some model groups are in use and cannot be deleted.", error(delete("/modelGroups/" + group), 409));
    }

    @Test
    public void onlyTheUsersWorkGroupsCanBeWorkedIn() throws Exception {
        // alice's session has no work group named Treasury, so switching to it is refused with
        // 400.
        assertEquals("The user \"alice\" does not belong to the work group \"Treasury\".",
                error(json(put("/sessions/@currentUser"), "{\"currentWorkGroup\":{\"name\":\"Treasury\"}}"), 400));
    }

    /** Import compatibility: what already stands is kept, and an import needs its capability. */
    @Test
    public void importsKeepWhatStandsAndNeedTheirCapability() throws Exception {
        int constant = insertModel("PD_CONST", "constant", null);
        int groupId = body(perform(json(post("/modelGroups"), group("grp1", constant, insertModel("PD_LOGIT", "logit", 0.5)))))
                .get("id").getIntValue();
        // overwriteFile=true lets a repeated run replace exp2.mipex in output/export.
        perform(json(post("/systemBase/exports?overwriteFile=true"), "{\"exportFilename\":\"exp2\",\"modelGroupIds\":[\"" + groupId + "\"]}"));
        File solution = new File(computeDir, "riskgroups/Risk/modimp");
        // mkdirs returns false when the folder already exists, so isDirectory keeps the assertion
        // true on a rerun.
        assertTrue(new File(solution, "input/import").mkdirs() || new File(solution, "input/import").isDirectory());
        Files.copy(new File(solution, "output/export/exp2.mipex").toPath(), new File(solution, "input/import/exp2.mipex").toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        // The user has no granted actions yet, so the import stops at the permission check with
        // 403.
        assertEquals("You do not have permission to import data.", error(json(post("/systemBase/imports"), "{\"importFilename\":\"exp2\"}"), 403));
        ((DefaultRiskUser) RiskSessionHolder.getSession().getUser()).setGrantedActions(Arrays.asList("ImportDataForModelImplementation"));
        MvcResult result = perform(json(post("/systemBase/imports"), "{\"importFilename\":\"exp2\"}"));
        // The package carries grp1, which already exists, so the import is refused with 409 and
        // the details name the conflicting group.
        assertEquals(409, result.getResponse().getStatus());
        assertTrue(body(result).get("details").get(0).getTextValue().contains("\"conflicts\":[\"grp1\"]"));
        // Only the original group id is listed, so the refused import neither added nor replaced a
        // group.
        assertEquals("[" + groupId + "]", names(body(perform(get("/modelGroups"))), "id"));
    }

    /** The program's sign-in: risk holds the role that grants the service's capabilities (metadata.xml), alice none. */
    @Test
    public void signInGrantsTheCapabilitiesOfTheUsersRoles() throws Exception {
        String request = "{\"importFilename\":\"nothere\"}";
        // risk's root document advertises the importPackage link, so risk holds the import
        // capability.
        assertTrue(body(perform(signedIn("risk", get("/")))).toString().contains("\"rel\":\"importPackage\""));
        // For risk the request passes the permission check and only fails on the missing file,
        // with 400.
        assertEquals("The import file \"nothere\" does not exist.", error(json(signedIn("risk", post("/systemBase/imports")), request), 400));
        assertTrue(!body(perform(signedIn("alice", get("/")))).toString().contains("\"rel\":\"importPackage\""));
        // A zero-byte empty.mipex exists, so alice's 403 below comes from permission alone and not
        // from a missing file.
        File empty = new File(computeDir, "riskgroups/Risk/modimp/input/import/empty.mipex");
        assertTrue(empty.getParentFile().mkdirs() | empty.getParentFile().isDirectory());
        Files.write(empty.toPath(), new byte[0]);
        assertEquals("You do not have permission to import data.",
                error(json(signedIn("alice", post("/systemBase/imports")), "{\"importFilename\":\"empty\"}"), 403));
    }

    /** The models collection's load link, followed with the type it names, reaches the loader. */
    @Test
    public void theModelsLoadLinkReachesTheLoader() throws Exception {
        // Only the first link whose rel is loadModels is followed; if none is found the test fails
        // below.
        for (JsonNode link : body(perform(get("/models"))).get("links")) {
            if ("loadModels".equals(link.get("rel").getTextValue())) {
                // The content type is the link's advertised type plus "+json"; a blank path must
                // reach the loader and come back as 400.
                error(post(link.get("uri").getTextValue()).contentType(link.get("type").getTextValue() + "+json").content("{\"path\":\" \"}"), 400);
                return;
            }
        }
        fail("the models collection has no load link");
    }

    /** The request in a new HTTP session that the program's sign-in signs in as the user. */
    private MockHttpServletRequestBuilder signedIn(String user, MockHttpServletRequestBuilder request) throws Exception {
        // Clearing the holder lets the risk session filter build the session from the sign-in, not
        // from the base's alice session.
        RiskSessionHolder.setSession(null);
        SignInFilter signIn = new SignInFilter();
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("user", user);
        signIn.init(config);
        // This replaces mvc for the rest of the test; the base's setUp builds a plain one again
        // before the next test.
        mvc = MockMvcBuilders.webAppContextSetup(servletContext).addFilters(signIn, riskSessionFilter).build();
        // Each call gets a new session, so every signed-in request starts with no session state.
        return request.session(new MockHttpSession());
    }

    private String error(RequestBuilder request, int status) throws Exception {
        MvcResult result = perform(request);
        // The answer body is the failure message, so a wrong status shows what the server said.
        assertEquals(result.getResponse().getContentAsString(), status, result.getResponse().getStatus());
        return body(result).get("message").getTextValue();
    }
}

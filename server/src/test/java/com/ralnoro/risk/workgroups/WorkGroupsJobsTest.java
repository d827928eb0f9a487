/*
 * Exercises the work group service's read endpoints through a MockMvc over its own servlet
 * context. Each test is signed in through a risk session alone, with no Spring Security token set.
 * The tests read group, user and solution lists, details in two media type versions, and results
 * narrowed by role, capability or solution, along with not-found answers. names turns a JSON
 * array's name fields into a sorted, comma-joined string, so the assertions do not depend on item
 * order.
 */
package com.ralnoro.risk.workgroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.services.user.UserContextInterface;

import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The work groups service as the start joins it (root context and its servlet context), one test a
 * job, then its not-found answers. The work groups are those of metadata.xml: alice is in Risk,
 * bob in Treasury, everyone in Public.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
    @ContextConfiguration("file:src/main/webapp/WEB-INF/root-context.xml"),
    @ContextConfiguration("file:src/main/webapp/WEB-INF/SASRiskWorkGroup-servlet.xml") })
public class WorkGroupsJobsTest {

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private ServerInterface metadataServer;

    private MockMvc mvc;

    @Before
    public void setUp() throws Exception {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // Every test begins as the default user; tests that need another user call signIn again,
        // and signOut clears the session afterwards.
        signIn("alice");
    }

    private void signIn(String user) throws Exception {
        RiskSession session = new DefaultRiskSession(new DefaultRiskUser(user, user), Locale.US, user);
        session.setAttribute(UserContextInterface.class.getName(), new LocalUserContext(user, metadataServer));
        // Only the risk session is set here; the security context is left untouched.
        RiskSessionHolder.setSession(session);
    }

    @After
    public void signOut() {
        RiskSessionHolder.setSession(null);
    }

    private MvcResult perform(RequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn();
    }

    private static JsonNode body(MvcResult result) throws Exception {
        return new ObjectMapper().readTree(result.getResponse().getContentAsString());
    }

    /** The names of the items, sorted. */
    private static String names(JsonNode items) {
        // A TreeSet sorts the names and drops duplicates, and an empty array gives an empty
        // string. An item without a name field throws. Example: items named Risk then Public give
        // "Public,Risk".
        java.util.Set<String> names = new java.util.TreeSet<String>();
        for (JsonNode item : items) {
            names.add(item.get("name").getTextValue());
        }
        return org.apache.commons.lang.StringUtils.join(names, ",");
    }

    @Test
    public void groupsOfTheUserAreListedAndReadByName() throws Exception {
        // Lists only the groups the signed-in user is a member of.
        JsonNode groups = body(perform(get("/groups").accept("application/json")));
        assertEquals("Public,Risk", names(groups.get("items")));

        JsonNode risk = body(perform(get("/groups/Risk").accept("application/vnd.sas.risk.work.group.detail+json")));
        assertEquals("Risk", risk.get("name").getTextValue());
        // For a plain user, the detail lists that user alone among the members, while the
        // administrator in the next test sees two.
        assertEquals("alice", names(risk.get("users")));
    }

    @Test
    public void anAdministratorSeesEveryGroupAndMember() throws Exception {
        signIn("riskadmin");
        JsonNode groups = body(perform(get("/groups").accept("application/json")));
        // An administrator gets Treasury as well, a group the default user never sees.
        assertEquals("Public,Risk,Treasury", names(groups.get("items")));
        JsonNode risk = body(perform(get("/groups/Risk").accept("application/vnd.sas.risk.work.group.detail+json")));
        assertEquals("alice,risk", names(risk.get("users")));
    }

    @Test
    public void eachDetailAnswersInTheFormatOfItsOwnVersion() throws Exception {
        // The first type names the version-1 detail and the second the version-2 one. v1 is asked
        // for again after v2 to show that the answer does not stick to the last version served.
        String v1 = "application/vnd.sas.risk.workgroup.details+json", v2 = "application/vnd.sas.risk.work.group.detail+json;version=2";
        for (String type : new String[] {v1, v2, v1}) {
            JsonNode risk = body(perform(get("/groups/Risk").accept(type)));
            // type == v2 compares references, which works here because the array holds the very
            // strings assigned above; only the version-2 answer carries a version field.
            assertEquals(type, type == v2, risk.has("version"));
        }
    }

    @Test
    public void theDetailsOfAGroupOfOthersAreNotFoundForAUser() throws Exception {
        // A group the user is not in answers 404, not 403.
        assertEquals(404, perform(get("/groups/Treasury").accept("application/vnd.sas.risk.work.group.detail+json")).getResponse().getStatus());
    }

    @Test
    public void currentUserHasTheGroupsThatHoldHer() throws Exception {
        JsonNode user = body(perform(get("/currentUser").accept("application/json")));
        assertEquals("alice", user.get("name").getTextValue());
        // The groups of the current user match those listed by /groups for the same user.
        assertEquals("Public,Risk", names(body(perform(get("/currentUser/groups").accept("application/json"))).get("items")));
    }

    @Test
    public void publicGroupAndSolutionsAnswer() throws Exception {
        assertEquals("Public", body(perform(get("/publicGroup").accept("application/vnd.sas.risk.work.group.summary+json"))).get("name").getTextValue());
        MvcResult solutions = perform(get("/solutions").accept("application/json"));
        assertEquals(200, solutions.getResponse().getStatus());
        // The work groups of metadata.xml hold the stress testing and model implementation solutions.
        assertEquals(2, body(solutions).get("count").getIntValue());
        // The count runs on the raw text rather than the parsed tree, which would merge a key
        // written twice; it must appear exactly once.
        String summary = perform(get("/solutions/stresssvrc").accept("application/vnd.sas.risk.work.group.solution.summary+json")).getResponse().getContentAsString();
        assertEquals(summary, 1, org.apache.commons.lang.StringUtils.countMatches(summary, "\"twelveByte\""));
    }

    @Test
    public void aSolutionSummaryIsTheOneAskedForWhenTheQueryNamesOthers() throws Exception {
        // Each pair asks for one solution in the path while the query names the other, in both
        // orders. The answer must always be the solution in the path.
        for (String[] ids : new String[][] { {"stresssvrc", "modimpsvrc"}, {"modimpsvrc", "stresssvrc"} }) {
            JsonNode summary = body(perform(get("/solutions/" + ids[0] + "?solutions=" + ids[1])
                .accept("application/vnd.sas.risk.work.group.solution.summary+json")));
            assertEquals(ids[0], summary.get("name").getTextValue());
        }
    }

    @Test
    public void solutionDetailsAnswerForEitherDetailItemTypeWithTheirGroups() throws Exception {
        // Runs once with the detail item type unversioned and once with version=2. Both must give
        // the first solution's groups and a link at index 1 pointing to /solutions.
        for (String version : new String[] {"", ";version=2"}) {
            JsonNode details = body(perform(get("/solutions").accept("application/json")
                .header("Accept-Item", "application/vnd.sas.risk.work.group.solution.detail+json" + version)));
            assertEquals("Public,Risk", names(details.get("items").get(0).get("groups")));
            assertEquals("/solutions", details.get("links").get(1).get("href").getTextValue());
        }
    }

    @Test
    public void groupsAreConstrainedByRoleAndCapability() throws Exception {
        signIn("riskadmin");
        // Role and capability filters narrow even an administrator's full list: the role leaves
        // Public and Risk, and an unknown capability leaves none.
        assertEquals("Public,Risk", names(body(perform(get("/groups?roles=Stress Testing Administrator").accept("application/json"))).get("items")));
        assertEquals("", names(body(perform(get("/groups?actionids=Nothing").accept("application/json"))).get("items")));
    }

    @Test
    public void currentUsersGroupsAreConstrainedByRoleAndCapability() throws Exception {
        assertEquals("Risk", names(body(perform(get("/currentUser/groups?roles=Stress Testing User").accept("application/json"))).get("items")));
        // On /currentUser an unknown capability empties the embedded groups field rather than
        // refusing the request.
        assertEquals("", names(body(perform(get("/currentUser?actionids=Nothing").accept("application/json"))).get("groups")));
    }

    @Test
    public void aGroupReadByNameIsConstrainedBySolution() throws Exception {
        // The solution filter narrows the group's solutions to the one asked for; a group lacking
        // that solution answers 404.
        JsonNode risk = body(perform(get("/groups/Risk?solutions=modimpsvrc").accept("application/vnd.sas.risk.work.group.detail+json")));
        assertEquals("modimpsvrc", names(risk.get("solutions")));
        assertEquals(404, perform(get("/groups/Public?solutions=modimpsvrc").accept("application/vnd.sas.risk.work.group.summary+json")).getResponse().getStatus());
    }

    @Test
    public void entryPointsNameTheServicesResources() throws Exception {
        // An empty servlet path lets the root request reach the dispatcher, whose answer lists
        // links by rel.
        String links = perform(get("/").servletPath("")).getResponse().getContentAsString();
        assertTrue(links, links.contains("\"rel\":\"workGroupCurrentUserGroups\""));
    }

    @Test
    public void unknownGroupOrSolutionIsNotFound() throws Exception {
        MvcResult group = perform(get("/groups/Nobody").accept("application/json"));
        assertEquals(404, group.getResponse().getStatus());
        assertEquals("The work group Nobody was not found.", body(group).get("message").getTextValue());
        // Unknown solutions answer 404 as unknown groups do; only the group's message text is
        // checked.
        assertEquals(404, perform(get("/solutions/Nothing").accept("application/json")).getResponse().getStatus());
    }
}

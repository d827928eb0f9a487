/*
 * Drives the stress-test service end to end through mock HTTP requests, checking updates, deletes,
 * reads, attachments and access rules, and sometimes reading or seeding database tables directly
 * through db. Each test builds its own objects through the API and carries the returned keys into
 * later requests. The helpers at the end create projects, dimensions and hierarchy items so that
 * tests can chain them. answer is called with the status each request is expected to give and its
 * JSON result is read further. perform is used where the status is checked separately or not at
 * all.
 */
package com.ralnoro.stress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.HEAD;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;


import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** Changes, deletes and reads of the stress testing service beside those of its jobs test. */
public class StressChangesTest extends StressTestBase {

    @Test
    public void updates() throws Exception {
        // The model group returns its key under "key", while the project template at the next step
        // returns "id" and answers 200 rather than 201.
        int group = answer(201, json(rest(POST, "/modelGroups"), "{\"name\":\"Losses\",\"periodType\":\"QUARTER\",\"version\":\"1\",\"modelKeys\":[]}")).get("key").getIntValue();
        // The PUT body repeats every field of the created group and adds only a description, so
        // the list read afterwards can show the change on its first item.
        answer(200, json(rest(PUT, "/modelGroups/{id}", group), "{\"key\":" + group + ",\"name\":\"Losses\",\"periodType\":\"QUARTER\",\"version\":\"1\",\"modelKeys\":[],\"description\":\"changed\"}"));
        assertEquals("changed", answer(200, rest(GET, "/modelGroups")).get("items").get(0).get("description").getTextValue());
        int template = answer(200, json(rest(POST, "/projectTemplates"), "{\"name\":\"Quarterly\"}")).get("id").getIntValue();
        answer(200, json(rest(PUT, "/projectTemplates/{id}", template), "{\"id\":" + template + ",\"name\":\"Quarterly\",\"description\":\"changed\"}"));
        assertEquals("changed", answer(200, rest(GET, "/projectTemplates")).get("items").get(0).get("description").getTextValue());
    }

    @Test
    public void deletesWithoutBody() throws Exception {
        int project = project("Archived");
        // The body names the project by object type and key, and location and name go as request
        // parameters, so the archive is created for exactly one project.
        answer(200, json(rest(POST, "/archives").param("location", "UserStorage").param("name", "deleted"),
            "[{\"objectType\":\"Project\",\"idWithinType\":" + project + "}]"));
        // The archive id is read as text, unlike the integer keys elsewhere, and is then looked
        // for as a substring of the whole list after the delete.
        String archive = answer(200, rest(GET, "/archives")).get("items").get(0).get("id").getTextValue();
        answer(204, rest(DELETE, "/archives/{id}", archive));
        assertFalse(answer(200, rest(GET, "/archives")).toString().contains(archive));
        answer(204, rest(DELETE, "/projects/{id}/crossing", project));
        // Adding 1000 to the key of the only project created here points to a project that does
        // not exist, so the same delete must answer 404.
        answer(404, rest(DELETE, "/projects/{id}/crossing", project + 1000));
    }

    @Test
    public void deleteOfAUserWithoutTheCapability() throws Exception {
        int project = project("Kept");
        signIn("bob");
        // After signing in as bob, the delete is refused with 403, and the single row left in
        // project_definition shows the project was kept.
        assertEquals("Access is denied", answer(403, rest(DELETE, "/projects/{id}", project)).get("message").getTextValue());
        assertEquals(1, db.queryForObject("select count(*) from project_definition", Integer.class).intValue());
    }

    @Test
    public void deleteOfASystemHierarchy() throws Exception {
        // The key of the Scenario hierarchy comes straight from the table, because this test
        // creates no hierarchy of its own.
        int scenario = db.queryForObject("select hierarchy_definition_sk from hierarchy_definition where hierarchy_nm = 'Scenario'", Integer.class);
        assertEquals("The hierarchy Scenario is a system hierarchy and cannot be deleted.",
            answer(403, rest(DELETE, "/config/hierarchies/{id}", scenario)).get("message").getTextValue());
    }

    @Test
    public void linksOfAProjectsScenarios() throws Exception {
        int project = project("Linked");
        // The first link of the scenarios list is expected to hold the path without the ROOT
        // prefix used by the requests.
        assertEquals("/projects/" + project + "/scenarios", answer(200, rest(GET, "/projects/{id}/scenarios", project)).get("links").get(0).get("href").getTextValue());
    }

    @Test
    public void attachmentsOfTasksAndNotificationsAndDefinitionsInUse() throws Exception {
        // This project does not use the definition uploaded next, so the in-use message at the end
        // must name only Closing.
        project("Other");
        answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/tasks/definitions")
            .file(new MockMultipartFile("file", "Quarter close.xlsx", "application/octet-stream", StressJobsTest.processWorkbook(true))).servletPath(ROOT));
        int definition = answer(200, rest(GET, "/tasks/definitions")).get("items").get(0).get("id").getIntValue();
        int project = answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"Closing\",\"asOfDateStr\":\"2020-12-31\",\"processStartDateStr\":\"2021-01-04\","
            + "\"processDefinitionKey\":" + definition + "}")).get("projectKey").getIntValue();
        // A task attachment is uploaded under the project and task path with an empty description,
        // and its returned id is then read back through the generic attachments path.
        int task = answer(201, MockMvcRequestBuilders.fileUpload(ROOT + "/attachments/project/{p}/task/review", project)
            .file(new MockMultipartFile("file", "notes.txt", "text/plain", "checked".getBytes("UTF-8"))).param("name", "Review notes").param("description", "").servletPath(ROOT)).get("id").getIntValue();
        assertEquals("checked", perform(rest(GET, "/attachments/{id}", task)).getResponse().getContentAsString());
        // This notification is tied to the project through the projectId parameter, whereas the
        // one created later has no project.
        int notification = answer(200, json(rest(POST, "/notifications").param("projectId", "" + project), "{}")).get("id").getIntValue();
        int attachment = answer(201, MockMvcRequestBuilders.fileUpload(ROOT + "/notifications/{id}/attachments", notification)
            .file(new MockMultipartFile("file", "memo.txt", "text/plain", "memo".getBytes("UTF-8"))).servletPath(ROOT)).get("id").getIntValue();
        assertEquals("memo", perform(rest(GET, "/notifications/{n}/attachments/{a}/content", notification, attachment)).getResponse().getContentAsString());
        int own = answer(200, json(rest(POST, "/notifications"), "{}")).get("id").getIntValue();
        int note = answer(201, MockMvcRequestBuilders.fileUpload(ROOT + "/notifications/{id}/attachments", own)
            .file(new MockMultipartFile("file", "note.txt", "text/plain", "note".getBytes("UTF-8"))).servletPath(ROOT)).get("id").getIntValue();
        assertEquals("note", perform(rest(GET, "/notifications/{n}/attachments/{a}/content", own, note)).getResponse().getContentAsString());
        assertEquals("The process definition Quarter close is used by the projects Closing.",
            answer(403, rest(DELETE, "/tasks/definitions/{id}", definition)).get("message").getTextValue());
    }

    @Test
    public void memberSetsAndHierarchyCategories() throws Exception {
        // No hierarchy exists yet, so the details list starts with a count of zero.
        assertEquals(0, answer(200, rest(GET, "/config/hierarchies/details")).get("count").getIntValue());
        int category = answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Org\"}")).get("id").getIntValue();
        int entity = dimension("Entity", "ENTITY", category);
        int product = dimension("Product", "CUSTOM", category);
        answer(201, json(rest(POST, "/dimensionCrossings/memberSet"), "{\"name\":\"Core\",\"dimensionId\":" + entity + ",\"dimensionCrossingMembers\":[]}"));
        answer(201, json(rest(POST, "/dimensionCrossings/memberSet"), "{\"name\":\"Retail\",\"dimensionId\":" + product + ",\"dimensionCrossingMembers\":[]}"));
        // Two member sets were made on two dimensions; listing those of product must return only
        // Retail, so the list is filtered by dimension.
        JsonNode sets = answer(200, rest(GET, "/config/dimensions/{id}/memberSets", product)).get("items");
        assertEquals(1, sets.size());
        assertEquals("Retail", sets.get(0).get("name").getTextValue());
        // The product dimension is deleted with 204 even though a member set still refers to it.
        answer(204, rest(DELETE, "/config/dimensions/{id}", product));
        assertEquals("TIME", answer(201, json(rest(POST, "/config/hierarchies/categories"), "{\"name\":\"Calendar\",\"categoryCode\":\"TIME\"}")).get("categoryCode").getTextValue());
    }

    @Test
    public void dimensionUpdateChecksThePackagesOfThatDimension() throws Exception {
        int category = answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Org\"}")).get("id").getIntValue();
        int entity = dimension("Entity", "ENTITY", category);
        // The owned dimension is the one whose key equals the category key, so if the new
        // dimension happened to get that same key, another one is made so that the dimension
        // updated differs from the owned one.
        if (entity == category) {
            entity = dimension("Legal entity", "ENTITY", category);
        }
        // A package owns the dimension whose key is the category key of the dimension updated.
        int pack = db.queryForObject("insert into taxonomy_package_def (project_definition_sk, taxonomy_package_nm) values (?, 'Filing') returning taxonomy_package_def_sk",
            Integer.class, project("Packaged"));
        db.update("insert into owner_x_object values ('Package', ?, 'Dimension', ?)", pack, category);
        // The rename succeeds with 200 although a package owns a dimension under the same category
        // key.
        assertEquals("Entities", answer(200, json(rest(PUT, "/config/dimensions/{id}", entity),
            "{\"name\":\"Entities\",\"type\":\"ENTITY\",\"categoryKey\":" + category + "}")).get("name").getTextValue());
    }

    @Test
    public void memberProperties() throws Exception {
        int category = answer(201, json(rest(POST, "/config/dimensions/categories"), "{\"name\":\"Org\"}")).get("id").getIntValue();
        int hierarchyCategory = answer(201, json(rest(POST, "/config/hierarchies/categories"), "{\"name\":\"Legal\"}")).get("id").getIntValue();
        int hierarchy = answer(201, json(rest(POST, "/config/hierarchies"), "{\"hierarchyName\":\"Countries\",\"version\":\"1\",\"dimensionKey\":"
            + dimension("Entity", "ENTITY", category) + ",\"categoryKey\":" + hierarchyCategory + "}")).get("id").getIntValue();
        // The first upload creates members FR and DE; the second uses the same keys with new
        // names.
        items(hierarchy, "li_key,Country\nFR,France\nDE,Germany\n");
        items(hierarchy, "li_key,Country\nFR,France SA\nDE,Germany AG\n");
        int property = answer(201, json(rest(POST, "/config/hierarchies/{h}/memberProperties", hierarchy),
            "{\"name\":\"rating\",\"valueType\":\"String\",\"defaultValue\":\"none\"}")).get("id").getIntValue();
        // A count of two values after adding a property with a default shows one value per member,
        // so the second upload replaced the members rather than adding two more.
        assertEquals(2, answer(200, rest(GET, "/config/hierarchies/{h}/memberPropertyValues", hierarchy)).get("count").getIntValue());
        answer(200, json(rest(PUT, "/config/hierarchies/{h}/items/FR/memberPropertyValues/{p}", hierarchy, property),
            "{\"name\":\"rating\",\"valueType\":\"String\",\"value\":\"AA\"}"));
        // Only one row exists after FR's value is set, so DE still has its default without a row
        // of its own.
        assertEquals(1, db.queryForObject("select count(*) from member_property_value", Integer.class).intValue());
        assertEquals("AA", answer(200, rest(GET, "/config/hierarchies/{h}/items/FR/memberPropertyValues", hierarchy)).get("items").get(0).get("value").getTextValue());
    }

    @Test
    public void modelGroupOfAMissingModel() throws Exception {
        int category = db.queryForObject("insert into category_definition (category_definition_nm, object_type_cd) values ('Credit', 'ModelCategory')"
            + " returning category_definition_sk", Integer.class);
        int model = db.queryForObject("insert into model_definition (model_nm, model_form_cd, date_interval_cd, model_version_txt, execution_type_cd,"
            + " result_variable_form_cd, category_definition_sk) values ('pd', 'external', 'QUARTER', '1', 'sasScript', 'probability', ?)"
            + " returning model_definition_sk", Integer.class, category);
        // model plus one is the key just after the only model inserted, so that key does not exist
        // and the 404 message names it, while the existing key in the same list does not cause the
        // refusal.
        assertEquals("The model " + (model + 1) + " does not exist or the user risk cannot see it.", answer(404, json(rest(POST, "/modelGroups"),
            "{\"name\":\"Losses\",\"periodType\":\"QUARTER\",\"version\":\"1\",\"modelKeys\":[" + model + "," + (model + 1) + "]}")).get("message").getTextValue());
    }

    @Test
    public void scriptOfAProcessDefinition() throws Exception {
        // The key of the new script is passed into the workbook uploaded next, so the process
        // definition refers to this script.
        int script = answer(201, json(rest(POST, "/scripts"), "{\"name\":\"Refresh\",\"code\":\"data _null_; run;\"}")).get("key").getIntValue();
        answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/tasks/definitions").file(new MockMultipartFile("file", "Quarter close.xlsx",
            "application/octet-stream", StressJobsTest.processWorkbook(true, "" + script))).servletPath(ROOT));
        // Here the reason for refusing the delete is read from the first entry of details, not
        // from message.
        assertEquals("The script Refresh is used by the process definitions 'Quarter close'.",
            answer(403, rest(DELETE, "/scripts/{id}", script)).get("details").get(0).getTextValue());
    }

    @Test
    public void deletesOfScriptsAndModelGroupsKeepTheOtherKind() throws Exception {
        int group = answer(201, json(rest(POST, "/modelGroups"), "{\"name\":\"Losses\",\"periodType\":\"QUARTER\",\"version\":\"1\",\"modelKeys\":[]}")).get("key").getIntValue();
        int script = answer(201, json(rest(POST, "/scripts"), "{\"name\":\"Refresh\",\"code\":\"data _null_; run;\"}")).get("key").getIntValue();
        // Each delete gets the key of the other kind of object; both still answer 204.
        answer(204, rest(DELETE, "/scripts/{id}", group));
        answer(204, rest(DELETE, "/modelGroups/{id}", script));
        // One group and one script were created, so a count of two shows both sit in
        // model_group_definition and neither delete removed a row.
        assertEquals(2, db.queryForObject("select count(*) from model_group_definition", Integer.class).intValue());
    }

    @Test
    public void propertyOfAnotherProjectIsNotChanged() throws Exception {
        int other = project("Other");
        int property = answer(201, json(rest(POST, "/projects/{id}/properties", other), "{\"name\":\"region\",\"namespace\":\"geo\",\"properties\":[{\"key\":\"country\",\"value\":\"FR\"}]}")).get("id").getIntValue();
        // The property of project Other is addressed under project Mine, which answers 404; the
        // read that follows proves the stored value is still FR.
        answer(404, json(rest(PUT, "/projects/{id}/properties/{p}", project("Mine"), property), "{\"name\":\"x\",\"namespace\":\"geo\",\"properties\":[]}"));
        assertEquals("FR", answer(200, rest(GET, "/projects/{id}/properties/{p}", other, property)).get("properties").get(0).get("value").getTextValue());
    }

    @Test
    public void projectUpdatedThroughItsPath() throws Exception {
        int project = project("Closing");
        // The PUT sends only the name and the as-of date, and the read by the same key shows the
        // new name.
        answer(200, json(rest(PUT, "/projects/{id}", project), "{\"projectName\":\"Closed\",\"asOfDateStr\":\"2020-12-31\"}"));
        assertEquals("Closed", answer(200, rest(GET, "/projects/{id}", project)).get("projectName").getTextValue());
    }

    @Test
    public void propertyNameIsTrimmed() throws Exception {
        int project = project("Closing");
        answer(201, json(rest(POST, "/projects/{id}/properties", project), "{\"name\":\"region\",\"namespace\":\"geo\"}"));
        // Once trimmed, " region " and "geo " match the property created just before, so this
        // create is refused with 403.
        answer(403, json(rest(POST, "/projects/{id}/properties", project), "{\"name\":\" region \",\"namespace\":\"geo \"}"));
        answer(201, json(rest(POST, "/projects/{id}/properties", project), "{\"name\":\" country \",\"namespace\":\"geo\"}"));
        // The padded name " country " was accepted and is stored trimmed, so exactly one row has
        // the name country.
        assertEquals(1, db.queryForObject("select count(*) from project_property_def where property_nm = 'country'", Integer.class).intValue());
    }

    @Test
    public void propertyOfAHiddenProjectIsNotChanged() throws Exception {
        int project = project("Hidden");
        int property = answer(201, json(rest(POST, "/projects/{id}/properties", project), "{\"name\":\"region\",\"namespace\":\"geo\",\"properties\":[{\"key\":\"country\",\"value\":\"FR\"}]}")).get("id").getIntValue();
        // A workgroup membership row is inserted for the project before alice signs in; after that
        // her update answers 404 and her delete 403.
        db.update("insert into workgroup_membership values ('Project', ?, 0, 'Treasury', 'R')", project);
        signIn("alice");
        answer(404, json(rest(PUT, "/projects/{id}/properties/{p}", project, property), "{\"name\":\"x\",\"namespace\":\"geo\",\"properties\":[]}"));
        answer(403, rest(DELETE, "/projects/{id}/properties/{p}", project, property));
        // The property name joined to its detail value still reads "region FR", so neither refused
        // request changed the stored data.
        assertEquals("region FR", db.queryForObject("select property_nm || ' ' || key_value_txt from project_property_def d"
            + " join project_property_detail p on p.property_def_sk = d.property_def_sk", String.class));
    }

    @Test
    public void preferencesDeletedByAPatch() throws Exception {
        // Two theme preferences are stored, one without a project and one for project 7, so the
        // same id exists in two scopes.
        answer(200, json(rest(PATCH, "/prefs"), "[{\"preferenceId\":\"theme\",\"preferenceValue\":\"dark\"},"
            + "{\"preferenceId\":\"theme\",\"preferenceValue\":\"light\",\"projectKey\":7}]"));
        // A null value deletes only the preference without a project: one item is left, with value
        // light and project key 7, both in the PATCH result and in the later read.
        JsonNode left = answer(200, json(rest(PATCH, "/prefs"), "[{\"preferenceId\":\"theme\",\"preferenceValue\":null}]")).get("items");
        assertEquals(left.toString(), 1, left.size());
        assertEquals("light", left.get(0).get("preferenceValue").getTextValue());
        JsonNode stored = answer(200, rest(GET, "/prefs")).get("items");
        assertEquals(stored.toString(), 1, stored.size());
        assertEquals(7, stored.get(0).get("projectKey").getIntValue());
    }

    @Test
    public void notificationChangedAndSentAgain() throws Exception {
        int project = project("Closing");
        int id = answer(200, json(rest(POST, "/notifications").param("projectId", "" + project), "{}")).get("id").getIntValue();
        int attachment = answer(201, MockMvcRequestBuilders.fileUpload(ROOT + "/notifications/{id}/attachments", id)
            .file(new MockMultipartFile("file", "memo.txt", "text/plain", "memo".getBytes("UTF-8"))).servletPath(ROOT)).get("id").getIntValue();
        answer(200, rest(GET, "/notifications/{id}", id));
        answer(200, json(rest(PUT, "/notifications/{id}", id), "{\"id\":" + id + ",\"projectId\":" + project
            + ",\"subject\":\"Quarter closed\",\"message\":\"The quarter is closed.\",\"recipients\":{\"TO\":{\"USER\":[\"alice\"]}}}"));
        // A conditional read after the change gets the changed notification.
        HttpHeaders since = new HttpHeaders();
        // The header carries the current clock, which is later than the PUT above, yet the
        // assertion needs a full 200 body with the new subject rather than an empty answer.
        since.setIfModifiedSince(System.currentTimeMillis());
        assertEquals("Quarter closed", answer(200, rest(GET, "/notifications/{id}", id).headers(since)).get("subject").getTextValue());
        // Sent again, the notification is copied with its attachment, which both then share.
        answer(201, rest(POST, "/notifications/{id}/deliveries", id));
        answer(201, rest(POST, "/notifications/{id}/deliveries", id));
        // After the first delivery sends the notification and the second sends a copy, the project
        // lists two notifications.
        assertEquals(2, answer(200, rest(GET, "/notifications").param("projectId", "" + project)).get("items").size());
        // The attachment id from the original upload still returns the memo content after the
        // copy, as the comment above states.
        MvcResult content = perform(rest(GET, "/attachments/{id}", attachment));
        assertEquals(200, content.getResponse().getStatus());
        assertEquals("memo", content.getResponse().getContentAsString());
    }

    @Test
    public void attachmentOfAnotherNotificationIsNotRead() throws Exception {
        int memo = notificationAttachment(answer(200, json(rest(POST, "/notifications"), "{}")).get("id").getIntValue(), "memo");
        int other = answer(200, json(rest(POST, "/notifications"), "{}")).get("id").getIntValue();
        // The attachment belongs to the first notification, so reading it through the path of the
        // other one answers 404.
        answer(404, rest(GET, "/notifications/{n}/attachments/{a}/content", other, memo));
    }

    @Test
    public void attachmentOfAnotherNotificationIsNotRemoved() throws Exception {
        int notification = answer(200, json(rest(POST, "/notifications"), "{}")).get("id").getIntValue();
        int memo = notificationAttachment(notification, "memo");
        int other = answer(200, json(rest(POST, "/notifications"), "{}")).get("id").getIntValue();
        // The status of this delete is not checked; only the read that follows matters, and it
        // must still return the memo from its own notification.
        perform(rest(DELETE, "/notifications/{n}/attachments/{a}", other, memo));
        assertEquals("memo", perform(rest(GET, "/notifications/{n}/attachments/{a}/content", notification, memo)).getResponse().getContentAsString());
    }

    @Test
    public void attachmentIsNotAddedToASentOrAnotherUsersNotification() throws Exception {
        int id = answer(200, json(rest(POST, "/notifications"), "{}")).get("id").getIntValue();
        answer(200, json(rest(PUT, "/notifications/{id}", id), "{\"id\":" + id
            + ",\"subject\":\"Quarter closed\",\"message\":\"The quarter is closed.\",\"recipients\":{\"TO\":{\"USER\":[\"alice\"]}}}"));
        answer(201, rest(POST, "/notifications/{id}/deliveries", id));
        // Once delivered, the notification refuses a new attachment with 403 and the message
        // given.
        assertEquals("A sent notification cannot be changed.", answer(403, MockMvcRequestBuilders.fileUpload(ROOT + "/notifications/{id}/attachments", id)
            .file(new MockMultipartFile("file", "memo.txt", "text/plain", "memo".getBytes("UTF-8"))).servletPath(ROOT)).get("message").getTextValue());
        int draft = answer(200, json(rest(POST, "/notifications"), "{}")).get("id").getIntValue();
        signIn("bob");
        // bob's upload to another user's draft goes through perform, so its status is not checked
        // here.
        perform(MockMvcRequestBuilders.fileUpload(ROOT + "/notifications/{id}/attachments", draft)
            .file(new MockMultipartFile("file", "memo.txt", "text/plain", "memo".getBytes("UTF-8"))).servletPath(ROOT));
        // No owner row exists for either notification, so neither the sent one nor the draft got
        // an attachment.
        assertEquals(0, db.queryForObject("select count(*) from owner_x_object where owner_type_cd = 'Notification' and owner_sk in (?, ?)", Integer.class, id, draft).intValue());
    }

    /**
     * Uploads the text as a file named after it and returns the id of the new attachment; callers
     * expect 201.
     */
    private int notificationAttachment(int notification, String content) throws Exception {
        return answer(201, MockMvcRequestBuilders.fileUpload(ROOT + "/notifications/{id}/attachments", notification)
            .file(new MockMultipartFile("file", content + ".txt", "text/plain", content.getBytes("UTF-8"))).servletPath(ROOT)).get("id").getIntValue();
    }

    @Test
    public void headOfAProcessDefinition() throws Exception {
        answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/tasks/definitions")
            .file(new MockMultipartFile("file", "Quarter close.xlsx", "application/octet-stream", StressJobsTest.processWorkbook(true))).servletPath(ROOT));
        int definition = answer(200, rest(GET, "/tasks/definitions")).get("items").get(0).get("id").getIntValue();
        // HEAD on the definition answers 200, and the list that follows still holds exactly one
        // definition.
        assertEquals(200, perform(rest(HEAD, "/tasks/definitions/{id}", definition)).getResponse().getStatus());
        assertEquals(1, answer(200, rest(GET, "/tasks/definitions")).get("items").size());
    }

    @Test
    public void processOfADefinitionWithAnEntryIntoItsStart() throws Exception {
        int definition = answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/tasks/definitions")
            .file(new MockMultipartFile("file", "Quarter close.xlsx", "application/octet-stream", StressJobsTest.processWorkbook(true))).servletPath(ROOT)).get("id").getIntValue();
        // The entry into the start node, as stored without a predecessor.
        db.update("insert into process_def_node_trans (process_def_sk, to_process_node_id, sync_group_no) values (?, 'start', 0)", definition);
        int process = answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"Closing\",\"asOfDateStr\":\"2020-12-31\","
            + "\"processStartDateStr\":\"2021-01-04\",\"processDefinitionKey\":" + definition + "}")).get("processKey").getIntValue();
        // The second task of the process must still get a numeric planned start date despite the
        // extra entry into start.
        assertTrue(answer(200, rest(GET, "/tasks/processes/{id}", process)).get("tasks").get(1).get("plannedStartDate").isNumber());
    }

    @Test
    public void scenarioWorkbookImportNeedsUpdate() throws Exception {
        int project = project("Closing");
        // The project-scoped path and the global path must both refuse the import in the same way.
        for (String path : new String[] { "/projects/" + project + "/scenarios", "/scenarios" }) {
            // The file is a single byte, and the expected message concerns only the update flag,
            // which is sent as false.
            assertEquals("Scenarios are added only with update=true.", answer(403, MockMvcRequestBuilders.fileUpload(ROOT + path)
                .file(new MockMultipartFile("file", "scenarios.xlsx", "application/octet-stream", new byte[] { 1 })).param("update", "false")
                .header("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8").servletPath(ROOT)).get("message").getTextValue());
        }
    }

    private int project(String name) throws Exception {
        // The name is placed into the JSON text as it is, so it must not contain quotes or
        // backslashes; only the name and the as-of date are sent, and the new project key is
        // returned.
        return answer(201, json(rest(POST, "/projects"), "{\"projectName\":\"" + name + "\",\"asOfDateStr\":\"2020-12-31\"}")).get("projectKey").getIntValue();
    }

    private int dimension(String name, String type, int category) throws Exception {
        // Creates a dimension of the given type under the category and returns its id; the name
        // and type go into the JSON unescaped.
        return answer(201, json(rest(POST, "/config/dimensions"), "{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"categoryKey\":" + category + "}")).get("id").getIntValue();
    }

    private void items(int hierarchy, String items) throws Exception {
        // Uploads the CSV text as the items of the hierarchy; the first line is the header, and
        // each later line gives a key and a name.
        answer(200, MockMvcRequestBuilders.fileUpload(ROOT + "/config/hierarchies/{id}/items", hierarchy)
            .file(new MockMultipartFile("file", "items.csv", "text/csv", items.getBytes("UTF-8"))).servletPath(ROOT));
    }
}

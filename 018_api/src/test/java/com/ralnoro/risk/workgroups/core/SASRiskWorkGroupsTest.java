/*
 * Each test builds a SASRiskWorkGroups for one user over a local metadata server and checks the
 * groups or members it returns. The fixture comes from the metadata.xml resource next to this
 * class, except in the last test, which uses an empty document. Results are compared as sorted
 * sets of names, so the order they come back in does not matter.
 */
package com.ralnoro.risk.workgroups.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.risk.workgroups.api.WorkGroupDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.base.UserDetailAttributes;
import com.ralnoro.services.information.LocalMetadataServer;
import com.ralnoro.services.user.LocalUserContext;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Membership rules of the work groups core: work groups are the identity groups marked as risk
 * work groups; a user belongs to one directly or through a group nested in it, and always to
 * Public.
 */
public class SASRiskWorkGroupsTest {

    /**
     * A new server on each call, so the tests share no state.
     */
    private static SASRiskWorkGroups workGroupsOf(String user) throws Exception {
        LocalMetadataServer server =
            new LocalMetadataServer(SASRiskWorkGroupsTest.class.getResourceAsStream("metadata.xml"));
        return new SASRiskWorkGroups(new LocalUserContext(user, server));
    }

    /**
     * The TreeSet sorts the names, so assertEquals against a TreeSet ignores the order in which
     * the code returns them.
     */
    private static Set<String> names(List<? extends BaseAttributes> elements) {
        Set<String> names = new TreeSet<String>();
        for (BaseAttributes element : elements) {
            names.add(element.getName());
        }
        return names;
    }

    @Test
    public void aUserBelongsToTheGroupsThatHoldHimDirectlyOrThroughANestedGroup() throws Exception {
        assertEquals(new TreeSet<String>(Arrays.asList("Public", "Risk", "Sales")),
                     names(workGroupsOf("bob").getCurrentUsersGroups()));
        assertEquals(new TreeSet<String>(Arrays.asList("Public", "Sales")),
                     names(workGroupsOf("alice").getCurrentUsersGroups()));
    }

    @Test
    public void aWorkGroupListsItsOwnAndItsNestedGroupsMembersOnce() throws Exception {
        // Uppercase SALES still finds the group named Sales, because Criteria names compare
        // without regard to case.
        List<WorkGroupDetails> groups = workGroupsOf("alice").getWorkGroups(new Criteria(Arrays.asList("SALES"), null, null));

        assertEquals(1, groups.size());
        List<UserDetailAttributes> users = groups.get(0).getUsers();
        assertEquals(new TreeSet<String>(Arrays.asList("alice", "bob")), names(users));
        for (UserDetailAttributes user : users) {
            // The user name is the failure message; only alice is a direct member, and bob comes
            // in through the nested group.
            assertEquals(user.getName(), "alice".equals(user.getName()), user.isDirectMembership());
        }
    }

    @Test
    public void aUserFilterKeepsTheGroupsOfThatUserAndPublic() throws Exception {
        // The test runs as alice but filters on Bob, so the result is bob's groups plus Public,
        // not alice's.
        List<WorkGroupSummary> groups = workGroupsOf("alice").getWorkGroupSummaries(new Criteria(null, Arrays.asList("Bob"), null));

        assertEquals(new TreeSet<String>(Arrays.asList("Public", "Risk", "Sales")), names(groups));
    }

    @Test
    public void withoutAnyWorkGroupEveryUserHasALogicalPublicGroup() throws Exception {
        // A metadata document with no groups at all.
        LocalMetadataServer empty = new LocalMetadataServer(new ByteArrayInputStream("<Metadata/>".getBytes("UTF-8")));
        List<WorkGroupSummary> groups = new SASRiskWorkGroups(new LocalUserContext("bob", empty)).getCurrentUsersGroups();

        assertEquals(1, groups.size());
        assertTrue(groups.get(0).isDefaultPublicGroup());
    }
}

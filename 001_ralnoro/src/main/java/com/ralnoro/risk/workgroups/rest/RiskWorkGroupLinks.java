/*
 * Builds the hypermedia links for the work group REST resources: work groups, solutions, the
 * current user and the root listing. Each make...Link method passes an HTTP method, a relationship
 * name, a path under one of the four entry-point constants and media types to LinkUtils.makeLink,
 * then sets a readable title on the result. The pair builders combine a detail link as "self" with
 * a summary link as "alternate" (or "groups" for the current user). populateLinks walks response
 * objects, picks the pair that matches each object's type and stores it on the object. Every
 * member is static and no state is shared between calls.
 */
package com.ralnoro.risk.workgroups.rest;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionSummary;
import com.ralnoro.risk.workgroups.api.UserDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.api.base.BaseAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The suppression covers populateLinks, whose listing parameter and links variable are raw List
 * types.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class RiskWorkGroupLinks {

    // Every link path is built by appending to one of these constants, e.g. WORK_GROUP_ENTRY_POINT
    // + "/" + "{id}" gives "/groups/{id}".
    protected static final String WORK_GROUP_ENTRY_POINT = "/groups";
    protected static final String SOLUTION_ENTRY_POINT = "/solutions";
    protected static final String CURRENT_USER_ENTRY_POINT = "/currentUser";
    protected static final String PUBLIC_GROUP_ENTRY_POINT = "/publicGroup";

    public static Link makeWorkGroupSummaryCollectionLink(final String relationship) {
        // Collection links pass both the collection media type and the item media type, in plain
        // and JSON forms, with the item JSON form pinned to version=2, so the link states both the
        // container and what it holds.
        Link collectionLink = LinkUtils.makeLink("GET", relationship,
                WORK_GROUP_ENTRY_POINT,
                "application/vnd.sas.collection",
                "application/vnd.sas.risk.work.group.summary",
                "application/vnd.sas.collection+json",
                "application/vnd.sas.risk.work.group.summary+json;version=2");
        collectionLink.setTitle("Return a collection of the summaries of the risk work groups defined for the system.");
        return collectionLink;
    }

    public static Link makeWorkGroupDetailsCollectionLink(final String relationship) {
        // Same path and shape as the summary collection link; only the item media types differ, so
        // the two links are alternative representations of /groups.
        Link collectionLink = LinkUtils.makeLink("GET", relationship,
                WORK_GROUP_ENTRY_POINT, 
                "application/vnd.sas.collection",
                "application/vnd.sas.risk.work.group.detail",
                "application/vnd.sas.collection+json",
                "application/vnd.sas.risk.work.group.detail+json;version=2");
        collectionLink.setTitle("Return a collection of the details of the risk work groups defined for the system.");
        return collectionLink;
    }

    // The details collection is "self" and the summary collection is "alternate"; both resolve to
    // /groups and differ only in media type.
    public static Links makeWorkGroupCollectionLinks() {
        Links links = new Links();
        links.add(makeWorkGroupDetailsCollectionLink("self"));
        links.add(makeWorkGroupSummaryCollectionLink("alternate"));
        return links;
    }

    // Single-resource links pass null where collection links pass the item media type. name is
    // concatenated as given, so a null name yields "/groups/null" by Java string concatenation.
    public static Link makeWorkGroupDetailsLink(final String relationship, final String name) {
        Link detailsLink = LinkUtils.makeLink("GET", relationship,
                WORK_GROUP_ENTRY_POINT+"/" + name,
                "application/vnd.sas.risk.work.group.detail",
                null,
                "application/vnd.sas.risk.work.group.detail+json;version=2");
        detailsLink.setTitle("Retrieve the details of the requested risk work group.");
        return detailsLink;
    }

    public static Link makeWorkGroupSummaryLink(final String relationship, final String name) {
        Link summaryLink = LinkUtils.makeLink("GET", relationship,
                WORK_GROUP_ENTRY_POINT+"/" + name,
                "application/vnd.sas.risk.work.group.summary",
                null,
                "application/vnd.sas.risk.work.group.summary+json;version=2");
        summaryLink.setTitle("Retrieve the details of the requested risk work group.");
        return summaryLink;
    }

    // Returns a mutable ArrayList of exactly two links for /groups/{name}, detail as "self" and
    // then summary as "alternate"; copying out of Arrays.asList lets callers add further links.
    public static List<Link> makeWorkGroupLinks(final String name) {
        List<Link> links = new ArrayList<Link>();
        links.addAll(Arrays.asList(new Link[] {makeWorkGroupDetailsLink("self",name), makeWorkGroupSummaryLink("alternate",name)}));
        return links;
    }

    // Takes no name because /publicGroup has no id segment; the caller supplies only the
    // relationship.
    public static Link makeWorkGroupPublicDetailsLink(final String relationship) {
        Link publicDetailLink = LinkUtils.makeLink("GET", relationship,
                PUBLIC_GROUP_ENTRY_POINT,
                "application/vnd.sas.risk.work.group.detail",
                null,
                "application/vnd.sas.risk.work.group.detail+json;version=2");
        publicDetailLink.setTitle("Retrieve the details of the risk work group denoted as the public work group for this system.");
        return publicDetailLink;
    }

    public static Link makeWorkGroupPublicSummaryLink(final String relationship) {
        Link publicSummaryLink = LinkUtils.makeLink("GET", relationship,
                PUBLIC_GROUP_ENTRY_POINT,
                "application/vnd.sas.risk.work.group.summary",
                null,
                "application/vnd.sas.risk.work.group.summary+json;version=2");
        publicSummaryLink.setTitle("Retrieve the summary of the risk work group denoted as the public work group for this system.");
        return publicSummaryLink;
    }

    public static Link makeSolutionSummaryCollectionLink(final String relationship) {
        Link solutionLink = LinkUtils.makeLink("GET", relationship,
                SOLUTION_ENTRY_POINT,
                "application/vnd.sas.collection",
                "application/vnd.sas.risk.work.group.solution.summary",
                "application/vnd.sas.collection+json",
                "application/vnd.sas.risk.work.group.solution.summary+json;version=2");
        solutionLink.setTitle("Retrieve the summary of the solution.");
        return solutionLink;
    }

    public static Link makeSolutionDetailsCollectionLink(final String relationship) {
        Link solutionLink = LinkUtils.makeLink("GET", relationship,
                SOLUTION_ENTRY_POINT,
                "application/vnd.sas.collection",
                "application/vnd.sas.risk.work.group.solution.detail",
                "application/vnd.sas.collection+json",
                "application/vnd.sas.risk.work.group.solution.detail+json;version=2");
        solutionLink.setTitle("Retrieve the summary of the solution.");
        return solutionLink;
    }

    // Mirrors makeWorkGroupCollectionLinks for /solutions: details collection as "self", summary
    // collection as "alternate".
    public static Links makeSolutionCollectionLinks() {
        Links links = new Links();
        links.add(makeSolutionDetailsCollectionLink("self"));
        links.add(makeSolutionSummaryCollectionLink("alternate"));
        return links;
    }

    public static Link makeSolutionDetailsLink(final String relationship, final String name) {
        Link solutionDetailLink = LinkUtils.makeLink("GET", relationship,
                SOLUTION_ENTRY_POINT+"/" + name,
                "application/vnd.sas.risk.work.group.solution.detail",
                null,
                "application/vnd.sas.risk.work.group.solution.detail+json;version=2");
        solutionDetailLink.setTitle("Retrieve the details of the solution, includes a listing of the groups associated with the solution.");
        return solutionDetailLink;
    }

    public static Link makeSolutionSummaryLink(final String relationship, final String name) {
        Link solutionSummaryLink = LinkUtils.makeLink("GET", relationship,
                SOLUTION_ENTRY_POINT+"/" + name,
                "application/vnd.sas.risk.work.group.solution.summary",
                null,
                "application/vnd.sas.risk.work.group.solution.summary+json;version=2");
        solutionSummaryLink.setTitle("Retrieve the summary of the solution.");
        return solutionSummaryLink;
    }

    // Solution counterpart of makeWorkGroupLinks: two links for /solutions/{name}, detail as
    // "self" and summary as "alternate".
    public static List<Link> makeSolutionLinks(final String name) {
        List<Link> links = new ArrayList<Link>();
        links.addAll(Arrays.asList(new Link[] {makeSolutionDetailsLink("self",name), makeSolutionSummaryLink("alternate",name)}));
        return links;
    }

    public static Link makeCurrentUserDetailsLink(final String relationship) {
        Link detailsLink = LinkUtils.makeLink("GET", relationship,
                CURRENT_USER_ENTRY_POINT,
                "application/vnd.sas.risk.work.group.current.user.detail",
                null,
                "application/vnd.sas.risk.work.group.current.user.detail+json;version=2");
        detailsLink.setTitle("Retrieve the details of the current user group membership and associated solutions.");
        return detailsLink;
    }

    // A collection link on /currentUser/groups carrying the work group summary item type;
    // CurrentUserController reuses it with relationship "collection" as its default collection
    // link.
    public static Link makeCurrentUserGroupsLink(final String relationship) {
        Link link = LinkUtils.makeLink("GET", relationship,
                CURRENT_USER_ENTRY_POINT + "/groups", 
                "application/vnd.sas.collection",
                "application/vnd.sas.risk.work.group.summary",
                "application/vnd.sas.collection+json",
                "application/vnd.sas.risk.work.group.summary+json;version=2");
        link.setTitle("Retrieve the group summaries of the current user group membership.");
        return link;
    }

    // The second link uses relationship "groups" rather than "alternate" because it targets a
    // different path, not another representation of /currentUser.
    public static List<Link> makeCurrentUserLinks() {
        List<Link> links = new ArrayList<Link>();
        links.addAll(Arrays.asList(new Link[] {makeCurrentUserDetailsLink("self"), makeCurrentUserGroupsLink("groups")}));
        return links;
    }

    // Adds eleven links with descriptive relationship names; per-item links use the literal "{id}"
    // placeholder, producing templates such as "/solutions/{id}". The order of the adds is the
    // order of the returned list.
    public static List<Link> getRootLinks() {
        List<Link> links = new ArrayList<Link>();

        links.add(makeCurrentUserDetailsLink("riskWorkGroupCurrentUserDetail"));
        links.add(makeCurrentUserGroupsLink("riskWorkGroupCurrentUserGroupSummaries"));
        links.add(makeWorkGroupDetailsCollectionLink("riskWorkGroupDetails"));
        links.add(makeWorkGroupDetailsLink("riskWorkGroupDetail", "{id}"));
        links.add(makeWorkGroupSummaryCollectionLink("riskWorkGroupSummaries"));
        links.add(makeWorkGroupSummaryLink("riskWorkGroupSummary", "{id}"));
        links.add(makeWorkGroupPublicDetailsLink("riskWorkGroupPublicDetail"));
        links.add(makeWorkGroupPublicSummaryLink("riskWorkGroupPublicSummary"));
        links.add(makeSolutionSummaryCollectionLink("riskWorkGroupSolutionSummaries"));
        links.add(makeSolutionDetailsLink("riskWorkGroupSolutionDetail", "{id}"));
        links.add(makeSolutionSummaryLink("riskWorkGroupSolutionSummary", "{id}"));
        
        return links;
    }

    // Takes a raw list so it can receive lists of any response type; null or empty lists return at
    // once, and null or non-BaseAttributes elements are skipped.
    public static void populateLinks(final List listing) {
        if(listing == null || listing.size()==0) {
            return;
        }
        for(Object element : listing) {
            if(element instanceof BaseAttributes) {
                BaseAttributes attr  = (BaseAttributes) element;
                populateLinks(attr);
            }
        }
    }    

    // Links are chosen by the element's runtime type in the order of the if chain, so the first
    // instanceof that matches wins. Work groups and solutions get their name-based self/alternate
    // pair, while user details get the current-user pair, which does not use the name.
    public static void populateLinks(final BaseAttributes element) {
        if(element == null) {
            return;
        }
        List links = null;

        if(element instanceof WorkGroupDetails) {
            links = makeWorkGroupLinks(element.getName());
        } else if(element instanceof WorkGroupSummary) {
            links = makeWorkGroupLinks(element.getName());
        } else if(element instanceof UserDetails) {
            links = makeCurrentUserLinks();
        } else if(element instanceof SolutionSummary) {
            links = makeSolutionLinks(element.getName());            
        } else if(element instanceof SolutionDetails) {            
            links = makeSolutionLinks(element.getName());
            // Solution details also hold their groups, which go through the list overload so each
            // nested group receives its own links.
            populateLinks(((SolutionDetails)element).getGroups());
        }
        // Runs for every non-null element, so a BaseAttributes type matched by no branch has its
        // links set to null, replacing whatever it held.
        element.setLinks(links); 
    }

}

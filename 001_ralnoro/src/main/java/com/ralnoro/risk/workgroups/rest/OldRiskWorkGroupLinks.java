/*
 * Builds hypermedia links for work group, solution and current-user resources, and attaches them
 * to API objects. getRootLinks lists the service's entry points. The make methods build self and
 * alternate link pairs for one resource, where both links share a URL and differ only in media
 * type, details versus summary. configureGroupLinks and populateLinks walk lists and replace the
 * links on each BaseAttributes element. populateLinks also descends into the group lists held by
 * user and solution details.
 */
package com.ralnoro.risk.workgroups.rest;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionSummary;
import com.ralnoro.risk.workgroups.api.UserDetails;
import com.ralnoro.risk.workgroups.api.UserDetailsWorkGroup;
import com.ralnoro.risk.workgroups.api.WorkGroupDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.api.base.BaseAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OldRiskWorkGroupLinks {
    public static List<Link> getRootLinks() {
        // Pairs such as workGroup and workGroupSummary share a path and differ only in media type,
        // so a client picks the representation by rel. Arrays.asList returns a fixed-size list, so
        // callers can copy it but cannot add to it.
        List<Link> links = Arrays.asList(
                        //GET
                        LinkUtils.makeLink("GET", "workGroups", "/groups", "application/vnd.sas.collection+json;charset=utf-8"),
                        LinkUtils.makeLink("GET", "workGroup", "/groups/{id}", "application/vnd.sas.risk.workgroup.details+json;charset=utf-8"),
                        LinkUtils.makeLink("GET", "workGroupSummary", "/groups/{id}", "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8"),
                        LinkUtils.makeLink("GET", "workGroupPublic", "/publicGroup", "application/vnd.sas.risk.workgroup.details+json;charset=utf-8"),
                        LinkUtils.makeLink("GET", "workGroupSummaryPublic", "/publicGroup", "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8"),

                        LinkUtils.makeLink("GET", "workGroupSolutions", "/solutions", "application/vnd.sas.collection+json;charset=utf-8"),
                        LinkUtils.makeLink("GET", "workGroupSolution", "/solutions/{id}", "application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8"),
                        LinkUtils.makeLink("GET", "workGroupSolutionSummary", "/solutions/{id}", "application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8"),

                        LinkUtils.makeLink("GET", "workGroupCurrentUser", "/currentUser", "application/vnd.sas.risk.workgroup.user.details+json;charset=utf-8"),
                        LinkUtils.makeLink("GET", "workGroupCurrentUserGroups", "/currentUser/groups", "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8")
                        );

        for (Link link : links) {
        }

        return links;
    }

    // Make links for an individual work group entry
    public static List<Link> makeGroupLinks(String name, boolean details) {
        return makeGroupLinks(name, "self", "alternate", details);
    }

    /**
     * Returns a mutable two-element list with GET links to "/groups/" plus the name: selfTag
     * carries the details media type and altTag the summary one. For example, name "g1" gives
     * "/groups/g1" for both links.
     */
    public static List<Link> makeGroupLinks(String name, String selfTag, String altTag, boolean details) {
        List<Link> list = new ArrayList<Link>();
        String self = "application/vnd.sas.risk.workgroup.details+json;charset=utf-8";
        String alt = "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8";
        list.addAll(Arrays.asList(
                        LinkUtils.makeLink("GET", selfTag, "/groups/" + name, self),
                        LinkUtils.makeLink("GET", altTag, "/groups/" + name, alt)
                        ));

        return list;
    }

    /**
     * The details flag decides which media type the self link gets, and the alternate link gets
     * the other. For example, details false gives a summary self link and a details alternate
     * link, both at "/solutions/" plus the name.
     */
    public static List<Link> makeSolution(String name, boolean details) {
        List<Link> list = new ArrayList<Link>();
        String selfStr = details ?
                        "application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8" :
                        "application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8";
        String altStr = !details ?
                        "application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8" :
                        "application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8";
        list.addAll(Arrays.asList(
                        LinkUtils.makeLink("GET", "self", "/solutions/" + name, selfStr),
                        LinkUtils.makeLink("GET", "alternate", "/solutions/" + name, altStr)
                        ));

        return list;
    }

    /**
     * Returns a single self link at "/currentUser", with the user details or summary media type
     * chosen by the flag.
     */
    public static List<Link> makeCurrentUser(boolean details) {
        List<Link> list = new ArrayList<Link>();
        String self = details ?
                        "application/vnd.sas.risk.workgroup.user.details+json;charset=utf-8" :
                        "application/vnd.sas.risk.workgroup.user.summary+json;charset=utf-8";
        String alt = details ?
                        "application/vnd.sas.risk.workgroup.user.summary+json;charset=utf-8" :
                        "application/vnd.sas.risk.workgroup.user.details+json;charset=utf-8";
        list.addAll(Arrays.asList(
                        LinkUtils.makeLink("GET", "self", "/currentUser", self)
                        ));

        return list;
    }

    public static void makeGroupDetailsLinks(List<WorkGroupDetails> elements) {
        configureGroupLinks(elements, true);
    }

    public static void makeGroupSummaryLinks(List<WorkGroupSummary> elements) {
        configureGroupLinks(elements, false);
    }

    /**
     * Sets details-style group links on the groups of each user in the list.
     */
    public static void makeSolutionDetailsLinks(List<UserDetails> elements) {
        for (UserDetails element: elements) {
            List<UserDetailsWorkGroup> groups = element.getGroups();
            configureGroupLinks(groups, true);
        }
    }

    public static void makeUserDetailsGroupLinks(List<UserDetails> elements) {
        for (UserDetails element: elements) {
            List<UserDetailsWorkGroup> groups = element.getGroups();
            configureGroupLinks(groups, true);
        }
    }

    public static void makeUserDetailsWorkGroupLinks(List<UserDetailsWorkGroup> elements) {
        configureGroupLinks(elements, true);
    }

    /**
     * Takes a raw List so lists of any group type can be passed in. A null or empty list does
     * nothing, entries that are not BaseAttributes are skipped, and each remaining entry's links
     * are replaced by its group's self and alternate pair.
     */
    protected static void configureGroupLinks(List groups, boolean details) {
        if (groups == null || groups.size() == 0) {
            return;
        }

        for (Object o: groups) {
            if (!(o instanceof BaseAttributes)) {
                continue;
            }

            BaseAttributes group = (BaseAttributes) o;
            List<Link> links = makeGroupLinks(group.getName(), details);
            group.setLinks(links);
        }
    }

    /**
     * A null or empty listing is a no-op. Elements that are not BaseAttributes are ignored, and
     * the rest are dispatched one by one to the single-element overload.
     */
    public static void populateLinks(List listing) {
        if (listing == null || listing.size() == 0) {
            return;
        }

        for (Object element: listing) {
            if (element instanceof BaseAttributes) {
                populateLinks((BaseAttributes) element);
            }
        }
    }

    /**
     * The instanceof checks run in order, so an object matching more than one type gets the links
     * of the first match.
     */
    public static void populateLinks(BaseAttributes element) {
        if (element == null) {
            return;
        }

        List<Link> links = null;
        if (element instanceof WorkGroupDetails) {
            links = makeGroupLinks(element.getName(), true);
        }
        else if (element instanceof UserDetailsWorkGroup) {
            links = makeGroupLinks(element.getName(), true);
        }
        else if (element instanceof WorkGroupSummary) {
            links = makeGroupLinks(element.getName(), false);
        }
        else if (element instanceof UserDetails) {
            links = makeCurrentUser(true);

            // The user's own links point at the current user, while the groups inside the user get
            // work group links through this recursive call.
            populateLinks(((UserDetails) element).getGroups());
        }
        else if (element instanceof SolutionDetails) {
            links = makeSolution(element.getName(), true);

            populateLinks(((SolutionDetails) element).getGroups());
        }
        else if (element instanceof SolutionSummary) {
            links = makeSolution(element.getName(), false);
        }

        // An element of a type not listed above has its links set to null, which clears any links
        // it already had.
        element.setLinks(links);
    }
}

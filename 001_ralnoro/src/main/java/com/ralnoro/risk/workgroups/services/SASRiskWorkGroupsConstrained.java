/*
 * Narrows the work group queries of SASRiskWorkGroups to what the session user may see.
 * Administrators, matched by group or role name, and requests that enable the allWorkGroups option
 * get the superclass result unchanged. For everyone else, the requested names are first limited to
 * the user's own groups. Each details object then keeps only the users named as the current user
 * or Public, and groups left with none are dropped unless they are the default public group.
 */
package com.ralnoro.risk.workgroups.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.workgroups.api.WorkGroupDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.base.UserDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.WorkGroupSummaryAttributes;
import com.ralnoro.risk.workgroups.core.Criteria;
import com.ralnoro.risk.workgroups.core.SASRiskWorkGroups;
import com.ralnoro.risk.workgroups.core.exceptions.RiskWorkGroupException;
import com.ralnoro.risk.workgroups.core.util.CaseInsensitiveList;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SASRiskWorkGroupsConstrained extends SASRiskWorkGroups {

     protected Log log = LogFactory.getLog(SASRiskWorkGroupsConstrained.class);

     /**
      * isAdmin checks this and WORK_GROUP_ADMIN_ROLE against the combined group and role names of
      * the user context; either match grants full access.
      */
     public static final String WORK_GROUP_ADMIN_GROUP = "SAS Risk Work Group Administrators";
     
     public static final String WORK_GROUP_ADMIN_ROLE = "SAS Risk Work Group: Administrator";
     
     public SASRiskWorkGroupsConstrained(UserContextInterface uc) {
         super(uc);
     }
     
     public SASRiskWorkGroupsConstrained(UserContextInterface uc, WorkspaceServiceInterface wsi) {
         super(uc, wsi);
     }

     @Override
     protected List<WorkGroupSummaryAttributes> getWorkGroups(boolean justSummary, Criteria searchCriteria) throws RiskWorkGroupException {
         
         // Public access membership checks
         Criteria newCriteria = searchCriteria;
    
    
         // Computed once, so the narrowing before the query and the filtering after it take the
         // same branch.
         boolean isAdmin = isAdmin();

         boolean allGroupOverride = searchCriteria.isAdditionalOptionEnabled("allWorkGroups");
         if (isAdmin || allGroupOverride) {
             // SO move on
         }  else {
             // Get all the groups that the current user is a member of.
             newCriteria = populateSearchCriteriaMyGroups(searchCriteria);
             
         }
    
         // Receives the caller's criteria for admins or the override, and otherwise a copy limited
         // to the user's groups.
         List<WorkGroupSummaryAttributes> groups = super.getWorkGroups(justSummary, newCriteria);
         
         if (isAdmin || allGroupOverride) {
             // SO we really dont care
         } else {

             // Names that a kept group may list: the current user and Public.
             List users = new CaseInsensitiveList();
             users.add(getUserName());
             users.add("Public");
      
             List keepThese = new ArrayList();
             for (WorkGroupSummaryAttributes group : groups) {
                 // Only WorkGroupDetails are checked for members; other summary objects are kept
                 // as they are.
                 if (! (group instanceof WorkGroupDetails)) {
                     keepThese.add(group);
                     continue;
                 }
                 WorkGroupDetails details = (WorkGroupDetails) group;
                 List<UserDetailAttributes> detailsUsers = details.getUsers();
                 // Calls retainAll on the list that getUsers returned, leaving only the entries
                 // named in users.
                 retainOnlyThese(users, detailsUsers);
                 // Example: for user carol, members [alice, bob] leave no entries, so the group is
                 // dropped unless it is the default public group; a group whose list was empty to
                 // begin with is dropped the same way.
                 if (! details.isDefaultPublicGroup() && isEmpty(detailsUsers)) {
                     continue;
                 }
                 keepThese.add(group);
             }
             // retain just the ones that match the users and the default public group.
             groups.retainAll(keepThese);
             
         }
          
         return groups;
     }
    
     /**
      * Keeps in objects only the BaseAttributes whose getName is in names; empty names or objects
      * leave it unchanged. Example: names [carol, Public] and objects [carol, dave] leave [carol].
      */
     protected void retainOnlyThese(List names, List objects) {
         if (isEmpty(names)) return;
         if (isEmpty(objects)) return;
         
         List keepThese = new ArrayList();
         
         for (int i = 0; i < objects.size(); i++) {
             Object o = objects.get(i);
             if (! (o instanceof BaseAttributes)) {
                 continue;
             }
             if (names.contains(((BaseAttributes) o).getName())) {
                 keepThese.add(o);
             }
         }
         objects.retainAll(keepThese);
     }

     protected Criteria populateSearchCriteriaMyGroups(Criteria criteria) throws RiskWorkGroupException {
             
        // Get all the groups that the current user is a member of.
        List<WorkGroupSummary> myGroups = super.getCurrentUsersGroups(new Criteria());
        List<String> myGroupNames = new CaseInsensitiveList();
        for (WorkGroupSummary group: myGroups) {myGroupNames.add(group.getName());}
        // Narrow the requested work group names to those the user belongs to.
        List<String> constrainOnGroups = (criteria != null)? criteria.getWorkGroupNames(): null;
        // Requested names shrink to the user's groups; when none are requested, all of the user's
        // groups are used. Example: requested [A, B] with membership [A, C] gives [A]; nothing
        // requested gives [A, C].
        if (! isEmpty(constrainOnGroups)) {
            constrainOnGroups.retainAll(myGroupNames);
        } else {
            constrainOnGroups = new CaseInsensitiveList();
            constrainOnGroups.addAll(myGroupNames);
        }
        
        // A new Criteria built from criteria receives the narrowed names, and this is what the
        // caller gets back.
        Criteria searchCriteria = new Criteria(criteria);
        searchCriteria.setWorkGroupNames(constrainOnGroups);        
        return searchCriteria; 

         
     }
     
     
     protected boolean isAdmin() {
         RiskSession session = RiskSessionHolder.getSession();
         UserContextInterface uci = FoundationHelper.getUserContext(session);
         
         boolean hasAdmin = false;
         
         // Any exception while reading groups or roles is logged and leaves hasAdmin false.
         try {
            List memberships = new CaseInsensitiveList();
            memberships.addAll(uci.getGroups());
            memberships.addAll(uci.getRoles());
            
            if (memberships.contains(WORK_GROUP_ADMIN_GROUP) ) {
                hasAdmin = true;
            } else if (memberships.contains(WORK_GROUP_ADMIN_ROLE) ) {
                hasAdmin = true;
            }
         } catch (Exception e) {
             log.error("RiskWorkGroup" + " " + " Admin membership check failed.  " +
                     "User will be treated as not an admin. " + e.getMessage(), e);
         }
         return hasAdmin;
     }
     
     
     protected String getUserName() {
         RiskSession session = RiskSessionHolder.getSession();
         return session.getUser().getName();
     }


}

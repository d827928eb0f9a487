/*
 * Declares read-only lookups of work groups, users and solutions, each offered in a summary form
 * and a details form. Every query comes as a no-argument overload and an overload taking a list of
 * names, and each may throw any checked Exception.
 */
package com.ralnoro.risk.workgroups.services;

import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionSummary;
import com.ralnoro.risk.workgroups.api.UserDetails;
import com.ralnoro.risk.workgroups.api.UserSummary;
import com.ralnoro.risk.workgroups.api.WorkGroupDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;

import java.util.List;

public interface RiskWorkGroupService {
    /**
     * Details methods return WorkGroupDetails and summary methods return WorkGroupSummary; the
     * same split repeats for users and solutions below.
     */
    public List<WorkGroupDetails> getWorkGroups() throws Exception;

    public List<WorkGroupDetails> getWorkGroups(List<String> workGroupNames) throws Exception;

    public List<WorkGroupSummary> getWorkGroupSummaries() throws Exception;

    public List<WorkGroupSummary>  getWorkGroupSummaries(List<String> workGroupNames) throws Exception; 

    /**
     * User lookups follow the same pattern, returning UserSummary or UserDetails.
     */
    public List<UserSummary> getUserSummaries() throws Exception;

    public List<UserSummary>  getUserSummaries(List<String> userNames) throws Exception; 
    
    public List<UserDetails> getUsers() throws Exception;

    public List<UserDetails> getUsers(List<String> userNames) throws Exception;

    public List<SolutionSummary> getSolutionSummaries() throws Exception;

    public List<SolutionSummary> getSolutionSummaries(List<String> solutionNames) throws Exception;

    public List<SolutionDetails> getSolutionDetails() throws Exception;

    public List<SolutionDetails> getSolutionDetails(List<String> solutionNames) throws Exception;

}

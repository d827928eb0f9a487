package com.ralnoro.risk.workgroups.core.util;

import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.api.base.SolutionDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.WorkGroupDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.WorkGroupSummaryAttributes;
import com.ralnoro.risk.workgroups.core.nls.I18NResolver;
import com.ralnoro.risk.workgroups.core.obj.RiskSolution;
import com.ralnoro.risk.workgroups.core.obj.SolutionContainer;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Risk work group high level common conversion methods.
 */
public class ToolWorkGroups extends ToolBase {
    /**
     * We use this property for caching. The purpose was to control the number of objects created/instantiated.
     * It is for this reason that the solutions helper cannot be static.
     *
     * @see getToolSolutions.
     */
    protected ToolSolutions solutions = null;

    /**
     * Create an instance of the work group utilities.
     *
     * @param uc situational needs the SAS user context.
     */
    public ToolWorkGroups(UserContextInterface uc) {
        super(uc);
    }


    /**
     * We use the lazy loading mechanism and the cached instance to ensure only one ToolSolutions.
     *
     * @return the solutions helper.
     */
    public ToolSolutions getToolSolutions() {
        // The helper is created on the first call and reused after that, so every solution lookup
        // through this instance shares one ToolSolutions.
        if (solutions == null) {
            solutions = new ToolSolutions(getUserContextInterface());
        }
        return solutions;
    }

    /**
     * Fill out the work group summary object based on the identity group metadata object.
     *
     * @param source the metadata object to get properties from to set on the work group.
     * @param target the work group to fill in with details.
     * @throws Exception
     */
    public void fillWorkGroupSummaryAttributes(IdentityGroupInterface source, WorkGroupSummaryAttributes target)
            throws Exception {


        if (target == null || source == null) {
            return;
        }

        fillBaseAttributes(source, target);

        target.setCreateDate(source.getCreateDate());
        target.setModifiedDate(source.getModifyDate());
        
        //if this is the public group and the display name is not set, set it to the internationalized group name.
        fixPublicGroupDisplayName(target);
        return;
    }
    
    /**
     * This method will check if the target is approp for public identity group 
     * if so, check if the display name is blank or not. 
     * This impl is oriented around the server side.  Potentially, if we start calling this
     * from java callers we may need to internationalize differently?
     * @param target
     */
    private void fixPublicGroupDisplayName(WorkGroupSummaryAttributes target) {
        if (target == null) {
            return;
        }
        
        //check if name is Public, if not, leave it alone.
        if (!"Public".equalsIgnoreCase(target.getName())) {
            return;
        }
        
        //check if displayname is populated.
        String displayName = target.getDisplayName();
        if (displayName != null && displayName.trim().length() > 0) {
            return;
        }
        
        try {
            // A missing or failing localization leaves the display name as it was instead of
            // failing the fill.
            displayName = I18NResolver.getText(getUserContextInterface(), "public.identity.group.display.name.txt");
            if (displayName != null && displayName.trim().length() > 0) {
                target.setDisplayName(displayName);
            }
        }catch(Exception e) {
            //if i18n not available, then eat that exception.
            return;
        }
    }

    /**
     * Populates the target with all the information that is available in the source for work group objects.
     *
     * @param source the information to use for the population.
     * @param target the destination of the data transfer.
     * @throws Exception
     */
    public void fillWorkGroupSummaryAttributes(WorkGroupDetailAttributes source, WorkGroupDetailAttributes target) throws Exception {
        fillBaseAttributes(source, target);

        target.setCreateDate(source.getCreateDate());
        target.setModifiedDate(source.getModifiedDate());
        target.setLocation(source.getLocation());
        target.setLocationType(source.getLocationType());
        target.setDefaultPublicGroup(source.isDefaultPublicGroup());
        target.setRecommendedPrimaryGroup(source.isRecommendedPrimaryGroup());

        return;
    }

    /**
     * Populates the target with all the information that is available in the source for work group objects.
     *
     * @param source the information to use for the population.
     * @param target the destination of the data transfer.
     * @throws Exception
     */
    public void fillWorkGroupSummaryAttributes(WorkGroupDetailAttributes source, WorkGroupSummary target) throws Exception {
        fillBaseAttributes(source, target);

        target.setCreateDate(source.getCreateDate());
        target.setModifiedDate(source.getModifiedDate());
        target.setDefaultPublicGroup(source.isDefaultPublicGroup());
        target.setRecommendedPrimaryGroup(source.isRecommendedPrimaryGroup());

        return;
    }

    /**
     * In the spirit of backward compatibility the following logic is used:
     * If stress or HP risk are installed, then the public group must contain the solution.
     *
     * @param publicGroup the public group.
     * @throws Exception
     */
    public void backwardCompatible(SolutionContainer publicGroup) throws Exception {
        Log log = LogFactory.getLog(this.getClass());

        // The entries are lowercased so they match the lowercased map keys built below. The list
        // also matches without regard to case.
        List<String> requiredTwelveBytes = new CaseInsensitiveList();
        requiredTwelveBytes.addAll(Arrays.asList(new String[] {
                ToolSolutions.HPRISK12BYTE.toLowerCase(), ToolSolutions.RFW12BYTE.toLowerCase()
        }));

        // if there is no public group there is nothing to do here
        if (publicGroup == null) {
            return;
        }

        // if the public group has any of the required twelve byte solutions then we are fully
        // compatible.
        for (String solutionName : requiredTwelveBytes) {
            // If even one required solution is already in the public group, nothing is added,
            // including the other required solution.
            if (publicGroup.getSolution(solutionName) != null) {
                log.trace("Public group solution successfully found. " + solutionName);
                return;
            }
        }

        ToolSolutions solutionTool = getToolSolutions();
        List <RiskSolution> riskSolutionsL    = solutionTool.getRiskSolutions();
        Map<String, RiskSolution>          riskSolutions  = new HashMap<String, RiskSolution>();

        boolean requiredInstalled = false;

        for (RiskSolution solution : riskSolutionsL) {
            // solution name can occur multiple times, but not be the right solution
            String twelveByte = solution.getTwelveByte().toLowerCase();
            // When one twelve byte is returned more than once, the last one overwrites the earlier
            // ones in the map.
            riskSolutions.put(twelveByte, solution);

            // if we determine that one of the required solutions as been installed we are done!
            if (!requiredInstalled && requiredTwelveBytes.contains(twelveByte)) {
                requiredInstalled = true;
            }
        }

        log.trace("Public group logical populate. Is a required twelve byte installed? " + requiredInstalled);

        // if it turns out the required twelve bytes are not installed then we need to bail out
        if (!requiredInstalled) {
            return;
        }

        // add every installed required solution to the public group.
        for (String twelveByte : requiredTwelveBytes) {
            // Only installed required solutions are added. The twelve byte fills name, id and
            // twelve byte, matching the rule used in fillSolutionDetails.
            RiskSolution solution = riskSolutions.get(twelveByte);

            if (solution == null) {
                continue;
            }

            SolutionDetailAttributes details  = publicGroup.createSolutionInstance();
            details.setName(solution.getTwelveByte());
            details.setId(solution.getTwelveByte());
            details.setTwelveByte(solution.getTwelveByte());
            details.setDisplayName(solution.getDirectoryName());
            details.setDirectoryName(solution.getDirectoryName());
            details.setLocation(solution.getRootDir());
            details.setLocationType("ABSOLUTE_PATH");

            publicGroup.addSolution(details);
        }
    }

    /**
     * Returns the value which represents the unique value of this solution. We assume the unique
     * value to be the twelve bytes. The order of resolution is the following: twelve bytes, ID and name.
     *
     * @param solution the solution to get the value to compare with.
     * @return the value which represents this solution.
     */
    protected String getCompareValue(SolutionDetailAttributes solution) {
        // Example: with a blank twelve byte and the id " abc ", the result is "abc". When all
        // three values are blank or null, the result is "".
        String value = solution.getTwelveByte();

        if (value == null || value.trim().length() == 0) {
            value = solution.getId();
        }

        if (value == null || value.trim().length() == 0) {
            value = solution.getName();
        }

        return value == null ? "" : value.trim();
    }

}

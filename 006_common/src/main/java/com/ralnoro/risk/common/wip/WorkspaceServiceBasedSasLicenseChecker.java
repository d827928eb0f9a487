/*
 * Checks which product numbers are licensed. It joins the numbers into one space-separated
 * argument, runs a license-checker bundle through the inherited single-result execution, and
 * splits the returned string back into a list.
 */
package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.config.SasLicenseChecker;
import com.ralnoro.risk.common.mva.MvaBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Validate SAS product licenses by running a license checker code bundle
 * on the server.
 */
public class WorkspaceServiceBasedSasLicenseChecker
    extends MvaBridge
    implements SasLicenseChecker
{
    private static final String RESULT_VARIABLE = "value";

    private static final String LICENSE_CHECKER = "classpath:/com/ralnoro/risk/common/bundles/licenseChecker";

    private static final String PRODUCT_NUMS_ARG = "PNUMS";

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.risk.common.config.SasLicenseChecker#validateProductCodes(com
     * .sas.risk.common.RiskSession, java.util.List)
     */
    @Override
    public List<String> validateProductCodes(RiskSession session, List<String> prodnumsToCheck)
        throws Exception
    {
        StringBuffer buf = new StringBuffer();

        for (String prodnumToCheck : prodnumsToCheck)
            buf.append(prodnumToCheck).append(" ");

        Map<String, Object> args = new HashMap<String, Object>();
        // The trim drops the trailing space the loop leaves, so a list of "A" and "B" becomes "A
        // B".
        args.put(PRODUCT_NUMS_ARG, buf.toString().trim());

        String result = (String) executeWithSingleResult(session, LICENSE_CHECKER, args,
            RESULT_VARIABLE);

        List<String> validProdnums = new ArrayList<String>();

        // A null or blank result gives an empty list rather than an error.
        if (result == null || result.trim().length() < 1)
            return validProdnums;

        // Each space-separated token becomes one entry, so "A B" gives the list A, B.
        String[] validProdnumsArray = result.split(" ");

        for (String validProdnum : validProdnumsArray)
            validProdnums.add(validProdnum);

        return validProdnums;
    }

}

/*
 * Determines which license tier applies and checks black-box model groups against their package
 * licenses. validateMipLicense rechecks at most once per calendar day under a lock. On success it
 * sets licenseType through setLicenseType and refills packageProducts, which maps each model group
 * name to the product record of its package. validateContentPackages applies tier-specific rules
 * to that map and returns the offending groups. getMipLicenseType also runs at bean
 * initialization, and the static short name follows the tier most recently found.
 */
package com.ralnoro.risk.modimp.services.system;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.svcs.validation.client.SASProduct;
import com.ralnoro.svcs.validation.client.SystemValidationServiceInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class MipLicenseServiceImpl implements MipLicenseService {

    private static final Logger logger = Logger.getLogger(MipLicenseServiceImpl.class);
    /**
     * Set only when a tier is found, and never reset to null when a later check finds no license,
     * so it keeps the last tier's name.
     */
    private static String MIP_PRODUCT_SHORT_NAME = null;

    /**
     * Product numbers queried to decide between the advanced and lite tiers.
     */
    public final static String MIP_FULL_PRODNUM = "1052";
    public final static String MIP_LITE_PRODNUM = "990";

    /* product numbers for model delivery packages */
    public static final String PRODMIPMORTF30MC = "1612";
    public static final String SMM_MONTE_CARLO_PRODNAME = "SMM_Monte_Carlo";
    public static final String SMM_MONTE_CARLO_EN_PRODNAME = "SMM_Monte_Carlo_EN";
    public static final String PRODMIPMORTF30MK = "1613";
    public static final String SMM_MARKOV_PRODNAME = "SMM_Markov";
    public static final String SMM_MARKOV_EN_PRODNAME = "SMM_Markov_EN";
    public static final String PRODMIPMORTF30HZ = "1614";
    public static final String SMM_HAZARD_DEFAULT_PRODNAMME = "SMM_Hazard_Default";
    public static final String SMM_ACCOUNTINGDEFAULT_PRODNAME = "SMM_Hazard_AccountingDefault";
    public static final String SMM_HAZARD_DEFAULT_EN_PRODNAMME = "SMM_Hazard Default_EN";
    public static final String SMM_ACCOUNTINGDEFAULT_EN_PRODNAME = "SMM_Hazard_AccountingDefault_EN";

    /**
     * Maps each package product number to every model group name it covers; for example, the
     * Markov number covers both the plain and _EN names.
     */
    private static Map<String, List<String>> packageProductReferences = new HashMap<String, List<String>>();

    static {
        // Monte Carlo
        packageProductReferences.put(
                PRODMIPMORTF30MC,
                Arrays.asList(
                        SMM_MONTE_CARLO_PRODNAME,
                        SMM_MONTE_CARLO_EN_PRODNAME));
        // Markov
        packageProductReferences.put(
                PRODMIPMORTF30MK,
                Arrays.asList(
                        SMM_MARKOV_PRODNAME,
                        SMM_MARKOV_EN_PRODNAME));
        // Hazard
        packageProductReferences.put(
                PRODMIPMORTF30HZ,
                Arrays.asList(
                        SMM_HAZARD_DEFAULT_PRODNAMME,
                        SMM_ACCOUNTINGDEFAULT_PRODNAME,
                        SMM_HAZARD_DEFAULT_EN_PRODNAMME,
                        SMM_ACCOUNTINGDEFAULT_EN_PRODNAME));
    }

    /**
     * Returns the current tier's name once one is known, and otherwise a default that equals the
     * advanced tier's name.
     */
    public static String getMipProductShortName() {
        if (StringUtils.isNotEmpty(MIP_PRODUCT_SHORT_NAME)) {
            return MIP_PRODUCT_SHORT_NAME;
        }
        return "Model Implementation Platform";
    }

    private MipLicenseType licenseType;
    private Date lastLicenseCheck;
    private Map<String, SASProduct> packageProducts = new HashMap<String, SASProduct>();

    private SystemValidationServiceInterface systemValidationService;

    @Autowired
    public void setValidationService(SystemValidationServiceInterface systemValidationService) {
        this.systemValidationService = systemValidationService;
    }

    /**
     * Also run once at initialization; with no validation service injected, it skips the check and
     * returns the current value, which is null at first.
     */
    @Override
    @PostConstruct
    public MipLicenseType getMipLicenseType() {
        if (systemValidationService != null) {
            validateMipLicense();
        }
        return licenseType;
    }

    @Override
    public List<ModelGroupRep> validateContentPackages(List<ModelGroupRep> blackboxModelGroups) {
        // May refresh the tier and package map first. If the tier is still null, it retries
        // setLicenseType once; when that also fails, neither branch runs and the result is null.
        validateMipLicense();
        List<ModelGroupRep> unlicensedPackages = null;

        if (licenseType == null) {
            setLicenseType();
        }

        // Lite is strict: a group counts as unlicensed when its name has no package entry or the
        // package is unlicensed, so an unknown name is reported.
        if (licenseType == MipLicenseType.lite) {
            // detect license violations for lite
            for (ModelGroupRep modelGroupRep : blackboxModelGroups) {
                SASProduct checkProduct = packageProducts.get(modelGroupRep.getName());
                if (checkProduct == null || !checkProduct.isLicensed()) {
                    if (unlicensedPackages == null) {
                        unlicensedPackages = new ArrayList<ModelGroupRep>();
                    }
                    logger.info(String.format("Detected attempt to use SAS black-box model group with expired license: \"%s\"",
                            modelGroupRep.getName()));
                    unlicensedPackages.add(modelGroupRep);
                }
            }
        } else if (licenseType == MipLicenseType.advanced) {
            // detect license violations for advanced
            for (ModelGroupRep modelGroupRep : blackboxModelGroups) {
                SASProduct checkProduct = packageProducts.get(modelGroupRep.getName());
                if (checkProduct != null && !checkProduct.isLicensed()) {
                    if (unlicensedPackages == null) {
                        unlicensedPackages = new ArrayList<ModelGroupRep>();
                    }
                    logger.info(String.format("Detected attempt to use SAS black-box model group with expired license: \"%s\"",
                            modelGroupRep.getName()));
                    unlicensedPackages.add(modelGroupRep);
                }
            }
        }

        // Null, not an empty list, when nothing was reported, matching the interface contract.
        return unlicensedPackages;
    }

    /**
     * lastLicenseCheck advances only after a successful check, so a failure is retried on the next
     * call instead of waiting a day. The package map is refilled only on success.
     */
    private synchronized void validateMipLicense() {
        Date today = Calendar.getInstance().getTime();
        if (lastLicenseCheck == null || !DateUtils.isSameDay(lastLicenseCheck, today)) {
            // MIP license type hasn't been determined for today
            // recheck
            boolean licenseTypeSuccessful = setLicenseType();
            if (licenseTypeSuccessful) {
                lastLicenseCheck = today;
                setPackageProducts();
            }
        }
    }

    /**
     * Returns null for any tier other than lite or advanced.
     */
    private SASProduct getProductInformation(MipLicenseType licenseType) {
        if (licenseType == MipLicenseType.lite) {
            return systemValidationService.getProductInformation(MIP_LITE_PRODNUM);
        } else if (licenseType == MipLicenseType.advanced) {
            return systemValidationService.getProductInformation(MIP_FULL_PRODNUM);
        }
        return null;
    }

    /**
     * Lite must be licensed for any tier to apply; advanced is chosen only if the full product is
     * also licensed. For example, lite licensed with full unlicensed gives lite, while full
     * licensed with lite unlicensed gives null. An exception returns false and leaves licenseType
     * unchanged.
     */
    private boolean setLicenseType() {
        try {
            SASProduct productLite = getProductInformation(MipLicenseType.lite);
            SASProduct productFull = getProductInformation(MipLicenseType.advanced);

            if (productLite == null || !productLite.isLicensed()) {
                // no MIP license
                licenseType = null;
                logger.info("MIP is not licensed on this server.");
                return false;
            } else if (productFull != null && productFull.isLicensed()) {
                // full MIP license found, the higher tier
                licenseType = MipLicenseType.advanced;
                MIP_PRODUCT_SHORT_NAME = licenseType.getProductShortName();
            } else {
                // default to lite MIP license
                licenseType = MipLicenseType.lite;
                MIP_PRODUCT_SHORT_NAME = licenseType.getProductShortName();
            }
            return true;
        } catch (Exception e) {
            logger.error(String.format("Exception encountered when attempting to determine MIP license type. Error: %s",
                    e.getMessage()));
            return false;
        }
    }

    /**
     * A package whose lookup returns null leaves its names absent, which makes those groups
     * unlicensed in lite mode and unchecked in advanced mode.
     */
    private void setPackageProducts() {
        packageProducts.clear();
        for (Map.Entry<String, List<String>> productRef : packageProductReferences.entrySet()) {
            SASProduct packageProduct = null;

            packageProduct = systemValidationService.getProductInformation(productRef.getKey());

            if (packageProduct != null) {
                for (String packageName : productRef.getValue()) {
                    packageProducts.put(packageName, packageProduct);
                }
            }
        }
    }

}

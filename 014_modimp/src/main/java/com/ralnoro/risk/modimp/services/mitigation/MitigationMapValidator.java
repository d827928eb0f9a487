/*
 * Checks a mitigation map before it is stored and stops at the first problem by throwing.
 * validateNewMap first requires an id of 0 and then runs validateMap. validateMap checks the name
 * and description and trims the name. It then walks every entry: each mitigation type must be
 * present, pass validateSasName and be unique regardless of case, and each method must be present
 * and resolvable through the program service. After the walk, the resolved method names are
 * checked so that no name appears with more than one version label. The static
 * validateMitigationMethodNames runs that same last check using the methods already held by the
 * map's entries, without any lookup.
 */
package com.ralnoro.risk.modimp.services.mitigation;

import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 *
 * Validator for {@link MitigationMapRep}
 *
 */
public class MitigationMapValidator
{
    /**
     * Resolves each entry's method reference into a full program record, which supplies the name
     * and version used for the duplicate-name check.
     */
    private final MipProgramService mipProgramService;

    /**
     * Constructs mitigation map validator
     *
     * @param jdbcTemplate
     * @param mipProgramService
     */
    public MitigationMapValidator(JdbcTemplate jdbcTemplate,
            MipProgramService mipProgramService)
    {
        this.mipProgramService = mipProgramService;
    }

    /**
     * Validates mitigation map against requirements
     *
     * @param mitigationMapRep Mitigation map to validate
     *
     * @see MitigationMapRep
     * @throws MimException Encapsulates all validation problems found
     */
    public void validateMap(MitigationMapRep mitigationMapRep)
            throws MimException
    {
        // The checks run in this order, and each throws on failure, so only the first problem
        // found is reported.
        ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME,
                Messages.getString("Common.Error.NamedCannotBeEmpty.txt"),
                mitigationMapRep.getName()); //$NON-NLS-1$
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG,
                Messages.getString("Common.Error.NameLimitExceeded.fmt"),
                mitigationMapRep.getName(), MitigationMapRep.NAME_MAX_LENGTH); //$NON-NLS-1$
        // Trimming happens after both length checks, so the name's limit applies to the value as
        // sent, spaces included.
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG,
                Messages.getString("Common.Error.DescriptionLimitExceeded.fmt"),
                mitigationMapRep.getDescription(),
                MitigationMapRep.DESCRIPTION_MAX_LENGTH); //$NON-NLS-1$
        // chop off leading/trailing spaces
        mitigationMapRep.setName(mitigationMapRep.getName().trim());
        validateMethods(mitigationMapRep);

    }

    /**
     * Validates the entries and resolves their methods. Throws on the first bad entry; any
     * duplicate-name problems are only reported after every entry has passed.
     */
    private void validateMethods(MitigationMapRep mitigationMapRep)
    {
        Collection<MitigationMapItemRep> mapEntries = mitigationMapRep
                .getMapEntries();

        ValidationHelper.validateNotEmpty(
                MimErrorType.NO_MITIGATION_METHODS,
                Messages.getString(
                        "MitigationMapServiceImpl.Error.MitigationMapShouldHaveMethods.txt"), //$NON-NLS-1$
                mapEntries);

        // Holds the types seen so far, lowercased, so that a later type differing only in case is
        // caught.
        ArrayList<String> mapTypes = new ArrayList<String>();
        // Maps each lowercased method name to the version labels seen for it. get is used without
        // a null check, so it must return a set for a name not seen before.
        CollectionUtils.HashMapWithDefaultSet methodNames = new CollectionUtils.HashMapWithDefaultSet();

        for (MitigationMapItemRep mapItem : mapEntries)
        {
            String type = mapItem.getType(); 
            ValidationHelper.validateNotNull(
                    MimErrorType.BAD_MITIGATION_TYPE,
                    Messages.getString(
                            "MitigationMapServiceImpl.Error.MitigationTypeCannotBeEmpty.txt"), //$NON-NLS-1$
                    type);
            ValidationHelper.validateSasName(
                    MimErrorType.BAD_MITIGATION_TYPE,
                    Messages.getString(
                            "MitigationMapServiceImpl.Error.MitigationTypeInvalidFormat.fmt"), //$NON-NLS-1$
                    type);
            // For example, entries typed "Cure" and then "CURE" both reduce to "cure", so the
            // second one throws here.
            if (mapTypes.contains(type.toLowerCase()))
            {
                throw new MimBadRequestException(
                        MimErrorType.BAD_PRODUCT_TYPE,
                        MessageFormat.format(
                                Messages.getString(
                                        "MitigationMapServiceImpl.Error.DuplicateMitigationType.fmt"), //$NON-NLS-1$
                                type));
            }
            mapTypes.add(type.toLowerCase());

            ValidationHelper.validateNotEmpty(
                    MimErrorType.BAD_MITIGATION_METHOD,
                    Messages.getString(
                            "MitigationMapServiceImpl.Error.MitigationMethodCannotBeEmpty.txt"), //$NON-NLS-1$
                    mapItem.getMethod());

            try
            {
                // A method sk that does not exist as a mitigation-method program raises
                // MimNotFoundException, which the catch below handles.
                MipProgramRep mitigationMethod = mipProgramService
                        .getProgramRep(mapItem.getMethod().getSk(),
                                MipProgramType.mitigationMethod);
                String nameLowerCase = mitigationMethod.getName()
                        .toLowerCase();
                String msLabel = CollectionUtils
                        .formatVersion(mitigationMethod);
                // Two entries using the same method version add the same label to the set, so they
                // do not count as a duplicate; only different labels under one name do.
                methodNames.get(nameLowerCase).add(msLabel);
            }
            catch (MimNotFoundException mnfe)
            {
                // Rethrows as a bad request with the same message and details, so an unknown
                // method reference is reported as a problem with the submitted map.
                throw new MimBadRequestException(
                        MimErrorType.BAD_MITIGATION_METHOD, mnfe.getMessage(),
                        mnfe.getDetails());
            }

        }

        validateMitigationMethodNamesInternal(methodNames);
    }

    /**
     * Validates new mitigation map against requirements
     *
     * @param mitigationMapRep New mitigation map to validate
     *
     * @see MitigationMapRep
     * @throws MimException Encapsulates all validation problems found
     */
    public void validateNewMap(MitigationMapRep mitigationMapRep)
            throws MimException
    {
        // A new map must arrive with sk 0; any other value is rejected before the remaining checks
        // run.
        if (mitigationMapRep.getSk() != 0)
        {
            throw new MimBadRequestException(
                    MimErrorType.BAD_MITIGATION_MAP_ID, Messages.getString( // $NON-NLS-1$
                            "Common.Error.NewEntityIdMustBe0.txt")); //$NON-NLS-1$
        }

        validateMap(mitigationMapRep);
    }

    /**
     * Validates that there are no duplicate mitigation method names (case
     * insensitive) with different modeling systems for the input mitigation
     * map
     */
    public static void validateMitigationMethodNames(
            MitigationMapRep mitigationMap)
    {
        // Mapping of method names to modeling systems for duplicate checking
        CollectionUtils.HashMapWithDefaultSet methodNameToMSMap = new CollectionUtils.HashMapWithDefaultSet();

        // Uses the name and version already held in each entry's method, so the result depends on
        // those fields being filled in.
        for (MitigationMapItemRep entry : mitigationMap.getMapEntries())
        {
            String lowerCaseName = entry.getMethod().getName().toLowerCase();
            String versionLabel = CollectionUtils
                    .formatVersion(entry.getMethod());
            methodNameToMSMap.get(lowerCaseName).add(versionLabel);
        }

        validateMitigationMethodNamesInternal(methodNameToMSMap);
    }

    /**
     * Collects every name that has more than one version label, then throws once with the list.
     * For example, methods "Cure" v1 and "cure" v2 share the key "cure" with two labels, so the
     * set size of 2 adds one message. The original-case key is shown in the message.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	protected static void validateMitigationMethodNamesInternal(
            CollectionUtils.HashMapWithDefaultSet methodNameToMSMap)
    {
        ArrayList<String> dups = new ArrayList<String>();

        for (Map.Entry<String, Set<String>> entry : methodNameToMSMap
                .entrySet())
        {
            if (entry.getValue().size() > 1)
            {
                String listStr = CollectionUtils
                        .joinWithComma(entry.getValue());
                String msg = MessageFormat.format(Messages.getString(
                        "Common.Error.DuplicateNameWithModelingSystems.fmt"), //$NON-NLS-1$
                        methodNameToMSMap.getOriginalKey(entry.getKey()),
                        listStr);
                dups.add(msg);
            }
        }

        // The exception is thrown only if at least one name had conflicting labels; otherwise the
        // method returns normally.
        if (dups.size() > 0)
        {
            throw new MimBadRequestException(
                    MimErrorType.DUPLICATE_ITEM_NAME,
                    Messages.getString(
                            "MitigationMapServiceImpl.Error.DuplicateMitigationMethodNameWithDifferentModelingSystems.txt"), //$NON-NLS-1$
                    dups);
        }
    }
}

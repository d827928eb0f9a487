/*
 * Validates a mitigation map before it is stored. It first checks the name and description, then
 * checks each entry: the type must be present and unique ignoring case, and the method id must
 * resolve to a mitigation-method program through MipProgramService. While walking the entries it
 * groups the resolved method names, lowercased, to the set of their version labels. A final pass
 * rejects any name tied to more than one label and reports all such names in one exception.
 * validateNewMap adds the rule that a new map's id is 0, and the static
 * validateMitigationMethodNames runs only the name/version check on data already held by the
 * entries.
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

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class MitigationMapValidator
{
   private final MipProgramService mipProgramService;

   public MitigationMapValidator(JdbcTemplate jdbcTemplate, final MipProgramService mipProgramService)
   {
      this.mipProgramService = mipProgramService;
   }

   /**
    * Length checks run on the raw name and trimming happens afterwards. A name padded with spaces
    * is therefore measured at its untrimmed length, then written back trimmed through setName,
    * which changes the caller's object.
    */
   public void validateMap(MitigationMapRep mitigationMapRep) throws MimException
   {
      ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME, Messages.getString("Common.Error.NamedCannotBeEmpty.txt"),
                                        mitigationMapRep.getName());

      ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.NameLimitExceeded.fmt"),
                                      mitigationMapRep.getName(), MitigationMapRep.NAME_MAX_LENGTH);

      ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG,
                                      Messages.getString("Common.Error.DescriptionLimitExceeded.fmt"),
                                      mitigationMapRep.getDescription(), MitigationMapRep.DESCRIPTION_MAX_LENGTH);

      // Trim names (no leading or trailing spaces allowed)
      mitigationMapRep.setName(mitigationMapRep.getName().trim());

      // Validate methods
      validateMethods(mitigationMapRep);
   }

   /**
    * Explicit throws stop at the first bad entry in collection order; the method-name/version
    * conflict is checked only after every entry has passed.
    */
   private void validateMethods(MitigationMapRep mitigationMapRep)
   {
      Collection<MitigationMapItemRep> mapEntries = mitigationMapRep.getMapEntries();
      ValidationHelper.validateNotEmpty(MimErrorType.NO_MITIGATION_METHODS,
                                        Messages
                                           .getString("MitigationMapServiceImpl.Error.MitigationMapShouldHaveMethods.txt"),
                                        mapEntries);

      // Holds the lowercased types seen so far; it is a list, so each contains call scans it.
      ArrayList<String> mapTypes = new ArrayList<String>();
      // CollectionUtils.HashMapWithDefaultSet is used to keep track of the
      // method names and corresponding version labels
      // (map.get(<method_name>) returns the set of version labels having
      // this methodName).
      CollectionUtils.HashMapWithDefaultSet methodNames = new CollectionUtils.HashMapWithDefaultSet();
      for (MitigationMapItemRep mapItem : mapEntries)
      {
         String type = mapItem.getType();

         // This check sits before the lowercase comparison below, which dereferences type.
         ValidationHelper.validateNotNull(MimErrorType.BAD_MITIGATION_TYPE,
                                          Messages.getString("MitigationMapServiceImpl.Error.MitigationTypeCannotBeEmpty.txt"), type);

         // Comparison ignores case. With entries typed "Loan" then "LOAN", the second finds "loan"
         // already listed and is rejected, and the message names the second spelling.
         if (mapTypes.contains(type.toLowerCase()))
         {
            throw new MimBadRequestException(MimErrorType.BAD_PRODUCT_TYPE, MessageFormat
               .format(Messages.getString("MitigationMapServiceImpl.Error.DuplicateMitigationType.fmt"), type));
         }
         else
         {
            mapTypes.add(type.toLowerCase());
         }

         ValidationHelper.validateNotEmpty(MimErrorType.BAD_MITIGATION_METHOD,
                                           Messages.getString("MitigationMapServiceImpl.Error.MitigationMethodCannotBeEmpty.txt"),
                                           mapItem.getMethod());
         try
         {
            // Only the entry's method id is used here. The name and version come from the stored
            // program, so a name or version sent on the request entry does not affect this check.
            MipProgramRep mitigationMethod = mipProgramService
               .getProgramRep(mapItem.getMethod().getId(), MipProgramType.mitigationMethod);
            String nameLowerCase = mitigationMethod.getName().toLowerCase();
            String msLabel = CollectionUtils.formatVersion(mitigationMethod);
            // Entries whose methods share a name across versions land in one set. For example,
            // "Haircut" with label A and "haircut" with label B give a set of size 2 under
            // "haircut". The same label twice collapses to one element and is not a conflict.
            methodNames.get(nameLowerCase).add(msLabel);
         }
         catch (MimNotFoundException mnfe)
         {
            // A method id that does not resolve is reported as a bad request, carrying the
            // lookup's message and details.
            throw new MimBadRequestException(MimErrorType.BAD_MITIGATION_METHOD, mnfe.getMessage(), mnfe.getDetails());
         }

      }
      validateMitigationMethodNamesInternal(methodNames);
   }

   public void validateNewMap(MitigationMapRep mitigationMapRep) throws MimException
   {
      // A new map must arrive with id 0. Any other id, negative included, is rejected before the
      // shared checks run.
      if (mitigationMapRep.getId() != 0)
      {
         throw new MimBadRequestException(MimErrorType.BAD_MITIGATION_MAP_ID,
                                          Messages.getString("Common.Error.NewEntityIdMustBe0.txt"));
      }

      validateMap(mitigationMapRep);
   }

   /**
    * No service lookup is made here. Names and versions are read straight from each entry's
    * method, so every entry must carry a method with a name.
    */
   public static void validateMitigationMethodNames(MitigationMapRep mitigationMap)
   {
      CollectionUtils.HashMapWithDefaultSet methodNameToMSMap = new CollectionUtils.HashMapWithDefaultSet();
      for (MitigationMapItemRep entry : mitigationMap.getMapEntries())
      {
         String lowerCaseName = entry.getMethod().getName().toLowerCase();
         String versionLabel = CollectionUtils.formatVersion(entry.getMethod());
         methodNameToMSMap.get(lowerCaseName).add(versionLabel);
      }
      validateMitigationMethodNamesInternal(methodNameToMSMap);
   }

   /**
    * @param methodNameToMSMap
    *           - Map getting method name and referencing version labels.
    */
   protected static void validateMitigationMethodNamesInternal(CollectionUtils.HashMapWithDefaultSet methodNameToMSMap)
   {
      ArrayList<String> dups = new ArrayList<String>();
      // Every conflicting name is collected before throwing, so one response lists all of them
      // rather than only the first.
      for (Map.Entry<String, Set<String>> entry : methodNameToMSMap.entrySet())
      {
         if (entry.getValue().size() > 1)
         {
            // Labels are joined with the localized list separator. The displayed name comes from
            // getOriginalKey applied to the lowercase map key.
            String listStr = StringUtils.join(entry.getValue(), Messages.getString("Common.ListSeparator.txt"));
            String msg = MessageFormat.format(Messages.getString("Common.Error.DuplicateNameWithModelingSystems.fmt"),
                                              methodNameToMSMap.getOriginalKey(entry.getKey()), listStr);
            dups.add(msg);
         }
      }
      if (dups.size() > 0)
      {
         throw new MimBadRequestException(MimErrorType.DUPLICATE_ITEM_NAME,
                                          Messages
                                             .getString("MitigationMapServiceImpl.Error.DuplicateMitigationMethodNameWithDifferentModelingSystems.txt"),
                                          dups);
      }
   }
}

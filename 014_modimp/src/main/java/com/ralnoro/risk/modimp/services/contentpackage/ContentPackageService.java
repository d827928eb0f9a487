package com.ralnoro.risk.modimp.services.contentpackage;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageExportRequestRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportResponseRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Content Package Service
 * 
 */
public interface ContentPackageService
{
   /**
    * Get all content packages
    * 
    * @return Collection of content packages
    */
   public List<ContentPackageRep> getContentPackages();

   /**
    * Get content package by id
    * 
    * @param id
    *           content package id
    * @return content package
    */
   public ContentPackageRep getContentPackage(int id);

   /**
    * Get content package by name and version
    * 
    * @param packageName
    *           content package name
    * @param packageVersion
    *           content package version
    * @param stripVersion
    *           flag to strip off leading 'v' from version
    * @return content package, or null
    */
   @Nullable
   public ContentPackageRep getContentPackage(@Nonnull String packageName, @Nonnull String packageVersion,
         boolean stripVersion);

   /**
    * Delete content package(s).
    * 
    * @param ids
    *           Content package IDs to delete
    * @throws MimException
    */
   public void deleteContentPackages(List<Integer> ids) throws MimException;

   /**
    * Compute the list of content package ids to delete for the given model groups.
    * A content package is deleteable only if no other model groups reference it.
    * 
    * @param modelGroups
    *           Model groups
    * @return deleteable content packages Ids
    */
   public List<Integer> getContentPackagesToDeleteForModelGroups(List<ModelGroupRep> modelGroups);

   /**
    * Validate the content package export request Rep
    * 
    * @param pkgRequestRep
    * @throws MimException
    */
   String validateContentPackageSpec(ContentPackageExportRequestRep pkgRequestRep) throws MimException;

   /**
    * Check if an exported content package file exists on disk.
    * One or more boolean flags specify the file extensions that should checked for existence.
    * 
    * @param filename
    *           - content package filename
    * @param checkExport
    *           check for "export" file
    * @param checkImport
    *           check for "import" file
    * @param checkContent
    *           check for "content" file
    * @return error message if one or more of the export/import/content files do not exist or an empty string if all required file exists
    * @throws MimException
    */
   public String checkIfExportImportFileExists(String filename, boolean checkExport, boolean checkImport,
         boolean checkContent) throws MimException;

   /**
    * Export a content package.
    * 
    * @param packageType
    * @param sourceEntityId
    *           sourceEntityId Id of source model group or project
    * @param packageVersion
    *           content package version
    * @param overwite
    *           flag if overwrite permitted
    * @param developedByOrganization
    * @return ExportResponseRep
    */
   public ExportResponseRep publishContentPackage(@Nonnull ContentPackageType packageType, @Nonnull Integer sourceEntityId,
         @Nonnull String packageVersion, @Nullable String developedByOrganization, boolean overwite);

   /**
    * Imports a content package described by packageSummaryRep
    * 
    * @param packageSummaryRep
    * @return content package
    */
   public ContentPackageRep createContentPackage(ContentPackageSummaryRep packageSummaryRep);

   /**
    * Creates a content package whose content is in ContentPackageDirectory named entityName-version.
    * This method will *not* create entries in an RDBMS which were present in the RDBMS we exported
    * the content from.
    * 
    * @param contentPackageType
    *           content package type
    * @param contentPackageName
    *           Content package name
    * @param contentPackageVersion
    *           Content package version
    * @param developedByOrganization
    *           Organization that developed the package
    */
   public ContentPackageRep createContentPackage(@Nonnull ContentPackageType contentPackageType,
         @Nonnull String contentPackageName, @Nonnull String contentPackageVersion, @Nullable String developedByOrganization);

   /**
    * Remove a content directory of a package.
    * 
    * @param packageNameVersion
    */
   public void removeContentDirectory(String packageNameVersion);

   /**
    * Get package content
    * 
    * @param packageType
    *           content package type
    * @param contentPackageName
    *           content package name
    * @return content package content map
    */
   public Map<String, byte[]> getExistingPackageContent(ContentPackageType packageType, String contentPackageName);

}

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
 * ContentPackageService interface
 */
public interface ContentPackageService {

    /**
     * Gets all content packages.
     * 
     * @return a list of content package representations
     */
    List<ContentPackageRep> getContentPackages();

    /**
     * Gets a content package by content package key.
     * 
     * @param key the content package key/id
     * @return the content package representation matching the specified identifier
     */
    ContentPackageRep getContentPackage(int key);

    /**
     * Gets a content package by name and version.
     * 
     * @param name content package name
     * @param version content package version
     * @param retrieveForeignAssociations Indicates whether to retrieve foreign associations
     * @return the content package representation matching the specified name and version, or null
     */
    @Nullable
    ContentPackageRep getContentPackage(@Nonnull String name, @Nonnull String version,
            boolean retrieveForeignAssociations);

    /**
     * Deletes specified content packages and associated loaded entities
     * 
     * @param contentPackageSks content package keys/ids to delete
     * @throws MimException if delete fails
     */
    void deleteContentPackages(List<Integer> contentPackageSks) throws MimException;

    /**
     * Gets loaded content packages that should be removed for the specified black-box model groups
     * that are being deleted
     * 
     * @param modelGroupsToDelete a list of black-box model groups that are being deleted
     * @return list of content package keys
     */
    List<Integer> getContentPackagesToDeleteForModelGroups(List<ModelGroupRep> modelGroupsToDelete);

    /**
     * Validate a content package export request
     * 
     * @param contentPackageSpecRep a content package export request
     * @return the validation result
     * @throws MimException if validation fails
     */
    String validateContentPackageSpec(ContentPackageExportRequestRep contentPackageSpecRep)
        throws MimException;

    /**
     * Checks if a content package export or import exists.
     *
     * @param packageName the content package name
     * @param checkExport the flag whether to check content package export
     * @param checkImport the flag whether to check content package import
     * @param checkDelete the flag whether to check content package deletion
     * @return the check result
     * @throws MimException if validation fails
     */
    String checkIfExportImportFileExists(String packageName, boolean checkExport, boolean checkImport,
            boolean checkDelete) throws MimException;

    /**
     * Publishes a content package.
     * 
     * @param packageType the content package type
     * @param entityId the source entity id
     * @param packageVersion the package version
     * @param developedByOrganization the organization that developed this package
     * @return the export response package representation
     */
    ExportResponseRep publishContentPackage(@Nonnull ContentPackageType packageType,
            @Nonnull Integer entityId, @Nonnull String packageVersion,
            @Nullable String developedByOrganization);

    /**
     * Create a new ContentPackage for the given ContentPackageSummaryRep
     * 
     * @param summaryRep the ContentPackageSummaryRep
     * @return ContentPackageRep
     */
    ContentPackageRep createContentPackage(ContentPackageSummaryRep summaryRep);

    /**
     * Creates a new ContentPackage
     * 
     * @param packageType the package type
     * @param name the package name
     * @param version the version
     * @param developedByOrganization the organization that developed this package
     * @return the created content package representation
     */
    ContentPackageRep createContentPackage(@Nonnull ContentPackageType packageType,
            @Nonnull String name, @Nonnull String version, @Nullable String developedByOrganization);

    /**
     * Remove the content directory
     * 
     * @param packageName the package name
     * 
     */
    void removeContentDirectory(String packageName);

    /**
     * Get named package content if it exists
     * 
     * @param packageType the package type
     * @param packageName the package name
     * @return Map<String, byte[]> of all contents of the package
     */
    Map<String, byte[]> getExistingPackageContent(ContentPackageType packageType,
            String packageName);

}

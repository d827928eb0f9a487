package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.rest.reps.TaxonomyValues;

import java.util.List;

/**
 * Service contract for taxonomy packages and the project landing area. Methods that take both a
 * project id and a package id scope the package to that project. The single-id overloads look the
 * package up without regard to its project. Deletion can reach taxonomies that other packages also
 * list as components, so a delete here is wider than the one package named.
 */
public interface IPackageService {

    /**
     * Gets taxonomy values for a taxonomy package.
     *
     * @param packageId Taxonomy package id
     * @return Taxonomy values
     */
    TaxonomyValues getTaxonomyValues(int packageId);

    /**
     * Creates a new taxonomy package.
     *
     * @param newPackage Taxonomy package details
     * @return Created taxonomy package
     */
    TaxonomyPackage createTaxonomyPackage(TaxonomyPackage newPackage);

    /**
     * Lists the taxonomy packages for a project.
     *
     * @param projectId Project id
     * @return List of taxonomy packages
     */
    List<TaxonomyPackage> listTaxonomyPackages(int projectId);

    /**
     * Gets the specified taxonomy package belonging to the specified project.
     *
     * @param projectId Project id
     * @param packageId Taxonomy package id
     * @return Taxonomy package
     */
    TaxonomyPackage getTaxonomyPackage(int projectId, int packageId);

    /**
     * Gets the specified taxonomy package regardless of which project it belongs to.
     *
     * @param packageId Taxonomy package id
     * @return Taxonomy package
     */
    TaxonomyPackage getTaxonomyPackage(int packageId);

    /**
     * Saves an updated taxonomy package.
     *
     * @param packageId Taxonomy package id
     * @param updatedPackage The updated taxonomy package details
     * @return The updated taxonomy package
     */
    TaxonomyPackage updateTaxonomyPackage(int packageId, TaxonomyPackage updatedPackage);

    /**
     * Refreshes a project's taxonomy package, removing taxonomies from the package that have a different generation id from their actual taxonomies,
     * and also adding any taxonomies that don't yet exist in the package.
     *
     * @param projectId Project id
     * @param packageId Taxonomy package id
     * @return The refreshed taxonomy package
     */
    TaxonomyPackage refreshTaxonomyPackage(int projectId, int packageId) throws Exception;

    /**
     * Deletes a single taxonomy package, as well as any taxonomies which it (or any other taxonomy package) lists as components.
     *
     * @param projectId Project id
     * @param packageId Taxonomy package id
     */
    void deleteTaxonomyPackage(int projectId, int packageId) throws Exception;

    /**
     * Deletes one or more taxonomy package(s), as well as any taxonomies which those package(s) (or any other taxonomy package) list as components.
     *
     * @param projectIds Project ids
     */
    void deleteTaxonomyPackagesByProject(List<Integer> projectIds) throws Exception;

    /**
     * Lists the files that are in the landing area for a project.
     *
     * @param projectId Project id
     * @return List of landing area files
     */
    List<ServerFile> listLandingAreaData(int projectId);

    /**
     * Loads the specified file from the landing area into the project tables.
     *
     * @param projectId    Project id
     * @param ingestionDir Landing area ingestion sub directory (e.g. Current, Archive)
     * @throws StressValidationException Thrown if any tables could not be loaded.
     */
    void loadData(int projectId, String ingestionDir) throws StressValidationException;

    /**
     * Runs validation on the given sheets of a project and returns the sheets. The returned sheets
     * are the result, so callers read outcomes from them rather than from an exception.
     */
    List<Sheet> runValidation(int projectId, List<Integer> sheetIds);

}

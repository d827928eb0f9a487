/*
 * Declares the contract for taxonomy packages, listed per project and addressed by int keys, plus
 * listing of landing-area files, loading data by file name and running validation on sheets. Of
 * these, only loadData declares a validation exception; the refresh and both delete calls declare
 * plain Exception, so callers must catch or rethrow it.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.rest.reps.TaxonomyValues;

import java.util.List;

/**
 * Service for packages
 */
public interface IPackageService {
    TaxonomyValues getTaxonomyValues(int taxPackageId);

    TaxonomyPackage createTaxonomyPackage(TaxonomyPackage taxPackage);

    List<TaxonomyPackage> listTaxonomyPackages(int projectId);

    TaxonomyPackage getTaxonomyPackage(int taxPackageKey);

    TaxonomyPackage updateTaxonomyPackage(TaxonomyPackage taxPackage);

    /**
     * Takes only the package key and returns a TaxonomyPackage, unlike update, which takes the
     * whole bean.
     */
    TaxonomyPackage refreshTaxonomyPackage(int pkgKey) throws Exception;

    void deleteTaxonomyPackage(int taxPackageKey) throws Exception;

    void deleteTaxonomyPackagesByProject(List<Integer> projectId) throws Exception;

    List<ServerFile> listLandingAreaData(int projectId);

    void loadData(String fileName) throws StressValidationException;

    List<Sheet> runValidation(int projectId, List<Integer> sheetIds);

}

/*
 * Checks that an import package holds a consistent set of entity kinds before it is imported, and
 * rejects it with a BAD_REQUEST MimDataImportException otherwise. validateDataImport picks a rule
 * set from the content type. Each rule set asks the import helper which data types were imported
 * and throws at the first rule broken, so only one problem is reported per call.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataImportHelper;
import com.ralnoro.risk.modimp.util.Messages;

import org.springframework.http.HttpStatus;

public class DataImportContentValidator 
{
    /**
     * Joins a localized heading and a localized reason with one space, as in every exception
     * thrown here.
     */
    private static final String MSG_FORMAT = "%s %s"; //$NON-NLS-1$

    public void validateDataImport(MipDataImportHelper importHelper, ImportDataContentType contentType)
    {
        // Only alaCarte and modelingSystem have rules; any other content type, or null, returns
        // without checks.
        if (contentType == ImportDataContentType.alaCarte)
            validateDataContent(importHelper);
        else if (contentType == ImportDataContentType.modelingSystem)
            validateModelingSystemContent(importHelper);
            
    }
    
    /**
     * Nothing is required here, so an import with no data types passes; only dependencies between
     * kinds are checked.
     */
    private void validateDataContent(MipDataImportHelper importHelper) throws MimException
    {
        // models cannot be imported without model groups
        boolean hasModelGroupMaps = importHelper.hasImportedData(ExportDataType.modelGroupMap);
        boolean hasModelGroups = importHelper.hasImportedData(ExportDataType.modelGroup);
        boolean hasModels = importHelper.hasImportedData(ExportDataType.model);
        // Checked before the map rule, so a package with models and maps but no groups is reported
        // with the models message.
        if (!hasModelGroups && hasModels) 
        {
            throw new MimDataImportException(HttpStatus.BAD_REQUEST, 
                    String.format(MSG_FORMAT, Messages.getString("DataImportContentValidator.Error.ImportDataNotValid.txt"),    //$NON-NLS-1$
                            Messages.getString("DataImportContentValidator.Error.InvalidImport.ModelsNoGroups.txt"))); //$NON-NLS-1$
        }
        
        // check for invalid model group map imports (no model groups but model group maps)
        if (hasModelGroupMaps && !hasModelGroups) 
        {
            throw new MimDataImportException(HttpStatus.BAD_REQUEST, 
                    String.format(MSG_FORMAT, Messages.getString("DataImportContentValidator.Error.ImportDataNotValid.txt"),    //$NON-NLS-1$
                            Messages.getString("DataImportContentValidator.Error.InvalidImport.MapsNoGroups.txt"))); //$NON-NLS-1$
        }
    }
    
    /**
     * Stricter than the alaCarte rules: maps and groups must both be present. For example, a
     * package with maps, groups and mitigation methods but no mitigation maps passes the first two
     * checks and fails the third.
     */
    private void validateModelingSystemContent(MipDataImportHelper importHelper) throws MimException
    {
        // modeling system imports must have Model Group Maps imported
        boolean hasModelGroupMaps = importHelper.hasImportedData(ExportDataType.modelGroupMap);
        // Checked first, so a package lacking both maps and groups is reported only as missing
        // maps.
        if (!hasModelGroupMaps)
        {
            throw new MimDataImportException(HttpStatus.BAD_REQUEST, 
                    String.format(MSG_FORMAT, Messages.getString("DataImportContentValidator.Error.ModelingSystemImportDataNotValid.txt"),    //$NON-NLS-1$
                                    Messages.getString("DataImportContentValidator.Error.ModelingSystemInvalidImport.NoMaps.txt"))); //$NON-NLS-1$    
        }
        
        // modeling system imports must have Model Groups imported
        boolean hasModelGroups = importHelper.hasImportedData(ExportDataType.modelGroup);
        if (!hasModelGroups)
        {
            throw new MimDataImportException(HttpStatus.BAD_REQUEST, 
                    String.format(MSG_FORMAT, Messages.getString("DataImportContentValidator.Error.ModelingSystemImportDataNotValid.txt"),    //$NON-NLS-1$
                                    Messages.getString("DataImportContentValidator.Error.ModelingSystemInvalidImport.NoGroups.txt"))); //$NON-NLS-1$    
        }
        
        // mitigation methods cannot be imported without mitigation maps
        boolean hasMitigationMaps = importHelper.hasImportedData(ExportDataType.mitigationMap);
        boolean hasMitigationMethods = importHelper.hasImportedData(ExportDataType.mitigationMethod);
        // Mitigation maps alone are allowed; only methods without maps are rejected.
        if (hasMitigationMethods && !hasMitigationMaps)
        {
            throw new MimDataImportException(HttpStatus.BAD_REQUEST, 
                    String.format(MSG_FORMAT, Messages.getString("DataImportContentValidator.Error.ModelingSystemImportDataNotValid.txt"),    //$NON-NLS-1$
                                    Messages.getString("DataImportContentValidator.Error.ModelingSystemInvalidImport.MitMethodsNoMitMaps.txt"))); //$NON-NLS-1$    
        }
    }

}

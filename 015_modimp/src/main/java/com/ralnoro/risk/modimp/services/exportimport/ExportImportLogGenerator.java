/*
 * Builds a plain-text import or export report by appending lines to the shared StringBuilder sb.
 * The export methods read each entity type's collection from exportedEntitiesMap. The import
 * methods ask validationsMap for the validations of one entity type under each status. Every
 * per-type method hands its list to one of two private writers. Each writer emits a count header
 * chosen from a singular or plural message key, then one tab-indented line per entity. A blank
 * line closes a section only when something was written. Subclasses set the shared state and
 * choose the call order, and sections appear in the order their methods are called.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class for generating the logs for import/export operations
 */
public abstract class ExportImportLogGenerator
{
    protected static final Log logger = LogFactory.getLog(ExportImportLogGenerator.class);

    /**
     * Three %s slots joined by underscores with a .log suffix, so String.format(LOG_NAME_FORMAT,
     * "a", "b", "c") yields "a_b_c.log".
     */
    protected static final String LOG_NAME_FORMAT = "%s_%s_%s.log";

    /**
     * Held for subclasses; it is the only field the constructor assigns.
     */
    protected DirectoryService directoryService;
    /**
     * Shared output buffer that every write method appends to through createLogLine; it must be
     * assigned before any write method runs, since it is dereferenced without a null check.
     */
    protected StringBuilder sb;
    /**
     * Source for every import section; it must be set before any write...ImportDetails method is
     * called.
     */
    protected ImportDataValidationMultiKeyMap validationsMap;
    /**
     * Source for every export section, keyed by entity type; it must be set before any
     * write...ExportDetails method is called.
     */
    protected Map<ExportDataType, Collection<?>> exportedEntitiesMap;

    /**
     * Only directoryService is set here; sb, validationsMap and exportedEntitiesMap are left for
     * the subclass to assign.
     */
    public ExportImportLogGenerator(DirectoryService directoryService)
    {
        this.directoryService = directoryService;
    }

    /**
     * Writes the model group map export section, followed by a blank separator line when at least
     * one entity was listed.
     */
    protected void writeModelGroupMapExportDetails()
    {
        // The map's values are Collection<?>, so this cast is unchecked; the elements must be
        // ComparableRep, or the loop in writeExportDetails throws ClassCastException when it
        // reaches one.
        Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.modelGroupMap);
        boolean dataWritten = writeExportDetails(
            exportReps,
            "ExportImportLogGenerator.ModelGroupMapExported.fmt",
            "ExportImportLogGenerator.ModelGroupMapsExported.fmt");

        // The separator depends on the return value, so an absent or empty section leaves no stray
        // blank line in the log.
        if (dataWritten)
        {
            createLogLine("");
        }
    }

    /**
     * Same shape as the model group map section, keyed by modelGroup; a missing key yields null,
     * which writeExportDetails treats as empty.
     */
    protected void writeModelGroupExportDetails()
    {
        Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.modelGroup);
        boolean dataWritten = writeExportDetails(
            exportReps,
            "ExportImportLogGenerator.ModelGroupExported.fmt",
            "ExportImportLogGenerator.ModelGroupsExported.fmt");

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    /**
     * Model section, with the same one-header, tab-indented-ids layout as the other export
     * sections.
     */
    protected void writeModelExportDetails()
    {
        Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.model);
        boolean dataWritten = writeExportDetails(
            exportReps,
            "ExportImportLogGenerator.ModelExported.fmt",
            "ExportImportLogGenerator.ModelsExported.fmt");

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    protected void writePostprocessMethodExportDetails()
    {
        Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.postProcessMethod);
        boolean dataWritten = writeExportDetails(
            exportReps,
            "ExportImportLogGenerator.PostprocessMethodExported.fmt",
            "ExportImportLogGenerator.PostprocessMethodsExported.fmt");

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    protected void writePreExecutionProgramExportDetails()
    {
        Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.preExecutionProgram);
        boolean dataWritten = writeExportDetails(
            exportReps,
            "ExportImportLogGenerator.PreExecutionProgramExported.fmt",
            "ExportImportLogGenerator.PreExecutionProgramsExported.fmt");

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    protected void writePostExecutionProgramExportDetails()
    {
        Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.postExecutionProgram);
        boolean dataWritten = writeExportDetails(
            exportReps,
            "ExportImportLogGenerator.PostExecutionProgramExported.fmt",
            "ExportImportLogGenerator.PostExecutionProgramsExported.fmt");

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    protected void writeMitigationMapExportDetails()
    {
        Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.mitigationMap);
        boolean dataWritten = writeExportDetails(
            exportReps,
            "ExportImportLogGenerator.MitigationMapExported.fmt",
            "ExportImportLogGenerator.MitigationMapsExported.fmt");

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    /**
     * Mitigation method section; like every export section, it lists entities in the iteration
     * order of the collection held in the map.
     */
    protected void writeMitigationMethodExportDetails()
    {
        Collection<ComparableRep> exportReps = (Collection<ComparableRep>) exportedEntitiesMap.get(ExportDataType.mitigationMethod);
        boolean dataWritten = writeExportDetails(
            exportReps,
            "ExportImportLogGenerator.MitigationMethodExported.fmt",
            "ExportImportLogGenerator.MitigationMethodsExported.fmt");

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    /**
     * Returns true only when the collection had at least one element, in which case a header and
     * one line per entity were appended; for a null or empty collection it appends nothing and
     * returns false.
     */
    private boolean writeExportDetails(Collection<ComparableRep> exportedReps, String singleEntityFormat, String multipleEntityFormat)
    {
        boolean dataWritten = false;
        if (CollectionUtils.isNotEmpty(exportedReps))
        {
            if (! dataWritten)
            {
                dataWritten = true;
            }

            // The count picks the message key and is also passed as the single MessageFormat
            // argument. For example, with 1 rep the singular pattern is formatted with 1; with 3
            // reps the plural pattern is formatted with 3, and three indented id lines follow.
            int count = exportedReps.size();
            createLogLine(MessageFormat.format(count == 1 ? Messages.getString(singleEntityFormat) : Messages.getString(multipleEntityFormat), count));
            for (ComparableRep rep : exportedReps)
            {
                // Each entity is identified by its compare id, indented with a tab under the
                // header.
                createLogLine('\t' + rep.getCompareId());
            }
        }

        return dataWritten;
    }

    /**
     * Writes model group maps that were imported, then those not imported; the blank separator
     * follows if either group produced output.
     */
    protected void writeModelGroupMapImportDetails()
    {
        // The first lookup passes false as the incoming flag, so the flag starts fresh for this
        // section.
        List<ImportDataValidation> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.modelGroupMap);
        boolean dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.ModelGroupMapImported.fmt",
            "ExportImportLogGenerator.ModelGroupMapsImported.fmt", false);

        validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.modelGroupMap);
        // Passing the previous result forward keeps dataWritten true if the imported group wrote
        // lines, even when this not-imported group is empty.
        dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.ModelGroupMapNotImported.fmt",
            "ExportImportLogGenerator.ModelGroupMapsNotImported.fmt", dataWritten);

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    /**
     * Model groups have three groups in fixed order: imported, imported with reassociation, then
     * not imported.
     */
    protected void writeModelGroupImportDetails()
    {
        List<ImportDataValidation> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.modelGroup);
        boolean dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.ModelGroupImported.fmt",
            "ExportImportLogGenerator.ModelGroupsImported.fmt", false);

        // The reassociated group sits between the other two, so a non-empty result here alone is
        // enough to trigger the closing blank line.
        validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.importedReassociated, ExportDataType.modelGroup);
        dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.ModelGroupImportedReassoc.fmt",
            "ExportImportLogGenerator.ModelGroupsImportedReassoc.fmt", dataWritten);

        validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.modelGroup);
        dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.ModelGroupNotImported.fmt",
            "ExportImportLogGenerator.ModelGroupsNotImported.fmt", dataWritten);

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    /**
     * Models use the same three-status sequence as model groups; the other entity types below
     * report only imported and not-imported groups.
     */
    protected void writeModelImportDetails()
    {
        List<ImportDataValidation> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.model);
        boolean dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.ModelImported.fmt",
            "ExportImportLogGenerator.ModelsImported.fmt", false);

        validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.importedReassociated, ExportDataType.model);
        dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.ModelImportedReassoc.fmt",
            "ExportImportLogGenerator.ModelsImportedReassoc.fmt", dataWritten);

        validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.model);
        dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.ModelNotImported.fmt",
            "ExportImportLogGenerator.ModelsNotImported.fmt", dataWritten);

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    /**
     * Two-status section; an empty result from both lookups leaves the log untouched.
     */
    protected void writePostprocessMethodImportDetails()
    {
        List<ImportDataValidation> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.postProcessMethod);
        boolean dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.PostprocessMethodImported.fmt",
            "ExportImportLogGenerator.PostprocessMethodsImported.fmt", false);

        validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.postProcessMethod);
        dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.PostprocessMethodNotImported.fmt",
            "ExportImportLogGenerator.PostprocessMethodsNotImported.fmt", dataWritten);

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    protected void writePreExecutionProgramImportDetails()
    {
        List<ImportDataValidation> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.preExecutionProgram);
        boolean dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.PreExecutionProgramImported.fmt",
            "ExportImportLogGenerator.PreExecutionProgramsImported.fmt", false);

        validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.preExecutionProgram);
        dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.PreExecutionProgramNotImported.fmt",
            "ExportImportLogGenerator.PreExecutionProgramsNotImported.fmt", dataWritten);

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    protected void writePostExecutionProgramImportDetails()
    {
        List<ImportDataValidation> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.postExecutionProgram);
        boolean dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.PostExecutionProgramImported.fmt",
            "ExportImportLogGenerator.PostExecutionProgramsImported.fmt", false);

        validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.postExecutionProgram);
        dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.PostExecutionProgramNotImported.fmt",
            "ExportImportLogGenerator.PostExecutionProgramsNotImported.fmt", dataWritten);

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    protected void writeMitigationMapImportDetails()
    {
        List<ImportDataValidation> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.mitigationMap);
        boolean dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.MitigationMapImported.fmt",
            "ExportImportLogGenerator.MitigationMapsImported.fmt", false);

        validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.mitigationMap);
        dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.MitigationMapNotImported.fmt",
            "ExportImportLogGenerator.MitigationMapsNotImported.fmt", dataWritten);

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    /**
     * Mitigation method section, the last import section defined here, following the same
     * two-status pattern.
     */
    protected void writeMitigationMethodImportDetails()
    {
        List<ImportDataValidation> validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.imported, ExportDataType.mitigationMethod);
        boolean dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.MitigationMethodImported.fmt",
            "ExportImportLogGenerator.MitigationMethodsImported.fmt", false);

        validations = validationsMap.getImportValidationsForStatusType(ImportDataStatusType.notImported, ExportDataType.mitigationMethod);
        dataWritten = writeImportDetails(validations,
            "ExportImportLogGenerator.MitigationMethodNotImported.fmt",
            "ExportImportLogGenerator.MitigationMethodsNotImported.fmt", dataWritten);

        if (dataWritten)
        {
            createLogLine("");
        }
    }

    /**
     * Returns the incoming dataWritten unchanged when the list is null or empty; otherwise it
     * appends a count header and one tab-indented identifier per validation, then returns true.
     * For example, an incoming false with 2 validations appends 3 lines and returns true.
     */
    private boolean writeImportDetails(List<ImportDataValidation> validations, String singleEntityFormat, String multipleEntityFormat, boolean dataWritten)
    {
        if (CollectionUtils.isNotEmpty(validations))
        {
            if (! dataWritten)
            {
                dataWritten = true;
            }

            int count = validations.size();
            // With count 1 the singular key is used; with any other non-zero count, e.g. 5, the
            // plural key is formatted with 5.
            createLogLine(MessageFormat.format(count == 1 ? Messages.getString(singleEntityFormat) : Messages.getString(multipleEntityFormat), count));
            for (ImportDataValidation validation : validations)
            {
                // Import lines use the validation's identifier, not a compare id as in the export
                // lines.
                createLogLine('\t' + validation.getIdentifier());
            }
        }

        return dataWritten;
    }

    /**
     * Appends the line with a "\n" terminator whatever the platform; passing "" produces the blank
     * separator lines used by the section methods.
     */
    protected void createLogLine(String line)
    {
        sb.append(line + "\n");
    }

}

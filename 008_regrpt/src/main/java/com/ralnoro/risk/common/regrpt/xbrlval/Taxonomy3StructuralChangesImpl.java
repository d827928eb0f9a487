package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.validation.common.TaxonomyStructuralChanges;
import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.io.File;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmValue;

import org.apache.log4j.Logger;

/**
 * Finds the module's "-val" schema in the sibling val folder and lists the module files it
 * references.
 */
public class Taxonomy3StructuralChangesImpl implements
        TaxonomyStructuralChanges {

    private static Logger LOGGER = Logger
            .getLogger(Taxonomy3StructuralChangesImpl.class);

    /**
     * Placeholder for 'val' directory. Used while getting the list of module
     * resources.
     */
    private static final String VAL = "val";

    public static final String VAL_ABSOLUTE_PATH = "../" + VAL + "/";

    /**
     * Placeholder for 'mod' directory. Used to replace .xsd file. Replace this
     * placeholder with 'val' directory.
     */
    private static final String MOD = "mod";

    /**
     * xsd extention is used to identify <module>-val file.
     */
    private static final String XSD_FILE_EXTENSION = ".xsd";

    /* (non-Javadoc)
     * @see com.ralnoro.risk.common.regrpt.validation.common.TaxonomyStructuralChanges#getModuleFilesList(java.lang.String, com.ralnoro.risk.common.regrpt.xbrlval.XmlInstance, com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext)
     */
    @Override
    public XdmValue getModuleFilesList(final String moduleAbsolutePath,
            final XmlInstance moduleXmlInstance, RegulatoryContext context)
            throws ValidationException, SaxonApiException {

        XdmValue moduleFilesList = null;

        // Every "mod" and ".xsd" in the whole path is replaced, not only the folder name and
        // extension; for example ".../mod/t.xsd" becomes ".../val/t-val.xsd".
        final String moduleValXSDFilePath = moduleAbsolutePath
                // Taxonomy 3.0 changes: Module and val files are separated
                // between two directories. To identify <module>-val file, add
                // '-val' to xsd file name - which resides inside 'val'
                // directory.
                .replace(MOD, VAL).replace(XSD_FILE_EXTENSION, "-val.xsd");

        File moduleValXSDFile = new File(moduleValXSDFilePath);

        if (moduleValXSDFile.exists()) {
            LOGGER.debug("<module>-val file exists inside val folder. Fetching list of module files.");
            // The caller's instance is borrowed and repointed, so an exception in the query leaves
            // it pointing at the val file.
            moduleXmlInstance.setFileName(moduleValXSDFilePath);

            moduleFilesList = moduleXmlInstance
                    .queryXml(XpathQueryProperties.MODULE_FILE_LIST
                            .get(context));

            // point the instance back at the module file
            moduleXmlInstance.setFileName(moduleAbsolutePath);
        }

        // Null means no val file was found, which callers treat as having no extra resources.
        return moduleFilesList;
    }

}

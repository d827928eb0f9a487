package com.ralnoro.risk.common.regrpt.validation.common;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlInstance;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmValue;

/**
 * Interface to provide a method that fetches module file list. This is to
 * support EBA taxonomy changes at 3.0 release.
 * 
 */
public interface TaxonomyStructuralChanges {

    /**
     * fetches the list of module files which provides it's dependencies like
     * validation and linkbases.
     * 
     * @param moduleAbsolutePath
     *            <tt>String</tt> Module's absolute file path.
     * @param moduleXmlInstance
     *            <tt>XmlInstance</tt> module object.
     * @param context
     *            <tt>RegulatoryContext</tt> the regulatory context.
     * @return the list of taxonomy module resources. Returns null if there are
     *         none.
     * @throws ValidationException
     *             if an error occurs while trying to fetch the resources of the
     *             specific taxonomy module.
     * @throws SaxonApiException
     *             if an error occurs while executing an Xpath expression.
     */
    XdmValue getModuleFilesList(String moduleAbsolutePath, XmlInstance moduleXmlInstance, RegulatoryContext context)
            throws ValidationException, SaxonApiException;

}

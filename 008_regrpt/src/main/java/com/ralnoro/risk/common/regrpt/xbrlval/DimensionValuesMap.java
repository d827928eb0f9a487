/*
 * Checks whether a dimension/value pair is allowed by the dimension data dictionary. The
 * constructor first reads the dimension-domain linkbase into three lookup maps, then reads the
 * dimension definitions and uses those maps to attach a domain id to each dimension. The value
 * check is then delegated to a DomainValuesMap. If the dictionary directory does not exist,
 * nothing is loaded and every pair is reported valid.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.Dimension;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 * Based on the data dictionary, the class populates the dimensions and the values under them
 *
 */
public class DimensionValuesMap {

	/**
	 * Keyed by dimension name, which is the part after the colon in a qualified dimension string,
	 * not by the dimension id.
	 */
	private Map<String, Dimension> dimValues;
	private RegulatoryContext context;
	private File dimRootDir;
	/**
	 * Arc source label to arc target label (xlink:from to xlink:to), linking a dimension locator
	 * to its domain locator.
	 */
	private Map<String, String> arcMap;
    /**
     * Dimension id, taken from the href fragment, to the label of its locator.
     */
    private Map<String, String> dimMap;
    /**
     * Label of a domain locator to the domain id taken from its href fragment.
     */
    private Map<String, String> domMap;
    private DomainValuesMap domValMap;
    private final String DIM_MASTER_FILE = "dim.xsd";
    private final String DIM_DOM_MASTER_FILE = "dim-def.xml";
    public static final String DIM_TOK = ":";
    public static final String DIM_PREF_FMT = "%s" + DIM_TOK + "%s";
    private final String HREF_TOK = "#";
    
	public DimensionValuesMap(RegulatoryContext paramContext) throws ValidationException {
		context = paramContext;
		dimRootDir = new File(context.getDimDictDir());
		// The order matters: the linkbase maps must be filled before buildDimValuesMap, because
		// getDomainId reads them for every dimension.
		if (dimRootDir.exists()) {
			setArcDimDOmMap();
			buildDimValuesMap();
			domValMap = new DomainValuesMap(context);
		}
	}

    /**
     * gives true if the dimension is mapped to the given Value
     *
     * @param dimString dimension
     * @param value     Value
     * @return true if successfully mapped else false
     */
    public boolean isValidDimension(String dimString, String value) {
    	boolean retVal = true;
    	if (!dimRootDir.exists()) {//We assume that its a valid dimension if we do not check for dimensions
    		return true;
    	}
        // "ns:Dim" gives ["ns","Dim"]. A string with no colon, or with two or more colons, does
        // not give exactly two parts and is rejected.
        String[] valueArr = dimString.split(DIM_TOK);
        if (valueArr.length != 2) {
            return false;
        }
        String dimValue = valueArr[1];
        
        Dimension locDim = dimValues.get(dimValue);
        if (locDim == null) {
            return false;
        }
        // The value is passed on unchanged. DomainValuesMap expects it in the form
        // "domainId:member", with the prefix equal to this dimension's domain id.
        retVal = domValMap.isValidDomain(locDim.getDomainId(), value);
        return retVal;
    }
	
	/*
	 * Create the dimension map from the dimensions in the master file, with dimension name as key and dimension as object.
	 * The domainId attribute of each dimension is set for future look up of the domain that the dimension maps to.
	 */
	private void buildDimValuesMap() throws ValidationException {
        dimValues = new HashMap<String, Dimension>();
        XmlInstance dimMasterFile = new XmlInstance(context);
        dimMasterFile.setFileName(dimRootDir.getAbsolutePath(), DIM_MASTER_FILE);
        XdmValue dimVal;
		try {
			dimVal = dimMasterFile.queryXml(XpathQueryProperties.DIM_MASTER.get(context));
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
        for (XdmItem dimItem : dimVal) {
			Dimension dim = new Dimension((XdmNode)dimItem);   
			dim.setDomainId(getDomainId(dim.getId()));
			dimValues.put(dim.getName(), dim);
        }
	}

	/**
	 * Follows the chain id, locator label, arc target label, domain id. Each step is a HashMap
	 * lookup, so a missing link at any step makes the later lookups return null, and the result is
	 * null.
	 */
	public String getDomainId(String id) {
		String dimLabel = dimMap.get(id);
        String domLabel = arcMap.get(dimLabel);
        String domId = domMap.get(domLabel);
		return domId;
	}

	private final String DIM_FMT = "%s_%s";
	
	public String getDomainIdWithoutPrefix(String id) throws ValidationException {
		// Adds the taxonomy prefix and an underscore before the lookup. With prefix P and id X,
		// the key is "P_X".
		String domain = String.format(DIM_FMT, XpathQueryProperties.TAXONOMY_PREF.get(context), id);
	    return(getDomainId(domain));
	}
	
    private void setArcDimDOmMap() throws ValidationException {
        XmlInstance dimDomMasterFile = new XmlInstance(context);
        dimDomMasterFile.setFileName(dimRootDir.getAbsolutePath(), DIM_DOM_MASTER_FILE);
        arcMap = new HashMap<String, String>();
        dimMap = new HashMap<String, String>();
        domMap = new HashMap<String, String>();
        XdmValue dimVal;
		try {
			String query = String.format(XpathQueryProperties.DIM_DOM_ARC.get(context));
			dimVal = dimDomMasterFile.queryXml(query);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);			
		}
        // All arcs are read before any locators. Duplicate keys in any of the maps keep the last
        // entry read.
        for (XdmItem dimItem : dimVal) {
			popArcMap((XdmNode) dimItem);		
        }
        try {
			String query = String.format(XpathQueryProperties.DIM_DOM_LOC.get(context));
			dimVal = dimDomMasterFile.queryXml(query);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);			
		}
        for (XdmItem dimItem : dimVal) {
			popDimDomMap((XdmNode) dimItem);
        }        
	}

	private void popArcMap(XdmNode dimItem) {
		String from = dimItem.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.FROM.get()));
		String to = dimItem.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.TO.get()));
		arcMap.put(from, to);		
	}

	private void popDimDomMap(XdmNode dimItem) {
		String label = dimItem.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.LABEL.get()));
		String href = dimItem.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.HREF.get()));
		// Only the fragment after '#' is used as the id. For example, "dim.xsd#P_D1" gives "P_D1".
		// Locators whose href names the dimension master file go into dimMap; all other locators
		// are treated as domain locators.
		String[] hrefArr = href.split(HREF_TOK);
		String id = hrefArr[1];
		if (href.contains(DIM_MASTER_FILE)) {
			dimMap.put(id, label);
		} else {
			domMap.put(label, id);
		}
	}


}

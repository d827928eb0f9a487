/*
 * Holds the members of each explicit domain and answers membership and label questions about them.
 * The constructor reads the list of domains from exp.xsd and, for each one, reads mem.xsd from a
 * sub-folder named after the domain into a member-name map. Member labels are not loaded up front;
 * they are read from per-language label files when a label search needs them, then cached on the
 * Member. If the domain directory is missing, no map is built, membership checks pass and label
 * lookups return null.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.Domain;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 * a class to populate and query domain values
 *
 */
public class DomainValuesMap {

	/**
	 * Domain id to (member name to Member). Stays null when the domain directory is missing.
	 */
	private Map<String, Map<String, Member>> domainValues;
	private RegulatoryContext context;
	private File domRootDir;
	private final String EXP_DOM_MASTER_FILE = "exp.xsd";
	private final String EXP_DOM_MEM_FILE = "mem.xsd";
	private final String EXP_DOM_MEM_LAB_FILE = "mem-lab-%s.xml";
	public static final String DOM_VAL_TOK = ":";
	public static final String REG_DOM_TOK = "_";
	public static final String MEM_FMT = "%s:%s";
		
	/**
	 * The label starts as null and is filled in by getMemberGivenLabel only when a search reaches
	 * this member.
	 */
	private class Member {
		private String id;
		private String name;
		private String label;

		public Member(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getLabel() {
			return label;
		}

		public String getName() {
			return name;
		}

		public String getId() {
			return id;
		}
		
		public void setLabel(String memLabel) {
			label = memLabel;
		}
	}

	public DomainValuesMap(RegulatoryContext paramContext) throws ValidationException {
		context = paramContext;
		domRootDir = new File(context.getDomDictDir());
		if (domRootDir.exists()) {
			buildExpDomainValuesMap();
		}
	}

	private void buildExpDomainValuesMap() throws ValidationException {
        domainValues = new HashMap<String, Map<String, Member>>();        
        XmlInstance expDomainMasterFile = new XmlInstance(context);
        expDomainMasterFile.setFileName(domRootDir.getAbsolutePath(), EXP_DOM_MASTER_FILE);
        XdmValue domainVal;
		try {
			domainVal = expDomainMasterFile.queryXml(XpathQueryProperties.DOM_MASTER.get(context));
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
        for ( XdmItem domainItem : domainVal){
            Domain dom = new Domain((XdmNode) domainItem);            
            populateExplicitDomainValuesMap(dom);            
        }		
	}

	private void populateExplicitDomainValuesMap(Domain dom) throws ValidationException {
		// The folder is the lowercased domain name, so domain "ABC" is read from "abc/mem.xsd"
		// under the root.
		String domainFilePath = new File(domRootDir, dom.getName().toLowerCase()).getAbsolutePath();
        Map<String, Member> memValues = new HashMap<String, Member>();
        XmlInstance memFile = new XmlInstance(context);
        memFile.setFileName(domainFilePath, EXP_DOM_MEM_FILE);
        XdmValue memVal;
		try {
			memVal = memFile.queryXml(XpathQueryProperties.MEM_MASTER.get(context));
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
        for ( XdmItem memItem : memVal) {
            String memValue = ((XdmNode)memItem).getAttributeValue(new QName(XmlResources.NAME.get()));
            String memId = ((XdmNode)memItem).getAttributeValue(new QName(XmlResources.ID.get()));
            memValues.put(memValue,  new Member(memId, memValue));            
        }
        // The folder is chosen by the domain name, but the map is keyed by the domain id, which
        // isValidDomain and getMemberGivenLabel use for lookups.
        domainValues.put(dom.getId(),memValues);
	}

    /**
     * Gives true if the given value is a member of the given domain
     *
     * @param domainId   Domain Id
     * @param valueString Qualified value to look up
     * @return true if mapped to given domain, else false
     */
    public boolean isValidDomain(String domainId, String valueString) {
    	if (!domRootDir.exists()) {//We assume that its a valid domain value if we do not check for domains
    		return true;
    	}
        // "P_XX:x1" gives valId "P_XX" and member "x1". Any string without exactly one colon is
        // rejected.
        String[] valueArr = valueString.split(DOM_VAL_TOK);
        if (valueArr.length != 2) {
            return false;
        }
        String valId = valueArr[0];
        String value = valueArr[1];

        // The prefix of the value must be the domain being checked. A real member of another
        // domain still fails.
        if (!valId.equals(domainId)) {
            return false;
        }

        Map<String, Member> memMap = domainValues.get(valId);
        if (memMap == null) {
            return false;
        }
        return (memMap.containsKey(value));
    }		
    

	/**
	 * Gives label for a given memberId
	 * @param memId  Domain Member id
	 * @param dom  Domain 
	 * @return label for member, or null if none is found
	 * @throws ValidationException if the label file cannot be queried
	 */
	private String getLabelForDomainMember(String dom, String memId) throws ValidationException {
		if (!domRootDir.exists()) {
    		return null;
    	}

		String domainFilePath = new File(domRootDir, dom.toLowerCase()).getAbsolutePath();
		// Uses the locale language, for example "de" gives "mem-lab-de.xml". If that file is
		// missing, the English file is used.
		String labFileName = String.format(EXP_DOM_MEM_LAB_FILE, context.getLocale().getLanguage()); 
		if (!(new File(domainFilePath, labFileName).exists())) {
			labFileName = String.format(EXP_DOM_MEM_LAB_FILE, RegulatoryContext.EN); 
		}
		XmlInstance labFile = new XmlInstance(context);
		labFile.setFileName(domainFilePath, labFileName);
	    // Labels are matched through the xlink:label "label_" followed by the member id.
	    String labelQuery = String.format("/link:linkbase/link:labelLink/link:label[@xlink:label=\"label_%s\"]", memId);
        XdmValue memLab;
		try {
			memLab = labFile.queryXml(labelQuery);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
        String label = null;
        // If several labels match, the last one wins. If none matches, the result is null.
        for ( XdmItem memLabItem: memLab){
        	label = memLabItem.getStringValue();
        }
        return label;
	}

	
	private final String DOM_WITH_PREF_FMT = "%s_%s";
	
	/**
	 * Gives member name for given label
	 * @param domain
	 * @param label
	 * @return Member name
	 */
	public String getMemberGivenLabel(String domain, String label) throws ValidationException {
	    // A null or empty label is returned as it is, with no lookup.
	    if(label == null) {
	        return label;
        }

	    if(label.equals(""))  {
	        return label;
        }

	    // The default answer is "<prefix>_<domain>:<label>". It is returned unchanged when the
	    // domain has no member map or no member matches.
	    String domainWithPref = String.format(DOM_WITH_PREF_FMT, XpathQueryProperties.TAXONOMY_PREF.get(context), domain );
        String mem = String.format(MEM_FMT, domainWithPref,  label);
        Map<String, Member> memMap = (domainValues == null) ? null : domainValues.get(domainWithPref);

        if(memMap == null){
            return mem;
        }
		// For each member, a match on the member name is checked first. Otherwise the member's
		// label is loaded if not cached and compared. Iteration order is that of a HashMap, so how
		// many label files are read before a match varies. A member whose label lookup gave null
		// keeps null and is queried again on later calls.
		for (Map.Entry<String, Member> memItem : memMap.entrySet()) {
		    if(memItem.getKey().equals(label)){
                mem = String.format(MEM_FMT, domainWithPref, memItem.getKey());
		        break;
            }
			if (memItem.getValue().getLabel() == null) {
				String memLabel = getLabelForDomainMember(domain, memItem.getValue().getId());
				memItem.getValue().setLabel(memLabel);
			}
			
			if (label.equals(memItem.getValue().getLabel())) {
				mem = String.format(MEM_FMT, domainWithPref, memItem.getKey());
				break;
			}
		}
		return mem;
	}	
	
    
    /**
     * Expects the domain as "<prefix>_<name>". Any domain without exactly one underscore gives
     * back the value unchanged. The member id passed on is the taxonomy prefix, an underscore, and
     * the value, and the label files are read from the folder of the lowercased second part.
     */
    public String getLabelForMember(String domain, String value) throws ValidationException {
    	String[] domItems = domain.split(REG_DOM_TOK);
    	if (domItems.length != 2) {
    		return value;
    	}
    	String domainWithoutPrefix = domItems[1];
        String memberWithPref = String.format(DOM_WITH_PREF_FMT, XpathQueryProperties.TAXONOMY_PREF.get(context), value);
        return (getLabelForDomainMember(domainWithoutPrefix, memberWithPref));
    }
}

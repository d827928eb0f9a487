/*
 * Reads a template's label linkbase file and maps each node name to its report code.
 * setTemplateName picks the file and clears the map. The first geReportCode call then runs three
 * XPath queries, for arcs, locators and code-role labels, and fetchCodeMap joins their results.
 * setTemplateName must be called before any lookup, because the queries run against the
 * XmlInstance it creates.
 */
package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlInstance;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

public class ReportCodes {
	
	private RegulatoryContext context;
	/**
	 * One file per template, e.g. template "abc" gives "abc-lab-codes.xml".
	 */
	private static String CODE_FMT= "%s-lab-codes.xml";
	private Map <String, String>codeMap;
	private XmlInstance codeFileUtil;
	
	public ReportCodes(RegulatoryContext paramContext){
		this.context = paramContext;
	}

	public void setTemplateName(String tempName) throws ValidationException{
	
		String codeFile = String.format(CODE_FMT, tempName);	
		
		// Prefers a resource path registered for the template and otherwise falls back to the
		// template's folder under the tab directory.
		String tempDir = context.getResourcePath(tempName);
		if(tempDir == null){
			tempDir = new File(context.getTabDir(), tempName).getAbsolutePath();
		}
		
		codeFileUtil = new XmlInstance(context);
		codeFileUtil.setFileName(tempDir, codeFile);
		codeMap = null;
	}
	
	/**
	 * The code map is built on the first lookup and kept until a later setTemplateName, which
	 * makes the next lookup rebuild it. Returns null for an unknown name.
	 */
	public String geReportCode(String label) throws ValidationException{
		if(codeMap == null){
			fetchCodeMap();
		}
		
		return codeMap.get(label);
	}
	
	/**
	 * Joins label to arc to locator: a code label lab1, an arc from loc1 to lab1 and a locator
	 * loc1 with href file.xml#node7 map node7 to the label text. Each label needs a matching arc
	 * and locator, and the href needs a '#', or the split below throws.
	 */
	private void fetchCodeMap() throws ValidationException{
		Map <String,String> arcMap = fetchArcMap();
		Map <String, String> locMap= fetchLocMap();
		Map <String, String> labMap = fetchLabMap();
		
		codeMap = new HashMap <String, String> ();
		
		Set<Entry<String,String>> labEntrySet = labMap.entrySet();
		
		for(Entry<String,String> locVal:labEntrySet){
			
			String nodeLabel = locVal.getKey();
			
			String locator = arcMap.get(nodeLabel);
			String codeLabel= locMap.get(locator);
			
			String nodeName = codeLabel.split("#")[1];
			
			codeMap.put(nodeName, locVal.getValue());
		}
	}
	
	/**
	 * Keyed by the arc's to attribute, giving its from; if two arcs share a to, the later one
	 * wins.
	 */
	private Map <String,String> fetchArcMap() throws ValidationException{
		Map <String, String> arcMap = new HashMap <String, String> ();
		
		String codeQuery = "/link:linkbase/gen:link/gen:arc";
		XdmValue codeVal;
		try {
			codeVal =codeFileUtil.queryXml(codeQuery);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		
		for(XdmItem codeItem: codeVal){
			String from =((XdmNode) codeItem).getAttributeValue(new QName(XmlResources.XLINK.get(),XmlResources.FROM.get()));
			String to =((XdmNode) codeItem).getAttributeValue(new QName(XmlResources.XLINK.get(),XmlResources.TO.get()));
		
			arcMap.put(to, from);
		}
		
		return arcMap;
	}
	
	private Map <String, String> fetchLocMap() throws ValidationException{
		Map <String, String> locMap = new HashMap <String, String> ();
		
		String codeQuery = "/link:linkbase/gen:link/link:loc";
		XdmValue codeVal;
		
		try {
			codeVal =codeFileUtil.queryXml(codeQuery);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		
		for(XdmItem codeItem: codeVal){
			String href =((XdmNode) codeItem).getAttributeValue(new QName(XmlResources.XLINK.get(),XmlResources.HREF.get()));
			String label =((XdmNode) codeItem).getAttributeValue(new QName(XmlResources.XLINK.get(),XmlResources.LABEL.get()));
	
			// Maps locator label to href; a duplicate label keeps the last href.
			locMap.put(label, href);
		}
		
		return locMap;
	}

	private Map <String, String> fetchLabMap() throws ValidationException{
		Map <String, String> labMap = new HashMap <String, String> ();
		
		// Only labels with the rc-code role are read, so other label roles in the file never reach
		// the code map.
		String codeQuery = "/link:linkbase/gen:link/label:label"+"[@xlink:role=\"http://www.eurofiling.info/xbrl/role/rc-code\"]";
		XdmValue codeVal;
		
		try {
			codeVal =codeFileUtil.queryXml(codeQuery);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		
		for(XdmItem codeItem: codeVal){
			
			String label =((XdmNode) codeItem).getAttributeValue(new QName(XmlResources.XLINK.get(),XmlResources.LABEL.get()));
			// The element's text is the report code stored as the map value.
			String labelValue = codeItem.getStringValue();
			
			labMap.put(label, labelValue);
		}
		
		return labMap;
	}
}

package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.rptrend.content.ReportData;
import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;
import com.ralnoro.risk.common.regrpt.rptrend.elements.Locator;
import com.ralnoro.risk.common.regrpt.rptrend.elements.Node;
import com.ralnoro.risk.common.regrpt.rptrend.elements.NodeData;
import com.ralnoro.risk.common.regrpt.rptrend.elements.TableAxis;
import com.ralnoro.risk.common.regrpt.rptrend.elements.TableTree;
import com.ralnoro.risk.common.regrpt.rptrend.elements.XbrlLocator;
import com.ralnoro.risk.common.regrpt.xbrlrend.MetricsData;
import com.ralnoro.risk.common.regrpt.xbrlrend.MetricsUtil;
import com.ralnoro.risk.common.regrpt.xbrlval.DimensionValuesMap;
import com.ralnoro.risk.common.regrpt.xbrlval.DomainValuesMap;
import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ResourceBundleEnum;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlInstance;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 * 
 *  ReportMetaData is the class that pulls together the details of a report
 *  template from various inputs. 
 *  
 *  
 * 
 * <br>Usage:
 * <pre>
 * 		rptMetaData = new ReportMetaData(context);
 *		rptMetaData.setReportParts(reportParts);
 *		rptMetaData.setReportData(data);
 *		rptMetaData.getFlattenedDataMapwithValues()
 * 		
 * </pre>
 * 
 * @see <b>RegulatoryContext</b>, ReportData, TableTree
 */
public class ReportMetaData {
	private RegulatoryContext context;
	private String tempDir;
	private static String REND_FMT = "%s-rend.xml";
	private Map<String, NodeData> ruleNodeMap;
	private Map<String, Node> branchMap;
	private XmlInstance rendFileUtil;
	private ReportCodes codes;
	private ReportLabels labels;
	private List<String> reportParts;
	private ReportData reportData;
	private DimensionValuesMap dimMap;
	private DomainValuesMap domMap;
	private boolean getAllPossibleCells;

	/**
	 * Constructor for a ReportMetaData object.
	 * @param paramContext - A RegulatoryContext object in its default state
	 * @throws ValidationException 
	 */
	public ReportMetaData(RegulatoryContext paramContext) throws ValidationException {
		context = paramContext;
		context.validate();
		dimMap = new DimensionValuesMap(context);
		domMap = new DomainValuesMap(context);
		// The flag determines if all the possible cells are to be included in OpenDims or only non null once.
		this.getAllPossibleCells = false;
	}

	/**
	 * Pulls the rendering file and sets up the necessary value maps.
	 * @param passedTempName - the template name and not the template file name
	 * @throws ValidationException
	 */
	private void loadTemplateFiles(String passedTempName) throws ValidationException {
		// The template name is required; every rendering, code and label lookup below is keyed on
		// it, so a null fails here before any file access.
		if(passedTempName == null)
			throw new ValidationException(ResourceBundleEnum.RPT_ID_NULL.getResource(context));
		String fileName = passedTempName.toLowerCase();   // all work is done lower case
		// A resource path configured on the context takes precedence; only when none is set does
		// the template folder default to a subfolder of the tab directory.
		tempDir = context.getResourcePath(fileName);
		if( tempDir == null )
			tempDir = new File(context.getTabDir(), fileName).getAbsolutePath();
		// For a template named ABC the rendering file becomes "abc-rend.xml" inside that folder,
		// since the name was lower-cased above.
		String rendFile = String.format(REND_FMT, fileName);
		rendFileUtil = new XmlInstance(context);
		rendFileUtil.setFileName(tempDir, rendFile);
		codes = new ReportCodes(context);
		codes.setTemplateName(fileName);
		labels = new ReportLabels(context);
		labels.setTemplateName(fileName);
	}

	/**
	 * Sets up a map for spreadsheet areas as defined in the Rendering Linkbase.
	 * @throws ValidationException 
	 */
	private void fetchBranchDataMap() throws ValidationException {
		XdmValue tableVal;
		// Rebuilt for each part, so branch lookups never see subtrees from a previously loaded
		// template.
		branchMap = new HashMap<String,Node>();
		String tableQuery = "/link:linkbase/gen:link/table:breakdown";
		try {
			tableVal = rendFileUtil.queryXml(tableQuery);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		for (XdmItem tableItem : tableVal) {
			String branchLabel = ((XdmNode)tableItem).getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.LABEL.get()));			
			String branchRootLabel = getBranchRootLabel(branchLabel);
			// The subtree is built from the root node the breakdown points to, so fetchRuleNodeMap
			// must already have run or the lookup of that root fails.
			Node subTree = buildSubTree(branchRootLabel);
			subTree.getData().setReportCode(codes.geReportCode(branchLabel));
			subTree.getData().setReportLabel(labels.getReportLabel(branchLabel));
			// Keyed by the breakdown label, which is the value tableBreakdownArc elements point to
			// in fetchAxes.
			branchMap.put(branchLabel, subTree);
		}
	}


	/**
	 * It takes in a branch label and builds the entire sub-tree. The definitionNodeSubtreeArc is the specification
	 * in the XBRL instance document that decribes/locates the elements in each cell
	 * @param label - the label value for the current Branch code element
	 * @return a Node object that comprises the entire sub tree
	 * @throws ValidationException 
	 */
	private Node buildSubTree(String label) throws ValidationException {
		XdmValue tableVal;
		Node subTree = new Node();
		String tableQuery = String.format("/link:linkbase/gen:link/table:definitionNodeSubtreeArc[@xlink:from=\"%s\"]", label);
		// Every label reached through a subtree arc must be a known aspect or rule node; a
		// dangling arc aborts the whole build instead of producing a node without data.
		NodeData ruleNodeData = ruleNodeMap.get(label);
		if(ruleNodeData == null)
			throw new ValidationException("Unable to resolve the Rule node - "+label);
		subTree.setData(ruleNodeMap.get(label));
		try {
			tableVal = rendFileUtil.queryXml(tableQuery);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		// Recurses depth first over each arc leaving this label; the recursion has no guard, so
		// the arcs must form a tree without cycles.
		for (XdmItem tableItem : tableVal) {
			String subTreeLabel = ((XdmNode)tableItem).getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.TO.get()));
			Node childSubTree = buildSubTree(subTreeLabel);
			subTree.addChild(childSubTree);
		}
		return subTree;
	}

	/**
	 * For a branchLabel that was a from in the table:breakdown tag, to fetch the label for the to attribute
	 * @param branchLabel
	 * @return the root label
	 * @throws ValidationException 
	 */
	private String getBranchRootLabel(String branchLabel) throws ValidationException {
		XdmValue tableVal;
		String tableQuery = String.format("/link:linkbase/gen:link/table:breakdownTreeArc[@xlink:from=\"%s\"]", branchLabel);
		String branchMetaLabel = null;
		try {
			tableVal = rendFileUtil.queryXml(tableQuery);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		// If several arcs leave the same breakdown, the last one returned wins; if none exist the
		// result is null and buildSubTree then reports an unresolved rule node.
		for (XdmItem tableItem : tableVal) {
			branchMetaLabel = ((XdmNode)tableItem).getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.TO.get()));
		}
		return branchMetaLabel;
	}

	/**
	 * For the report Id(s) provided, the report structures have to be built and merged 
	 * In case these have more than one assembly, merge them one level down
	 * @return
	 * @throws ValidationException 
	 */
	public TableTree fetchReportTree() throws ValidationException {
		TableTree tree = null;
		if( reportParts == null )
			throw new ValidationException(ResourceBundleEnum.RPT_PART_NULL.getResource(context.getLocale()));
		// Each part is loaded and built in turn; the first part's tree becomes the parent that
		// every later part is merged into.
		for( String part: reportParts) {
			try {
				tree = mergeTrees(tree, fetchReportTreeForPart( part ));
			} catch (ValidationException valEx) {
				// Any failure while loading or merging is rethrown with the full list of parts,
				// not only the one that failed.
				throw new ValidationException("Unable to merge "+reportParts.toString()+" parts", valEx);
			}
		}
		return tree;
	}

	/**
	 * Merge child tree with parent tree
	 * @param parent
	 * @param child
	 * @return
	 * @throws ValidationException 
	 */
	private TableTree mergeTrees(TableTree parent, TableTree child) throws ValidationException {
		// With no tree yet the child is returned as is, which seeds the merge for the first part.
		if( parent == null)
			return child;
		parent.merge(child);
		return parent;
	}

	/**
	 * Set the values in all the necessary maps and link the structure and items together to get the entire report tree
	 * @param part
	 * @return a TableTree object
	 * @throws ValidationException
	 */
	private TableTree fetchReportTreeForPart(String part)
			throws ValidationException {
		XdmValue tableVal;
		String tableQuery = "/link:linkbase/gen:link/table:table";
		TableTree locTable = null;
		// Order matters: templates must be loaded before rule nodes, and rule nodes before
		// branches, because each step reads what the previous one set.
		loadTemplateFiles(part);
		fetchRuleNodeMap();
		fetchBranchDataMap();
		try {
			tableVal = rendFileUtil.queryXml(tableQuery);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		// Only the last table element in the rendering file is kept; if there is none, locTable
		// stays null and the label lookup below throws.
		for (XdmItem tableItem : tableVal) {		
			locTable = new TableTree((XdmNode)tableItem);
			List<TableAxis> axisList = fetchAxes(locTable.getLabel());
			for( TableAxis locAxis: axisList)
				locTable.addAxis(locAxis);
		}
		locTable.setReportLabel(labels.getReportLabel(locTable.getLabel()));
		locTable.setVerboseReportLabel(labels.getVerboseReportLabel(locTable.getLabel()));
		return locTable;
	}

	/**
	 * For a table get the axis definition hanging off it
	 * @param tableLabel - the from value for the tableBreakdownArc pointing to an axis
	 * @return a TableAxis object
	 * @throws ValidationException 
	 */
	private List<TableAxis> fetchAxes(String tableLabel) throws ValidationException {
		XdmValue tableVal;
		String tableQuery = String.format("/link:linkbase/gen:link/table:tableBreakdownArc[@xlink:from=\"%s\"]", tableLabel);
		List<TableAxis> axisList = new ArrayList<TableAxis>();
		try {
			tableVal = rendFileUtil.queryXml(tableQuery);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		for (XdmItem tableItem : tableVal) {
			String axis = ((XdmNode)tableItem).getAttributeValue(new QName(XmlResources.AXIS.get()));
			String branchLabel = ((XdmNode)tableItem).getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.TO.get()));
			// An arc pointing to an unknown breakdown yields an axis with a null subtree rather
			// than an error.
			axisList.add(new TableAxis( axis, branchMap.get(branchLabel)));
		}
		return axisList;
	}

	/**
	 * Stores the rule node details in a locally maintained map for further reference
	 * @throws ValidationException 
	 */
	private void fetchRuleNodeMap() throws ValidationException {
		XdmValue ruleNodeVal;
		String ruleNodeQuery = "/link:linkbase/gen:link/(table:aspectNode|table:ruleNode)";
		ruleNodeMap = new HashMap<String,NodeData>();
		try {
			ruleNodeVal = rendFileUtil.queryXml(ruleNodeQuery);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		for(XdmItem ruleNodeItem : ruleNodeVal) {
			NodeData ruleNode = new NodeData((XdmNode)ruleNodeItem);
			ruleNode.setReportLabel(labels.getReportLabel(ruleNode.getLabel()));
			ruleNode.setReportCode(codes.geReportCode(ruleNode.getLabel()));
			ruleNodeMap.put(ruleNode.getLabel(), ruleNode);			
		}
	}

	/**
	 * For the Report information that has been loaded previously to return a map of cell locations and metrics 
	 * @return list of all the Locator
	 * @throws ValidationException
	 */
	private List<Locator> getFlattenedDataMapForAPart( TableTree table )
			throws ValidationException {
		List<Locator> loc = new ArrayList<Locator>();
		List<Node> mergedList = new ArrayList<Node>();
		List<Node> leafNodeList;
		for( TableAxis branch: table.getAxes()) {
			leafNodeList = branch.getLeafNodes();
			// An open z axis gets one leaf per sheet supplied in the report data, replacing the
			// single template leaf.
			if( branch.getAxis().equals("z") && branch.isOpen() )
				leafNodeList = expandZAxisForOpenSheets(branch.getLeafNodes());
			// Axes combine as a cartesian product: 3 x-leaves and 4 y-leaves give 12 locators,
			// times the number of z-leaves.
			mergedList = carteseanMergeBranches(mergedList, leafNodeList);
		}
		for (Node node : mergedList) {
			loc.add(node.getData().getLocator());
		}
		// A table without a y axis has open rows, so its rows come from the report data instead of
		// the template.
		if( table.getYAxis() == null )
			loc = expandLocatorsForOpenRows(loc);
		return loc;
	}
	
	/**
	 * For the Report information that has been loaded previously to return a map of cell locations and metrics 
	 * @return list of all the Locator
	 * @throws ValidationException
	 */
	public List<Locator> getFlattenedDataMap()
			throws ValidationException {
		List<Locator> loc = new ArrayList<Locator>();
		List<Locator> locListForPart;
		if( reportParts == null )
			throw new ValidationException(ResourceBundleEnum.RPT_PART_NULL.getResource(context.getLocale()));
		for( String part: reportParts) {
			// Each part's tree is built again here rather than reusing fetchReportTree, so
			// locators stay separate per part and are simply appended.
			locListForPart = getFlattenedDataMapForAPart( fetchReportTreeForPart(part) );
			loc.addAll(locListForPart);
		}
		return loc;
	}

	/**
	 * For open sheets generate all the possible locators from the full set of tabs
	 * @param leafNodes
	 * @return expanded non merged list
	 * @throws ValidationException 
	 */
	private List<Node> expandZAxisForOpenSheets(List<Node> leafNodes) throws ValidationException {
		List<Node> mergedList = new ArrayList<Node>();
		// Must contain data that is already set from the calling program through the API
		if( reportData == null )
			throw new ValidationException("Unable to get the report data for a variable sheets report");
		if( reportData.getSheets() == null)
			throw new ValidationException("Unable to get the sheets list from report data for a variable sheets report");
		for (Node node : leafNodes) {
			// The open dimension is the dimension whose value is typed; that key is overwritten
			// with each sheet's value.
			String key = getOpenDimFromLocator( node.getData().getLocator() );
			for (Map.Entry<String, String> sheetSet : reportData.getSheets() ) {
				Node newNode = new Node();
				// A copy of the node data is made per sheet so every sheet gets its own locator
				// and dimension map.
				NodeData newNodeData = new NodeData(node.getData());
				String value = getValueFromTaxonomy(key, sheetSet.getValue());
				newNodeData.getLocator().getElement().getDimMap().put(key, value);
				newNodeData.getLocator().getCell().setSheet(sheetSet.getKey());
				newNode.setData(newNodeData);
				mergedList.add(newNode);
			}
		}
		return mergedList;
	}

	/**
	 * From the DPM taxonomy, get all the possible values to be populated as dimension for an open dimension
	 * @param key - this would be dimension id
	 * @param value - this is the local taxonomy value
	 * @return exact value to be populated in the DPM id
	 * @throws ValidationException 
	 */
	private String getValueFromTaxonomy(String key, String value) throws ValidationException {
		String[] dimTok = key.split(":");
		String domain;
		// Keys without a prefix, such as a bare "dim" instead of "p:dim", give null so the
		// dimension is stored with no value.
		if( dimTok == null || dimTok.length < 2 )
			return null;
		domain = dimMap.getDomainIdWithoutPrefix(dimTok[1]);
		if( domain == null )
			return value;
		// Values already prefixed with the domain are taken as member ids; other values are
		// treated as labels and looked up.
		if( value.startsWith(domain) )
			return value;
		else {
			String[] domArr = domain.split("_");
			// Only a domain id with exactly one underscore is translated; otherwise the raw value
			// is kept.
			if( domArr.length == 2)
				value = domMap.getMemberGivenLabel(domArr[1], value);
		}
		return value;
	}

	/**
	 * Loads data values to the locator objects after computing the entire structure
	 * Handles the conversion of values enumerated as code and non-code objects
	 * @return Locator list with the value field populated
	 * @throws ValidationException 
	 */
	public List<Locator> getFlattenedDataMapwithValues() throws ValidationException {
		String metStr;
		MetricsData met;
		String value;
		List<Locator> locList = getFlattenedDataMap();
		for (Locator oneLoc : locList) {
			// Requires report data to be set; unlike the open-sheet paths this method does not
			// check it first.
			value =  reportData.getValue(oneLoc.getCell().getCol(), oneLoc.getCell().getRow(), oneLoc.getCell().getSheet());
			metStr = oneLoc.getElement().getConcept();
			if( metStr != null ) {
				met = MetricsUtil.getWithPrefix(metStr);
				// Concepts tied to a domain hold enumerated codes, so the cell text is mapped from
				// a member label to its member id when the domain has the form prefix:name.
				if( met.getDomain() != null) {
					String[] domArr = met.getDomain().split(":");
					if( domArr.length == 2)
						value = domMap.getMemberGivenLabel(domArr[1], value);
				}
			}
			oneLoc.setValue(value);
		}
		return locList;
	}

	/**
	 * For open row dimension based locators, to return the list of items one each for each dimension value
	 * @param locList
	 * @return
	 * @throws ValidationException 
	 */
	private List<Locator> expandLocatorsForOpenRows(List<Locator> locList) throws ValidationException {
		String value;
		Locator newLocator;
		// Must contain data that is already set from the calling program through the API
		if( reportData == null )
			throw new ValidationException("Data needs to be provided for tables with open dimensions");
		// Without rows in the data there is nothing to expand, and the template locators are
		// returned unchanged.
		if( reportData.getRows() == null )
			return locList;
		List<Locator> expandedLocators = new ArrayList<Locator>();
		// get all the values for the dimensioned row that are part of the locator
		List<Set<OpenDimDetails>> dimDtlsMap = getOpenRowDimValues( locList );
		// for each dimension and value combination
		// for all the locators in the locList generate an entry in the expandedLocators list
		for( Set<OpenDimDetails> dimValues: dimDtlsMap) {
			for( Locator loc: locList) {
				newLocator = new Locator(loc);
				for( OpenDimDetails dimValue: dimValues) {
					// A row's dimension value only applies to locators on the same sheet it was
					// read from.
					if( dimValue.getLocation().getSheet().equals(loc.getCell().getSheet()) ) {
						value = getValueFromTaxonomy(dimValue.getDim(), dimValue.getValue());
						newLocator.getElement().getDimMap().put(dimValue.getDim(), value);
						newLocator.setRow(dimValue.getLocation().getRow());
					}
				}
				if( getAllPossibleCells )
					expandedLocators.add(newLocator);
				else {
					// Unless all cells are requested, a locator is dropped when the data holds no
					// value at its column, row and sheet.
					if( reportData.getValue(newLocator.getCell().getCol(), newLocator.getCell().getRow(), newLocator.getCell().getSheet()) != null )
						expandedLocators.add(newLocator);
				}
			}
		}
		return expandedLocators;
	}

	/**
	 * isolate the dimension and its corresponding value from all the input combination
	 * @param locList - input list of locators
	 * @return
	 */
	private List<Set<OpenDimDetails>> getOpenRowDimValues(List<Locator> locList) {
		String key, value;
		CellLocator cell;
		List<Set<OpenDimDetails>> dimDtlsMap = new ArrayList<Set<OpenDimDetails>>();
		Set<OpenDimDetails> dimValuesList;
		// One set per data row, collecting the open-dimension value found in each column without a
		// concept.
		for (Map.Entry<String, String> rowSet : reportData.getRows() ) {
			dimValuesList = new HashSet<OpenDimDetails>();
			for (Locator loc : locList) {
				// Locators with no concept are the dimension-key columns of an open row; value
				// columns are skipped here.
				if( loc.getElement().getConcept() == null ) {
					key = getOpenDimFromLocator(loc);
					if( key == null )
						continue;
					value =  reportData.getValue(loc.getCell().getCol(), rowSet.getKey(), loc.getCell().getSheet());
					cell = new CellLocator(loc.getCell().getCol(), rowSet.getKey(), loc.getCell().getSheet());
					if( value != null )
						dimValuesList.add(new OpenDimDetails(key, cell, value));
					else
						dimValuesList.add(new OpenDimDetails(key, cell, ""));
				}
			}
			dimDtlsMap.add(dimValuesList);
		}
		return dimDtlsMap;
	}

	/**
	 * return the dimension id for the components that have open dimension
	 * @param loc
	 * @return
	 */
	public static String getOpenDimFromLocator(Locator loc) {
		String key = null;
		// When several dimensions hold typed values the last one in map iteration order wins; null
		// means no open dimension.
		for (Map.Entry<String, String> keySet : loc.getElement().getDimMap().entrySet() ) {
			if( XbrlLocator.isTypedValue( keySet.getValue() ) )
				key = keySet.getKey();
		}
		return key;
	}

	/**
	 * Holds the Open Dim details for a value given the open dim that its associated with
	 */
	private class OpenDimDetails {
		private String dim;
		private CellLocator location;
		private String value;
		
		public OpenDimDetails(String dim, CellLocator location, String value) {
			this.dim = dim;
			this.location = location;
			this.value = value;
		}
		
		public String getDim() {
			return dim;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("OpenDimDetails [dim=");
			builder.append(dim);
			builder.append(", location=");
			builder.append(location);
			builder.append(", value=");
			builder.append(value);
			builder.append("]");
			return builder.toString();
		}
		
		public CellLocator getLocation() {
			return location;
		}
		
		public String getValue() {
			return value;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((dim == null) ? 0 : dim.hashCode());
			result = prime * result
					+ ((location == null) ? 0 : location.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			OpenDimDetails other = (OpenDimDetails) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (dim == null) {
				if (other.dim != null)
					return false;
			} else if (!dim.equals(other.dim))
				return false;
			if (location == null) {
				if (other.location != null)
					return false;
			} else if (!location.equals(other.location))
				return false;
			if (value == null) {
				if (other.value != null)
					return false;
			} else if (!value.equals(other.value))
				return false;
			return true;
		}

		private ReportMetaData getOuterType() {
			return ReportMetaData.this;
		}

	}

	/**
	 * For a two lists merge an element from one list with the whole of the second list
	 * @param listA
	 * @param listB
	 * @return list of merged elements
	 */
	private List<Node> carteseanMergeBranches(List<Node> listA,
			List<Node> listB) {
		List<Node> mergedList = new ArrayList<Node>();
		// An empty side means nothing to combine with, so the other list is copied node by node
		// instead of producing an empty product.
		if( listA.size() == 0 )
			return mergeOneNodeWithList(listB, null);
		if( listB.size() == 0 )
			return mergeOneNodeWithList(listA, null);
		for (Node nodeA : listA) {
			mergedList.addAll(mergeOneNodeWithList(listB, nodeA));
		}
		return mergedList;
	}

	/**
	 * Merges one node with every node of the listA
	 * @param listA
	 * @param node
	 * @return list of merged nodes
	 */
	private List<Node> mergeOneNodeWithList(List<Node> listA, Node node) {
		List<Node> mergedList = new ArrayList<Node>();
		for (Node nodeA : listA) {
			Node mergedNode = new Node();
			mergedNode.joinAttributes(nodeA);
			// The node may be null here, when the other side was empty.
			mergedNode.joinAttributes(node);
			mergedList.add(mergedNode);
		}
		return mergedList;
	}

	/**
	 * Allows for a given set of report codes to be processed 
	 * @param passedReportParts - the profile values of the templateIds
	 * @see RegulatoryContext
	 */
	public void setReportParts( List<String> passedReportParts ) {
		this.reportParts = passedReportParts;
	}

	public List<String> getReportParts() {
		return reportParts;
	}

	public void addReportPart(String reportPart) {
		// The list is created on first use so parts can be added without calling setReportParts.
		if( reportParts == null )
			reportParts = new ArrayList<String>();
		reportParts.add(reportPart);
	}

	/**
	 * A ReportData can be injected in to fill the report values
	 * @param passedReportData
	 * @see ReportData
	 */
	public void setReportData(ReportData passedReportData) {
		this.reportData = passedReportData;
	}

	public void setGetAllPossibleCells(boolean status) {
		this.getAllPossibleCells = status;
	}	
}

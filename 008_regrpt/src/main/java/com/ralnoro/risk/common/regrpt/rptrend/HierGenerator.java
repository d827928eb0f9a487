/*
 * Walks the x, y and z axis trees of one report table and produces a NodeHierInfo per node,
 * holding its code and the chain of "code - label" strings from its coded ancestors down to
 * itself. The table is loaded through ReportMetaData on the first generate call and reused by all
 * three axis methods. Because of that, setTaxonomyDir and setReportId or setReportIdWithParts must
 * come first, and changing the report id afterwards does not reload the table. getHierListForNode
 * recurses through the tree, and getHierInfoForNode builds each entry.
 */
package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.rptrend.elements.Node;
import com.ralnoro.risk.common.regrpt.rptrend.elements.NodeHierInfo;
import com.ralnoro.risk.common.regrpt.rptrend.elements.TableAxis;
import com.ralnoro.risk.common.regrpt.rptrend.elements.TableTree;
import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.util.ArrayList;
import java.util.List;

/*
 * This class is created to fetch all the hierarchies of the entire tree.
 */
public class HierGenerator {
	
	private RegulatoryContext context;
	private TableTree reportTable;
	private String reportId;
	private List<String> reportParts;
	
	/**
	 * Joins code and label, e.g. code 010 and label Total give "010 - Total".
	 */
	private static String HIER_FORMAT = "%s - %s";
	
	public HierGenerator(String regContextString) throws ValidationException{
		context = new RegulatoryContext(regContextString);
	}

	public void setTaxonomyDir(String taxDir){
		context.setTaxonomyMasterDir(taxDir);
	}
	
	/**
	 * Uses the explicit part list when one was set; otherwise the report id is the only part.
	 */
	private TableTree getReportTable() throws ValidationException{
		ReportMetaData metaData = new ReportMetaData(context);
		
		if(reportParts == null){
			metaData.addReportPart(reportId);
		} else {
			metaData.setReportParts(reportParts);
		}
		
		return metaData.fetchReportTree();
	}
	
	public void setReportId(String passedReportId){
		this.reportId = passedReportId;
	}
	
	/**
	 * A null parts array returns early and keeps any earlier part list; calling with no parts
	 * passes an empty array, giving an empty list that getReportTable then uses instead of the
	 * report id.
	 */
	public void setReportIdWithParts(String passedReportId, String... parts){
		this.reportId = passedReportId;
		
		if(parts == null){
			return;
		}
		
		reportParts = new ArrayList<String>();
		
		for(String onePart:parts){
			reportParts.add(onePart);
		}
		
	}
	
	public List <NodeHierInfo> generateHierForXAxis() throws ValidationException{
		List <NodeHierInfo> hierList = new ArrayList <NodeHierInfo>();  
		if(reportTable == null){
			reportTable = getReportTable();
		}
		
		TableAxis xAxis = reportTable.getXAxis();
		// A table without an x axis yields null rather than an empty list, and the z axis behaves
		// the same way.
		if(xAxis == null){
			return null;
		}
		
		hierList.addAll(getHierListForNode(xAxis.getData(), "x", null));
		
		return hierList;
	}
	
	public List <NodeHierInfo> generateHierForYAxis() throws ValidationException{
		
		List <NodeHierInfo> hierList = new ArrayList <NodeHierInfo>();
		if(reportTable == null){
			reportTable = getReportTable();
		}
	
		TableAxis yAxis = reportTable.getYAxis();
		// With no y axis, one code-less entry whose only hierarchy element is "Rows" is returned.
		if(yAxis == null){
			NodeHierInfo info = new NodeHierInfo();
			info.setAxis("y");
			info.setReportId(reportId);
			
			info.addHier("Rows");
			hierList.add(info);
			return hierList;
		}
	
		hierList.addAll(getHierListForNode(yAxis.getData(), "y", null));
		
		return hierList;
	}
	
	public List <NodeHierInfo> generateHierForZAxis() throws ValidationException{
		List <NodeHierInfo> hierList = new ArrayList <NodeHierInfo>();
		
		if(reportTable == null){
			reportTable = getReportTable();
		}
		
		TableAxis zAxis = reportTable.getZAxis();
		if(zAxis == null ){
			return null;
		}
		
		hierList.addAll(getHierListForNode(zAxis.getData(), "z", null));
	
		return hierList;
	}
	
	/**
	 * A node with a report code gets its own entry, and its hierarchy becomes the prefix for its
	 * descendants; a node without a code passes the incoming prefix on unchanged. E.g. an uncoded
	 * root whose child 010 Total has the leaf 020 Part yields ["010 - Total"] and ["010 - Total",
	 * "020 - Part"].
	 */
	private List <NodeHierInfo> getHierListForNode(Node data, String axis, List <String> prevHierList){
		List <NodeHierInfo> hierList = new ArrayList <NodeHierInfo>();
	
		NodeHierInfo parent = null;
		
		if(data.getData().getReportCode() != null){
			parent = getHierInfoForNode(data, axis,prevHierList);
			hierList.add(parent);
		}
		
		if(parent != null){
			prevHierList = parent.getHierList();
		}
		
		if(data.getChildren() != null){
			for(Node child : data.getChildren()){
				
				// Leaf children get an entry even without a code; String.format then writes "null"
				// in place of the code.
				if(child.getChildren() == null){
					NodeHierInfo info = getHierInfoForNode(child,axis,prevHierList);
					hierList.add(info);
					
				} else {
					List <NodeHierInfo>childList = getHierListForNode(child,axis,prevHierList);
					hierList.addAll(childList);
				}
			} 
		} else if(parent == null){
			NodeHierInfo info = getHierInfoForNode(data,axis,prevHierList);
			hierList.add(info);
			return hierList;
		}
		
		return hierList;
	}
	
	private NodeHierInfo getHierInfoForNode(Node data, String axis, List <String>hierList){
		NodeHierInfo info = new NodeHierInfo();
		
		info.setAxis(axis);
		info.setCode(data.getData().getReportCode());
		info.setReportId(reportId);
		
		if(hierList != null){
			for(String hier: hierList){
				info.addHier(hier);
			}
		}
		
		String label = String.format(HIER_FORMAT, info.getCode(),data.getData().getReportLabel());
		
		info.addHier(label);
		
		return info;
	}
	
}

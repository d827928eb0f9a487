/*
 * Generates script text that builds one data set per hierarchy used by a model group's output
 * variables. Each row holds a leaf line item's member names from the top level down, followed by
 * its line-item key. genHierDataSets must run first, because it loads hierarchies and line items
 * into the per-hierarchy maps. The writer then fills the fields holding the data set name, key
 * column and per-level maximum name length.
 */
package com.ralnoro.stress.rest.services.model_group;

import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.services.HierarchyService;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CodeGenBase {
	Map<Integer, ModelGroup.HierOutVars> hierKeyToOutVars = new LinkedHashMap<Integer, ModelGroup.HierOutVars>();
	Map<Integer, Hierarchy> hierKeyToHier = new LinkedHashMap<Integer, Hierarchy>();
	Map<Integer, List<HierarchyLineItem>> hierKeyToLis = new LinkedHashMap<Integer, List<HierarchyLineItem>>();
	Map<Integer, String> hierKeyToHierDs = new LinkedHashMap<Integer, String>();
	Map<Integer, String> hierKeyToLiKeyCol = new LinkedHashMap<Integer, String>();

	/** maximum member length for each member in the hierarchy. Member 0 is level 1. */
	Map<Integer, List<Integer>> hierKeyToLevelMemberNameMaxLength = new HashMap<>();
	private ModelGroup mg;
	private boolean genDebugCode;

	public CodeGenBase(ModelGroup mg, boolean genDebugCode) {
		this.mg = mg;
		this.genDebugCode = genDebugCode;
	}

	public String genHierDataSets() {
		// A hierarchy used by several output variables is fetched again each time, but the
		// LinkedHashMaps keep its first position, so data sets hier1, hier2 and so on follow first
		// appearance.
		for (ModelGroup.HierOutVars outvars : mg.getOutputVars()) {
			int hierKey = outvars.getHierarchyId();
			Hierarchy hier = HierarchyService.hierarchyService.getHierarchy(hierKey);
			hierKeyToOutVars.put(hierKey, outvars);
			hierKeyToHier.put(hierKey, hier);

			List<HierarchyLineItem> lis = HierarchyService.hierarchyService.listHierarchyLineItems(hierKey);
			hierKeyToLis.put(hierKey, lis);
		}
		return createHierDataSets();
	}

	private String createHierDataSets() {
		StringBuilder sb = new StringBuilder();
		int hier_num = 1;
		for (Map.Entry<Integer, List<HierarchyLineItem>> entry : hierKeyToLis.entrySet()) {
			int hierKey = entry.getKey();
			String hierds = "hier" + hier_num;
			hierKeyToHierDs.put(hierKey, hierds);

			List<Integer> maxMemberLens = new ArrayList<>();
			hierKeyToLevelMemberNameMaxLength.put(hierKey, maxMemberLens);

			Hierarchy hier = hierKeyToHier.get(hierKey);
			sb.append(box(hierds + "=Hierarchy '" + hier.getHierarchyName() + "' level member names and likey for each line item"));
			sb.append("data " + hierds).append(";\n");
			sb.append("  length ");
			ModelGroup.HierOutVars outvars = hierKeyToOutVars.get(hierKey);
			// The level count is the number of classification variables, not the hierarchy's own
			// depth. Only line items at exactly this level produce rows.
			int levelCount = outvars.getClassificationVarNames().size();
			String inputs = "";
			for (int i = 1; i <= levelCount; i++) {
				sb.append("_level" + i + " ");
				inputs += "\n  _level" + i + " : $char.";
			}

			String likeyCol = "_likey_" + hierds;
			hierKeyToLiKeyCol.put(hierKey, likeyCol);

			// With two levels this yields a length statement like _level1 _level2 $1024
			// _likey_hier1 $32, giving each level column 1024 characters and the key column 32.
			sb.append("$1024   "+ likeyCol + " $32;\n"
			+ "  infile cards dsd delimiter=',';\n"
			+ "input " + inputs + "\n"
			+ "  " + likeyCol + " : $char.;\n"
			+ "datalines4;\n");
			Map<String, HierarchyLineItem> likeyToLi = new HashMap<>();
			for (HierarchyLineItem li : entry.getValue()) {
				likeyToLi.put(li.getLiKey(), li);
			}

			List<String> memberNames = new ArrayList<>();
			for (HierarchyLineItem li : entry.getValue()) {
				if (levelCount == li.getLevelNum()) {
					// last level
					memberNames.clear();
					String likey = li.getLiKey();
					// Walks from the leaf up through parent keys until it reaches a root with no
					// parent, collecting names leaf first. Reversing the list then gives top level
					// first, matching _level1 onward.
					do {
						HierarchyLineItem curLi = likeyToLi.get(likey);
						memberNames.add(curLi.getName());
						likey = curLi.getParentLiKey();
					} while (likey != null);
					Collections.reverse(memberNames);
					// now write out - escaping each embedded single quote
					for (int i = 0; i < memberNames.size(); i++) {
						String member = memberNames.get(i);
						setLen(maxMemberLens, i, member); // save max len

						if (i != 0) {
							sb.append(',');
						}
						// Quoting each value lets commas in names survive the comma-delimited
						// input, and doubled quotes keep embedded ones; for example O'Hara becomes
						// 'O''Hara'.
						sb.append("'").append(doubleEachSingleQuote(member)).append("'");
					}

					// write the leaf's likey
					sb.append(",'" + li.getLiKey() + "'");
					sb.append("\n");
				}
			}
			sb.append(";;;;\nrun;\n\n\n");
			hier_num++;
		}
		return sb.toString();
	}

	/**
	 * Grows the list with zeros until the index exists, then keeps the larger of the stored and
	 * new lengths. For example, an empty list with index 2 becomes [0, 0, len].
	 */
	private static void setLen(List<Integer> maxLens, int index, String memberName) {
		while (index > maxLens.size() - 1) {
			maxLens.add(0);
		}
		maxLens.set(index, Math.max(maxLens.get(index), memberName.length()));
	}

	String box(String s) {
		return Utils.blockComment(s);
	}

	String doubleEachSingleQuote(String s) {
		return s.replace("'", "''");
	}

	String debugGenCopyDataSetToOutput(String inputDs, String outputDs) {
		// Returns an empty string when debugging is off, so callers can append the result
		// unconditionally.
		if (genDebugCode) {
			return "data OUT_LIB." + outputDs + "; /* DEBUGGING.  Copy to output directory */\n" + "  set WORK." + inputDs + ";\n"
					+ "run;\n";
		} else {
			return "";
		}
	}
	String debugGenCopyDataSetToOutput(String ds) {
		return debugGenCopyDataSetToOutput(ds, ds);
	}
}

package com.ralnoro.stress.rest.services;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRowColumn;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.jdbc.mapper.CellDataMapper;
import com.ralnoro.stress.jdbc.mapper.SheetHeaderNodeMapper;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.parser.ProjectSheetDataContext;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class SheetService 
extends BaseService 
implements ISheetService, ISheetDataService
{
	
	private static final Log log = LogFactory.getLog(SheetService.class);
	
	DecimalFormat df = new DecimalFormat("0.0");

	private JdbcTemplate jdbcTemplate;

	private static abstract class Rollup {
		public abstract boolean apply(DataKeyBuilder dataKeyIndex);
		boolean contraFlag = false;
		/**
		 * Walks one key per level, pushing each onto dkb and calling apply at the last level. When
		 * a level yields no value, it retries with that node's children. A push is always matched
		 * by a pop, so dkb is back at its starting depth when this returns. cellLiKeys is changed
		 * in place during the retry and put back afterwards.
		 */
		public boolean recurse(String[] cellLiKeys, int lvl, DataKeyBuilder dkb,
				AccessControlService.PermissionResolver permissionResolver, Collection<Integer> hierKeys) {
			String key = cellLiKeys[lvl];
			Dimension.DimensionType code;
			// Level 0 is always treated as the time dimension. Keys with a scenario or
			// variable-shock prefix are scenario, and anything else is custom.
			if (lvl == 0) {
				code = Dimension.DimensionType.TIME; 
			}
			else if (KeyService.KeyPrefix.Scenario.is(key) || KeyService.KeyPrefix.VariableShock.is(key)) {
				code = Dimension.DimensionType.SCENARIO;
			}
			else {
				code = Dimension.DimensionType.CUSTOM;
			}
			AccessControlService.HierarchyNodePermission node = permissionResolver.getHierarchyNode(key, hierKeys);
			// A custom node that is not an Aggregate node is never rolled up from, so this branch
			// ends here and nothing is pushed.
			if (code == Dimension.DimensionType.CUSTOM
				&& node.getAggregationType() != HierarchyLineItem.AggregationType.Aggregate)
					return false;
			dkb.push(key, code);
			AccessPermissionValue permValue = permissionResolver.getPermissionValue(AccessPermission.READ, dkb, false, hierKeys); 
			if (permValue == AccessPermissionValue.Denied) {
				dkb.pop();
				return false;
			}
			boolean retVal;
			// contraFlag is saved here and restored after the descent, so a contra node only flips
			// the sign for its own subtree.
			boolean popContraFlag = contraFlag;
			if (node != null && node.getContraFlag())
				contraFlag = true;
			if (lvl+1 == cellLiKeys.length)
				retVal = apply(dkb);
			else
				retVal = recurse(cellLiKeys, lvl+1, dkb, permissionResolver, hierKeys);
			contraFlag = popContraFlag;
			dkb.pop();
			// Scenario nodes are never broken down into children. Time nodes are replaced by the
			// child's period id, and other nodes by the child's li key.
			if (!retVal && code != Dimension.DimensionType.SCENARIO && node != null) {
				List<AccessControlService.HierarchyNodePermission> children = node.getChildren();
				if (children != null) {
					List<AccessControlService.HierarchyNodePermission> notFound = new ArrayList<AccessControlService.HierarchyNodePermission>();
					for (AccessControlService.HierarchyNodePermission child : children) {
						cellLiKeys[lvl] = (code == Dimension.DimensionType.TIME) ? child.getPeriodId() : child.getLiKey();
						if (recurse(cellLiKeys, lvl, dkb, permissionResolver, hierKeys))
							retVal = true;
						else
							notFound.add(child);
					}
					if (retVal) {
						for (AccessControlService.HierarchyNodePermission child : notFound) {
							cellLiKeys[lvl] = (code == Dimension.DimensionType.TIME) ? child.getPeriodId() : child.getLiKey();
							// Unlike the first pass over children, which restarts at this level,
							// this retry restarts at level 0, so every level before lvl is walked
							// again with the child key in place.
							recurse(cellLiKeys, 0, dkb, permissionResolver, hierKeys);
						}
					}
					// Puts the original key back in the shared array so the caller's next sibling
					// iteration sees it unchanged.
					cellLiKeys[lvl] = key;
				}
			}
			return retVal;
		}
		
	}
	/**
	 * For each data key with no stored value, this builds an aggregated value from the hidden-axis
	 * members. The result is a SUM of references to cells shown on sheets plus a constant for
	 * values that are saved but not shown. If nothing contributes, the cell stays null.
	 */
	private void rollupValues(ProjectSheetData projSheetData,
			SheetData sheetData,
			List<String> dataKeysWithNoValues) {
		Map<String, CellValue> cellValues = projSheetData.getCellValuesMap();
		CellDataMapper cellDataMapper = new CellDataMapper(projSheetData, null, false);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		String user = RiskSessionHolder.getSession().getUser().getName();
		ProjectSheetDataContext context = new ProjectSheetDataContext(projSheetData);
		DataKeyBuilder dkb = new DataKeyBuilder();
		
		Map<Integer, String> filterHierKeys = new HashMap<Integer, String>();
		// Maps each filter's hierarchy key to the filter's li key. It is used later to build a
		// filter map for resolving hidden values.
		for (SheetFilter filter : projSheetData.getFilters(sheetData.getSheetKey()))
			filterHierKeys.put(filter.getHierarchyKey(), filter.getLiKey());
		
		for (int idx = 0; idx < dataKeysWithNoValues.size(); idx++) {
			String dataKey = dataKeysWithNoValues.get(idx);
			CellValue cv = cellValues.get(dataKey);
			// Cells that already hold a value are left as they are, since only empty cells are
			// rolled up.
			if (cv != null && cv.getValue() != null)
				continue;
			final HiddenDataKeyBuilder hdkb = sheetData.getHiddenDataKeyBuilder();
			final MutableBoolean valueFound = new MutableBoolean(false);
			final StringBuilder sb = new StringBuilder();
			final MutableDouble hiddenValue = new MutableDouble(0);
			dkb.clear();
			hdkb.reset(dataKey);
			log.trace("ROLLUP(" + dataKey + ")...");
			while (hdkb.hasNext()) {
				String[] cellLiKeys = hdkb.next();
				(new Rollup() {
					boolean parentContraFlag;
					boolean first = true;
					Map<String, String> filterMap = new HashMap<String, String>();
					
					@Override
					public boolean apply(DataKeyBuilder dkb) {
						String fullDataKey = dkb.generate(DataKeyBuilder.ALL_HIER_CODES),
								globalDataKey = dkb.generate(DataKeyBuilder.ALL_BUT_SCENARIO_HIER_CODES); 
						// The first call happens at the root of the walk, so the contra state seen
						// there becomes the baseline. The sign is negated only when a contra node
						// sits below that root.
						if (first) {
							parentContraFlag = contraFlag;
							first = false;
							// do not use the current datakey to roll up
							if (dataKey.equals(fullDataKey))
								return false;
						}
						// The full key is tried before the key that has no scenario part, so a
						// scenario-specific value wins over a global one.
						for (String dataKey : new String[] {fullDataKey, globalDataKey}) {
							// if the cell matches a cell on the sheet, use ref formula
							SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(dataKey);
							if (src != null) {
								projSheetData.ensureSheetInfoToLoad(src.getSheetKey());
								if (sb.length() > 0)
									sb.append(",");
								if (!parentContraFlag && contraFlag)
									sb.append("-");
								// This is a spreadsheet absolute reference such as 'Sheet A'!$C$7.
								// The quotes allow sheet names that contain spaces.
								String cellRef = "'"+src.getSheetName()+"'!$"+src.getColumn() + "$" + src.getRow();
								sb.append(cellRef);
								log.trace("..." + dataKey + " = " + cellRef);
								valueFound.setValue(true);
								return true;
							}
							// evaluate the directly saved value for the hidden data key
							filterMap.clear();
							// Only the levels currently on dkb are checked. Each li key whose
							// hierarchy is filtered on this sheet becomes an entry keyed by the
							// filter's li key.
							for (int i = 0; i < dkb.getLevel(); i++) {
								String liKey = dkb.getOrderedKey(i);
								AccessControlService.HierarchyNodePermission perm = projSheetData.getPermissionResolver().getHierarchyNode(liKey, sheetData.getAllHierarchyKeys());
								if (perm != null) {
									Integer hierKey = perm.getHierarchyKey();
									if (filterHierKeys.containsKey(hierKey))
										filterMap.put(filterHierKeys.get(hierKey), liKey);
								}
							}
							context.setFilterMap(filterMap);
							Object resolvedValue = context.getResolvedValue(sheetData, dataKey);
							if (resolvedValue instanceof Number) {
								double val = ((Number)resolvedValue).doubleValue();
								if (!parentContraFlag && contraFlag)
									val = -val;
								hiddenValue.add(val);
								log.trace("..." + dataKey + " = " + val + " Accumulated hidden value: " + hiddenValue.doubleValue());
								valueFound.setValue(true);
								return true;
							}
						}
						log.trace("..." + fullDataKey + " / " + globalDataKey + " has no value. ");
						return false;
					}
				}).recurse(cellLiKeys, 0, dkb, projSheetData.getPermissionResolver(), sheetData.getAllHierarchyKeys()); 
			}
			if (valueFound.booleanValue()) {
				String formula;
				// Example: two references plus a hidden total of 12.5 give
				// =SUM('S'!$B$2,'S'!$C$2,12.5). A hidden total of 0 is left out of the SUM. With
				// no references, the formula is just the formatted total, such as 12.5.
				if (sb.length() > 0) {
					formula = "=SUM(" + sb.toString();
					if (hiddenValue.doubleValue() != 0)
						formula += ("," + df.format(hiddenValue));
					formula += ")";
				}
				else {
					formula = df.format(hiddenValue);
				}
				
				log.trace("...ROLLUP VALUE: " + formula);
				
				cv = cellDataMapper.mapRow(formula, dataKey, DataPointValue.DataPointType.numeric, timestamp, user, 0, DataPointValue.DataPointScope.project);
				cv.getValue().setSystemGenerated(CellValueDetail.SystemGenerated.Aggregated);
			}
			else {
				log.trace("...=NULL");
			}
		}
	}
	
	private static class SheetInfoMapper
	implements RowMapper<SheetInfo>
	{
		public String getSql(String whereCondition) { 
			// whereCondition is placed into the SQL text as it is. It needs a trailing space,
			// because "order by" is appended with no separator.
			return   "select sd.sheet_definition_sk, st.sheet_template_nm, oxo.owner_sk, st.agg_missing_values_flg, st.sheet_template_sk, sd.cps_scope_cd"
					+" from sheet_template st"
					+" join sheet_definition sd on sd.sheet_template_sk = st.sheet_template_sk"
					+" left join owner_x_object oxo on oxo.owner_type_cd = '" + ObjectType.Package.getCode() + "'"
    				+" and oxo.object_type_cd = '" + ObjectType.SheetTemplate.getCode() + "'"
    				+" and oxo.object_sk = st.sheet_template_sk"
					+" where " + whereCondition
					+"order by sd.sheet_definition_sk asc";
		}
		@Override
		public SheetInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
			return new SheetInfo(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getBoolean(4), rs.getInt(5), rs.getString(6));
		}
	}
	
	/**
	 * Builds one level of hidden keys for each hidden-axis hierarchy and for each default
	 * hierarchy of a non-scenario project dimension that is not already on an axis. If any level
	 * ends up with no readable member, a no-visibility reason is recorded and no builder is set on
	 * the sheet.
	 */
	private void calculateHiddenDataKeyBuilder(final SheetData sheetData, final SheetHeaderNodeMapper mapper, SheetInfo sheetInfo) {
		HiddenDataKeyBuilder hdkb = new HiddenDataKeyBuilder();
		AccessControlService.PermissionResolver permissionResolver = sheetData.getProjectSheetData().getPermissionResolver();
		List<Integer> hiddenHierKeys = new ArrayList<Integer>();
		for (SheetTemplateAxis hiddenAxis : sheetData.getAxes(SheetTemplateAxis.Axis.Hidden))
			hiddenHierKeys.add(hiddenAxis.getHierarchyKey());
		String sql = " select hd.hierarchy_definition_sk from hierarchy_definition hd"
				+" join project_dimension pd on pd.project_definition_sk = " + sheetData.getProjectKey()
				+" and pd.dimension_definition_sk = hd.dimension_definition_sk"
				+" join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk"
				+" and not dd.dimension_cd = " + Dimension.DimensionType.SCENARIO.getCode()
				+" where not " + Utils.toLists("hd.dimension_definition_sk", sheetData.getAxes(), "DimensionId")
				+" and hd.default_hierarchy_flg = '1'";
		List<Integer> projDimHierKeys = jdbcTemplate.queryForList(sql, Integer.class);
		hiddenHierKeys.addAll(projDimHierKeys);
		for (Integer hierKey : projDimHierKeys)
			sheetData.addHierarchyKey(hierKey);
		for (Integer hierKey : hiddenHierKeys) {
			// The level is opened before members are collected, so currentLevelHasKeys checks only
			// this hierarchy.
			hdkb.incrementIndex();
			List<String> memberRefinements = mapper.getMemberRefinements(hierKey);
			if (memberRefinements != null)
				permissionResolver.applyMemberRefinements(hierKey, memberRefinements);
			List<AccessControlService.HierarchyNodePermission> rootChildren = permissionResolver.getRootHierarchyNodePermissions(hierKey);
			if (rootChildren != null) {
				for (AccessControlService.HierarchyNodePermission rootChild : rootChildren) {
					collectFirstValidHierPerm(rootChild, hdkb, permissionResolver, sheetData.getAllHierarchyKeys());
				}
			}
			if (!hdkb.currentLevelHasKeys()) {
				sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.axis.fmt.txt", new Object[] { SheetTemplateAxis.Axis.Hidden.toString() }));
				return;
			}
		}
		sheetData.setHiddenDataKeyBuilder(hdkb);
	}
	/**
	 * Adds the topmost member that is readable. When a member's resolved permission is not null
	 * and not Granted, its children are searched instead, so one denied parent can add several
	 * descendants. A null permission counts as readable.
	 */
	private void collectFirstValidHierPerm(AccessControlService.HierarchyNodePermission hierPerm, HiddenDataKeyBuilder hdkb, 
			AccessControlService.PermissionResolver permissionResolver, Collection<Integer> hierKeys) {
		String liKey = hierPerm.getLiKey();
		AccessPermissionValue permValue;
		permValue = permissionResolver.getResolvedPermission(AccessPermission.READ, liKey, hierKeys);
		if (permValue != null && permValue != AccessPermissionValue.Granted) {
			if (hierPerm.getChildren() != null) {
				for (AccessControlService.HierarchyNodePermission child : hierPerm.getChildren()) 
					collectFirstValidHierPerm(child, hdkb, permissionResolver, hierKeys);
			}
			return;
		}
		hdkb.add(liKey);
	}
	
	/**
	 * return the number of rows read
	 */
    private int queryData(ProjectSheetData projSheetData, List<Set<String>> dataPointKeys, CellDataMapper cellDataMapper) {
		Project project = projSheetData.getProject();
		int iterationKey = projSheetData.getIterationKey();
		
		String sql="";
		// For each key and period, this picks the latest iteration up to the current one. The
		// latest iteration is found separately for numeric or formula values, for comments and for
		// validation errors, so one kind of value does not hide another.
		if (!dataPointKeys.get(2).isEmpty()) {
			sql = "with iterations as (select iteration_sk from project_iteration where project_definition_sk=" + project.getProjectKey() +")"
				+" select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, scope_cd, revision_num, property_def_sk"
				+" from data_point_value dpv1"
				+" where revision_num is null" 
				+" and " + Utils.toLists("data_point_key", dataPointKeys.get(2), Utils.VM.Quote)
				+" and " + Utils.toLists("period_id", dataPointKeys.get(1), Utils.VM.Quote)
				+" and ("
				+ "iteration_sk = (select max(iteration_sk) as iteration_sk from data_point_value dpv2"
				+" where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= " + iterationKey
				+" and revision_num is null"
				+" and scope_cd = '" + DataPointValue.DataPointScope.project.getCode() + "'"
				+" and " + Utils.toLists("data_point_value_cd", 
						Arrays.asList(new String[] { DataPointValue.DataPointType.numeric.getCode(), DataPointValue.DataPointType.formula.getCode() }), 
						Utils.VM.Quote)
				+" and dpv1.data_point_key = dpv2.data_point_key"
				+" and dpv1.period_id = dpv2.period_id)"
				+" or iteration_sk = (select max(iteration_sk) as iteration_sk from data_point_value dpv2"
				+" where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= " + iterationKey
				+" and revision_num is null"
				+" and scope_cd = '" + DataPointValue.DataPointScope.project.getCode() + "'"
				+" and data_point_value_cd = '" + DataPointValue.DataPointType.comment.getCode() + "'"
				+" and dpv1.data_point_key = dpv2.data_point_key"
				+" and dpv1.period_id = dpv2.period_id) "
				+" or iteration_sk = (select max(iteration_sk) as iteration_sk from data_point_value dpv2"
				+" where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= " + iterationKey
				+" and revision_num is null"
				+" and scope_cd = '" + DataPointValue.DataPointScope.project.getCode() + "'"
				+" and data_point_value_cd = '" + DataPointValue.DataPointType.validationError.getCode() + "'"
				+" and dpv1.data_point_key = dpv2.data_point_key"
				+" and dpv1.period_id = dpv2.period_id) " 
				+")";
		}
		
		Date lockedDate = project.getLastLockDate();
		if (!dataPointKeys.get(0).isEmpty()) {
			String revision, revisionOrderBy;
			// When the project has a lock date, global values are read as of that date. Rows
			// created earlier are included whatever their revision, and they are sorted by
			// revision with nulls last.
			if (lockedDate != null) {
				revision = "created_dttm < ?";
				revisionOrderBy = ", revision_num";
			} 
			else {
				revision = "revision_num is null";
				revisionOrderBy = "";
			}
			if (sql.length() > 0) {
				sql += " union all ";
			}
			sql += "select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, scope_cd, revision_num, property_def_sk from data_point_value"
					+ " where " + revision 
					+ " and scope_cd = '" + DataPointValue.DataPointScope.global.getCode() + "'"
					+ " and " + Utils.toLists("data_point_key", dataPointKeys.get(0), Utils.VM.Quote) 
					+ " and " + Utils.toLists("period_id", dataPointKeys.get(1), Utils.VM.Parens, Utils.VM.Quote);
			// This order by is written after the union, so it sorts the combined rows. It is only
			// added when there are global keys.
			sql += " order by scope_cd " + revisionOrderBy + " asc nulls last";
		}
		int count = 0;
		// If both key sets are empty, no query runs and 0 is returned.
		if (!sql.isEmpty()) {
			if (lockedDate != null) {
				count = jdbcTemplate.query(sql, cellDataMapper, lockedDate).size(); 
			} else {
				count = jdbcTemplate.query(sql, cellDataMapper).size(); 
			}
		}
		return count;
    }
    
	/**
	 * Holds one row from SheetInfoMapper. The columns are read by position in this order:
	 * definition key, template name, package owner, the aggregate-missing flag, template key and
	 * scope code. taxPackOwner is 0 when there is no owner row, because getInt returns 0 for SQL
	 * null.
	 */
	public static class SheetInfo {
		public int key;
		public String name;
		public int taxPackOwner;
		public boolean aggregateMissingValues;
		public int sheetTemplateKey;
		public SheetData sheetData;
		public List<Integer> filterHierarchies;
		private String cpsScopeCode;
		
		public SheetInfo(int key, String name, int taxPackOwner, boolean aggMissing, int sheetTemplateKey, String cpsScopeCode) {
			this.key = key;
			this.name = name;
			this.taxPackOwner = taxPackOwner;
			this.aggregateMissingValues = aggMissing;
			this.sheetTemplateKey = sheetTemplateKey;
			this.cpsScopeCode = cpsScopeCode;
		}
		public int getKey() {
			return key;
		}
		public String getCPSScopeCode() {
			return cpsScopeCode;
		}
		@Override
		public String toString() {
			return "SheetInfo: (" + key + ") " + name; 
		}
	}
}

package com.ralnoro.stress.rest.services;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.DimensionCrossingMemberSet;
import com.ralnoro.stress.config.bean.DimensionCrossingSet;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.jdbc.extractor.SheetHistoryItemExtractor;
import com.ralnoro.stress.jdbc.mapper.SheetHeaderNodeMapper;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.reps.SheetHistory;
import com.ralnoro.stress.rest.reps.SheetHistoryFilter;
import com.ralnoro.stress.rest.reps.SheetHistoryItem;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SheetService extends BaseService implements ISheetService, ISheetDataService {

    private JdbcTemplate jdbcTemplate;

    private enum FormulaDirection {
        COLUMN, ROW;
    }

    private void processDimensionCrossings(SheetData sheetData, SheetHeaderNodeMapper shnMapper) {
        DimensionCrossing dimCrossing = sheetData.getProjectSheetData().getDimensionCrossing();
        if (dimCrossing != null) {
            Set<Integer> dimsInSheet = new HashSet<>();
            for (SheetTemplateAxis axis : sheetData.getAxes()) {
                if (axis.getAxis() != SheetTemplateAxis.Axis.Hidden) {
                    dimsInSheet.add(axis.getDimensionId());
                }
            }
            // Loop through each crossing set to figure out if it applies to this sheet, and then
            // see if the row and column combinations tripping the crossing violations should be
            // removed.
            Map<Integer, DimensionCrossingMemberSet> dimCrossingSetIds = new HashMap<>();
            Set<SheetHeaderNode> nodesToRemove = new HashSet<>();
            Set<SheetHeaderNode> nodesToKeep = new HashSet<>();
            int numValidCrossingSets = 0;
            Set<String> invalidCrossingSetsFilter = new HashSet<>();

            for (DimensionCrossingSet dimCrossingSet : dimCrossing.getDimensionCrossingSets()) {
                // the number of dimensions in the crossing set can't exceed the number of
                // dimensions on this sheet.
                if (dimCrossingSet.getDimensionCrossingMemberSets()
                    .size() <= dimsInSheet.size()) {
                    // check to see if all dimensions from a dimension crossing set exist in the
                    // set.
                    boolean applyDimCrossingSet = true;
                    // The map is reused for each crossing set, so it must be cleared; otherwise
                    // dimensions from an earlier set would satisfy the containsAll check below.
                    dimCrossingSetIds.clear();
                    for (DimensionCrossingMemberSet dimMemberCrossingSet : dimCrossingSet.getDimensionCrossingMemberSets()) {
                        if (!dimsInSheet.contains(dimMemberCrossingSet.getDimensionId())) {
                            applyDimCrossingSet = false;
                            break;
                        } else {
                            dimCrossingSetIds.put(dimMemberCrossingSet.getDimensionId(), dimMemberCrossingSet);
                        }
                    }
                    // there is a crossing set that applies to this sheet, so let's see if it should
                    // remove any rows or columns.

                    if (applyDimCrossingSet) {
                        numValidCrossingSets++;
                        // first we make sure that a filter that would wipe out every row or column
                        // doesn't cause havoc.
                        Set<Integer> dimKeys = new HashSet<>();
                        for (SheetFilter filter : sheetData.getProjectSheetData()
                            .getFilters(sheetData.getSheetKey())) {
                            // Assumes every sheet filter dimension belongs to this crossing set; a
                            // filter on another dimension gives a null member set here.
                            DimensionCrossingMemberSet memberSet = dimCrossingSetIds.get(filter.getDimensionKey());

                            if (memberSet.getDimensionCrossingMember(filter.getLiKey()) == null) {
                                // TIME filters are reported by period id, the rest by line item
                                // key, matching the value shown in the reason text.
                                invalidCrossingSetsFilter.add(filter.getDimensionType() == Dimension.DimensionType.TIME
                                    ? filter.getPeriodId() : filter.getLiKey());
                            } else { // only include those filters that have passed all of the filter
                                     // checks
                                dimKeys.add(filter.getDimensionKey());
                            }
                        }

                        // time to check if its a crossing violation that needs to be removed.
                        if (sheetData.getNoVisibilityReasons() != null) {
                            // we can't even process the non-dimension crossing nodes because
                            // there are no visible cells.
                            return;
                        } else {
                            Map<Integer, SheetHeaderNode> dimLeafNodes = new HashMap<>();
                            SheetNodeIterator rowIt = new SheetNodeIterator(shnMapper.getNodes(SheetTemplateAxis.Axis.Y));
                            while (rowIt.hasNext()) {
                                SheetHeaderNode rowNode = rowIt.next();

                                // Check rows for dimension crossings.
                                collect(true, rowNode, dimKeys, dimLeafNodes);
                                SheetNodeIterator colIt = new SheetNodeIterator(shnMapper.getNodes(SheetTemplateAxis.Axis.X));
                                while (colIt.hasNext()) {
                                    SheetHeaderNode colNode = colIt.next();
                                    collect(true, colNode, dimKeys, dimLeafNodes);

                                    // Tested only once every dimension of the crossing set is
                                    // covered by the current row, column and filters.
                                    if (dimKeys.containsAll(dimCrossingSetIds.keySet())) {
                                        boolean remove = false;
                                        for (DimensionCrossingMemberSet memberSet : dimCrossingSet
                                            .getDimensionCrossingMemberSets()) {
                                            SheetHeaderNode node = dimLeafNodes.get(memberSet.getDimensionId());
                                            if (node != null && memberSet.getDimensionCrossingMember(node.getLiKey()) == null) {
                                                   remove = true;
                                                   break;
                                            }
                                        }
                                        
                                        // A node stays if any pair keeps it: nodesToKeep wins over
                                        // nodesToRemove in the pruning loop below.
                                        if (remove) {
                                            nodesToRemove.addAll(dimLeafNodes.values());
                                        } else {
                                            nodesToKeep.addAll(dimLeafNodes.values());
                                        }
                                    }
                                    collect(false, colNode, dimKeys, dimLeafNodes);
                                }
                                collect(false, rowNode, dimKeys, dimLeafNodes);
                            }
                        }
                    }
                }
            }

            // When every crossing set that applied to the sheet also rejected a filter member, no
            // cell can be shown, so one reason per rejected filter value is recorded and no nodes
            // are pruned. The count compares distinct filter values to crossing sets, so two sets
            // rejecting the same value count once.
            if ((numValidCrossingSets > 0) && (numValidCrossingSets == invalidCrossingSetsFilter.size())) {
                // we zapped our filters for every dimension. There's no point
                // to doing anything else.
                for (String filterKey : invalidCrossingSetsFilter) {
                    sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.valid.crossings.filter.fmt.txt", new Object[] { filterKey }));
                }

                return;
            }

            // Lastly remove all of the parents of node that need to be removed, provided that these
            // paths aren't in the set of
            // nodesToKeep.
            for (SheetHeaderNode node : nodesToRemove) {
                // Walks up from a removed node, detaching it and then any parent left with no
                // children, and stops at a kept node or at a parent that still has children.
                while (node != null && !nodesToKeep.contains(node)) {
                    SheetHeaderNode parent = node.getParent();
                    if (parent != null) {
                        parent.getChildren().remove(node);
                        if (parent.getChildren().isEmpty()) {
                            node = parent;
                        } else {
                            break;
                        }
                    } else {
                        // at the top of a tree. Best guess that we found no valid nodes
                        List<SheetHeaderNode> parentNodes = shnMapper.getNodes(node.getAxis());
                        // A top-level node is dropped from its axis list; if that empties the
                        // axis, the sheet gets a no-visibility reason.
                        if (parentNodes.remove(node) && parentNodes.isEmpty()) {
                            sheetData.addNoVisibilityReason(
                                I18NResolver.getText("services.sheet.no.valid.crossings.txt"));
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Walks the header tree depth first while the stack holds the nearest explicit WRITE
     * permission on the current path; a node with no explicit permission inherits the top of the
     * stack.
     */
    private void applyPermissions(List<SheetHeaderNode> nodes, Stack<AccessPermissionValue> permissions,
                                  AccessControlService.PermissionResolver permissionResolver,
                                  AccessDenyWriteReason filterHistoryReason,
                                  AccessDenyWriteReason timeHistoryReason, Collection<Integer> hierKeys) {
        for (SheetHeaderNode node : nodes) {
            AccessPermissionValue perm = permissionResolver.getResolvedPermission(AccessPermission.WRITE,
                                                                                  node.getDimensionType() == Dimension.DimensionType.TIME
                                                                                      ? node.getPeriodId()
                                                                                      : node.getLiKey(),
                                                                                  hierKeys);
            if (perm != null) {
                permissions.push(perm);
            }

            AccessPermissionValue permVal = permissions.isEmpty() ? null : permissions.peek();
            // LeafNodeReadOnly nodes are denied write no matter what permission they inherit.
            if (permVal == AccessPermissionValue.Denied
                || node.getAggregationType() == HierarchyLineItem.AggregationType.LeafNodeReadOnly) {
                node.addReadOnlyReason(AccessDenyWriteReason.DENY_WRITE);
            } else if (permVal == AccessPermissionValue.Granted) {
                node.addReadOnlyReason(AccessDenyWriteReason.WRITEABLE);
            }

            // Apply read-only status from any history limitations, but don't let this propagate
            // down the tree.
            AccessDenyWriteReason nodeTimeHistoryReason;
            // TIME nodes pass on only their own HISTORY state, so a historical period marks its
            // child nodes but a non-historical period clears the inherited time reason.
            if (node.getDimensionType() == Dimension.DimensionType.TIME) {
                nodeTimeHistoryReason = node.isReadOnly(AccessDenyWriteReason.HISTORY)
                    ? AccessDenyWriteReason.HISTORY : null;
            } else {
                // Non-TIME nodes become read-only when either the filter or the time path makes
                // them historical.
                if (filterHistoryReason != null || timeHistoryReason != null) {
                    node.addReadOnlyReason(AccessDenyWriteReason.HISTORY);
                }
                nodeTimeHistoryReason = timeHistoryReason;
            }

            applyPermissions(node.getChildren(), permissions,
                             permissionResolver, filterHistoryReason, nodeTimeHistoryReason, hierKeys);

            // The pop is done only when this node pushed, which keeps the stack balanced for its
            // siblings.
            if (perm != null) {
                permissions.pop();
            }
        }
    }

    private void addSubtotals(List<SheetHeaderNode> nodes) {
        if (nodes != null) {
            for (SheetHeaderNode node : nodes) {
                if (!node.isLeaf()) {
                    // insert a subtotal node as the first child of leaf-aggregated or subtotaled parents
                    if (HierarchyLineItem.AggregationType.isLeafNode(node.getAggregationType())
                        || node.getSubtotalCode() == SheetTemplateAxis.AxisSubtotalCode.YES_SUBTOTALS) {
                        // The subtotal is a clone with an empty name and key. It reuses an
                        // existing subtotal key or generates a new one. It is inserted first,
                        // before recursion, so the loop over children also visits the subtotal
                        // node, which is a leaf because clone gives it no children.
                        SheetHeaderNode subtotal = node.clone();
                        subtotal.setName("");
                        subtotal.setLiKey("");
                        subtotal.setSubtotalLiKey(node.isSubtotal() ? node.getSubtotalLiKey()
                            : node.generateSubtotalLiKey());
                        node.insertChild(0, subtotal);
                    }
                    addSubtotals(node.getChildren());
                }
            }
        }
    }

    private void processHierarchyAndAggregationFormulas(SheetData sheetData, TimePeriodFinder tpf) {

        // Aggregation formulas for both directions and the aggregation types are handled first;
        // the hierarchy formulas run last, after the history flag is known.
        getAggregationFormulaValues(sheetData, FormulaDirection.COLUMN);
        getAggregationFormulaValues(sheetData, FormulaDirection.ROW);
        processAggregationTypes(sheetData);

        ProjectSheetData projSheetData = sheetData.getProjectSheetData();

        boolean filterMakesHistorical = false;
        List<SheetFilter> filters = projSheetData.getFilters(sheetData.getSheetKey());
        for (SheetFilter f : filters) {
            if (f.getDimensionType() != Dimension.DimensionType.TIME) {
                continue;
            }
            String periodId = f.getPeriodId();
            TimePeriod tp = tpf.getTimePeriodById(periodId);
            if (tp.getEndDate().before(projSheetData.getProject().getAsOfDate())) {
                filterMakesHistorical = true;
            }
            // Only the first TIME filter counts: the sheet becomes historical when that period
            // ends before the project's as-of date.
            break; // only the first time filter is considered.
        }

        getHierarchyFormulaValues(sheetData, tpf, projSheetData.getProject(), FormulaDirection.COLUMN, filterMakesHistorical);
        getHierarchyFormulaValues(sheetData, tpf, projSheetData.getProject(), FormulaDirection.ROW, filterMakesHistorical);
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public SheetHistory getSheetHistory(Project project, int sheetKey, SheetHistoryFilter filter) {
        int projectKey = project.getProjectKey();
        List<SheetFilter> filters = filter.getFilters();
        int iterationKey = filter.getIterationKey();

        // Sheet data is loaded for the project's current iteration; the filter's iteration key
        // only limits the history query below.
        ProjectSheetData projSheetData = getProjectSheetData(project, filter.getFilters(), false,
            project.getCurrentIterationKey(), false);
        SheetData sheetData = projSheetData.getSheetData(sheetKey);

        List<SheetHistoryItem> sheetHistoryItems;

        // A sheet with any no-visibility reason returns an empty history, but it still carries the
        // project and sheet details.
        if (sheetData != null && sheetData.getNoVisibilityReasons() == null) {
            processHierarchyAndAggregationFormulas(sheetData, new TimePeriodFinder());

            List<SheetHistoryItem> calculatedSheetHistoryItems = new ArrayList<>();

            // The three key sets are read by position: index 0 feeds the global-scope query, index
            // 1 limits both queries by period_id, and index 2 feeds the iteration query; a set
            // that is empty skips its part.
            Map<String, Set<int[]>> keysToIndices = sheetData.getKeysToIndices();
            List<Set<String>> dataPointKeys = sheetData.getDataPointKeys();
            String[] dataKeysForRow = sheetData.getRowDataKeys();
            String[] dataKeysForColumn = sheetData.getColumnDataKeys();
            Map<String, SheetHeaderNode> rowAxisDataKeyMap = sheetData.getAxisDataKeyMap();

            /* collect the calculated field values shown in the sheet */
            String[][] data = sheetData.getData();
            // data holds one data point key per cell; i indexes rowDataKeys and j indexes
            // columnDataKeys, so both arrays must match the grid size.
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[i].length; j++) {
                    String dataPointKey = data[i][j];
                    CellValue cell = sheetData.getProjectSheetData().getCellValue(dataPointKey);
                    if (cell != null && !cell.isEmpty()) {
                        String rowId = dataKeysForRow[i];
                        String columnId = dataKeysForColumn[j];
                        SheetHistoryItem calculatedSheetItem = new SheetHistoryItem();
                        // The axis map is looked up by the upper-cased row key, and the result is
                        // used without a null check, so every row key that has a non-empty cell
                        // must be in the map.
                        SheetHeaderNode rowHeaderNode = rowAxisDataKeyMap.get(rowId.toUpperCase());
                        calculatedSheetItem.setRowId(rowId);
                        calculatedSheetItem.setColumnId(columnId);
                        calculatedSheetItem.setDataKey(cell.getDataKey());
                        calculatedSheetItem.setRowIndex(i);
                        calculatedSheetItem.setColumnIndex(j);
                        CellValueDetail cellValueDetail = cell.getValue();
                        if (cellValueDetail != null) {
                            calculatedSheetItem.setCellValue(cellValueDetail.getValue());
                        }
                        calculatedSheetItem.setSource(DataPointValue.DataPointSource.calculatedField);
                        calculatedSheetItem.setFormatType(rowHeaderNode.getFormatType());
                        calculatedSheetItem.setFormatPrecision(rowHeaderNode.getFormatPrecision());
                        calculatedSheetItem.setFormatScale(rowHeaderNode.getFormatScale());
                        calculatedSheetItem.setTimestamp(rowHeaderNode.getUpdatedDate());
                        calculatedSheetItem.setUser(rowHeaderNode.getUpdatedUser());
                        calculatedSheetItem.setScope(DataPointValue.DataPointScope.global);
                        calculatedSheetItem.setType(DataPointValue.DataPointType.formula);

                        calculatedSheetHistoryItems.add(calculatedSheetItem);
                    }
                }
            }

            // build sql as a union query

            String sql = "";
            // iteration overrides
            boolean hasTimeKeys = !dataPointKeys.get(1).isEmpty();
            if (!dataPointKeys.get(2).isEmpty()) {
                sql = "with iterations as (select iteration_sk, iteration_no from project_iteration where project_definition_sk="
                    + projectKey + ")";
                sql += " select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, (select iteration_no from iterations where iterations.iteration_sk=dpv1.iteration_sk) as iteration_no, scope_cd, revision_num, source_cd, property_def_sk";
                sql += " from data_point_value dpv1";
                sql += " where " + Utils.toLists("data_point_key", dataPointKeys.get(2), Utils.VM.Quote);
                sql += " and data_point_value_cd <> '" + DataPointValue.DataPointType.validationError.getCode() + "'";
                if (hasTimeKeys) {
                    sql += " and " + Utils.toLists("period_id", dataPointKeys.get(1), Utils.VM.Quote);
                }
                // Keeps only rows whose iteration belongs to this project, is at or before the
                // requested iteration, and has a project-scope, non-validation value for the same
                // data point key and period.
                sql += " and iteration_sk in (select iteration_sk from data_point_value dpv2"
                    + " where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= "
                    + iterationKey + " and scope_cd = '" + DataPointValue.DataPointScope.project.getCode() + "'"
                    + " and data_point_value_cd <> '" + DataPointValue.DataPointType.validationError.getCode() + "'"
                    + " and dpv1.data_point_key = dpv2.data_point_key"
                    + " and dpv1.period_id = dpv2.period_id)";
            }

            // locked historical data
            Date lockedDate = project.getLastLockDate();
            if (!dataPointKeys.get(0).isEmpty()) {
                // The locked date goes in as a bind parameter, so the "?" is added only when a
                // date exists; the query call below passes it under the same condition.
                String lockedDateWhere = (lockedDate != null) ? " and created_dttm < ?" : "";
                // Joins the global-scope rows onto the iteration rows only when the iteration part
                // was built; otherwise this select is the whole statement.
                if (sql.length() > 0) {
                    sql += " union all ";
                }
                sql += "select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, null as iteration_no, scope_cd, revision_num, source_cd, property_def_sk from data_point_value where scope_cd = '"
                    + DataPointValue.DataPointScope.global.getCode() + "'" + lockedDateWhere
                    + " and data_point_value_cd <> '" + DataPointValue.DataPointType.validationError.getCode() + "'"
                    + " and "
                    + Utils.toLists("data_point_key", dataPointKeys.get(0), Utils.VM.Quote);
                if (hasTimeKeys) {
                    sql += " and " + Utils.toLists("period_id", dataPointKeys.get(1), Utils.VM.Quote);
                }
            }

            // The ordering applies to the whole union, giving the extractor rows grouped by period
            // and key, scope next, then oldest first.
            if (!sql.isEmpty()) {
                sql += " order by period_id asc, data_point_key asc, scope_cd asc, created_dttm asc, data_point_value_cd desc";
            }
            SheetHistoryItemExtractor sheetHistoryItemExtractor = new SheetHistoryItemExtractor(keysToIndices,
                dataKeysForRow, dataKeysForColumn,
                rowAxisDataKeyMap, calculatedSheetHistoryItems);
            // With no key sets there is no SQL and no query runs, so only the calculated items
            // handed to the extractor are returned.
            if (!sql.isEmpty()) {
                if (lockedDate != null) {
                    jdbcTemplate.query(sql, sheetHistoryItemExtractor, new Object[] { lockedDate });
                } else {
                    jdbcTemplate.query(sql, sheetHistoryItemExtractor);
                }
            }

            sheetHistoryItems = sheetHistoryItemExtractor.getSheetHistoryItems();

        } else {
            sheetHistoryItems = new ArrayList<>();
        }

        String projectName = ConfigService.configService.getProject(projectKey).getProjectName();
        SheetHistory sheetHistory = new SheetHistory(projectKey, projectName, filter.getIterationNum(),
            iterationKey, sheetKey, sheetData != null ? sheetData.getSheetName() : null, filters, sheetHistoryItems);

        return sheetHistory;
    }

}

package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.BaseResultSet;
import com.ralnoro.stress.jdbc.IFileResultSet;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.reps.DataLoadMap;
import com.ralnoro.stress.rest.reps.DataLoadMapVariable;
import com.ralnoro.stress.rest.services.DataLoadService;
import com.ralnoro.stress.rest.services.DataLoadService.DataLoadColumn;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements IFileResultSet to do missing and invalid member name validation.
 */
public class DataMapperFromDimMemberNameToLiKey extends BaseResultSet implements IFileResultSet
{
    private static final Log logger = LogFactory.getLog(DataMapperFromDimMemberNameToLiKey.class);

    private IFileResultSet rs;
    private UnmappedRowEventListener unmappedRowEventListener;
    private DataLoadService.DimMemberMappingInfo mapInfo;
    private List<String> lowercaseTargetHeaders;
    private int headerLen;
    private Object[] currentGoodRow;

    private Integer sourceDateColIndex;
    private List<Integer> sourceMeasureIndexes = new ArrayList<Integer>();
    private List<String> sourceMeasureLiKeys = new ArrayList<String>();
    private int currentSourceMeasureNum = -1;
    private int classVarCount;
    private List<Integer> classVarSourceIndexes = new ArrayList<Integer>();
    private List<Map<String, String>> dimMaps = new ArrayList<Map<String, String>>();
    private List<Dimension> dimensions = new ArrayList<Dimension>();
    private int TARGET_MEASURE_DATE_INDEX;
    private int TARGET_PERIOD_TYPE_INDEX;
    private int TARGET_MEASURE_VALUE_INDEX;
    private int TARGET_OPEN_DIM_LIKEY_INDEX;
    private Integer SOURCE_PROPERTY_ID_INDEX;
    private Integer TARGET_PROPERTY_ID_INDEX;
    private Integer SOURCE_COMMENT_INDEX;
    private Integer TARGET_COMMENT_INDEX;
    private int startingTargetDimArrayIndex = -1;
    private String[] sourceHeaders;
    private boolean hasEarlyBoundMeasures;
    private Integer lateBoundSourceMeasureColIndex;
    private int entityDimSourceIndex = -1;

    private int numUserRowsRead;
    private boolean emitRetryErrorOnBadDateFormat;

    public DataMapperFromDimMemberNameToLiKey(DataLoadService.DimMemberMappingInfo mapInfo, DataLoadMap map,
            IFileResultSet rs, UnmappedRowEventListener badRowListener, boolean emitRetryErrorOnBadDateFormat)
    {
        this.mapInfo = mapInfo;
        this.rs = rs;
        this.unmappedRowEventListener = badRowListener;
        this.sourceHeaders = rs.getHeaders();
        this.emitRetryErrorOnBadDateFormat = emitRetryErrorOnBadDateFormat;

        setup();
    }

    private void setup()
    {
        // Every source read in next() goes by column index, so a result set that only reads by
        // name cannot be wrapped.
        if (!rs.supportsReadingColumnsByIndex())
            throw new UnsupportedOperationException("The underlying resultset must support reading columns by index");
        this.lowercaseTargetHeaders = new ArrayList<String>();
        lowercaseTargetHeaders.add(DataLoadColumn.MEASURE_DATE.getCode());
        // Target indexes are 1-based column positions, the list size right after the add, so array
        // access always subtracts 1. For example, the measure date is index 1 and array slot 0.
        this.TARGET_MEASURE_DATE_INDEX = lowercaseTargetHeaders.size();
        lowercaseTargetHeaders.add(DataLoadColumn.PERIOD_TYPE.getCode());
        this.TARGET_PERIOD_TYPE_INDEX = lowercaseTargetHeaders.size();
        lowercaseTargetHeaders.add(DataLoadColumn.MEASURE_VALUE.getCode());
        this.TARGET_MEASURE_VALUE_INDEX = lowercaseTargetHeaders.size();
        boolean oneEarlyBoundMeasureIsLoadable = false;
        List<String> measureVarNames = new ArrayList<String>();
        Map<Integer, DataLoadMapVariable> dimIdToVar = new HashMap<Integer, DataLoadMapVariable>();
        for (DataLoadMapVariable measureVar : mapInfo.varsInData.measureVars)
        {
            String measureVarName = measureVar.getSourceVariableName();
            measureVarNames.add(measureVarName);
            Integer sourceIndex = rs.getColumnIndex(measureVarName);
            if (sourceIndex == null)
                continue;
            if (measureVar.getVisibleMappedMeasureLiKey() != null)
            {
                oneEarlyBoundMeasureIsLoadable = true;
                this.sourceMeasureLiKeys.add(measureVar.getVisibleMappedMeasureLiKey());
                this.sourceMeasureIndexes.add(sourceIndex);
                dimIdToVar.put(measureVar.getDimId(), measureVar);
            } else
            {
                logger.warn("Measure variable/column name " + measureVarName + " is not loadable.");
            }

        }
        // Measure columns exist but none maps to a visible member, so nothing could load. With no
        // measure vars at all, the mapper falls back to a single late-bound measure_value column.
        if (mapInfo.varsInData.measureVars.size() > 0 && !oneEarlyBoundMeasureIsLoadable)
            throw new StressException("services.dataload.map.no.measure.variables.in.data.map.to.visible.dimension.members.fmt.txt", new Object[] { mapInfo.map.getName(), measureVarNames.toString() });
        this.hasEarlyBoundMeasures = oneEarlyBoundMeasureIsLoadable;
        if (hasEarlyBoundMeasures)
        {
            lowercaseTargetHeaders.add(DataLoadColumn.OPEN_DIM_LIKEY.getCode());
            this.TARGET_OPEN_DIM_LIKEY_INDEX = lowercaseTargetHeaders.size();
        } else
        {
            lateBoundSourceMeasureColIndex = rs.getColumnIndex(DataLoadColumn.MEASURE_VALUE.getCode());
        }
        // Unlike the TARGET_* indexes, this is a 0-based array offset. With date, period, value
        // and open-dim headers it is 4, so the first dimension sits in slot 4, which is column 5.
        this.startingTargetDimArrayIndex = lowercaseTargetHeaders.size();
        for (int dimId : mapInfo.dimIdToClassVar.keySet())
        {
            DataLoadMapVariable classVar = mapInfo.dimIdToClassVar.get(dimId);
            Dimension dim = mapInfo.dimIdToDim.get(dimId);
            int sourceIndex = rs.getColumnIndex(classVar.getSourceVariableName());
            // The scenario dimension keeps its own well-known column name, and every other
            // dimension becomes "_dim" plus its id.
            String dimBasedColName = dim.getType() == DimensionType.SCENARIO ? DataLoadColumn.SCENARIO_NAME.getCode() : "_dim" + classVar.getDimId();
            lowercaseTargetHeaders.add(dimBasedColName);
            classVarSourceIndexes.add(sourceIndex);
            dimMaps.add(mapInfo.dimIdToLoadableMemberNameToLiKey.get(dimId));
            // dimIdToVar already holds the dimension ids of the early-bound measures. A class var
            // on the same dimension as a measure, or as another class var, is therefore rejected.
            DataLoadMapVariable prev = dimIdToVar.put(classVar.getDimId(), classVar);
            if (prev != null)
                throw new StressException("services.dataload.data.contains.multiple.mapping.vars.from.same.dim.fmt.txt", new Object[] { prev.getSourceVariableName(), classVar.getSourceVariableName(), dim.getName() });
            if (dim.getType() == DimensionType.ENTITY)
            {
                entityDimSourceIndex = sourceIndex;
            }
            dimensions.add(dim);
        }
        this.classVarCount = mapInfo.dimIdToClassVar.size();
        SOURCE_PROPERTY_ID_INDEX = rs.getColumnIndex(DataLoadColumn.PROPERTY_ID.getCode());
        if (SOURCE_PROPERTY_ID_INDEX != null)
        {
            lowercaseTargetHeaders.add(DataLoadColumn.PROPERTY_ID.getCode());
            TARGET_PROPERTY_ID_INDEX = lowercaseTargetHeaders.size();
        }
        SOURCE_COMMENT_INDEX = rs.getColumnIndex(DataLoadColumn.MEASURE_COMMENT.getCode());
        if (SOURCE_COMMENT_INDEX != null)
        {
            lowercaseTargetHeaders.add(DataLoadColumn.MEASURE_COMMENT.getCode());
            TARGET_COMMENT_INDEX = lowercaseTargetHeaders.size();
        }
        // Optional property-id and comment columns are appended last and only when present in the
        // source, so headerLen varies with the input.
        this.headerLen = lowercaseTargetHeaders.size();
        currentGoodRow = new Object[headerLen];
        // Period type is the same for every row, so it is set once here and never overwritten by
        // next().
        currentGoodRow[TARGET_PERIOD_TYPE_INDEX - 1] = this.mapInfo.dateVar.getMapping();
        String sourceDateColName = this.mapInfo.dateVar.getSourceVariableName();
        this.sourceDateColIndex = rs.getColumnIndex(sourceDateColName);
        if (this.sourceDateColIndex == null)
        {
            // shouldn't happen; should be caught when creating the map info
            throw new RuntimeException("Should have caught the data column missing when creating the map info");
        }
    }

    private boolean doNext() throws SQLException
    {
        boolean hasMore = rs.next();
        if (hasMore)
        {
            numUserRowsRead++;
        }
        return hasMore;
    }

    /**
     * Counts source rows read, including rejected ones, not target rows emitted.
     */
    public int getNumUserRowsRead()
    {
        return numUserRowsRead;
    }

    @Override
    public boolean next() throws SQLException
    {
        boolean hasMore = advanceToNextMeasure();
        boolean currentGoodRowPopulated = false;
        // Each call emits one target row per non-blank early-bound measure in the current source
        // row. For example, with measures A and B, source row 1 yields (row 1, A) and then (row 1,
        // B) before row 2 is read. Rows with a bad date or member are skipped inside this loop, so
        // the caller only ever sees fully mapped rows.
        while (hasMore && !currentGoodRowPopulated)
        {
            currentGoodRowPopulated = true;
            currentGoodRow[TARGET_MEASURE_DATE_INDEX - 1] = rs.getDate(sourceDateColIndex);
            if (rs.wasError() || currentGoodRow[TARGET_MEASURE_DATE_INDEX - 1] == null)
            {
                // Throwing here aborts the whole load so the caller can retry with another date
                // format, instead of reporting the row as unmapped.
                if (emitRetryErrorOnBadDateFormat)
                    throw new DataValidator.StressUnsupportedDateException();
                currentGoodRowPopulated = false;
                this.unmappedRowEventListener.unmappedRowFound(this.rs.getCurrentLineNumber(), new I18NMessage("services.dataload.bad.date.in.column.fmt.txt", new Object[] { rs.getCurrentLineNumber(), this.mapInfo.dateVar.getSourceVariableName() }));
                hasMore = doNext();
                // Moves straight to the new row's first measure. The rest of the rejected row's
                // measures are dropped with it, and the loop then continues without calling
                // advanceToNextMeasure.
                currentSourceMeasureNum = 0;
                continue;
            }
            // In late-bound mode currentSourceMeasureNum is not used, and each source row gives at
            // most one target row.
            Integer sourceMeasureIndex = hasEarlyBoundMeasures ? sourceMeasureIndexes.get(currentSourceMeasureNum) : lateBoundSourceMeasureColIndex;
            String measure = rs.getString(sourceMeasureIndex);
            if (measure != null)
            {
                measure = measure.trim();
                if (measure.length() == 0)
                    measure = null; // prevents users sending in " " for no value
            }
            if (measure == null)
            {
                // skip missing measures
                hasMore = advanceToNextMeasure();
                currentGoodRowPopulated = false;
                continue;
            }
            currentGoodRow[TARGET_MEASURE_VALUE_INDEX - 1] = measure;
            if (hasEarlyBoundMeasures)
            {
                currentGoodRow[TARGET_OPEN_DIM_LIKEY_INDEX - 1] = this.sourceMeasureLiKeys.get(this.currentSourceMeasureNum);
            }
            // On a rejected row the break leaves currentGoodRowPopulated false, so the while loop
            // retries with the newly read row.
            for (int i = 0; i < classVarCount; i++)
            {
                int sourceIndex = this.classVarSourceIndexes.get(i);
                String dimMemberName = rs.getString(sourceIndex);
                if (dimMemberName != null)
                {
                    dimMemberName = dimMemberName.trim();
                    if (dimMemberName.length() == 0)
                        dimMemberName = null;
                }
                if (dimMemberName == null)
                {
                    if (sourceIndex == this.entityDimSourceIndex)
                    {
                        currentGoodRowPopulated = false;
                        String colName = sourceHeaders[sourceIndex - 1];
                        this.unmappedRowEventListener.unmappedRowFound(this.rs.getCurrentLineNumber(), new I18NMessage("services.dataload.missing.entity.dimension.member.fmt.txt", new Object[] { this.rs.getCurrentLineNumber(), colName }));
                        hasMore = doNext();
                        currentSourceMeasureNum = 0;
                        break;
                    }
                    // A blank member in a non-entity dimension is emitted as an empty string. Only
                    // a blank entity member rejects the row.
                    currentGoodRow[startingTargetDimArrayIndex + i] = "";
                    continue;
                }
                Map<String, String> memberNameToLiKey = this.dimMaps.get(i);
                String liKey = memberNameToLiKey.get(dimMemberName);
                // A name missing from the loadable-member map rejects the entire source row, for
                // every measure, not just this measure.
                if (liKey == null)
                {
                    currentGoodRowPopulated = false;
                    Dimension dim = this.dimensions.get(i);
                    this.unmappedRowEventListener.unmappedRowFound(this.rs.getCurrentLineNumber(), new I18NMessage("services.dataload.dimension.member.name.is.not.loadable.fmt.txt", new Object[] { this.rs.getCurrentLineNumber(), dimMemberName, dim.getName() }));
                    hasMore = doNext();
                    currentSourceMeasureNum = 0;
                    break;
                }
                currentGoodRow[startingTargetDimArrayIndex + i] = liKey;
            }

            // Comment and property id are copied after the dimension loop. They are not used to
            // decide whether a row is kept.
            if (SOURCE_COMMENT_INDEX != null)
            {
                currentGoodRow[TARGET_COMMENT_INDEX - 1] = rs.getString(SOURCE_COMMENT_INDEX);
            }

            if (SOURCE_PROPERTY_ID_INDEX != null)
            {
                currentGoodRow[TARGET_PROPERTY_ID_INDEX - 1] = rs.getString(SOURCE_PROPERTY_ID_INDEX);
            }
        }
        return hasMore;
    }

    private boolean advanceToNextMeasure() throws SQLException
    {
        boolean hasMore;
        if (hasEarlyBoundMeasures)
        {
            // The modulo wraps back to the first measure column. Only a wrap to 0 reads a new
            // source row, so the initial value of -1 makes the first call read row 1 at measure 0.
            this.currentSourceMeasureNum = (this.currentSourceMeasureNum + 1) % this.sourceMeasureIndexes.size();
            // if wrapped around to 0, need to do a next
            hasMore = this.currentSourceMeasureNum == 0 ? doNext() : true;
        } else
        {
            hasMore = doNext();
        }

        return hasMore;
    }

    @Override
    public String[] getHeaders()
    {
        return lowercaseTargetHeaders.toArray(new String[lowercaseTargetHeaders.size()]);
    }

    @Override
    public boolean supportsReadingColumnsByIndex()
    {
        return true;
    }

    @Override
    public int getCurrentLineNumber()
    {
        return rs.getCurrentLineNumber();
    }

    @Override
    public String getString(Integer targetColIndex)
    {
        // targetColIndex is a 1-based column index, as returned by getColumnIndex.
        return (String) currentGoodRow[targetColIndex - 1];
    }

    @Override
    public java.sql.Date getDate(Integer targetColIndex)
    {
        return (java.sql.Date) currentGoodRow[targetColIndex - 1];
    }

    @Override
    public boolean isEmptyOrNull()
    {
        return rs.isEmptyOrNull();
    }

    @Override
    public int getColumnCount()
    {
        return this.headerLen;
    }

    /**
     * Rows with read errors are filtered out in next(), so this wrapper never reports one.
     */
    @Override
    public boolean wasError()
    {
        return false;
    }

    @Override
    public boolean wasNull()
    {
        return false;
    }

    @Override
    public Integer getColumnIndex(String colName)
    {
        // The requested name is lowercased before the lookup, so it only matches headers stored in
        // lowercase. The result is a 1-based index, or null if the name is not found.
        int index = this.lowercaseTargetHeaders.indexOf(colName.toLowerCase());
        if (index == -1)
            return null;
        return index + 1;
    }

    @Override
    public int getColumnType(int targetColIndex) throws SQLException
    {
        // the only non-string columns currently in the series of steps are the measure date
        if (targetColIndex == this.TARGET_MEASURE_DATE_INDEX)
            return java.sql.Types.DATE;
        return java.sql.Types.VARCHAR;
    }

}

package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.BaseResultSet;
import com.ralnoro.stress.jdbc.IFileResultSet;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.reps.DataLoadMap;
import com.ralnoro.stress.rest.reps.DataLoadMapVariable;
import com.ralnoro.stress.rest.services.DataLoadService.DataLoadColumn;
import com.ralnoro.stress.rest.services.DataLoadService.HierMember;
import com.ralnoro.stress.rest.services.DataLoadService.HierPathMappingInfo;
import com.ralnoro.stress.rest.services.DataLoadService.HierStructure;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Same concept as {@link DataMapperFromDimMemberNameToLiKey} but it is for mapping
 * hier paths in the data to LiKey's. Each row returned by this result set holds
 * one measure value of the current row of the underlying result set.
 */
public class DataMapperFromHierPathToLiKey extends BaseResultSet implements IFileResultSet
{
    private static final Log logger = LogFactory.getLog(DataMapperFromHierPathToLiKey.class);

    private IFileResultSet rs;
    private UnmappedRowEventListener unmappedRowEventListener;
    private HierPathMappingInfo mapInfo;
    private List<String> lowercaseTargetHeaders;
    private int headerLen;
    private Object[] currentGoodRow;
    private Integer sourceDateColIndex;

    private List<Integer> sourceMeasureIndexes = new ArrayList<Integer>();
    private List<String> sourceMeasureLiKeys = new ArrayList<String>();

    // Will use modulus at times so start declare as -1
    private int currentSourceMeasureNum = -1;

    // These DPV columns are always present in the stream.
    private int TARGET_MEASURE_DATE_INDEX;
    private int TARGET_PERIOD_TYPE_INDEX;
    private int TARGET_MEASURE_VALUE_INDEX;

    // The open dim LiKey is only present if we have any early-mapped measures.
    private int TARGET_OPEN_DIM_LIKEY_INDEX;
    private Integer SOURCE_PROPERTY_ID_INDEX;
    private Integer TARGET_PROPERTY_ID_INDEX;
    private Integer SOURCE_COMMENT_INDEX;
    private Integer TARGET_COMMENT_INDEX;
    
    /**
     * The dim members start at this offset in the targeted result set. This
     * value is set when the constructor is called.
     */
    private int startingTargetDimArrayIndex = -1;
    private boolean hasEarlyBoundMeasures;
    private Integer lateBoundSourceMeasureColIndex;
    private int numUserRowsRead;
    private boolean emitRetryErrorOnBadDateFormat;

    public DataMapperFromHierPathToLiKey(HierPathMappingInfo mapInfo, DataLoadMap map, IFileResultSet rs, UnmappedRowEventListener badRowListener, List<Scenario> projectScenarios, boolean emitRetryErrorOnBadDateFormat)
    {
        this.mapInfo = mapInfo;
        this.rs = rs;
        this.unmappedRowEventListener = badRowListener;
        this.emitRetryErrorOnBadDateFormat = emitRetryErrorOnBadDateFormat;
        setup();
    }

    private void setup()
    {
        if (!rs.supportsReadingColumnsByIndex())
            throw new UnsupportedOperationException("The underlying resultset must support reading columns by index");

        // There is always a date, period type and value column
        lowercaseTargetHeaders = new ArrayList<String>();
        lowercaseTargetHeaders.add(DataLoadColumn.MEASURE_DATE.getCode());
        // Target indexes are 1-based: each is the list size right after its header is added, so
        // date is 1, period type 2 and value 3. Array slots are always index - 1.
        TARGET_MEASURE_DATE_INDEX = lowercaseTargetHeaders.size();

        lowercaseTargetHeaders.add(DataLoadColumn.PERIOD_TYPE.getCode());
        TARGET_PERIOD_TYPE_INDEX = lowercaseTargetHeaders.size();

        lowercaseTargetHeaders.add(DataLoadColumn.MEASURE_VALUE.getCode());
        TARGET_MEASURE_VALUE_INDEX = lowercaseTargetHeaders.size();

        // See if any measures are early bound by searching for them in the
        // input stream. If found, add to 'sourceMeasureIndexes'.
        // This assumes that the calc'd mapping info is already determined
        // that the measure's mapped OpenDim.LiKey is visible to us.
        boolean oneEarlyBoundMeasureIsLoadable = false;

        List<String> measureVarNames = new ArrayList<String>();
        for (DataLoadMapVariable measureVar : mapInfo.varsInData.measureVars)
        {
            String measureVarName = measureVar.getSourceVariableName();
            measureVarNames.add(measureVarName);
            Integer sourceIndex = rs.getColumnIndex(measureVarName);
            if (sourceIndex != null)
            {
                if (measureVar.getVisibleMappedMeasureLiKey() != null)
                {
                    oneEarlyBoundMeasureIsLoadable = true;
                    sourceMeasureLiKeys.add(measureVar.getVisibleMappedMeasureLiKey());
                    sourceMeasureIndexes.add(sourceIndex);
                }
                else
                {// measure variable is not from a visible member
                    logger.warn("Measure variable/column name " + measureVarName + " is not loadable, the mapped dimension member either does not exist or is not visible to this user.");
                }
            }
        }

        // Throw exception if:
        // At least one measure is referenced in the map.
        // None of the early-bound ones found were loadable.
        if (mapInfo.varsInData.measureVars.size() > 0 && !oneEarlyBoundMeasureIsLoadable)
        {
            throw new StressException(
                    "services.dataload.map.no.measure.variables.in.data.map.to.visible.dimension.members.fmt.txt",
                    new Object[]
                    { mapInfo.map.getName(), measureVarNames.toString() });
        }

        hasEarlyBoundMeasures = oneEarlyBoundMeasureIsLoadable;

        // The open dim LiKey column is only needed for early-bound measures,
        // otherwise the measure value comes from the late-bound value column.
        if (hasEarlyBoundMeasures)
        {
            lowercaseTargetHeaders.add(DataLoadColumn.OPEN_DIM_LIKEY.getCode());
            // With early-bound measures this is 4, so the dim columns start at array slot 4;
            // without them they start at slot 3.
            TARGET_OPEN_DIM_LIKEY_INDEX = lowercaseTargetHeaders.size();
        }
        else
        {
            // May be null if the source has no value column; next() then reads the value through a
            // null index.
            lateBoundSourceMeasureColIndex = rs.getColumnIndex(DataLoadColumn.MEASURE_VALUE.getCode());
        }

        // Now for the hier members
        startingTargetDimArrayIndex = lowercaseTargetHeaders.size(); // 0-based array index of the first dim column
        // Target dim columns follow the order of classVarOrderedHierIds; next() relies on the same
        // order through hierNum.
        for (int hierId : mapInfo.classVarOrderedHierIds)
        {
            HierStructure struct = mapInfo.hierIdToStructure.get(hierId);
            lowercaseTargetHeaders.add(struct.targetColumnName);
        }

        // Optional columns - just add the field if the column is present.
        SOURCE_PROPERTY_ID_INDEX = rs.getColumnIndex(DataLoadColumn.PROPERTY_ID.getCode());
        // Property id and comment come after all dim columns, so their target indexes depend on
        // how many hierarchies were added above.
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

        headerLen = lowercaseTargetHeaders.size();
        // One row buffer is reused for every emitted row; stale values stay in slots that a later
        // row doesn't overwrite.
        currentGoodRow = new Object[headerLen];

        // The period type value comes from the map, not from the data,
        // so it is the same for every row and can be set once here.
        currentGoodRow[TARGET_PERIOD_TYPE_INDEX - 1] = mapInfo.dateVar.getMapping();

        // This pseudo RS won't return the date column itself, the date values
        // will always be retrieved from the current row in the underlying rs,
        // so need to keep track of the actual date column index!
        String sourceDateColName = mapInfo.dateVar.getSourceVariableName();
        sourceDateColIndex = rs.getColumnIndex(sourceDateColName);
        // The date column is read straight from the underlying row for every emitted row, so a
        // missing one can't be skipped.
        if (sourceDateColIndex == null) throw new RuntimeException("Should have caught the data column missing when creating the map info");
    }

    /**
     * Counts only rows actually read from the source, not the measure rows emitted from them.
     */
    private boolean doNext() throws SQLException
    {
        boolean hasMore = rs.next();
        if (hasMore) numUserRowsRead++;
        return hasMore;
    }

    public int getNumUserRowsRead()
    {
        return numUserRowsRead;
    }

    /**
     * Emits one row per non-blank measure of a source row. Rows with a bad date, an unmappable
     * hier path or an empty entity are reported to the listener and skipped as a whole. Returns
     * false only when the source is exhausted.
     */
    @Override
    public boolean next() throws SQLException
    {
        boolean hasMore = advanceToNextMeasure();
        boolean currentGoodRowPopulated = false;
        while (hasMore && !currentGoodRowPopulated)
        {
            currentGoodRowPopulated = true;
            // The period type was already populated in setup()
            currentGoodRow[TARGET_MEASURE_DATE_INDEX - 1] = rs.getDate(sourceDateColIndex);
            if (rs.wasError() || currentGoodRow[TARGET_MEASURE_DATE_INDEX - 1] == null)
            {
                // With the retry flag set, a bad date aborts the whole load instead of skipping
                // the row.
                if (emitRetryErrorOnBadDateFormat) throw new DataValidator.StressUnsupportedDateException();
                currentGoodRowPopulated = false;
                unmappedRowEventListener.unmappedRowFound(rs.getCurrentLineNumber(),
                        new I18NMessage("services.dataload.bad.date.in.column.fmt.txt", new Object[]
                        { rs.getCurrentLineNumber(), mapInfo.dateVar.getSourceVariableName() }));
                hasMore = doNext();
                // A new source row always restarts at its first measure.
                currentSourceMeasureNum = 0;
                continue;
            }

            // For early bound measures, read the value from the current measure
            // column, otherwise from the late-bound value column
            Integer sourceMeasureIndex = hasEarlyBoundMeasures ? sourceMeasureIndexes
                    .get(currentSourceMeasureNum) : lateBoundSourceMeasureColIndex;
            String measure = rs.getString(sourceMeasureIndex);
            if (measure != null)
            {
                measure = measure.trim();
                if (measure.length() == 0) measure = null;
            }
            // Always skip empty measures
            if (measure == null)
            {
                // A blank measure skips only this measure; the row's other measures are still
                // tried.
                hasMore = advanceToNextMeasure();
                currentGoodRowPopulated = false;
                continue;
            }
            currentGoodRow[TARGET_MEASURE_VALUE_INDEX - 1] = measure;

            if (hasEarlyBoundMeasures) currentGoodRow[TARGET_OPEN_DIM_LIKEY_INDEX - 1] = sourceMeasureLiKeys
                    .get(currentSourceMeasureNum);

            // Now we have a measure value. Get the LiKey for each member of the hier path
            int hierNum = -1;
            // hierNum counts every hierarchy, mapped or not, so it matches the target column order
            // set up in setup().
            for (int hierId : mapInfo.classVarOrderedHierIds)
            {
                hierNum++;
                boolean hierIsMapped = true;
                HierMember member = null;
                HierStructure hierStruct = mapInfo.hierIdToStructure.get(hierId);
                // Members are matched level by level from the top, each name looked up among the
                // children of the previous match.
                Map<String, HierMember> levelMembers = hierStruct.topMembersByName;
                List<Integer> hierSourceColIndexes = mapInfo.hierIdToSourceDataColIndexes.get(hierId);

                for (int i = 0; i < hierSourceColIndexes.size(); i++)
                {
                    int sourceIndex = hierSourceColIndexes.get(i);
                    String dimMemberName = rs.getString(Integer.valueOf(sourceIndex));
                    if (dimMemberName != null)
                    {
                        dimMemberName = dimMemberName.trim();
                        if (dimMemberName.length() == 0) dimMemberName = null;
                    }

                    if (dimMemberName == null)
                    {
                        // A blank level ends the path:
                        // 1) If non-blank levels follow it, the hier path
                        // can't be mapped.
                        // 2) Otherwise the path found so far is used.

                        if (dimMemberValuesRemainForOneHier(hierSourceColIndexes, i + 1))
                        {
                            hierIsMapped = false;
                            break; // path has a gap, drop out
                        }
                        else
                        {
                            break; // this member was null and so were all
                                   // members beneath it - take segment so far
                        }
                    }

                    // Length > 0, get next member
                    HierMember nextMember = levelMembers.get(dimMemberName);
                    if (nextMember == null)
                    {
                        hierIsMapped = false;
                        break; // member not found
                    }

                    // Ok, good so far, tee up for next member
                    member = nextMember;
                    levelMembers = member.childNameToChild;
                }

                // Did we map the hier?
                if (!hierIsMapped)
                {
                    // The row is skipped, and hasMore now refers to the next source row, whose
                    // date is read on the next pass of the loop.
                    hasMore = unmappableRowFound(hierStruct);
                    currentGoodRowPopulated = false;
                    break;
                }

                // Partial path OK
                if (member != null)
                {
                    // this just goes after the date columns
                    currentGoodRow[startingTargetDimArrayIndex + hierNum] = member.liKey;
                }
                else
                {
                    // member is null - if hier is entity, then error.
                    // Otherwise just drop a blank.
                    if (hierStruct.hdet.getHierarchy().getCode() == Dimension.DimensionType.ENTITY)
                    {
                        hasMore = emptyEntityFound(hierStruct);
                        currentGoodRowPopulated = false;
                        break;
                    }
                    else
                    {
                        currentGoodRow[startingTargetDimArrayIndex + hierNum] = "";
                    }
                }
            }

            // Don't forget comment
            if (SOURCE_COMMENT_INDEX != null)
            {
                currentGoodRow[TARGET_COMMENT_INDEX - 1] = rs.getString(SOURCE_COMMENT_INDEX);
            }

            // Don't forget property id
            if (SOURCE_PROPERTY_ID_INDEX != null)
            {
                currentGoodRow[TARGET_PROPERTY_ID_INDEX - 1] = rs.getString(SOURCE_PROPERTY_ID_INDEX);
            }
        } // end while
        return hasMore;
    }

    private boolean unmappableRowFound(HierStructure hierStruct) throws SQLException
    {
        unmappedRowEventListener.unmappedRowFound(
                rs.getCurrentLineNumber(),
                new I18NMessage("services.dataload.hier.path.not.mapped.fmt.txt", new Object[]
                { rs.getCurrentLineNumber(), hierStruct.hdet.getHierarchy().getName(), hierStruct.hdet.getHierarchy().getVersion() }));
        // Both skip handlers reset to the first measure and read the next source row, discarding
        // the rest of the current row's measures.
        currentSourceMeasureNum = 0;
        return doNext();
    }

    private boolean emptyEntityFound(HierStructure hierStruct) throws SQLException
    {
        unmappedRowEventListener.unmappedRowFound(
                rs.getCurrentLineNumber(),
                new I18NMessage("services.dataload.entity.hier.path.not.mapped.fmt.txt", new Object[]
                { rs.getCurrentLineNumber(), hierStruct.hdet.getHierarchy().getName(), hierStruct.hdet.getHierarchy().getVersion() }));
        currentSourceMeasureNum = 0;
        return doNext();
    }

    /**
     * Checks columns from start to the last one; any non-blank column after a blank level is
     * treated as a gap.
     */
    private boolean dimMemberValuesRemainForOneHier(List<Integer> hierSourceColIndexes, int start)
    {
        // Return true if any remaining columns are non-empty
        for (int i = start; i < hierSourceColIndexes.size(); i++)
        {
            String dimMemberName = rs.getString(hierSourceColIndexes.get(i));
            if (dimMemberName != null)
            {
                dimMemberName = dimMemberName.trim();
                if (dimMemberName.length() == 0) dimMemberName = null;
            }
            if (dimMemberName != null) return true;
        }
        return false;
    }

    /**
     * Advance to the next measure in the current row. If there are no more
     * measures, try to advance to the next row. Returns true if either of these
     * options were successful.
     */
    private boolean advanceToNextMeasure() throws SQLException
    {
        boolean hasMore;
        if (hasEarlyBoundMeasures)
        {
            // Starts at -1, so the first call gives 0 and reads the first row. Example with 3
            // measures: 0 to 1 to 2 to 0, where the wrap reads the next row.
            currentSourceMeasureNum = (currentSourceMeasureNum + 1) % sourceMeasureIndexes.size();
            if (currentSourceMeasureNum == 0)
            // at first measure again
            {
                hasMore = doNext();
            }
            else
            // more measures remain for current row, poll next one
            {
                hasMore = true;
            }
        }
        else
        {// no early bound measures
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

    // These getter methods read from the current good row, not from the underlying rs
    @Override
    public String getString(Integer targetColIndex)
    {
        // Takes a 1-based target column index, as returned by getColumnIndex.
        return (String) currentGoodRow[targetColIndex - 1];
    }

    @Override
    public java.sql.Date getDate(Integer targetColIndex)
    {
        return (Date) currentGoodRow[targetColIndex - 1];
    }

    // ///////////
    // Trivial accessors and delegates here
    // ///////////
    @Override
    public boolean isEmptyOrNull()
    {
        // Want to delegate this to the underlying rs
        return rs.isEmptyOrNull();
    }

    @Override
    public int getColumnCount()
    {
        return headerLen;
    }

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
        // These are all 0-based, but this method is 1-based
        int index = lowercaseTargetHeaders.indexOf(colName.toLowerCase());
        if (index == -1) return null;
        else return index + 1;
    }

    @Override
    public int getColumnType(int targetColIndex) throws SQLException
    {
        // Only the date column is typed as a date; every other column, including the value, is
        // returned as a string.
        if (targetColIndex == TARGET_MEASURE_DATE_INDEX) return Types.DATE;
        else
            return Types.VARCHAR;
    }
}

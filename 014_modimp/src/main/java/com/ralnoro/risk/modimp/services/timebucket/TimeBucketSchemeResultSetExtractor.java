/*
 * Builds time bucket schemes from a result set in which each scheme row repeats once for every
 * time-points row joined to it. The first row of a scheme is mapped by TimeBucketSchemeRepMapper,
 * and every row that carries a unit adds one TimePointsRep to that scheme. Each scheme's time
 * points are then ordered by unit weight. Modeling systems passed in through setModelingSystems
 * are handed to the mapper.
 */
package com.ralnoro.risk.modimp.services.timebucket;

import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimePointsRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Groups joined time bucket scheme rows into scheme representations with their time points.
 *
 */
public class TimeBucketSchemeResultSetExtractor implements ResultSetExtractor<List<TimeBucketSchemeRep>> {
    
    public static final String SK_COLUMN = "time_bucket_scheme_sk";

    /** The time unit column written in database.*/
    private static final String TIME_UNIT_COLUMN = "unit_cd";
    
    /** The range expression column. */
    private static final String RANGE_EXPRESSION_COLUMN = "range_expressions";
    
    /**
     * Keyed by modeling system sk; it affects only the extractData calls made after
     * setModelingSystems has filled it.
     */
    private final Map<Integer, ModelingSystemRep> modelingSystems_ = new HashMap<Integer, ModelingSystemRep>();
    
    @Override
    public List<TimeBucketSchemeRep> extractData(ResultSet rs) throws SQLException,
            DataAccessException {
        // Insertion order keeps schemes in the order their first rows appear, and keying by sk
        // merges the repeated rows.
        final LinkedHashMap<Integer, TimeBucketSchemeRep> mapReps = new LinkedHashMap<Integer, TimeBucketSchemeRep>();
        TimeBucketSchemeRepMapper bucketSchemeRepMapper = new TimeBucketSchemeRepMapper();
        // Without modeling systems set, the mapper reads them from the joined columns.
        if (!modelingSystems_.isEmpty()) {
            bucketSchemeRepMapper.setModelingSystemMap(modelingSystems_);
        }
        // Counts every row, repeated ones included, and is passed to the mapper as the row number.
        int rowNum = 0;
        while (rs.next()) {
            int timeBucketSchemeSk = rs.getInt(SK_COLUMN);
            
            TimeBucketSchemeRep timeBucketSchemeRep;
            if (mapReps.containsKey(timeBucketSchemeSk)) {
                timeBucketSchemeRep = mapReps.get(timeBucketSchemeSk);
            }
            else {
                // Only the first row of each sk is mapped, so scheme columns on later rows with
                // the same sk are ignored.
                timeBucketSchemeRep = bucketSchemeRepMapper.mapRow(rs, rowNum);
                mapReps.put(timeBucketSchemeSk, timeBucketSchemeRep);
            }

            String timeUnit = rs.getString(TIME_UNIT_COLUMN);
            // A NULL unit means the row carries no time points, so nothing is added for it.
            if (!rs.wasNull()) {
                TimePointsRep timePointsRep = new TimePointsRep();
    
                String rangeExpressionStrings = rs.getString(RANGE_EXPRESSION_COLUMN);
                // The joined string is kept whole and also split into one expression per piece
                // between separators.
                String[] rangeExpressionList = rangeExpressionStrings.split(TimePointsRep.RANGE_SEPARATOR);               
                timePointsRep.setRangeExpressionStrings(rangeExpressionStrings);
                timePointsRep.setRangeExpressions(Arrays.asList(rangeExpressionList));
                timePointsRep.setUnit(Interval.valueOf(timeUnit));
                timeBucketSchemeRep.getTimePoints().add(timePointsRep);
            }
            rowNum++;
        }
        for (Integer bucketSchemeKey : mapReps.keySet()) {
            TimeBucketSchemeRep bucketScheme =  mapReps.get(bucketSchemeKey);
            List<TimePointsRep> timePointsReps = bucketScheme.getTimePoints();
            sort(timePointsReps);
        }

        // Copies the values in first-seen order.
        List<TimeBucketSchemeRep> timeBucketSchemeReps = new ArrayList<TimeBucketSchemeRep>(mapReps.values());
        return timeBucketSchemeReps;
    
    }

    
    public void setModelingSystems(List<ModelingSystemRep> modelingSystems) {
        for ( ModelingSystemRep modelingSystemRep : modelingSystems) {
            // A summary copy is stored, not the given object; a later entry with the same sk
            // replaces an earlier one.
            ModelingSystemRep copy = ModelingSystemServiceImpl.createModelingSystemSummary(modelingSystemRep) ;
            modelingSystems_.put(modelingSystemRep.getSk(), copy);
        }
    }
    
    
    /**
     * Sorts ascending by the weight getWeight gives each unit. Collections.sort is stable, so time
     * points with equal weights keep their row order.
     */
    public static void sort(List<TimePointsRep> timePointsReps) {
        Collections.sort(timePointsReps, new Comparator<TimePointsRep>() {
            @Override
            public int compare(TimePointsRep obj1, TimePointsRep obj2) {
                return TimeBucketSchemeServiceImpl.getWeight(obj1.getUnit())
                        - TimeBucketSchemeServiceImpl.getWeight(obj2.getUnit());
            }
        });
    }
}

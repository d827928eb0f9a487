/*
 * Declares loading of global or project data from an InputStream or a FileLoader.FileResultSet,
 * listing of data-load events, direct creation of data point values, and queries for tagged
 * project data and change summaries. Each load call carries the file size, a location type, a data
 * point source and trailing int varargs flags.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.TaggedProjectData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.rest.reps.DataPointChangeSummary;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.Event;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * Service for user data loading and event handling
 */
public interface IDataLoadService {

    void handleGlobalDataAsInputStream(String fileName, InputStream inputStream, long fileSize, DataLoadEventDetail.DataLoadFileLocationType dataLoadFileLocationType, DataPointValue.DataPointSource dataPointSource, int... uploadFlags) throws Exception;
    void handleProjectDataAsInputStream(int projectId, String fileName, InputStream inputStream, long fileSize, DataLoadEventDetail.DataLoadFileLocationType dataLoadFileLocationType, DataPointValue.DataPointSource dataPointSource, int... uploadFlags) throws Exception;
    /**
     * Unlike the stream variants, this one returns the DataPointValue list and takes a
     * filterHidden flag; the uploadFlags varargs may be omitted, which gives an empty array.
     */
    List<DataPointValue> handleProjectDataAsResultSet(int projectId, String fileName, FileLoader.FileResultSet inputResultSet, long fileSize, DataLoadEventDetail.DataLoadFileLocationType dataLoadFileLocationType, boolean filterHidden, DataPointValue.DataPointSource dataPointSource, int... uploadFlags) throws StressValidationException, Exception;
    List<Event> listGlobalDataEvents();
    List<Event> listProjectDataEvents(int projectId);
    List<Event> listProjectDataEvents();
    void createDataPointValues(List<DataPointValue> dpvals);
    List<TaggedProjectData> getTaggedProjectData(int projectId, int iterationNum, boolean includeAdmin) throws StressException;
    /**
     * Takes the since-time as a long together with a collection of data point keys.
     */
    DataPointChangeSummary getDataPointChangeSummarySince(int projectId, long time, Collection<String> dataPointKeys);
}

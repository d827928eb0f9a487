package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.TaggedProjectData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.jdbc.IFileResultSet;
import com.ralnoro.stress.rest.reps.DataLoadMap;
import com.ralnoro.stress.rest.reps.DataPointChangeSummary;
import com.ralnoro.stress.rest.services.dataload.DataLoader;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

public interface IDataLoadService {

	/**
	 * optRefKeys are optional reference keys, and the size is the stream length supplied by the
	 * caller.
	 */
	void handleGlobalDataAsInputStream(String originalFilename, InputStream inputStream, long size, DataLoadEventDetail.DataLoadFileLocationType fileLocationType, DataPointValue.DataPointSource dataPointSource, int... optRefKeys) throws Exception;

	void handleProjectDataAsInputStream(int projectKey, String originalFilename, InputStream inputStream, long size, DataLoadEventDetail.DataLoadFileLocationType fileLocationType, DataPointValue.DataPointSource dataPointSource, int ... optRefKeys) throws Exception;
	
	/**
	 * overwritePrevious controls whether earlier values are replaced; the loaded values are
	 * returned.
	 */
	List<DataPointValue> handleProjectDataAsResultSet(int projectKey, String originalFilename, FileLoader.FileResultSet fileResultSet, long size, DataLoadEventDetail.DataLoadFileLocationType fileLocationType, boolean overwritePrevious, DataPointValue.DataPointSource dataPointSource, int ... optRefKeys) throws StressValidationException, Exception;

	/**
	 * Records an audit event for a data load; rowCount may be null.
	 */
	void auditDataLoad(int projectKey, Collection<Integer> filteredSheetKeys, EventCode eventCode, String originalFilename, DataLoadEventDetail.DataLoadFileLocationType fileLocationType, String loadTitle, long size, Integer rowCount);

	List<Event> listProjectDataEvents(int projectKey);

	/**
	 * This overload lists the events with no project filter.
	 */
	List<Event> listProjectDataEvents();

	List<Event> listGlobalDataEvents();

	void createDataPointValues(List<DataPointValue> list);

	List<TaggedProjectData> getTaggedProjectData(int projectKey, int iterationNum, boolean doAllLevels) throws StressException;

	/**
	 * Returns changes made after the given change version, limited to the listed tenants.
	 */
	DataPointChangeSummary getDataPointChangeSummarySince(int projectKey, long changeVersion, Collection<String> tenants);

	/**
	 * The member names of each dimension the map's classification variables name, with the keys
	 * they load as.
	 */
	DataLoadService.DimMemberMappingInfo calcDimMemberMappingInfo(DataLoadMap map, IFileResultSet rs, List<Scenario> projectScenarios);

	/**
	 * The trees of the hierarchies whose levels the map's classification variables name, and the
	 * data columns of each.
	 */
	DataLoadService.HierPathMappingInfo calcHierPathMappingInfo(DataLoadMap map, IFileResultSet rs, List<Scenario> projectScenarios);

	/**
	 * A loader into the project's data (global data when projectId is null); loadMethod names
	 * the loader class, null picks the database's best.
	 */
	DataLoader createLoader(Integer projectId, String loadMethod);

}

/*
 * Declares service operations on DataLoadMap records: fetching one by name, listing all, creating
 * or updating one from a name, description and input stream, and deleting several by integer key.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.reps.DataLoadMap;

import java.io.InputStream;
import java.util.List;

public interface IDataLoadMapService {
	public DataLoadMap getDataLoadMapByName(String mapName);
	public List<DataLoadMap> listDataLoadMaps();
	public DataLoadMap createDataLoadMap(String mapName, String description,
			InputStream dataLoadMapInputStream);
	public DataLoadMap updateDataLoadMap(int mapKey, String mapName, String description,
			InputStream dataLoadMapInputStream);
	public void deleteDataLoadMaps(List<Integer> mapKeys);
}

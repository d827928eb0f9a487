/*
 * Declares a single export call that takes a project key, a nullable Integer iteration, a file
 * name and path, a key list, fields, a delimiter and a locale string.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.reps.ServerExportedSheetInfo;

import java.util.List;

public interface IDataExportService {

    ServerExportedSheetInfo exportSheetWithResolvedValuesToServer(int projectKey, Integer iterationNum, String fileName, 
            String filepath, List<String> hierLiKeys, String fields, String delimiter, String locale) throws Exception;

}

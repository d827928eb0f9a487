/*
 * Declares one call that exports a sheet of a project to a path on the server.
 */
package com.ralnoro.stress.rest.services;

import java.util.List;

public interface IDataExportService {
        public void exportSheetWithResolvedValuesToServer(int projectId, Integer iterationNum, String sheetName, String pathAndfileName, List<String> series, String outputType, String outputArgs) throws Exception;
}

/*
 * Holds the details of a data export event for Jackson serialization. It carries the type name
 * "dataExport", and fields that are null, such as iterationNum or liKeys, are left out of the
 * output.
 */
package com.ralnoro.stress.rest.services.event;

import java.util.List;

import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonTypeName(value="dataExport")
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class DataExportEventDetail implements IEventDetail
{
    public int          projectId;
    public String       projectName;
    public Integer      iterationNum;
    public String       fromSheetName;
    public String       outputFilename;
    public String       outputFileDirectory;
    public List<String> liKeys;
    public int          dataPointCount;
}

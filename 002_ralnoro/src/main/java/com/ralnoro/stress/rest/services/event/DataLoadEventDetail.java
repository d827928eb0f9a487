/*
 * Carries the details of a data load event as a Jackson bean: callers fill it through setters, and
 * Jackson reads and writes it through the getter and setter pairs. Each field is a wrapper type or
 * a reference, so any of them can be null. The NON_EMPTY inclusion drops null values and empty
 * strings or collections from the written JSON. The "dataLoad" type name is the id Jackson uses
 * for this class when type information is written for the IEventDetail interface it implements.
 */
package com.ralnoro.stress.rest.services.event;

import com.ralnoro.stress.config.bean.DataPointValue;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonTypeName("dataLoad")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class DataLoadEventDetail implements IEventDetail {
    
    /**
     * Where the loaded file was found; Jackson writes and reads these constants by their names, so
     * renaming one changes the JSON.
     */
    public enum DataLoadFileLocationType {
        server,
        client,
        landingArea,
        modelGroupRunLoad,
        archive
    }
    
    private String fileName;
    /**
     * Long rather than Integer, so sizes past about 2 GB fit; null means not recorded and is left
     * out of the JSON.
     */
    private Long fileSize;
    private DataLoadFileLocationType fileLocationType;
    private Integer numRecords;
    private Integer projectId;
    private String projectName;
    private Integer iterationNum;
    /**
     * Held as given, not copied, so later changes to the caller's collection show up here; an
     * empty collection is left out of the JSON, the same as null.
     */
    private Collection<Integer> propertyIds;
    
    private Integer numLoadBatches;
    private String loadMethod;
    private String dataFormat;
    private String dataLoadMapName;
    /**
     * Reuses the source enum from DataPointValue, so this detail reports the same values that
     * class uses.
     */
    private DataPointValue.DataPointSource dataPointSource;

    public DataLoadEventDetail() {}

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public DataLoadFileLocationType getFileLocationType() {
        return fileLocationType;
    }

    public void setFileLocationType(DataLoadFileLocationType fileLocationType) {
        this.fileLocationType = fileLocationType;
    }

    public Integer getNumRecords() {
        return numRecords;
    }

    public void setNumRecords(Integer numRecords) {
        this.numRecords = numRecords;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Integer getIterationNum() {
        return iterationNum;
    }

    public void setIterationNum(Integer iterationNum) {
        this.iterationNum = iterationNum;
    }

    public Collection<Integer> getPropertyIds() {
        return propertyIds;
    }

    /**
     * The lowercase "ids" means a bean property named "propertyids", not "propertyIds"; the
     * annotation pairs this setter with getPropertyIds when reading JSON.
     */
    @JsonProperty("propertyIds")
    public void setPropertyids(Collection<Integer> propertyIds) {
        this.propertyIds = propertyIds;
    }

    public Integer getNumLoadBatches() {
        return numLoadBatches;
    }

    public void setNumLoadBatches(Integer numLoadBatches) {
        this.numLoadBatches = numLoadBatches;
    }

    public String getLoadMethod() {
        return loadMethod;
    }

    public void setLoadMethod(String loadMethod) {
        this.loadMethod = loadMethod;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }

    public String getDataLoadMapName() {
        return dataLoadMapName;
    }

    public void setDataLoadMapName(String dataLoadMapName) {
        this.dataLoadMapName = dataLoadMapName;
    }

    public DataPointValue.DataPointSource getDataPointSource() {
        return dataPointSource;
    }

    public void setDataPointSource(DataPointValue.DataPointSource dataPointSource) {
        this.dataPointSource = dataPointSource;
    }
}

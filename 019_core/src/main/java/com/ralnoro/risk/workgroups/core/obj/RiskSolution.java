/*
 * Describes one installed solution. Its name, installed swc name and twelve byte id are plain
 * fields. Its script directory, directory name and root directory live in a string map keyed by
 * WorkGroupPropertyName property names. The three directory accessors only read and write that
 * map, so getProperties exposes the same values under those keys, along with anything else callers
 * put there.
 */
package com.ralnoro.risk.workgroups.core.obj;

import com.ralnoro.risk.workgroups.core.util.WorkGroupPropertyName;

import java.util.HashMap;
import java.util.Map;

public class RiskSolution {
    protected String name;
    protected String swcName;
    protected String twelveByte;
    /**
     * Store for the directory values. Keys come from WorkGroupPropertyName.getPropertyName(), and
     * callers may add more entries through getProperties.
     */
    protected Map<String, String> properties = new HashMap<String, String>();
    
    /**
     * Local constructor
     * 
     * @param name name of the solution
     * @param swcName the installed swc name
     * @param twelveByte the twelve byte id
     * @param directoryName the solution directory name
     * @param scriptDir the application properties-based values
     * @param rootDir the WORKGROUP_ROOT value
     */
    public RiskSolution(String name, String swcName, String twelveByte, String directoryName, String scriptDir, String rootDir) {
        this.name = name;
        this.swcName = swcName;
        this.twelveByte = twelveByte;

        properties.put(WorkGroupPropertyName.SWC_SOLUTION_SCRIPT_DIR.getPropertyName(), scriptDir);
        properties.put(WorkGroupPropertyName.SWC_SOLUTION_DIR_NM.getPropertyName(), directoryName);
        properties.put(WorkGroupPropertyName.SWC_ROOT_PROPERTY.getPropertyName(), rootDir);
    }

    /**
     * Leaves every field null and the map empty, so the directory getters return null until their
     * setters run.
     */
    public RiskSolution() {
        
    }
    
    public String geName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getSWCName() {
        return this.swcName;
    }

    public void setSWCName(final String name) {
        this.swcName = name;
    }
    
    public String getTwelveByte() {
        return this.twelveByte;
    }
    
    public void setTwelveByte(final String twelveByte) {
        this.twelveByte = twelveByte;
    }
    
    public String getScriptDir() {
        return properties.get(WorkGroupPropertyName.SWC_SOLUTION_SCRIPT_DIR.getPropertyName());
    }
    
    public void setScriptDir(final String scriptDir) {
        properties.put(WorkGroupPropertyName.SWC_SOLUTION_SCRIPT_DIR.getPropertyName(), scriptDir);
    }

    public String getDirectoryName() {
        return properties.get(WorkGroupPropertyName.SWC_SOLUTION_DIR_NM.getPropertyName());
    }
    
    public void setDirectoryName(final String directoryName) {
        properties.put(WorkGroupPropertyName.SWC_SOLUTION_DIR_NM.getPropertyName(), directoryName);
    }

    public String getRootDir() {
        return properties.get(WorkGroupPropertyName.SWC_ROOT_PROPERTY.getPropertyName());
    }

    public void setRootDir(final String rootDir) {
        properties.put(WorkGroupPropertyName.SWC_ROOT_PROPERTY.getPropertyName(), rootDir);
    }
    
    /**
     * Returns the field itself, not a copy, so a put on the result changes what getScriptDir,
     * getDirectoryName and getRootDir return.
     */
    public Map<String, String> getProperties() {
        return this.properties;
    }
}

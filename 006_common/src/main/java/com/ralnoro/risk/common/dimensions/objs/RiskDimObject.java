package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.dimensions.types.RiskDimInheritanceType;
import com.ralnoro.risk.common.dimensions.types.RiskDimObjectType;

import java.util.Date;
import java.util.Map;

/**
 *
 * <p>Interface for all Risk Dimension Objects.</p>
 *
 *
 */
public interface RiskDimObject
{

    /**
     * Returns the object name. An object name can have mixed case, is checked for duplication using case insensitive comparison.
     * @return The object name.
     */
    public String  getName();

    /**
     * Sets the object name. An object name can have mixed case, is checked for duplication using case insensitive comparison.
     * @param name The object name to use.
     */
    public void    setName(String name);

    /**
     * Returns the objects description.
     * @return The objects description.
     */
    public String  getDescription();

    /**
     * Sets the objects description.
     * @param desc The description to use for the object
     */
    public void    setDescription(String desc);

    /**
     * Returns the objects long description.
     * @return The objects long description.
     */
    public String       getLongDescription();

    /**
     * Sets the objects long description.
     * @param longDesc The long description to use for the object
     */
    public void         setLongDescription(String longDesc);

    /**
     * Returns objects last modification date.
     * @return  Objects last modification date.
     */
    public Date         getModificationDate();

    /**
     * Sets the objects last modification date.
     * @param mdate The last modification date for the object.
     */
    public void         setModificationDate(Date mdate);

    /**
     * Returns the objects inheritance value.
     * @return The objects inheritance value.
     */
    public RiskDimInheritanceType getInheritance();

    /**
     * Sets the objects inheritance value.
     * @param inheritType The inheritance value to use.
     */
    public void                   setInheritanceType(RiskDimInheritanceType inheritType);


    /**
     * Returns the objects risk object type.
     * @return The objects risk object type.
     */
    public RiskDimObjectType getRiskObjectType();

    /**
     * Returns the short version of the objects environment name.
     * @return The short version of the objects environment name.
     */
    public String   getEnvironmentShortName();

    /**
     * Sets the short version of the objects environment name.
     * @param name The short version of the objects environment name.
     */
    public void     setEnvironmentShortName(String name);

    /**
     * Returns the environment library name.
     * @return The environment library name.
     */
    public String   getEnvironmentLibraryName();

    /**
     * Sets the environment library name.
     * @param lib The environment library name.
     */
    public void     setEnvironmentLibraryName(String lib);

    /**
     * Returns the environment path
     * @return The environment path
     */
    public String   getEnvironmentPath();

    /**
     * Sets the environment path value.
     * @param path The environment path value.
     */
    public void     setEnvironmentPath(String path);

    
    
    /**
     * Returns the full environmental name for the object as used in the SAS\Risk environment.
     * @return  The full environmental name for the object as used in the SAS\Risk environment.
     */
    public String getEnvironmentFullName();
    /**
     * Converts the SAS/Risk object into a Map<String,Object>
     * @return A Map containing the SAS/Risk object.
     */
    public Map<String,Object>   toMap();

    /**
     * Populates the SAS/Risk object from a Map<String,Object> 
     * @param obj A Map containing the SAS/Risk object to restore.
     */
    public void fromMap(Map<String,Object> obj);
}

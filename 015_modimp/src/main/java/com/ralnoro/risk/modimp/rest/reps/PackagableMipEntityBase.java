package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;

import io.swagger.annotations.ApiModelProperty;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Adds an optional content package to a modeling system entity. The flat package setters let the
 * package be built up one field at a time, creating it lazily on the first non-empty value.
 */
public abstract class PackagableMipEntityBase extends ModelingSystemMipEntityBase
{

    @ApiModelProperty(
             value = "Content package this item belongs to or null",
             readOnly = true)            
    private ContentPackageRep contentPackage;

    /**
     * @return the contentPackage
     */
    public ContentPackageRep getContentPackage()
    {
        return contentPackage;
    }

    /**
     * @param contentPackage the contentPackage to set
     */
    public void setContentPackage(ContentPackageRep contentPackage)
    {
        this.contentPackage = contentPackage;
    }

    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public Integer getContentPackageId()
    { 
        return contentPackage != null ? contentPackage.getSk() : null;
    }

    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public String getContentPackageName()
    { 
        return contentPackage != null ? contentPackage.getName() : null;
    }

    /**
     * Sets the name of the content package, creating the package if needed.
     * Empty names are ignored.
     * 
     * @param packageName the name to set
     */
    public void setContentPackageName(String packageName) {
        // A package is only created for a non-empty name, so null or "" leaves an absent package
        // absent.
        if ( contentPackage == null && StringUtils.isNotEmpty(packageName)) 
        {
            contentPackage = new ContentPackageRep();
        }
        
        // An empty name never clears an existing name; the current value is kept.
        if ( StringUtils.isNotEmpty(packageName))
        {
            contentPackage.setName(packageName);
        }
    }
    
    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public String getContentPackageVersion()
    { 
        return contentPackage != null ? contentPackage.getEntityVersion() : null;
    }

    /**
     * Sets the version of the content package, creating the package if needed.
     * Empty versions are ignored.
     * 
     * @param packageVersion the version to set
     */
    public void setContentPackageVersion(String packageVersion) {
        // Same lazy creation as for the name: only a non-empty version creates the package.
        if ( contentPackage == null && StringUtils.isNotEmpty(packageVersion)) 
        {
            contentPackage = new ContentPackageRep();
        }
        
        if ( StringUtils.isNotEmpty(packageVersion))
        {
            contentPackage.setEntityVersion(packageVersion);
        }

    }

    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public String getContentPackageDevelopedBy()
    { 
        return contentPackage != null ? contentPackage.getDevelopedByOrganization() : null;
    }

    /**
     * Sets the developing organization of the content package; only applies
     * when a content package is already present.
     * 
     * @param developedBy the developedBy to set
     */
    public void setContentPackageDevelopedBy(String developedBy) {
        // Unlike name and version, this never creates a package, so a call made before any name or
        // version is set is silently dropped.
        if ( contentPackage != null && StringUtils.isNotEmpty(developedBy)) 
        {
            contentPackage.setDevelopedByOrganization(developedBy);
        }
    }
    
    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public String getPackageName()
    { 
        // Name and version are joined with no separator, for example "Core" and "1.0" give
        // "Core1.0"; a null part appears as "null".
        return contentPackage != null ? contentPackage.getName() + contentPackage.getEntityVersion() : null;
    }
    

}

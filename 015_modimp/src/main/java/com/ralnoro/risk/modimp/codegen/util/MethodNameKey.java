/*
 * Identifies a generated method by source type, name or id, modeling system and content package,
 * so that keys can be compared and hashed without regard to letter case. The constructor turns
 * absent optional parts into empty strings, which lets equals and hashCode work field by field
 * without null checks.
 */
package com.ralnoro.risk.modimp.codegen.util;

import javax.annotation.Nonnull;

public class MethodNameKey {

    private MethodSourceType sourceType;
    private String nameOrId;
    private String modelingSystemName;
    private String modelingSystemVersion; 
    private String contentPackageName;
    private String contentPackageVersion;
    
    public MethodNameKey(@Nonnull MethodSourceType sourceType, @Nonnull String nameOrId, 
            String modelingSystemName, String modelingSystemVersion, String contentPackageName, String contentPackageVersion) {
        this.sourceType = sourceType;
        this.nameOrId = nameOrId;
        // Null optional parts become empty strings so equals and hashCode can call string methods
        // on each field; a null and an empty value therefore count as the same key.
        this.modelingSystemName = (modelingSystemName == null) ? "" : modelingSystemName;
        this.modelingSystemVersion = (modelingSystemVersion == null) ? "" : modelingSystemVersion;
        this.contentPackageName = (contentPackageName == null) ? "" : contentPackageName;
        this.contentPackageVersion = (contentPackageVersion == null) ? "" : contentPackageVersion;
    }
    
    @Override
    public int hashCode() {
        final int prime = 29;
        int result = 31;
        // Adds the lowercased hash of each field onto 29 * 31 = 899, so keys that differ only in
        // letter case hash alike, matching equals. Because the terms are summed, swapping values
        // between two string fields also leaves the hash unchanged.
        result = prime * result + sourceType.hashCode() + nameOrId.toLowerCase().hashCode() 
                + modelingSystemName.toLowerCase().hashCode() + modelingSystemVersion.toLowerCase().hashCode()
                + contentPackageName.toLowerCase().hashCode() + contentPackageVersion.toLowerCase().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o){
        if (o == null)
            return false;
        if (!(o instanceof MethodNameKey))
            return false;
        MethodNameKey other = (MethodNameKey)o;
        // Source type is compared by identity, while the five string fields ignore letter case.
        // This relies on the non-null sourceType and nameOrId that the constructor requires.
        return (other.sourceType == sourceType) && other.nameOrId.equalsIgnoreCase(nameOrId)
                && other.modelingSystemName.equalsIgnoreCase(modelingSystemName)
                && other.modelingSystemVersion.equalsIgnoreCase(modelingSystemVersion)
                && other.contentPackageName.equalsIgnoreCase(contentPackageName)
                && other.contentPackageVersion.equalsIgnoreCase(contentPackageVersion);
    }
    
    /**
     * Returns nameOrId in its original letter case, even though comparison ignores case.
     */
    public String getMethodName() {
        return nameOrId;
    }
    
    public MethodSourceType getSourceType() {
        return sourceType;
    }
    
    public String getContentPackageName() {
        return contentPackageName;
    }
    
    public String getContentPackageVersion() {
        return contentPackageVersion;
    }

    public String getModelingSystemName() {
        return modelingSystemName;
    }
    
    public String getModelingSystemVersion() {
        return modelingSystemVersion;
    }    
}

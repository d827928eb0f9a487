/*
 * Plain bean for one function that a function set provides: a name and package, a type code, a
 * display type name and two descriptions. It inherits nothing and carries no version, unlike the
 * dataset representations, so every field is set and read only through its own accessors.
 */
package com.ralnoro.risk.modimp.services.directory.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Function provided by the function set")
public class FunctionRep {
	
	/**
	 * The required flags on these annotations only document the API model; nothing in this class
	 * checks that name, package name or type is present.
	 */
	@ApiModelProperty(value = "Function name", required=true)
    private String name;
	
	@ApiModelProperty(value = "Package name", required=true)
    private String packageName;
	
	@ApiModelProperty(value = "Function type", required=true)
    private String type;
	
	@ApiModelProperty(value="Function type name",readOnly=true)
	private String typeName;
	
	@ApiModelProperty("Function description")
    private String description;
	
	@ApiModelProperty("Package description")
    private String packageDescription;

	public String getName() {
        return name;
    }

	public void setName(String name) {
        this.name = name;
    }
	
	public String getPackageName() {
        return packageName;
    }

	public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
	
	public String getDescription() {
        return description;
    }

	public void setDescription(String description) {
        this.description = description;
    }
	
	public String getPackageDescription() {
        return packageDescription;
    }

	public void setPackageDescription(String packageDescription) {
        this.packageDescription = packageDescription;
    }

	public String getType() {
		return type;
	}

	public void setType(String functionType) {
		this.type = functionType;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String functionTypeName) {
		this.typeName = functionTypeName;
	}

	@Override
	public String toString() {
		// Only package name and name appear, e.g. FunctionRep [packageName=p, name=f]; type and
		// descriptions are left out.
		return "FunctionRep [packageName=" + this.packageName + ", name=" + this.name + "]";
	}
}

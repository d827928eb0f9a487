/*
 * One mitigation map entry, pairing a type string with the program used as its method.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

public class MitigationMapItem24 {

	private String type;
    private MipProgram24 method;

	public MitigationMapItem24() {
	}

    public String getType() {
        return type;
    }

    public void setType(String productType) {
        this.type = productType;
    }
	
	public MipProgram24 getMethod() {
		return method;
	}

	public void setMethod(MipProgram24 mitigationMethod) {
		this.method = mitigationMethod;
	}
}

/*
 * Read-only view of a parsed bundle: its run code, post-run code, result query, result fileref and
 * id.
 */
package com.ralnoro.risk.common.mva;

public interface SasCodeBundle {
	
    public String getRunCode();
    
    public String getPostRunCode();
    
    public String getResultQuery();
    
    public String getResultFileref();
    
    public String getId();

}

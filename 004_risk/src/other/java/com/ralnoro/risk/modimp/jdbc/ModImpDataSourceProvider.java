/*
 * Builds the module's data source provider from an Atomikos non-XA data source, handing the
 * superclass a schema-name property key and a default schema name.
 */
package com.ralnoro.risk.modimp.jdbc;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.modinv.jdbc.AbstractDataSourceProvider;

public class ModImpDataSourceProvider extends AbstractDataSourceProvider {
    
    private static final String SCHEMA_NAME_PROPERTY = "com.ralnoro.risk.modimp.schemaName";
    
    private static final String DEFAULT_DEV_SCHEMA = "modimp_data";

    public ModImpDataSourceProvider(AtomikosNonXADataSourceBean dataSource) {            
        
        super(dataSource, SCHEMA_NAME_PROPERTY, DEFAULT_DEV_SCHEMA);
    }  
                
}

/*
 * Builds a JDBC connection on top of a workspace: it asks the workspace for its data service,
 * copies any given connection properties into name/value pairs on a create-data-connection
 * request, and wraps the data-connection service that comes back in a WSConnectionImpl.
 */
package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.data.JdbcConnectionFactory;
import com.ralnoro.svcs.jdbc.ws.WSConnectionImpl;
import com.ralnoro.svcs.workspace.client.DataConnectionServiceInterface;
import com.ralnoro.svcs.workspace.client.DataServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.CreateDataConnection;
import com.ralnoro.svcs.workspace.client.types.DataServiceEventsProfileType;
import com.ralnoro.svcs.workspace.client.types.NameValuePair;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * {@link JdbcConnectionFactory} implementation that creates a JDBC {@link Connection backend JDBC
 * connection} accessed through a {@link WorkspaceServiceInterface workspace/proxy}. The given
 * connection properties are passed on to the workspace's data service as name/value pairs.
 */
public class WorkspaceServiceBasedJdbcConnectionFactory implements JdbcConnectionFactory<WorkspaceServiceInterface>
  {
    //
    // JdbcConnectionFactory impl
    //

    /** Implements the {@link JdbcConnectionFactory} interface. */
    @Override
    public Connection connect(WorkspaceServiceInterface fs, Properties baseConnectionProperties)
            throws Exception
      {
        DataServiceEventsProfileType dsept = new DataServiceEventsProfileType();
        DataServiceInterface dsi = fs.getDataService(dsept);
        CreateDataConnection cdc = new CreateDataConnection();
        // With null properties the request is sent with no property list; an empty Properties
        // object instead sets an empty list.
        if (baseConnectionProperties != null)
          {
            // entrySet covers only entries set directly on this Properties object, so values held
            // in its defaults are not passed on.
            Iterator<Map.Entry<Object, Object>> it = baseConnectionProperties.entrySet().iterator();
            List<NameValuePair> properties = new ArrayList<NameValuePair>();

            while (it.hasNext())
              {
                Map.Entry<Object, Object> entry = it.next();
                // Both casts throw ClassCastException for a non-String key or value, and that
                // exception leaves connect.
                String key = (String)entry.getKey();
                String value = (String)entry.getValue();

                NameValuePair pair = new NameValuePair();
                pair.setName(key);
                pair.setValue(value);
                properties.add(pair);
              }

            cdc.setProperties(properties);
          }
        DataConnectionServiceInterface dcsi = dsi.createDataConnection(cdc);

        // Each call creates a new data connection on the service.
        return new WSConnectionImpl(dcsi);
      }
  }

/*
 * Checks with Jackson that the location options of a work group come back unchanged after the
 * group is written to JSON and read back.
 */
package com.ralnoro.risk.workgroups.api.json;

import static org.junit.Assert.assertEquals;

import com.ralnoro.risk.workgroups.api.WorkGroupDetails;

import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class SimpleJsonTest {

    @Test
    public void locationOptionsOfAWorkGroupSurviveARoundTrip() throws Exception {
        WorkGroupDetails group = new WorkGroupDetails();
        group.setId("Risk");
        Map<String, String> options = Collections.singletonMap("server", "compute");
        group.getLocationDefinition().setOptions(options);

        ObjectMapper mapper = new ObjectMapper();
        // Map equality compares entries, so the map that is read may be of another class as long
        // as it holds server=compute.
        WorkGroupDetails read = mapper.readValue(mapper.writeValueAsString(group), WorkGroupDetails.class);
        assertEquals(options, read.getLocationDefinition().getOptions());
    }
}

// Stand-in for the compute server's events profile (which events a service reports; none here).
package com.ralnoro.svcs.workspace.client.types;

public class DataServiceEventsProfileType {
}

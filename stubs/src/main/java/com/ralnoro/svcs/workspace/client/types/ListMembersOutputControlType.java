// Stand-in for the compute server's options of a directory listing (none are used here).
package com.ralnoro.svcs.workspace.client.types;

public class ListMembersOutputControlType {
}

// Stand-in for the compute server's data service: request to delete a member (table) of a library.
package com.ralnoro.svcs.workspace.client.types;

public class DeleteMember {

  private String memberName;

  public String getMemberName() { return memberName; }
  public void setMemberName(String memberName) { this.memberName = memberName; }
}

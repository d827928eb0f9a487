// Stand-in for the platform's identity service client: how group members are listed (directly, here).
package com.ralnoro.svcs.identity.client;

public class MembershipOptions {
}

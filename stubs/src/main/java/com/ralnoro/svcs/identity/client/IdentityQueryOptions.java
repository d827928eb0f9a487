// Stand-in for the platform's identity service client: options of a query of identities (none here).
package com.ralnoro.svcs.identity.client;

public class IdentityQueryOptions {
}

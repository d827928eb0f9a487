// Stand-in for the platform's authentication client (sign-in service); the pages only look it up.
package com.ralnoro.svcs.authentication.client;

public interface AuthenticationServiceInterface {
}

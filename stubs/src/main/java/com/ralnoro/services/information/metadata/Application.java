// Stand-in for the platform's metadata: an application, a software component that users run.
package com.ralnoro.services.information.metadata;

public interface Application extends SoftwareComponentInterface {
}

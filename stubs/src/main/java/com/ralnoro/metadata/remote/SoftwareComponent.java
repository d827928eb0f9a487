// Stand-in for the platform's metadata client: a software component entity of the metadata repository.
package com.ralnoro.metadata.remote;

import java.util.ArrayList;
import java.util.List;

public class SoftwareComponent {

    private final List<Object> implementedObjects = new ArrayList<Object>();

    /** The components this one implements (its parents), first the nearest. */
    public List<Object> getImplementedObjects() {
        return implementedObjects;
    }
}

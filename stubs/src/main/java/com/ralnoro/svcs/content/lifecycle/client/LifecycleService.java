// Stand-in for the platform's content lifecycle client: moves and renames content objects.
package com.ralnoro.svcs.content.lifecycle.client;

import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.folder.client.Folder;
import com.ralnoro.svcs.content.framework.client.ObjectExistsException;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.framework.client.ValidationException;

import java.util.List;

public interface LifecycleService {

    boolean moveObject(ObjectIdentity object, Folder parent)
        throws ObjectNotFoundException, ObjectExistsException, ValidationException;

    boolean renameObject(ObjectIdentity object, String name)
        throws ObjectNotFoundException, ObjectExistsException, ValidationException;

    List<OperationName> getSupportedOperations(long objectTypeId) throws ObjectNotFoundException;
}

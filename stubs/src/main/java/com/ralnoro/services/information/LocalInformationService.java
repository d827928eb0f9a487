// Stand-in for the platform's information (metadata) service: makes new objects in the local metadata server; it holds no folders.
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserContextInterface;

public class LocalInformationService implements InformationServiceInterface {

  /** There are no folders here. */
  public Object getObjectByPath(UserContextInterface user, PathUrl path) {
    return null;
  }

  public MetadataInterface newMetadata(String id, String name, RepositoryInterface repository, String type)
      throws ServiceException {
    if (!(repository instanceof LocalMetadataServer)) {
      throw new ServiceException("Objects can be made only in the local metadata server");
    }
    return ((LocalMetadataServer) repository).create(type, name);
  }

  /** One repository, the foundation one. */
  public java.util.List getReposDefs() {
    return java.util.Collections.singletonList(new RepositoryDef("Foundation"));
  }

  /** There is no repository to connect to here. */
  public RepositoryInterface connect(UserContextInterface user, RepositoryDef repository) throws ServiceException {
    throw new ServiceException("The local information service connects to no repository");
  }
}

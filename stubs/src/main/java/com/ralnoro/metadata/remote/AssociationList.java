// Stand-in for the platform's metadata entities: the objects an association of an entity holds.
package com.ralnoro.metadata.remote;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class AssociationList extends ArrayList {
  private static final long serialVersionUID = 1L;
}

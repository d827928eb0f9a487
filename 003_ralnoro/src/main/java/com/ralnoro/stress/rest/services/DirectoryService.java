/*
 * Deprecated implementation of IDirectoryService that declares no members.
 */
package com.ralnoro.stress.rest.services;

@Deprecated
public class DirectoryService implements IDirectoryService {

}

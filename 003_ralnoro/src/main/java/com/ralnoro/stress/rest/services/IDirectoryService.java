package com.ralnoro.stress.rest.services;

/**
 * Service for directory searches
 */
@Deprecated
public interface IDirectoryService {
}

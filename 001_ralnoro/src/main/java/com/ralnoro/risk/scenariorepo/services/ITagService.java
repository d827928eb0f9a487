package com.ralnoro.risk.scenariorepo.services;

import java.util.List;

public interface ITagService
  {
  /**
   * Retrieve the tags for a particular scenario.
   * @param scenId the Scenario identification number
   */
  public List<String> getTags(int scenId);

  /**
   * Add a new tag for a particular scenario.
   * @param scenId the Scenario identification number
   * @param tag the tag to add
   */
  public void addTag(int scenId, String tag);

  /**
   * Delete a tag from a particular scenario.
   * @param scenId the Scenario identification number
   * @param tag the tag to delete
   */
  public void deleteTag(int scenId, String tag);
  }

// Stand-in for the platform's prompt values: the values held by a prompt group.
package com.ralnoro.prompts;

import com.ralnoro.prompts.groups.PromptGroupInterface;

public class PromptValues implements PromptValuesInterface {

  private final PromptGroupInterface promptGroup;

  public PromptValues(PromptGroupInterface promptGroup) {
    this.promptGroup = promptGroup;
  }

  @Override
  public PromptGroupInterface getPromptGroup() {
    return promptGroup;
  }
}

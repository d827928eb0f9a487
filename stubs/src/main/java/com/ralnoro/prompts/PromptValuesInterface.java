// Stand-in for the platform's prompt values: the values of a prompt group.
package com.ralnoro.prompts;

import com.ralnoro.prompts.groups.PromptGroupInterface;

public interface PromptValuesInterface {

  PromptGroupInterface getPromptGroup();
}

package com.ralnoro.risk.modimp.services.directory.reps;

/**
 * Possible values for library categories.
 */
public enum LibraryCategory {
    /**
     * LIBREF represents the current contents of a provided SAS library reference.
     */
    libref,
    /**
     * FOLDER represents the current contents of a folder.
     */
    folder;
}

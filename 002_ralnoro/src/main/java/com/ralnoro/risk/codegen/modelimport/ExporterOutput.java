package com.ralnoro.risk.codegen.modelimport;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a model export wrote: the folder on the compute server and the files in it, in order.
 */
public class ExporterOutput {

    public String outputDirectory;

    /**
     * The list starts empty, not null, so names can be added at once.
     */
    public List<String> exportedFilenames = new ArrayList<String>();
}

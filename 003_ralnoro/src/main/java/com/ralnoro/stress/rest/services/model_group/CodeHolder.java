/*
 * Pairs a code string, which starts empty, with a list of log messages that starts empty.
 */
package com.ralnoro.stress.rest.services.model_group;

import java.util.ArrayList;
import java.util.List;

public class CodeHolder
{
    public String       code    = "";
    public List<String> logMsgs = new ArrayList<String>();
}

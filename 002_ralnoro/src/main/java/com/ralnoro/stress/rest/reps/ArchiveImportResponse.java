/*
 * Carries the outcome of importing an archive. It holds a text log, the archive objects sorted
 * into created, updated and reused lists, a committed flag, and whether the archive held global
 * data. It also collects localized messages about differing objects, grouped by object type.
 * Callers fill it through addLogLine and addDiffMsg during the import, then it is serialized whole
 * as the response.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ArchiveImportResponse {
	public StringBuilder log = new StringBuilder();
	
	public List<ArchObj> createdObjs = new ArrayList<ArchObj>();
	public List<ArchObj> updatedObjs = new ArrayList<ArchObj>();

    public List<ArchObj> reusedObjsOnSystem = new ArrayList<ArchObj>(); //imported, but already present in equivalent form on the system

    public boolean committed = false;

    private boolean globalDataExistsInArchive = false;
    
    
    
    /**
     * Maps an object type to its difference messages, kept in the order they were added.
     */
    private Map<String, List<String>> msgsForDifferentObjectsByType = new HashMap<String, List<String>>();
    
    @JsonIgnore
    public void addDiffMsg(String type, I18NMessage msg, Locale locale) {
        // Renders the message in the given locale when called, so only the text is kept. The list
        // for a type is created the first time that type is seen. Jackson ignores this method.
        String message = msg.getMessage(locale);
        List<String> curMsgs = msgsForDifferentObjectsByType.get(type);
        if(curMsgs == null) {
            curMsgs = new ArrayList<String>();
            msgsForDifferentObjectsByType.put(type, curMsgs);
        }
        curMsgs.add(message);
    }

	public void addLogLine(String s) {
		// Appends a newline after each line, so getLog yields the lines separated and terminated
		// by newlines.
		log.append(s).append('\n');
	}

	public String getLog() {
		return log.toString();
	}
	public void setLog(String s) {
		// Replaces the log, treating null as empty text.
		this.log = new StringBuilder((s == null)? "" : s);
	}

	public List<ArchObj> getCreatedObjs() {
		return createdObjs;
	}

	public void setCreatedObjs(List<ArchObj> createdObjs) {
		this.createdObjs = createdObjs;
	}

	public List<ArchObj> getUpdatedObjs() {
		return updatedObjs;
	}

	public void setUpdatedObjs(List<ArchObj> updatedObjs) {
		this.updatedObjs = updatedObjs;
	}

	public List<ArchObj> getReusedObjsOnSystem() {
		return reusedObjsOnSystem;
	}

	public void setReusedObjsOnSystem(List<ArchObj> reusedObjsOnSystem) {
		this.reusedObjsOnSystem = reusedObjsOnSystem;
	}

	public boolean getCommitted() {
		return committed;
	}

	public void setCommitted(boolean committed) {
		this.committed = committed;
	}

    public boolean isGlobalDataExistsInArchive() {
        return globalDataExistsInArchive;
    }

    public void setGlobalDataExistsInArchive(boolean globalDataExistsInArchive) {
        this.globalDataExistsInArchive = globalDataExistsInArchive;
    }

    public Map<String, List<String>> getMsgsForDifferentObjectsByType() {
        return msgsForDifferentObjectsByType;
    }

    public void setMsgsForDifferentObjectsByType(Map<String, List<String>> map) {
        msgsForDifferentObjectsByType = map;
    }

    @Override
	public String toString() {
		return Utils.toLogString(this);
	}
}

/*
 * Holds one archived file's manifest key and integer id, and orders entries by that key. Jackson
 * skips the key, so only the id is written to JSON.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ArchFileMetaPersisted implements Comparable<ArchFileMetaPersisted> {
	@JsonIgnore private String manifestKey;
	
	private int				   inid;
	
	public ArchFileMetaPersisted() {
	}
	
	public ArchFileMetaPersisted(int inid) {
		this.inid = inid;
	}
	
	@JsonIgnore public String getInnerFilename() {
		// Drops the first nine characters, the length of "FileMeta.", without checking that the
		// prefix is there. For example, "FileMeta.rates.csv" gives "rates.csv". The key must be
		// set first.
		return manifestKey.substring("FileMeta.".length());
	}
	
	public int getInid() {
		return inid;
	}

	public void setInid(int inid) {
		this.inid = inid;
	}

	public String getManifestKey() {
		return manifestKey;
	}

	public void setManifestKey(String manifestKey) {
		this.manifestKey = manifestKey;
	}
	
	@Override
	public String toString() {
		return Utils.toLogString(this);
	}

	@Override
	public int compareTo(ArchFileMetaPersisted that) {
		// Orders entries by plain string comparison of manifest keys, so both keys must be
		// non-null.
		return this.manifestKey.compareTo(that.manifestKey);
	}
}

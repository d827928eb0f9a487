// Stand-in for the compute server's log client: the kind of a log line.
package com.ralnoro.svcs.saslog.client.types;

public enum LineTypeEnum {
  NORMAL, ERROR, WARNING, NOTE, SOURCE, TITLE, BYLINE, FOOTNOTE, MESSAGE
}

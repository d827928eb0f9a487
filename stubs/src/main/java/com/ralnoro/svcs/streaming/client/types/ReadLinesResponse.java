// Stand-in for the compute server's text stream: the lines read (none at the end).
package com.ralnoro.svcs.streaming.client.types;

public class ReadLinesResponse {

  private ArrayOfStringsType textLines;

  public ArrayOfStringsType getTextLines() { return textLines; }
  public void setTextLines(ArrayOfStringsType textLines) { this.textLines = textLines; }
}

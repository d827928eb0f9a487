// Stand-in for the compute server's text stream: lines to write.
package com.ralnoro.svcs.streaming.client.types;

public class WriteLines {

  private ArrayOfStringsType textLines;

  public ArrayOfStringsType getTextLines() { return textLines; }
  public void setTextLines(ArrayOfStringsType textLines) { this.textLines = textLines; }
}

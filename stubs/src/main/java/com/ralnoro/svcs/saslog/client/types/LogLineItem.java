// Stand-in for the compute server's log client: one line of a program log.
package com.ralnoro.svcs.saslog.client.types;

public class LogLineItem {
  private String applicationName;
  private String carriageControl;
  private String line;
  private int lineNumber;
  private LineTypeEnum lineType;
  private String messageType;

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getCarriageControl() {
    return carriageControl;
  }

  public void setCarriageControl(String carriageControl) {
    this.carriageControl = carriageControl;
  }

  public String getLine() {
    return line;
  }

  public void setLine(String line) {
    this.line = line;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  public void setLineNumber(int lineNumber) {
    this.lineNumber = lineNumber;
  }

  public LineTypeEnum getLineType() {
    return lineType;
  }

  public void setLineType(LineTypeEnum lineType) {
    this.lineType = lineType;
  }

  public String getMessageType() {
    return messageType;
  }

  public void setMessageType(String messageType) {
    this.messageType = messageType;
  }
}

/*
 * Pairs a message text with a warning flag. Both are fixed by the constructor and only read
 * afterwards.
 */
package com.ralnoro.risk.common.regrpt.rptrend;

public class ErrorMsg {

	private String message;
	private boolean isWarning;

	public ErrorMsg(String passedMessage, boolean passedIsWarning) {
		this.message = passedMessage;
		this.isWarning = passedIsWarning;
	}

	public String getMessage() {
		return message;
	}

	public boolean isWarning() {
		return isWarning;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ErrorMsg [message=");
		builder.append(message);
		builder.append(", isWarning=");
		builder.append(isWarning);
		builder.append("]");
		return builder.toString();
	}


}

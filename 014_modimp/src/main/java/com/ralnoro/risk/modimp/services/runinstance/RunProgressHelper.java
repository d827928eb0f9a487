/*
 * Turns a stored execution progress key into a localized progress message. getRunProgressMessage
 * drops null keys and completion keys of running tasks. It passes the rest to decodeProgressKey,
 * which splits the key on "::" into a message id, a step and a total. The id is mapped through
 * Constants.PROGRESS_MSG_KEYS to a Messages key, and a locale-formatted step count is filled into
 * that text.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.util.Constants;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.text.NumberFormat;

import javax.annotation.Nullable;

/**
 * Utility class to return various run progress messages.
 */
public class RunProgressHelper {

	/**
	 * Returns a localized run progress message.
	 */
	public synchronized String getRunProgressMessage(final int runInstanceId,
			final String runInstanceName, ExecutionStatus execStatus, String executionProgressKey) {


		// Keys that get past these checks go to decodeProgressKey with a null default, so a
		// pattern ending in ".fmt" also yields null.
		if (executionProgressKey != null) {
			// a running task whose progress key already reports completion has no progress message
			if (execStatus == ExecutionStatus.running && executionProgressKey.startsWith("completed::")) {
				return null;
			} 

			final String progressMsg = decodeProgressKey(executionProgressKey, null);	
			return progressMsg;
		} else {
			return null;
		}
	}
	
	private String decodeProgressKey(final String progressMsgKey, @Nullable final String defaultMessage) {
		if (progressMsgKey == null) {
			return null;
		}
		if (progressMsgKey.indexOf("::") == -1) {
			return progressMsgKey;
		}

		// Decode key string
		String formatString = null;
		int stepVal = 0;
		int totalVal = 0;
		// The key has the form id[::step[::total]]; split drops trailing empty strings, so "::"
		// gives an empty array (null below) and "id::" leaves step and total at 0.
		final String[] sourceStrings = progressMsgKey.split("::");
		if (sourceStrings.length > 0) {
			formatString = Constants.PROGRESS_MSG_KEYS.get(sourceStrings[0]);
			if (formatString == null) {
				return null;
			}
			final String formattedString = Messages.getString(formatString);
			// A null lookup, or one that only echoes the key back, means no localized text exists,
			// so no message is produced.
			if ((formattedString == null) || formattedString.equals(formatString)) {
				return null;
			}

			// Return default message if the localized text is still an unresolved format key
			if (formattedString.endsWith(".fmt")) {
				return defaultMessage;
			}

			if ((sourceStrings.length > 1)) {
				try {
					stepVal = Integer.parseInt(sourceStrings[1]);
				} catch (final NumberFormatException nfe) {
					stepVal = 0;	
				}
				
				if (sourceStrings.length > 2) {
					try {
						totalVal = Integer.parseInt(sourceStrings[2]);
					} catch (final NumberFormatException nfe) {
						totalVal = 0;	
					}
				}
			}
		} else {
			return null;
		}
		// Step and total are formatted in the session's locale, so 1234 may render with a grouping
		// separator; getSession() must not return null here.
		final NumberFormat formatter = NumberFormat.getNumberInstance(RiskSessionHolder.getSession().getLocale());
		String stepMsg = Messages.getString("Execution.Progress.Msg.step_of_step.fmt");
		stepMsg = MessageFormat.format(stepMsg, formatter.format(stepVal), formatter.format(totalVal));
		return MessageFormat.format(Messages.getString(formatString), stepMsg);
	}
}

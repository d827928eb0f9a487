package com.ralnoro.risk.output.data;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date to be written to a report with the format to show it in.
 */
public class DateAndFormat {
	private final Date date;
	private final String dateFormat;

	public DateAndFormat(Date date, String dateFormat) {
		this.date = date;
		this.dateFormat = dateFormat;
	}

	public Date getDate() {
		return date;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	/** The date in its format, for outputs that write text. */
	@Override
	public String toString() {
		// A null date prints as empty text. A null pattern or a malformed pattern throws.
		return date == null ? "" : new SimpleDateFormat(dateFormat).format(date);
	}
}

package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

/**
 * Where an event mapping takes its input from: an event column, a text constant or a number
 * constant.
 */
public enum EventInputType implements EnumWithCode<EventInputType, String> {
	COL("COL"),
	TXT("TXT"),
	NUM("NUM");

	private String code;

	private EventInputType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static EventInputType valueOfCode(String code) {
		// An unknown code yields null rather than an exception, so callers must check the result.
		return Utils.valueOfCode(code, EventInputType.values(), null);
	}
}

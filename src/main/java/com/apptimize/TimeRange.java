/*
 * Holds a Serializable start, end and elapsed value and can render all three into a new
 * JSONObject. The constructor stores elapsed as given and does not derive it from start and end.
 */
package com.apptimize;

import java.io.Serializable;

import lombok.SneakyThrows;
import org.json.JSONObject;

public class TimeRange implements Serializable {
	private final long start;
	private final long end;
	private final long elapsed;

	TimeRange(long start, long end, long elapsed) {
		this.start = start;
		this.end = end;
		this.elapsed = elapsed;
	}

	@SneakyThrows
	JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("", start);
		json.put("", end);
		json.put("", elapsed);
		return json;
	}

	long getStart() {
		return start;
	}

	long getEnd() {
		return end;
	}

	long getElapsed() {
		return elapsed;
	}
}

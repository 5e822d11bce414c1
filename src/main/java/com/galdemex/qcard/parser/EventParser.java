/*
 * Turns an event-status JSON object into an Event and stops early when the server reports failure.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class EventParser extends AbstractParser<Event> {

	@Override
	public Event parse(JSONObject json) throws JSONException {
		Event event = new Event();
		if (json.has("state")) {
			boolean state = json.getBoolean("state");
			event.setState(state);
			// With a false state, the description and the remaining join count are never read and
			// keep their defaults. With no "state" key at all, parsing goes on as if it had
			// succeeded.
			if (!state) {
				return event;
			}
		}
		if (json.has("description")) {
			event.setDesc(json.getString("description"));
		}
		if (json.has("available_join_cnt")) {
			event.setRemainCount(json.getInt("available_join_cnt"));
		}
		return event;
	}

}

/*
 * Maps a JSON reply onto a Ticket, reading "result" and "expire_time" as strings whenever they are
 * present.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Ticket;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketParser extends AbstractParser<Ticket> {

	@Override
	public Ticket parse(JSONObject object) throws JSONException {
		Ticket ticket = new Ticket();
		if (object.has("state")) {
			boolean state = object.getBoolean("state");
			ticket.setState(state);
			// On a false state only the state is set; when state is absent, parsing continues as
			// if it had succeeded.
			if (!state) {
				return ticket;
			}
		}
		if (object.has("result")) {
			ticket.setResult(object.getString("result"));
		}
		if (object.has("expire_time")) {
			ticket.setExpireTime(object.getString("expire_time"));
		}

		return ticket;
	}

}

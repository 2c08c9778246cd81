/*
 * Stand-in for the Testin crash-report SDK (a reporting service that cannot be had here): one
 * entry of a report upload, {"type":…,"body":{…}}.
 */
package com.testin.agent.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPayload {
	private String type;
	private JSONObject body;

	public void setType(String type) {
		this.type = type;
	}

	public void setBody(JSONObject body) {
		this.body = body;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("body", body);
		} catch (JSONException e) {
			// only a non-finite number throws, and none is put
		}
		return json;
	}
}

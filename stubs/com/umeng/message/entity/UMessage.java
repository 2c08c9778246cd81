/*
 * Stand-in for the Umeng push SDK (a push service that cannot be had here): one push message,
 * read from the JSON a push carries in its intent's "body" extra:
 * {"msg_id":"…","title":"…","text":"…","custom":"…","extra":{"key":"value",…}}
 * (extra values are kept as strings; a missing key reads "" or an empty map).
 */
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
	public String msg_id;
	public String title;
	public String text;
	public String custom;
	public Map<String, String> extra = new HashMap<String, String>();

	public UMessage(JSONObject json) {
		// Only these five fields are read; Umeng's UMessage carries more, such as ticker and
		// after_open.
		msg_id = json.optString("msg_id");
		title = json.optString("title");
		text = json.optString("text");
		custom = json.optString("custom");
		JSONObject ex = json.optJSONObject("extra");
		if (ex != null) {
			for (Iterator<String> it = ex.keys(); it.hasNext();) {
				String key = it.next();
				extra.put(key, ex.optString(key));
			}
		}
	}
}

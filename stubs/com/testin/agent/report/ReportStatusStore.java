/*
 * Stand-in for the Testin crash-report SDK (a reporting service that cannot be had here): the
 * reports stored by {@link CrashStorage#save} while they could not be sent. They go out with
 * the next report as one "stored" entry, and are deleted once the server has taken them.
 */
package com.testin.agent.report;

import android.content.Context;

import com.testin.agent.base.Logger;
import com.testin.agent.model.JsonPayload;
import com.testin.agent.util.CrashStorage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReportStatusStore {
	private final Context context;
	private final List<File> pending = new ArrayList<File>();

	public ReportStatusStore(Context context) {
		this.context = context;
	}

	/** The stored reports, {"type":"stored","body":{"reports":[…]}}; null when none is stored. */
	public JsonPayload getSubmitBody() {
		JSONArray reports = new JSONArray();
		pending.clear();
		for (File f : CrashStorage.storedFiles(context)) {
			JSONObject report = CrashStorage.read(f);
			if (report != null) {
				reports.put(report);
				pending.add(f);
			}
		}
		if (pending.isEmpty()) {
			return null;
		}
		JsonPayload payload = new JsonPayload();
		payload.setType("stored");
		try {
			payload.setBody(new JSONObject().put("reports", reports));
		} catch (Exception e) {
			return null;
		}
		return payload;
	}

	/** The server took the stored reports: index -1 deletes all of them, else the one at index. */
	public void onSubmitSuccess(int index) {
		for (int i = 0; i < pending.size(); i++) {
			if (index == -1 || index == i) {
				pending.get(i).delete();
			}
		}
	}

	/** The stored reports stay for the next send. */
	public void onSubmitFailure(int index) {
		Logger.warn("ReportStatusStore", "stored reports not taken, kept: " + pending.size());
	}
}

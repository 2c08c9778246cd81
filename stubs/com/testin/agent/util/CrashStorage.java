/*
 * Stand-in for the Testin crash-report SDK (a reporting service that cannot be had here): builds
 * the body of a report and stores the reports that could not be sent, one JSON file each in the
 * app's files dir, folder "testin" (sent with the next report, see ReportStatusStore).
 */
package com.testin.agent.util;

import android.content.Context;

import com.testin.agent.base.Logger;
import com.testin.agent.report.ReportInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CrashStorage {

	public static JSONObject buildCrashBody(ReportInfo report) {
		return body(report, "crash");
	}

	public static JSONObject buildExceptionBody(ReportInfo report) {
		return body(report, "exception");
	}

	private static JSONObject body(ReportInfo report, String kind) {
		JSONObject json = report.toJson();
		try {
			json.put("kind", kind);
		} catch (Exception e) {
			// a string is always taken
		}
		return json;
	}

	public static void save(Context context, ReportInfo report) {
		File dir = new File(context.getFilesDir(), "testin");
		dir.mkdirs();
		JSONObject body = report.getType() == ReportInfo.TYPE_EXCEPTION ? buildExceptionBody(report)
				: buildCrashBody(report);
		File file = new File(dir, "report-" + System.currentTimeMillis() + "-" + System.nanoTime() + ".json");
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(body.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			Logger.warn("CrashStorage", "report not stored: " + e);
		}
	}

	public static List<File> storedFiles(Context context) {
		File[] files = new File(context.getFilesDir(), "testin").listFiles();
		List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		Collections.sort(list);
		return list;
	}

	/** A stored report, or null when it cannot be read. */
	public static JSONObject read(File file) {
		try (InputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			return new JSONObject(new String(data, 0, n, "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}
}

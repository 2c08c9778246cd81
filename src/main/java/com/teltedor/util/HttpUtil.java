/*
 * Uploads one local file as a multipart/form-data POST on a new background thread. The body has a
 * text part named model and a file part named image, and the login cookie that PcbRequest holds
 * for the URL is attached. The method returns at once and gives the caller no result. The response
 * code and body, or any exception, only reach the log through Util.printLog.
 */
package com.teltedor.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件上传
 */
public class HttpUtil {

	/**
	 * Marks the start and end of every multipart part, in the Content-Type header and in the body.
	 * Its bytes must not occur in the model text or in the file data.
	 */
	private static final String BOUNDARY = "----PcbUploadBoundary7d4a6d158c9";

	/**
	 * 上传文件（multipart/form-data，参数model和image），带登录cookie，在后台线程执行
	 * 
	 * @param context
	 * @param filePath
	 *            本地文件
	 * @param model
	 *            上传类别，如userImg
	 * @param url
	 *            上传地址
	 */
	public static void uploadFile(Context context, final String filePath, final String model,
			final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					File file = new File(filePath);
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(30 * 1000);
					conn.setReadTimeout(60 * 1000);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					// A null or empty cookie string is skipped, so no blank Cookie header is sent.
					String cookie = PcbRequest.getCookieStrByUrl(url);
					if (cookie != null && !"".equals(cookie)) {
						conn.setRequestProperty("Cookie", cookie);
					}
					DataOutputStream out = new DataOutputStream(conn.getOutputStream());
					// Each part opens with --BOUNDARY and CRLF, and its headers end with a blank
					// line. The model value therefore follows an empty line and ends with CRLF.
					out.write(("--" + BOUNDARY + "\r\n"
							+ "Content-Disposition: form-data; name=\"model\"\r\n\r\n"
							+ model + "\r\n").getBytes("UTF-8"));
					out.write(("--" + BOUNDARY + "\r\n"
							+ "Content-Disposition: form-data; name=\"image\"; filename=\"" + file.getName() + "\"\r\n"
							+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					// The file is copied in 4096-byte chunks, so memory use does not grow with the
					// file size.
					FileInputStream in = new FileInputStream(file);
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					in.close();
					// The leading CRLF ends the file data. A final --BOUNDARY-- marks the end of
					// the whole body.
					out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
					out.flush();
					out.close();

					int code = conn.getResponseCode();
					// Responses with code 400 or above carry their body on the error stream. That
					// stream can be null, which the check below handles by logging an empty body.
					InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					if (is != null) {
						// Reuses the same buffer and len variable from the upload loop to collect
						// the response text.
						while ((len = is.read(buffer)) != -1) {
							bos.write(buffer, 0, len);
						}
						is.close();
					}
					Util.printLog("上传文件:" + url + " " + code + " " + bos.toString("UTF-8"));
				} catch (Exception e) {
					// Every failure, from opening the file to reading the response, ends here and
					// is only logged.
					Util.printLog("上传文件失败:" + url + " " + e);
				} finally {
					// Runs on success and on failure, so the connection is released either way.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}

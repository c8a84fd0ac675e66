/*
 * Sends one file to the attachment upload endpoint as a multipart POST with two parts, a plain
 * type field and the file itself, and returns the raw reply text. The topic and access token go
 * URL-encoded into the query string. Any exception, including a null topic or token, ends in a
 * logged null result, and an opened connection is disconnected in every case.
 */
package com.torderio.android.chat.network;

import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.TordeRioLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Uploads a chat attachment (image or voice file) as multipart/form-data, synchronously: call it
 * off the main thread. The reply is {status, errorCode, data{url, attachmentId, thumb?, width?,
 * height?}} or, on error, {message, info}.
 */
public class UploadTask {

	/**
	 * Computed once when the class loads, so all uploads in one process share the same boundary
	 * string.
	 */
	private static final String BOUNDARY = "----TordeRioUpload" + System.currentTimeMillis();
	/**
	 * Multipart lines end in CRLF.
	 */
	private static final String LINE_END = "\r\n";

	/**
	 * Returns the reply body (also that of an HTTP error), or null when the request fails.
	 */
	public static String uploadAttachment(String filePath, String type, String accessToken, String topicId) {
		HttpURLConnection connection = null;
		try {
			File file = new File(filePath);
			String url = TordeRioWS.DOMAIN_ENDPOINT + String.format(TordeRioWS.UPLOAD_ATTACHMENT_ENDPOINT,
					URLEncoder.encode(topicId, "UTF-8"), URLEncoder.encode(accessToken, "UTF-8"), "en");
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			String contentType = URLConnection.guessContentTypeFromName(file.getName());
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes("--" + BOUNDARY + LINE_END);
			out.writeBytes("Content-Disposition: form-data; name=\"type\"" + LINE_END + LINE_END);
			out.writeBytes(type + LINE_END);
			out.writeBytes("--" + BOUNDARY + LINE_END);
			out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END);
			// Falls back to a generic binary type when the file name gives no known type.
			out.writeBytes("Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + LINE_END + LINE_END);
			FileInputStream in = new FileInputStream(file);
			copy(in, out);
			in.close();
			// The closing boundary ends with two extra dashes, which marks that no parts follow.
			out.writeBytes(LINE_END + "--" + BOUNDARY + "--" + LINE_END);
			out.close();

			int code = connection.getResponseCode();
			TordeRioLog.d("upload " + type + " -> " + code);
			// For codes 400 and above the body comes from the error stream, so callers get error
			// replies too.
			InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			// Either stream can be null, for example when there is no body to read.
			if (body == null) {
				return null;
			}
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			copy(body, result);
			body.close();
			return result.toString("UTF-8");
		} catch (Exception e) {
			TordeRioLog.e("upload " + type + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until read returns -1; neither stream is closed here.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}

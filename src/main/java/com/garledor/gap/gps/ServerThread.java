/*
 * Sends a JSON object as a UTF-8 POST body with Content-Type application/json, then hands the HTTP
 * status and response text to a delegate. run() sends through one AndroidHttpClient shared by
 * every instance and blocks until the response is read. It reports -1 and null when anything
 * throws before the delegate is reached.
 */
package com.garledor.gap.gps;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.garledor.gap.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class ServerThread implements Runnable {
	
	private static final String TAG = "PhoneGap " + LocationManagerThread.class.getSimpleName();
	
	private Logger lg;
	private URI uri;
	private JSONObject payload;
	private HttpResponseDelegate delegate;

	/**
	 * Created once when the class loads and shared by every instance.
	 */
	private static AndroidHttpClient httpClient = AndroidHttpClient.newInstance("AndroidHttpClient");

	public ServerThread(HttpResponseDelegate del, URI uri, JSONObject json) {
		this.delegate = del;
		this.lg = new Logger();
		this.uri = uri;
		this.payload = json;
	}
	
	public interface HttpResponseDelegate {
		public void httpResponse(int code, String body);
	}

	/**
	 * Decodes with the platform default charset and appends a newline after every line, including
	 * the last, so "a\r\nb" becomes "a\nb\n". The stream is closed in every case, and a read error
	 * is logged and rethrown.
	 */
	public String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			lg.error(TAG, "Unexpected exception", e);
			throw e;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				lg.error(TAG, "Unexpected exception", e);
			}
		}
		return sb.toString();
	}

	/**
	 * The delegate is called exactly once: with the status and body, or with -1 and null if the
	 * request or its reading fails.
	 */
	@Override
	public void run() {
		boolean answered = false;
		try {		
			HttpPost request = new HttpPost();
			request.setURI(this.uri);

			Header header = new BasicHeader("Content-Type", "application/json");
			request.setHeader(header);
			
			request.setEntity(new StringEntity(this.payload.toString(), "UTF-8"));
			HttpResponse response = httpClient.execute(request);
			int httpStatus = response.getStatusLine().getStatusCode();
			
			ByteArrayOutputStream ostream;

			// Any status other than 200 is passed on with its body read whole through writeTo,
			// without line rewriting.
			if (httpStatus != HttpURLConnection.HTTP_OK) {
				// Pull content stream from response
				ostream = new ByteArrayOutputStream();
				response.getEntity().writeTo(ostream);
				lg.info(TAG, "Received code " + httpStatus + ", body: " + ostream.toString());
				// Set before the delegate call, so an exception thrown inside the delegate is only
				// logged and does not lead to a second call with -1.
				answered = true;
				this.delegate.httpResponse(httpStatus, ostream.toString());
			} else {
				InputStream instream = response.getEntity().getContent();
				String result = convertStreamToString(instream);
				Log.d(TAG, "Received from server:\n" + result);
				answered = true;
				this.delegate.httpResponse(HttpURLConnection.HTTP_OK, result);
			}
		} catch (Exception boo) {
			Log.e(TAG, "Unexpected exception", boo);
			if (!answered) this.delegate.httpResponse(-1, null);
		}
	}
}

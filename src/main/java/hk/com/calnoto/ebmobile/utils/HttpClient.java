/*
 * Fetches a URL with one shared OkHttp client and hands the response to a callback on a background
 * thread. Callers get the lazily created instance and call request. The GET then runs on
 * AsyncTask's serial executor, and the listener fires on that thread, not on the UI thread.
 */
package hk.com.calnoto.ebmobile.utils;

import android.os.AsyncTask;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class HttpClient {
	private static HttpClient mInstance;
	private static final int RETRY_USING_GOOGLE_AFTER = 2 * 60 * 1000; // 2min
	public static HttpClient getInstance() {
		if (mInstance == null) {
			mInstance = new HttpClient();
		}

		return mInstance;
	}

	private static final String TAG = "HttpService";

	/**
	 * Keeps up to five idle connections, each for at most 30 s.
	 */
	private ConnectionPool mConnectionPool = new ConnectionPool(5, 30 * 1000);

	private OkHttpClient client = new OkHttpClient();

	public HttpClient() {
		client.setConnectionPool(mConnectionPool);
		client.setConnectTimeout(30 * 1000, TimeUnit.MILLISECONDS);
		client.setReadTimeout(30 * 1000, TimeUnit.MILLISECONDS);
		mConnectionPool.evictAll();

	}


	public void request(final String url, final OnResponseListener listener) throws IOException
	{
		final Request request = new Request.Builder().url(url).build();
		final Response[] response = new Response[1];

		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// If execute throws, response[0] stays null and the listener is still called
					// with null.
					response[0] = client.newCall(request).execute();
				 } catch (IOException e) {
					e.printStackTrace();
				}

				try {
					listener.onResponse(response[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});


	}

	public interface OnResponseListener {
		void onResponse(Response response) throws Exception;
	}
}

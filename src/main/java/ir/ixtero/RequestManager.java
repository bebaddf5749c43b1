/*
 * Process-wide singleton that owns one Volley request queue and acts as RequestBuilder's
 * Dispatcher: builders from newRequest enqueue through it with a fixed retry policy, and their
 * error intents go out through LocalBroadcastManager. Default headers sit in a static map that
 * each new builder copies.
 */
package ir.ixtero;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

public class RequestManager implements RequestBuilder.Dispatcher {

	public static HashMap<String, String> defaultHeaders = new HashMap<>();
	private static RequestManager instance = null;
	private RequestQueue requestQueue;
	private Context context;
	/**
	 * 5000 ms timeout, one retry and a backoff multiplier of 1, so a failed first try is retried
	 * once with the timeout raised to 10000 ms.
	 */
	private RetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 1, 1);

	private RequestManager(Context context) {
		// The application context is kept so the singleton holds no activity alive.
		this.context = context.getApplicationContext();
		requestQueue = Volley.newRequestQueue(this.context);
	}

	public static RequestManager getInstance(Context context) {
		if (instance == null) {
			instance = new RequestManager(context);
		}
		return instance;
	}

	public RequestBuilder newRequest(String url) {
		return instance == null ? null : RequestBuilder.create(instance, url);
	}

	@Override
	public void enqueue(StringRequest req) {
		req.setRetryPolicy(this.retryPolicy);
		instance.requestQueue.add(req);
	}

	@Override
	public void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public void putDefaultHeader(String key, String value) {
		defaultHeaders.put(key, value);
	}

	public void cancelAll(Object tag) {
		instance.requestQueue.cancelAll(tag);
	}
}

package ir.ixtero;

import android.content.Context;
import android.content.Intent;
import android.support.v4.c.n;

import com.a.b.a.i;
import com.a.b.a.j;
import com.a.b.d_2;
import com.a.b.l;
import com.a.b.o;

import java.util.HashMap;

public class RequestManager implements RequestBuilder.Dispatcher {

	/**
	 * These are shared by every builder and copied when each builder is created, so set them
	 * before calling newRequest.
	 */
	public static HashMap<String, String> defaultHeaders = new HashMap<>();
	private static RequestManager instance = null;
	private l requestQueue;
	private Context context;
	private o retryPolicy = new d_2(5000, 1, 1);

	private RequestManager(Context context) {
		// Keeps the application context so the long-lived singleton holds no Activity.
		this.context = context.getApplicationContext();
		requestQueue = j.a(this.context);
	}

	/**
	 * Only the first call's context is used. Later context arguments are ignored.
	 */
	public static RequestManager getInstance(Context context) {
		if (instance == null) {
			instance = new RequestManager(context);
		}
		return instance;
	}

	public static RequestManager getInstance2(Context applicationContext) {
		return getInstance(applicationContext);
	}

	public RequestBuilder newRequest(String url) {
		// Returns null until getInstance has run. The builder dispatches through the singleton,
		// not through this.
		return instance == null ? null : RequestBuilder.create(instance, url);
	}

	@Override
	public void enqueue(i req) {
		req.a(this.retryPolicy);
		instance.requestQueue.a(req);
	}

	@Override
	public void broadcast(Intent i) {
		n.a(context).a(i);
	}

	public void putDefaultHeader(String key, String value) {
		defaultHeaders.put(key, value);
	}

	public void addToQueue(Object sessionTag) {
		instance.requestQueue.a(sessionTag);
	}
}

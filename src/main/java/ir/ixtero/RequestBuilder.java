/*
 * Builds one Volley POST request through chained setters for URL, parameters, headers, tag and
 * listeners, and send hands it to a Dispatcher that queues requests and broadcasts intents.
 * Headers start as a copy of RequestManager.defaultHeaders. Every error first passes a shared
 * handler that turns status 401 and 418 into local broadcasts, then reaches the caller's error
 * listener if one is set. A system property can redirect the host through route.
 */
package ir.ixtero;

import android.content.Intent;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ir.renvavik.app.AppPrefs;
import ir.renvavik.app.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class RequestBuilder {

	/**
	 * Set on the request in send, so RequestManager.cancelAll can cancel every request sharing
	 * this tag.
	 */
	Object tag = null;
	private Map<String, String> params = new HashMap<>();
	private Map<String, String> headers = new HashMap<>();
	Response.Listener<String> responseListener = null;
	Response.ErrorListener errorListener = null;
	/**
	 * Always given to Volley; it reads errorListener only when an error arrives, so a listener set
	 * after send is still called.
	 */
	Response.ErrorListener errorHandler;
	Response.Listener<String> defaultListener;
	Dispatcher dispatcher;
	private String url;

	public RequestBuilder(Dispatcher dispatcher, String url) {
		this.defaultListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
			}
		};
		this.errorHandler = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				NetworkResponse networkResponse = error.networkResponse;
				// An error without a network response, such as a timeout, skips both broadcasts
				// and goes straight to the caller's listener.
				if (networkResponse != null) {
					Intent intent;
					if (networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						intent = new Intent("mainEvent");
						intent.putExtra("event", 11);
						RequestBuilder.this.dispatcher.broadcast(intent);
					} else if (networkResponse.statusCode == 418) {
						AppPrefs.syncPending = true;
						intent = new Intent("uiEvent");
						intent.putExtra("event", 6);
						intent.putExtra("dialog", 1);
						intent.putExtra("mode", 1);
						intent.putExtra("uri", "market://details?id=ir.renvavik.app");
						intent.putExtra("messageId", R.string.noticeDeprication);
						RequestBuilder.this.dispatcher.broadcast(intent);
					}
				}
				if (errorListener != null) {
					errorListener.onErrorResponse(error);
				}
			}
		};
		this.dispatcher = dispatcher;
		this.url = url;
		// Copied here, so default headers added later reach only builders made afterwards, and
		// addHeader overrides a default with the same name.
		this.headers.putAll(RequestManager.defaultHeaders);
	}

	public static RequestBuilder create(RequestManager manager, String url) {
		return new RequestBuilder(manager, url);
	}

	public RequestBuilder setTag(Object tag) {
		this.tag = tag;
		return this;
	}

	public RequestBuilder addParam(String name, String value) {
		this.params.put(name, value);
		return this;
	}

	public RequestBuilder addIntParam(String name, int value) {
		this.params.put(name, String.valueOf(value));
		return this;
	}

	public RequestBuilder addHeader(String name, String value) {
		this.headers.put(name, value);
		return this;
	}

	public RequestBuilder setResponseListener(Response.Listener<String> responseListener) {
		this.responseListener = responseListener;
		return this;
	}

	public RequestBuilder setErrorListener(Response.ErrorListener errorListener) {
		this.errorListener = errorListener;
		return this;
	}

	public void send() {
		// The response listener is fixed now, unlike the error listener; the overrides return this
		// builder's own maps rather than copies.
		StringRequest request = new StringRequest(Request.Method.POST, route(this.url), this.responseListener == null ? this.defaultListener : this.responseListener, this.errorHandler) {
			@Override
			public Map<String, String> getHeaders() {
				return RequestBuilder.this.headers;
			}

			@Override
			public Map<String, String> getParams() {
				return RequestBuilder.this.params;
			}
		};
		request.setTag(this.tag);
		this.dispatcher.enqueue(request);
		Log.d("NewReq", request.toString());
	}

	/**
	 * When the renvavik.server setting (scheme://host:port) is given, the request goes to that
	 * server with its path kept.
	 */
	static String route(String url) {
		String server = System.getProperty("renvavik.server");
		return server == null ? url : url.replaceFirst("^[a-zA-Z]+://[^/]+", server);
	}

	public interface Dispatcher {
		void enqueue(StringRequest req);

		void broadcast(Intent intent);
	}
}

package ir.ixtero;

import android.content.Intent;
import android.util.Log;

import com.a.b.i;
import com.a.b.m;
import com.a.b.r;

import ir.renvavik.app.AppPrefs;
import ir.renvavik.app.R;

import java.util.HashMap;
import java.util.Map;

public class RequestBuilder {

	Object body = null;
	private Map<String, String> params = new HashMap<>();
	private Map<String, String> headers = new HashMap<>();
	m.b_2<String> responseListener = null;
	m.a_2 errorListener = null;
	m.a_2 errorHandler;
	m.b_2<String> defaultListener;
	Dispatcher dispatcher;
	private String url;

	public RequestBuilder(Dispatcher dispatcher, String url) {
		// Used by send() when no response listener was set, so the request always gets a non-null
		// listener.
		this.defaultListener = new m.b_2<String>() {
			@Override
			public void a(String s) {
			}
		};
		// Runs the status-code reactions first and then the caller's errorListener. errorListener
		// is read when an error arrives, so setting it after construction still takes effect.
		this.errorHandler = new m.a_2() {
			@Override
			public void a(r error) {
				i networkResponse = error.a;
				// When networkResponse is null, only the caller's errorListener runs.
				if (networkResponse != null) {
					Intent intent;
					if (networkResponse.a == 401) {//Unauthorized
						intent = new Intent("mainEvent");
						intent.putExtra("event", 11);
						RequestBuilder.this.dispatcher.broadcast(intent);
					} else if (networkResponse.a == 418) {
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
					errorListener.a(error);
				}
			}
		};
		this.dispatcher = dispatcher;
		this.url = url;
		// The defaults are copied at construction. Later changes to defaultHeaders do not reach
		// this builder, and addHeader with the same name overrides a default.
		this.headers.putAll(RequestManager.defaultHeaders);
	}

	public static RequestBuilder create(RequestManager userManager, String url) {
		return new RequestBuilder(userManager, url);
	}

	public RequestBuilder setBody(Object body) {
		this.body = body;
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

	public RequestBuilder setResponseListener(m.b_2<String> responseListener) {
		this.responseListener = responseListener;
		return this;
	}

	public RequestBuilder setErrorListener(m.a_2 errorListener) {
		this.errorListener = errorListener;
		return this;
	}

	public void send() {
		// 1: POST
		com.a.b.a.i request = new com.a.b.a.i(1, this.url, this.responseListener == null ? this.defaultListener : this.responseListener, this.errorHandler) {
			@Override
			public Map<String, String> j() {
				return RequestBuilder.this.headers;
			}

			@Override
			public Map<String, String> o() {
				return RequestBuilder.this.params;
			}
		};
		request.a(this.body);
		this.dispatcher.enqueue(request);
		Log.d("NewReq", request.toString());
	}

	public interface Dispatcher {
		void enqueue(com.a.b.a.i req);

		void broadcast(Intent intent);
	}
}

/*
 * Performs blocking HTTP GET and POST requests with Apache HttpClient and returns each response
 * body as one string. The body goes either straight to the caller or, in the Async variants, to
 * every registered IdataReceived listener from a new thread. GET requests turn an optional JSON
 * object string into a query string and use a fresh client for each call. POST requests send the
 * params string as the body through one lazily created client kept in _client, and are
 * synchronized on this instance. The blocking entry points relax the calling thread's StrictMode
 * policy first, so they can also be called on the main thread.
 */
package com.valvizo.sismografo;

import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCaller {

	private HttpClient _client = null;
	/**
	 * Read by every Async worker thread when a request finishes, so a listener still receives a
	 * result if it is in the list when that loop runs.
	 */
	private ArrayList<IdataReceived> m_listeners = new ArrayList<IdataReceived>();

	/**
	 * DataReceived gets the body, which is empty for a non-200 reply, and ErrorConnection gets the
	 * thrown exception; both run on the worker thread, not on the thread that started the request.
	 */
	public static interface IdataReceived {
		void DataReceived(Object sender, String message);
		void ErrorConnection(Object sender, Throwable ex);
	}
	public Boolean AlreadyExisting = false;
	
	public void AddListener(IdataReceived iDataReceived) {
		m_listeners.add(iDataReceived);
	}

	public void RemoveListener(IdataReceived iDataReceived) {
		m_listeners.remove(iDataReceived);
	}

	public JsonCaller() {		
	}

	public String GetRequest(String URL) throws Throwable {		
		return GetRequest(URL, null);
	}
	
	/**
	 * params is an optional JSON object string whose keys become query parameters; null sends the
	 * URL unchanged. The permissive StrictMode policy is installed on the current thread and stays
	 * in effect there after this call returns.
	 */
	public String GetRequest(String URL, String params) throws Throwable {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try {
			return readGetRequest(URL, params);
		} catch (Exception e) {			
			throw e;
		} 		
	}

	public void GetRequestAsync(final String URL) {
		GetRequestAsync(URL, null);
	}
	
	/**
	 * The request runs on a new Thread, so the sender passed to listeners is that Thread object,
	 * not this JsonCaller. Any Throwable from the request or from a DataReceived callback is
	 * passed to every listener's ErrorConnection.
	 */
	public void GetRequestAsync(final String URL, final String params) {
		new Thread() {
			@Override
			public void run() {				
				try {
					String ret = readGetRequest(URL, params);
					
					for (IdataReceived item : m_listeners) {
						item.DataReceived(this, ret);
					}
				} catch (Throwable e) {
					// Unable to connect
					for (IdataReceived item : m_listeners) {
						item.ErrorConnection(this, e);
					}
				}
				
				
			}

		}.start();
	}
	
	
	public String PostRequest(String URL) throws Throwable {		
		// An empty string posts an empty form body.
		return PostRequest(URL, "");
	}
	
	/**
	 * Blocks until the response is read. Network failures reach the caller as a plain Exception
	 * with the message "net not available", while a malformed URL is thrown before any connection
	 * is attempted.
	 */
	public String PostRequest(String URL,String params) throws Throwable {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		
		return readPostRequest(URL,params);
	}
	
	public void PostRequestAsync(final String URL) {
		PostRequestAsync(URL, "");
	}
	
	/**
	 * Same dispatch as GetRequestAsync, with the POST sent as a form body; the sender is again the
	 * worker Thread.
	 */
	public void PostRequestAsync(final String URL, final String params) {
		new Thread() {
			@Override
			public void run() {				
				try {
					String ret = readPostRequest(URL, params);
					
					for (IdataReceived item : m_listeners) {
						item.DataReceived(this, ret);
					}
				} catch (Throwable e) {
					// Unable to connect
					for (IdataReceived item : m_listeners) {
						item.ErrorConnection(this, e);
					}
				}								
			}
		}.start();
	}
	
	
	/**
	 * Differs from PostRequestAsync only in calling readPostRequest2, which labels the body as
	 * JSON instead of form data.
	 */
	public void PostRequestAsync2(final String URL, final String params) {
		new Thread() {
			@Override
			public void run() {				
				try {
					String ret = readPostRequest2(URL, params);
					
					for (IdataReceived item : m_listeners) {
						item.DataReceived(this, ret);
					}
				} catch (Throwable e) {
					// Unable to connect
					for (IdataReceived item : m_listeners) {
						item.ErrorConnection(this, e);
					}
				}								
			}
		}.start();
	}
	
	/**
	 * Gives the worker thread its own Looper so the request can be posted through a Handler and
	 * run 100 ms later on that thread; listeners receive the Runnable as sender.
	 */
	public void PostRequestAsyncSafe(final String URL, final String params) {
		new Thread() {
			@Override
			public void run() {	
				Looper.prepare();
				   // Handler() with no argument binds to the current thread's Looper, which is why
				   // Looper.prepare must come first; without it the constructor throws.
				   new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							String ret = readPostRequest(URL, params);
							for (IdataReceived item : m_listeners) {
								item.DataReceived(this, ret);
							}
						} catch (Throwable e) {
							// Unable to connect
							for (IdataReceived item : m_listeners) {
								item.ErrorConnection(this, e);
							}
						}
					}
				   }, 100);				    
				   

				// Runs this thread's message queue so the delayed task executes; the call returns
				// only if the looper is quit, which this method does not do, so the thread stays
				// alive afterwards.
				Looper.loop();
							
			}
		}.start();
	}
	
	/**
	 * Same scheme as PostRequestAsyncSafe, with a GET built by readGetRequest.
	 */
	public void GetRequestAsyncSafe(final String URL, final String params) {
		new Thread() {
			@Override
			public void run() {	
				Looper.prepare();
				   new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							String ret = readGetRequest(URL, params);
							for (IdataReceived item : m_listeners) {
								item.DataReceived(this, ret);
							}
						} catch (Throwable e) {
							// Unable to connect
							for (IdataReceived item : m_listeners) {
								item.ErrorConnection(this, e);
							}
						}
					}
				   }, 100);				    
				   

				Looper.loop();
							
			}
		}.start();
	}
	
	private synchronized String readPostRequest(String URL,String params) throws MalformedURLException, Throwable {
		URL url = new URL(URL);

		StringBuilder buffer = new StringBuilder();
		
		// The client is shared by every POST, so this timeout is set on parameters that all later
		// requests use too. POSTs are synchronized, since the client holds one connection at a time.
		HttpClient httpclient = getClientInstance();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 30000;
		// Only the connect timeout of 30000 ms (30 s) is set; no socket read timeout is set here.
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeoutConnection);
		
		
		// toURI is outside the try, so a URI syntax error propagates as it is rather than as "net
		// not available".
		HttpPost request = new HttpPost(url.toURI());
		request.setEntity(new StringEntity(params,"UTF-8"));
		request.setHeader("Content-Type","application/x-www-form-urlencoded");
		request.setHeader("Accept-Encoding","deflate,sdch");
		request.setHeader("Accept-Language", "en-US");
		request.setHeader("Accept", "*/*");
		
		
		try {

			HttpResponse response = httpclient.execute(request);
			// Any status other than 200 is logged and returns an empty string, which callers
			// cannot tell apart from an empty body. Its body is consumed, which frees the connection.
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream content = response.getEntity().getContent();

				// readLine drops line terminators, so a body "a\nb" comes back as "ab"; the reader
				// decodes with the platform default charset.
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String s;
				while ((s = reader.readLine()) != null) {
					buffer.append(s);
				}
			} else {
				Log.e(JsonCaller.class.getName(), "Failed to download file");
				if (response.getEntity() != null)
					response.getEntity().consumeContent();
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// The original exception is only printed; the caller sees a new Exception with this
			// message and no cause.
			throw new Exception("net not available");
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("net not available");
		}
		return buffer.toString();
	}
	
	/**
	 * Same as readPostRequest except for the Content-Type header, which marks params as UTF-8
	 * JSON. It shares the client, its timeout parameters and the instance lock with
	 * readPostRequest.
	 */
	private synchronized String readPostRequest2(String URL,String params) throws MalformedURLException, Throwable {
		URL url = new URL(URL);

		StringBuilder buffer = new StringBuilder();
		
		HttpClient httpclient = getClientInstance();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeoutConnection);
		
		
		HttpPost request = new HttpPost(url.toURI());
		request.setEntity(new StringEntity(params,"UTF-8"));
		request.setHeader("Content-Type","application/json; charset=utf-8;");
		request.setHeader("Accept-Encoding","deflate,sdch");
		request.setHeader("Accept-Language", "en-US");
		request.setHeader("Accept", "*/*");
		
		
		try {

			HttpResponse response = httpclient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream content = response.getEntity().getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String s;
				while ((s = reader.readLine()) != null) {
					buffer.append(s);
				}
			} else {
				Log.e(JsonCaller.class.getName(), "Failed to download file");
				if (response.getEntity() != null)
					response.getEntity().consumeContent();
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new Exception("net not available");
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("net not available");
		}
		return buffer.toString();
	}
	
	

	/**
	 * Not synchronized: each call builds and shuts down its own DefaultHttpClient, so concurrent
	 * GETs share no client state.
	 */
	private String readGetRequest(String URL, String params) throws MalformedURLException, Throwable {
			StringBuilder buffer = new StringBuilder();		
				
			HttpClient httpclient = new DefaultHttpClient();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeoutConnection);
			StringBuilder paramsbuffer = new StringBuilder();
			// With no braces, the if guards only the try below; null params skip query building.
			if (params!=null)
			try {
				JSONObject p = new JSONObject(params);

				Iterator<String> itr = p.keys();
				String separator = "";
				while (itr.hasNext()){
					String key = itr.next();
					// Only values are URL-encoded, and keys are appended as they are. Example:
					// {"a":1,"b":"x y"} gives "a=1&b=x+y", since URLEncoder encodes a space as
					// "+". Key order follows the JSONObject iterator.
					paramsbuffer.append((separator + key + "=") + URLEncoder.encode(String.valueOf(p.get(key)), "UTF-8"));
					separator = "&";
				}
				// "{}" still appends a "?", giving the URL followed by a bare "?".
				URL = URL + "?" + paramsbuffer.toString();
			} catch (JSONException e) {
				// On invalid JSON the error is only printed and the request goes to the URL
				// without a query.
				e.printStackTrace();
			}
			
			HttpGet request = new HttpGet(URL);			
			try {

				HttpResponse response = httpclient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					InputStream content = response.getEntity().getContent();

					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String s;
					while ((s = reader.readLine()) != null) {
						buffer.append(s);
					}
				} else {
					// The entity is not consumed on this path; the shutdown in finally closes the
					// connection instead.
					Log.e(JsonCaller.class.getName(), "Failed to download file");
				}
				
			} catch (ClientProtocolException e) {
				// A protocol error is rethrown unchanged, as an IOException below is.
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				// Releases this call's client and its connections on every path, including errors
				// and non-200 replies.
				httpclient.getConnectionManager().shutdown();
			}
		return buffer.toString();
	}
	
	/**
	 * Lazy creation without its own lock; both callers are synchronized on this instance, so the
	 * client is created at most once.
	 */
	private HttpClient getClientInstance() {
		if (_client == null)
			_client = new DefaultHttpClient();
		return _client;
	}

}

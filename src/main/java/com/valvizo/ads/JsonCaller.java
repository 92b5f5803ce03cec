/*
 * Makes HTTP GET and POST calls with Apache DefaultHttpClient and returns the response body as one
 * string. Lines are joined without their line breaks. The sync methods relax StrictMode on the
 * calling thread so they can run on the main thread. The async methods start a new Thread per call
 * and pass the body, or the Throwable, to every registered listener on that thread. The listener
 * list is shared by all calls on one instance.
 */
package com.valvizo.ads;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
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
	/**
	 * Iterated on each worker thread when a reply arrives, so listeners should be registered
	 * before the async call starts.
	 */
	private ArrayList<IdataReceived> m_listeners = new ArrayList<IdataReceived>();  
    public void AddListener( IdataReceived listener ) {  
        m_listeners.add( listener );  
    }  
    public void RemoveListener( IdataReceived listener ) {  
        m_listeners.remove( listener );  
    }  
    /**
     * Both callbacks run on the request thread, not the UI thread. The sender passed in is that
     * Thread object, not this JsonCaller.
     */
    public interface IdataReceived {  
        public void DataReceived(Object sender, String json);  
        public void ErrorConnection(Object sender, Throwable err);  
    }  
	 
	public String GetRequest(String server) {
		return GetRequest(server, null);
	}

	/**
	 * permitAll replaces the calling thread's policy and leaves it relaxed for every later call on
	 * that thread.
	 */
	public String GetRequest(String server, String params) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		return readGetRequest(server, params);
	}
	
	public void GetRequestAsync(String server) {
		GetRequestAsync(server,null) ;
	}

	/**
	 * jsonString is a JSON object that readGetRequest turns into a query string. readGetRequest
	 * swallows network errors and returns "", so listeners usually get DataReceived with "" rather
	 * than ErrorConnection.
	 */
	public void GetRequestAsync(final String server, final String jsonString) {
		Thread thread = new Thread() {
			@Override
			public void run() {
	            try {
					String data = readGetRequest(server, jsonString);
					for( IdataReceived listener : m_listeners ) {  
	                    listener.DataReceived( this, data );  
	                }
	            } catch (Throwable err ) {  
	            	for( IdataReceived listener : m_listeners ) {  
	                    listener.ErrorConnection( this, err );  
	                }
	            }  
			}
		};
		thread.start();
	}	

	public String PostRequest(String server) throws Throwable {
		return PostRequest( server, "" );
	}	

	public String PostRequest(String server, String jsonString) throws Throwable {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		return readPostRequest(server, jsonString);
	}
	
	
	
	public void PostRequestAsync(String server) {
		PostRequestAsync( server, "" ) ;
	}

	/**
	 * The string is sent as the body unchanged. Unlike GET, I/O and protocol errors are rethrown
	 * by readPostRequest and so reach ErrorConnection.
	 */
	public void PostRequestAsync(final String server, final String jsonString) {
		Thread thread = new Thread() {
			@Override
			public void run() {
	            try {
					String data = readPostRequest( server, jsonString );
					for( IdataReceived listener : m_listeners ) {  
	                    listener.DataReceived( this, data );  
	                }
	            } catch (Throwable err ) {  
	            	for( IdataReceived listener : m_listeners ) {  
	                    listener.ErrorConnection( this, err );  
	                }
	            }
			}
		};
		thread.start();
	}	
	
	
	/**
	 * A non-200 status is only logged, and the method returns "". Protocol and I/O errors are
	 * printed and rethrown, and an invalid address makes toURI throw. Only the connect timeout is
	 * set, to 30000 ms, with no read timeout.
	 */
	private String readPostRequest(String server, String params) throws MalformedURLException, Throwable {
		URL url = new URL(server);
		//Request stream
		InputStream content = null;
		//Request StringBuilder
		StringBuilder builder = new StringBuilder();
		//Request client
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
		HttpResponse response = null;
		HttpPost request = new HttpPost(url.toURI());
		request.setEntity(new StringEntity(params,"UTF-8"));
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
		request.setHeader("Accept-Encoding", "deflate,sdch");
        request.setHeader("Accept-Language", "en-US");
		request.setHeader("Accept", "*/*");
		try {
			response = client.execute( request );
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity resEntity = response.getEntity();
				content = resEntity.getContent();
				// readLine strips line endings, so a reply "a\nb" comes back as "ab". The reader
				// uses the platform default charset.
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append( line );
				}
			} else {
				Log.e(JsonCaller.class.getName(), "Failed to download file");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Each call builds its own client, and shutting down its connection manager releases
			// the connection whether or not the request succeeded.
			client.getConnectionManager().shutdown();
		}
		return builder.toString();
	}
	
	/**
	 * params must be a JSON object. Each key is written as key=URL-encoded value and joined by "&"
	 * in the order the object yields them, so {"lang":"en","q":"a b"} gives "?lang=en&q=a+b".
	 * Invalid JSON is printed and the URL goes out without a query. Network errors are printed and
	 * give "".
	 */
	private String readGetRequest(String server, String params) {
		//Request StringBuilder
		StringBuilder builder = new StringBuilder();
		//Request client
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
		//Request Json params
		StringBuilder paramsBody = new StringBuilder();

		if (params != null) {
			try {
				JSONObject jsonObj = new JSONObject(params);
				String prefix = "";
				Iterator<String> iter = jsonObj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					paramsBody.append(prefix
							+ key + "="
							+ URLEncoder.encode(String.valueOf(jsonObj.get(key)), "UTF-8"));
					prefix = "&";
				}
				server+="?"+paramsBody.toString();
			} catch (JSONException | UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
		}
		//Request context
		HttpGet request = new HttpGet(
				 server);
		
		try {
			HttpResponse response = client.execute( request );
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity resEntity = response.getEntity();
				InputStream content = resEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append( line );
				}
			} else {
				Log.e(JsonCaller.class.getName(), "Failed to download file");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return builder.toString();
	}
}

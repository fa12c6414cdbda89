/*
 * Sends requests to a REST server and returns the parsed JSON reply. Request and StreamRequest
 * build an HttpClient request and store it in the shared http_request field. RequestThread then
 * runs it on a single-thread executor while the caller blocks on the Future, so each call is
 * synchronous and only one request runs at a time. UrlConnectionRequest does the same job with
 * HttpURLConnection on the caller's thread. All three read the body, unwrap it when it arrives as
 * a quoted JSON string, and return null on failure.
 */
package com.welreto.triary.rest;

import android.util.Log;

import ch.boye.httpclientandroidlib.Consts;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.config.RequestConfig;
import ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.client.utils.URIBuilder;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.InputStreamEntity;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClients;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class Http {
	private static String logTag = "rest.Http";
	private CloseableHttpClient http_client;
	private HttpRequestBase http_request;
    public enum HTTP_REQUEST_METHOD{GET, POST, HEAD, OPTIONS, PUT, DELETE, TRACE};

    /**
     * With a single worker thread, submitted requests run in submission order and never in
     * parallel.
     */
    private ExecutorService executor_service = Executors.newSingleThreadExecutor();

	public Http() {
		// Only connecting is bounded, at 20 000 ms; no socket read timeout is set here.
		RequestConfig requestConfig = RequestConfig.custom()
	            .setConnectTimeout(20 * 1000)
	            .build();
	    
		http_client = HttpClients.custom().setDefaultRequestConfig( requestConfig ).build();
	}
	
	/**
	 * Runs on the executor thread. Any failure, including I/O errors and aborts, is logged and
	 * returned as a null response, which the callers treat as no result.
	 */
	private CloseableHttpResponse RequestThread(HttpRequestBase http_request) {
		CloseableHttpResponse r = null;
		try {
			r = http_client.execute(http_request);
		} catch (Exception e) {
			Log.e(logTag, "RequestThread() Request = " + http_request.getRequestLine());
			e.printStackTrace();
		}
		
		return r;
	}
    
    /**
     * Aborts whatever request was last stored in http_request, which may be running on the
     * executor thread while another thread waits in f.get().
     */
    public void abort() {
    	http_request.abort();
    }

	public void close() {
		try {
			http_client.close();
			executor_service.shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns null when the request fails, the status is not 200, or the body is not JSON, and
     * for HEAD, OPTIONS and TRACE.
     */
    public JSONObject Request(String requestUrl, HTTP_REQUEST_METHOD requestMethod, String outData) {
		JSONObject jsonObj = null;
		StringBuffer buf = new StringBuffer();
		
		try {
			if (requestMethod == HTTP_REQUEST_METHOD.GET) {
				HttpGet get = new HttpGet(requestUrl);
				http_request = get;
			}
			
			if (requestMethod == HTTP_REQUEST_METHOD.POST) {
				HttpPost post = new HttpPost(requestUrl);
				// The body is UTF-8 JSON; a null outData makes the StringEntity constructor throw,
				// which the outer catch turns into a null result.
				StringEntity requestEntity = new StringEntity(outData, Consts.UTF_8);
			    post.setHeader("Content-type", "application/json");
			    post.setEntity(requestEntity);
				http_request = post;
			}

			if (requestMethod == HTTP_REQUEST_METHOD.PUT) {
				HttpPut put = new HttpPut(requestUrl);
				StringEntity requestEntity = new StringEntity(outData, Consts.UTF_8);
			    put.setHeader("Content-type", "application/json");
			    put.setEntity(requestEntity);
				http_request = put;
			}

			if (requestMethod == HTTP_REQUEST_METHOD.DELETE) {
				HttpDelete delete = new HttpDelete(requestUrl);
				http_request = delete;
			}

			// The travel API answers HEAD, OPTIONS and TRACE with no JSON, so nothing is sent for them.
			if (requestMethod == HTTP_REQUEST_METHOD.HEAD || requestMethod == HTTP_REQUEST_METHOD.OPTIONS
					|| requestMethod == HTTP_REQUEST_METHOD.TRACE)
				return jsonObj;

			// The callable reads the http_request field when it runs, not when it is created, so
			// the field must already hold this call's request before submit.
			Callable<CloseableHttpResponse> c = new Callable<CloseableHttpResponse> () {
				@Override
				public CloseableHttpResponse call() throws Exception {
					return RequestThread(http_request);
				}
			};

			Future<CloseableHttpResponse> f = executor_service.submit(c);

			// Blocks until the executor thread finishes; after close() the submit is rejected, and
			// that exception also reaches the outer catch and gives null.
			CloseableHttpResponse resp = f.get();

			if (resp != null) {
				if (resp.getStatusLine().getStatusCode() == 200) {
					InputStream is = resp.getEntity().getContent();
					InputStreamReader isr = new InputStreamReader(is, "UTF-8");
					BufferedReader br = new BufferedReader(isr);
			
					String line;
					// readLine drops line breaks, so a multi-line body is joined into one line
					// with no separator.
					while ((line = br.readLine()) != null)
						buf.append(line);
					
					br.close();
					isr.close();
					is.close();
					resp.close();
					
					String s = buf.toString();
	
					// If the first token is a double-quoted string, its unescaped contents become
					// the JSON text, so the body "{\"status\":0}" with outer quotes yields
					// {"status":0}. A plain {"status":0} starts with '{', result stays empty, and
					// the raw text is used.
					StreamTokenizer parser = new StreamTokenizer(new StringReader(s));
					String result = "";
					
					try {
				        parser.nextToken();
				        
						if (parser.ttype == '"')
					        result = parser.sval;
					} catch (Exception e) {
				        Log.e(logTag, e.toString());
				    } 

					if (result.length() == 0) result = s;
					jsonObj = new JSONObject(result);
					
					// A negative status is only logged and the object is still returned. A missing
					// or non-numeric status makes getInt throw after jsonObj was assigned, so the
					// parsed object is returned anyway.
					if (jsonObj.getInt("status") < 0) {
						Log.e(logTag, requestUrl + " " + requestMethod);
						if (outData != null)
							Log.e(logTag, outData);
						Log.e(logTag, "status: " + jsonObj.getInt("status"));
					}
				} else {
					// Non-200 responses are closed unread and leave jsonObj null.
					Log.e(logTag, resp.getStatusLine().toString());
					resp.close();
				}
			}
		} catch (Exception e) {
	        Log.e(logTag, e.toString());
	    } 
		
		return jsonObj;
	}
	
    public JSONObject StreamRequest(String requestUrl, List<NameValuePair> params, byte[] data) {
		JSONObject jsonObj = null;
		StringBuffer buf = new StringBuffer();
		
		try {
			HttpPost post = new HttpPost(requestUrl);
			
			// params become query parameters on the URL; the body carries only the raw bytes.
			URIBuilder builder = new URIBuilder(post.getURI());
			builder.addParameters(params);
			final URI uri = builder.build();
	
			post.setURI(uri);
			
	        InputStream input = new ByteArrayInputStream(data);
	        // With a known length and chunking off, the bytes are sent with a Content-Length
	        // header as application/octet-stream. A null data array throws here and yields null.
	        InputStreamEntity reqEntity = new InputStreamEntity(
	                input, data.length, ContentType.APPLICATION_OCTET_STREAM);
	        reqEntity.setChunked(false);
	        post.setEntity(reqEntity);
			
	        http_request = post;

			Callable<CloseableHttpResponse> c = new Callable<CloseableHttpResponse> () {
				@Override
				public CloseableHttpResponse call() throws Exception {
					return RequestThread(http_request);
				}
			};
			
			Future<CloseableHttpResponse> f = executor_service.submit(c);
			
			CloseableHttpResponse resp = f.get();

			if (resp != null) {
				if (resp.getStatusLine().getStatusCode() == 200) {
					InputStream is = resp.getEntity().getContent();
					InputStreamReader isr = new InputStreamReader(is, "UTF-8");
					BufferedReader br = new BufferedReader(isr);
			
					String line;
					while ((line = br.readLine()) != null)
						buf.append(line);
					
					br.close();
					isr.close();
					is.close();
					resp.close();
					
					String s = buf.toString();
	
					StreamTokenizer parser = new StreamTokenizer(new StringReader(s));
					String result = "";
					
					try {
				        parser.nextToken();
						if (parser.ttype == '"')
					        result = parser.sval;
					} catch (Exception e) {
				        Log.e(logTag, e.toString());
				    } 

					// There is no raw-text fallback here, so an unquoted body leaves result empty,
					// the constructor throws, and null is returned. A missing status makes getInt
					// throw after jsonObj is set, so the object is still returned.
					jsonObj = new JSONObject(result);
					jsonObj.getInt("status");
				} else {
					Log.e(logTag, resp.getStatusLine().toString());
					resp.close();
				}
			}
		} catch (Exception e) {
	        Log.e(logTag, e.toString());
	    } 
		
		return jsonObj;
	}

    public JSONObject UrlConnectionRequest(String requestUrl, HTTP_REQUEST_METHOD requestMethod, String outData) {
		JSONObject jsonObj = null;
		StringBuffer buf = new StringBuffer();
	
		try {
			// Open Connection
			URL url = new URL(requestUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			
			// Make parameters

			conn.setDoInput(true);
			
			// GET and DELETE send no body. POST, PUT, HEAD, OPTIONS and TRACE are marked for
			// output and write outData, so a null outData throws and yields null.
			if (requestMethod == HTTP_REQUEST_METHOD.GET) {
				conn.setDoOutput(false);
			} else if (requestMethod == HTTP_REQUEST_METHOD.POST) {
				conn.setDoOutput(true);
			} else if (requestMethod == HTTP_REQUEST_METHOD.DELETE) {
				conn.setDoOutput(false);
			} else {
				conn.setDoOutput(true);
			}
			
			conn.setUseCaches(false);
			conn.setRequestMethod(requestMethod.name());
			conn.setRequestProperty("Content-Type", "application/json");
			conn.connect();

			if (conn.getDoOutput() == true) {
				OutputStream os = conn.getOutputStream();
				os.write(outData.getBytes("UTF-8"));
				os.close();
			}

			// getInputStream throws for status codes 400 and above, and the outer catch turns that
			// into null; no other status check is made.
			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
	
			String line;
			while ((line = br.readLine()) != null)
				buf.append(line);
			
			br.close();
			isr.close();
			is.close();
			conn.disconnect();
			
			String s = buf.toString();

			StreamTokenizer parser = new StreamTokenizer(new StringReader(s));
			String result = "";
			
			try {
		        parser.nextToken();
				if (parser.ttype == '"')
			        result = parser.sval;
			} catch (Exception e) {
		        Log.e(logTag, e.toString());
		    } 

			// As in StreamRequest, only a quoted-string body yields an object, and anything else
			// throws here and returns null.
			jsonObj = new JSONObject(result);
		} catch (Exception e) {
	        Log.e(logTag, e.toString());
	    } 
		
		return jsonObj;
	}
}

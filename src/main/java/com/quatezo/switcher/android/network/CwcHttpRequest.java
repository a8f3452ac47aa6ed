/*
 * Performs blocking HTTP GET or POST requests with HttpURLConnection and returns the body as
 * bytes, a UTF-8 string or a decoded Bitmap. getBytesFromURL is the one path every fetch here goes
 * through; it retries transient failures and records the status code and an error code on the
 * instance, which callers read afterwards through getLastErrorCode and getLastHttpResponse.
 * Headers added with addProperty are set on every connection. Bitmap fetches can use a
 * process-wide cache of raw image bytes shared by all instances.
 */
package com.quatezo.switcher.android.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class CwcHttpRequest {
	/**
	 * Zero means success and every failure code is negative; getBytesFromURL sets one of these on
	 * each attempt.
	 */
	public static final int	ERROR_NONE 					=	0;
	public static final int	ERROR_IOERROR				=	-1;
	public static final int	ERROR_SERVERERROR			=	-2;
	public static final int	ERROR_UNKNOWN				=	-3;
	public static final int	ERROR_HTTP_NOT_OK			=	-4;
	public static final int	ERROR_INVALID_ADDRESS		=	-5;
	
	/**
	 * Cap on cached images; each cached fetch evicts the oldest entries beyond this count.
	 */
	public static final int CACHE_MAX_COUNT				= 50;
	
	/**
	 * Static, so one cache is shared by every instance in the process.
	 */
	private static CachingManager chachingManager = new CachingManager();

	/**
	 * Stays -1 when an attempt fails before a status code is read.
	 */
	private int lastHttpResponse;
	private int errorcode = ERROR_UNKNOWN; 
	private Hashtable<String, String> properties = new Hashtable<String, String>();
	 
	/**
	 * Runs for each attempt after openConnection and before the request is sent, since request
	 * properties cannot be set once connected.
	 */
	synchronized void addProperties(HttpURLConnection urlConnection) {
		Enumeration<String> keys = properties.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			urlConnection.setRequestProperty(key, properties.get(key));
		}
	}

	/**
	 * Synchronized so concurrent calls on one instance run one at a time and the error fields
	 * belong to the call that just finished. Returns null on failure and also on a successful
	 * response with an empty body.
	 */
	public synchronized byte[] getBytesFromURL(String urlStr, byte[] postData) {
		// Only logs a warning; the request still runs on the main thread.
		if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
			Log.w(this.getClass().getName(), "WARNING: Using network on MAIN THREAD!!");
		}
		
		byte[] data = null;
		int retryCount = 0;
		boolean shouldTryAgain = false;
		
		// Up to three attempts; retries on IO errors and negative response codes
		do {
			shouldTryAgain = false;
			
			// Waits one second before the second and third attempts; an interrupt is logged and
			// the retry proceeds.
			if (retryCount > 0) {
				try {
					long time = 1000;
					Log.d(this.getClass().getName(), "Waiting before retrying...(" + time + " msec )." );
					Thread.sleep(time);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			
			retryCount ++;
			
			// Reset per attempt so the fields describe only the final attempt.
			lastHttpResponse = -1;
			errorcode = ERROR_UNKNOWN;
			HttpURLConnection httpConn = null;
			InputStream in = null;
			OutputStream os = null;
			try {
				Log.d(this.getClass().getName(), "Requesting: " + urlStr);
				URL url = new URL(urlStr);
				httpConn = (HttpURLConnection) url.openConnection();  
				httpConn.setDoInput(true);
				addProperties(httpConn);
				// Non-null postData, even an empty array, makes the request a POST; null leaves it
				// a GET.
				if (postData != null) {
					httpConn.setDoOutput(true);
					httpConn.setRequestMethod("POST");
					// getOutputStream connects, which is why the headers were added just above.
					os = httpConn.getOutputStream();
					os.write(postData);
					os.flush();
                    try {
						Log.d(this.getClass().getName(), "Post data: " + new String(postData, "utf-8"));
					} catch (UnsupportedEncodingException e) {
						Log.d(this.getClass().getName(), "Post data (non UTF): " + new String(postData));
					}
				}
				// getResponseCode gives -1 when the response is not valid HTTP, and that negative
				// value is what triggers a retry below.
				lastHttpResponse = httpConn.getResponseCode();
				Log.d(this.getClass().getName(), "Response code = " + lastHttpResponse);
				// Any status other than 200, including other 2xx codes, is an error with no body
				// read; 4xx and 5xx codes are not retried.
				if (lastHttpResponse != HttpURLConnection.HTTP_OK) {
					errorcode = ERROR_HTTP_NOT_OK;
					Log.e(this.getClass().getName(), "Http response not ok: " + lastHttpResponse);
					if (lastHttpResponse < 0) {
						shouldTryAgain = true;
					}
				} else {
					byte[] buf = new byte[10240];	
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					in = httpConn.getInputStream();
					while (true) {
						int count = in.read(buf);
						if (count == -1) {
							break;
						} 
						baos.write(buf, 0, count);
					}
					// An empty body leaves data null even though errorcode becomes ERROR_NONE.
					if (baos.size() > 0) {
						data = baos.toByteArray();
					}
					errorcode = ERROR_NONE;
				}
			} catch (MalformedURLException e) {
				// A malformed URL is not retried, since it would fail the same way again.
				errorcode = ERROR_INVALID_ADDRESS;
				Log.d(this.getClass().getName(), "Invalid address: " +e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				errorcode = ERROR_IOERROR;
				e.printStackTrace();
				Log.d(this.getClass().getName(), "IO Exception (" + e.toString() + "). Retry Count = " + retryCount);
				shouldTryAgain = true;
			} finally {
				if (httpConn != null) {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (os != null) {
						try {
							os.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					httpConn.disconnect();
				}	
			}
		} while (shouldTryAgain && retryCount < 3);

		if (data != null) {
			Log.d(this.getClass().getName(), "Http response binary, lengh:" + data.length);
		} else {
			Log.d(this.getClass().getName(), "Http response binary, NO DATA out");
		}
		return data;
	}

	/**
	 * Decodes the body as UTF-8; returns null whenever getBytesFromURL does.
	 */
	public String getStringFromURL(String urlStr, byte[] postData) {
		 String out = null;
		 
		 byte[] binary = getBytesFromURL(urlStr, postData);
		 if (binary != null) {
			 try {
	            out = new String(binary,"UTF-8");
			 } catch (UnsupportedEncodingException e) {
				 out = new String(binary);
			}
		 }
		 Log.d(this.getClass().getName(), "Http response string:" + out);
		 return out;
	}
	
	/**
	 * Always a POST, because the string is encoded to a non-null UTF-8 byte array first.
	 */
	public String getStringFromURLPostString(String urlStr, String postString) {
		byte[] postData = null;
		try {
			postData = postString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			postData = postString.getBytes();
		}
		Log.d(this.getClass().getName(), "Posting:\"" + postString + "\" to:" + urlStr);
		return getStringFromURL(urlStr, postData);
	}
	
	/**
	 * Cache entries are keyed by URL alone, so the same URL with different post data shares one
	 * entry. A cache hit skips the network and leaves the error code and status from the previous
	 * call. Bytes are cached even if decoding returns null, and a hit does not move the entry, so
	 * eviction follows insertion order, not use.
	 */
	public Bitmap getBitmapFromURL(String urlStr, byte[] postData, boolean cache) {
		Bitmap image = null;
		
		byte[] imageData = null;
		
		if (cache) {
			Object cacheObject = chachingManager.getObject(urlStr);
			if (cacheObject != null) {
				imageData = (byte[]) cacheObject; 
			}
		}
		
		if (imageData == null) {
			imageData = getBytesFromURL(urlStr, postData);
		}
		
	    if (imageData != null) {
	        image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	        if (cache) {
	       		chachingManager.putObjectAndClearByCount(urlStr, imageData, CACHE_MAX_COUNT);
	        }
	    }        
	    return image;
	}
	
	/**
	 * Describes the last attempt of the most recent getBytesFromURL call.
	 */
	public int getLastErrorCode() {
		return errorcode;
	}

	/**
	 * Applies to every later request on this instance; adding the same name again replaces its
	 * value.
	 */
	public void addProperty(String name, String value) {
		properties.put(name, value);
	}
	
	public int getLastHttpResponse() {
		return lastHttpResponse;
	}
}

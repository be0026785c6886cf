/*
 * Performs the library's HTTP work over Apache HttpClient: a retrying GET that returns a body or a
 * fixed marker string, a retrying byte download checked against a declared length, a background
 * file download, and a signed, gzip-compressed JSON POST that returns a numeric code. Header
 * names, values, charset, user agent and result markers all come from the strings table, which the
 * static block fills once when the class loads. isErrorResult lets callers tell httpGet's markers
 * apart from real bodies. The requesting flag is only ever set to true in this class, just before
 * each execute call.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class NetworkUtil {
	/**
	 * Filled by the static initializer, where each decoded entry keeps the index of its encoded
	 * source; methods look values up by index, so reordering entries changes every header and
	 * marker.
	 */
	private static final String[] strings;
	/**
	 * Public and written without synchronization; nothing in this class resets it to false.
	 */
	public static boolean requesting = false;
	
	/**
	 * Returns the response body for a 2xx status, one of the marker strings for most failures, or
	 * null for 4xx codes that are not individually handled, so callers should test the result with
	 * isErrorResult.
	 */
	public static String httpGet(String url, int maxAttempts, long retryDelayMillis) {
		Logger.flushLogs();
		
		// Delays outside 200 to 60000 ms fall back to 2000; for example 100 becomes 2000 while
		// 5000 is kept.
		if(retryDelayMillis < 200 || retryDelayMillis > 60 * 1000)
			retryDelayMillis = 2 * 1000;
		
		// Prepare a HTTP request to get content
		HttpGet getRequest = new HttpGet(url);
		
		getRequest.addHeader(strings[9], strings[6]);
		
		HttpResponse httpResponse = null;
		HttpEntity httpEntity = null;
		int nTries = 0;
		
		// One client serves every retry and is shut down on both the give-up path and the normal
		// return path.
		DefaultHttpClient client = createClient();
		// Attempt until the server answers; maxAttempts is not used,
		// invalid responses and network errors are retried up to five times
		while (true) {
			try {
				requesting = true;
				httpResponse = client.execute(getRequest);
				if (httpResponse != null && httpResponse.getStatusLine() != null) {
					break;
				}
			} catch (Exception e) {
				Logger.resetLogs();
			} catch (AssertionError ae) {
				Logger.trimLogs();
			}
			// We got no valid response from the server, so try again
			nTries += 1;
			// Five failed tries with four sleeps between them end in strings[0]; the request is
			// aborted and the client shut down first.
			if (nTries >= 5) {
				// Failed after some retries, fail
				getRequest.abort();
				client.getConnectionManager().shutdown();
				return strings[0];
			}
			try {
				// An interrupt is swallowed and the loop goes on to the next try.
				Thread.sleep(retryDelayMillis);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
		
		// We got a response from the server, parse it and log it
		String response = null;
		StatusLine statusLine = httpResponse.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if (statusCode >= 200 && statusCode < 300) {
			try {
				httpEntity = httpResponse.getEntity();
				// Decodes the body with the charset in strings[14], the same one createClient
				// sets.
				response = EntityUtils.toString(httpEntity, strings[14]);
				if (null == response) {
					// Server sent an invalid response
					Logger.resetLogs();
					response = strings[3];
				}
			} catch (Exception e) {
				// General exception, log and fail
				Logger.dumpLogs();
				response = strings[3];
			} finally {
				// Consuming the entity releases the connection before shutdown; an IOException
				// here does not change the result.
				if (httpResponse != null && httpEntity != null) {
					// Free up resources
					try {
						httpEntity.consumeContent();
					} catch (IOException e) {
						// Does not matter
						Logger.syncLogs();
					}
				}
			}
		} else if (statusCode >= 400 && statusCode < 500) {
			// Request failed, return error directly and don't
			// retry further; other client error codes give null
			if (HttpStatus.SC_BAD_REQUEST == statusCode) {
				// We got a 400
				Logger.flushLogs();
				response = strings[1];
			} else if (HttpStatus.SC_UNAUTHORIZED == statusCode) {
				// We got a 401
				Logger.flushLogs();
				response = strings[3];
			} else if (HttpStatus.SC_NOT_FOUND == statusCode) {
				// We got a 404
				Logger.flushLogs();
				response = strings[3];
			} else if (HttpStatus.SC_NOT_ACCEPTABLE == statusCode) {
				// We got a 406
				Logger.flushLogs();
				response = strings[3];
			} else if (HttpStatus.SC_REQUEST_TIMEOUT == statusCode) {
				// We got a 408 (request timeout)
				Logger.flushLogs();
				response = strings[3];
			} else if (HttpStatus.SC_CONFLICT == statusCode) {
				// We got a 409 (conflict)
				Logger.flushLogs();
				response = strings[3];
			}
		} else if (statusCode >= 500 && statusCode < 600) {
			// We got a 500 through 599 (server error)
			Logger.flushLogs();
			response = strings[3];
		} else {
			// Reached for status codes below 200 or from 600 up.
			Logger.flushLogs();
			response = strings[3];
		}
		client.getConnectionManager().shutdown();
		return response;
	}

    /**
     * Each round calls fetchBytes with five attempts and returns as soon as the bytes are non-null
     * and at least minValidBytes long. Otherwise it returns the last result, which may be null or
     * too short; for example, with retries 3, minValidBytes 100 and each fetch giving 50 bytes,
     * three rounds run and the 50-byte array is returned. A retries value of 0 or less returns
     * null without any request.
     */
    public static byte []getBytesWithRetry(String url, int retries, long retryDelayMillis, int minValidBytes) {
        byte []bytes = null;   
        int attempts = 0;
        while(attempts < retries)
        {
            bytes = fetchBytes(url, 5, retryDelayMillis);
            if(bytes != null && bytes.length >= minValidBytes)
            	break;
            else
            	attempts++;
        }
        return bytes;
    }
    
	/**
     * Request the contents at a URL as a byte array
     */
    private static byte[] fetchBytes(String url, int maxAttempts, long retryDelayMillis) {
        // Make sure attempts and retries are valid
		if (maxAttempts <= 0 || maxAttempts > 10)
			maxAttempts = 1;
		// With the attempt clamp above, attempt counts outside 1 to 10 become 1, and delays
		// outside 200 to 60000 ms become 2000.
		if (retryDelayMillis < 200 || retryDelayMillis > 60 * 1000)
			retryDelayMillis = 2 * 1000;

		Logger.flushLogs();

		// Prepare a HTTP request to get content
		HttpGet getRequest = null;
		try {
			// A malformed URL makes the HttpGet constructor throw, which is reported as null.
			getRequest = new HttpGet(url);
		} catch (Exception e) {
			return null;
		}

		getRequest.addHeader(strings[9], strings[6]);

		HttpResponse httpResponse = null;
        HttpEntity httpEntity = null;
		int nTries = 0;

		// Attempt until no more try
		while (true) {
			try {
				requesting = true;
				httpResponse = createClient().execute(getRequest);
            } catch (Exception e) {
                // Network exception, retry
                Logger.resetLogs();
            }
            // Only a missing response leads to a retry; once any status arrives, the method
            // returns.
            if (httpResponse != null) {
                // We got a response from the server, parse it and log it
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (HttpStatus.SC_OK == statusCode) {
                    try {
                        httpEntity = httpResponse.getEntity();
                        if (httpEntity == null) {
                            Logger.flushLogs();
                            return null;
                        }
                        // A non-numeric value for this header makes parseInt throw, and the catch
                        // below turns that into null.
                        Header contentLengthHeader = httpResponse.getFirstHeader(strings[8]);
                        int expectedBytes = 0;
                        if(contentLengthHeader != null) {
                        	String contentLength = contentLengthHeader.getValue();
                        	if(contentLength != null)
                        		expectedBytes = Integer.parseInt(contentLength);
                        }
                        byte[] responseBytes = EntityUtils.toByteArray(httpResponse.getEntity());
                        // An expected length of 0, or a missing header, skips the length check.
                        if(expectedBytes == 0) {
                        	Logger.flushLogs();
                        	return responseBytes;
                        } else if(responseBytes.length >= expectedBytes) {
                        	return responseBytes;
                        } else {
                        	Logger.flushLogs();
                        }
                    } catch (Exception e) {
                        Logger.resetLogs();
                        return null;
					} finally {
						// This block also runs after the returns in the try block, so the entity
						// is consumed on every path.
						if (httpEntity != null) {
							try {
								httpEntity.consumeContent();
							} catch (IOException e) {
								Logger.resetLogs();
							}
						}
					}
                    return null;
                } else if (HttpStatus.SC_BAD_REQUEST == statusCode) {
                    // We got a 400
                    Logger.flushLogs();
                    return null;
                } else if (HttpStatus.SC_NOT_FOUND == statusCode) {
                    // We got a 404
                    Logger.flushLogs();
                    return null;
                } else {
                    Logger.flushLogs();
                    return null;
                }
            }

			// No response or network error, retry.
			// fail after few failures
			nTries += 1;
			// Waits grow linearly as nTries times the delay; with a 2000 ms delay and five
			// attempts the pauses are 2, 4, 6 and 8 seconds.
			if (nTries >= maxAttempts) {
				// Failed after some retries, fail
				getRequest.abort();
				return null;
			}
			try {
				Thread.sleep(nTries * retryDelayMillis);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
    }

	/**
	 * Synchronization covers only the argument check and thread start; the download itself runs in
	 * FileDownloader on a new thread. Invalid arguments report failure synchronously on the
	 * caller's thread.
	 */
	public static synchronized void requestAsync(String url, String saveDir,
			DownloadCallback callback) {
		Logger.clearLogs();

		if (TextUtils.isEmpty(url) || null == saveDir) {
			callback.onResult(false, "");
			return;
		}

		url = url.trim();
		new Thread(new FileDownloader(url, saveDir, callback)).start();

	}

	/**
	 * Uses HTTP/1.1, disables Nagle's algorithm with TcpNoDelay, and sets 30-second connect and
	 * read timeouts.
	 */
	public static DefaultHttpClient createClient() {
		HttpParams basicHttpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(basicHttpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams
				.setContentCharset(basicHttpParams, strings[14]);
		HttpProtocolParams.setUserAgent(basicHttpParams, strings[13]);
		HttpConnectionParams.setTcpNoDelay(basicHttpParams, true);

		// connection timeout
        HttpConnectionParams.setConnectionTimeout(basicHttpParams, 30000);
		HttpConnectionParams.setSoTimeout(basicHttpParams, 30000);

		return new DefaultHttpClient(basicHttpParams);
	}

	public static boolean isErrorResult(String httpResult) {
		// TextUtils.isEmpty also covers null, so the null that httpGet gives for unhandled 4xx
		// codes counts as an error.
		if (TextUtils.isEmpty(httpResult)
				|| httpResult.equals(strings[3])
				|| httpResult.equals(strings[1])
				|| httpResult.equals(strings[0])
				|| httpResult.equals(strings[2])) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return codes: -1 for a non-HTTP URL or a failed execute, -2 for an empty payload, -3 for a
	 * signing failure, -4 for a body-encoding failure. Statuses 200, 401, 404 and 429 are returned
	 * as they are, other 5xx codes become 500, and anything else becomes -5.
	 */
	public static int uploadJson(Context context, JSONObject json, boolean need_zip) {
		String api = JsonCache.buildUrl(2);
		if(!URLUtil.isHttpUrl(api)) {
			Logger.trimLogs();
			return -1;
		}
		
		HttpPost httpPost = new HttpPost(api);
		
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		// 设置WAP代理
		if (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
				strings[22], context.getPackageName())) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(strings[25]);
			NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
			if (activeNetworkInfo != null && activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
				String extraInfo = activeNetworkInfo.getExtraInfo();
				if (extraInfo != null && (extraInfo.equals(strings[24]) || extraInfo.equals(strings[20])
						|| extraInfo.equals(strings[15])))
				{
					HttpHost proxy = new HttpHost(strings[27], 80);
					httpClient.getParams().setParameter(
									strings[33], proxy);
				}
			}
		}
		String json_str = "";
		if(json != null) {
			json_str = json.toString();
		}
		if(StringUtil.isEmptyString(json_str)) {
			Logger.flushLogs();
			return -2;
		}

		httpPost.addHeader(strings[32], strings[26]);
		httpPost.addHeader(strings[31], strings[17]);
		httpPost.addHeader(strings[21], strings[17]);
		
		// 设置请求header
		httpPost.addHeader(strings[29], AppUtil.getAppKeyFromMetadata(context));

        String sig = null;
		if(null == json_str) {
			sig = JsonCache.buildSignature(context);
		} else {
			// Signs the JSON text with type 2, the same type used to build the URL.
			sig = JsonCache.buildSignedPayload(context, json_str, 2);
		}
		boolean isSigOK = true;
		String base64_sig = "";
		if(StringUtil.isEmptyString(sig)) {
			Logger.flushLogs();
			isSigOK = false;
		} else {
			base64_sig = JsonCache.encodeBase64(sig);
			if(StringUtil.isEmptyString(base64_sig)) {
				Logger.flushLogs();
				isSigOK = false;
			}
		}
		if(!isSigOK) {
			Logger.flushLogs();
			return -3;
		}
		
		// The header value is the prefix in strings[19] followed by the Base64 form of the
		// signature.
		httpPost.addHeader(strings[28], strings[19] + base64_sig);
		
		// 设置请求body
		try {
			byte[] jsonBytes = json_str.getBytes(strings[14]);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(bos);
			gos.write(jsonBytes);
			// Closing the GZIP stream writes the gzip trailer, so it must happen before the bytes
			// are taken from bos.
			gos.close();
			byte[] gzippedBytes = bos.toByteArray();
			bos.close();
			ByteArrayEntity entity = new ByteArrayEntity(gzippedBytes);
			entity.setContentEncoding(strings[17]);
			httpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			return -4;
		} catch (IOException e) {
			return -4;
		}
		// Stays -1 if execute throws.
		int ret_code = -1;
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpPost);
			ret_code = httpResponse.getStatusLine().getStatusCode();
			
			Logger.flushLogs();
			switch (ret_code) {
			case HttpStatus.SC_OK:
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				Logger.rotateLogs();
				break;
			case HttpStatus.SC_NOT_FOUND:
				break;
			case HttpStatus.SC_TOO_MANY_REQUESTS:
				break;
			default:
				// For example, 503 / 100 is 5, so it becomes 500, while 302 gives 3 and becomes
				// -5.
				if (ret_code / 100 == 5)
					ret_code = 500;
				else
					ret_code = -5;
			}
		} catch (ClientProtocolException e) {
			Logger.trimLogs();
		} catch (IOException e) {
			Logger.trimLogs();
		} catch (AssertionError ae) {
			Logger.trimLogs();
		}
		httpClient.getConnectionManager().shutdown();
		return ret_code;
	}

	// Reverses the XOR obfuscation of the string table
	private static String decode(String value) {
		// Each character is XORed with a key picked by its position mod 5 from 56, 56, 95, 29 and
		// 83; the character at index 7 uses 95. Interning lets equal results share one instance.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 56;
				break;
			case 1:
				key = 56;
				break;
			case 2:
				key = 95;
				break;
			case 3:
				key = 29;
				break;
			default:
				key = 83;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// Holds 41 entries, each decoded one-to-one into the same index of strings.
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		strings = decoded;
	}
}

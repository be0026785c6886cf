package cn.jpush.android.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCache {

	private static final String logTag;
	private static String baseUrl;
	private static String urlSuffix;
	private static String hostName;
	private static final String fullUrl;
	private static ExecutorService writeExecutor;
	public static JSONObject jsonCache;
	private static Object lock;
	private static final String strings[];

	static {
		strings = new String[] {
			decode(""), // 0
			decode(""), // 1
			decode(""), // 2
			decode(""), // 3
			decode(""), // 4
			decode(""), // 5
			decode(""), // 6
			decode(""), // 7
			decode(""), // 8
			decode(""), // 9
			decode(""), // 10
			decode(""), // 11
			decode(""), // 12
			decode(""), // 13
			decode(""), // 14
			decode(""), // 15
			decode(""), // 16
			decode(""), // 17
			decode(""), // 18
			decode(""), // 19
			decode(""), // 20
			decode(""), // 21
			decode(""), // 22
			decode(""), // 23
			decode(""), // 24
			decode(""), // 25
			decode(""), // 26
			decode(""), // 27
			decode(""), // 28
			decode(""), // 29
			decode(""), // 30
			decode(""), // 31
			decode(""), // 32
			decode(""), // 33
			decode(""), // 34
			decode(""), // 35
			decode(""), // 36
			decode(""), // 37
		};
		logTag = JsonCache.class.getSimpleName();
		baseUrl = "";
		urlSuffix = decode("");
		hostName = decode("");
		fullUrl = new StringBuilder(strings[4]).append(urlSuffix).toString();
		writeExecutor = Executors.newSingleThreadExecutor();
		jsonCache = null;
		lock = new Object();
	}

	/**
	 * Removes the XOR mask from an encoded string constant.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 33);
		} else {
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 5) {
				case 0:
					mask = 33;
					break;
				case 1:
					mask = 41;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 64;
					break;
				default:
					mask = 1;
					break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
		}
		return new String(chars).intern();
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static String setBaseUrl(String baseUrl) {
		if (!baseUrl.startsWith(strings[36])) {
			baseUrl = new StringBuilder(strings[36]).append(baseUrl).toString();
		}
		if (!baseUrl.endsWith(urlSuffix)) {
			baseUrl += urlSuffix;
		}
		JsonCache.baseUrl = baseUrl;
		return baseUrl;
	}

	public static String buildUrl(int area) {
		try {
			InetAddress.getByName(strings[3]);
		} catch (Exception e) {
			// Host lookup failed, use the base URL
			return baseUrl;
		}
		return new StringBuilder(strings[4]).append(hostName).toString();
	}

	private static String gzipMd5(String s) {
		String digest = null;
		try {
			byte[] payloadBytes = s.getBytes(strings[11]);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream stream = new GZIPOutputStream(baos);
			stream.write(payloadBytes);
			stream.close();
			byte[] gzippedBytes = baos.toByteArray();
			baos.close();
			digest = AppUtil.md5Bytes(gzippedBytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return digest;
	}

	public static String buildSignedPayload(Context context, String payload, int appKey) {
		if (StringUtil.isEmpty(payload)) {
			Logger.flushLogs();
			return null;
		}
		String payloadDigest = gzipMd5(payload);

		long start = AppUtil.getServiceStartTime(context);
		if (start == 0) {
			Logger.flushLogs();
			return null;
		}

		String pushServiceInfo = AppUtil.getPushServiceInfo(context);
		if (StringUtil.isEmpty(pushServiceInfo)) {
			Logger.flushLogs();
			return null;
		}
		String secret = AppUtil.md5Utf8(pushServiceInfo);
		String signature = AppUtil.md5Utf8(start + secret + payloadDigest);
		if (StringUtil.isEmpty(signature)) {
			return null;
		}
		return start + "" + signature;
	}

	public static String buildSignature(Context context) {
		long start = AppUtil.getServiceStartTime(context);
		if (start == 0) {
			Logger.flushLogs();
			return null;
		}
		String pushServiceInfo = AppUtil.getPushServiceInfo(context);
		if (StringUtil.isEmpty(pushServiceInfo)) {
			Logger.flushLogs();
			return null;
		}
		String secret = AppUtil.md5Utf8(pushServiceInfo);
		String signature = AppUtil.md5Utf8(start + secret);
		if (StringUtil.isEmpty(signature)) {
			return null;
		}
		return start + "" + signature;
	}

	public static String encodeBase64(String clearText) {
		String result = null;
		try {
			result = Base64Encoder.encode(clearText.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.trimLogs();
		}
		return result;
	}

	/**
	 * Custom utility function to return a set of chunks
	 * 
	 * @param list
	 * @param chunkSize
	 */
	private static ArrayList<JSONArray> splitIntoChunks(JSONArray list, int chunkSize) {

		ArrayList<JSONArray> chunks = new ArrayList<JSONArray>();
		int currentChunkSize = 0;
		int totalSendSize = 0;
		JSONArray currentBatch = new JSONArray();
		if (list != null && list.length() > 0) {
			// Start off at the end of the list
			JSONObject currentElement;
			for (int i = list.length() - 1; i >= 0; i--) {
				currentElement = list.optJSONObject(i);
				if (currentElement != null) {
					try {
						int elementSize = currentElement.toString().getBytes(strings[11]).length;
						totalSendSize += elementSize;
						// Check if appending this element would cause the
						// maximum to be exceeded
						if (totalSendSize > 204800) {
							if (i > 1) {
								chunks.add(currentBatch);
								return chunks;
							} else if (i == 1) {
								currentBatch.put(currentElement);
								chunks.add(currentBatch);
								return chunks;
							}

						}
						if (currentChunkSize + elementSize > 20480) {
							// Chunk size has been achieved, add to the list
							currentChunkSize = elementSize;
							// Create a new chunk
							chunks.add(currentBatch);
							currentBatch = new JSONArray();
							// Add the current element to the new chunk
							currentBatch.put(currentElement);
						} else {
							currentChunkSize += elementSize;
							// Append element to chunk
							currentBatch.put(currentElement);
						}
					} catch (UnsupportedEncodingException e) {
						e.getMessage();
						Logger.trimLogs();
					}
				}
			}

			// Make sure any remaining elements are copied over
			if (currentBatch.length() > 0) {
				chunks.add(currentBatch);
			}
		}
		return chunks;
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}

	public static void submitWrite(Context context, JSONArray list){
		if (context == null) {
			Logger.flushLogs();
			return;
		}

		if (list != null && list.length() > 0) {
			writeExecutor.execute(new WriteTask(context,list));
		} else {
			Logger.flushLogs();
			return;
		}
	}

	public static void saveObject(Context context, JSONObject p) {
		JSONArray data = new JSONArray().put(p);
		submitWrite(context, data);
	}

	public static void uploadObject(Context context, JSONObject p) {
		try {
			JSONArray data = new JSONArray();
			data.put(p);
			JSONObject packedObj = new JSONObject();
			packedObj.put(strings[0], data);
			if (fillHeader(packedObj, context)) {
				new StringBuilder(strings[37]).append(p.toString()).toString();
				Logger.flushLogs();
				int result = NetworkUtil.uploadJson(context, packedObj, true);
				if (result == HttpStatus.SC_OK) {
					Logger.flushLogs();
					mergeAndPersist(context, null);
				}
			}
		} catch (JSONException e) {
			// pass
		} catch (Exception e) {
			// pass
		}
	}

	private static void mergeAndPersist(Context context, JSONArray data) {

		// Load the json file cache object if missing
		if (jsonCache == null) {
			jsonCache = readFile(context, strings[1]);
		}

		// Still failing? Work on a fresh object
		JSONObject cache = jsonCache;
		if (cache == null) {
			cache = new JSONObject();
		}

		// Attempt to read current batches
		JSONArray currentBatch = cache.optJSONArray(strings[0]);

		// Ensure current batch is not null
		if (currentBatch == null) {
			currentBatch = new JSONArray();
		}

		// Add data to the batch
		try {
			if (data != null && data.length() > 0) {
				for (int i = 0; i < data.length(); i++) {
					currentBatch.put(data.get(i));
				}
			}

			if (!AppUtil.isNetworkConnected(context)) {
				cache.put(strings[0], currentBatch);
				writeFile(context, strings[1], cache);
				return;
			}
		} catch (JSONException e) {
			// catch
		}

		// if currentBatch is empty return
		if (currentBatch.length() <= 0) {
			return;
		}

		// Split the cached data into chunks
		ArrayList<JSONArray> batches = splitIntoChunks(currentBatch, 20480);
		// Store the list of processed batches
		ArrayList<JSONArray> processedBatches = new ArrayList<JSONArray>();
		processedBatches.addAll(batches);
		boolean unauthorized = false;
		try {
			new StringBuilder(strings[5]).append(currentBatch.toString().getBytes(strings[2]).length).toString();
			Logger.flushLogs();
		} catch (UnsupportedEncodingException e) {
		}
		Logger.flushLogs();

		// Attempt to upload data to the server
		for (int i = 0; i < batches.size(); i++) {
			JSONArray batch = batches.get(i);

			// Skip the rest of the loop if an unauthorized access take place.
			if (unauthorized) {
				continue;
			}
			// Empty batches are dropped from the processed batches
			if (batch.length() <= 0) {
				processedBatches.remove(batch);
				continue;
			}
			// store the data
			try {
				cache.put(strings[0], batch);
			} catch (JSONException e) {
				Logger.flushLogs();
				removeBatchAndPersist(context, cache, batch, processedBatches);
				continue;
			}

			// Add the header fields, keep the cache if that fails
			try {
				if (!fillHeader(cache, context)) {
					persistAll(context, cache, processedBatches);
					return;
				}

			} catch (Exception e) {
				Logger.flushLogs();
				persistAll(context, cache, processedBatches);
				return;
			}
			// Dump element into log
			if (cache != null) {
				try {
					new StringBuilder(strings[9]).append(cache.toString(1)).toString();
					Logger.closeLogs();
				} catch (JSONException e) {
					new StringBuilder(strings[9]).append(cache.toString()).toString();
					Logger.closeLogs();
				}
			}
			int result = NetworkUtil.uploadJson(context, cache, true);
			// Analyze results
			switch (result) {
			case HttpStatus.SC_OK:
				// Success!
				removeBatchAndPersist(context, cache, batch, processedBatches);
				break;
			case -5:
			case -4:
			case -3:
			case -2:
				removeBatchAndPersist(context, cache, batch, processedBatches);
				break;
			case HttpStatus.SC_UNAUTHORIZED:// Unauthorized
				unauthorized = true;
				clearCache(context);
				break;
			case HttpStatus.SC_NOT_FOUND:
			case HttpStatus.SC_TOO_MANY_REQUESTS:
			case 500:// Something went wrong on the server.
			case -1:
				persistAll(context, cache, processedBatches);
				break;
			default:
				break;
			}
		}
	}

	private static void clearCache(Context context) {
		jsonCache = null;
		writeFile(context, strings[1], null);
	}

	private static void persistCache(Context context, JSONObject newCache) {
		jsonCache = newCache;
		writeFile(context, strings[1], newCache);
	}

	/**
	 * 进行缓存裁剪
	 * 
	 */
	public static void trimCache(Context context, int newElementSize) {
		if (jsonCache == null) {
			return;
		}
		JSONObject newCache = jsonCache;
		if (newElementSize >= 204800) {
			clearCache(context);
			return;
		}
		int currentCacheSize = 0;
		try {
			// Calculate cached data
			currentCacheSize = newCache.toString().getBytes(strings[2]).length;
		} catch (UnsupportedEncodingException e) {
		}
		int trimmedAmount = currentCacheSize + newElementSize - 204800;
		// Check to see if we need to do trimming
		if (trimmedAmount <= 0) {
			return;
		}
		JSONArray currentBatches = newCache.optJSONArray(strings[0]);
		// There is no data to trim
		if (currentBatches == null || currentBatches.length() <= 0) {
			return;
		}
		JSONObject currentElement;
		try {
			// Keep a running total of the size we have passed
			int removedSize = 0;
			JSONArray newBatches = new JSONArray();
			for (int i = 0; i < currentBatches.length(); i++) {
				currentElement = currentBatches.getJSONObject(i);
				if (currentElement != null) {
					// Keep only elements after the trimmed amount
					if (removedSize >= trimmedAmount) {
						newBatches.put(currentElement);
					}
					removedSize += currentElement.toString().getBytes(strings[2]).length;
				}
			}

			// Only set the current batch if the JSON array resulted in
			// some data being stored in it
			if (newBatches.length() > 0) {
				newCache.put(strings[0], newBatches);
			} else {
				newCache = null;
			}
			jsonCache = newCache;
			writeFile(context, strings[1], newCache);
		} catch (JSONException e) {
			// Ignore
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Used to write all the batches to the cache
	 */
	private static void persistAll(Context context, JSONObject cache, ArrayList<JSONArray> processedBatches) {
		// Clear the cache if no batch could be processed
		if (processedBatches == null || processedBatches.size() <= 0) {
			clearCache(context);
		}

		// Repopulate the messages with the processed batches to preserve
		// the order in which we store them
		JSONArray messages = new JSONArray();
		JSONArray batch;
		// Iterate through batches array
		for (int i = 0; i < processedBatches.size(); i++) {
			batch = processedBatches.get(i);
			// Iterate through a batch of data
			for (int j = 0; j < batch.length(); j++) {
				// Add each item of the batch to the messages array
				if (batch.optJSONObject(j) != null) {
					messages.put(batch.optJSONObject(j));
				}
			}
		}
		// Put the Messages array into the JSON cache
		try {
			cache.put(strings[0], messages);
		} catch (JSONException e) {
		}
		// Write to memory
		jsonCache = cache;
		// Write to disc
		writeFile(context, strings[1], cache);
	}

	/**
	 * 发送数据后数据处理
	 * 
	 */
	private static void removeBatchAndPersist(Context context, JSONObject cache, JSONArray currentBatch,
			ArrayList<JSONArray> processedBatches) {
		if (processedBatches == null) {
			return;
		}
		// The only batch left is the one we are processing, so delete the
		// cache file
		if (processedBatches.size() == 1) {
			clearCache(context);
			return;
		}
		if (currentBatch == null) {
			return;
		}
		// Remove the current batch from the list of all processed batches
		// and store the remaining ones
		if (processedBatches.size() > 1) {
			processedBatches.remove(currentBatch);
			JSONArray allBatches = new JSONArray();

			JSONArray batch;
			// Iterate through batches array
			for (int i = 0; i < processedBatches.size(); i++) {
				batch = processedBatches.get(i);
				// Iterate through an array of data
				for (int j = 0; j < batch.length(); j++) {
					// Add each item of the batch to the messages array
					if (batch.optJSONObject(j) != null) {
						allBatches.put(batch.optJSONObject(j));
					}
				}
			}

			// Put the Messages array into the JSON cache
			try {
				cache.put(strings[0], allBatches);
			} catch (JSONException e) {
			}
			// Write to memory
			jsonCache = cache;
			// Write to disc
			writeFile(context, strings[1], cache);
		}
	}

	/**
	 * Adds the header fields to the object to upload
	 */
	private static boolean fillHeader(JSONObject jsonObject, Context ctx) throws JSONException {

		jsonObject.put(strings[35], "");

		// Validate service time
		long baseTime = AppUtil.getServiceStartTime(ctx);
		if (baseTime == 0) {
			Logger.trimLogs();
			return false;
		}

		jsonObject.put(strings[34], baseTime);

		// Validate appkey
		String appKey = AppUtil.getAppKeyFromMetadata(ctx);
		if (StringUtil.isEmpty(appKey)) {
			Logger.trimLogs();
			return false;
		}

		jsonObject.put(strings[31], appKey);
		jsonObject.put(strings[32], strings[33]);

		return true;
	}

	/**
	 * Utility function to write the contents of a JSON object as a string value
	 * into private storage
	 * 
	 * @param context Context
	 * @param fileName name of the file
	 * @param json object to write; null writes an empty file
	 */
	public static boolean writeFile(Context context, String fileName, JSONObject json) {

		if (StringUtil.isEmpty(fileName)) {
			Logger.flushLogs();
			return false;
		}
		String logFile = fileName.equals(strings[1]) ? strings[22] : strings[13];
		if (context == null) {
			Logger.flushLogs();
			return false;
		}

		synchronized (lock) {
			String str = "";

			if (json != null) {
				str = json.toString();
				if (fileName.equals(strings[1])) {
					try {
						new StringBuilder(strings[23]).append(json.toString(1)).toString();
						Logger.rotateLogs();
					} catch (Exception e) {
						new StringBuilder(strings[23]).append(json.toString()).toString();
						Logger.rotateLogs();
					}
				}
			}
			// Write data to file
			FileOutputStream fos = null;
			try {
				// Open file
				fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				// Write to file
				fos.write(str.getBytes(strings[11]));
			} catch (FileNotFoundException e) {
				Logger.flushLogs();
				return false;
			} catch (UnsupportedEncodingException e) {
				Logger.flushLogs();
				return false;
			} catch (IOException e) {
				Logger.flushLogs();
				return false;
			} catch (NullPointerException e) {
				Logger.flushLogs();
				return false;
			} finally {
				closeQuietly(fos);
			}
			return true;
		}
	}

	/**
	 * Utility function to read file and return a JSON string object
	 * 
	 * @param context Context
	 * @return JSONObject - returns null if the JSON was malformed
	 */
	public static JSONObject readFile(Context context, String fileName) {

		if (fileName == null || fileName.length() <= 0) {
			Logger.flushLogs();
			return null;
		}

		// Label of the file kind for log output
		String logFile = fileName.equals(strings[1]) ? strings[22] : strings[13];

		// Validate input
		if (context == null) {
			Logger.flushLogs();
			return null;
		}

		byte[] buffer = null;
		FileInputStream fis = null;
		// Read data from file
		try {
			int bufferSize;
			fis = context.openFileInput(fileName);
			bufferSize = fis.available();
			buffer = new byte[bufferSize + 1];
			fis.read(buffer);
		} catch (FileNotFoundException e) {
			Logger.flushLogs();
			return null;
		} catch (IOException e) {
			Logger.flushLogs();
			return null;
		} finally {
			closeQuietly(fis);
		}

		try {
			String json = new String(buffer, strings[11]);
			if (StringUtil.isEmpty(json)) {
				Logger.flushLogs();
				return null;
			} else {
				return new JSONObject(json);
			}
		} catch (UnsupportedEncodingException e) {
			Logger.flushLogs();
			return null;
		} catch (JSONException e) {
			Logger.flushLogs();
			return null;
		}

	}

	/**
	 * Clears current jsonCache. Allows us to start building up new batches of
	 * data
	 * 
	 * @param context
	 */
	public static void resetCache(Context context) {
		Logger.flushLogs();
		writeFile(context, strings[30], null);
		clearCache(context);
	}

	// Adds a list of reports to the cache and uploads the cache, off the caller's thread
	static final class WriteTask implements Runnable {
		private final Context context;
		private final JSONArray list;

		WriteTask(Context context, JSONArray list) {
			this.context = context;
			this.list = list;
		}

		public void run() {
			mergeAndPersist(context, list);
		}
	}
}

/*
 * Downloads the file at url with an HTTP GET into saveDir, naming it after the text that follows
 * the url's last slash. It reports through the callback either true with the file's absolute path
 * or false with an empty path. An existing file whose length matches the response's Content-Length
 * is reported without being rewritten.
 */
package cn.jpush.android.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class FileDownloader implements Runnable {

	final String url;

	final String saveDir;

	final DownloadCallback callback;

	FileDownloader(String url, String saveDir, DownloadCallback callback) {
		this.url = url;
		this.saveDir = saveDir;
		this.callback = callback;
	}

	@Override
	public final void run() {
		DefaultHttpClient httpClient = NetworkUtil.createClient();
		HttpGet get = new HttpGet(url);
		InputStream in = null;
		BufferedInputStream bis = null;
		FileOutputStream fileOutputStream = null;
		try {
			HttpResponse response = httpClient.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 fails before a file is touched.
			if (statusCode != HttpStatus.SC_OK) {
				callback.onResult(false, "");
				return;
			}
			long totalSize = response.getEntity().getContentLength();
			// Example: a url ending in /pkg/app.apk is saved as app.apk.
			int idx = url.lastIndexOf("/");		
			String fileName = url.substring(idx+1);
			File file = new File(saveDir, fileName);
			
			if (file.exists()) { // verify if download completely
				// A file whose length equals the Content-Length counts as complete.
				// getContentLength gives -1 when the length is unknown, which never matches, and a
				// length of zero is excluded, so in both cases the file is fetched again.
				if (file.length() == totalSize && totalSize != 0) {
					callback.onResult(true, file.getAbsolutePath());
					return;
				} else {
					file.delete();
					file.createNewFile();
				}
			} else {
				File dir = new File(saveDir);
				if(!dir.exists()){
					dir.mkdirs();
				}
				file.createNewFile();
			}
			HttpEntity entity = response.getEntity();
			in = entity.getContent();
			bis = new BufferedInputStream(in);
			fileOutputStream = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = bis.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, bytesRead);
			}
			fileOutputStream.flush();
			callback.onResult(true, file.getAbsolutePath());
		} catch (Exception e) {
			Logger.resetLogs();
			callback.onResult(false, "");
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {

				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {

				}
			}
			if (in != null) {
				try{
					in.close();
				}catch(IOException e){
					
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
	}

}

/*
 * Talks to the store server over HTTP. It sends form-encoded POSTs for typed requests, GETs for
 * image bytes and ranged GETs that append volume downloads to a file, and it fetches an app update
 * as a whole file. A single instance is created lazily by getInstance, which also builds the two
 * shared static clients the request methods use. The volatile connected flag, set through
 * setSyncEnabled, gates posts and image fetches and is polled during each volume download, so
 * clearing it stops the copy. Typed post methods funnel through requestStream and postRequest and
 * return the response body stream, or null on failure.
 */
package com.mirivio.samsung.android.data;

import android.util.Log;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadNotifier;
import com.mirivio.samsung.android.download.DownloadTask;
import com.mirivio.samsung.android.download.NotificationHandler;
import com.mirivio.samsung.android.config.StoreConfig;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.screens.AppLoading;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.ByteArrayBuffer;

public class HttpServerApi implements RequestTemplates {

	private static final String TAG = HttpServerApi.class.getSimpleName();
	private static final String API_VERSION = "4.0";
	/**
	 * Written by setSyncEnabled and read inside the download loop; volatile makes a write on one
	 * thread visible to a loop running on another.
	 */
	private volatile boolean connected;
	private static final int DEFAULT_TIMEOUT_MS = 60000;

	/**
	 * Shared clients, assigned only in getInstance; configClient differs only by its 15 second
	 * connect timeout.
	 */
	private static DefaultHttpClient client;
	private static DefaultHttpClient configClient;
	private static final int CONFIG_TIMEOUT_MS = 15000;
	private static final String CONFIGURATION_REQUEST_TYPE = "ConfigurationRequest";

	private static RequestTemplates instance;
	
	private HttpServerApi() {
	}

	/**
	 * Wraps postRequest so no exception escapes: failures yield null, and the error and handler
	 * URL are logged only in debug mode.
	 */
	private InputStream requestStream(String requestType, String data, boolean requireObtUser) {
		InputStream in = null;
		try {
			in = postRequest(requestType, data, requireObtUser);
		} catch (Exception e) {
			if (Application.debugMode) {
				Log.e(TAG, "", e);
				Logger.global.log(Level.SEVERE, "Request URL " + SettingsImpl.getInstance().getHandlerUrl() );
			}
		}
		return in;
	}
	/**
	 * Opens a GET on a fresh, unshared client and returns the body entity, or null on a non-2xx
	 * status or any exception. A Range header is sent only when startPos is above zero: start 1000
	 * and end 4999 give bytes=1000-4999, while an end not above the start gives the open
	 * bytes=1000-.
	 */
	private HttpEntity openRangeEntity(String url, int startPos, int endPos) {
		try {
			URL downloadUrl = new URL(url);
			HttpGet request = new HttpGet(downloadUrl.toURI());
			if (startPos > 0) {
				String range = endPos > startPos
						? String.format("bytes=%d-%d", startPos, endPos)
						: String.format("bytes=%d-", startPos);
				request.setHeader("Range", range);
			}
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// Partial content 206 passes this check, so resumed ranges are accepted.
			if (status < 200 || status >= 300) {
				request.abort();
				return null;
			}
			return response.getEntity();
		} catch (Exception e) {
			Log.e(TAG, "Failed to create download input stream", e);
		}
		return null;
	}

	/**
	 * Builds a client on a thread-safe pooled connection manager, capped at 50 connections in
	 * total, with plain HTTP on port 80 and HTTPS on 443, so one instance can serve concurrent
	 * requests.
	 */
	private static DefaultHttpClient createClient(int connectTimeout, int soTimeout) {
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, 50);
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, soTimeout);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(cm, params);
	}
	
	/**
	 * Copies in 8 KB chunks until read returns zero or less. Before each read it throws if the
	 * handler reports either flag or connected is false, so an interruption is seen within one
	 * chunk. Counting starts from downloadedBytes so the percentage covers the whole file:
	 * resuming at 4000 of 10000 and reading 2000 more gives 60.
	 */
	private void copyWithProgress(InputStream input, OutputStream output, int downloadedBytes, 
			int totalSize, NotificationHandler handler, String volumeId)
			throws IOException {
		DownloadNotifier notifier = DownloadNotifier.getInstance();
		byte[] buffer = new byte[8192];
		int read;
		int fraction = 0;
		long prevTime = System.currentTimeMillis();
		while (true) {
			if (handler.isInProgressVisible()) {
				throw new QueryException(String.format("Download canceled for volume %s", volumeId));
			} else if (handler.isCompletionVisible()) {
				throw new StoreException(String.format("Download paused for volume %s", volumeId));
			} else if (!this.connected) {
				throw new IOException(String.format("Lost connection while downloading volume %s", volumeId));
			} else if ((read = input.read(buffer, 0, buffer.length)) <= 0) {
				break;
			}

			output.write(buffer, 0, read);
			downloadedBytes += read;
			// The long cast keeps downloadedBytes times 100 from overflowing int on files beyond
			// about 21 MB; a total of zero reports zero percent.
			fraction = totalSize > 0 ? (int) ((long) downloadedBytes * 100 / totalSize) : 0;

			long currTime = System.currentTimeMillis();
			// Progress goes out at most once per two seconds, except that every chunk at 100
			// percent or more is reported so the final state is not skipped.
			if (currTime > prevTime + 2000 || fraction >= 100) {
				notifier.onProgress(handler, downloadedBytes, totalSize, fraction);
				prevTime = currTime;
			}
		}
	}

	/**
	 * Synchronized so concurrent first calls build one instance; both clients are created here,
	 * and since the constructor is private every instance method runs after they exist.
	 */
	public static synchronized RequestTemplates getInstance() {
		if (instance == null) {
			instance = new HttpServerApi();
			client = createClient(DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS);
			configClient = createClient(CONFIG_TIMEOUT_MS, DEFAULT_TIMEOUT_MS);
		}
		return instance;
	}

	/**
	 * Returns null without sending when not connected, and null after aborting on any failure. The
	 * caller gets the raw body stream and must read and close it. requireObtUser picks the secure
	 * URL over the handler URL; the payload travels as three UTF-8 form fields including the API
	 * version.
	 */
	private InputStream postRequest(String requestType, String data, boolean requireObtUser) throws IOException {
		InputStream in = null;
		if (this.connected) {
			if (Application.debugMode) {
				Logger.global.log(RequestTemplates.LOG_LEVEL, data);
			}
			HttpPost request;
			if (requireObtUser) {
				request = new HttpPost(SettingsImpl.getInstance().getSecureUrl());
			} else {
				request = new HttpPost(SettingsImpl.getInstance().getHandlerUrl());
			}
			try {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("MobileAPIVersion", API_VERSION));
				pairs.add(new BasicNameValuePair("MobileRequestType", requestType));
				pairs.add(new BasicNameValuePair("MobileRequestData", data));
				request.setHeader("content-type", "application/x-www-form-urlencoded");
				request.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				long start = System.currentTimeMillis();
		        Log.d("REQUEST START", requestType);
				HttpResponse response = clientFor(requestType).execute(request);
		        Log.d("REQUEST END", requestType + " " + (System.currentTimeMillis() - start));
				in = response.getEntity().getContent();
			} catch (Exception e) {
				request.abort();
				Logger.global.log(Level.SEVERE, "Request FAILED.", e);
			}
		}
		return in;
	}
	
	/**
	 * The 15 second connect-timeout client is used only for configuration requests once
	 * ContentRepository reports ready; all other requests, and configuration requests before then,
	 * use the 60 second client.
	 */
	private DefaultHttpClient clientFor(String requestType) {
		return 
		        CONFIGURATION_REQUEST_TYPE.equals(requestType) &&
		        ContentRepository.getInstance().isReady()
		        ? configClient : client;
	}
	
	/**
	 * Returns the whole body of a GET as bytes, or null when not connected, when the URL is null
	 * or empty, or when the request fails, in which case the request is aborted to release its
	 * connection.
	 */
	private byte[] fetchBytes(String url) {
		byte[] data = null;
		if (this.connected && url != null && url.length() > 0) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
			HttpGet get = null;
			try {
				get = new HttpGet(url);
				client.execute(get).getEntity().writeTo(bytes);
				data = bytes.toByteArray();
			} catch (Exception e) {
				if (get != null) {
					get.abort();
				}
				Logger.global.log(Level.SEVERE, "Couldn't load the image", e);
				Logger.global.log(Level.SEVERE, "Request URL " + url );
			} finally {
				try {
					bytes.close();
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
			}
		}
		
		return data;
	}

	/**
	 * Replaces updateFile.apk in the update directory with the body at url, buffering it all in
	 * memory and writing the file only after the last byte is read. Returns null if downloading or
	 * closing fails.
	 */
	@Override
	public File getUpdateFile(AppLoading.AppUpdateAsyncTask appUpdateAsyncTask, String url) {

		InputStream is = null;
		OutputStream os = null;
		File file = null;

		try {
			URL muplleUrl = new URL(url);
			file = new File(Application.updateDir + "/" + "updateFile.apk");
			if (file.exists()) {
				file.delete();
			}

			file.createNewFile();

			URLConnection ucon = muplleUrl.openConnection();

			ucon.setConnectTimeout(15000);
			ucon.setReadTimeout(60000);

			int fileSize = ucon.getContentLength();
			appUpdateAsyncTask.setTotalSize(fileSize);
			// Progress is reported every 1/500 of the size: a 1,000,000 byte file gives slices of
			// 2000, reported at 2000, 4000 and so on.
			int sliceSize = fileSize / 500;
			int downloadedBytes = 0;

			appUpdateAsyncTask.reportProgress(0);

			InputStream inputStream = ucon.getInputStream();
			is = new BufferedInputStream(inputStream);

			ByteArrayBuffer baf = new ByteArrayBuffer(64);
			int current = 0;
			while ((current = is.read()) != -1) {
				baf.append((byte) current);
				downloadedBytes++;

				// Small or unknown sizes give a zero slice
				if (sliceSize > 0 && (downloadedBytes % sliceSize) == 0)
					appUpdateAsyncTask.reportProgress(downloadedBytes);
			}

			os = new FileOutputStream(file);
			os.write(baf.toByteArray());
		} catch (IOException e) {
			Log.e(TAG, "Error downloading update", e);
			file = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					Log.e(TAG, "Error closing download input stream", ex);
				}
			}
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException ex) {
					Log.e(TAG, "Error closing the updated app file", ex);
					file = null;
				}
			}
		}

		return file;
	}

	/**
	 * Synchronized on the instance, so only one anonymous authentication post runs at a time; the
	 * other post methods carry no such lock.
	 */
	@Override
	public synchronized InputStream postAnonymousAuthenticationRequest(String request) {
		return requestStream("AnonymousAuthenticationRequest", request, false);
	}

	/**
	 * Resumes a volume download from the task's recorded progress, appending to destination and
	 * asking for the bytes up to size minus one. An empty or null location means the volume is
	 * already local, so it is completed at once with no file written. Failure to open the range
	 * throws DatabaseException; the streams are closed in finally even when copyWithProgress
	 * throws.
	 */
	@Override public void saveDownload(DownloadTask downloadTask, File destination) throws IOException {
		String requestUrl = downloadTask.getDownloadUrl().getLocation();
		String volumeId = downloadTask.getVolume().getId();
		NotificationHandler notificationHandler = downloadTask.getNotificationHandler();
		int volumeSize = downloadTask.getDownloadUrl().getSize();
		int resumePoint = downloadTask.getProgress();
		int endRange = volumeSize - 1;

		Log.d("DOWNLOAD", "Requesting from server");
		BufferedInputStream requestInputStream = null;
		BufferedOutputStream downloadOutputStream = null;
		try {
			OutputStream resultStream;

			if (requestUrl == null || requestUrl.equals("")) {
				Log.d("DOWNLOAD", "Local file found");
				// Use the copy already present on the tablet
				DownloadManager.getInstance().complete(volumeId, 1);

			} else {
				// The file is not on the tablet, download it
				resultStream = new FileOutputStream(destination, true);
				// The destination was opened in append mode before the request, so bytes already
				// saved up to resumePoint stay and new bytes follow them.
				downloadOutputStream = new BufferedOutputStream(resultStream, 8192);
				int responseSize;
				try {
					HttpEntity entity = openRangeEntity(requestUrl, resumePoint, endRange);
					if(entity == null) {
						throw new DatabaseException(String.format("Failed to start download for the volume %s", volumeId));
					}
					requestInputStream = new BufferedInputStream(entity.getContent(), 8192);
					responseSize = (int) entity.getContentLength();
				} catch (FileNotFoundException e) {
					throw new DatabaseException(String.format("Failed to start download for the volume %s", volumeId), e);
				}
				// When the task has no size, the response length becomes the total used for
				// percentages.
				if (volumeSize <= 0 && responseSize > 0) {
					volumeSize = responseSize;
				}
				Log.d("DOWNLOAD", "ID :" + volumeId + " RESPONSE LENGTH " + Integer.toString(responseSize) + " RESUME POINT: " + Integer.toString(resumePoint));
				// Download
				copyWithProgress(requestInputStream, downloadOutputStream, resumePoint, volumeSize, notificationHandler, volumeId);
			}
		} finally {
			if (requestInputStream != null) {
				requestInputStream.close();
			}
			if (downloadOutputStream != null) {
				downloadOutputStream.flush();
				downloadOutputStream.close();
			}
		}
	}
	
	/**
	 * Clearing this makes any running copyWithProgress throw IOException before its next chunk,
	 * and makes posts and image fetches return null.
	 */
	@Override public void setSyncEnabled(boolean enabled) {
		this.connected = enabled;
	}
	@Override public boolean isSyncEnabled() {
		return connected;
	}
	/**
	 * Only book references are fetched; anything else returns null without a request.
	 */
	@Override public byte[] fetchImageData(ContentReference ref, StoreConfig config) {
		return ref.isBook() ? fetchBytes(ref.buildUrl(config)) : null;
	}

	/**
	 * Each typed post sends its type name to the handler URL through requestStream, so each
	 * returns null on failure.
	 */
	@Override public InputStream postKEpubBookmarkRequest(String request) { return requestStream("KEpubBookmarkRequest", request, false); }
	@Override public InputStream postBookmarkRequest(String request) { return requestStream("BookmarkRequest", request, false); }
	@Override public InputStream postConfigurationRequest(String request) { return requestStream("ConfigurationRequest", request, false); }
	@Override public InputStream postSearchRequest(String request) { return requestStream("SearchRequest", request, false); }
	@Override public InputStream postTabRequest(String request) { return requestStream("TabRequest", request, false); }
	@Override public InputStream postKEpubRequest(String request) { return requestStream("KEpubRequest", request, false); }
	@Override public InputStream postVolumeRequest(String request) { return requestStream("VolumeRequest", request, false); }

}

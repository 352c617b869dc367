/*
 * Downloads cache files over HTTP by passing a path and one of three base URLs to a single shared
 * HttpRequest, and the requestFile variants save the fetched bytes under the local cache
 * directory. The plain base is used as given. The direct base has "data/" removed. The secure base
 * has http switched to https unless the local update server is in use. requestFile and
 * requestFileOnUpdate hand the disk write to FileLoader.SERVICE, while requestFileSecure writes on
 * the calling thread. When a fetch yields null, nothing is written.
 */
package com.taldafen.client.net.request;

import com.taldafen.client.io.FileLoader;
import com.taldafen.client.model.Client;
import com.taldafen.client.signlink;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;

public class CacheRequest {

	/**
	 * 32 * 1024 = 32768, passed as the last argument of every HttpRequest fetch below.
	 */
	public static final int CHUNK_SIZE = 1024 * 32;
	/**
	 * Minimum gap in milliseconds between two progress redraws in loadingText.
	 */
	private static final int REFRESH_TIME = 100;
	private long lastRefresh = 0L;
	private static final int TRIES = 10;
	private List<Request> requesters = new LinkedList<>();

	/**
	 * One HttpRequest is shared by every requestData* method of this instance.
	 */
	private final HttpRequest request = new HttpRequest();
	private String cachedURL = null;

	private final String updateDir;
	private final String updateDirDirect;
	private final String updateDirSecure;

	public CacheRequest(String updateDir, String updateDirDirect) {
		this.updateDir = updateDir;
		this.updateDirDirect = updateDirDirect.replace("data/", "");
		if (Client.useLocalUpdateServer) {
			this.updateDirSecure = updateDir;
		} else {
			this.updateDirSecure = updateDir.replace("http://", "https://");
		}
		this.requesters.add(new HttpRequest());
	}

	private void failureSleep(int t) {
		try {
			// Waits t seconds plus half a second, for example t = 2 gives 2500 ms.
			Thread.sleep((t * 1000) + 500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void requestFileOnUpdate(final String fileDir) {
		try {
			final byte[] fileBuffer = requestDataFileOnUpdate(fileDir);

			if (fileBuffer != null) {
				FileLoader.SERVICE.submit(new Runnable() {
					@Override
					public void run() {
						// Mode "rw" creates the file when it is absent, and the setLength call
						// after the write cuts off any bytes left over from an older, longer file.
						try (RandomAccessFile writer = new RandomAccessFile(signlink.findcachedir() + "/" + fileDir, "rw")) {
							writer.write(fileBuffer);
							writer.setLength(fileBuffer.length);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches through the plain base URL, but the write is queued on FileLoader.SERVICE, so the
	 * file may not be on disk yet when this method returns.
	 */
	public void requestFile(final String fileDir) {
		try {
			System.out.println("Image request: " + fileDir);

			final byte[] imageBuffer = requestDataFile(fileDir);

			if (imageBuffer != null) {
				FileLoader.SERVICE.submit(new Runnable() {
					@Override
					public void run() {
						try (RandomAccessFile writer = new RandomAccessFile(signlink.findcachedir() + "/" + fileDir, "rw")) {
							writer.write(imageBuffer);
							writer.setLength(imageBuffer.length);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void requestFileSecure(final String fileDir) {
		try {
			final byte[] imageBuffer = requestDataFileSecure(fileDir);
			// Unlike requestFile, this writes on the calling thread. A null buffer means nothing
			// is written.
			if (imageBuffer != null) {
				try (RandomAccessFile writer = new RandomAccessFile(signlink.findcachedir() + "/" + fileDir, "rw")) {
					writer.write(imageBuffer);
					writer.setLength(imageBuffer.length);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
	}
	
	public void requestSprite(String spriteDir) {
		requestFile("Sprites/" + spriteDir);
	}

	/**
	 * Builds an "idx/id" path, for example idx 1 and id 42 give "1/42".
	 */
	public byte[] requestDataFile(int idx, int id) throws FileNotFoundException {
		return requestDataFile(idx + "/" + id);
	}

	private void loadingText(float perc, String s) {
		// Redraws only when more than REFRESH_TIME ms have passed since the last redraw; the
		// percentage is truncated to an int.
		if (System.currentTimeMillis() - lastRefresh > REFRESH_TIME) {
			Client.instance.drawDownloadText((int)perc, s);
			lastRefresh = System.currentTimeMillis();
		}
	}

	/**
	 * Returns the content length the connection reports for updateDir + "/0/" + id, or -1 when the
	 * connection cannot be set up.
	 */
	public int getCRC(int id) {
		URLConnection connection = null;
		try {
			connection = HttpRequest.establish(new URL(updateDir + "/0/" + id), 1);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		int length = connection.getContentLength();

		return length;
	}

	/**
	 * The OnDemand and plain fetches differ only in which HttpRequest method they call; all of
	 * them start at offset 0.
	 */
	private byte[] requestDataFileOnUpdate(String dir) throws FileNotFoundException {
		return request.requestDataFileOnUpdate(dir, 0, updateDir, CHUNK_SIZE);
	}

	public byte[] requestDataFile(String dir) throws FileNotFoundException {
		return request.requestDataFile(dir, 0, updateDir, CHUNK_SIZE);
	}
	
	public byte[] requestDataFileDirect(String dir) throws FileNotFoundException {
		return request.requestDataFile(dir, 0, this.updateDirDirect, CHUNK_SIZE);
	}

	public byte[] requestDataFileSecureOnUpdate(String dir) throws FileNotFoundException {
		return request.requestDataFileOnUpdate(dir, 0, this.updateDirSecure, CHUNK_SIZE);
	}

	public byte[] requestDataFileSecure(String dir) throws FileNotFoundException {
		return request.requestDataFile(dir, 0, this.updateDirSecure, CHUNK_SIZE);
	}	

}

/*
 * Offers a newer APK found by ApkUpdater.checkForUpdate; it runs on the UI thread. Accepting the
 * dialog downloads the APK into the cache directory (the FileProvider's "updates" path) on a
 * background thread, with a progress dialog updated through TaskRunner, unless a staged file there
 * already passes verifyApk and isStagedVersionCurrent. A file that passes both is handed to
 * launchInstaller; anything else is reported and the staged file removed.
 */
package app.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The same object is posted to the UI thread to show the offer and is the dialog's positive-button
 * listener. onClick creates progress before it starts the download thread, and that thread's UI
 * tasks use progress.
 */
public final class PlacedModel implements Runnable, DialogInterface.OnClickListener {
	public final ApkUpdater updater;
	public final String latestVersion;
	public final String localVersion;
	public final String url;
	public final String sha256;
	public final long size;
	/** 2 = newer version available, 3 = the same offer again after an installer handoff that did not install. */
	public final int action;
	/**
	 * Assigned in onClick before the download thread starts; the progress updates and the final
	 * dismiss posted from download read it.
	 */
	public ProgressDialog progress;

	public PlacedModel(ApkUpdater updater, String latestVersion, String localVersion, String url,
			String sha256, long size, int action) {
		this.updater = updater;
		this.latestVersion = latestVersion;
		this.localVersion = localVersion;
		this.url = url;
		this.sha256 = sha256;
		this.size = size;
		this.action = action;
	}

	/**
	 * The negative button has no listener, so "Later" only closes the dialog and nothing is
	 * downloaded.
	 */
	@Override
	public void run() {
		new AlertDialog.Builder(updater.launcher)
			.setTitle("Update available")
			.setMessage(action == 3
				? "Version " + latestVersion + " was not installed. Installed: " + localVersion + ". Try again?"
				: "Version " + latestVersion + " is available. Installed: " + localVersion + ".")
			.setPositiveButton("Update", this)
			.setNegativeButton("Later", null)
			.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		progress = new ProgressDialog(updater.launcher);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMax(100);
		progress.setMessage("Downloading " + latestVersion);
		progress.setCancelable(false);
		progress.show();
		// The download runs off the UI thread; every dialog change it makes is posted back through
		// runOnUiThread.
		new Thread(this::download, "obmedex-apk-download").start();
	}

	public File stagedFile() {
		// The name depends only on latestVersion, so a later attempt at the same version finds the
		// file an earlier one left.
		return new File(updater.launcher.getCacheDir(), "Obmedex-" + ApkUpdater.trimOrEmpty(latestVersion) + ".apk");
	}

	public boolean isStaged(File apk) {
		return ApkUpdater.verifyApk(apk, sha256, size) && ApkUpdater.isStagedVersionCurrent(apk, latestVersion);
	}

	public void download() {
		File apk = stagedFile();
		boolean ready = isStaged(apk);
		if (ready) {
			ApkUpdater.logStatus("staged APK is current; skipping download: " + apk.getAbsolutePath());
		} else {
			HttpURLConnection connection = null;
			try {
				ApkUpdater.logStatus("downloading " + url);
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestProperty("User-Agent", ApkUpdater.USER_AGENT);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new java.io.IOException("HTTP " + connection.getResponseCode());
				}
				// The declared size wins when positive; otherwise the content length is used, and
				// if that is -1 the shown percent stays 0.
				long total = size > 0L ? size : connection.getContentLengthLong();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
					byte[] buffer = new byte[65536];
					long done = 0L;
					int shown = -1;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						done += count;
						// For example, 32768 of 65536 bytes gives 50; the Math.min keeps a
						// longer-than-declared body at 100.
						int percent = total > 0L ? (int) Math.min(100L, done * 100L / total) : 0;
						// A UI task is posted only when the percent changes, so at most 101 are
						// posted.
						if (percent != shown) {
							shown = percent;
							updater.launcher.runOnUiThread(new TaskRunner(progress, percent, 1));
						}
					}
				}
				// The file is closed by the try-with-resources before it is checked again.
				ready = isStaged(apk);
			} catch (Throwable t) {
				ApkUpdater.logStatus("APK download failed: " + ApkUpdater.describeError(t));
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		// An unverified file is removed so the next attempt does not find it staged.
		if (!ready) {
			apk.delete();
		}
		// ready is reassigned above, so the lambda needs this final copy.
		final boolean verified = ready;
		updater.launcher.runOnUiThread(() -> {
			progress.dismiss();
			if (verified) {
				updater.launchInstaller(apk, latestVersion, url, sha256, size);
			} else {
				Toast.makeText(updater.launcher, "The update could not be downloaded or did not verify.", Toast.LENGTH_LONG).show();
			}
		});
	}
}

/*
 * Runs the launcher's APK update check on a background thread and hands any newer build to the UI
 * thread. checkInstalledVersion lets only one caller through checkRunning, then checkForUpdate fetches
 * the "android" block of the launcher metadata, compares its version with the running client
 * version part by part, and posts a PlacedModel carrying the update action. State shared across
 * checks lives in the "apk_meta" preferences: launchInstaller records the advertised version, URL,
 * hash and size just before starting the installer. A later check that sees identical metadata
 * while the installed version is still older treats the install as returned without effect and
 * retries. verifyApk and isStagedVersionCurrent check a staged file by size, SHA-256 and its
 * embedded version.txt.
 */
package app.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import app.journal.GameClient;
import app.base.StringUtil;
import app.runtime2.SeasonHelper;
import app.startup.BackgroundTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/** Checks launcher metadata for a newer APK and hands an APK file to the package installer. */
public final class ApkUpdater {
	/** Canonical update metadata endpoint; the obmedex.accountService setting, read at each check, points it at another service. */
	public static String launcherApiUrl() {
		return StringUtil.concat(System.getProperty("obmedex.accountService", "https://studio.example"), "/api/launcher");
	}

	/** Stable fallback when launcher metadata advertises no URL. */
	public static String apkDownloadUrl() {
		return StringUtil.concat(System.getProperty("obmedex.accountService", "https://cache.studio.example"), "/Obmedex.apk");
	}

	/**
	 * Built once when the class loads, from the client version at that moment; sent with every
	 * metadata request.
	 */
	public static final String USER_AGENT = "Obmedex-Client-Android/" + GameClient.clientVersion;
	public final AndroidLauncher launcher;
	public final SharedPreferences prefs;
	/**
	 * launchInstaller calls markStarted on it just before starting the installer activity, and
	 * markFailed when the launch throws.
	 */
	public final GeometrySource handoff = new GeometrySource();
	/**
	 * checkInstalledVersion sets this to true; BackgroundTask sets it back to false when the check ends.
	 */
	public final AtomicBoolean checkRunning = new AtomicBoolean();

	public ApkUpdater(AndroidLauncher launcher) {
		this.launcher = launcher;
		// A private preferences file that holds only the four apk_handoff_* keys written by
		// recordHandoff.
		this.prefs = launcher.getSharedPreferences("apk_meta", Context.MODE_PRIVATE);
	}

	/** Starts a background metadata check without blocking launcher startup. */
	public final void checkInstalledVersion() {
		// compareAndSet lets exactly one of several concurrent callers go on to start the thread.
		if (!checkRunning.compareAndSet(false, true)) {
			logStatus("update check already running");
			return;
		}
		logStatus("starting update check thread");
		Thread thread = new Thread(new BackgroundTask(2, this), "obmedex-apk-updater"); // Metadata I/O stays off the calling thread.
		thread.start();
	}

	public static JSONObject fetchLatestInfo() {
		HttpURLConnection connection = null;
		try {
			// The timestamp query makes each request URL unique; together with setUseCaches(false)
			// and the no-cache headers, this keeps caches from returning an old response.
			String requestUrl = launcherApiUrl() + "?t=" + System.currentTimeMillis();
			logStatus("fetching " + requestUrl);
			connection = (HttpURLConnection) new URL(requestUrl).openConnection();
			connection.setUseCaches(false);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setRequestProperty("X-Obmedex-Client-Release", "1");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Pragma", "no-cache");
			// Fifteen-second connect and read limits bound how long the background thread can
			// block on the network.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.connect();
			// Any status other than 200 returns null, which checkForUpdate treats as "skip this
			// check".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				android.util.Log.w("ObmedexApkUpdater", "/api/launcher HTTP " + connection.getResponseCode());
				logStatus("/api/launcher HTTP " + connection.getResponseCode());
				return null;
			}
			InputStream stream = connection.getInputStream();
			ByteArrayOutputStream builder = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = stream.read(buffer)) != -1) {
				builder.write(buffer, 0, count);
			}
			// optJSONObject returns null when the "android" key is missing or is not an object, so
			// this takes the same skip path as a failed request.
			return new JSONObject(builder.toString("UTF-8")).optJSONObject("android");
		} catch (Throwable t) {
			android.util.Log.w("ObmedexApkUpdater", "fetch /api/launcher failed", t);
			logStatus("fetch /api/launcher failed: " + describeError(t));
			return null;
		} finally {
			// Runs on every path, including the early return for a non-200 status.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Fetches launcher metadata, compares versions and hands a newer build to the UI thread. */
	public final void checkForUpdate() {
		try {
			logStatus("update check started");
			String localVersion = GameClient.clientVersion;
			JSONObject androidInfo = fetchLatestInfo();
			if (androidInfo == null) {
				logStatus("update check skipped: missing android block");
				return;
			}

			// Missing fields become "" (or -1 for size); an empty URL falls back to
			// apkDownloadUrl(), and that fallback is what handoff records are compared against.
			String latestVersion = androidInfo.optString("version", "");
			String advertisedUrl = androidInfo.optString("url", "");
			String effectiveUrl = (advertisedUrl == null || advertisedUrl.isEmpty()) ? apkDownloadUrl() : advertisedUrl;
			String advertisedSha256 = androidInfo.optString("sha256", "");
			long advertisedSize = androidInfo.optLong("size", -1L);
			// Computed before the version comparison; it is true only when all four values match
			// the stored record exactly.
			boolean handoffAttempted = isHandoffRecorded(advertisedSize, latestVersion, effectiveUrl, advertisedSha256);
			int updateAction = 1; // 1 = current, 2 = newer available, 3 = newer available after a recorded handoff.
			BigInteger[] availableParts = SeasonHelper.parseVersion(latestVersion);
			BigInteger[] installedParts = SeasonHelper.parseVersion(localVersion);
			// If either version fails to parse to a non-null array, updateAction stays 1, so an
			// unparseable version counts as current.
			if (availableParts != null && installedParts != null) {
				if (availableParts.length != installedParts.length) {
					// When the part counts differ, missing parts count as zero and the values are
					// compared part by part.
					updateAction = 1;
					for (int index = 0; index < Math.max(availableParts.length, installedParts.length); ++index) {
						BigInteger available = (index < availableParts.length) ? availableParts[index] : BigInteger.ZERO;
						BigInteger installed = (index < installedParts.length) ? installedParts[index] : BigInteger.ZERO;
						int comparison = available.compareTo(installed);
						if (comparison != 0) {
							updateAction = (comparison > 0) ? (handoffAttempted ? 3 : 2) : 1;
							break;
						}
					}
				} else {
					updateAction = 1;
					// The first differing part decides the result. For example, [1,4,0] against
					// [1,3,9] differs at index 1, compareTo gives a positive value, and the action
					// becomes 2, or 3 if a handoff was recorded; if all parts are equal, the
					// action stays 1.
					for (int index = 0; index < availableParts.length; ++index) {
						int comparison = availableParts[index].compareTo(installedParts[index]);
						if (comparison != 0) {
							updateAction = (comparison > 0) ? (handoffAttempted ? 3 : 2) : 1;
							break;
						}
					}
				}
			}
			logStatus("update check: installed=" + localVersion +
				" latest=" + latestVersion +
				" newer=" + (updateAction != 1) +
				" url=" + effectiveUrl);
			// Once the client is current, any handoff record is stale and is removed.
			if (updateAction == 1) {
				clearHandoff("installed version is current");
				return;
			}
			// A matching record with an older installed version means the installer returned
			// without installing, so the record is dropped and the update is offered again. A
			// record that exists but did not match means the advertised metadata has changed since
			// the handoff.
			if (handoffAttempted) {
				logStatus("installer handoff returned without advancing installed version; retrying latest=" +
					latestVersion + " size=" + advertisedSize);
				clearHandoff("installed version is still old after installer handoff");
			} else if (prefs.contains("apk_handoff_version")) {
				clearHandoff("advertised APK metadata changed");
			}
			// At this point updateAction is always 2 or 3.
			launcher.runOnUiThread(new PlacedModel(this, latestVersion, localVersion,
				effectiveUrl, advertisedSha256, advertisedSize, updateAction));
		} catch (Throwable t) {
			// Failures are logged and swallowed; checkRunning stays as it is.
			android.util.Log.w("ObmedexApkUpdater", "update check failed (non-fatal)", t);
			logStatus("update check failed: " + describeError(t));
		}
	}

	/** Forgets the recorded installer handoff, if any. */
	public final void clearHandoff(String reason) {
		// The version key stands in for all four keys, because they are always written and removed
		// together.
		if (!prefs.contains("apk_handoff_version")) {
			return;
		}
		prefs.edit().remove("apk_handoff_version")
			.remove("apk_handoff_url")
			.remove("apk_handoff_sha256")
			.remove("apk_handoff_size")
			.apply();
		logStatus("installer handoff cleared: " + reason);
	}

	public final boolean isHandoffRecorded(long advertisedSize, String latestVersion, String effectiveUrl, String advertisedSha256) {
		// Every value is trimmed here just as recordHandoff trims it before storing. The stored
		// size defaults to Long.MIN_VALUE, which optLong's -1 default never equals, so the check
		// is false when no record exists.
		return trimOrEmpty(latestVersion).equals(prefs.getString("apk_handoff_version", ""))
			&& trimOrEmpty(effectiveUrl).equals(prefs.getString("apk_handoff_url", ""))
			&& trimOrEmpty(advertisedSha256).equals(prefs.getString("apk_handoff_sha256", ""))
			&& advertisedSize == prefs.getLong("apk_handoff_size", Long.MIN_VALUE);
	}

	/** Records the handoff and opens the APK in the package installer through FileProvider. */
	public final void launchInstaller(File apk, String latestVersion, String effectiveUrl, String advertisedSha256, long advertisedSize) {
		// A local reference to the installer, so the success path and the catch path mark the same
		// object.
		final GeometrySource launching = handoff;
		try {
			logStatus("launching installer: " + apk.getAbsolutePath());
			// The authority is the package name plus ".provider"; getUriForFile throws if the file
			// is not under the provider's configured paths, which leads to the catch below.
			Uri contentUri = FileProvider.getUriForFile(launcher, launcher.getPackageName() + ".provider", apk);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			// The read grant lets the installer open the content URI; NEW_TASK starts the
			// installer as its own task.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			// Recorded before startActivity so the next check can recognise a returned handoff;
			// the catch removes the record again if the launch throws.
			recordHandoff(advertisedSize, latestVersion, effectiveUrl, advertisedSha256);
			launching.markStarted();
			launcher.startActivity(intent);
		} catch (Throwable t) {
			launching.markFailed();
			clearHandoff("installer launch failed");
			android.util.Log.e("ObmedexApkUpdater", "launch installer failed", t);
			logStatus("launch installer failed: " + describeError(t));
			Toast.makeText(launcher, "Could not start the installer: " + t.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public final void recordHandoff(long advertisedSize, String latestVersion, String effectiveUrl, String advertisedSha256) {
		// Values are trimmed as they are in isHandoffRecorded; apply() writes asynchronously.
		prefs.edit()
			.putString("apk_handoff_version", trimOrEmpty(latestVersion))
			.putString("apk_handoff_url", trimOrEmpty(effectiveUrl))
			.putString("apk_handoff_sha256", trimOrEmpty(advertisedSha256))
			.putLong("apk_handoff_size", advertisedSize)
			.apply();
		logStatus("installer handoff recorded: latest=" + latestVersion + " size=" + advertisedSize);
	}

	public static String trimOrEmpty(String value) {
		return (value == null) ? "" : value.trim();
	}

	/** Checks size and SHA-256 of an APK; without a hash, a positive expected size is required. */
	public static boolean verifyApk(File apk, String expectedSha256, long expectedSize) {
		// A missing file, a directory or an empty file always fails.
		if (!apk.isFile() || apk.length() <= 0L) {
			return false;
		}
		// A positive expected size must match exactly; a size of zero or less skips this test.
		if (expectedSize > 0L && apk.length() != expectedSize) {
			return false;
		}
		if (expectedSha256 == null || expectedSha256.isEmpty()) {
			// With no hash, the file passes only if a positive size was given and already matched;
			// for example, size -1 with no hash returns false.
			return expectedSize > 0L;
		}
		try (InputStream input = new FileInputStream(apk)) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[65536];
			int count;
			while ((count = input.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
			StringBuilder actual = new StringBuilder();
			for (byte value : digest.digest()) {
				// Writes two lowercase hex digits per digest byte; equalsIgnoreCase also accepts
				// an expected hash in uppercase.
				actual.append(Character.forDigit((value >> 4) & 15, 16));
				actual.append(Character.forDigit(value & 15, 16));
			}
			return actual.toString().equalsIgnoreCase(expectedSha256.trim());
		} catch (Throwable t) {
			android.util.Log.w("ObmedexApkUpdater", "apk verification failed", t);
			return false;
		}
	}

	/** True when the staged APK's embedded version.txt equals the latest advertised version. */
	public static boolean isStagedVersionCurrent(File apk, String latestVersion) {
		// A blank advertised version fails before the archive is opened.
		if (latestVersion == null || latestVersion.trim().isEmpty()) {
			return false;
		}
		try {
			String embeddedVersion = readEmbeddedVersion(apk);
			// A null embedded version becomes "", which never equals the non-blank latest version
			// checked above.
			boolean current = latestVersion.trim().equals(trimOrEmpty(embeddedVersion));
			logStatus("staged APK product version check: embedded=" + embeddedVersion +
				" latest=" + latestVersion +
				" matches=" + current);
			return current;
		} catch (Throwable t) {
			android.util.Log.w("ObmedexApkUpdater", "staged APK version check failed", t);
			logStatus("staged APK version check failed: " + describeError(t));
			return false;
		}
	}

	/**
	 * Returns null when the file is missing or the entry is unusable; IOException from opening the
	 * archive propagates to isStagedVersionCurrent, which reports false.
	 */
	public static String readEmbeddedVersion(File apk) throws IOException {
		if (!apk.isFile()) {
			return null;
		}
		try (ZipFile archive = new ZipFile(apk)) {
			ZipEntry entry = archive.getEntry("version.txt");
			// Only a small, regular version.txt entry is read.
			if (entry == null || entry.isDirectory() || entry.getSize() > 64L) {
				return null;
			}
			try (InputStream input = archive.getInputStream(entry)) {
				// One byte larger than the 64-byte cap, so a 65th byte shows the entry is too
				// long. This matters because getSize can report -1 and pass the earlier check.
				byte[] buffer = new byte[65];
				int total = 0;
				int count;
				while (total < buffer.length &&
						(count = input.read(buffer, total, buffer.length - total)) != -1) {
					total += count;
				}
				// A file is valid only when its complete text fits inside the cap; a
				// 65th byte is a length mismatch, never a prefix to compare.
				if (total == buffer.length || input.read() != -1) {
					return null;
				}
				// Trimmed so that surrounding whitespace or a trailing newline in version.txt does
				// not prevent a match.
				return new String(buffer, 0, total, "UTF-8").trim();
			}
		}
	}

	/** Class name plus message, if any. */
	public static String describeError(Throwable error) {
		String message = error.getMessage();
		// For example "IOException: timeout", or just "IOException" when the message is null or
		// empty.
		return error.getClass().getSimpleName() + ((message == null || message.isEmpty()) ? "" : ": " + message);
	}

	/**
	 * Writes each message to standard output with a prefix, and to logcat under the same tag
	 * without one.
	 */
	public static void logStatus(String message) {
		String line = StringUtil.concat("[ObmedexApkUpdater] ", message);
		System.out.println(line);
		Log.i("ObmedexApkUpdater", message);
	}
}

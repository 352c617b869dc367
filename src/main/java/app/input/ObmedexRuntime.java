/*
 * Provides static runtime helpers: a lazily resolved Obmedex base directory and its subdirectories,
 * trace support that falls back to reflection before API 29, and message posting to the UI thread
 * of the current SoftKeyboard's activity. The posting methods share postPending and postCounter.
 * Each post raises the counter and marks a post pending, and notifyUiThread sends a follow-up task
 * only while that flag is set, clearing it.
 */
package app.input;

import android.os.Build;
import android.os.Trace;
import android.util.Log;

import app.android.DispatchTask;
import app.android.ReportTask;
import app.android.SoftKeyboard;
import app.runtime.TaskRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ObmedexRuntime {
	public static File baseDir;
	public static long traceTagApp;
	public static Method isTagEnabledMethod;
	public static volatile SoftKeyboard activity;
	public static volatile boolean postPending;
	public static volatile long postCounter;

	public static void beginTrace(String name) {
		// Trace.beginSection rejects names longer than 127 characters, so longer names are cut
		// rather than failing.
		String section = name.length() > 127 ? name.substring(0, 127) : name;
		Trace.beginSection(section);
	}

	public static synchronized File getSubDirectory(String name) {
		File f = new File(getBaseDirectory(), name);
		ensureDirectory(f);
		return f;
	}

	public static void ensureDirectory(File dir) {
		// The second isDirectory check covers mkdirs failing because the directory appeared
		// concurrently.
		if (dir.isDirectory() || dir.mkdirs() || dir.isDirectory()) {
			return;
		}
		throw new IllegalStateException("unable to create Obmedex directory " + dir);
	}

	public static void notifyUiThread() {
		SoftKeyboard closure = activity;
		if (closure == null) {
			return;
		}
		synchronized (ObmedexRuntime.class) {
			if (!postPending) {
				return;
			}
			postPending = false;
			postCounter++;
		}
		closure.activity.runOnUiThread(new TaskRunner(2, closure));
	}

	public static boolean isTraceEnabled() {
		if (Build.VERSION.SDK_INT >= 29) {
			return Trace.isEnabled();
		}
		try {
			// The field and method lookups are cached after the first success.
			if (isTagEnabledMethod == null) {
				Field traceTagAppField = Trace.class.getField("TRACE_TAG_APP");
				traceTagApp = traceTagAppField.getLong(null);
				isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
			}
			return (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
		} catch (Exception e) {
			// Errors raised inside isTagEnabled are rethrown; lookup failures are logged and
			// treated as tracing off.
			if (e instanceof InvocationTargetException) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				throw new RuntimeException(cause);
			}
			Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
			return false;
		}
	}

	public static synchronized File getBaseDirectory() {
		if (baseDir == null) {
			// Resolved once from user.home, or from the working directory if that property is
			// unset; later calls reuse it.
			File base = new File(System.getProperty("user.home", "."));
			baseDir = base.getAbsoluteFile();
		}
		File f = new File(baseDir, "Obmedex");
		ensureDirectory(f);
		return f;
	}

	public static void postMessage(String message, boolean wakeCommandThread) {
		SoftKeyboard closure = activity;
		if (closure == null) {
			return;
		}
		synchronized (ObmedexRuntime.class) {
			postCounter++;
			postPending = true;
		}
		if (message == null) {
			message = "";
		}
		closure.activity.runOnUiThread(new ReportTask(closure, message, wakeCommandThread));
	}

	public static void postCountedMessage(String message) {
		SoftKeyboard closure = activity;
		if (closure == null) {
			return;
		}
		// The incremented counter doubles as the id of this post.
		long asyncId;
		synchronized (ObmedexRuntime.class) {
			asyncId = ++postCounter;
			postPending = true;
		}
		if (message == null) {
			message = "";
		}
		closure.activity.runOnUiThread(new DispatchTask(closure, message, asyncId, 0));
	}
}

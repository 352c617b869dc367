/*
 * Static helpers for the Android shell: they create a per-user Obmedex directory and files under
 * it, begin trace sections, check whether app tracing is enabled, and hand trace messages to the
 * UI thread through the registered SoftKeyboard host. postTrace sets traceRequested before
 * posting, and flushTraceRequest posts its follow-up task only while that flag is set, clearing it
 * first.
 */
package app.keyinput;

import android.os.Build;
import android.os.Trace;
import android.util.Log;

import app.android.shell.KeyboardShowTask;
import app.android.shell.SoftKeyboard;
import app.tasks.DispatchRunnable;
import tracing.TraceSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ObmedexTrace
{

	/**
	 * While null, postTrace and flushTraceRequest do nothing.
	 */
	public static volatile SoftKeyboard uiHost;

	public static volatile boolean traceRequested;
	public static long traceTag;
	public static Method isTagEnabledMethod;
	public static File traceDir;

	/**
	 * The returned path is itself created as a directory by ensureDirectory.
	 */
	public static synchronized File dataFile(String name)
	{
		File file = new File(obmedexDirectory(), name);
		ensureDirectory(file);
		return file;
	}

	public static void ensureDirectory(File dir)
	{
		// isDirectory is checked again after a failed mkdirs so that a directory created
		// concurrently still counts as success.
		if (dir.isDirectory() || dir.mkdirs() || dir.isDirectory())
			return;
		throw new IllegalStateException("unable to create Obmedex directory " + dir);
	}

	public static void beginTrace(String name)
	{
		// Names are cut to 127 characters, the longest section name Trace.beginSection accepts.
		String trace = name.length() > 127 ? name.substring(0, 127) : name;
		Trace.beginSection(trace);
	}

	public static synchronized File obmedexDirectory()
	{
		// The base is resolved once from user.home, falling back to ".", and then cached.
		if (traceDir == null)
			traceDir = new File(System.getProperty("user.home", ".")).getAbsoluteFile();
		File directory = new File(traceDir, "Obmedex");
		ensureDirectory(directory);
		return directory;
	}

	public static void flushTraceRequest()
	{
		SoftKeyboard host = uiHost;
		if (host == null || !traceRequested)
			return;
		traceRequested = false;
		host.activity.runOnUiThread(new DispatchRunnable(1, host));
	}

	public static boolean isTraceEnabled()
	{
		if (Build.VERSION.SDK_INT >= 29)
		{
			return TraceSupport.isEnabled();
		}
		// Older releases only expose the tag check through reflection.
		try
		{
			// The field and method are looked up only once, then reused.
			if (isTagEnabledMethod == null)
			{
				Field traceTagAppField = Trace.class.getField("TRACE_TAG_APP");
				traceTag = traceTagAppField.getLong(null);

				Method isTagEnabled = Trace.class.getMethod("isTagEnabled", long.class);
				isTagEnabledMethod = isTagEnabled;
			}
			boolean isTagEnabled = (Boolean)isTagEnabledMethod.invoke(null, traceTag);
			return isTagEnabled;
		}
		catch (Exception e)
		{
			// A failure thrown inside isTagEnabled is rethrown unchecked; lookup failures are
			// logged and the method reports false.
			if (e instanceof InvocationTargetException)
			{
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException)cause;
				throw new RuntimeException(cause);
			}
			Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
		}
		return false;
	}

	public static void postTrace(String message, boolean crash)
	{
		SoftKeyboard vm = uiHost;
		if (vm == null)
			return;
		traceRequested = true;
		// A null message is sent as an empty string.
		String trace = message == null ? "" : message;
		vm.activity.runOnUiThread(new KeyboardShowTask(vm, trace, crash));
	}

}

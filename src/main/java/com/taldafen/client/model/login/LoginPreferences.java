/*
 * Keeps the single login-screen option for showing the full body, stored in login_prefs.dat under
 * the game cache directory. The file is read lazily on first access, and the setter writes it only
 * when the value changes. The format is an int marker, a version byte and one flag byte, and every
 * public method synchronizes on the class.
 */
package com.taldafen.client.model.login;

import app.input.SystemInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class LoginPreferences {
	private static final int MAGIC = 1280332364;
	private static final int VERSION = 1;
	private static final byte BOOL_FALSE = 0;
	private static final byte BOOL_TRUE = 1;
	private static boolean loaded;
	private static boolean showFullBody;
	
	private LoginPreferences() {
	}
	
	public static synchronized boolean showFullBody() {
		load();
		return showFullBody;
	}
	
	public static synchronized void setShowFullBody(boolean value) {
		load();
		if (showFullBody == value) {
			return;
		}
		showFullBody = value;
		save();
	}
	
	public static synchronized void toggleShowFullBody() {
		// The nested synchronized calls reenter the lock this thread already holds.
		setShowFullBody(!showFullBody());
	}
	
	private static void load() {
		if (loaded) {
			return;
		}
		// Set before reading, so a missing, mismatched or unreadable file is not retried and the
		// flag keeps its default of false.
		loaded = true;
		File file = getFile();
		if (!file.exists()) {
			return;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			
			if (in.readInt() != 1280332364) {
				return;
			}
			// A wrong marker or version leaves the default in place.
			if (in.readUnsignedByte() != 1) {
				return;
			}
			// Only a byte of exactly 1 counts as true.
			showFullBody = in.readUnsignedByte() == 1;
		}
		catch (IOException ex) {
			System.err.println("[LoginPreferences] unable to read prefs: " + ex);
		}
	}
	
	/**
	 * Creates any missing parent directories and overwrites the whole file; a write failure is
	 * only logged, and the in-memory value stays changed.
	 */
	private static void save() {
		File file = getFile();
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(1280332364);
			out.writeByte(1);
			out.writeByte(showFullBody ? BOOL_TRUE : BOOL_FALSE);
		}
		catch (IOException ex) {
			System.err.println("[LoginPreferences] unable to save prefs: " + ex);
		}
	}
	
	private static File getFile() {
		return new File(SystemInfo.getGameCacheDir(), "login_prefs.dat");
	}
}

package com.taldafen.client.io;

import com.taldafen.client.model.Client;
import com.taldafen.client.signlink;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileGrabber {

	/**
	 * Copies the contents of an {@link InputStream} to an {@link OutputStream}
	 * 
	 * @param in            the {@link InputStream} to pull data from
	 * @param out           the {@link OutputStream} to write data to
	 * @throws IOException
	 */
	public static final void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		// read returns -1 only at end of stream. Both streams are closed afterwards, so callers
		// must not reuse them.
		try {
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Reads an entire {@link InputStream} and returns a byte array
	 * 
	 * @param in the {@link InputStream} to pull data from
	 * @return the contents of the given {@link InputStream}
	 * @throws IOException
	 */
	public static byte[] copyInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) >= 0) {
			image.write(buffer, 0, len);
		}
		return image.toByteArray();
	}

	/**
	 * Unzips and extracts new files to the cache directory
	 * 
	 * @param zip   the name of the archive to extract
	 * @param m     the client that draws the progress text
	 */
	public static void unzip(String zip, Client m, String text, String dir) {
		ZipFile zipfile;
		try {
			zipfile = new ZipFile(zip);
			Enumeration<? extends ZipEntry> list = zipfile.entries();
			/*
			 * Number of entries handled so far, and the total number of entries
			 */
			double timer = 0, loaded;
			loaded = zipfile.size();
			timer = 0.0;
			while (list.hasMoreElements()) {
				try {
					ZipEntry entry = list.nextElement();

					/*
					 * Calculate the percentage
					 */
					double perc = (timer / loaded) * 100;

					/*
					 * Draw the download text here
					 */
					m.drawDownloadText((int) perc, "Unzipping " + text + " - " + (int) perc + "%");

					timer += 1;
					// Plain string concatenation, so dir must carry its own separators.
					File target = new File(signlink.findrawcachedir() + dir + entry.getName());
					// Entries that resolve outside the cache directory, for example through "../",
					// are skipped but still count toward progress.
					if (!isInsideCacheDir(target)) {
						continue;
					}
					/*
					 * Directory
					 */
					if (entry.isDirectory()) {
						target.mkdirs();
						/*
						 * File
						 */
					} else {
						File test2 = target;
						if (test2.exists())
							test2.delete();
						copyInputStream(zipfile.getInputStream(entry), new BufferedOutputStream(
								new FileOutputStream(target)));
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A failing entry ends extraction here; the archive is closed but not
					// deleted.
					zipfile.close();
					return;
				}
			}
			zipfile.close();
			File file_close = new File(zip);
			// The archive is deleted only after every entry has been processed.
			if (file_close.exists())
				file_close.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean isInsideCacheDir(File target) throws IOException {
		String rootPath = new File(signlink.findrawcachedir()).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator keeps a sibling such as "cache2" from matching the root "cache".
		String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		return targetPath.equals(rootPath) || targetPath.startsWith(prefix);
	}

	private static byte[] imageBuffer;

	private static void ensureCapacityOfImageBuffer(int available, int offset) {
		// Doubles until offset + available + 1 fits. For example, length 100, offset 90 and
		// available 20 grow the buffer to 200.
		if ((offset + available + 1) >= imageBuffer.length) {
			byte[] older = imageBuffer;
			imageBuffer = new byte[imageBuffer.length * 2];
			System.arraycopy(older, 0, imageBuffer, 0, older.length);
			ensureCapacityOfImageBuffer(available, offset);
		}
	}

	public static byte[] data(String archive, String localFileName) {
		ZipFile zipFile;
		InputStream input = null;
		// Collapses doubled slashes so the name matches the archive's entry names.
		String s = localFileName.replaceAll("//", "/");
		imageBuffer = null;
		try {
			zipFile = new ZipFile(archive);
			Enumeration<? extends ZipEntry> zipEntry = zipFile.entries();
			while (zipEntry.hasMoreElements()) {
				ZipEntry entry = zipEntry.nextElement();
				String name = entry.getName();
				if (name.equals(s)) {
					input = zipFile.getInputStream(entry);
					int offset = 0;
					imageBuffer = new byte[input.available()];
					while (input.available() > 0) {
						ensureCapacityOfImageBuffer(input.available(), offset);
						int read = input.read(imageBuffer, offset, imageBuffer.length - offset);
						if (read < 0) {
							break;
						}
						offset += read;
					}
					input.close();
					zipFile.close();
					// The returned array is trimmed to the bytes actually read.
					return Arrays.copyOf(imageBuffer, offset);
				}
			}
			zipFile.close();
		} catch (IOException ioe2) {
			ioe2.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception ignored) {
				}
			}
		}
		System.out.println("nulling " + archive + ", " + s);
		// Reached when no entry matches or an IOException occurred.
		return null;
	}

}

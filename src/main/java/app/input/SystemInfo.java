/*
 * Sets up the process environment, all kept in static fields: the Obmedex directories, shared thread
 * pools, a persistent installation id and a list of network hardware addresses. initialize runs
 * these steps in order and guards the one-time parts with initialized, while the directory and
 * pool steps repeat on every call. Other helpers open the numbered cache store files, map legacy
 * archive numbers onto store indices, and hand decode work to gameExecutor. They therefore depend
 * on initialize or ensureExecutors having run.
 */
package app.input;

import app.cache.contiguous.ArchiveCodec;
import app.asset.decode.MaritimeSoundPlayer;
import app.runtime2.SeasonHelper;
import app.scene.TaskRunnable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SystemInfo {
	public static UUID installationId;
	public static String userHome;
	public static volatile boolean initialized;
	public static ArrayList<byte[]> hardwareAddresses;
	public static ExecutorService gameExecutor;
	public static ExecutorService ioExecutor;
	public static String dnsHost;
	public static volatile boolean dnsStarted;

	public static synchronized void startDnsThread(String host) {
		dnsHost = host;
		Thread dnsThread = new Thread(new TaskRunnable(7, host), "signlink-dns");
		// The thread is a daemon, so the lookup does not keep the process alive.
		dnsThread.setDaemon(true);
		dnsThread.start();
	}

	public static String getGameCacheDir() {
		return ObmedexRuntime.getSubDirectory("game").getAbsolutePath() + File.separator;
	}

	public static String getObmedexDirPath() {
		return ObmedexRuntime.getBaseDirectory().getAbsolutePath() + File.separator;
	}

	public static ArrayList<byte[]> getHardwareAddresses() throws SocketException {
		ArrayList<byte[]> addrs = new ArrayList<byte[]>();
		Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
		// Only the first four interfaces are examined; an address is kept only if its interface is
		// non-virtual and up, and the address is 1 to 16 bytes long.
		for (int i = 0; i < 4; i++) {
			try {
				NetworkInterface ni = e.nextElement();
				if (!ni.isVirtual() && ni.getHardwareAddress() != null
						&& ni.isUp()
						&& ni.getHardwareAddress().length != 0
						&& ni.getHardwareAddress().length <= 16) {
					addrs.add(ni.getHardwareAddress());
				}
			} catch (NoSuchElementException nsee) {
				break;
			}
		}
		return addrs;
	}

	public static UUID loadInstallationId() {
		long l;
		long l1;
		UUID newID;
		if (userHome == null) {
			userHome = System.getProperty("user.home");
		}
		File uuid_file = new File(ObmedexRuntime.getBaseDirectory(), "installation-id.obmedex");
		// The id file holds two longs, most significant bits first. A missing file triggers
		// creation of a random id, while any other read or write failure prints a message and
		// exits the process.
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(uuid_file));
			try {
				l = dis.readLong();
				l1 = dis.readLong();
				return new UUID(l, l1);
			} finally {
				dis.close();
			}
		} catch (FileNotFoundException fnfe) {
			newID = UUID.randomUUID();
			l = newID.getMostSignificantBits();
			l1 = newID.getLeastSignificantBits();
			uuid_file = new File(ObmedexRuntime.getBaseDirectory(), "installation-id.obmedex");
			{
				try {
					DataOutputStream dos = new DataOutputStream(new FileOutputStream(uuid_file));
					try {
						dos.writeLong(l);
						dos.writeLong(l1);
						dos.flush();
						return newID;
					} finally {
						dos.close();
					}
				} catch (IOException fnfe2) {
					System.err.println("create error");
					System.exit(0);
					return newID;
				}
			}
		} catch (IOException ioe) {
			System.err.println("read error");
			System.exit(0);
			return null;
		}
	}

	public static ArchiveCodec[] openCacheFiles(File baseDir) throws IOException {
		if (!baseDir.isDirectory() && !baseDir.mkdirs() && !baseDir.isDirectory()) {
			throw new IOException("could not create OBMEDEX game cache " + baseDir);
		}
		// The array is indexed by store number, so slots 0 to 9 stay null. Store 20 only has its
		// two files created and its slot stays null, and store 22 becomes the metadata store of
		// every other opened store.
		ArchiveCodec[] packed = new ArchiveCodec[23];
		int opened = 10;
		try {
			for (; opened <= 22; opened++) {
				File data = new File(baseDir, opened + ".pkg");
				File index = new File(baseDir, opened + ".idx");
				if (opened == 20) {
					new RandomAccessFile(data, "rw").close();
					new RandomAccessFile(index, "rw").close();
				} else {
					packed[opened] = ArchiveCodec.open(data, index, opened);
				}
			}
			ArchiveCodec metadata = packed[22];
			for (int i = 10; i <= 22; i++) {
				ArchiveCodec store = packed[i];
				if (store != null && store != metadata) {
					store.metadataStore = metadata;
				}
			}
			return packed;
		} catch (IOException e) {
			// A failure partway through closes every store opened so far before rethrowing.
			for (int i = 0; i < 23; i++) {
				ArchiveCodec opened2 = packed[i];
				if (opened2 != null) {
					opened2.close();
				}
			}
			throw e;
		}
	}

	/**
	 * Maps legacy archive numbers onto store indices, for example 3 to 15 and 4 to 13; a negative
	 * number or one above 5 throws.
	 */
	public static int legacyArchiveIndex(int archive) {
		if (archive == 0) return 10;
		if (archive == 1) return 11;
		if (archive == 2) return 12;
		if (archive == 3) return 15;
		if (archive == 4) return 13;
		if (archive == 5) return 18;
		throw new IllegalArgumentException("unknown legacy cache archive " + archive);
	}

	public static void submitDecodeTask(byte[] data, int offset, float scale) {
		// The buffer is copied, so the caller may reuse it once this returns; submission errors
		// are printed and the task is dropped.
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		MaritimeSoundPlayer task = new MaritimeSoundPlayer(offset, copy, scale);
		try {
			gameExecutor.submit(new TaskRunnable(6, task));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void ensureDirectories() {
		if (userHome == null) {
			userHome = System.getProperty("user.home");
		}
		File baseDir = ObmedexRuntime.getBaseDirectory();
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		File gameDir = ObmedexRuntime.getSubDirectory("game");
		if (!gameDir.exists()) {
			gameDir.mkdirs();
		}
		baseDir.setReadable(true);
		baseDir.setWritable(true);
		gameDir.setReadable(true);
		gameDir.setWritable(true);
	}

	public static void logError(String message) {
		System.err.println("Error: " + message);
	}

	public static synchronized void ensureExecutors() {
		// Pools are rebuilt when missing or shut down, so calling again after a shutdown restores
		// them.
		if (gameExecutor == null || gameExecutor.isShutdown()) {
			// The pool size is cores minus two clamped to 2..4 when SeasonHelper reports ready,
			// otherwise cores plus two clamped to 4..12: 8 cores give 4 or 10, and 1 core gives 2
			// or 4.
			int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
			int threads = SeasonHelper.isReady()
					? Math.max(2, Math.min(4, cores - 2))
					: Math.max(4, Math.min(12, cores + 2));
			gameExecutor = Executors.newFixedThreadPool(threads);
		}
		if (ioExecutor == null || ioExecutor.isShutdown()) {
			ioExecutor = Executors.newFixedThreadPool(1);
		}
	}

	public static synchronized void initialize() {
		ensureDirectories();
		ensureExecutors();
		// Directories and pools are checked before this guard, so every call restores them even
		// after initialization.
		if (initialized) {
			return;
		}
		installationId = loadInstallationId();
		try {
			hardwareAddresses = getHardwareAddresses();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// A socket failure leaves the list null, so it is replaced with an empty one.
		if (hardwareAddresses == null) {
			hardwareAddresses = new ArrayList<byte[]>();
		}
		getGameCacheDir();
		initialized = true;
	}
}

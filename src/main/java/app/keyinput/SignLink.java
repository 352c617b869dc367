package app.keyinput;

import app.asset.decode.MaritimeSoundPlayer;
import app.cache.contiguous.ArchiveCodec;
import app.scene.DispatchTask;
import app.input.ObmedexRuntime;

import app.runtime2.SeasonHelper;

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

/**
 * Helpers between the engine and the host's file system and network:
 * locating the game directories, opening the archive cache, reading the
 * host's hardware addresses, persisting the installation UUID and running
 * work on the shared executors.
 */
public abstract class SignLink {

    public static String dnsHost;

    /**
     * Starts a daemon thread named {@code signlink-dns} that runs the DNS
     * task for the given host.
     */
    public static synchronized void startDnsThread(String host) {
        // The host is also kept in dnsHost.
        dnsHost = host;
        Thread thread = new Thread(new DispatchTask(4, host), "signlink-dns");
        // As a daemon, this thread never keeps the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns the path of the game data directory, with a trailing
     * separator. Delegates to {@link ObmedexRuntime#getSubDirectory(String)}.
     */
    public static String getGameDirPath() {
        return ObmedexRuntime.getSubDirectory("game").getAbsolutePath() + File.separator;
    }

    /**
     * Returns the path of the Obmedex directory, with a trailing
     * separator. Delegates to {@link ObmedexRuntime#getBaseDirectory()}.
     */
    public static String getCachePath() {
        return ObmedexRuntime.getBaseDirectory().getAbsolutePath() + File.separator;
    }

    /**
     * Collects the hardware addresses of the first four network interfaces
     * that are up, not virtual and have an address of 1 to 16 bytes.
     */
    public static ArrayList getMacAddresses() throws SocketException {
        ArrayList macAddresses = new ArrayList();
        Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
        // Only the first four enumerated interfaces are examined, so fewer than four addresses can
        // come back even when later interfaces qualify. Running out of interfaces just ends the
        // list early.
        for (int i = 0; i < 4; i++) {
            try {
                NetworkInterface e = (NetworkInterface) interfaces.nextElement();
                if (!e.isVirtual() && e.getHardwareAddress() != null && e.isUp() && e.getHardwareAddress().length != 0 && e.getHardwareAddress().length <= 16) {
                    macAddresses.add(e.getHardwareAddress());
                }
            } catch (NoSuchElementException e) {
            }
        }
        return macAddresses;
    }

    /**
     * The host's {@code user.home} property, captured on first use.
     */
    public static String userHome = null;

    /**
     * Loads (or generates and persists) the per-installation UUID. The UUID
     * is stored in a marker file at {@link ObmedexRuntime#getBaseDirectory()} so
     * the same identifier is reused across launches.
     */
    public static UUID loadInstallationId() {
        if (userHome == null) {
            userHome = System.getProperty("user.home");
        }

        File store = new File(ObmedexRuntime.getBaseDirectory(), "installation-id.obmedex");
        try {
            DataInputStream e = new DataInputStream(new FileInputStream(store));

            UUID stored;
            try {
                // The file holds two big-endian longs, 16 bytes in all. A shorter file raises
                // EOFException, which takes the read-error exit.
                long mostSig = e.readLong();
                long leastSig = e.readLong();
                stored = new UUID(mostSig, leastSig);
            } finally {
                e.close();
            }

            return stored;
        } catch (FileNotFoundException e) {
            UUID id = UUID.randomUUID();
            long mostSig = id.getMostSignificantBits();
            long leastSig = id.getLeastSignificantBits();
            File out = new File(ObmedexRuntime.getBaseDirectory(), "installation-id.obmedex");

            try {
                DataOutputStream os = new DataOutputStream(new FileOutputStream(out));

                try {
                    os.writeLong(mostSig);
                    os.writeLong(leastSig);
                    os.flush();
                } finally {
                    os.close();
                }
            } catch (IOException err) {
                System.err.println("create error");
                System.exit(0);
            }

            return id;
        } catch (IOException e) {
            System.err.println("read error");
            System.exit(0);
            return null;
        }
    }

    public static ArchiveCodec[] openCache(File directory) throws IOException {
        // Directories are checked again after mkdirs fails, because mkdirs also returns false when
        // the directory appears in the meantime.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("could not create OBMEDEX game cache " + directory);
        }
        // Slots 0 to 9 and 20 always stay null. Slot 22 serves as the master of every other opened
        // archive.
        var cache = new ArchiveCodec[23];
        try {
            for (int i = 10; i <= 22; i++) {
                var data = new File(directory, i + ".pkg");
                var index = new File(directory, i + ".idx");
                if (i == 20) {
                    // archive 20 only gets its files created, it is not opened
                    new RandomAccessFile(data, "rw").close();
                    new RandomAccessFile(index, "rw").close();
                } else {
                    cache[i] = ArchiveCodec.open(data, index, i);
                }
            }
            var master = cache[22];
            for (int i = 10; i <= 22; i++) {
                var archive = cache[i];
                if (archive != null && archive != master) {
                    archive.metadataStore = master;
                }
            }
            return cache;
        } catch (IOException e) {
            // On failure, every archive opened so far is closed before the exception is rethrown.
            for (int i = 0; i < 23; i++) {
                var archive = cache[i];
                if (archive != null) {
                    archive.close();
                }
            }
            throw e;
        }
    }

    public static int getLegacyArchiveId(int id) {
        // Legacy IDs 0 to 5 map onto archive files; 3 and 4 are not in ascending order. Any other
        // ID throws.
        switch (id) {
            case 0:
                return 10;
            case 1:
                return 11;
            case 2:
                return 12;
            case 3:
                return 15;
            case 4:
                return 13;
            case 5:
                return 18;
            default:
                throw new IllegalArgumentException("unknown legacy cache archive " + id);
        }
    }

    public static ExecutorService singleThreadPool;

    public static void logError(String message) {
        System.err.println("Error: " + message);
    }

    public static ExecutorService workerPool;

    public static synchronized void initExecutors() {
        int availableThreads = Math.max(1, Runtime.getRuntime().availableProcessors());
        // Pools are rebuilt only when missing or shut down, so repeated calls keep running pools.
        if (workerPool == null || workerPool.isShutdown()) {
            // With 8 processors this gives 10 threads, or 4 in low-power mode. With 1 processor it
            // gives 4, or 2 in low-power mode.
            int poolSize = SeasonHelper.isReady()
                    ? Math.max(2, Math.min(4, availableThreads - 2))
                    : Math.max(4, Math.min(12, availableThreads + 2));
            workerPool = Executors.newFixedThreadPool(poolSize);
        }
        if (singleThreadPool == null || singleThreadPool.isShutdown()) {
            singleThreadPool = Executors.newFixedThreadPool(1);
        }
    }

    /** True after init() has run to the end once. */
    public static volatile boolean initialized = false;

    public static volatile boolean ready = false;

    /** Per-installation UUID loaded from the installation-id marker file. */
    public static java.util.UUID installationId;

    /** Hardware addresses of the host's network interfaces. */
    public static java.util.ArrayList macAddresses;

    public static synchronized void init() {
        // These two steps run on every call, even after initialization, so shut-down pools are
        // replaced. The rest runs once.
        ensureDirectories();
        initExecutors();
        if (initialized) {
            return;
        }
        installationId = loadInstallationId();
        try {
            macAddresses = getMacAddresses();
        } catch (java.net.SocketException e) {
            e.printStackTrace();
        }
        // A SocketException leaves macAddresses unset, so it falls back to an empty list.
        if (macAddresses == null) {
            macAddresses = new java.util.ArrayList();
        }
        getGameDirPath();
        initialized = true;
    }

    public static void ensureDirectories() {
        if (userHome == null) {
            userHome = System.getProperty("user.home");
        }
        File obmedexDirectory = ObmedexRuntime.getBaseDirectory();
        if (!obmedexDirectory.exists()) {
            obmedexDirectory.mkdirs();
        }
        File gameDirectory = ObmedexRuntime.getSubDirectory("game");
        if (!gameDirectory.exists()) {
            gameDirectory.mkdirs();
        }
        // The mkdirs results are ignored. The permission calls run even if creation failed.
        obmedexDirectory.setReadable(true);
        obmedexDirectory.setWritable(true);
        gameDirectory.setReadable(true);
        gameDirectory.setWritable(true);
    }

    public static void writeAsync(byte[] soundData, int duration, float volume) {
        // The data is copied so the caller may reuse its array while the task runs later.
        byte[] dataCopy = new byte[soundData.length];
        System.arraycopy(soundData, 0, dataCopy, 0, soundData.length);
        MaritimeSoundPlayer task = new MaritimeSoundPlayer(duration, dataCopy, volume);
        try {
            // Without initExecutors, or after the pool is shut down, submit throws. The sound is
            // then dropped after a stack trace.
            workerPool.submit(new DispatchTask(3, task));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

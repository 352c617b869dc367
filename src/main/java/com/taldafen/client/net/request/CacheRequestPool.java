/*
 * Schedules cache downloads for the client as a singleton; init must run before getInstance
 * returns anything other than null. addRequest sends each OnDemandData either to a socket
 * requester, when that is enabled, or to one of two fixed HTTP thread pools. Pool tasks fetch
 * through the eight CacheRequest instances in turn, store the bytes in client.decompressors and
 * hand important requests back to client.onDemandFetcher. A background thread walks the archives
 * in EMPS_LEGACY_DOWNLOAD_ORDER and queues every id not yet cached, throttled by in-flight counts,
 * while saving per-archive progress to cache.dat. Archive numbers are dataType + 1 throughout.
 */
package com.taldafen.client.net.request;

import com.taldafen.client.io.FileLoader;
import com.taldafen.client.io.cache.OnDemandData;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.definition.ItemDef;
import com.taldafen.client.net.request.server.RequestData;
import com.taldafen.client.net.request.server.SocketRequester;
import com.taldafen.client.signlink;
import com.taldafen.client.view.Rasterizer;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheRequestPool {
	private static CacheRequestPool instance;
	public static void init(String downloadUrl, String downloadUrlDirect) {
		instance = new CacheRequestPool(downloadUrl, downloadUrlDirect);
	}
	
	public static CacheRequestPool getInstance() {
		return instance;
	}
	
	/**
	 * Archive numbers index client.decompressors; the matching dataType is one less, so models are
	 * dataType 0 and textures dataType 4.
	 */
	private static final int STORE_MODELS = 0x1;
	private static final int STORE_ANIMS = 0x02;
	private static final int STORE_SOUNDS = 0x03;
	private static final int STORE_MAPS = 0x04;
	private static final int STORE_TEXTURES = 0x05;

	/**
	 * Fixed id counts that bound the background sweep of each archive.
	 */
	private static final int EMPS_ANIMATION_HTTP_TOTAL = 3781;
	private static final int EMPS_MODEL_HTTP_TOTAL = 65787;
	private static final int EMPS_SOUND_HTTP_TOTAL = 994;
	private static final int EMPS_MAP_HTTP_TOTAL = 6831;

	/**
	 * While true, addRequest skips the socket path entirely and every request goes to the HTTP
	 * pools.
	 */
	public static boolean disableSocketFetch = true;
	
	/**
	 * Pairs of archive number and id total, walked in this order; ready replaces the texture total
	 * of 0.
	 */
	private static final int[][] EMPS_LEGACY_DOWNLOAD_ORDER = {
			{ STORE_MAPS, EMPS_MAP_HTTP_TOTAL },
			{ STORE_ANIMS, EMPS_ANIMATION_HTTP_TOTAL },
			{ STORE_MODELS, EMPS_MODEL_HTTP_TOTAL },
			{ STORE_SOUNDS, EMPS_SOUND_HTTP_TOTAL },
			{ STORE_TEXTURES, 0 },
	};
	
	/**
	 * Daemon threads do not keep the JVM alive, and each gets a numbered name.
	 */
	private static final ThreadFactory DAEMON_FACTORY = new ThreadFactory() {
		private final AtomicInteger n = new AtomicInteger(0);

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "CacheRequestPool-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	};
	
	/**
	 * Thread pools for HTTP cache fetches.
	 */
	private ExecutorService normalPool, priorityPool;
	private FileLoader loader = null;
	
	public FileLoader getFileLoader() {
		return loader;
	}
	
	/**
	 * Computed at construction time; the model total is capped at Model.totalModels.
	 */
	public int modelProgress = 0, 
			modelTotal = Math.min(Model.totalModels, EMPS_MODEL_HTTP_TOTAL), 
			animationProgress = 0, 
			animationTotal = EMPS_ANIMATION_HTTP_TOTAL,
			musicProgress = 0, 
			musicTotal = EMPS_SOUND_HTTP_TOTAL, 
			mapProgress = 0, 
			mapTotal = EMPS_MAP_HTTP_TOTAL, 
			textureProgress = 0, 
			textureTotal = 0;
	
	/**
	 * For our background requester
	 */
	private int[] totals = { 
			modelTotal, 
			animationTotal, 
			musicTotal, 
			mapTotal, 
			textureTotal 
	};
	/**
	 * Indexed by dataType (0 models, 1 anims, 2 sounds, 3 maps, 4 textures), in the same order as
	 * totals and description; each entry holds the next id the sweep will start from.
	 */
	public int[] progress = { 
			modelProgress, 
			animationProgress, 
			musicProgress, 
			mapProgress, 
			textureProgress 
	};
	private String[] description = { "models", "anims", "sounds", "maps", "textures", "finished" };
	
	public static boolean useBackgroundDownloader = false;
	private int currentPart = 0;
	
	/**
	 * Ids run up to total - 1, so progress is shown against that value; on the maps part, reaching
	 * it reads as "finished", for example 6830 of a 6831 total.
	 */
	public String getBackgroundLoaderProgress() {
		if (currentPart >= progress.length) {
			return "finished";
		}
		
		int _progress = progress[currentPart];
		
		int _total = totals[currentPart] - 1;
		
		if (currentPart == 3 && _progress == _total) {
			return "finished";
		}
		
		return description[currentPart] + ": " + _progress + "/" + Client.strictIntToKOrMil(_total);
	}
	
	/**
	 * Sums every part, then formats two truncated decimals: p = 12.345 gives p1 = 12 and p2 = 1234
	 * - 1200 = 34, so the result is "12.34%", and a p2 of 5 prints as "05".
	 */
	public String getBackgroundLoaderProgressInPerc() {
		if (!useBackgroundDownloader)
			return "disabled";
		
		float _progress = 0;
		float _total = 0;
		
		for (int i = 0; i < totals.length; i++) {
			_progress += (float) progress[i];
			_total += (float) (totals[i] - 1);
		}
		// currentPart becomes 5 (totals.length) after the sweep's last part, because
		// backgroundDownloaderProcess adds one after its loop.
		if (_progress == _total || currentPart == totals.length) {
			return "100%";
		}
		float p = (_progress / _total) * 100f;

		int p1 = (int) (p);
		int p2 = (int) (p * 100) - (p1 * 100);
		String p2s = "" + p2;
		if (p2 < 10) {
			p2s = "0" + p2;
		}

		return p1 + "." + p2s + "%";
	}
	
	private boolean initialized = false;
	
	public long sleepTimer = 100;
	/**
	 * Counts non-important addRequest calls; every tenth one saves progress.
	 */
	private int backgroundRequests = 0;
	
	/**
	 * In-flight request counts.
	 */
	private AtomicInteger activePriorityRequests = new AtomicInteger(0);
	/**
	 * These counters are shared with the socket requester through setCounters, and each pool task
	 * decrements the counter it incremented.
	 */
	private AtomicInteger activeNormalRequests = new AtomicInteger(0);
	/** Outstanding foreground object model requests. */
	private AtomicInteger activeObjectModelRequests = new AtomicInteger(0);

	public int getActivePriorityRequests() {
		return activePriorityRequests.get();
	}

	public int getActiveNormalRequests() {
		return activeNormalRequests.get();
	}

	public int getActiveObjectModelRequests() {
		return activeObjectModelRequests.get();
	}

	public void resetCounters() {
		activePriorityRequests.set(0);
		activeNormalRequests.set(0);
		activeObjectModelRequests.set(0);
	}

	/**
	 * Pool sizes are 32 normal and 4 priority threads on desktop, or 4 and 2 on Android; called
	 * from the constructor and from cancelRequests.
	 */
	private void initialize() {
		boolean android = GraphicsDisplay.isAndroidApp();
		normalPool = Executors.newFixedThreadPool(android ? 4 : 32, DAEMON_FACTORY);
		priorityPool = Executors.newFixedThreadPool(android ? 2 : 4, DAEMON_FACTORY);
	}
	
	/**
	 * shutdownNow discards queued tasks and interrupts running ones before the counters are
	 * zeroed. Requests still held by the socket requester are handed to addRequest as important,
	 * the socket path is paused for 5000 ms, and then the pools are rebuilt.
	 */
	public void cancelRequests() {
		normalPool.shutdownNow();
		priorityPool.shutdownNow();
		activePriorityRequests.set(0);
		activeNormalRequests.set(0);
		activeObjectModelRequests.set(0);
		
		if (socketRequester != null) {
			List<OnDemandData> requests = socketRequester.shutdown();
			
			lastSocketRequest = System.currentTimeMillis();
			socketRequestPause = 5000;
			
			for (OnDemandData pData : requests) {
				this.addRequest(pData, true);
			}
			
			requests.clear();
			
			socketRequester = null;
			
			System.out.println("WHY DID WE JUST CANCEL THE SOCKET REQUESTER?!?!?");
		}
		
		initialize();
		
	}
	
	/**
	 * Sets the texture total from Rasterizer.textureCount in both the order table and a new totals
	 * array, so the texture sweep has a bound. Setting initialized turns on the periodic progress
	 * saves in addRequest.
	 */
	public void ready(boolean backgroundDL) {
		textureTotal = Rasterizer.textureCount;
		EMPS_LEGACY_DOWNLOAD_ORDER[4][1] = textureTotal;
		totals = new int[] { modelTotal, animationTotal, musicTotal, mapTotal, textureTotal };
		initialized = true;
		if (backgroundDL) {
			this.startBackgroundDownloader();
		}
	}
	
	/**
	 * Remote ids are offset by one, except for archive 0 and textures.
	 */
	private static int remoteCacheId(int archive, int localId) {
		// For example, archive 1 with id 10 gives remote id 11, while textures with id 10 stay at
		// 10.
		if (archive != 0 && archive != STORE_TEXTURES) {
			return localId + 1;
		}
		return localId;
	}

	/**
	 * For example, archive 1 (models) gives dataType 0.
	 */
	private static int dataTypeForArchive(int archive) {
		return archive - 1;
	}

	private static long requestKey(int archive, int localId) {
		// The archive goes in the high 32 bits and the id in the low 32; the mask keeps a negative
		// id from sign-extending over the archive bits, so archive 4 with id 7 gives
		// 0x0000000400000007.
		return ((long) archive << 32) | (localId & 0xFFFFFFFFL);
	}

	/**
	 * An entry counts as present when the archive's decompressor returns non-null for it.
	 */
	private boolean isLocalCacheEntryPresent(int archive, int localId) {
		return client.decompressors[archive].get(localId) != null;
	}

	/**
	 * The set add fails for a key already pending, which keeps an id from being queued twice; the
	 * key is removed when its fetch ends, whether it succeeds or fails.
	 */
	private boolean queueBackgroundRequest(int archive, int localId) {
		long key = requestKey(archive, localId);
		if (!pendingBackgroundRequests.add(key)) {
			return false;
		}
		OnDemandData data = new OnDemandData(dataTypeForArchive(archive), localId);
		addRequest(data, false);
		return true;
	}

	/**
	 * Polls every 50 ms while HTTP normal requests plus fetcher nodes are at or above the cap. It
	 * returns early when the downloader is stopped, or on interrupt after restoring the interrupt
	 * flag.
	 */
	private void waitForWarmupHeadroom(int concurrencyCap) {
		while (getActiveNormalRequests() + client.onDemandFetcher.getNodeCount() >= concurrencyCap
				&& useBackgroundDownloader) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Queues the priority item models before the full model sweep. */
	private void queuePriorityItemModels(int concurrencyCap) {
		// Checks the flag both before and after waiting, so a stop takes effect even mid-wait. Ids
		// of 0 or less, ids at or past modelTotal and ids already cached are skipped.
		for (int modelId : ItemDef.getPriorityModelWarmupIds()) {
			if (!useBackgroundDownloader) {
				return;
			}
			waitForWarmupHeadroom(concurrencyCap);
			if (!useBackgroundDownloader) {
				return;
			}
			if (modelId <= 0 || modelId >= modelTotal) {
				continue;
			}
			if (isLocalCacheEntryPresent(STORE_MODELS, modelId)) {
				continue;
			}
			queueBackgroundRequest(STORE_MODELS, modelId);
		}
	}

	/**
	 * Returns false while the downloader is on or its thread is still running; otherwise it starts
	 * one thread running backgroundDownloaderProcess.
	 */
	public boolean startBackgroundDownloader() {
		if (useBackgroundDownloader || backgroundDownloaderRunning) {
			return false;
		}
		useBackgroundDownloader = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				backgroundDownloaderProcess();
			}
		}).start();
		return true;
	}

	public void stopBackgroundDownloader() {
		useBackgroundDownloader = false;
	}

	private boolean backgroundDownloaderRunning = false;

	/**
	 * Runs on the downloader thread. It first warms up the priority item models, then sweeps each
	 * archive from its saved progress. Textures start at id 1 or later.
	 */
	public void backgroundDownloaderProcess() {
		backgroundDownloaderRunning = true;
		final int WARMUP_CONCURRENCY_CAP = 28;
		queuePriorityItemModels(WARMUP_CONCURRENCY_CAP);

		outer:
		for (int[] downloadPart : EMPS_LEGACY_DOWNLOAD_ORDER) {
			if (!useBackgroundDownloader) {
				break outer;
			}
			int archive = downloadPart[0];
			int dataType = dataTypeForArchive(archive);
			currentPart = dataType;
			int startId = archive == STORE_TEXTURES
					? Math.max(1, progress[dataType])
					: progress[dataType];

			// For example, with saved map progress 100 the sweep resumes at id 100 and stops
			// before 6831.
			for (int i = startId; i < totals[dataType]; i++) {
				if (!useBackgroundDownloader) {
					break outer;
				}
				waitForWarmupHeadroom(WARMUP_CONCURRENCY_CAP);
				if (!useBackgroundDownloader) {
					break outer;
				}
				// progress is set before the presence check, so after a save and a restart the
				// sweep resumes at the next id, even for ids that were only skipped.
				progress[dataType] = i + 1;

				if (isLocalCacheEntryPresent(archive, i)) {
					continue;
				}
				queueBackgroundRequest(archive, i);
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					// This break leaves only the current archive's loop; the outer loop moves on
					// to the next archive.
					break;
				}
			}
		}
		// Steps currentPart past the last part reached and saves the final progress.
		currentPart += 1;
		writeBackgroundDownloaderProgress();
		backgroundDownloaderRunning = false;
	}
	
	/**
	 * Replaces cache.dat with five ints in progress order (models, anims, sounds, maps, textures),
	 * written big-endian by RandomAccessFile; synchronized with the reader.
	 */
	private synchronized void writeBackgroundDownloaderProgress() {
		String dir = signlink.findcachedir() + "cache.dat";
		File f = new File(dir);
		if (f.exists()) {
			f.delete();
		}
		try {
			RandomAccessFile out = new RandomAccessFile(dir, "rw");
			out.writeInt(progress[0]);
			out.writeInt(progress[1]);
			out.writeInt(progress[2]);
			out.writeInt(progress[3]);
			out.writeInt(progress[4]);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs from the constructor, before ready, so textureTotal is still 0 and texture progress
	 * clamps to 0. When the file is under 20 bytes, readInt throws EOFException, which is caught,
	 * and progress stays unchanged.
	 */
	private synchronized void readBackgroundDownloaderProgress() {
		String dir = signlink.findcachedir() + "cache.dat";
		File f = new File(dir);
		if (!f.exists()) {
			return;
		}
		try {
			RandomAccessFile in = new RandomAccessFile(dir, "rw");
			try {
				modelProgress = in.readInt();
				animationProgress = in.readInt();
				musicProgress = in.readInt();
				mapProgress = in.readInt();
				textureProgress = in.readInt();
			} finally {
				in.close();
			}

			modelProgress = clampProgress(modelProgress, modelTotal);
			animationProgress = clampProgress(animationProgress, animationTotal);
			musicProgress = clampProgress(musicProgress, musicTotal);
			mapProgress = clampProgress(mapProgress, mapTotal);
			textureProgress = clampProgress(textureProgress, textureTotal);
			progress = new int[] {
					modelProgress, animationProgress, musicProgress, mapProgress, textureProgress
			};
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps a value within [0, total - 1], for example (5000, 3781) gives 3780 and (-3, 10) gives
	 * 0.
	 */
	private static int clampProgress(int value, int total) {
		if (total <= 0) {
			return 0;
		}
		if (value < 0) {
			return 0;
		}
		return Math.min(value, total - 1);
	}
	
	/**
	 * Eight requesters, handed out in turn by getRequester.
	 */
	private CacheRequest[] requesters;
	private int nextRequester = 0;
	private final Client client;
	
	public void addRequest(OnDemandData data, boolean important) {
		addRequest(data, important, false);
	}

	/**
	 * @param ignoreCounters when true, the request is never sent over the
	 *        socket requester and is not counted as an object model request.
	 */
	public void addRequest(final OnDemandData data, final boolean important, final boolean ignoreCounters) {
		final int type = data.dataType;
		final int ID = data.ID;
		// Uses the same archive = dataType + 1 key as queueBackgroundRequest, so the removals
		// below match the key that was added.
		final long backgroundKey = requestKey(data.dataType + 1, data.ID);
		
		ExecutorService pool = priorityPool;
		
		// The post-increment means the 1st, 11th, 21st and later background requests trigger a
		// save, once ready has run.
		if (initialized && !important && backgroundRequests++ % 10 == 0) {
			writeBackgroundDownloaderProgress();
		}
		
		// A sounds request (archive 3) with ID -1 is dropped, and its background key is freed.
		if (data.dataType + 1 == 3 && data.ID + 1 == 0) {
			if (!important) {
				pendingBackgroundRequests.remove(backgroundKey);
			}
			return;
		}
		
		if (!important) {
			// Background requests carry no buffer.
			data.buffer = null;
		}
		
		boolean socketOkay = false;
		
		// The socket path is used only when it is enabled, and never for textures (archive 5).
		if (!disableSocketFetch && data.dataType + 1 != 5) {
			RequestData requestData = new RequestData(data.dataType + 1, remoteCacheId(data.dataType + 1, data.ID), important, ignoreCounters, data);
			
			// Created lazily on port 43592 and started on its own thread, sharing this pool's
			// counters.
			if (socketRequester == null) {
				if (Client.useLocalUpdateServer) {
					socketRequester = new SocketRequester(client, "localhost", 43592, 1);
				} else {
					socketRequester = new SocketRequester(client, Client.getServerIP(), 43592, 1);
				}
				socketRequester.setCounters(activePriorityRequests, activeNormalRequests, activeObjectModelRequests);
				new Thread(socketRequester).start();
			}
			
			if(socketRequester != null) {
				if (ignoreCounters) {
					// Counter-free requests are never dispatched over the socket.
					socketOkay = false;
				} else if (lastSocketRequest == 0 || (System.currentTimeMillis() - lastSocketRequest > socketRequestPause || socketRequestFailures < 5)) {
					// Sends when no attempt is pending, when the pause has elapsed, or when there
					// have been fewer than 5 failures in a row.
					socketOkay = socketRequester.addRequest(requestData);
					lastSocketRequest = System.currentTimeMillis();
				}

				// On success the backoff resets. On failure the pause grows by 1000 ms up to 15000
				// ms, and the socket's queued requests are drained and re-added with this call's
				// flags, so they can go to the socket again.
				if(socketOkay) {
					socketRequestFailures = 0;
					lastSocketRequest = 0;
					socketRequestPause = 1000;
				} else {
					socketRequestFailures++;
					
					socketRequestPause += 1000;
					
					if (socketRequestPause > 15000) {
						socketRequestPause = 15000;
					}
					
					if (socketRequester != null) {
						List<OnDemandData> requests = socketRequester.cancelAllRequests();
						for (OnDemandData pData : requests) {
							this.addRequest(pData, important, ignoreCounters);
						}
						requests.clear();
					}
				}
			}
		}
		
		// HTTP path. An important maps request (archive 4) is counted as priority but submitted to
		// normalPool; every other request is counted as normal and goes to priorityPool.
		if(!socketOkay) {
			boolean activeObjModel = false;
			if (type + 1 == 4 && important) {
				activePriorityRequests.incrementAndGet();
				pool = normalPool;
			} else {
				activeNormalRequests.incrementAndGet();
			}
			// Only foreground object model requests are counted.
			if (type + 1 == 1 && Model.isObjectModel(ID) && important && !ignoreCounters) {
				activeObjectModelRequests.incrementAndGet();
				activeObjModel = true;
			}
			// Captured so the task decrements the object model counter only when it incremented
			// it.
			final boolean objModel = activeObjModel;
			pool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						boolean request = true;
						boolean error = false;
						int i = 0;

						if (data.dataType + 1 == 3 && data.ID + 1 == 0) {
							return;
						}
						
						// At most five attempts, with i incremented in the condition; since i
						// never exceeds 5 inside the loop, every retry pause here is 10 ms.
						while (request && i++ < 5) {
							error = false;
							try {
								// Takes the next requester in turn and asks for the remote id of
								// this archive's entry.
								byte[] buffer = getRequester().requestDataFile(data.dataType + 1, CacheRequestPool.remoteCacheId(data.dataType + 1, data.ID));
								
								data.buffer = buffer;
								
								if (buffer != null) {
									// A five-byte reply matching this fixed pattern stops the
									// retries and is treated as an error.
									if (buffer.length == 5 && buffer[0] == 0 && buffer[1] == 1 && buffer[2] == 2 && buffer[3] == 3 && buffer[4] == 4) {
										request = false;
										error = true;
									} else {
										request = false;
										// Stored under the local ID. Important data goes to the
										// fetcher, while background data drops its buffer once
										// cached.
										client.decompressors[data.dataType + 1].put(buffer.length, buffer, data.ID);
										
										if (important) {
											client.onDemandFetcher.dataArrival(data);
										} else {
											data.buffer = null;
										}
										
									}
								} else {
									error = true;
								}
							} catch (FileNotFoundException e) {
								// A missing file ends the retries at once, and continue skips the
								// pause.
								request = false;
								error = true;
								continue;
							} catch (Exception e) {
								e.printStackTrace();
								error = true;
							}
							
							if (error) {
								long pause = 10;
								if (i > 10) {
									pause = 1000;
								} else if (i > 5) {
									pause = 100;
								}
								
								try {
									Thread.sleep(pause);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						
						// Decrements the same counter chosen at submit time.
						if (type + 1 == 4 && important) {
							activePriorityRequests.decrementAndGet();
						} else {
							activeNormalRequests.decrementAndGet();
						}
						if (objModel) {
							activeObjectModelRequests.decrementAndGet();
						}
						
						if (!important) {
							pendingBackgroundRequests.remove(backgroundKey);
						}
						
						// A failed important request is still delivered, with a null buffer, so
						// the fetcher sees it end.
						if (error) {
							System.out.println("arrival: " + important); 
							data.buffer = null;
							if (important) {
								client.onDemandFetcher.dataArrival(data);
							}
						}
					} catch (Exception e1) {
						// Frees the background key so the id can be queued again.
						System.out.println("e1 in CacheRequest");
						e1.printStackTrace();
						if (!important) {
							pendingBackgroundRequests.remove(backgroundKey);
						}
					}
				}
			});
		}
	}
	
	private SocketRequester socketRequester = null;
	/**
	 * Backoff state for the socket path: when the last attempt was made, how long to wait and how
	 * many failures in a row.
	 */
	private long lastSocketRequest = 0, socketRequestPause = 0;
	private int socketRequestFailures = 0;

	/**
	 * A concurrent set of requestKey values for background fetches that are queued but not yet
	 * finished.
	 */
	private final Set<Long> pendingBackgroundRequests = ConcurrentHashMap.newKeySet();
	
	/**
	 * Builds the pools first, then takes Client.instance, creates eight requesters and the
	 * FileLoader, and loads saved progress; initialized stays false until ready runs.
	 */
	private CacheRequestPool(String downloadUrl, String downloadUrlDirect) {
		this.initialize();
		this.client = Client.instance;
		this.requesters = new CacheRequest[8];
		for (int i = 0; i < this.requesters.length; i++) {
			this.requesters[i] = new CacheRequest(downloadUrl, downloadUrlDirect);
		}
		this.loader = new FileLoader();
		readBackgroundDownloaderProgress();
	}

	/**
	 * Synchronized round robin over indices 0 to 7, wrapping to 0 after the last.
	 */
	public synchronized CacheRequest getRequester() {
		int next = nextRequester;
		nextRequester++;
		if (nextRequester >= this.requesters.length) {
			nextRequester = 0;
		}
		return this.requesters[next];
	}
}

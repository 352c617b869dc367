/*
 * Sends cache file requests over TCP and matches the replies back by path. addRequest checks link
 * health, drops duplicates, bumps shared counters and queues the request. run, on its own thread,
 * drains that queue every 100ms, opens connection 0 through prepareConnection, records each
 * request as pending and has the SocketReader write it. SocketReader delivers replies to
 * fileArrives, which removes the pending entry, stores the data and decrements the counters.
 * Errors set hasError, and the next run pass calls reconnect, which cancels everything pending and
 * reopens. setCounters must be called before addRequest.
 */
package com.taldafen.client.net.request.server;

import com.taldafen.client.io.cache.OnDemandData;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SocketRequester implements Runnable {

    /**
     * Shared with the caller. addRequest increments them, and fileArrives or cancelRequest
     * decrements them.
     */
    private AtomicInteger activePriorityRequests, activeNormalRequests, activeObjectModelRequests;

    /**
     * Requester-wide error flag. run sets it when a send fails, addRequest sets it on a stalled
     * link or any per-connection error, and reconnect clears it.
     */
    private boolean hasError = false;
    private Socket[] connections = null;
    private SocketReader[] readers = null;
    private boolean[] hasErrors = null;
    /**
     * Requests accepted but not yet written. Once written, a request moves to pendingRequests,
     * keyed by the same path fileArrives receives.
     */
    private Queue<RequestData> activeRequests = new LinkedBlockingQueue<>();
    /**
     * Code that iterates or does a check-then-put locks on the map itself, which is the
     * synchronizedMap mutex.
     */
    private Map<String, RequestData> pendingRequests = Collections.synchronizedMap(new HashMap<>());
    private boolean isActive = true;
    private final Client client;
    private final String ip;
    private final int port;
	private final AtomicInteger connectAttempts = new AtomicInteger();

	/**
	 * Updated when a file arrives, when a request is sent with none pending, and on reconnect.
	 * addRequest treats 60s without an update while requests are pending as a dead link.
	 */
	private volatile long lastPacket = System.currentTimeMillis();

    /**
     * Returns null if already shut down. Otherwise it returns the data of every sent and queued
     * request, closes every socket and stops every reader. Clearing isActive ends run after its
     * current pass.
     */
    public List<OnDemandData> shutdown() {
        if (!isActive)
            return null;
        isActive = false;
        List<OnDemandData> pending = getPendingRequests();
        activeRequests.clear();
        pendingRequests.clear();
        hasErrors = null;
        for (int i = 0; i < connections.length; i++) {
            if (connections[i] != null) {
                try {
                    connections[i].close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                connections[i] = null;
            }
            if (readers[i] != null) {
                readers[i].stop();
                readers[i] = null;
            }
        }
        return pending;
    }

    /**
     * Unlike shutdown, this keeps connections open and leaves the counters untouched.
     */
    public List<OnDemandData> cancelAllRequests() {
        List<OnDemandData> pending = getPendingRequests();
        activeRequests.clear();
        pendingRequests.clear();
        return pending;
    }

    public SocketRequester(Client client, String ip, int port, int connections) {
        this.client = client;
        this.ip = ip;
        this.port = port;
        this.connections = new Socket[connections];
        this.hasErrors = new boolean[connections];
        this.readers = new SocketReader[connections];
    }

    public void setCounters(AtomicInteger activePriorityRequests, AtomicInteger activeNormalRequests, AtomicInteger activeObjectModelRequests) {
        this.activePriorityRequests = activePriorityRequests;
        this.activeNormalRequests = activeNormalRequests;
        this.activeObjectModelRequests = activeObjectModelRequests;
    }

    private Socket establishConnection() throws UnknownHostException, IOException {
        Socket s = new Socket();
        s.setTcpNoDelay(true);
        s.setKeepAlive(false);
        // Connect timeout is 60s, with Nagle's algorithm off.
        s.connect(new InetSocketAddress(ip, port), 60000);
        return s;
    }

    public List<OnDemandData> getPendingRequests() {
        List<OnDemandData> pending = new LinkedList<OnDemandData>();
        synchronized (pendingRequests) {
            for (RequestData rd : pendingRequests.values()) {
                pending.add(rd.getData());
            }
            for (RequestData rd : activeRequests) {
                pending.add(rd.getData());
            }
            return pending;
        }
    }

    /**
     * false means the requester is in error and did not take the request. true means it is queued
     * or already pending or queued under the same path.
     */
    public boolean addRequest(RequestData rq) {
        if (this.hasError) return false;
        // treat a minute without any arriving file while requests are pending as a dead connection
        if (!pendingRequests.isEmpty() && System.currentTimeMillis() - lastPacket > 60000) {
            hasError = true;
            return false;
        }
        // Recomputed from the per-connection flags, so the requester-wide flag clears only when no
        // connection is flagged.
        hasError = false;
        for (boolean err : hasErrors)
            hasError |= err;
        if (hasError) {
            return false;
        }
        if (pendingRequests.containsKey(rq.getDir())) {
            return true;
        }
        if (activeRequests.contains(rq)) {
            return true;
        }
        int type = rq.getDataType();
        // Ids are shifted down by one for model checks and decompressor slots, the same shift
        // fileArrives uses.
        int id = rq.getDataId() - 1;
        boolean important = rq.isImportant();
        AtomicInteger incrementer;
        // Important type-4 requests count as priority, and everything else as normal. Type-1
        // important requests for object models also bump the object-model counter unless counters
        // are ignored.
        if (type == 4 && important) {
			incrementer = activePriorityRequests;
		} else {
			incrementer = activeNormalRequests;
		}
        if (type == 1 && Model.isObjectModel(id) && important && !rq.isIgnoreCounters()) {
            rq.setIsObjectModel();
            activeObjectModelRequests.incrementAndGet();
        }
        incrementer.incrementAndGet();
        rq.setCounter(incrementer);
        activeRequests.add(rq);
        return true;
    }

    private void closeConnection(int idx) {
        Socket s = connections[idx];
        if (s != null && !s.isClosed()) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
             }
        SocketReader sr = readers[idx];
        if (sr != null) {
            sr.stop();
        }
    }

	/**
	 * Attempts 0 to 4 wait 1s, 5 to 9 wait 5s, 10 to 29 wait 10s, and 30 or more wait 5 minutes.
	 * prepareConnection counts attempts and resets them on success.
	 */
	public long getSleep() {
		int connectAttempts = this.connectAttempts.get();
		if (connectAttempts < 5) {
			return 1000;
		} else if (connectAttempts < 10) {
			return 5000;
		} else if (connectAttempts < 30) {
			return 10000;
		}
		return 5 * 60 * 1000;
	}

    private boolean prepareConnection(int idx) {
        Socket s = connections[idx];
        // For index 0, a set requester-wide error also forces a fresh socket.
        if (s == null || hasErrors[idx] || s.isClosed() || (idx == 0 && this.hasError)) {
            connectAttempts.incrementAndGet();
            closeConnection(idx);
            try {
                s = establishConnection();
                connections[idx] = s;
                readers[idx] = new SocketReader(s.getInputStream(), s.getOutputStream(), this);
                hasErrors[idx] = false;
                new Thread(readers[idx]).start();
                connectAttempts.set(0);
            } catch (IOException e2) {
				// The sleep blocks the calling thread, which is run's thread when called from
				// there.
				try {
					Thread.sleep(getSleep());
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				e2.printStackTrace();
				return false;
			}
        }
        return true;
    }

    public void cancelRequest(RequestData rq) {
        rq.getCounter().decrementAndGet();
        if (rq.isObjectModel() && !rq.isIgnoreCounters()) {
            activeObjectModelRequests.decrementAndGet();
        }
        System.out.println("[SocketRequester] cancelling: " + rq.getDataId() + ", " + rq.getDataType());
    }

    /**
     * A path with no pending entry, or a length of 1, is ignored.
     */
    public void fileArrives(String path, byte[] buffer, int dataLen) {
        RequestData rq = pendingRequests.get(path);
        if (rq == null || dataLen == 1) {
            String[] split = path.split("/");
            int type = Integer.parseInt(split[1]);
            int id = Integer.parseInt(split[2]);
            return;
        }
        if (buffer.length <= 1) {
            return;
        }
        // Removing and checking again lets only one arrival for a path update counters, even if
        // two arrive together.
        if (pendingRequests.remove(path) == null) {
            return;
        }
        lastPacket = System.currentTimeMillis();
        // Every file goes to the decompressor for its type, at slot dataId - 1.
        client.decompressors[rq.getDataType()].put(dataLen, buffer, rq.getDataId() - 1);
        if (rq.isImportant()) {
            // Copies exactly dataLen bytes, since the incoming buffer may be longer than the file.
            byte[] data = new byte[dataLen];
            System.arraycopy(buffer, 0, data, 0, dataLen);
            rq.getData().buffer = data;
            client.onDemandFetcher.dataArrival(rq.getData());
        } else {
            rq.getData().buffer = null;
        }
        if (rq.getCounter() != null) {
            rq.getCounter().decrementAndGet();
        }
        if (rq.isObjectModel() && !rq.isIgnoreCounters()) {
            activeObjectModelRequests.decrementAndGet();
        }
    }

    /**
     * Cancelling every pending request undoes its counters, because those replies will not arrive
     * on the new socket. lastPacket is reset so addRequest's 60s stall check starts fresh.
     */
    private void reconnect() {
        if (hasError) {
            synchronized (pendingRequests) {
                for (RequestData rq : pendingRequests.values()) {
                    cancelRequest(rq);
                }
                pendingRequests.clear();
            }
            prepareConnection(0);
            hasError = false;
            this.lastPacket = System.currentTimeMillis();
        }
    }

    @Override
    public void run() {
        while (isActive) {
            try {
                Thread.sleep(100);
                if (hasError) {
                    reconnect();
                    continue;
                }
                RequestData rq;
                while ((rq = activeRequests.poll()) != null) {
                    try {
                        if (prepareConnection(0)) {
                            synchronized (pendingRequests) {
                                // The stall clock starts when the first request goes pending, so
                                // idle time before it does not count.
                                if (pendingRequests.isEmpty()) {
                                    lastPacket = System.currentTimeMillis();
                                }
                                pendingRequests.put(rq.getDir(), rq);
                            }
                            readers[0].writeRequest(rq);
                        } else {
                            // A request that could not be sent is cancelled, not requeued. The
                            // error flags make the next pass reconnect.
                            cancelRequest(rq);
                            this.hasError = true;
                            this.hasErrors[0] = true;
                        }
                    } catch (Exception e) {
                        cancelRequest(rq);
                        this.hasError = true;
                        this.hasErrors[0] = true;
						e.printStackTrace();
						reconnect();
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}

/*
 * Describes one cache file request sent over the socket. Identity is the dir path alone: equals
 * and hashCode compare only dir, so two requests for the same path are equal whatever their type,
 * id or flags. SocketRequester uses that path as the key of its pending map and for duplicate
 * checks, and it attaches the counter and object-model flag after construction.
 */
package com.taldafen.client.net.request.server;

import com.taldafen.client.io.cache.OnDemandData;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestData {

    /**
     * Hashes dir alone, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + ((dir == null) ? 0 : dir.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RequestData other = (RequestData) obj;
        if (dir == null) {
            if (other.dir != null)
                return false;
        } else if (!dir.equals(other.dir))
            return false;
        return true;
    }

    private final boolean ignoreCounters;
    private String dir = null;
    private final int dataType, dataId;
    private boolean isObjectModel = false;
    private final boolean important;
    /**
     * Set by SocketRequester.addRequest to whichever shared counter it incremented, so the
     * matching decrement hits the same counter.
     */
    private AtomicInteger counter;
    private final OnDemandData data;

    public RequestData(int dataType, int dataId, boolean important, boolean ignoreCounters, OnDemandData data) {
        this.ignoreCounters = ignoreCounters;
        this.dataType = dataType;
        this.dataId = dataId;
        // Type 2 and id 15 give the path "cache/2/15", the key used to match the reply.
        this.dir = "cache/" + dataType + "/" + dataId;
        this.important = important;
        this.data = data;
    }

    public boolean isObjectModel() {
        return isObjectModel;
    }

    public void setIsObjectModel() {
        isObjectModel = true;
    }

    public void setCounter(AtomicInteger counter) {
        this.counter = counter;
    }

    public AtomicInteger getCounter() {
        return counter;
    }

    /**
     * Type and id are left at 0, and dir is replaced after the delegating call, so "maps/x"
     * becomes "cache/maps/x".
     */
    public RequestData(String dir, OnDemandData data, boolean important) {
        this(0, 0, important, false, data);
        this.dir = "cache/" + dir;
    }

    public String getDir() {
        return dir;
    }

    public int getDataType() {
        return dataType;
    }

    public int getDataId() {
        return dataId;
    }

    public boolean isImportant() {
        return important;
    }

    public OnDemandData getData() {
        return data;
    }

    public boolean isIgnoreCounters() {
        return ignoreCounters;
    }

}

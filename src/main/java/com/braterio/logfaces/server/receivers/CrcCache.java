/*
 * Keeps a bounded, disk-backed record of file fingerprints so the drop zone can tell which content
 * it already imported and where to resume. Each Crc is Java-serialized into a BigArrayImpl named
 * "dzcache" under the configured location. initialize must run before find or add, and terminate
 * closes the array. add appends a record and trims the oldest ones beyond maxSize, while find
 * scans the stored records for a head and tail checksum.
 */
package com.braterio.logfaces.server.receivers;

import com.leansoft.bigqueue.BigArrayImpl;
import com.leansoft.bigqueue.IBigArray;
import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.core.Initializable;

import java.io.IOException;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Disk cache to store the latest crc
 */
public class CrcCache implements Initializable {
    private static CrcCache instance;

    private Logger log = LogManager.getLogger(CrcCache.class.getName());
    private IBigArray cache;
    private boolean initialized;
    private String location;
    private long maxSize = 10000;

    private CrcCache() {
    }

    public static CrcCache getInstance() {
        if (instance == null) {
            instance = new CrcCache();
        }
        return instance;
    }

    @Override
    public void initialize() throws Exception {
        if (initialized) {
            return;
        }

        // Falls back to the LFS_HOME system property when no location was set, so setLocation must
        // come before initialize to override it.
        if (location == null) {
            location = System.getProperty(Constants.LFS_HOME);
        }

        // An unparseable property value leaves maxSize at its previous value.
        try {
            maxSize = Integer.parseInt(System.getProperty(Constants.PROP_CRC_SIZE, "1000"));
        } catch (Exception e) {
        }

        cache = new BigArrayImpl(location, "dzcache");
        log.info(String.format("crc cache initialized, size=%d", cache.size()));
        initialized = true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void restart() throws Exception {
        terminate();
        initialize();
    }

    @Override
    public void terminate() {
        if (!initialized) {
            return;
        }

        try {
            cache.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        initialized = false;
    }

    public void cleanup() {
        if (!initialized) {
            return;
        }

        try {
            cache.removeAll();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Scans each stored record starting at the tail index. An exact head and tail match means the
     * same content was seen, and it is reported by a seek of -1. A record with only the same head
     * (the file has grown) is remembered, with the last one scanned winning, so its seek can be
     * used to resume. Any read or deserialization error ends the scan and keeps what was found so
     * far. With no match, a fresh Crc built from head, tail and 0 is returned.
     */
    public Crc find(long head, long tail) {
        Crc lastAppend = null;
        try {
            long tailIndex = cache.getTailIndex();
            for (long i = tailIndex; i < (tailIndex + cache.size()); i++) {
                byte[] bytes = cache.get(i);
                Crc crc = SerializationUtils.deserialize(bytes);

                if (crc.getHead() == head && crc.getTail() == tail) {
                    crc.setSeek(-1);
                    return crc;
                } else if (crc.getHead() == head && crc.getTail() != tail) {
                    lastAppend = crc;
                }
            }
        } catch (Exception e) {
        }
        return lastAppend != null ? lastAppend : new Crc(head, tail, 0);
    }

    public void add(Crc crc) {
        try {
            byte[] bytes = SerializationUtils.serialize(crc);
            long index = cache.append(bytes);

            // Example: with maxSize 1000 and the new record at index 1500, entries before index
            // 500 are removed.
            if (cache.size() > maxSize) {
                cache.removeBeforeIndex(index-maxSize);
            }

            cache.flush();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getSize() {
        if (!initialized) {
            return 0;
        }
        return cache.size();
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }
}

/*
 * Stand-in for com.leansoft.bigqueue, which no registry serves: an array of byte entries kept on
 * disk, one file an entry, holding only what the server calls.
 */
package com.leansoft.bigqueue;

import java.io.IOException;

/**
 * Entries are appended at the head and removed from the tail; indexes grow from 0.
 */
public interface IBigArray {

    /**
     * Returns the index of the new entry.
     */
    long append(byte[] data) throws IOException;

    byte[] get(long index) throws IOException;

    long size();

    /**
     * The index of the oldest entry kept.
     */
    long getTailIndex();

    void removeBeforeIndex(long index) throws IOException;

    void removeAll() throws IOException;

    void flush();

    void close();
}

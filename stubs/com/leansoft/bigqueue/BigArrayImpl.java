/*
 * Stand-in for com.leansoft.bigqueue, which no registry serves: an array of byte entries kept on
 * disk, one file an entry, holding only what the server calls.
 */
package com.leansoft.bigqueue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Each entry is a file named by its index in the folder directory/name, so the entries are there
 * again after a restart. Every append writes and closes its file, so flush has nothing left to do.
 */
public class BigArrayImpl implements IBigArray {

    private final File folder;
    private long tail;
    private long head;

    public BigArrayImpl(String directory, String name) throws IOException {
        folder = new File(directory, name);
        Files.createDirectories(folder.toPath());
        tail = Long.MAX_VALUE;
        for (String file : folder.list()) {
            long index = Long.parseLong(file);
            tail = Math.min(tail, index);
            head = Math.max(head, index + 1);
        }
        tail = Math.min(tail, head);
    }

    private File file(long index) {
        return new File(folder, Long.toString(index));
    }

    @Override
    public synchronized long append(byte[] data) throws IOException {
        Files.write(file(head).toPath(), data);
        return head++;
    }

    @Override
    public synchronized byte[] get(long index) throws IOException {
        return Files.readAllBytes(file(index).toPath());
    }

    @Override
    public synchronized long size() {
        return head - tail;
    }

    @Override
    public synchronized long getTailIndex() {
        return tail;
    }

    @Override
    public synchronized void removeBeforeIndex(long index) throws IOException {
        for (; tail < Math.min(index, head); tail++) {
            Files.deleteIfExists(file(tail).toPath());
        }
    }

    @Override
    public synchronized void removeAll() throws IOException {
        removeBeforeIndex(head);
        tail = head = 0;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}

/*
 * Imports log files dropped into a watched directory. activateOptions creates that directory under
 * the drop zone location and starts a daemon thread whose Scanner polls it every interval
 * milliseconds. Each regular file directly inside is fingerprinted by CRC32 over its first and
 * last bytes and checked against the shared CrcCache. It is then either deleted as already seen or
 * parsed from the stored offset. The Parser reports to Listener, which feeds events to the
 * Importer and writes unparseable lines into an "unprocessed" subdirectory. A finished file is
 * deleted and its fingerprint is cached, while a failed one is moved into that subdirectory.
 */
package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.database.Importer;
import com.braterio.logfaces.server.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.UUID;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropZone implements LogReceiver {
    private Object id = UUID.randomUUID().toString();
    private Logger log = LogManager.getLogger(DropZone.class.getName());

    private boolean active;
    private Options options;
    private Importer importer;
    private Parser parser;
    private File location;
    private Thread thread;
    /**
     * Polling period in milliseconds, and also the longest time patience waits for a busy file. It
     * is replaced from the PROP_DZ_POLLING system property on activation.
     */
    private long interval = 10000;

    private CrcCache cache = CrcCache.getInstance();

    private File currentFile;
    private Crc currentCrc;
    private Writer errorStream;
    private boolean errorStreamFailure;

    private long totalProcessed;
    private long totalFailed;

    /**
     * Counts rejected files for this instance so each moved file gets a distinct name.
     */
    private long failedIndex;

    public DropZone() {
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.format("%s (%s) receiver", getType(), options.getString(Constants.DESCRIPTION));
    }

    @Override
    public int getMaxConnections() {
        return 0;
    }

    @Override
    public int getNumberOfConnections() {
        return 0;
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.file;
    }

    @Override
    public ReceiverType getType() {
        return ReceiverType.dropzone;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setMaxConnections(int maxConnections) {
    }

    public LogEventConsumer getConsumer() {
        return importer;
    }

    /**
     * Equal options are only stored as a fresh clone. Otherwise the ENABLED flag decides: a
     * running receiver that is now disabled shuts down, and a stopped one that is now enabled
     * starts. A running receiver that stays enabled restarts so new settings take effect, and a
     * stopped, disabled one just stores them.
     */
    @Override
    public void setOptions(Options o) throws Exception {
        if (o == null) {
            return;
        }

        if (o.equals(options)) {
            options = o.clone();
            return;
        }

        options = o.clone();

        if (isActive() && !options.getBoolean(Constants.ENABLED)) {
            shutdown(false);
        } else if (!isActive() && options.getBoolean(Constants.ENABLED)) {
            activateOptions();
        } else if (isActive()) {
            shutdown(false);
            activateOptions();
        }
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public void activateOptions() throws Exception {
        if (active) {
            return;
        }

        // Example: with LOCATION "app1" the directory is the drop zone location joined with app1;
        // without the option the name is "default".
        String dirname = String.format("%s%s%s", Environment.getDropzoneLocation(), File.separator, options.getString(Constants.LOCATION, "default"));
        location = new File(dirname);
        // mkdirs signals failure only through its return value, so existence is checked afterwards
        // and activation stops before any thread starts.
        location.mkdirs();
        if (!location.exists()) {
            throw new Exception(String.format("unable to create directory %s, make sure to use relative paths", dirname));
        }

        // initialize returns at once when the shared cache is already open, so repeated
        // activations reuse it.
        cache.initialize();

        parser = new Parser(new Listener());
        importer = new Importer();
        importer.initialize();

        totalProcessed = 0;
        totalFailed = 0;

        try {
            interval = Integer.parseInt(System.getProperty(Constants.PROP_DZ_POLLING, "10000"));
        } catch (Exception e) {
        }

        // Set before the thread starts, because the Scanner loop and handleFile exit as soon as it
        // is false.
        active = true;
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
        log.info(String.format("%s is bound to %s", this, location));
    }

    @Override
    public void shutdown(boolean permanent) {
        // Clearing active first stops the scan loop and makes handleFile ignore further files; the
        // interrupt wakes the thread from its sleep.
        active = false;
        if (thread != null) {
            thread.interrupt();
        }
        thread = null;

        if (importer != null) {
            importer.terminate();
        }
        importer = null;

        // A permanent shutdown also deletes the watched directory together with its unprocessed
        // subdirectory.
        if (permanent && location != null) {
            try {
                FileUtils.deleteDirectory(location);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }

        log.info(String.format("drop zone terminated%s: %s", permanent ? " and removed" : "", location));
    }

    @Override
    public void run() {
        new Scanner().run();
    }

    public class Scanner {
        /**
         * Loops until shutdown clears active or the thread is interrupted. An interrupt during the
         * sleep ends the loop, while an IOException is logged and the loop continues.
         */
        public void run() {
            log.info(String.format("monitoring starts: %s", location));
            while (active && !Thread.currentThread().isInterrupted()) {
                try {
                    Path root = Paths.get(location.getCanonicalPath());
                    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                            // walkFileTree descends into subdirectories, so only files whose
                            // parent is the root are handled; files already moved to unprocessed
                            // are not picked up again.
                            if (attrs.isRegularFile() && root.equals(path.getParent())) {
                                handleFile(path.toFile());
                            }
                            return FileVisitResult.CONTINUE;
                        }
                    });

                    Thread.sleep(interval);
                } catch (IOException e) {
                    log.error(e.getMessage());
                } catch (InterruptedException e) {
                    break;
                }
            }
            log.info(String.format("monitoring ends: %s", location));
        }

        protected void handleFile(File file) {
            if (!active) {
                return;
            }
            currentFile = file;

            if (!patience()) {
                log.warn(String.format("file '%s' is used by other process, giving up for now, will try later", file));
                return;
            }

            // Reset for each file, so an error stream that failed for an earlier file does not
            // suppress writing for this one.
            errorStreamFailure = false;

            // Any exception from fingerprinting, lookup or parsing, such as a file no longer than
            // the CRC length, moves the file into the unprocessed subdirectory.
            try {
                currentCrc = calculateCrc(currentFile);
                // The computed fingerprint is replaced by the cache lookup. It carries -1 for
                // content already seen, or otherwise the offset parsing starts from.
                currentCrc = cache.find(currentCrc.getHead(), currentCrc.getTail());

                // A file whose length equals the stored pointer has nothing new; e.g. a 4096-byte
                // file recorded with seek 4096 is deleted unread.
                if (currentCrc.getSeek() < 0 || currentFile.length() == currentCrc.getSeek()) {
                    log.warn(String.format("content of %s was processed in the past, ignoring", currentFile));
                    deleteCurrentFile();
                    return;
                }

                importer.restart();
                parser.parse(currentFile, options, currentCrc.getSeek());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                rejectCurrentFile();
            }
        }

        /**
         * Tries to touch the file every 100 ms until it succeeds or interval milliseconds have
         * passed, which with the default 10000 is up to 100 attempts. A failing touch is treated
         * as the file still being in use.
         */
        protected boolean patience() {
            int waited = 0;
            while (waited < interval) {
                try {
                    FileUtils.touch(currentFile);
                    return true;
                } catch (Exception e) {
                    Utils.sleep(100);
                    waited += 100;
                }
            }
            return false;
        }
    }

    /**
     * Receives parser callbacks for currentFile. processed and failed count lines of that file
     * only and are added to the receiver totals at the end.
     */
    class Listener implements ParserListener {
        private int processed;
        private int failed;

        @Override
        public void parsingStarted() {
            processed = 0;
            failed = 0;
            log.info(String.format("processing %s", currentFile.getPath()));
        }

        @Override
        public void lineParsed(LogEvent event) throws Exception {
            // After a shutdown importer is null, so lines still arriving are dropped uncounted.
            if (importer == null) {
                return;
            }
            importer.handleLogEvent(event);
            processed++;
        }

        @Override
        public void lineFailed(String line) {
            writeErrorStream(line);
            failed++;
        }

        /**
         * The fingerprint is cached only when at least one line was imported. A file whose lines
         * all failed therefore leaves no record, and identical content dropped again is parsed
         * again.
         */
        @Override
        public void parsingEnded(long pointer) {
            closeErrorStream();
            deleteCurrentFile();

            if (processed > 0) {
                currentCrc.setSeek(pointer);
                cache.add(currentCrc);
            }

            try {
                importer.flush();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            totalProcessed += processed;
            totalFailed += failed;

            // read once, as a shutdown may clear it meanwhile
            Importer current = importer;
            log.info(String.format("dzone parsing done %s, processed: %d, commited total: %d, failed: %d", currentFile.getPath(), processed, current != null ? current.getImported() : 0, failed));
        }

        @Override
        public void parsingFailed(Throwable error, long pointer) {
            closeErrorStream();

            // Progress is recorded when some lines were imported before the failure, so a later
            // file with the same head resumes at pointer instead of repeating them.
            if (pointer > 0 && processed > 0) {
                currentCrc.setSeek(pointer);
                cache.add(currentCrc);
            }

            totalProcessed += processed;
            totalFailed += failed;

            rejectCurrentFile();
            log.warn(String.format("failed processing %s", currentFile.getPath()), error);
        }
    }

    private void writeErrorStream(String line) {
        if (errorStreamFailure) {
            return;
        }
        if (errorStream == null) {
            try {
                File dir = new File(String.format("%s%sunprocessed", location.getCanonicalPath(), File.separator));
                dir.mkdirs();

                String fileName = String.format("%s%s%s.failed", dir.getCanonicalPath(), File.separator, currentFile.getName());
                errorStream = new FileWriter(new File(fileName));
            } catch (IOException e) {
                errorStreamFailure = true;
                log.error("unable to create error stream", e);
                return;
            }
        }

        try {
            errorStream.write(String.format("%s%n", line));
        } catch (Exception e) {
            errorStreamFailure = true;
            log.error("can't write to error stream: " + e.getMessage());
        }
    }

    private void closeErrorStream() {
        if (errorStream == null) {
            return;
        }

        try {
            errorStream.flush();
            errorStream.close();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        // Cleared so the next file's first failed line opens a new stream.
        errorStream = null;
    }

    /**
     * Fingerprints a file by two CRC32 values over its first and last CRCLEN bytes, 512 by
     * default, and also stores the result in currentCrc. The file must be longer than that length;
     * with the default, a 512-byte file raises the exception.
     */
    private Crc calculateCrc(File file) throws Exception {
        RandomAccessFile raf = null;

        try {
            currentCrc = new Crc();
            raf = new RandomAccessFile(file, "r");
            int len = options.getInt(Constants.CRCLEN, 512);
            if (len >= raf.length()) {
                throw new Exception(String.format("%s size is %d, can't be less than %d as specified in drop zone options", file, raf.length(), len));
            }

            currentCrc.setHead(calculateCrc(raf, 0, len));
            currentCrc.setTail(calculateCrc(raf, raf.length() - len, len));
            raf.close();
            return currentCrc;
        } finally {
            safeClose(raf);
        }
    }

    /**
     * Reads single bytes from pos until len bytes are consumed or the end of the file is reached.
     */
    private long calculateCrc(RandomAccessFile raf, long pos, int len) throws Exception {
        int count = 0;
        CRC32 crc = new CRC32();

        raf.seek(pos);

        while (raf.getFilePointer() < raf.length()) {
            crc.update(raf.read());
            if (++count >= len) {
                break;
            }
        }
        return crc.getValue();
    }

    private void rejectCurrentFile() {
        try {
            File dir = new File(String.format("%s%sunprocessed", location.getCanonicalPath(), File.separator));
            dir.mkdirs();
            // Example: when failedIndex was 2, app.log is moved to unprocessed/app.log.3.failed.
            // The counter is never reset, so names stay distinct while the instance lives.
            String dest = String.format("%s%s%s.%d.failed", dir.getCanonicalPath(), File.separator, currentFile.getName(), ++failedIndex);
            FileUtils.moveFile(currentFile, new File(dest));
        } catch (Exception e) {
            log.error("unable to move failed file", e);
        }
    }

    private void deleteCurrentFile() {
        try {
            FileUtils.forceDelete(currentFile);
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }

    private void safeClose(RandomAccessFile raf) {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    public File getLocation() {
        return location;
    }

    public long getTotalProcessed() {
        return totalProcessed;
    }

    public void setTotalProcessed(long totalProcessed) {
        this.totalProcessed = totalProcessed;
    }

    public long getTotalFailed() {
        return totalFailed;
    }

    public void setTotalFailed(long totalFailed) {
        this.totalFailed = totalFailed;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}

/*
 * Manages the lifecycle of a LogFileWriterLog4j: initialize creates the writer, hands it the
 * options held here and starts it, and writes and count are forwarded only while initialized.
 * Before initialize or after terminate, writes are silently dropped and count reports 0. Options
 * must be set before initialize, because the writer receives them at that point.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.Initializable;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventWriter;

import java.util.Collection;

/**
 * Writes log events to a log file through a Log4j based writer.<br>
 * <br>
 * Required options: <i>file</i>: output log for writing.<br>
 * 
 */
public class LogFile implements Initializable, LogEventWriter {

    private LogEventWriter writer;
    private Options options = new Options();
    private boolean initialized = false;

    @Override
    public void initialize() throws Exception {
        if (initialized) { return; }
        // A fresh writer is built on each initialize, so a terminate and initialize cycle restarts
        // the count at 0.
        writer = new LogFileWriterLog4j();
        writer.setOptions(options);
        writer.initialize();
        initialized = true;
    }

    @Override
    public void terminate() {
        if (!initialized) { return; }
        writer.terminate();
        initialized = false;
    }

    @Override
    public void restart() throws Exception {}

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public void setOptions(Options options) {
        this.options = options;
    }

    @Override
    public void write(LogEvent e) throws Exception {
        if (initialized) {
            writer.write(e);
        }
    }

    @Override
    public void write(Collection<LogEvent> ec) throws Exception {
        if (initialized) {
            writer.write(ec);
        }
    }

    @Override
    public long count() {
        return initialized ? writer.count() : 0;
    }

    @Override
    public Collection<LogEvent> getLosses() {
        // No losses are tracked, so callers get null rather than an empty collection.
        return null;
    }

}

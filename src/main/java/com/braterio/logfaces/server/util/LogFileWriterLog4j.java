/*
 * Appends events to a file through a Log4j FileAppender that initialize builds from the file
 * option, choosing a layout-based appender when a format option is set and an XML appender
 * otherwise. Each event is cast to LoggingEventVO and converted to a Log4j event before appending.
 * A failed append is logged, skipped and not counted. terminate stops the appender, and a later
 * initialize builds a new one.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventWriter;
import com.braterio.logfaces.server.log4j.Log4jUtils;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.appender.FileAppender;

/**
 * Writes log events to a log file.<br>
 * 
 * Supports option:<br>
 * <ul>
 * <li>file, required - File name.</li>
 * <li>format, optional - Entry layout.</li>
 * </ul>
 * 
 */
public class LogFileWriterLog4j implements LogEventWriter {

    private static Logger log = LogManager.getLogger(LogFileWriterLog4j.class.getName());

    private boolean initialized;

    private FileAppender appender;

    private Options options = new Options();

    /**
     * Counts successful appends for this instance's whole life, because terminate does not reset
     * it.
     */
    private int count;

    /**
     * Ctor.
     */
    public LogFileWriterLog4j() {}

    @Override
    public void initialize() throws Exception {
        if (initialized) { return; }
        String format = options.getString(Constants.FORMAT);
        if (format != null) {
            appender = Log4jUtils.makeLogFileAppender(options.getString(Constants.FILE), format);
        } else {
            appender = Log4jUtils.makeXMLFileAppender(options.getString(Constants.FILE));
        }
        appender.initialize();
        // The appender must be initialized and started before append will accept events.
        appender.start();
        initialized = true;
    }

    @Override
    public void terminate() {
        if (!initialized) { return; }
        appender.stop();
        initialized = false;
    }

    @Override
    public void write(LogEvent e) {
        // Null events and calls made before initialize or after terminate are ignored and not
        // counted.
        if (e == null || !initialized) { return; }
        try {
            // An event that is not a LoggingEventVO throws ClassCastException here and is logged
            // and skipped like a conversion failure.
            appender.append(((LoggingEventVO) e).toLoggingEvent());
            // Incremented only after append returns, so failures never inflate the count.
            count++;
        } catch (Exception ex) {
            log.error("failed to serialize log event, ignoring, error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void write(Collection<LogEvent> ec) {
        if (!initialized) { return; }
        for (LogEvent e : ec) {
            write(e);
        }
    }

    @Override
    public long count() {
        return count;
    }

    @Override
    public void restart() throws Exception {
        // Restart is unsupported and always throws, so a new appender comes only from terminate
        // followed by initialize.
        throw new Exception("not applicable call");
    }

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
    public Collection<LogEvent> getLosses() {
        return null;
    }

}

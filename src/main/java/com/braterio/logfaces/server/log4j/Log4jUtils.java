/*
 * Wraps log4j's core API. One method flips the live root logger between TRACE and INFO and
 * re-registers its appenders at the new level. The others build a pattern layout and file
 * appenders, which are returned without being started or attached to any logger.
 */
package com.braterio.logfaces.server.log4j;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.layout.XmlLayout;

public class Log4jUtils {
    public static void toggleRootLevel() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        LoggerConfig rootLoggerConfig = config.getLoggers().get("");
        Level level;
        // Any level other than TRACE, such as WARN, switches to TRACE, so repeated calls alternate
        // TRACE, INFO, TRACE.
        if (rootLoggerConfig.getLevel().equals(Level.TRACE)) {
            level = Level.INFO;
        } else {
            level = Level.TRACE;
        }

        rootLoggerConfig.setLevel(level);

        Logger logger = LogManager.getRootLogger();
        // The loop works on a copy, so it does not depend on the removals it makes.
        List<Appender> appenders = Lists.newArrayList(((org.apache.logging.log4j.core.Logger) logger).getAppenders().values());
        for (Appender appender : appenders) {
            rootLoggerConfig.removeAppender(appender.getName());
            // Re-adding each appender with the new level and no filter sets its threshold to
            // match, so raising to TRACE is not held back by an appender reference still at INFO.
            rootLoggerConfig.addAppender(appender, level, null);
        }
        // This pushes the changed configuration to live loggers; without it the new level would
        // not take effect.
        ctx.updateLoggers();

        LogManager.getLogger(Log4jUtils.class).info("logging level set to {}", level.toString());
    }

    public static FileAppender makeXMLFileAppender(String fileName) {
        XmlLayout layout = XmlLayout.newBuilder()
                .setLocationInfo(true)
                .setIncludeStacktrace(true)
                .setIncludeTimeMillis(true)
                .setCompact(false)
                .setComplete(true)
                .build();

        // withAppend(false) truncates any existing file when it is opened.
        FileAppender fileAppender = FileAppender.newBuilder()
                .setName("xml-appender")
                .withFileName(fileName)
                .withAppend(false)
                .setLayout(layout)
                .build();

        return fileAppender;
    }

    public static FileAppender makeLogFileAppender(String fileName, String format) {
        PatternLayout layout = PatternLayout.newBuilder()
                .withPattern(format)
                .build();

        // Same build as the XML appender, but with the caller's pattern and the name FILE.
        FileAppender fileAppender = FileAppender.newBuilder()
                .setName("FILE")
                .withFileName(fileName)
                .withAppend(false)
                .setLayout(layout)
                .build();

        return fileAppender;
    }

    public static PatternLayout makePatternLayout(String pattern) {
        PatternLayout layout = PatternLayout.newBuilder()
                .withPattern(pattern)
                .build();
        return layout;
    }
}

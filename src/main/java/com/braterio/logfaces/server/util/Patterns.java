package com.braterio.logfaces.server.util;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.core.Initializable;
import com.braterio.logfaces.server.core.LogEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A thin wrapper to read and parse GROK pattern expressions. Keeps a library of predefined patters. Supports
 * extracting variables for provided patterns.
 * 
 */
public class Patterns implements Initializable {

    private static Logger           log        = LogManager.getLogger(Patterns.class);

    // We allow a single instance.
    private static Patterns         instance;

    // Library of predefined expressions.
    private Map<String, String>     library    = Maps.newTreeMap();

    // User patterns i.e loggers, filters, etc.
    private Map<String, CachedPattern> patterns  = Maps.newHashMap();

    /**
     * DOTALL lets "." cross newlines, and MULTILINE lets ^ and $ match at line breaks. Both matter
     * for multi-line messages.
     */
    private int                     regexOptions = java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.MULTILINE;

    // Location of the patterns file.
    private String                  fileName;

    private boolean                 initialized;

    /**
     * A failed initialize is ignored here. The instance is still returned, with initialized false
     * and an empty or partial library.
     */
    public static synchronized Patterns getInstance() {
        if (instance == null) {
            instance = new Patterns();
            instance.setFileName(Environment.getPatternsFileName());
            try {
                instance.initialize();
            } catch (Exception e) {}
        }
        return instance;
    }

    /**
     * Creates a new singleton instance reading the given patterns file.
     * 
     * @param patternsFileName
     *            Name of the patterns file.
     */
    public static synchronized Patterns makeInstance(String patternsFileName) {
        // Always replaces the current instance. Patterns cached in the previous instance are not
        // carried over.
        instance = new Patterns();
        instance.setFileName(patternsFileName);
        try {
            instance.initialize();
        } catch (Exception e) {}
        return instance;
    }

    private Patterns() {}

    @Override
    public void initialize() throws Exception {
        if (initialized) return;
        // On a read failure the error is logged and initialized stays false, so a later call reads
        // again. Lines read before the failure stay in the library.
        library.clear();
        try (InputStream is = new FileInputStream(new File(fileName));
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // File format: '#' lines and empty lines are skipped. Each line is "NAME regex",
                // split at the first space, e.g. "INT \d+" gives key INT. Lines without a space
                // are ignored, and a repeated name overwrites the earlier one.
                if (line.startsWith("#") || line.isEmpty()) {
                    continue;
                }
                int index = line.indexOf(" ");
                if (index == -1) {
                    continue;
                }
                String key = line.substring(0, index);
                String value = line.substring(index);
                library.put(key.trim(), value.trim());
            }
            initialized = true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public synchronized void restart() throws Exception {
        // User patterns are saved before terminate clears them. They are then put back and
        // recompiled against the reloaded library, and any that fail are dropped.
        Map<String, CachedPattern> tmp = Maps.newHashMap();
        tmp.putAll(patterns);
        terminate();
        initialize();
        patterns.putAll(tmp);
        // Iterates over a copy of the keys, because failing entries are removed inside the loop.
        for (String pid : Lists.newArrayList(patterns.keySet())) {
            try {
                patterns.get(pid).compile();
            } catch (Exception e) {
                log.warn("stored pattern failed recompile, dropped");
                patterns.remove(pid);
            }
        }
    }

    @Override
    public void terminate() {
        initialized = false;
        library.clear();
        patterns.clear();
    }

    /**
     * Builds a regular expression from the passed input GROK expression.
     * 
     * <pre>
     * Example: %{TOKEN_TO_REPLACE:alias} where TOKEN_TO_REPLACE is in the patterns library
     * </pre>
     * 
     * @param expression
     *            GROK expression to analyze.
     * @return Resulting regular expression.
     */
    public String buildExpression(String expression) {
        // Each pass expands one %{...} reference, replacing every occurrence of it, then rescans
        // from the start. References inside library regexes are therefore expanded too. Expansion
        // stops at the first unknown or malformed reference, which stays as written along with any
        // after it.
        while (true) {
            int begin = expression.indexOf("%{");
            int end = expression.indexOf("}", begin);
            if (begin == -1 || end == -1) {
                break;
            }
            String pattern = expression.substring(begin, end + 1);
            String key = expression.substring(begin + 2, end);
            String param = key;
            String alias = null;
            if (key.contains(":")) {
                // A reference such as "%{A:B:C}" splits into three parts and stops expansion.
                String[] keys = key.split(":");
                if (keys == null || keys.length != 2) {
                    break;
                }
                param = keys[0].trim();
                alias = keys[1].trim();
            }
            if (library.containsKey(param)) {
                String regex = library.get(param);
                // If a regex has an alias - it is replaced as in - "(?<index>[0-9]+)"
                if (alias == null) {
                    expression = StringUtils.replace(expression, pattern, regex);
                } else {
                    // E.g. "%{INT:index}" with INT defined as "\d+" becomes "(?<index>\d+)".
                    expression = StringUtils.replace(expression, pattern, String.format("(?<%s>%s)", alias, regex));
                }
            } else {
                break;
            }
        }
        return expression;
    }

    /**
     * Validates the GROK expression.
     * 
     * @param expression
     *            GROK expression.
     * @throws Exception
     *             in case of invalid pattern.
     */
    public void validateExpression(String expression) throws Exception {
        if (StringUtils.isEmpty(expression)) { return; }
        expression = buildExpression(expression);
        Pattern.compile(expression, regexOptions);
    }

    /**
     * Returns a list of group names found in the pattern i.e variables. Can return an empty collection.
     * 
     * @param expression
     *            GROK expression.
     * @return Group names.
     */
    public List<String> getGroupNames(String expression) {
        List<String> groups = Lists.newArrayList();
        // The loop increment moves past the "%{" just found, so the next search finds the
        // following one. References without an alias are not reported, and malformed ones are
        // skipped.
        for (int index = 0; index >= 0; index++) {
            index = expression.indexOf("%{", index);
            if (index == -1) {
                break;
            }
            // Without a closing brace, nothing further can be read, so the scan ends.
            int end = expression.indexOf("}", index);
            if (end == -1) {
                break;
            }
            String key = expression.substring(index + 2, end);
            if (key.contains(":")) {
                String[] keys = key.split(":");
                if (keys == null || keys.length != 2) {
                    continue;
                }
                String alias = keys[1].trim();
                groups.add(alias);
            }
        }
        return groups;
    }

    // ---------------------------------------------------
    // Getters
    // ---------------------------------------------------

    /**
     * Returns the file from which the pattern expressions are built.
     * 
     * @return Name of the file to read.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the name of the file from which the pattern library is read.
     * 
     * @param fileName
     *            Name of the file to read.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns a compiled pattern given the pattern's id, null if not found.
     * 
     * @param pid
     *            Pattern ID.
     * @return Pattern instance.
     */
    public synchronized Pattern getPattern(String pid) {
        return patterns.containsKey(pid) ? patterns.get(pid).compiled : null;
    }
    
    // ---------------------------------------------------
    // Public
    // ---------------------------------------------------

    /**
     * Transforms the provided pattern into regex. Returns the compiled regex pattern without caching it.
     * 
     * @param pattern
     *            Pattern.
     * @return Compiled regex pattern.
     */
    public synchronized Pattern buildPattern(String pattern) {
        if (StringUtils.isEmpty(pattern)) { return null; }
        return Pattern.compile(buildExpression(pattern), regexOptions);
    }
    
    /**
     * Transforms the provided pattern into regex. Caches it for extraction purposes. Returns the compiled regex
     * pattern.
     * 
     * @param pid Pattern id used in later operations.
     * @param pattern Pattern.
     * @return Compiled regex pattern.
     */
    public synchronized Pattern buildPattern(String pid, String pattern) {
        if (StringUtils.isEmpty(pattern)) { return null; }
        // Replaces any pattern already cached under the same pid.
        CachedPattern p = new CachedPattern(this, pattern);
        patterns.put(pid, p);
        return p.compiled;
    }

    public synchronized void removePattern(String pid) {
        patterns.remove(pid);
    }

    /**
     * Transforms the format pattern that is provided by alias defaults. The matcher pattern would be used to
     * recognize variables from the message of the first matching event.
     * 
     * <pre>
     * Example: 
     * format   = ${index} ${user}
     * matcher  = %{INTEGER:index} %{COMPUTERNAME:user}
     * Message  = "123456 HOME1-PC"
     * Result   = "123456 HOME1-PC"
     * </pre>
     * 
     * @param events
     *            Log events.
     * @param format
     *            Format pattern.
     * @param matcher
     *            Matcher pattern.
     * @return Filtered message.
     */
    public String applyVariables(Collection<LogEvent> events, String format, Pattern matcher) {
        if (matcher == null) { return format; }
        // Only the first event whose message matches fills the variables, and later events are
        // ignored. If none match, the format is returned unchanged.
        for (LogEvent e : events) {
            Matcher match = matcher.matcher(e.getMessage());
            // For each line process all alias variables.
            if (match.find()) {
                // Get all groups for this match
                Map<String, String> variables = match.namedGroups();
                for (String key : variables.keySet()) {
                    String value = variables.get(key);
                    // Replace the variable with the group value - default?
                    format = StringUtils.replace(format, String.format("${%s}", key),  StringUtils.isNotBlank(value) ? value: "?");
                }
                break;
            }
        }
        return format;
    }
    
    /**
     * Transforms the format pattern that is provided by alias defaults. The matcher pattern would be used to
     * recognize variables from the logger message
     * 
     * <pre>
     * Example: 
     * format   = ${index} ${user}
     * matcher  = %{INTEGER:index} %{COMPUTERNAME:user}
     * Message  = "123456 HOME1-PC"
     * Result   = "123456 HOME1-PC"
     * </pre>
     * 
     * @param message
     *            Message.
     * @param format
     *            Format pattern.
     * @param pattern
     *            Matcher pattern.
     * @return Filtered message.
     */
    public String applyVariables(String message, String format, Pattern pattern) {
        if (pattern == null) { return format; }
        Matcher match = pattern.matcher(message);
        // With no match, every placeholder is left as written.
        if (!match.find()) { return format; }
        // Get all groups for this match
        Map<String, String> variables = match.namedGroups();
        for (String key : variables.keySet()) {
            String value = variables.get(key);
            // Replace the variable with the group value - default?
            format = StringUtils.replace(format, String.format("${%s}", key),  StringUtils.isNotBlank(value) ? value: "?");
        }
        return format;
    }

    /**
     * Transforms the format pattern that is provided by alias defaults. The matcher pattern would be used to
     * recognize variables from the logger message
     * 
     * <pre>
     * Example: 
     * format   = ${index} ${user}
     * matcher  = %{INTEGER:index} %{COMPUTERNAME:user}
     * Message  = "123456 HOME1-PC"
     * Result   = "123456 HOME1-PC"
     * </pre>
     * 
     * @param message
     *            Message.
     * @param format
     *            Format pattern.
     * @param pid
     *            Pattern id.
     * @return Filtered message.
     */
    public String applyVariables(String message, String format, String pid) {
        // An unknown pid gives a null pattern, so the format is returned unchanged.
        return applyVariables(message, format, getPattern(pid));
    }
}

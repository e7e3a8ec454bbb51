/*
 * Turns single JSON text lines into event or repository value objects through three independent
 * entry points, each of which returns null when the input is null, contains no brace, or does not
 * parse as a JSON object. parse reads column names resolved through EventAttribute.toMongoColumn
 * and accepts extended-JSON wrappers such as $date, $oid and $numberLong. parseGelf maps GELF
 * fields and turns leftover underscore-prefixed keys into properties. parseRepo picks out only the
 * host, domain and logger names. In parse and parseRepo each field is read in its own try block,
 * so a missing or mistyped field leaves only that setter uncalled. The only shared state is the
 * ISO formatter, which is locked while in use.
 */
package com.braterio.logfaces.server.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * A Json LogEvent parser.
 * 
 */
public class JsonEventParser {

    /**
     * Timestamp format (ISO, UTC) for MongoDB dollar encased date fields, i.e. { "$date" : "..." }.
     */
    private SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Ctor.
     */
    public JsonEventParser() {
        // The pattern treats 'Z' as literal text rather than a zone, so without this zone the text
        // would be read in the JVM default zone and timestamps would shift.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Parses the passed JSON log formatted entry as a LoggingEventVO, null if unable to do so, or inadequate
     * attributes are found to create the event (i.e time stamp).
     * 
     * @param line
     *            JSON log formatted text.
     * @return LoggingEventVO instance.
     */
    public LoggingEventVO parse(String line) {
        // Cheap pre-check that skips the JSON parser for lines that cannot hold an object.
        if (line == null || line.contains("{") == false) { return null; }
        JsonObject json = null;
        try {
            // getAsJsonObject throws for arrays and primitives, so any valid JSON that is not an
            // object also yields null.
            json = JsonParser.parseString(line.trim()).getAsJsonObject();
        } catch (Exception ex) { return null; }
        LoggingEventVO e = new LoggingEventVO();
        try {
            // The timestamp is the one mandatory field: an absent key or a JSON null matches
            // neither branch and returns null, and any read failure is caught below and also
            // returns null.
            JsonElement ts = json.get(EventAttribute.loggerTimeStamp.toMongoColumn());
            if (ts instanceof JsonPrimitive) {
                // A string primitive is parsed as a number here, so "abc" throws and the whole
                // event is discarded.
                e.setLoggerTimeStamp(ts.getAsLong());
            } else if (ts instanceof JsonObject) {
                // A missing $date member makes get return null and the call throw, which also
                // discards the event; a numeric $date such as 1500 comes back as the text "1500".
                String s = ((JsonObject) ts).get("$date").getAsString();
                try {
                    // The numeric form is tried first, so "1500" becomes 1500 and only non-numeric
                    // text reaches the ISO fallback.
                    e.setLoggerTimeStamp(Long.parseLong(s));
                } catch (Exception ex) {
                    // The trailing 'Z' is a literal in the pattern, so the text is always read as
                    // UTC, as set in the constructor. One parser may serve several receiver threads.
                    synchronized (isoFormat) {
                        // Text that does not match the pattern exactly, for example one without
                        // the three millisecond digits, throws ParseException and the event is
                        // discarded.
                        e.setLoggerTimeStamp(isoFormat.parse(s).getTime());
                    }
                }
            } else {
                // no timestamp
                return null;
            }
        } catch (Exception e1) {
            // Every timestamp failure, whatever its cause, ends here with null, unlike the
            // optional fields below.
            return null;
        }
        try {
            // The id is either a plain value or an object holding "$oid".
            JsonElement je = json.get("_id");
            // A missing _id makes je null, so this throws and the id is simply left unset.
            if (je.isJsonPrimitive()) {
                e.setId(je.getAsString());
            } else if (je instanceof JsonObject) {
                e.setId(((JsonObject) je).get("$oid").getAsString());
            }
        } catch (Exception e1) {}
        try {
            JsonElement je = json.get(EventAttribute.sequenceNumber.toMongoColumn());
            // Accepts either a plain number or a {"$numberLong": "..."} wrapper; a missing key or
            // unparsable value leaves the sequence number unset.
            if (je.isJsonPrimitive()) {
                e.setSequenceNumber(je.getAsLong());
            } else if (je instanceof JsonObject) {
                e.setSequenceNumber(((JsonObject) je).get("$numberLong").getAsLong());
            }
        } catch (Exception e1) {}
        try {
            // The cast throws for objects and arrays, leaving the level unset; numeric levels are
            // stored as given, and names go through LfsLevel.toLevel with TRACE passed as the
            // fallback.
            JsonPrimitive pm = (JsonPrimitive) json.get(EventAttribute.loggerLevel.toMongoColumn());
            if (pm.isNumber()) {
                e.setLoggerLevel(pm.getAsInt());
            } else {
                e.setLoggerLevel(LfsLevel.toLevel(pm.getAsString(), LfsLevel.TRACE).intLevel());
            }
        } catch (Exception e1) {}
        try {
            // This and the following string fields follow one rule: a missing key gives null and a
            // JSON null or object cannot be read as a string, so the exception is swallowed and
            // only that field stays unset.
            e.setThreadName(json.get(EventAttribute.threadName.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            e.setMessage(json.get(EventAttribute.message.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            e.setHostName(json.get(EventAttribute.hostName.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            e.setDomainName(json.get(EventAttribute.domainName.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            e.setLoggerName(json.get(EventAttribute.loggerName.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            e.setNdc(json.get(EventAttribute.ndc.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            e.setThrowableInfo(json.get(EventAttribute.throwableInfo.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            // Gson reads a string primitive here with Boolean.parseBoolean, so "true" gives true
            // and any other text gives false.
            e.setThrown(json.get(EventAttribute.thrown.toMongoColumn()).getAsBoolean());
        } catch (Exception e1) {}
        try {
            e.setLocFileName(json.get(EventAttribute.locFileName.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            e.setLocMethodName(json.get(EventAttribute.locMethodName.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            // The line number is kept as text, so non-numeric values pass through unchanged.
            e.setLocLineNumber(json.get(EventAttribute.locLineNumber.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            e.setLocClassName(json.get(EventAttribute.locClassName.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            // Scan json for any p_ prefixed properties.
            for (Iterator<Map.Entry<String, JsonElement>> iter = json.entrySet().iterator(); iter.hasNext();) {
                // Iterates all keys, so keys that were already mapped to fixed fields are seen
                // again but only p_ keys are used.
                String k = iter.next().getKey();
                if (k.startsWith("p_")) {
                    String key = k.substring(2, k.length());
                    // The prefix is stripped, so "p_user" becomes property "user"; a value that
                    // cannot be read as a string throws and ends the scan, keeping only the
                    // properties set before it.
                    e.setProperty(key, json.get(k).getAsString());
                }
            }
        } catch (Exception e1) {}
        // Returned whenever a timestamp was read, even if every optional field failed.
        return e;
    }

    /**
     * Parses the passed GELF formatted json entry as a LoggingEventVO, null if unable to do so.
     * 
     * @param line
     *            GELF json formatted text.
     * @return LoggingEventVO instance.
     */
    public LoggingEventVO parseGelf(String line) {
        if (line == null || line.contains("{") == false) { return null; }
        JsonObject json = null;
        try {
            json = JsonParser.parseString(line.trim()).getAsJsonObject();
        } catch (Exception ex) { return null; }
        LoggingEventVO e = new LoggingEventVO();
        // Receive time is the default, kept when timestamp is absent or cannot be read.
        e.setLoggerTimeStamp(System.currentTimeMillis());
        if (json.has("timestamp")) {
            JsonElement je = json.get("timestamp");
            // _Time is removed whenever a timestamp key exists, even if parsing it then fails, so
            // it never becomes a property in the final scan.
            json.remove("_Time");
            try {
                // GELF timestamp is in seconds, possibly with a fractional part.
                long dt = 0;
                // GELF seconds are turned into milliseconds; checking the text for a dot decides
                // whether a fractional value needs exact decimal handling.
                if (je.getAsString().contains(".")) {
                    BigDecimal bd = je.getAsBigDecimal().multiply(BigDecimal.valueOf(1000));
                    // longValue truncates, so "12.3456" becomes 12345.6 and then 12345.
                    dt = bd.longValue();
                } else {
                    // A whole number such as 12 becomes 12000.
                    dt = je.getAsLong() * 1000;
                }
                e.setLoggerTimeStamp(dt);
            } catch (Exception ex) {}
        }
        if (json.has("facility")) {
            // facility has no underscore, so it is stored as a property here and the final scan
            // does not add it again.
            e.setProperty("facility", json.get("facility").getAsString());
        }
        if (json.has("_application")) {
            e.setDomainName(json.get("_application").getAsString());
            // Mapped underscore keys are removed so that the final scan does not also copy them
            // into properties.
            json.remove("_application");
        }
        if (json.has("host")) {
            // host has no underscore, so it needs no removal.
            e.setHostName(json.get("host").getAsString());
        }
        // Prefer the full message over the short one.
        if (json.has("full_message")) {
            e.setMessage(json.get("full_message").getAsString());
        } else if (json.has("short_message")) {
            e.setMessage(json.get("short_message").getAsString());
        }
        if (json.has("_LoggerName")) {
            e.setLoggerName(json.get("_LoggerName").getAsString());
            json.remove("_LoggerName");
        }
        if (json.has("_Thread")) {
            e.setThreadName(json.get("_Thread").getAsString());
            json.remove("_Thread");
        }
        if (json.has("_SourceClassName")) {
            e.setLocClassName(json.get("_SourceClassName").getAsString());
            // _LoggerName is handled first, so the class name only stands in as the logger name
            // when _LoggerName is absent or empty.
            if (StringUtils.isEmpty(e.getLoggerName())) {
                e.setLoggerName(e.getLocClassName());
            }
            json.remove("_SourceClassName");
        }
        if (json.has("_SourceSimpleClassName")) {
            // Removed without being stored, so this key never reaches the event.
            json.remove("_SourceSimpleClassName");
        }
        if (json.has("_SourceFileName")) {
            e.setLocFileName(json.get("_SourceFileName").getAsString());
            json.remove("_SourceFileName");
        }
        if (json.has("_SourceLineNumber")) {
            e.setLocLineNumber(json.get("_SourceLineNumber").getAsString());
            json.remove("_SourceLineNumber");
        }
        if (json.has("_SourceMethodName")) {
            e.setLocMethodName(json.get("_SourceMethodName").getAsString());
            json.remove("_SourceMethodName");
        }
        if (json.has("_StackTrace")) {
            e.setThrowableInfo(json.get("_StackTrace").getAsString());
            json.remove("_StackTrace");
        }
        if (json.has("_Severity")) {
            // _Severity takes priority over the numeric level; names that LfsLevel does not
            // recognise get INFO as the fallback.
            LfsLevel level = LfsLevel.toLevel(json.get("_Severity").getAsString(), LfsLevel.INFO);
            e.setLoggerLevel(level.intLevel());
            json.remove("_Severity");
        } else if (json.has("level")) {
            try {
                // Syslog numbers map as follows: 0 to 2 give FATAL, 3 gives ERROR, 4 and 5 give
                // WARN, 6 gives INFO, 7 gives DEBUG, and anything else, negatives included, gives
                // TRACE; non-numeric text throws and leaves the level unset.
                int level = json.get("level").getAsInt();
                switch (level) {
                    case 0:
                        e.setLoggerLevel(LfsLevel.FATAL.intLevel());
                        break;
                    case 1:
                        e.setLoggerLevel(LfsLevel.FATAL.intLevel());
                        break;
                    case 2:
                        e.setLoggerLevel(LfsLevel.FATAL.intLevel());
                        break;
                    case 3:
                        e.setLoggerLevel(LfsLevel.ERROR.intLevel());
                        break;
                    case 4:
                        e.setLoggerLevel(LfsLevel.WARN.intLevel());
                        break;
                    case 5:
                        e.setLoggerLevel(LfsLevel.WARN.intLevel());
                        break;
                    case 6:
                        e.setLoggerLevel(LfsLevel.INFO.intLevel());
                        break;
                    case 7:
                        e.setLoggerLevel(LfsLevel.DEBUG.intLevel());
                        break;
                    default:
                        e.setLoggerLevel(LfsLevel.TRACE.intLevel());
                        break;
                }
            } catch (Exception ex) {}
        }
        try {
            // Scan the json for any GELF underscore prefixed properties.
            for (Iterator<Map.Entry<String, JsonElement>> iter = json.entrySet().iterator(); iter.hasNext();) {
                String k = iter.next().getKey();
                // Only keys that were not removed above remain, so "_user" becomes property
                // "user"; one unreadable value ends the scan and keeps only the properties already
                // set.
                if (k.startsWith("_")) {
                    String key = k.substring(1, k.length());
                    e.setProperty(key, json.get(k).getAsString());
                }
            }
        } catch (Exception e1) {}
        return e;
    }

    /**
     * Parses the passed entry for a repository entry: Domain, Host, and Logger information.
     * 
     * @param line
     *            JSON formatted text.
     * @return RepositoryEntryVO instance.
     */
    public RepositoryEntryVO parseRepo(String line) {
        if (line == null || line.contains("{") == false) { return null; }
        JsonObject json = null;
        try {
            json = JsonParser.parseString(line.trim()).getAsJsonObject();
        } catch (Exception ex) { return null; }
        // Returned even when none of the three fields is present, so callers get an empty entry
        // rather than null.
        RepositoryEntryVO r = new RepositoryEntryVO();
        try {
            r.setHostName(json.get(EventAttribute.hostName.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            r.setDomainName(json.get(EventAttribute.domainName.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        try {
            r.setLoggerName(json.get(EventAttribute.loggerName.toMongoColumn()).getAsString());
        } catch (Exception e1) {}
        return r;
    }

}
